/*
 * Gives the IMMS package its own SendReport type, with construction and behaviour unchanged.
 */
package com.allelio.net.imms;

import com.allelio.net.SendReport;

/**
 * SendReport Extended class
 */
public class SureIMMSSendReport extends SendReport {
	private static final long serialVersionUID = -6372569643091607326L;
	
	public SureIMMSSendReport(int member, String status) {
		super(member, status);
	}
}
