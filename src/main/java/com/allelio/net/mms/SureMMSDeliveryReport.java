/*
 * Extends the common result record with the one-letter media type read by
 * SureMMSConnection.ackRequest, and rejects any value other than S, K, L or T.
 */
package com.allelio.net.mms;

import com.allelio.net.DeliveryReport;

/**
 * 
 * 전송 결과 정보 구조
 *
 */
public class SureMMSDeliveryReport extends DeliveryReport {
	
	private static final long serialVersionUID = -993710548642393717L;
	
	private final String mediaType;
	
	public SureMMSDeliveryReport(String result, int member, int errorcode, String recvDate, String recvTime, String mediaType) {
		super(result, member, errorcode, recvDate, recvTime);
		// The check ignores case and stores the letter as given, so "s" is accepted and kept
		// lowercase; null or empty is rejected.
		if (mediaType == null || mediaType.length() == 0 || 
			!(mediaType.equalsIgnoreCase("S") || mediaType.equalsIgnoreCase("K") || 
			  mediaType.equalsIgnoreCase("L") || mediaType.equalsIgnoreCase("T")))
			throw new IllegalArgumentException();
		this.mediaType = mediaType;
	}
	
	/**
	 * 전송된 타입 반환
	 * 
	 * @return String 메세지 타입 결과
	 */
	public final String getMediaType() {
		return mediaType;
	}
}
