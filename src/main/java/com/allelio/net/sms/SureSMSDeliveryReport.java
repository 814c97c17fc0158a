/*
 * Delivery report built by ackRequest from a received packet; all five values pass unchanged to
 * the DeliveryReport constructor.
 */
package com.allelio.net.sms;

import com.allelio.net.DeliveryReport;

public class SureSMSDeliveryReport extends DeliveryReport {

    private static final long serialVersionUID = 5917605347995338997L;

    public SureSMSDeliveryReport(String result, int member, int errorcode,
            String recvDate, String recvTime) {
        super(result, member, errorcode, recvDate, recvTime);
        
    }
}
