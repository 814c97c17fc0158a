package com.allelio.api.mms;

import com.allelio.net.SendReport;
import com.allelio.net.mms.SureMMSConnection;
import com.allelio.net.mms.SureMMSDeliveryReport;

/**
 * @see com.allelio.net.mms.SureMMSDeliveryReport
 * @see com.allelio.net.mms.SureMMSConnection
 */
public abstract class SureMMSAPI 
{
	/**
	 * Both sendMain overloads and recvReport share this one connection, and each call opens and
	 * closes it.
	 */
	private SureMMSConnection mConnection = null;
	
	public SureMMSAPI()
	{
		mConnection = new SureMMSConnection("B", "Q");
		mConnection.setClientKey("JMA_" + MMSConfigure.VERSION);
	}
	
	/**
	 * description : MMS 메시지를 전송<br>
	 * @param member : MMS 메시지를 전송 : 회원번호
	 * @param usercode : MMS 메시지를 전송 : 사용자코드
	 * @param deptcode : MMS 메시지를 전송 : 부서코드
	 * @param callphone : MMS 메시지를 전송 : 회신번호
	 * @param reqphone : MMS 메시지를 전송 : 수신번호
	 * @param rtime : MMS 메시지를 전송 : 예약전송시간 
	 * @param subject : MMS 메시지를 전송 : 제목
	 * @param callmessage : MMS 메시지를 전송 : 메세지
	 * @param filepath1 : MMS 메시지를 전송 : 첨부 파일경로 
	 * @param filepath2 : MMS 메시지를 전송 : 첨부 파일경로
	 * @param filepath3 : MMS 메시지를 전송 : 첨부 파일경로
	 * @return SendReport : MMS 메시지를 전송 후에 서버로 부터 받는 ack Report
	 */
	public SendReport sendMain(int member, String usercode, String deptcode, String callphone, String reqphone,	String rtime, String subject, String callmessage, String filepath1, String filepath2, String filepath3)
	{
		// Tries the primary server, then the _SUB one. If both fail, it returns "-1" before any
		// auth.
		try
		{
			mConnection.connect(MMSConfigure.MMSDST_IP, MMSConfigure.MMSDST_PORT);
		} catch(Exception e) {
			try
			{
				mConnection.connect(MMSConfigure.MMSDST_IP_SUB, MMSConfigure.MMSDST_PORT_SUB);
			} catch(Exception ee) {
				ee.printStackTrace();
				return new SendReport(member, "-1");
			}
		}
		// The auth ack must be "1". Otherwise, or on an error, it closes and returns "-1", so "-1"
		// covers both connect and auth failure.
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
		
		// Attachments are passed here as file paths, while the overload below takes the file
		// bytes. "-2" means the send failed, "-3" means the ack was not read.
		try
		{
			mConnection.sendMsg(member, usercode, deptcode, callphone, reqphone, rtime, subject, callmessage, filepath1, filepath2, filepath3);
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
	 * description : MMS 메시지를 전송<br>
	 * @param member : MMS 메시지를 전송 : 회원번호
	 * @param usercode : MMS 메시지를 전송 : 사용자코드
	 * @param deptcode : MMS 메시지를 전송 : 부서코드
	 * @param callphone : MMS 메시지를 전송 : 회신번호
	 * @param reqphone : MMS 메시지를 전송 : 수신번호
	 * @param rtime : MMS 메시지를 전송 : 예약전송시간 
	 * @param subject : MMS 메시지를 전송 : 제목
	 * @param callmessage : MMS 메시지를 전송 : 메세지
	 * @param file1 : MMS 메시지를 전송 : 첨부 파일 
	 * @param file2 : MMS 메시지를 전송 : 첨부 파일
	 * @param file3 : MMS 메시지를 전송 : 첨부 파일
	 * @return SendReport : MMS 메시지를 전송 후에 서버로 부터 받는 ack Report
	 */
	public SendReport sendMain(int member, String usercode, String deptcode, String callphone, String reqphone,	String rtime, String subject, String callmessage, byte[] file1, byte[] file2, byte[] file3)
	{
		// This overload uses the same steps and result codes as the path overload. Only the
		// attachment form differs.
		try
		{
			mConnection.connect(MMSConfigure.MMSDST_IP, MMSConfigure.MMSDST_PORT);
		} catch(Exception e) {
			try
			{
				mConnection.connect(MMSConfigure.MMSDST_IP_SUB, MMSConfigure.MMSDST_PORT_SUB);
			} catch(Exception ee) {
				ee.printStackTrace();
				return new SendReport(member, "-1");
			}
		}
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
		
		try
		{
			mConnection.sendMsg(member, usercode, deptcode, callphone, reqphone, rtime, subject, callmessage, file1, file2, file3);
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
	 * description : MMS 메시지의 Report Mode<br>
	 * @param rdate : MMS 메시지  Report Mode : 수신시간
	 * @param usercode : MMS 메시지  Report Mode : 사용자코드
	 * @param deptcode : MMS 메시지  Report Mode : 부서코드
	 */
	public void recvReport(String rdate, String usercode, String deptcode)
	{
		try
		{
			mConnection.connect(MMSConfigure.REPORT_IP, MMSConfigure.REPORT_PORT);
			SureMMSDeliveryReport dr = null;
			mConnection.sendRequest(rdate, usercode, deptcode);
			// Each report is acknowledged to the server before it goes to report(). The loop
			// ends on null, and errors are printed, not thrown.
			while((dr = mConnection.ackRequest()) != null)
			{
				mConnection.sendRequestAck(dr, 'O');
				report(dr);
			}			
			mConnection.close(); //만들어진 접속정보를 종료한다.
		} catch(Exception e) {
			mConnection.close();
			e.printStackTrace();
		}
	}
	
	/**
	 * @param dr : MMS Report 1건
	 */
	public abstract void report(SureMMSDeliveryReport dr);
}
