/*
 * Runs one background thread that polls a database table for MMS rows waiting to be sent (RESULT
 * '0' and KIND 'M'), sends each row to the MMS gateway and writes the outcome back into the same
 * row. startEngine must be called first: init builds the port monitor, the DBHandler, the gateway
 * connection, the optional RSA decoder and the logger, and only then is the thread started. close
 * clears the run flag, interrupts and joins the thread, and then releases those resources. Each
 * pass counts the ready rows and reads up to DB_SELECT_COUNT of them into SendPacketData objects.
 * For each one it connects, authenticates, sends, waits for the send report and updates RESULT,
 * SENTTIME and ERRCODE. The inner DBHandler builds the SQL for each supported database type and
 * holds the prepared statements.
 */
package allelio.dbexe.sender.mms;

import beom.api.connect.AlreadyConnectedException;

import com.allelio.net.SendReport;
import com.allelio.net.mms.SureMMSConnection;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import allelio.dbexe.common.Common;
import allelio.dbexe.common.Configure;
import allelio.dbexe.common.EngineType;
import allelio.dbexe.common.LoggerManager;
import allelio.dbexe.common.MessagingServiceType;
import allelio.dbexe.common.SURELogger;
import allelio.dbexe.common.SUREMonitor;
import allelio.dbexe.common.decode.DecodeRSA;
import allelio.dbexe.common.decode.Decoder;
import allelio.dbexe.sender.SenderDBManager;

/**
 * MMS내부엔진  
 */
public class Engine extends Thread{

	/**
	 * Singleton holder. It is created on the first getInstance call and set back to null by close,
	 * so a later getInstance builds a fresh Thread; a Thread object can only be started once.
	 */
	private static Engine mEngine = null;
	
	/**
	 * Passed unchanged to the SureMMSConnection constructor in init, together with TYPE.
	 */
	private final String COMMAND = "B";
	private final String TYPE = "Q";
	
	private SUREMonitor m_monitor = null;
	private DBHandler m_db = null;
	/**
	 * Gateway connection. It is reopened for every queued row and closed again after that row.
	 */
	private SureMMSConnection m_mms = null;
	private SURELogger m_log = null;
	
	/**
	 * Loop flag read by run on every pass. It is set true only after the monitor starts, and set
	 * false by close.
	 */
	private boolean m_life = false;

	private Engine(){
		
	}
	
	/**
	 * 
	 * @return mEngine
	 */
	public static Engine getInstance(){
		// The instance is created lazily on first use. Concurrent first calls are not guarded
		// against each other.
		if(mEngine == null) mEngine = new Engine();
		return mEngine;
	}
	

	/**
	 * Builds every resource that run and finish use, so it must complete before the thread starts.
	 */
	private void init() throws IOException{
		m_monitor = new SUREMonitor(Configure.MMS_PORT);
		m_db = new DBHandler();
		m_mms = new SureMMSConnection(COMMAND,TYPE);
		m_mms.setClientKey("JMD_" + Configure.VERSION);
		
		// The decoder stays null unless encoding is on, the type is RSA and a key is configured;
		// run skips decoding whenever it is null.
		decoder = null;
		if(Configure.ENCODE_FLAG && Configure.ENCODE_TYPE.equals(Configure.ENCODE_TYPE_RSA) && Configure.DECODE_KEY != null) {
			decoder = new DecodeRSA(Configure.DECODE_KEY);
		}
		
		// The log level and output come from the MMS log and print flags.
		m_log = new LoggerManager.Builder()
				.setPath(Configure.MMS_LOG_DIR)
				.setEngineType(EngineType.SENDER)
				.setMessagingServiceType(MessagingServiceType.MMS)
				.setLogPrintType(LoggerManager.LogPrintType.by(Configure.MMS_LOG_FLAG,Configure.MMS_PRINT_FLAG))
				.build();
	}

	/**
	 * Closes the resources in the reverse order of their use. close calls it only after join, so
	 * the running loop never sees them closed.
	 */
	private void finish(){
		m_mms.close();
		m_db.close();
		m_monitor.close();
		m_log.close();
	}

	/**
	 * 
	 * @param flag - Life
	 */
	private void setLife(boolean flag){
		m_life = flag;
	}
	
	/**
	 * 
	 * @return 엔진구동상태
	 */
	public final boolean getLife(){
		return m_life;
	}
	
	/**
	 * Call this on the instance from getInstance: it starts mEngine, not a new thread.
	 */
	public void startEngine() throws IOException{
		init();
		// A SocketException from the monitor is logged as another MMS sender already running on
		// MMS_PORT. The method then returns with m_life still false and the thread not started.
		try{m_monitor.monitoring();}catch(SocketException se){
			m_log.warning("SENDER START FAIL...! (MMS Sender is already activated.) : : : Port=" + Configure.MMS_PORT);
			return;
		}
		// The flag is set before start so that the loop condition holds on the thread's first
		// check.
		m_life = true;
		mEngine.start();
	}
	
