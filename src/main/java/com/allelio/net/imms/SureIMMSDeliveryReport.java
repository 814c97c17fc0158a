package com.allelio.net.imms;

import com.allelio.net.DeliveryReport;

/**
 * Delivery report with a media type. Equality and ordering are inherited from DeliveryReport.
 */
public class SureIMMSDeliveryReport extends DeliveryReport {
	private static final long serialVersionUID = -993710548642393717L;
	
	private final String mediaType;
	
	/**
	 * Constructor
	 * @param result MO 값입니다. F/M/Z
	 * @param member 단문결과값입니다.
	 * @param errorcode 통신사오류코드.
	 * @param recvDate 수신일자입니다. yyyy-mm-dd
	 * @param recvTime 수신시간입니다. hh:mm:ss
	 * @param mediaType 타입에 따라 S(SMS), K(MMS), L(KakaoTalk)
	 */
	public SureIMMSDeliveryReport(String result, int member, int errorcode, String recvDate, String recvTime, String mediaType) {
		super(result, member, errorcode, recvDate, recvTime);
		// Accepts S, K or L in either case and keeps the case as given. null, empty or any other
		// value throws IllegalArgumentException.
		if(mediaType == null || mediaType.length() == 0 || !(mediaType.equalsIgnoreCase("S") || mediaType.equalsIgnoreCase("K") || mediaType.equalsIgnoreCase("L"))) {
			throw new IllegalArgumentException();
		}
		else {
			this.mediaType = mediaType;
		}
	}
	
	/*****************************************************************************
	 * 타입에 따라 S(SMS), K(MMS), L(KakaoTalk)
	 */
	public final String getMediaType() {
		return mediaType;
	}
}
