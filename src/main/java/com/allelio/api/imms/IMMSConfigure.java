/*
 * Fixed settings for the IMMS API: a version tag in the client key, a primary send host tried
 * first, a fallback pair, and the report host.
 */
package com.allelio.api.imms;

class IMMSConfigure 
{
	public static final String VERSION = "4.3.3";
	public static final String IMMSDST_IP			= "mms.msgservice.example";
	public static final int    IMMSDST_PORT			= 7744;
	public static final String IMMSDST_IP_SUB		= "mms2.msgservice.example";
	public static final int    IMMSDST_PORT_SUB		= 7744;
	public static final String REPORT_IP			= "messenger2.msgservice.example";
	public static final int    REPORT_PORT			= 8080;
}