	public void close(){
		// If there is no running singleton, nothing is stopped and finish is not called.
		if(mEngine == null) return;
		mEngine.setLife(false);
		// The interrupt wakes the loop out of Thread.sleep. The InterruptedException is caught in
		// run and ends the loop.
		try{mEngine.interrupt();}catch(Exception e){}
		// Waits for run to return, so that finish does not close the connections while a row is
		// still being processed.
		try{mEngine.join();}catch(Exception e){}
		mEngine = null;
		
		// finish runs on this instance, after the singleton reference has been cleared.
		finish();
	}
	
	@Override
	public void run(){
		m_log.system("ENGINE START...!");
		// Thread.interrupted clears the interrupt flag when it reads it, so an interrupt is seen
		// once here or once by a sleep.
		while(!Thread.interrupted() && m_life){
			try{
				ResultSet rs = null;
				// A database connection is requested at the start of every pass, including passes
				// that find nothing to send.
				m_db.connect();
				rs = m_db.selectReadyCount();
				// An empty result counts as zero ready rows, and the count cursor is closed before
				// the batch query reuses rs.
				int cnt = rs.next() ? rs.getInt("CNT") : 0; rs.close();
				// With nothing ready, the thread sleeps SENDER_SLEEP_TIME and then checks the loop
				// condition again.
				if(cnt < 1){ Thread.sleep(Configure.SENDER_SLEEP_TIME); continue; }
				
				m_log.info("DATA SELECTED : : : CNT=" + cnt);
				
				ArrayList<SendPacketData> queue = new ArrayList<SendPacketData>();
				// In multi-account mode the batch is limited to the DEPTCODE of one ready row. The
				// argument is only reused as a variable, because it has already been closed.
				if(Configure.MULTI_ACCOUNT_SEND) rs = selectRecords(rs);
				else rs = m_db.selectRecords();
				while(rs.next()) {
					String msg;
					String subject;
					String callPhone = rs.getString("CALLPHONE");
					// CALLPHONE is decoded only when a decoder exists and ENCODE_COLUMN contains
					// the ENCODE_CALLPHONE text anywhere (indexOf > -1).
					if(decoder != null && Configure.ENCODE_COLUMN.indexOf(Configure.ENCODE_CALLPHONE) > -1) callPhone = decoder.decode(callPhone);
					String deptCode = Configure.DEPTCODE;
					// In multi-account mode each row's own DEPTCODE replaces the configured one.
					// It is used later for both auth and send.
					if(Configure.MULTI_ACCOUNT_SEND) deptCode = rs.getString("DEPTCODE");
					
					try{
						String templateCode = "";
						// TEMPLATECODE is read only when ALIMTALK is on, which matches the column
						// being selected only then. A failed read leaves the code as "".
						if(Configure.ALIMTALK) {
							try {
								templateCode = rs.getString("TEMPLATECODE");
								// A template code ABC is sent as the prefix "#{ABC} " in front of
								// MSG. An empty or NULL code adds nothing.
								if(templateCode == null) {
									templateCode = "";
								} else if(!templateCode.equals("")) {
									templateCode = "#{" + templateCode + "} ";
								}
							} catch(Exception e) {}
						}
						
						// For example, TEMPLATECODE "T1" with MSG "hi" gives "#{T1} hi". A NULL
						// MSG becomes the text "null" through string concatenation.
						msg = templateCode + rs.getString("MSG");
						subject = rs.getString("SUBJECT");
						// SEQNO and FILECNT are read as ints. A NULL FILECNT from the LEFT JOIN
						// reads as 0 under JDBC rules.
						queue.add(new SendPacketData(
								rs.getInt("SEQNO"),
								rs.getString("USERCODE"),
								deptCode,
								rs.getString("REQNAME"),
								callPhone,
								rs.getString("REQPHONE"),
								rs.getString("CALLNAME"),
								subject,
								msg,
								rs.getString("REQTIME"),
								rs.getInt("FILECNT"),
								rs.getString("FILEPATH1"),
								rs.getString("FILEPATH2"),
								rs.getString("FILEPATH3")
								));						
					}catch(Exception ie){
						// Any failure while building the packet lands here, not only an int
						// overflow of SEQNO. The row is not queued.
						m_log.error(ie);
						// SEQNO is re-read as a BigDecimal so that a value too large for an int
						// can still be logged and matched.
						m_log.info("GET INT SEQNO OVERFLOW Seqno = " + rs.getBigDecimal("SEQNO"));
						// The row is closed with result N and error code 75, so it no longer
						// matches RESULT '0' and is not selected again. An update that touches no
						// row aborts the whole pass.
						if(m_db.updateSR("N", Common.getNowTime("yyyyMMddHHmmss"), 75, rs.getBigDecimal("SEQNO")) < 1)
							throw new SQLException("GET INT SEQNO Overflow Update Error : : : SeqNo=" + rs.getBigDecimal("SEQNO") + " : : : Result=" + "N" + " : : : Status=" + 75);
					}
					
				}
				// The cursor is closed before any network work, so rows are sent from the
				// in-memory queue only.
				rs.close();

				for(SendPacketData data : queue){
					// Every row gets a new gateway connection, so state from the previous row's
					// auth or send is not carried over.
					m_mms.close();
					try{
						m_mms.connect(Configure.MMSDST_IP, Configure.MMSDST_PORT);
					}catch(IOException ie){
						// A failed primary connect falls back to the sub address. If that also
						// fails, the IOException reaches the outer catch and the rest of the queue
						// waits for the next pass.
						m_mms.connect(Configure.MMSDST_SUB_IP, Configure.MMSDST_SUB_PORT);
					}
					// The row is marked Y with code 0 before sending, so it drops out of the
					// RESULT '0' selection even if the send never finishes. The later steps
					// overwrite this with the final outcome.
					if(m_db.updateSR("Y", Common.getNowTime("yyyyMMddHHmmss"), 0, data.getSeqNo()) < 1)
						throw new SQLException("MARK UPDATE FAIL : : : SeqNo=" + data.getSeqNo() + " : : : Result=" + "Y" + " : : : Status=" + 0);
					
					String status;
					// A failed auth request marks the row N with code -1 and moves on to the next
					// packet.
					try{m_mms.doAuth(data.getUserCode(), data.getDeptCode()); status = "";}catch(IOException ie){
						if(m_db.updateSR("N", Common.getNowTime("yyyyMMddHHmmss"), -1, data.getSeqNo()) < 1)
							throw new SQLException("ACK UPDATE FAIL : : : SeqNo=" + data.getSeqNo() + " : : : Result=" + "N" + " : : : Status=" + -2);
						continue;
					}
					
					// Nothing is sent after an auth timeout or refusal either: the row is marked N with
					// code -1 and skipped.
					try{status = m_mms.ackAuth();}catch(TimeoutException te){
						m_log.error(te);
						if(m_db.updateSR("N", Common.getNowTime("yyyyMMddHHmmss"), -1, data.getSeqNo()) < 1)
							throw new SQLException("AUTH ACK UPDATE FAIL : : : SeqNo=" + data.getSeqNo() + " : : : Result=" + "N" + " : : : Status=" + -1);
						continue;
					}catch(IOException ie){
						m_log.error(ie);
						if(m_db.updateSR("N", Common.getNowTime("yyyyMMddHHmmss"), -1, data.getSeqNo()) < 1)
							throw new SQLException("AUTH ACK UPDATE FAIL : : : SeqNo=" + data.getSeqNo() + " : : : Result=" + "N" + " : : : Status=" + -2);
						continue;
					}
					
					// Any auth answer other than "1" is treated as a refusal.
					if(!status.equals("1")) {
						if(m_db.updateSR("N", Common.getNowTime("yyyyMMddHHmmss"), -1, data.getSeqNo()) < 1)
							throw new SQLException("AUTH ACK UPDATE FAIL : : : SeqNo=" + data.getSeqNo() + " : : : Result=" + "N" + " : : : Status=" + -2);
						continue;
					}
					
					try{
						// The configured DEPTCODE is used unless multi-account mode takes the
						// packet's own value, in the same way as during auth.
						String deptCode = Configure.DEPTCODE;
						if(Configure.MULTI_ACCOUNT_SEND) deptCode = data.getDeptCode();						
						// Both phone numbers pass through Common.getPhoneFormat before sending.
						// The decoded CALLPHONE is what gets formatted.
						m_mms.sendMsg(
								data.getSeqNo(),
								data.getUserCode(),
								deptCode,
								Common.getPhoneFormat(data.getCallPhone()),
								Common.getPhoneFormat(data.getReqPhone()),
								data.getReqTime(),
								data.getSubject(),
								data.getMsg(),
								data.getFilePath1(),
								data.getFilePath2(),
								data.getFilePath3());
					}catch(IOException ie){
						m_log.error(ie);
						// A send that fails with an IOException marks the row N with code -2.
						if(m_db.updateSR("N", Common.getNowTime("yyyyMMddHHmmss"), -2, data.getSeqNo()) < 1)
							throw new SQLException("ACK UPDATE FAIL : : : SeqNo=" + data.getSeqNo() + " : : : Result=" + "N" + " : : : Status=" + -2);
						continue;
					}
					m_log.info("SEND SUCCESS : : : SeqNo=" + data.getSeqNo() + " : : : DstAddress=" + data.getCallPhone() + " : : : OrgAddress=" + data.getReqPhone());
					

					// A send report timeout is only logged. The row then keeps the Y and 0 written
					// before the send.
					SendReport sr = null;
					try{sr = m_mms.ackMsg();}catch(TimeoutException te){
						m_log.error(te);
						continue;
					}catch(IOException ie){
						m_log.error(ie);
						// A read error on the send report marks the row N with code -3.
						if(m_db.updateSR("N", Common.getNowTime("yyyyMMddHHmmss"), -3, data.getSeqNo()) < 1)
							throw new SQLException("ACK UPDATE FAIL : : : SeqNo=" + data.getSeqNo() + " : : : Result=" + "N" + " : : : Status=" + -3);
						continue;
					}
					m_log.info("RECEIVED SR SUCCESS : : : SeqNo=" + sr.getMember() + " : : : Status=" + sr.getStatus());
					
					// Only the status "O" counts as success and gives result Y; every other status
					// gives N.
					String result = sr.getStatus().equals("O") ? "Y" : "N";
					// ERRCODE stores the numeric char value of the first status letter: for "O"
					// that is 79. An empty status would throw from charAt(0) and reach the outer
					// catch.
					if(m_db.updateSR(result, Common.getNowTime("yyyyMMddHHmmss"), sr.getStatus().charAt(0), data.getSeqNo()) < 1)
						throw new SQLException("ACK UPDATE FAIL : : : SeqNo=" + data.getSeqNo() + " : : : Result=" + result + " : : : Status=" + (int)sr.getStatus().charAt(0));
					
					
					// The connection is closed after each successful report. The next packet's
					// close at the top of the loop covers the other paths.
					m_mms.close();
				}
			}catch(InterruptedException ie){
				m_log.error(ie);
				break;
			}catch(Exception e){
				// Any other failure resets both connections and drops the rest of this pass's
				// queue. Rows not yet marked still hold RESULT '0', so they are picked up again on
				// a later pass.
				m_mms.close();
				m_db.close();
				m_log.error(e);
				// Waits one second before retrying; an interrupt during this wait ends the thread.
				try{Thread.sleep(1000);}catch(InterruptedException ie){ break; }
			}
		}
	}

