package com.allelio.api.sms;

import com.allelio.net.SendReport;
import com.allelio.net.sms.SureSMSConnection;
import com.allelio.net.sms.SureSMSDeliveryReport;

/**
 * @see com.allelio.net.sms.SureSMSDeliveryReport
 * @see com.allelio.net.sms.SureSMSConnection
 */
public abstract class SureSMSAPI 
{
	/**
	 * One connection lasts for the life of the instance and is reconnected on every call.
	 */
	private final SureSMSConnection mConnection;
	
	public SureSMSAPI()
	{
		mConnection = new SureSMSConnection("B", "O");
		mConnection.setClientKey("JSA_" + SMSConfigure.VERSION);
	}
	
	/**
	 * description : SMS 메시지를 전송<br>
	 * @param member : SMS 메시지를 전송 : 회원번호
	 * @param usercode : SMS 메시지를 전송 : 사용자코드
	 * @param deptcode : SMS 메시지를 전송 : 부서코드
	 * @param username : SMS 메시지를 전송 : 등록자이름
	 * @param callphone1 : SMS 메시지를 전송 : 회신번호
	 * @param callphone2 : SMS 메시지를 전송 : 회신번호값 2
	 * @param callphone3 : SMS 메시지를 전송 : 회신번호값 3
	 * @param reqname : SMS 메시지를 전송 : 수신자이름
	 * @param reqphone1 : SMS 메시지를 전송 : 수신번호1
	 * @param reqphone2 : SMS 메시지를 전송 : 수신번호2
	 * @param reqphone3 : SMS 메시지를 전송 : 수신번호3
	 * @param callmessage : SMS 메시지를 전송 : 메세지
	 * @param rdate : SMS 메시지를 전송 : 예약전송일자
	 * @param rtime : SMS 메시지를 전송 : 예약전송시간 
	 * @return SendReport : SMS 메시지를 전송 후에 서버로 부터 받는 ack Report
	 */
	public SendReport sendMain(int member, String usercode, String deptcode,	String username, String callphone1, String callphone2, String callphone3, String reqname, String reqphone1, String reqphone2, String reqphone3, String callmessage, String rdate, String rtime)
	{
		// Tries the primary server, then the _SUB one. If both fail, it returns "-1". No auth step
		// follows.
		try
		{
			mConnection.connect(SMSConfigure.SMSDST_IP, SMSConfigure.SMSDST_PORT);
		} catch(Exception e) {
			try
			{
				mConnection.connect(SMSConfigure.SMSDST_IP_SUB, SMSConfigure.SMSDST_PORT_SUB);
			} catch(Exception ee) {
				ee.printStackTrace();
				return new SendReport(member, "-1");
			}
		}
		
		SendReport sr = null;
		
		try
		{
			// The argument order differs from this method's signature, with deptcode last. Keep it
			// matched to sendMsg when editing.
			mConnection.sendMsg(member, usercode, username, callphone1, callphone2, callphone3, callmessage, rdate, rtime, reqphone1, reqphone2, reqphone3, reqname, deptcode);
		} catch(Exception e) {
			mConnection.close();
			e.printStackTrace();
			return new SendReport(member, "-2"); 
		}
		
		// "-2" means the send failed, "-3" means the ack was not read. Otherwise the server's
		// report is returned.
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
	 * description : SMS 메시지의 Report Mode<br>
	 * @param rdate : SMS 메시지  Report Mode : 수신시간
	 * @param usercode : SMS 메시지  Report Mode : 사용자코드
	 * @param deptcode : SMS 메시지  Report Mode : 부서코드
	 */
	public void recvReport(String rdate, String usercode, String deptcode)
	{
		try
		{
			mConnection.connect(SMSConfigure.REPORT_IP, SMSConfigure.REPORT_PORT);
			SureSMSDeliveryReport dr = null;
			mConnection.sendRequest(rdate, usercode, deptcode);
			// Reports go to report() with no acknowledgement back. The loop ends on null, and
			// errors are only printed.
			while((dr = mConnection.ackRequest()) != null)
			{
				report(dr);
			}			
			mConnection.close(); //만들어진 접속정보를 종료한다.
		} catch(Exception e) {
			mConnection.close();
			e.printStackTrace();
		}
	}
	
	/**
	 * @param dr : SMS Report 1건
	 */
	public abstract void report(SureSMSDeliveryReport dr);

}
