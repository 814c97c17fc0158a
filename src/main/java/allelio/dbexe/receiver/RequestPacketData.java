package allelio.dbexe.receiver;

/**
 * One report request: a user code, its department and the day (yyyyMMdd) the messages were sent.
 * A null value becomes an empty string and text is trimmed.
 */
public class RequestPacketData {
	private String userCode;
	private String deptCode;
	private String sentTime;
	
	public RequestPacketData(String userCode, String deptCode, String sentTime) {
		this.userCode = (userCode == null) ? "" : userCode.trim();
		this.deptCode = (deptCode == null) ? "" : deptCode.trim();
		this.sentTime = (sentTime == null) ? "" : sentTime.trim();
	}
	
	public final String getUserCode() {
		return userCode;
	}
	
	public final String getDeptCode() {
		return deptCode;
	}
	
	public final String getSentTime() {
		return sentTime;
	}
}