	/**
	 * 첫 대기 건의 DEPTCODE를 기준으로 같은 DEPTCODE 건만 조회. The first ready row is found by the
	 * count query's filter, and the batch is the records query limited to its DEPTCODE.
	 */
	private ResultSet selectRecords(ResultSet rs) throws SQLException{
		// Holds the DEPTCODE of the first matching row; it stays "" on the default branch.
		String deptCode = "";
		// The rewrite depends on the ready-count SQL containing "COUNT(*) AS CNT" and on the
		// records SQL containing "WHERE " once.
		switch(Configure.DB_TYPE) {
		case Configure.TYPE_MSSQL:
			// The count query becomes "SELECT top 1 DEPTCODE FROM ...", which keeps its WHERE
			// filter.
			rs = m_db.select(m_db.sqlSelectReadyCount.replace("COUNT(*) AS CNT", "top 1 DEPTCODE"));
			rs.next();
			deptCode = rs.getString("DEPTCODE");
			// String.replace adds "A.DEPTCODE = ? AND " after the only "WHERE ", so the TOP limit
			// and the other filters stay as they were.
			rs = m_db.selectByDeptCode(m_db.sqlSelectRecords.replace("WHERE ", "WHERE A.DEPTCODE = ? AND "), deptCode);
			break;
		case Configure.TYPE_MySQL:
		case Configure.TYPE_MARIA:
			// MySQL and MariaDB limit the DEPTCODE lookup with a LIMIT 1 suffix.
			rs = m_db.select(m_db.sqlSelectReadyCount.replace("COUNT(*) AS CNT", "DEPTCODE") + " LIMIT 1;");
			rs.next();
			deptCode = rs.getString("DEPTCODE");
			rs = m_db.selectByDeptCode(m_db.sqlSelectRecords.replace("WHERE ", "WHERE A.DEPTCODE = ? AND "), deptCode);
			break;
		case Configure.TYPE_ORACLE:
			// The ready-count SQL ends with a condition, so appending AND ROWNUM<= 1 leaves a
			// valid filter.
			rs = m_db.select(m_db.sqlSelectReadyCount.replace("COUNT(*) AS CNT", "DEPTCODE") + " AND ROWNUM<= 1");
			rs.next();
			deptCode = rs.getString("DEPTCODE");
			rs = m_db.selectByDeptCode(m_db.sqlSelectRecords.replace("WHERE ", "WHERE A.DEPTCODE = ? AND "), deptCode);
			break;
		// Tibero, PostgreSQL and any other type reach this branch and read the batch without a
		// DEPTCODE filter.
		default :
			rs = m_db.selectRecords();
			break;
		}
		return rs;
	}

