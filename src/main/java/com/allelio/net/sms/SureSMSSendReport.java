/*
 * Wraps SendReport, passing a message number and status string straight to its constructor.
 */
package com.allelio.net.sms;

import com.allelio.net.SendReport;

public class SureSMSSendReport extends SendReport {

    private static final long serialVersionUID = 8891506848744027302L;

    public SureSMSSendReport(int member, String status) {
        super(member, status);
    }
}
