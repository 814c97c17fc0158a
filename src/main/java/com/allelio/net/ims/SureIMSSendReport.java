package com.allelio.net.ims;

import com.allelio.net.SendReport;

/**
 * 
 * 문자 발송 결과 수신 정보 구조
 *
 */
public class SureIMSSendReport extends SendReport {

	/**
	 * Kept fixed so serialized reports stay readable after compatible changes.
	 */
	private static final long serialVersionUID = 6223876496087092567L;

	public SureIMSSendReport(int member, String status) {
		super(member, status);
	}

}