	/**
	 * Set by init; null when no RSA decoding applies.
	 */
	private Decoder decoder;
	
	/**
	 * Supplies SenderDBManager with this sender's SQL per database type, its prepared statements
	 * and its connection URL.
	 */
	class DBHandler extends SenderDBManager{
		
		/**
		 * These values are copied from Configure when the handler is constructed in init, so later
		 * changes to Configure do not reach this handler.
		 */
		private final String host = Configure.DB_HOST;
		private final String host_rac = Configure.DB_HOST_RAC;
		private final String loadBalanceFlag = Configure.ORACLE_RAC_LB_FLAG;
		private final int port = Configure.DB_PORT;
		private final String dbname = Configure.DB_DBNAME;
		private final String user =  Configure.DB_USER;
		private final String password = Configure.DB_PASSWORD;
		private final String dataTable = Configure.DB_DATA_TABLE;
		private final String contentsTable = Configure.MMS_CONTENTS_TABLE;
		private final int dbType        = Configure.DB_TYPE;
		

		/**
		 * Both SQL texts are kept as strings so that selectRecords can rewrite them for a single
		 * DEPTCODE. They stay "" until the matching init method runs.
		 */
		private String sqlSelectReadyCount = "";
		private String sqlSelectRecords = "";
		
		/**
		 * Runs the count text through select rather than a prepared statement.
		 */
		@Override
		public ResultSet selectReadyCount() throws SQLException{
			return select(sqlSelectReadyCount);
		}
		@Override
		public ResultSet selectRecords() throws SQLException{
			return selectPreparedStatement("Select Records", getPstmtSelectRecords());
		}
		
