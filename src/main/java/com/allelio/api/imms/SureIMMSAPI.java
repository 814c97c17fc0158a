package com.allelio.api.imms;

import com.allelio.net.SendReport;
import com.allelio.net.imms.SureIMMSConnection;
import com.allelio.net.imms.SureIMMSDeliveryReport;

/**
 * @see com.allelio.net.imms.SureIMMSDeliveryReport
 * @see com.allelio.net.imms.SureIMMSConnection
 */
public abstract class SureIMMSAPI 
{
	/**
	 * One connection object is reused by every call, and each call connects and closes it itself.
	 */
	private SureIMMSConnection mConnection = null;
	
	public SureIMMSAPI()
	{
		mConnection = new SureIMMSConnection("L", "Q");
		mConnection.setClientKey("JIMA_" + IMMSConfigure.VERSION);
	}
	
	/**
	 * description : IMMS 메시지를 전송<br>
	 * @param member : IMMS 메시지를 전송 : 회원번호
	 * @param usercode : IMMS 메시지를 전송 : 사용자코드
	 * @param deptcode : IMMS 메시지를 전송 : 부서코드
	 * @param country : IMMS 메시지를 전송 : 국가번호
	 * @param callphone : IMMS 메시지를 전송 : 회신번호
	 * @param reqphone : IMMS 메시지를 전송 : 수신번호
	 * @param rtime : IMMS 메시지를 전송 : 예약전송시간 
	 * @param subject : IMMS 메시지를 전송 : 제목
	 * @param callmessage : IMMS 메시지를 전송 : 메세지
	 * @param filepath1 : IMMS 메시지를 전송 : 첨부 파일경로 
	 * @param filepath2 : IMMS 메시지를 전송 : 첨부 파일경로
	 * @param filepath3 : IMMS 메시지를 전송 : 첨부 파일경로
	 * @param encodeFlag : IMMS 메시지를 전송 : 문자열 변환 Encoding Flag
	 * @return SendReport : IMMS 메시지를 전송 후에 서버로 부터 받는 ack Report
	 */
	public SendReport sendMain(int member, String usercode, String deptcode, String country, String callphone, String reqphone,	String rtime, String subject, String callmessage, String filepath1, String filepath2, String filepath3, String encodeFlag)
	{
		// Tries the primary server, then the _SUB one. If both fail, it returns "-1" without
		// authenticating.
		try
		{
			mConnection.connect(IMMSConfigure.IMMSDST_IP, IMMSConfigure.IMMSDST_PORT);
		} catch(Exception e) {
			try
			{
				mConnection.connect(IMMSConfigure.IMMSDST_IP_SUB, IMMSConfigure.IMMSDST_PORT_SUB);
			} catch(Exception ee) {
				ee.printStackTrace();
				return new SendReport(member, "-1");
			}
		}
		
		// Auth must be acknowledged with "1" before sending. Any other status or an error closes
		// the connection and returns "-1", the same code as a connect failure.
		try
		{
			mConnection.doAuth(usercode, deptcode);
			
			String status = mConnection.ackAuth();
			if( ! status.equals("1"))
			{
				mConnection.close();
				return new SendReport(member, "-1");
			}
		} catch(Exception e) {
			e.printStackTrace();
			mConnection.close();
			return new SendReport(member, "-1");
		}
		
		SendReport sr = null;
		
		// Result codes: "-2" means the send failed, "-3" means no ack was read. Otherwise the
		// server's own report is returned.
		try
		{
			mConnection.sendMsg(member, usercode, deptcode, country, callphone, reqphone, rtime, subject, callmessage, filepath1, filepath2, filepath3, encodeFlag);
		} catch(Exception e) {
			mConnection.close();
			e.printStackTrace();
			return new SendReport(member, "-2"); 
		}
		
		try
		{
			sr = mConnection.ackMsg();
		} catch(Exception e) {
			mConnection.close();
			e.printStackTrace();
			return new SendReport(member, "-3");
		}
		mConnection.close(); //만들어진 접속정보를 종료한다.
		return sr;
	}
	
	/**
	 * description : IMMS 메시지의 Report Mode<br>
	 * @param rdate : IMMS 메시지  Report Mode : 수신시간
	 * @param usercode : IMMS 메시지  Report Mode : 사용자코드
	 * @param deptcode : IMMS 메시지  Report Mode : 부서코드
	 */
	public void recvReport(String rdate, String usercode, String deptcode)
	{
		try
		{
			mConnection.connect(IMMSConfigure.REPORT_IP, IMMSConfigure.REPORT_PORT);
			SureIMMSDeliveryReport dr = null;
			mConnection.sendRequest(rdate, usercode, deptcode);
			// Each report is acknowledged to the server before it is passed to report(). The loop
			// ends when ackRequest returns null, and errors are only printed.
			while((dr = mConnection.ackRequest()) != null)
			{
				mConnection.sendRequestAck(dr);
				report(dr);
			}			
			mConnection.close(); //만들어진 접속정보를 종료한다.
		} catch(Exception e) {
			mConnection.close();
			e.printStackTrace();
		}
	}
	
	/**
	 * @param dr : IMMS Report 1건
	 */
	public abstract void report(SureIMMSDeliveryReport dr);

}
