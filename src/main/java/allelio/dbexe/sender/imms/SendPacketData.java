package allelio.dbexe.sender.imms;

/**
 * Data for one send request. It has no setters, so its values are fixed once the constructor has
 * run.
 */
public class SendPacketData {
	private int		seqNo;
	private String  userCode;
	private String  deptCode;
	private String  reqName;
	private String  country;
	private String  callPhone;
	private String  reqPhone;
	private String  callName;
	private String  subject;
	private String  msg;
	private int     fileCnt;
	private String  filePath1;
	private String  filePath2;
	private String  filePath3;
	private String  reqTime;
	
	/**
	 * 발신목록을 관리하는 데이터 객체입니다. 객체 생성 시 null 값은 빈 문자열로 바꾸고
	 * 문자열 앞뒤 공백을 제거합니다.
	 * @param seqNo 일련번호
	 * @param userCode 사용자 코드값
	 * @param deptCode 부서 코드값
	 * @param reqName 요청명
	 * @param country 국가번호
	 * @param callPhone 발신번호
	 * @param reqPhone 수신번호
	 * @param callName 발신자명
	 * @param subject 제목
	 * @param msg 메시지
	 * @param reqTime 요청일자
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
			String country,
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
		// A null string becomes an empty string and any other string is trimmed, so no getter
		// returns null for a text field.
		this.userCode 	= (userCode  == null) ? "" : userCode.trim();
		this.deptCode 	= (deptCode  == null) ? "" : deptCode.trim();
		this.reqName	= (reqName    == null) ? "" : reqName.trim();
		this.country	= (country == null) ? "" : country.trim();
		this.callPhone	= (callPhone == null) ? "" : callPhone.trim();
		this.reqPhone	= (reqPhone  == null) ? "" : reqPhone.trim();
		this.callName	= (callName  == null) ? "" : callName.trim();
		this.subject	= (subject   == null) ? "" : subject.trim();
		this.msg		= (msg       == null) ? "" : msg.trim();
		// A null request time becomes fourteen zeros rather than an empty string, so later length
		// or format checks see a 14-character value.
		this.reqTime   	= (reqTime == null) ? "00000000000000" : reqTime.trim();
		// Stored as given and not checked against how many file paths are non-empty.
		this.fileCnt    = fileCnt;
		this.filePath1	= (filePath1 == null) ? "" : filePath1.trim();
		this.filePath2	= (filePath2 == null) ? "" : filePath2.trim();
		this.filePath3	= (filePath3 == null) ? "" : filePath3.trim();
	}

	/**
	 * 일련번호 값을 리턴합니다.
	 * @return 일련번호값
	 */
	public final int getSeqNo() {
		return seqNo;
	}

	
	/**
	 * 사용자 코드값을 리턴합니다.
	 * @return 사용자 코드값
	 */
	public final String getUserCode() {
		return userCode;
	}

	/**
	 * 부서 코드값을 리턴합니다.
	 * @return 부서 코드값
	 */
	public final String getDeptCode() {
		return deptCode;
	}

	/**
	 * 요청명을 리턴합니다.
	 * @return 요청명
	 */
	public final String getReqName() {
		return reqName;
	}
	
	/**
	 * 국가번호를 리턴합니다.
	 * @return 국가번호
	 */
	public final String getCountry() {
		return country;
	}
	
	/**
	 * 발신번호를 리턴합니다.
	 * @return 발신번호
	 */
	public final String getCallPhone() {
		return callPhone;
	}
	
	/**
	 * 수신번호를 리턴합니다.
	 * @return 수신번호
	 */
	public final String getReqPhone() {
		return reqPhone;
	}
	
	/**
	 * 발신자명을 리턴합니다.
	 * @return 발신자명
	 */
	public final String getCallName() {
		return callName;
	}
	
	/**
	 * 제목을 리턴합니다.
	 * @return 제목 
	 */
	public final String getSubject() {
		return subject;
	}

	/**
	 * 메시지를 리턴합니다.
	 * @return 메시지
	 */
	public final String getMsg() {
		return msg;
	}

	/**
	 * 첨부된 파일 개수를 리턴합니다.
	 * @return 첨부된 파일 개수
	 */
	public final int getFileCnt() {
		return fileCnt;
	}
	
	/**
	 * 첨부파일 경로를 리턴합니다.
	 * @return 첨부파일 경로
	 */
	public final String getFilePath1() {
		return filePath1;
	}
	
	/**
	 * 첨부파일 경로를 리턴합니다.
	 * @return 첨부파일 경로
	 */
	public final String getFilePath2() {
		return filePath2;
	}
	
	/**
	 * 첨부파일 경로를 리턴합니다.
	 * @return 첨부파일 경로
	 */
	public final String getFilePath3() {
		return filePath3;
	}

	/**
	 * 요청일자를 리턴합니다.
	 * @return 요청일자
	 */
	public final String getReqTime() {
		return reqTime;
	}
}