		/**
		 * A new prepared statement is built for every call, with deptCode bound to the single
		 * placeholder.
		 */
		private ResultSet selectByDeptCode(String sql, String deptCode) throws SQLException{
			PreparedStatement pstmt = getDBConnection().createPreparedStatement(sql);
			pstmt.setString(1, deptCode);
			return selectPreparedStatement("Select Records", pstmt);
		}
		
		/**
		 * The parameter order matches the UPDATE built in initPstmtUpdateSR: RESULT, SENTTIME,
		 * ERRCODE, then SEQNO.
		 */
		@Override
		public int updateSR(String result, String senttime, int errorcode, int seqno) throws SQLException{
			
			PreparedStatement pstmt = getPstmtUpdateSR();
			pstmt.setString(1, result);
			pstmt.setString(2, senttime);
			pstmt.setInt(3, errorcode);
			pstmt.setInt(4, seqno);

			return updatePreparedStatement("Update SR", pstmt);
		}
		
		/**
		 * BigDecimal variant, used when SEQNO cannot be read as an int. It returns the updated row
		 * count, which callers treat as a failure below 1.
		 */
		public int updateSR(String result, String senttime, int errorcode, BigDecimal seqno) throws SQLException{
			
			PreparedStatement pstmt = getPstmtUpdateSR();
			pstmt.setString(1, result);
			pstmt.setString(2, senttime);
			pstmt.setInt(3, errorcode);
			pstmt.setBigDecimal(4, seqno);

			return updatePreparedStatement("Update SR", pstmt);
		}
		
		@Override
		protected void initPstmtSelectReadyCount() throws SQLException{
        	
        	// A type not listed here leaves sqlSelectReadyCount unchanged.
        	switch(dbType) {
        	case Configure.TYPE_MSSQL:
        		// With SEND_LIMIT_DATE N > 0, an unscheduled row (REQTIME all zeros) must have
        		// INTIME after "now minus N days". A scheduled row must have REQTIME after that
        		// same cutoff.
        		if(Configure.SEND_LIMIT_DATE > 0) { // 발송 가능 기간 제한
	        		// The cutoff is built as 14 digits, yyyyMMddHHmmss: style 111 gives yyyy/mm/dd
	        		// and style 108 gives hh:mi:ss, with the separators removed. Fixed-width digit
	        		// strings then compare in time order.
	        		sqlSelectReadyCount  = "SELECT COUNT(*) AS CNT FROM " + dataTable + " " 
	        			+ "WHERE ((REQTIME = '00000000000000' AND INTIME > (replace(convert(varchar, dateadd(day,-"+Configure.SEND_LIMIT_DATE+",getdate()),111),'/','') + replace(convert(varchar, dateadd(day,-"+Configure.SEND_LIMIT_DATE+",getdate()),108),':',''))) "
	        			+ "OR (REQTIME != '00000000000000' AND REQTIME > (replace(convert(varchar, dateadd(day,-"+Configure.SEND_LIMIT_DATE+",getdate()),111),'/','') + replace(convert(varchar, dateadd(day,-"+Configure.SEND_LIMIT_DATE+",getdate()),108),':',''))) ) "
	        			+ "AND RESULT = '0' AND KIND='M'"; 
        		} else {
	        		sqlSelectReadyCount  = "SELECT COUNT(*) AS CNT FROM " + dataTable + " " + "WHERE RESULT = '0' AND KIND='M'" ;
        		}  
        		break;
        		
        	case Configure.TYPE_MySQL:
        	case Configure.TYPE_MARIA:
        		if(Configure.SEND_LIMIT_DATE > 0) { // 발송 가능 기간 제한
        			// DATE_FORMAT with %Y%m%d%H%i%s builds the same 14-digit cutoff in MySQL and
        			// MariaDB.
        			sqlSelectReadyCount  = "SELECT COUNT(*) AS CNT FROM " + dataTable + " " 
		        		+ "WHERE ((REQTIME = '00000000000000' AND INTIME > CAST(DATE_FORMAT(NOW() - INTERVAL " + Configure.SEND_LIMIT_DATE + " DAY,'%Y%m%d%H%i%s') As char)) " 
		        		+ "OR (REQTIME != '00000000000000' AND REQTIME > CAST(DATE_FORMAT(NOW() - INTERVAL " + Configure.SEND_LIMIT_DATE + " DAY,'%Y%m%d%H%i%s') As char)) ) "
		        		+ "AND RESULT='0' AND KIND='M'";
        		} else {
        			sqlSelectReadyCount  = "SELECT COUNT(*) AS CNT FROM " + dataTable + " " + "WHERE RESULT='0' AND KIND='M'";
        		}     		
        		break;
        		
        	// Oracle and Tibero share this SQL; sysdate minus N subtracts N days.
        	case Configure.TYPE_ORACLE:
        	case Configure.TYPE_TIBERO:
        		if(Configure.SEND_LIMIT_DATE > 0) { // 발송 가능 기간 제한
	        		sqlSelectReadyCount  = "SELECT COUNT(*) AS CNT FROM " + dataTable + " " 
	        			+ "WHERE ((REQTIME = '00000000000000' AND INTIME > to_char(sysdate-" + Configure.SEND_LIMIT_DATE + ",'YYYYMMDDHH24MISS')) " 
		        			+ "OR (REQTIME != '00000000000000' AND REQTIME > to_char(sysdate-" + Configure.SEND_LIMIT_DATE + ",'YYYYMMDDHH24MISS'))) " 
		        			+ "AND " + "RESULT='0' AND KIND='M'";
        		} else {
        			sqlSelectReadyCount  = "SELECT COUNT(*) AS CNT FROM " + dataTable + " " + "WHERE RESULT='0' AND KIND='M'";
        		}
        		break;
        		
        	case Configure.TYPE_PG:
        		if(Configure.SEND_LIMIT_DATE > 0) { // 발송 가능 기간 제한
	        		// CURRENT_DATE has no time of day, so on PostgreSQL the cutoff is midnight N
	        		// days back, not the current time N days back.
	        		sqlSelectReadyCount  = "SELECT COUNT(*) AS CNT FROM " + dataTable + " " 
	        			+ "WHERE ((REQTIME = '00000000000000' AND INTIME > to_char(CURRENT_DATE-INTERVAL '" + Configure.SEND_LIMIT_DATE + " day','YYYYMMDDHH24MISS')) " 
	        				+ "OR (REQTIME != '00000000000000' AND REQTIME > to_char(CURRENT_DATE-INTERVAL '" + Configure.SEND_LIMIT_DATE + " day','YYYYMMDDHH24MISS'))) " 
	        					+ "AND " + "RESULT='0' AND KIND='M'";
        		} else {
        			sqlSelectReadyCount  = "SELECT COUNT(*) AS CNT FROM " + dataTable + " " + "WHERE RESULT='0' AND KIND='M'";
        		}
        		break;
        		
        	}
        }
        
