/*
 * Receipt record for multimedia sends that passes the member number and status to SendReport
 * unchanged.
 */
package com.allelio.net.mms;

import com.allelio.net.SendReport;

public class SureMMSSendReport extends SendReport{

	private static final long serialVersionUID = -6372569643091607326L;

	public SureMMSSendReport(int member, String status) {
		super(member, status);
	}
}
