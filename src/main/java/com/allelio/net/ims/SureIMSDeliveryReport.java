/*
 * Carries one result record parsed by SureIMSConnection.ackRequest, handing every field unchanged
 * to DeliveryReport.
 */
package com.allelio.net.ims;

import com.allelio.net.DeliveryReport;

/**
 * 
 * 전송 결과 정보 구조
 *
 */
public class SureIMSDeliveryReport extends DeliveryReport {

	private static final long serialVersionUID = -7746369108048596883L;

	public SureIMSDeliveryReport(String result, int member, int errorcode, String recvDate, String recvTime) {
		super(result, member, errorcode, recvDate, recvTime);
	}
}