        @Override
        protected void initPstmtSelectRecords() throws SQLException{
        	
        	// A type not listed here leaves sql as "", which is still stored and prepared below.
        	String sql = "";
        	switch(dbType) {
        	case Configure.TYPE_MSSQL:
    			// The batch size comes from DB_SELECT_COUNT: TOP on MSSQL, LIMIT on MySQL, MariaDB
    			// and PostgreSQL, and ROWNUM on Oracle and Tibero.
    			sql  = "SELECT TOP " + Configure.DB_SELECT_COUNT + " ";
    			sql += "A.SEQNO AS SEQNO, ";
            	sql += "A.USERCODE AS USERCODE, ";
            	sql += "A.REQNAME AS REQNAME, ";
            	sql += "A.CALLNAME AS CALLNAME, ";
            	sql += "A.REQPHONE AS REQPHONE, ";
            	sql += "A.CALLPHONE AS CALLPHONE, ";
            	sql += "A.SUBJECT AS SUBJECT, ";
            	sql += "A.MSG AS MSG, ";
            	sql += "A.REQTIME AS REQTIME, A.DEPTCODE AS DEPTCODE, ";
            	// File columns come from the contents table through a LEFT JOIN, so a row without
            	// content is still returned, with NULL file fields.
            	sql += "B.FILECNT AS FILECNT, ";
            	sql += "B.FILEPATH1 AS FILEPATH1, ";
            	sql += "B.FILEPATH2 AS FILEPATH2, ";
            	// The comma placement depends on whether TEMPLATECODE follows FILEPATH3 as the
            	// last column.
            	if(Configure.ALIMTALK) {
		        	sql += "B.FILEPATH3 AS FILEPATH3, ";
        			sql += "A.TEMPLATECODE AS TEMPLATECODE ";
            	}else{
            		sql += "B.FILEPATH3 AS FILEPATH3 ";
        		}
            	sql += "FROM " + dataTable + " A "
            			+ "LEFT JOIN " + contentsTable + " B "
            			+ "ON A.FKCONTENT = B.SEQNO ";
            	// Uses the same time-window filter as the count query, with A. prefixes, so the
            	// batch covers the rows that were counted.
            	if(Configure.SEND_LIMIT_DATE > 0) { // 발송 가능 기간 제한
            		sql += "WHERE ((A.REQTIME = '00000000000000' AND A.INTIME > (replace(convert(varchar, dateadd(day,-"+Configure.SEND_LIMIT_DATE+",getdate()),111),'/','') + replace(convert(varchar, dateadd(day,-"+Configure.SEND_LIMIT_DATE+",getdate()),108),':','')) ) " 
	            			 + "OR (A.REQTIME != '00000000000000' AND A.REQTIME > (replace(convert(varchar, dateadd(day,-"+Configure.SEND_LIMIT_DATE+",getdate()),111),'/','') + replace(convert(varchar, dateadd(day,-"+Configure.SEND_LIMIT_DATE+",getdate()),108),':',''))  )) " 
	            			 + "AND A.RESULT='0' AND A.KIND='M'";
        		} else {
        			sql +=  "WHERE A.RESULT='0' AND A.KIND='M'";
        		}
        		break;
        		
        	case Configure.TYPE_MySQL:
        	case Configure.TYPE_MARIA:
    			sql  = "SELECT ";
    			sql += "A.SEQNO AS SEQNO, ";
            	sql += "A.USERCODE AS USERCODE, ";
            	sql += "A.REQNAME AS REQNAME, ";
            	sql += "A.CALLNAME AS CALLNAME, ";
            	sql += "A.REQPHONE AS REQPHONE, ";
            	sql += "A.CALLPHONE AS CALLPHONE, ";
            	sql += "A.SUBJECT AS SUBJECT, ";
            	sql += "A.MSG AS MSG, ";
            	sql += "A.REQTIME AS REQTIME, A.DEPTCODE AS DEPTCODE, ";
            	sql += "B.FILECNT AS FILECNT, ";
            	sql += "B.FILEPATH1 AS FILEPATH1, ";
            	sql += "B.FILEPATH2 AS FILEPATH2, ";
            	if(Configure.ALIMTALK) {
		        	sql += "B.FILEPATH3 AS FILEPATH3, ";
        			sql += "A.TEMPLATECODE AS TEMPLATECODE ";
            	}else{
            		sql += "B.FILEPATH3 AS FILEPATH3 ";
        		}
            	sql += "FROM " + dataTable + " A "
            			+ "LEFT JOIN " + contentsTable + " B "
            			+ "ON A.FKCONTENT = B.SEQNO ";
            	// In MySQL the LIMIT comes after the whole WHERE clause, so the DEPTCODE condition
            	// added by selectRecords still falls inside the filter.
            	if(Configure.SEND_LIMIT_DATE > 0) { // 발송 가능 기간 제한
        			sql += "WHERE ((A.REQTIME = '00000000000000' AND A.INTIME > CAST(DATE_FORMAT(NOW() - INTERVAL " + Configure.SEND_LIMIT_DATE + " DAY,'%Y%m%d%H%i%s') As char)) "
        				+ "OR (A.REQTIME != '00000000000000' AND A.REQTIME > CAST(DATE_FORMAT(NOW() - INTERVAL " + Configure.SEND_LIMIT_DATE + " DAY,'%Y%m%d%H%i%s') As char)) ) "
        					+ "AND A.RESULT='0' AND A.KIND='M' LIMIT " + Configure.DB_SELECT_COUNT;
        		} else {
        			sql +=  "WHERE A.RESULT='0' AND A.KIND='M' LIMIT " + Configure.DB_SELECT_COUNT;
        		}
        		break;        		

        	case Configure.TYPE_ORACLE:
        	case Configure.TYPE_TIBERO:
    			sql  = "SELECT ";
    			sql += "A.SEQNO AS SEQNO, ";
            	sql += "A.USERCODE AS USERCODE, ";
            	sql += "A.REQNAME AS REQNAME, ";
            	sql += "A.CALLNAME AS CALLNAME, ";
            	sql += "A.REQPHONE AS REQPHONE, ";
            	sql += "A.CALLPHONE AS CALLPHONE, ";
            	sql += "A.SUBJECT AS SUBJECT, ";
            	sql += "A.MSG AS MSG, ";
            	sql += "A.REQTIME AS REQTIME, A.DEPTCODE AS DEPTCODE, ";
            	sql += "B.FILECNT AS FILECNT, ";
            	sql += "B.FILEPATH1 AS FILEPATH1, ";
            	sql += "B.FILEPATH2 AS FILEPATH2, ";
            	if(Configure.ALIMTALK) {
		        	sql += "B.FILEPATH3 AS FILEPATH3, ";
        			sql += "A.TEMPLATECODE AS TEMPLATECODE ";
            	}else{
            		sql += "B.FILEPATH3 AS FILEPATH3 ";
        		}
            	sql += "FROM " + dataTable + " A "
            			+ "LEFT JOIN " + contentsTable + " B "
            			+ "ON A.FKCONTENT = B.SEQNO ";
            	// On Oracle ROWNUM is added as one more AND condition.
            	if(Configure.SEND_LIMIT_DATE > 0) { // 발송 가능 기간 제한
            		sql += "WHERE ((A.REQTIME = '00000000000000' AND A.INTIME > to_char(sysdate-" + Configure.SEND_LIMIT_DATE + ",'YYYYMMDDHH24MISS')) "
        					+ "OR (A.REQTIME != '00000000000000' AND A.REQTIME > to_char(sysdate-" + Configure.SEND_LIMIT_DATE + ",'YYYYMMDDHH24MISS'))) " 
        						+ "AND A.RESULT='0' AND A.KIND='M' AND ROWNUM <= " + Configure.DB_SELECT_COUNT;
        		} else {
        			 sql += "WHERE A.RESULT='0' AND A.KIND='M' AND ROWNUM <= " + Configure.DB_SELECT_COUNT;
        		}
        		break;        		
        		
        	case Configure.TYPE_PG:
    			sql  = "SELECT ";
    			sql += "A.SEQNO AS SEQNO, ";
            	sql += "A.USERCODE AS USERCODE, ";
            	sql += "A.REQNAME AS REQNAME, ";
            	sql += "A.CALLNAME AS CALLNAME, ";
            	sql += "A.REQPHONE AS REQPHONE, ";
            	sql += "A.CALLPHONE AS CALLPHONE, ";
            	sql += "A.SUBJECT AS SUBJECT, ";
            	sql += "A.MSG AS MSG, ";
            	sql += "A.REQTIME AS REQTIME, A.DEPTCODE AS DEPTCODE, ";
            	sql += "B.FILECNT AS FILECNT, ";
            	sql += "B.FILEPATH1 AS FILEPATH1, ";
            	sql += "B.FILEPATH2 AS FILEPATH2, ";
            	if(Configure.ALIMTALK) {
		        	sql += "B.FILEPATH3 AS FILEPATH3, ";
        			sql += "A.TEMPLATECODE AS TEMPLATECODE ";
            	}else{
            		sql += "B.FILEPATH3 AS FILEPATH3 ";
        		}
            	sql += "FROM " + dataTable + " A "
            			+ "LEFT JOIN " + contentsTable + " B "
            			+ "ON A.FKCONTENT = B.SEQNO ";
            	if(Configure.SEND_LIMIT_DATE > 0) { // 발송 가능 기간 제한
            		sql +="WHERE ((A.REQTIME = '00000000000000' AND A.INTIME > to_char(CURRENT_DATE-INTERVAL '" + Configure.SEND_LIMIT_DATE + " day','YYYYMMDDHH24MISS')) "
        					+ "OR (A.REQTIME != '00000000000000' AND A.REQTIME > to_char(CURRENT_DATE-INTERVAL '" + Configure.SEND_LIMIT_DATE + " day','YYYYMMDDHH24MISS'))) "
        						+ "AND A.RESULT='0' AND A.KIND='M' LIMIT " + Configure.DB_SELECT_COUNT;
        		} else {
        			 sql += "WHERE A.RESULT='0' AND A.KIND='M' LIMIT " + Configure.DB_SELECT_COUNT;
        		}
        		
        		break;        		        		
        	}
        	// The text is kept so that selectRecords can derive the DEPTCODE-filtered query from
        	// it.
        	sqlSelectRecords = sql;
        	PreparedStatement pstmt = getDBConnection().createPreparedStatement(sql);
        	setPstmtSelectRecords(pstmt);
        }
		@Override
		protected void initPstmtUpdateSR() throws SQLException{
			// Rows are matched by SEQNO and KIND 'M', so the update touches only rows of this
			// message kind.
			PreparedStatement pstmt = getDBConnection().createPreparedStatement("UPDATE " + dataTable + " SET RESULT=?, SENTTIME=?, ERRCODE=? WHERE KIND='M' AND SEQNO=?");
			setPstmtUpdateSR(pstmt);
		}
		
