/*
 * Fixed settings for the SMS API: a version tag in the client key, a primary send host tried
 * before the _SUB pair, and the report host.
 */
package com.allelio.api.sms;

class SMSConfigure 
{
	public static final String VERSION = "4.3.3";
	public static final String SMSDST_IP			= "messenger.msgservice.example";
	public static final int    SMSDST_PORT			= 8080;
	public static final String SMSDST_IP_SUB		= "messenger3.msgservice.example";
	public static final int    SMSDST_PORT_SUB		= 8080;
	public static final String REPORT_IP			= "messenger2.msgservice.example";
	public static final int    REPORT_PORT			= 8080;
}
