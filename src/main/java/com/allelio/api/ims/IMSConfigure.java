/*
 * Fixed settings for the IMS API, whose send path tries the _SUB host and port first and falls
 * back to the other pair; reports use port 8083.
 */
package com.allelio.api.ims;

class IMSConfigure 
{
	public static final String VERSION = "4.3.3";
	public static final String IMSDST_IP			= "messenger3.msgservice.example";
	public static final int    IMSDST_PORT			= 8080;
	public static final String IMSDST_IP_SUB		= "messenger.msgservice.example";
	public static final int    IMSDST_PORT_SUB		= 8080;
	public static final String REPORT_IP			= "messenger2.msgservice.example";
	public static final int    REPORT_PORT			= 8083;
}