		@Override
		protected void initConnection() throws SQLException, ClassNotFoundException, AlreadyConnectedException{

			// The JDBC URL is chosen by database type; the driver class is loaded first in each
			// case.
			String uri = "";
        	switch(dbType) {
        	case Configure.TYPE_MSSQL:
        		Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        		uri = "jdbc:sqlserver://" + host + ":" + port + ";databaseName=" + dbname;
        		break;
        	case Configure.TYPE_MySQL:
        		Class.forName("com.mysql.jdbc.Driver");
        		uri = "jdbc:mysql://" + host + ":" + port + "/" + dbname;
        		break;
        	case Configure.TYPE_ORACLE:
        		Class.forName("oracle.jdbc.driver.OracleDriver");
        		// By default Oracle uses the host:port:dbname form.
        		uri = "jdbc:oracle:thin:@" + host + ":" + port + ":" + dbname;
        		// ORACLE RAC 사용 설정에 따라 uri 변경
        		if(Configure.ORACLE_RAC_FLAG != null && Configure.ORACLE_RAC_FLAG.equalsIgnoreCase("Y")) {
        			// With the RAC flag set to Y (any case), the URL lists both hosts with
        			// failover on, takes LOAD_BALANCE from configuration and names dbname as a
        			// SERVICE_NAME.
        			Class.forName("oracle.jdbc.driver.OracleDriver");
        			uri = "jdbc:oracle:thin:@(DESCRIPTION="
        					+ "(FAIL_OVER=ON)"
        					+ "(LOAD_BALANCE=" + loadBalanceFlag + ")"
        					+ "(ADDRESS=(PROTOCOL=TCP)(HOST=" + host + ")(PORT=" + port + "))"
        					+ "(ADDRESS=(PROTOCOL=TCP)(HOST=" + host_rac + ")(PORT=" + port + "))"
        					+ "(CONNECT_DATA=(SERVICE_NAME=" + dbname + ")))";
        		}
        		break;
           	// Tibero uses the same host:port:dbname form as plain Oracle.
           	case Configure.TYPE_TIBERO:
        		Class.forName("com.tmax.tibero.jdbc.TbDriver");
        		uri = "jdbc:tibero:thin:@" + host + ":" + port + ":" + dbname;
        		break;           		
        	case Configure.TYPE_PG:
        		Class.forName("org.postgresql.Driver");
        		uri = "jdbc:postgresql://" + host + ":" + port + "/" + dbname;
        		break;
        	case Configure.TYPE_MARIA:
        		Class.forName("org.mariadb.jdbc.Driver");
        		uri = "jdbc:mariadb://" + host + ":" + port + "/" + dbname;
        		break;     		
        	}
			
	        // The same user and password are used for every database type.
	        getDBConnection().connect(uri, user, password);
		}
	}
	
}
