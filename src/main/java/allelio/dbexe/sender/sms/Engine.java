/*
 * A singleton thread polls a database table for SMS rows waiting to be sent (RESULT='0' and
 * KIND='S'), sends them to an SMS agent through SureSMSConnection, and writes each outcome back to
 * the row with updateSR. startEngine must run first: it calls init to build the monitor, DB
 * handler, agent connection, optional RSA decoder and logger, claims the monitor port, and only
 * then starts the thread. close clears the life flag, interrupts and joins the thread, and then
 * releases everything in finish. Each cycle of run counts ready rows, selects and decodes a batch,
 * reconnects to the agent, and for each row marks it, sends it, reads the report and stores the
 * status. The sendCount field, shared by run and connectionReset, decides whether a row goes out
 * as the first packet or in the dongbo form.
 */
package allelio.dbexe.sender.sms;

import beom.api.connect.AlreadyConnectedException;

import com.allelio.net.SendReport;
import com.allelio.net.sms.SureSMSConnection;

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

public class Engine extends Thread {
	/**
	 * Single shared instance; close sets it back to null, so the next getInstance call builds a
	 * fresh Engine with new resources.
	 */
	private static Engine mEngine = null;

	/**
	 * COMMAND and TYPE are passed unchanged to the SureSMSConnection constructor in init.
	 */
	private final String COMMAND = "U";
	private final String TYPE = "E";

	private SUREMonitor m_monitor;
	private DBHandler m_db;
	private SureSMSConnection m_sms;
	private SURELogger m_log;
	/**
	 * The run loop keeps going only while this is true; startEngine sets it after the monitor port
	 * is claimed, and close clears it.
	 */
	private boolean m_life;
	
	/**
	 * Stays null unless RSA decoding is configured; run tests it for null to decide whether to
	 * decode columns.
	 */
	private Decoder decoder;
	/**
	 * Packets sent since the last connectionReset. A value of 1 selects sendFirstMsg/ackMsg and
	 * higher values select sendDongbo/ackDongbo; e.g. after a reset the first row makes it 1
	 * (first packet) and the second makes it 2 (dongbo).
	 */
	private int sendCount= 0;
	/**
	 * Label used only in the success log line, "DAN" for a first packet and "DONG" for a dongbo
	 * packet.
	 */
	private String sendStatus = "";

	private Engine() {
		m_monitor = null;
		m_db = null;
		m_sms = null;
		m_log = null;
		m_life = false;
	}

	/**
	 * Lazily creates the instance on first call, or again after close has cleared it.
	 */
	static public Engine getInstance() {
		if (mEngine == null) {
			mEngine = new Engine();
		}
		return mEngine;
	}

	/**
	 * 모니터 포트, DB 핸들러, SMS 연결, 복호화, 로그 설정
	 * @throws IOException 
	 */
	private void init() throws IOException {
		// The monitor's monitoring() call in startEngine throws SocketException when this port is
		// already taken, which is how a second running sender is detected.
		m_monitor = new SUREMonitor(Configure.SMS_PORT);
		m_db = new DBHandler();
		m_sms = new SureSMSConnection(COMMAND,TYPE);
		// The client key is the fixed "JSD_" prefix plus the configured version.
		m_sms.setClientKey("JSD_" + Configure.VERSION);

		decoder = null;
		// All three conditions must hold (encoding on, RSA type, key present); otherwise messages
		// and phone numbers are used exactly as read from the table.
		if (Configure.ENCODE_FLAG && Configure.ENCODE_TYPE.equals(Configure.ENCODE_TYPE_RSA) && Configure.DECODE_KEY != null) {
			decoder = new  DecodeRSA(Configure.DECODE_KEY);
		}

		// Log output (file and/or console) is chosen from the SMS log flag and print flag
		// together.
		m_log = new  LoggerManager.Builder()
				.setPath(Configure.SMS_LOG_DIR)
				.setEngineType(EngineType.SENDER)
				.setMessagingServiceType(MessagingServiceType.SMS)
				.setLogPrintType(LoggerManager.LogPrintType.by(Configure.SMS_LOG_FLAG, Configure.SMS_PRINT_FLAG))
				.build();
	}
	
	/**
	 * Only called from close after join has returned, so the run loop is no longer using these
	 * resources when they are closed.
	 */
	private void finish() {
		m_sms.close();
		m_db.close();
		m_log.close();
		m_monitor.close();
	}

	private void setLife(boolean flag) {
		m_life = flag;
	}

	public final boolean getLife() {
		return m_life;
	}

	/**
	 * engine 시작
	 * @throws IOException 
	 */
	public void startEngine() throws IOException {
		// init runs before the port check. If the port is taken, the method returns with m_life
		// still false and the thread never started.
		init();
		try {
			m_monitor.monitoring();
		} catch (SocketException se) {
			m_log.warning(new StringBuilder("SENDER START FAIL...! ")
			.append("(SMS Sender is already activated.) : : : ")
			.append("Port=")
			.append(Configure.SMS_PORT)
			.toString());

			return;
		}

		// The flag must be true before start, or the first check in run's loop condition would end
		// the thread at once.
		m_life = true;
		// This starts mEngine, not necessarily this object; they are the same when the engine was
		// obtained through getInstance.
		mEngine.start();
	}
	
