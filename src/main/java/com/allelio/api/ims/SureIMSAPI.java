package com.allelio.api.ims;

import com.allelio.net.SendReport;
import com.allelio.net.ims.SureIMSConnection;
import com.allelio.net.ims.SureIMSDeliveryReport;

/**
 * 
 * @see com.allelio.net.ims.SureIMSDeliveryReport
 * @see com.allelio.net.ims.SureIMSConnection
 */
public abstract class SureIMSAPI 
{
	private SureIMSConnection mConnection = null;
	
	public SureIMSAPI()
	{
		mConnection = new SureIMSConnection("u", "C");
		mConnection.setClientKey("JIA_" + IMSConfigure.VERSION);
	}
	
	/**
	 * description : IMS 메시지를 전송<br>
	 * @param member : IMS 메시지를 전송 : 회원번호
	 * @param usercode : IMS 메시지를 전송 : 사용자코드
	 * @param deptcode : IMS 메시지를 전송 : 부서코드
	 * @param username : IMS 메시지를 전송 : 등록자이름
	 * @param country : IMS 메시지를 전송 : 국가번호
	 * @param callphone : IMS 메시지를 전송 : 회신번호
	 * @param reqname : IMS 메시지를 전송 : 수신자이름
	 * @param reqphone1 : IMS 메시지를 전송 : 수신번호1
	 * @param reqphone2 : IMS 메시지를 전송 : 수신번호2
	 * @param reqphone3 : IMS 메시지를 전송 : 수신번호3
	 * @param callmessage : IMS 메시지를 전송 : 메세지
	 * @param rdate : IMS 메시지를 전송 : 예약전송일자
	 * @param rtime : IMS 메시지를 전송 : 예약전송시간 
	 * @param encodeFlag : IMS 메시지를 전송 : 문자열 변환 Encoding Flag
	 * @return SendReport : IMS 메시지를 전송 후에 서버로 부터 받는 ack Report
	 */
	public SendReport sendMain(int member, String usercode, String deptcode, String username, String country, String callphone, String reqname, String reqphone1, String reqphone2, String reqphone3, String callmessage, String rdate, String rtime, String encodeFlag)
	{
		// Unlike the other APIs, the _SUB server is tried first and the primary second. If both
		// fail, it returns "-1".
		try
		{
			mConnection.connect(IMSConfigure.IMSDST_IP_SUB, IMSConfigure.IMSDST_PORT_SUB);
		} catch(Exception e) {
			try
			{
				mConnection.connect(IMSConfigure.IMSDST_IP, IMSConfigure.IMSDST_PORT);
			} catch(Exception ee) {
				ee.printStackTrace();
				return new SendReport(member, "-1");
			}
		}
		SendReport sr = null;
		// There is no auth step here, so the message goes out right after connect. "-2" means the
		// send failed, "-3" means no ack was read.
		try
		{
			mConnection.sendMsg(member, usercode, deptcode, username, country, callphone, reqname, reqphone1, reqphone2, reqphone3, callmessage, rdate, rtime, encodeFlag);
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
	 * description : IMS 메시지의 Report Mode<br>
	 * @param rdate : IMS 메시지  Report Mode : 수신시간
	 * @param usercode : IMS 메시지  Report Mode : 사용자코드
	 * @param deptcode : IMS 메시지  Report Mode : 부서코드
	 */
	public void recvReport(String rdate, String usercode, String deptcode)
	{
		// Errors are only printed, so the caller cannot tell a failure from an empty result.
		try
		{
			mConnection.connect(IMSConfigure.REPORT_IP, IMSConfigure.REPORT_PORT);
			SureIMSDeliveryReport dr = null;
			mConnection.sendRequest(rdate, usercode, deptcode);
			// Reports are passed to report() without any acknowledgement sent back. The loop ends
			// when ackRequest returns null.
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
	 * @param dr : IMS Report 1건
	 */
	public abstract void report(SureIMSDeliveryReport dr);

}
