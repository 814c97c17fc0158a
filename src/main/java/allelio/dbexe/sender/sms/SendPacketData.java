package allelio.dbexe.sender.sms;

/**
 * Data for one SMS send request. A null string becomes an empty string and text is trimmed.
 */
public class SendPacketData {
	private int		seqNo;
	private String  userCode;
	private String  deptCode;
	private String  reqName;
	private String  callPhone;
	private String  reqPhone;
	private String  callName;
	private String  msg;
	private String  reqDate;
	private String  reqTime;
	
	/**
	 * @param seqNo 일련번호
	 * @param userCode 사용자 코드값
	 * @param deptCode 부서 코드값
	 * @param reqName 요청명
	 * @param callPhone 수신번호
	 * @param reqPhone 발신번호
	 * @param callName 수신자명
	 * @param msg 메시지
	 * @param reqDate 예약일자 (yyyyMMdd)
	 * @param reqTime 예약시간 (HHmmss)
	 */
	public SendPacketData(
			int seqNo,
			String userCode,
			String deptCode,
			String reqName,
			String callPhone,
			String reqPhone,
			String callName,
			String msg,
			String reqDate,
			String reqTime
			) {
		this.seqNo  	= seqNo;
		this.userCode 	= (userCode  == null) ? "" : userCode.trim();
		this.deptCode 	= (deptCode  == null) ? "" : deptCode.trim();
		this.reqName	= (reqName   == null) ? "" : reqName.trim();
		this.callPhone	= (callPhone == null) ? "" : callPhone.trim();
		this.reqPhone	= (reqPhone  == null) ? "" : reqPhone.trim();
		this.callName	= (callName  == null) ? "" : callName.trim();
		this.msg		= (msg       == null) ? "" : msg.trim();
		this.reqDate	= (reqDate   == null) ? "" : reqDate.trim();
		this.reqTime	= (reqTime   == null) ? "" : reqTime.trim();
	}

	public final int getSeqNo() {
		return seqNo;
	}

	public final String getUserCode() {
		return userCode;
	}

	public final String getDeptCode() {
		return deptCode;
	}

	public final String getReqName() {
		return reqName;
	}

	public final String getCallPhone() {
		return callPhone;
	}

	public final String getReqPhone() {
		return reqPhone;
	}

	public final String getCallName() {
		return callName;
	}

	public final String getMsg() {
		return msg;
	}

	public final String getReqDate() {
		return reqDate;
	}

	public final String getReqTime() {
		return reqTime;
	}
}