	public void close() {
		// Does nothing if there is no instance, e.g. when close is called twice.
		if (mEngine == null) { return; }
		// Clearing the flag ends the loop at its next check. The interrupt wakes a thread blocked
		// in Thread.sleep, which then leaves run through the InterruptedException catch.
		mEngine.setLife(false);
		
		try {
			mEngine.interrupt();
		} catch (Exception ie) { }
		
		try {
			// Waiting for run to exit keeps finish from closing the connection, DB and logger
			// while a batch is still using them; interruption of the join is ignored.
			mEngine.join();
		} catch (Exception e) { }
		
		// The instance reference is cleared before finish, but finish still works on this object's
		// own fields.
		mEngine = null;
		
		finish();
	}

	/**
	 * 주기적으로 DB를 조회하여 데이터가 있을 경우 전송
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		// The loop ends either on interruption (Thread.interrupted also clears the flag) or when
		// close clears m_life.
		m_log.system("ENGINE START...!");
		while (! Thread.interrupted() && m_life) {
			try {
				ResultSet rs = null;
				// The database is connected at the start of every cycle, because the generic error
				// path below closes it.
				m_db.connect();

				// 전송대기중인 데이터 체크
				rs = m_db.selectReadyCount();
				// CNT comes from the ready-count query; a missing row counts as 0.
				int cnt = rs.next() ? rs.getInt("CNT") : 0;
				rs.close();

				// With nothing waiting, the thread sleeps SENDER_SLEEP_TIME and checks again; an
				// interrupt during the sleep exits through the InterruptedException catch.
				if (cnt < 1) {
					Thread.sleep(Configure.SENDER_SLEEP_TIME);
					continue;
				}

				m_log.info(new StringBuilder("DATA SELECTED : : : ")
				.append("CNT=")
				.append(cnt)
				.toString());

				// 전송할 데이터 SELECT
				ArrayList<SendPacketData> queue = new ArrayList<SendPacketData>();

				// In multi-account mode a batch is limited to the DEPTCODE of one ready row (see
				// selectRecords); otherwise the prepared records query is used.
				if (Configure.MULTI_ACCOUNT_SEND) {
					rs = selectRecords(rs);
				} else {
					rs = m_db.selectRecords();
				}

				while (rs.next()) {
					String msg = rs.getString("MSG");
					String callPhone = rs.getString("CALLPHONE");

					// 복호화
					if (decoder != null) {
						// ENCODE_COLUMN is searched as text to decide which columns are encoded. A
						// message that fails to decode is only logged and sent in its encoded
						// form, while a phone decode failure propagates to the outer catch and
						// abandons the whole cycle.
						if( Configure.ENCODE_COLUMN.indexOf(Configure.ENCODE_MSG) > -1) {
							try {
								msg = decoder.decode(msg);
							}catch(Exception e) {
								m_log.info(new StringBuilder("DECODE ERROR MSG : ").append(msg).toString());
							}
						}

						if( Configure.ENCODE_COLUMN.indexOf(Configure.ENCODE_CALLPHONE) > -1) {
							callPhone = decoder.decode(callPhone);
						}
					}
					try {
						// REQTIME is expected to hold at least 14 characters: characters 0–7
						// become the date part and 8–13 the time part. A shorter or null value
						// throws into the catch below.
						String reqDate = rs.getString("REQTIME").substring(0, 8);
						String reqTime = rs.getString("REQTIME").substring(8, 14);

						String deptCode = Configure.DEPTCODE;
						// In multi-account mode each row carries its own DEPTCODE; otherwise every
						// packet uses the configured DEPTCODE.
						if (Configure.MULTI_ACCOUNT_SEND) {
							deptCode = rs.getString("DEPTCODE");
						}

						queue.add(new SendPacketData(
							rs.getInt("SEQNO"),
							rs.getString("USERCODE"),
							deptCode,
							rs.getString("REQNAME"),
							callPhone,
							rs.getString("REQPHONE"),
							rs.getString("CALLNAME"),
							msg,
							reqDate,
							reqTime));
					} catch(Exception e) {
						// This catch covers any failure while building the packet, including a
						// SEQNO too large for getInt. The row is set to RESULT 'N' with ERRCODE 75
						// through the BigDecimal overload, so it leaves the RESULT='0' ready set
						// and is not picked up again.
						m_log.error(e);
						m_log.info(new StringBuilder("GET INT SEQNO OVERFLOW ")
						.append("Seqno = ")
						.append(rs.getBigDecimal("SEQNO"))
						.toString());
						
						// If the update touches no row, the SQLException goes to the outer catch,
						// which closes the agent connection and database and retries after one
						// second.
						if (m_db.updateSR(
							"N",
							Common.getNowTime("yyyyMMddHHmmss"),
							75,
							rs.getBigDecimal("SEQNO")) <1) {
							throw new SQLException(new StringBuilder("GET INT SEQNO Overflow Update Error : : : ")
							.append("SeqNo=")
							.append(rs.getBigDecimal("SEQNO"))
							.append(" : : : ")
							.append("Result=")
							.append("N")
							.append(" : : : ")
							.append("Status=")
							.append(75)
							.toString());
						}						
					}
				}
				// Every row is read and the result set closed before any sending, so the database
				// cursor is not held open while waiting on the agent.
				rs.close();

				// 에이전트 연결
				connectionReset();

				// 전송
				for (SendPacketData data : queue) {
					// sendCount is incremented first, so it is already 1 for the first row after a
					// reset. The row is then updated to RESULT 'Y' with ERRCODE 0, which removes
					// it from the ready set before sending; if that update fails, the rest of the
					// batch is abandoned.
					sendCount++;
					
					// 전송중으로 마킹
					if (m_db.updateSR("Y", Common.getNowTime("yyyyMMddHHmmss"), 0, data.getSeqNo()) < 1) {
						throw new SQLException(new StringBuilder("MARK UPDATE FAIL : : : ")
							.append("SeqNo=")
							.append(data.getSeqNo())
							.append(" : : : ")
							.append("Result=")
							.append("Y")
							.append(" : : : ")
							.append("Status=")
							.append(0)
							.toString());
					}

					// 데이터 전송
					try {
						// Both numbers are normalised by getPhoneFormat and then split into three
						// parts, which are passed separately to the agent calls.
						String[] callPhone = Common.getPhoneFragment(Common.getPhoneFormat(data.getCallPhone()));
						String[] reqPhone =  Common.getPhoneFragment(Common.getPhoneFormat(data.getReqPhone()));

						// First 패킷 1대1(FirstPacket) ,  그외 패킷  1대N(dongbo).
						if(sendCount == 1){
							// Only the first packet carries the user code, department code and
							// cnt. cnt is the ready count from the count query, not the size of
							// this batch, and can differ from it when the batch is capped or
							// filtered.
							m_sms.sendFirstMsg(
									data.getSeqNo(),
									data.getUserCode(),
									data.getReqName(),
									callPhone[0],
									callPhone[1],
									callPhone[2],
									data.getMsg(),
									data.getReqDate(),
									data.getReqTime(),
									reqPhone[0],
									reqPhone[1],
									reqPhone[2],
									data.getCallName(),
									data.getDeptCode(),
									String.valueOf(cnt)
									);
							sendStatus = "DAN";   // FirstPacket 는  데이터 건수를 알려 준다.
						}else{
							// The dongbo form carries no user or department code and sends an
							// empty last argument.
							m_sms.sendDongbo(
									data.getSeqNo(),
									callPhone[0],
									callPhone[1],
									callPhone[2],
									data.getMsg(),
									data.getReqDate(),
									data.getReqTime(),
									reqPhone[0],
									reqPhone[1],
									reqPhone[2],
									data.getCallName(),
									""
									);
							sendStatus = "DONG";
						}

					} catch(IOException ie) {
						// A send failure stores RESULT 'N' with ERRCODE -2 and reconnects. Because
						// the reconnect resets sendCount, the next row is sent as a first packet
						// again.
						m_log.error(ie);
						// send error(에이전트와의 연결 끊어진 경우)
						if (m_db.updateSR("N", Common.getNowTime("yyyyMMddHHmmss"), -2, data.getSeqNo()) < 1) {
							throw new SQLException(new StringBuilder("ACK UPDATE FAIL : : : ")
								.append("SeqNo=")
								.append(data.getSeqNo())
								.append(" : : : ")
								.append("Result=")
								.append("N")
								.append(" : : : ")
								.append("Status=")
								.append(-2)
								.toString());
						}
						connectionReset();
						continue;
					}

					m_log.info(new StringBuilder("SEND ")
					.append(sendStatus).append(" SUCCESS : : : ")
					.append("SeqNo=")
					.append(data.getSeqNo())
					.append(" : : : ")
					.append("DstAddress=")
					.append(data.getCallPhone())
					.append(" : : : ")
					.append("OrgAddress=")
					.append(data.getReqPhone())
					.toString());

					// 전송성공, 결과값 수신(SR)
					SendReport sr = null;
					try {
						if(sendCount == 1){
							// The acknowledgement call is chosen by the same sendCount test as the
							// send, so it always matches the packet form just used.
							sr = m_sms.ackMsg(); 		// 1대1 (FirstPacket)  수신
						}else{
							sr = m_sms.ackDongbo();		// 1대N  수신
						}
					} catch (TimeoutException te) {
						// On a timeout no status is written, so the row keeps the RESULT 'Y' /
						// ERRCODE 0 it was marked with before sending; only the connection is
						// reset.
						m_log.error(te);
						// received error
						connectionReset();
						continue;
					} catch (IOException ie) {
						// A receive failure stores RESULT 'N' with ERRCODE -3 and reconnects, so
						// the next row starts over as a first packet.
						m_log.error(ie);
						// received error(에이전트와의 연결 끊어진 경우)
						if (m_db.updateSR("N", Common.getNowTime("yyyyMMddHHmmss"), -3, data.getSeqNo()) < 1) {
							throw new SQLException(new StringBuilder("ACK UPDATE FAIL : : : ")
								.append("SeqNo=")
								.append(data.getSeqNo())
								.append(" : : : ")
								.append("Result=")
								.append("N")
								.append(" : : : ")
								.append("Status=")
								.append(-3)
								.toString());
						}
						connectionReset();
						continue;
					}
					m_log.info(new StringBuilder("RECEIVED SR SUCCESS : : : ")
					.append("SeqNo=")
					.append(sr.getMember())
					.append(" : : : ")
					.append("Status=")
					.append(sr.getStatus())
					.toString());

					// 수신 결과 DB 반영
					String result =  sr.getStatus().equals("O") ? "Y" : "N";
					// RESULT is 'Y' only for status "O". ERRCODE stores the numeric code of the
					// status's first character, e.g. "O" is stored as 79, so the status must be
					// non-empty.
					if (m_db.updateSR(result, Common.getNowTime("yyyyMMddHHmmss"), sr.getStatus().charAt(0), data.getSeqNo()) < 1) {
						throw new SQLException(new StringBuilder("ACK UPDATE FAIL : : : ")
							.append("SeqNo=")
							.append(data.getSeqNo())
							.append(" : : : ")
							.append("Result=")
							.append(result)
							.append(" : : : ")
							.append("Status=")
							.append((int)sr.getStatus().charAt(0))
							.toString());
					}

					// Any report other than "O" forces a reconnect, so the following row is sent
					// as a first packet.
					if (result.equals("N")) {
						connectionReset();
					}
				}
				// The agent connection is closed after each batch; the next batch opens it again
				// through connectionReset.
				m_sms.close();
			} catch (InterruptedException ie) {
				// An interrupt, normally from close, ends the thread without closing resources
				// here; finish does that once join returns.
				m_log.error(ie);
				break;
			} catch (Exception e) {
				// For any other failure, both connections are closed so the next cycle reconnects
				// cleanly, and the loop pauses for one second; an interrupt during that pause ends
				// the thread.
				m_sms.close();
				m_db.close();

				m_log.error(e);
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException ie) {
					break;
				}
			}
		}
	}
	
	/**
	 * 대기 데이터 중 첫 건의 DEPTCODE 기준으로 데이터 select. The first ready row is found by the
	 * count query's filter, and the batch is the records query limited to its DEPTCODE.
	 */
	private ResultSet selectRecords(ResultSet rs) throws SQLException {
		// The rs argument is not used; it is overwritten. The ready-count SQL is reused with its
		// COUNT(*) select list swapped for DEPTCODE to fetch one ready row. Its DEPTCODE is then
		// inserted after "WHERE " in the records SQL, giving "WHERE DEPTCODE = 'x' AND ...".
		String deptCode = "";

		switch(Configure.DB_TYPE) {
		case Configure.TYPE_MSSQL:
			rs = m_db.select(m_db.sqlSelectReadyCount.replace("COUNT(*) AS CNT", "top 1 DEPTCODE"));
			// If no ready row is left since the count was taken, getString on a result set with no
			// current row throws SQLException, and the outer catch retries the cycle.
			rs.next();
			deptCode = rs.getString("DEPTCODE");

			rs = m_db.select(m_db.sqlSelectRecords.replace("WHERE ", new StringBuilder()
													.append("WHERE DEPTCODE = '")
													.append(escapeSql(deptCode))
													.append("' AND ")
													.toString()));
			break;
		case Configure.TYPE_MySQL:
		case Configure.TYPE_MARIA:
			// MySQL/MariaDB limit the lookup with LIMIT 1, whereas MSSQL uses TOP 1 and Oracle
			// adds a ROWNUM condition.
			rs = m_db.select(m_db.sqlSelectReadyCount.replace("COUNT(*) AS CNT", "DEPTCODE") + " LIMIT 1;");
			rs.next();
			deptCode = rs.getString("DEPTCODE");

			rs = m_db.select(m_db.sqlSelectRecords.replace("WHERE ", new StringBuilder()
													.append("WHERE DEPTCODE = '")
													.append(escapeSql(deptCode))
													.append("' AND ")
													.toString()));

			break;
		case Configure.TYPE_ORACLE:
			rs = m_db.select(m_db.sqlSelectReadyCount.replace("COUNT(*) AS CNT", "DEPTCODE") + " AND ROWNUM<= 1");
			rs.next();
			deptCode = rs.getString("DEPTCODE");

			rs = m_db.select(m_db.sqlSelectRecords.replace("WHERE ", new StringBuilder()
										  .append("WHERE DEPTCODE = '")
										  .append(escapeSql(deptCode))
										  .append("' AND ")
										  .toString()));
			break;
		// Tibero and PostgreSQL fall through to here and read an unfiltered batch, even in
		// multi-account mode.
		default:
			rs = m_db.selectRecords();
			break;
		}

		return rs;
	}

