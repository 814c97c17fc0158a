package allelio.dbexe.sender.mms;

/**
 * Data for one MMS send request. A null string becomes an empty string and text is trimmed.
 * reqName, callName and fileCnt are taken with the row but not sent: the MMS packet has no field
 * for them, and the file count is that of the non-empty paths.
 */
public class SendPacketData {
	private int		seqNo;
	private String  userCode;
	private String  deptCode;
	private String  callPhone;
	private String  reqPhone;
	private String  subject;
	private String  msg;
	private String  reqTime;
	private String  filePath1;
	private String  filePath2;
	private String  filePath3;
	
	/**
	 * @param seqNo 일련번호
	 * @param userCode 사용자 코드값
	 * @param deptCode 부서 코드값
	 * @param reqName 요청명
	 * @param callPhone 수신번호
	 * @param reqPhone 발신번호
	 * @param callName 수신자명
	 * @param subject 제목
	 * @param msg 메시지
	 * @param reqTime 예약일시
	 * @param fileCnt 파일 개수
	 * @param filePath1 첨부될 파일 경로 1
	 * @param filePath2 첨부될 파일 경로 2
	 * @param filePath3 첨부될 파일 경로 3
	 */
	public SendPacketData(
			int seqNo,
			String userCode,
			String deptCode,
			String reqName,
			String callPhone,
			String reqPhone,
			String callName,
			String subject,
			String msg,
			String reqTime,
			int    fileCnt,
			String filePath1,
			String filePath2,
			String filePath3
			) {
		this.seqNo  	= seqNo;
		this.userCode 	= (userCode  == null) ? "" : userCode.trim();
		this.deptCode 	= (deptCode  == null) ? "" : deptCode.trim();
		this.callPhone	= (callPhone == null) ? "" : callPhone.trim();
		this.reqPhone	= (reqPhone  == null) ? "" : reqPhone.trim();
		this.subject	= (subject   == null) ? "" : subject.trim();
		this.msg		= (msg       == null) ? "" : msg.trim();
		// As for IMMS, a null request time becomes fourteen zeros, "send now".
		this.reqTime   	= (reqTime == null) ? "00000000000000" : reqTime.trim();
		this.filePath1	= (filePath1 == null) ? "" : filePath1.trim();
		this.filePath2	= (filePath2 == null) ? "" : filePath2.trim();
		this.filePath3	= (filePath3 == null) ? "" : filePath3.trim();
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

	public final String getCallPhone() {
		return callPhone;
	}

	public final String getReqPhone() {
		return reqPhone;
	}

	public final String getSubject() {
		return subject;
	}

	public final String getMsg() {
		return msg;
	}

	public final String getReqTime() {
		return reqTime;
	}

	public final String getFilePath1() {
		return filePath1;
	}

	public final String getFilePath2() {
		return filePath2;
	}

	public final String getFilePath3() {
		return filePath3;
	}
}