	/**
	 * SQL 문자열 리터럴 안에 넣을 값의 작은따옴표와 역슬래시 이스케이프
	 */
	private static String escapeSql(String value) {
		// A null value is returned as null, and the StringBuilder caller then appends it as the
		// text null, giving DEPTCODE = 'null'.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first and quotes second, e.g. O'K becomes O''K and a\b becomes
		// a\\b.
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * Builds the connection URI and all SQL for the configured database type. The settings are
	 * copied into final fields when the handler is created in init.
	 */
	class DBHandler extends SenderDBManager {
		private final String host = Configure.DB_HOST;
		private final String host_rac = Configure.DB_HOST_RAC;
		private final String loadBalanceFlag = Configure.ORACLE_RAC_LB_FLAG;
		private final int port = Configure.DB_PORT;
		private final String dbname = Configure.DB_DBNAME;
		private final String user = Configure.DB_USER;
		private final String password = Configure.DB_PASSWORD;
		private final String dataTable = Configure.DB_DATA_TABLE;
		private final int dbType = Configure.DB_TYPE;

		/**
		 * Both SQL texts are kept as plain strings, not only as prepared statements, so
		 * Engine.selectRecords can rewrite them; they stay empty until the init methods fill them.
		 */
		private String sqlSelectReadyCount = "";
		private String sqlSelectRecords = "";

		@Override
		public ResultSet selectReadyCount() throws SQLException {
			// The count runs as a plain statement from the stored text, not from a prepared
			// statement.
			return select(sqlSelectReadyCount);
		}

		@Override
		public ResultSet selectRecords() throws SQLException {
			return selectPreparedStatement("Select Records", getPstmtSelectRecords());
		}

		@Override
		public int updateSR(String result, String senttime, int errorcode, int seqno) throws SQLException {
			PreparedStatement pstmt = getPstmtUpdateSR();
			pstmt.setString(1, result);
			pstmt.setString(2, senttime);
			pstmt.setInt(3, errorcode);
			pstmt.setInt(4, seqno);

			return updatePreparedStatement("Update SR", pstmt);
		}
		
		/**
		 * Same update, but binds SEQNO as BigDecimal for keys that do not fit in an int.
		 */
		public int updateSR(String result, String senttime, int errorcode, BigDecimal seqno) throws SQLException {
			PreparedStatement pstmt = getPstmtUpdateSR();
			pstmt.setString(1, result);
			pstmt.setString(2, senttime);
			pstmt.setInt(3, errorcode);
			pstmt.setBigDecimal(4, seqno);

			return updatePreparedStatement("Update SR", pstmt);
		}

		@Override
		protected void initPstmtSelectReadyCount() throws SQLException {
			// Ready rows have RESULT='0' and KIND='S'. When SEND_LIMIT_DATE is positive, only
			// recent rows count: rows with an all-zero REQTIME are judged by INTIME and the rest
			// by REQTIME. Both are compared as yyyyMMddHHmmss text against now minus
			// SEND_LIMIT_DATE days, e.g. 3 means the last three days. Any other type leaves the
			// query empty.
			switch(dbType) {
			case Configure.TYPE_MSSQL:
				if (Configure.SEND_LIMIT_DATE > 0) {
					// MSSQL builds the cutoff text from convert styles 111 (yyyy/mm/dd) and 108
					// (hh:mi:ss) with the separators removed.
					sqlSelectReadyCount = new StringBuilder("SELECT COUNT(*) AS CNT FROM ")
					.append(dataTable)
					.append(" WHERE ")
					.append("((REQTIME = '00000000000000' AND INTIME > (replace(convert(varchar, dateadd(day,-")
					.append(Configure.SEND_LIMIT_DATE)
					.append(",getdate()),111),'/','') + replace(convert(varchar, dateadd(day,-")
					.append(Configure.SEND_LIMIT_DATE)
					.append(",getdate()),108),':',''))) ")
					.append("OR (REQTIME != '00000000000000' AND REQTIME > (replace(convert(varchar, dateadd(day,-")
					.append(Configure.SEND_LIMIT_DATE)
					.append(",getdate()),111),'/','') + replace(convert(varchar, dateadd(day,-")
					.append(Configure.SEND_LIMIT_DATE)
					.append(",getdate()),108),':',''))) ) ")
					.append("AND RESULT = '0' AND KIND='S'")
					.toString();
				} else {
					sqlSelectReadyCount = new StringBuilder("SELECT COUNT(*) AS CNT FROM ")
					.append(dataTable)
					.append(" WHERE RESULT = '0' AND KIND='S'")
					.toString();
				}
				break;

			case Configure.TYPE_MySQL:
			case Configure.TYPE_MARIA:
				if (Configure.SEND_LIMIT_DATE > 0) {
					sqlSelectReadyCount = new StringBuilder("SELECT COUNT(*) AS CNT FROM ")
					.append(dataTable)
					.append(" WHERE ")
					.append("((REQTIME = '00000000000000' AND INTIME > CAST(DATE_FORMAT(NOW() - INTERVAL ")
					.append(Configure.SEND_LIMIT_DATE)
					.append(" DAY,'%Y%m%d%H%i%s') As char)) ")
					.append("OR (REQTIME != '00000000000000' AND REQTIME > CAST(DATE_FORMAT(NOW() - INTERVAL ")
					.append(Configure.SEND_LIMIT_DATE)
					.append(" DAY,'%Y%m%d%H%i%s') As char)) ) ")
					.append("AND RESULT='0' AND KIND='S'")
					.toString();
				} else {
					sqlSelectReadyCount = new StringBuilder("SELECT COUNT(*) AS CNT FROM ")
					.append(dataTable)
					.append(" WHERE RESULT='0' AND KIND='S'")
					.toString();
				}
				break;
			case Configure.TYPE_ORACLE:
			case Configure.TYPE_TIBERO:
				if (Configure.SEND_LIMIT_DATE > 0) {
					sqlSelectReadyCount = new StringBuilder()
					.append("SELECT COUNT(*) AS CNT")
					.append(" FROM ").append(dataTable)
					.append(" WHERE")
					.append(" ((REQTIME = '00000000000000' AND INTIME > to_char(sysdate-")
					.append(Configure.SEND_LIMIT_DATE)
					.append(",'YYYYMMDDHH24MISS')) ")
					.append("OR (REQTIME != '00000000000000' AND REQTIME > to_char(sysdate-")
					.append(Configure.SEND_LIMIT_DATE)
					.append(",'YYYYMMDDHH24MISS'))) ")
					.append("AND RESULT='0' AND KIND='S'")
					.toString();
				} else {
					sqlSelectReadyCount = new StringBuilder("SELECT COUNT(*) AS CNT FROM ")
					.append(dataTable)
					.append(" WHERE")
					.append(" RESULT='0' AND KIND='S'")
					.toString();
				}
				break;
			case Configure.TYPE_PG:
				if (Configure.SEND_LIMIT_DATE > 0) {
					// PostgreSQL subtracts from CURRENT_DATE, so its cutoff is midnight N days
					// back, not the current time N days back.
					sqlSelectReadyCount = new StringBuilder()
					.append("SELECT COUNT(*) AS CNT")
					.append(" FROM ").append(dataTable)
					.append(" WHERE")
					.append(" ((REQTIME = '00000000000000' AND INTIME > to_char(CURRENT_DATE-INTERVAL '")
					.append(Configure.SEND_LIMIT_DATE)
					.append(" day','YYYYMMDDHH24MISS')) ")
					.append("OR (REQTIME != '00000000000000' AND REQTIME > to_char(CURRENT_DATE-INTERVAL '")
					.append(Configure.SEND_LIMIT_DATE)
					.append(" day','YYYYMMDDHH24MISS'))) ")
					.append("AND RESULT='0' AND KIND='S'")
					.toString();
				} else {
					sqlSelectReadyCount = new StringBuilder("SELECT COUNT(*) AS CNT FROM ")
					.append(dataTable)
					.append(" WHERE")
					.append(" RESULT='0' AND KIND='S'")
					.toString();
				}
				break;
			}
		}

		@Override
		protected void initPstmtSelectRecords() throws SQLException {
			// Same filter as the count query, capped at DB_SELECT_COUNT rows by TOP, LIMIT or
			// ROWNUM depending on the database. DEPTCODE is always selected so multi-account mode
			// can read it.
			String sql = "";
			switch(dbType) {
			case Configure.TYPE_MSSQL:
				sql = new StringBuilder("SELECT TOP ")
				.append(Configure.DB_SELECT_COUNT)
				.append(" ")
				.toString();
				sql += "SEQNO, ";
				sql += "USERCODE, ";
				sql += "REQNAME, ";
				sql += "CALLNAME, ";
				sql += "REQPHONE, ";
				sql += "CALLPHONE, ";
				sql += "MSG, ";
				sql += "REQTIME, DEPTCODE ";
				sql = new StringBuilder(sql)
				.append("FROM ")
				.append(dataTable)
				.append(" ")
				.toString();

				if (Configure.SEND_LIMIT_DATE > 0) {
					sql = new StringBuilder(sql)
					.append("WHERE ")
					.append("((REQTIME = '00000000000000' AND INTIME > (replace(convert(varchar, dateadd(day,-")
					.append(Configure.SEND_LIMIT_DATE)
					.append(",getdate()),111),'/','') + replace(convert(varchar, dateadd(day,-")
					.append(Configure.SEND_LIMIT_DATE)
					.append(",getdate()),108),':',''))) ")
					.append("OR (REQTIME != '00000000000000' AND REQTIME > (replace(convert(varchar, dateadd(day,-")
					.append(Configure.SEND_LIMIT_DATE)
					.append(",getdate()),111),'/','') + replace(convert(varchar, dateadd(day,-")
					.append(Configure.SEND_LIMIT_DATE)
					.append(",getdate()),108),':',''))) ) ")
					.append("AND RESULT = '0' AND KIND='S'")
					.toString();
				} else {
					sql = new StringBuilder(sql)
					.append("WHERE RESULT='0' AND KIND='S'")
					.toString();
				}
				break;

			case Configure.TYPE_MySQL:
			case Configure.TYPE_MARIA:
				sql = "SELECT ";
				sql += "SEQNO, ";
				sql += "USERCODE, ";
				sql += "REQNAME, ";
				sql += "CALLNAME, ";
				sql += "REQPHONE, ";
				sql += "CALLPHONE, ";
				sql += "MSG, ";
				sql += "REQTIME, DEPTCODE ";
				sql = new StringBuilder(sql)
				.append("FROM ")
				.append(dataTable)
				.append(" ")
				.toString();

				if (Configure.SEND_LIMIT_DATE > 0) {
					sql = new StringBuilder(sql)
					.append("WHERE ")
					.append("((REQTIME = '00000000000000' AND INTIME > CAST(DATE_FORMAT(NOW() - INTERVAL ")
					.append(Configure.SEND_LIMIT_DATE)
					.append(" DAY,'%Y%m%d%H%i%s') As char)) ")
					.append("OR (REQTIME != '00000000000000' AND REQTIME > CAST(DATE_FORMAT(NOW() - INTERVAL ")
					.append(Configure.SEND_LIMIT_DATE)
					.append(" DAY,'%Y%m%d%H%i%s') As char)) ) ")
					.append("AND RESULT='0' AND KIND='S' LIMIT ")
					.append(Configure.DB_SELECT_COUNT)
					.toString();
				} else {
					sql = new StringBuilder(sql)
					.append("WHERE ")
					.append("RESULT='0' AND KIND='S' LIMIT ")
					.append(Configure.DB_SELECT_COUNT)
					.toString();
				}
				break;

			case Configure.TYPE_ORACLE:
			case Configure.TYPE_TIBERO:
				sql = "SELECT ";
				sql += "SEQNO, ";
				sql += "USERCODE, ";
				sql += "REQNAME, ";
				sql += "CALLNAME, ";
				sql += "REQPHONE, ";
				sql += "CALLPHONE, ";
				sql += "MSG, ";
				sql += "REQTIME, DEPTCODE ";
				sql = new StringBuilder(sql)
				.append("FROM ").append(dataTable)
				.append(" ")
				.toString();
				if (Configure.SEND_LIMIT_DATE > 0) {
					sql = new StringBuilder(sql)
					.append("WHERE ")
					.append("((REQTIME = '00000000000000' AND INTIME > to_char(sysdate-")
					.append(Configure.SEND_LIMIT_DATE)
					.append(",'YYYYMMDDHH24MISS')) ")
					.append("OR (REQTIME != '00000000000000' AND REQTIME > to_char(sysdate-")
					.append(Configure.SEND_LIMIT_DATE)
					.append(",'YYYYMMDDHH24MISS'))) ")
					.append("AND RESULT='0' AND KIND='S' AND ROWNUM <= ")
					.append(Configure.DB_SELECT_COUNT)
					.toString();
				} else {
					sql = new StringBuilder(sql)
					.append("WHERE ")
					.append("RESULT='0' AND KIND='S' AND ROWNUM <= ")
					.append(Configure.DB_SELECT_COUNT)
					.toString();
				}
				break;

			case Configure.TYPE_PG:
				sql = "SELECT ";
				sql += "SEQNO, ";
				sql += "USERCODE, ";
				sql += "REQNAME, ";
				sql += "CALLNAME, ";
				sql += "REQPHONE, ";
				sql += "CALLPHONE, ";
				sql += "MSG, ";
				sql += "REQTIME, DEPTCODE ";
				sql = new StringBuilder(sql).append("FROM ").append(dataTable).append(" ")
				.toString();

				if (Configure.SEND_LIMIT_DATE > 0) {
					sql = new StringBuilder(sql).append("WHERE ")
					.append("((REQTIME = '00000000000000' AND INTIME > to_char(CURRENT_DATE-INTERVAL '")
					.append(Configure.SEND_LIMIT_DATE)
					.append(" day','YYYYMMDDHH24MISS')) ")
					.append("OR (REQTIME != '00000000000000' AND REQTIME > to_char(CURRENT_DATE-INTERVAL '")
					.append(Configure.SEND_LIMIT_DATE)
					.append(" day','YYYYMMDDHH24MISS'))) ")
					.append("AND RESULT='0' AND KIND='S' LIMIT ")
					.append(Configure.DB_SELECT_COUNT)
					.toString();
				} else {
					sql = new StringBuilder(sql).append("WHERE ")
					.append("RESULT='0' AND KIND='S' LIMIT ")
					.append(Configure.DB_SELECT_COUNT)
					.toString();
				}
				
				break;
			}

			// The text is stored before preparing so that Engine.selectRecords can build its
			// DEPTCODE-filtered variant from it.
			sqlSelectRecords = sql;
			PreparedStatement pstmt = getDBConnection().createPreparedStatement(sql);
			setPstmtSelectRecords(pstmt);
		}

		@Override
		protected void initPstmtUpdateSR() throws SQLException {
			// Only rows with KIND='S' are updated, matching the rows the selects return.
			PreparedStatement pstmt = getDBConnection().createPreparedStatement(new StringBuilder("UPDATE ")
			.append(dataTable)
			.append(" SET RESULT=?, SENTTIME=?, ERRCODE=? WHERE KIND='S' AND SEQNO=?")
			.toString());
			setPstmtUpdateSR(pstmt);
		}

		@Override
		protected void initConnection() throws SQLException, ClassNotFoundException, AlreadyConnectedException{
			// Each type loads its JDBC driver by class name; a type not listed here leaves the URI
			// empty.
			String uri = "";
			switch(dbType) {
			case Configure.TYPE_MSSQL:
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
				uri = new StringBuilder("jdbc:sqlserver://")
				.append(host)
				.append(":")
				.append(port)
				.append(";databaseName=")
				.append(dbname)
				.toString();
				break;

			case Configure.TYPE_MySQL:
				Class.forName("com.mysql.jdbc.Driver");
				uri = new StringBuilder("jdbc:mysql://")
				.append(host)
				.append(":")
				.append(port)
				.append("/")
				.append(dbname)
				.toString();
				break;
			case Configure.TYPE_MARIA:
				Class.forName("org.mariadb.jdbc.Driver");
				uri = new StringBuilder("jdbc:mariadb://")
				.append(host)
				.append(":")
				.append(port)
				.append("/")
				.append(dbname)
				.toString();
				break;
			case Configure.TYPE_ORACLE:
				Class.forName("oracle.jdbc.driver.OracleDriver");
				uri = new StringBuilder("jdbc:oracle:thin:@")
				.append(host)
				.append(":")
				.append(port)
				.append(":")
				.append(dbname)
				.toString();

				// racnode check
				if (Configure.ORACLE_RAC_FLAG != null && Configure.ORACLE_RAC_FLAG.equalsIgnoreCase("Y")) {
					// When the RAC flag is "Y", the plain host:port:dbname URI is replaced by a
					// descriptor listing host and host_rac with FAIL_OVER=ON and the configured
					// LOAD_BALANCE value, and dbname is used as SERVICE_NAME.
					Class.forName("oracle.jdbc.driver.OracleDriver");
					uri = new StringBuilder("jdbc:oracle:thin:@")
					.append("(DESCRIPTION=(FAIL_OVER=ON)(LOAD_BALANCE=")
					.append(loadBalanceFlag)
					.append(")")
					.append("(ADDRESS=")
					.append("(PROTOCOL=TCP)")
					.append("(HOST=")
					.append(host)
					.append(")")
					.append("(PORT=")
					.append(port)
					.append("))")
					.append("(ADDRESS=")
					.append("(PROTOCOL=TCP)")
					.append("(HOST=")
					.append(host_rac)
					.append(")")
					.append("(PORT=")
					.append(port)
					.append("))")
					.append("(CONNECT_DATA=(SERVICE_NAME=")
					.append(dbname)
					.append(")))")
					.toString();
				}
				break;
			case Configure.TYPE_TIBERO:
				Class.forName("com.tmax.tibero.jdbc.TbDriver");
				uri = new StringBuilder("jdbc:tibero:thin:@")
				.append(host)
				.append(":")
				.append(port)
				.append(":")
				.append(dbname)
				.toString();
				break;
			case Configure.TYPE_PG:
				Class.forName("org.postgresql.Driver");
				uri = new StringBuilder("jdbc:postgresql://")
				.append(host)
				.append(":")
				.append(port)
				.append("/")
				.append(dbname)
				.toString();
				break;
			}
			getDBConnection().connect(uri, user, password);
		}
	}
	
	/**
	 * 에이전트와 connect
	 */
	public void connectionReset() throws Exception
	{
		// Resetting sendCount to 0 makes the next row go out as a first packet. The secondary
		// agent address is tried only if the primary connect throws IOException, and a failure
		// there propagates to run's outer catch.
		sendCount = 0;
		m_sms.close(); // reset 되면 다시 첫번째부터 보내야 하기 때문에 연결을 끊고 세션을 초기화 한다.
		try{
			m_sms.connect(Configure.SMSDST_IP, Configure.SMSDST_PORT);
		}catch(IOException ie){
			// 이중화 접속.
			m_sms.connect(Configure.SMSDST_SUB_IP, Configure.SMSDST_SUB_PORT);
		}
	}
}
