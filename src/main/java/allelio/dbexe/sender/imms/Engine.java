/*
 * Polls a database table for rows waiting to be sent, pushes each row over an IMMS connection, and
 * writes the outcome back to the same row. A singleton Engine thread is started by startEngine,
 * which first opens a monitor port and does not start the thread if that fails. run then loops: it
 * counts ready rows, loads a batch into SendPacketData objects, and for each one connects, marks,
 * authenticates, sends and reads the send report. The inner DBHandler builds the vendor-specific
 * SQL for the count, batch and update steps and opens the JDBC connection. close clears the life
 * flag, interrupts and joins the thread, then releases the connections, monitor and logger.
 */
package allelio.dbexe.sender.imms;

import beom.api.connect.AlreadyConnectedException;

import com.allelio.net.SendReport;
import com.allelio.net.imms.SureIMMSConnection;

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
 * Engine is both the singleton and its own worker thread; getInstance, startEngine and close all
 * act on the static instance.
 */
public class Engine extends Thread
{
	/**
	 * Shared singleton; close sets it back to null so a later getInstance builds a fresh engine.
	 */
	private static Engine mEngine = null;
	private final String COMMAND = "L";
	private final String TYPE = "Q";

	private SUREMonitor m_monitor = null;
	private DBHandler m_db = null;
	private SureIMMSConnection m_imms = null;

	private SURELogger m_log = null;

	/**
	 * Loop flag read by run on each pass; startEngine sets it true before start and close sets it
	 * false.
	 */
	private boolean m_life = false;
	
	/**
	 * Null unless RSA decoding is configured with a key; run decodes CALLPHONE only when this is
	 * non-null.
	 */
	private Decoder decoder;

	private Engine()
	{

	}

	/**
	 * Creates the instance lazily on the first call and returns that same object until close
	 * clears it.
	 */
	public static Engine getInstance()
	{
		if (mEngine == null)
			mEngine = new Engine();

		return mEngine;
	}

	/**
	 * Builds every collaborator in one place; startEngine calls it first, so every field run uses
	 * is set before the thread starts.
	 */
	private void init() throws IOException
	{
		m_monitor = new SUREMonitor(Configure.IMMS_PORT);
		m_db = new DBHandler();
		m_imms = new SureIMMSConnection(COMMAND, TYPE);
		m_imms.setClientKey("JMD_" + Configure.VERSION);
		
		decoder = null;

		// A decoder is set up only when encoding is on, the type is RSA and a key exists; any
		// other combination leaves decoder null, and phone numbers are sent as stored.
		if (Configure.ENCODE_FLAG)
		{
			if(Configure.ENCODE_TYPE.equals(Configure.ENCODE_TYPE_RSA) && Configure.DECODE_KEY != null)
			{
				
				decoder = new DecodeRSA(Configure.DECODE_KEY);
				
			}
		}
		
		m_log = new LoggerManager
				.Builder()
				.setPath(Configure.IMMS_LOG_DIR)
				.setEngineType(EngineType.SENDER)
				.setMessagingServiceType(MessagingServiceType.IMMS)
				.setLogPrintType(LoggerManager.LogPrintType.by(Configure.IMMS_LOG_FLAG, Configure.IMMS_PRINT_FLAG))
				.build();

	}

	/**
	 * Called by close only after the worker has been joined, so run no longer uses these objects
	 * while they are closed.
	 */
	private void finish()
	{
		m_imms.close();
		m_db.close();
		m_monitor.close();
		
		m_log.close();
	}

	private void setLife(boolean flag)
	{
		m_life = flag;
	}

	public final boolean getLife()
	{
		return m_life;
	}

	/**
	 * Runs init, then opens the monitor port; a SocketException there is logged as the sender
	 * already being active, and the method returns without starting the thread.
	 */
	public void startEngine() throws IOException
	{
		init();

		try
		{
			m_monitor.monitoring();
		}
		catch (SocketException se)
		{
			m_log.warning("SENDER START FAIL...! (IMMS Sender is already activated.) : : : Port=" + Configure.IMMS_PORT);
			return;
		}

		// The flag must be true before start, or run's loop condition fails at once and the thread
		// exits.
		m_life = true;
		mEngine.start();
	}

	/**
	 * Stops the worker in order: clear the flag, interrupt any sleep, wait with join until run
	 * returns, and only then release resources in finish. Exceptions from interrupt and join are
	 * ignored so shutdown goes on to finish.
	 */
	public void close()
	{
		// Returns at once when no engine exists, for example on a second close.
		if (mEngine == null) return;

		mEngine.setLife(false);

		try { mEngine.interrupt(); } catch (Exception e) { ; }
		try { mEngine.join();      } catch (Exception e) { ; }

		mEngine = null;

		finish();
	}

	/**
	 * Each pass counts ready rows, sleeps if there are none, and otherwise loads one batch into a
	 * queue and sends it row by row. Per-row failures are written to the row's ERRCODE and the
	 * loop moves on; a failed status update throws SQLException, which drops to the outer catch.
	 */
	public void run()
	{
		m_log.system("ENGINE START...!");

		// Ends when close clears m_life or interrupts the thread; an interrupt during a sleep ends
		// it through the InterruptedException catch instead.
		while (!Thread.interrupted() && m_life)
		{
			try
			{
				ResultSet rs   = null;
				int       cnt  = 0;
				
				// Called on every pass, including after the outer catch has closed the database.
				m_db.connect();
				rs  = m_db.selectReadyCount();
				
				// An empty result counts as zero, so the engine sleeps rather than failing.
				cnt = rs.next() ? rs.getInt("CNT") : 0;
				rs.close();
				
				if (cnt < 1)
				{
					Thread.sleep(Configure.SENDER_SLEEP_TIME);
					continue;
				}
				else m_log.info("DATA SELECTED : : : CNT=" + cnt);

				// Rows are copied into memory and the result set is closed before any network
				// work, so the send loop holds no open cursor.
				ArrayList<SendPacketData> queue = new ArrayList<SendPacketData>();

				// In multi-account mode the batch is limited to one department, taken from the
				// first ready row found; otherwise rows of every department come together under
				// the configured DEPTCODE.
				if(Configure.MULTI_ACCOUNT_SEND)
				{
					rs = selectRecords(rs);
				}
				else
				{
					rs = m_db.selectRecords();
				}
				while ( rs.next() )
				{
					String callPhone = rs.getString("CALLPHONE");
					// Decoding applies only when ENCODE_COLUMN contains the CALLPHONE marker;
					// indexOf makes this a substring test, so a setting that names several columns
					// still matches.
					if(decoder != null)
					{
						if (Configure.ENCODE_COLUMN.indexOf(Configure.ENCODE_CALLPHONE) > -1) callPhone = decoder.decode(callPhone);
						
					}
					// Any exception while reading the row, such as a SEQNO too large for getInt,
					// lands in the catch. The row is then written off with RESULT N and ERRCODE
					// 75, and the rest of the batch continues.
					try
					{
						String deptCode = Configure.DEPTCODE;
						
						if(Configure.MULTI_ACCOUNT_SEND)
						{
							deptCode = rs.getString("DEPTCODE");
						}
						
						queue.add(new SendPacketData
								(
										rs.getInt("SEQNO"),
										rs.getString("USERCODE"),
										deptCode,
										rs.getString("REQNAME"),
										rs.getString("COUNTRY"),
										callPhone,
										rs.getString("REQPHONE"),
										rs.getString("CALLNAME"),
										rs.getString("SUBJECT"),
										rs.getString("MSG"),
										rs.getString("REQTIME"),
										rs.getInt("FILECNT"),
										rs.getString("FILEPATH1"),
										rs.getString("FILEPATH2"),
										rs.getString("FILEPATH3")
								));
					}
					catch(Exception e)
					{
						m_log.error(e);

						m_log.info("GET INT SEQNO OVERFLOW Seqno = " + rs.getBigDecimal("SEQNO"));

						// Uses the BigDecimal overload because this row's SEQNO may not fit in an
						// int.
						if (m_db.updateSR("N", Common.getNowTime("yyyyMMddHHmmss"), 75, rs.getBigDecimal("SEQNO")) < 1)
							throw new SQLException("GET INT SEQNO Overflow Update Error : : : SeqNo=" + rs.getBigDecimal("SEQNO") + " : : : Result=" + "N" + " : : : Status=" + 75);
					}
				}
				rs.close();

				// Each message gets its own connection: the previous one is closed first, and the
				// primary address is tried before the sub address. If the sub connect also fails,
				// the IOException leaves the batch through the outer catch, and the remaining
				// queued rows, not yet marked, are left for a later pass.
				for (SendPacketData data : queue)
				{
					m_imms.close();

					try
					{
						m_imms.connect(Configure.IMMSDST_IP, Configure.IMMSDST_PORT);
					}
					catch (IOException ie)
					{
						m_imms.connect(Configure.MMSDST_SUB_IP, Configure.MMSDST_SUB_PORT);
					}

					// Mark Update
					if (m_db.updateSR("Y", Common.getNowTime("yyyyMMddHHmmss"), 0, data.getSeqNo()) < 1)
						throw new SQLException("MARK UPDATE FAIL : : : SeqNo=" + data.getSeqNo() + " : : : Result=" + "Y" + " : : : Status=" + 0);

					// By here the row is already set to RESULT Y with ERRCODE 0, which takes it
					// out of the RESULT='0' filter before authentication. Later steps overwrite
					// RESULT and ERRCODE with the real outcome.
					String status = "";

					try
					{
						// Authenticates with the row's user code and department, so in
						// multi-account mode each row authenticates under its own DEPTCODE.
						m_imms.doAuth(data.getUserCode(), data.getDeptCode());
					}
					catch (IOException ie)
					{
						// AUTH REQ ACK UPDATE
						if (m_db.updateSR("N", Common.getNowTime("yyyyMMddHHmmss"), -1, data.getSeqNo()) < 1)
							throw new SQLException("ACK UPDATE FAIL : : : SeqNo=" + data.getSeqNo() + " : : : Result=" + "N" + " : : : Status=" + (-2));

						continue;
					}

					try
					{
						// ERRCODE values written by stage: -1 for an auth request failure, reply
						// timeout, I/O error or a reply other than "1"; -2 for a send failure; -3
						// when no send report arrives; otherwise the report status character.
						status = m_imms.ackAuth();
					}
					catch (TimeoutException te)
					{
						m_log.error(te);

						// AUTH ACK UPDATE
						if (m_db.updateSR("N", Common.getNowTime("yyyyMMddHHmmss"), -1, data.getSeqNo()) < 1)
							throw new SQLException("AUTH ACK UPDATE FAIL : : : SeqNo=" + data.getSeqNo() + " : : : Result=" + "N" + " : : : Status=" + (-2));

						continue;
					}
					catch (IOException ie)
					{
						m_log.error(ie);

						// AUTH ACK UPDATE
						if (m_db.updateSR("N", Common.getNowTime("yyyyMMddHHmmss"), -1, data.getSeqNo()) < 1)
							throw new SQLException("AUTH ACK UPDATE FAIL : : : SeqNo=" + data.getSeqNo() + " : : : Result=" + "N" + " : : : Status=" + (-2));

						continue;
					}

					// Only a status of exactly "1" counts as successful authentication.
					if (!status.equals("1"))
					{
						// AUTH ACK UPDATE
						if (m_db.updateSR("N", Common.getNowTime("yyyyMMddHHmmss"), -1, data.getSeqNo()) < 1)
							throw new SQLException("AUTH ACK UPDATE FAIL : : : SeqNo=" + data.getSeqNo() + " : : : Result=" + "N" + " : : : Status=" + (-2));

						continue;
					}

					try
					{
						// Both phone numbers pass through Common.getPhoneFormat only for sending;
						// the success log shows the stored values.
						m_imms.sendMsg(data.getSeqNo(),
								       data.getUserCode(),
								       data.getDeptCode(),
								       data.getCountry(),
								       Common.getPhoneFormat(data.getCallPhone()),
								       Common.getPhoneFormat(data.getReqPhone()),
								       data.getReqTime(),
								       data.getSubject(),
								       data.getMsg(),
								       data.getFilePath1(),
								       data.getFilePath2(),
								       data.getFilePath3(),
								       Configure.IMMS_ENCODING);
					}
					catch (IOException ie)
					{
						m_log.error(ie);

						if (m_db.updateSR("N", Common.getNowTime("yyyyMMddHHmmss"), -2, data.getSeqNo()) < 1)
							throw new SQLException("ACK UPDATE FAIL : : : SeqNo=" + data.getSeqNo() + " : : : Result=" + "N" + " : : : Status=" + (-2));

						continue;
					}

					m_log.info("SEND SUCCESS : : : SeqNo=" + data.getSeqNo() + " : : : DstAddress=" + data.getCallPhone() + " : : : OrgAddress=" + data.getReqPhone());

					SendReport sr = null;

					try
					{
						sr = m_imms.ackMsg();
					}
					catch (TimeoutException te)
					{
						m_log.error(te);

						if (m_db.updateSR("N", Common.getNowTime("yyyyMMddHHmmss"), -3, data.getSeqNo()) < 1)
							throw new SQLException("ACK UPDATE FAIL : : : SeqNo=" + data.getSeqNo() + " : : : Result=" + "N" + " : : : Status=" + (-3));

						continue;
					}
					catch (IOException ie)
					{
						m_log.error(ie);

						if (m_db.updateSR("N", Common.getNowTime("yyyyMMddHHmmss"), -3, data.getSeqNo()) < 1)
							throw new SQLException("ACK UPDATE FAIL : : : SeqNo=" + data.getSeqNo() + " : : : Result=" + "N" + " : : : Status=" + (-3));

						continue;
					}

					m_log.info("RECEIVED SR SUCCESS : : : SeqNo=" + sr.getMember() + " : : : Status="  + sr.getStatus());

					// Result is Y only for report status "O". The error code column gets the
					// status's first character as its char code: "O" is stored as 79 with result
					// Y, and "X" as 88 with result N.
					String result = sr.getStatus().equals("O") ? "Y" : "N";

					if (m_db.updateSR(result, Common.getNowTime("yyyyMMddHHmmss"), sr.getStatus().charAt(0), data.getSeqNo()) < 1)
						throw new SQLException("ACK UPDATE FAIL : : : SeqNo=" + data.getSeqNo() + " : : : Result=" + result + " : : : Status=" + (int) sr.getStatus().charAt(0));

					// Closes after a completed message; failing paths skip this through continue,
					// and the close at the top of the next iteration covers them.
					m_imms.close();
				}
			}
			catch (InterruptedException ie)
			{
				m_log.error(ie);
				break;
			}
			catch (Exception e)
			{
				m_imms.close();
				m_db.close();

				m_log.error(e);

				try { Thread.sleep(1000); } catch(InterruptedException ie) { break; }
			}
			

		}
	}

	// Doubles single quotes so a value can sit inside a quoted SQL literal
	private static String quoteLiteral(String value)
	{
		// Example: D'1 becomes D''1; null passes through as null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * The passed-in result set is only overwritten. The first query finds the department of one
	 * ready row by the count query's filter, and the second is the records query limited to that
	 * department. Types 4 and 5 fall through to the normal query with no department filter.
	 */
	private ResultSet selectRecords(ResultSet rs) throws SQLException
	{
		String deptCode = "";
		switch(Configure.DB_TYPE)
		{
			case Configure.TYPE_MSSQL:
				// Turns the count query into a department lookup by swapping its select list:
				// "SELECT COUNT(*) AS CNT FROM T WHERE RESULT = '0' AND KIND='L'" becomes "SELECT
				// top 1 DEPTCODE FROM T WHERE ...", so the ready filter and date limit still
				// apply.
				rs = m_db.select(m_db.sqlSelectReadyCount.replace("COUNT(*) AS CNT", "top 1 DEPTCODE"));
				// Called only after the count was at least one; if that row has gone since,
				// getString throws and run's outer catch handles it.
				rs.next();
				deptCode = quoteLiteral(rs.getString("DEPTCODE"));
				// Inserts the department test after the keyword: "WHERE A.RESULT='0'" becomes
				// "WHERE A.DEPTCODE = 'D1' AND A.RESULT='0'". The records SQL holds "WHERE " once,
				// and its built-in row limit still applies.
				rs = m_db.select(m_db.sqlSelectRecords.replace("WHERE ", "WHERE A.DEPTCODE = '"+deptCode+"' AND "));
			break;
				
			case Configure.TYPE_MySQL:
			case Configure.TYPE_MARIA:
				// MySQL and MariaDB cap the lookup with LIMIT 1, appended after the whole count
				// query.
				rs = m_db.select(m_db.sqlSelectReadyCount.replace("COUNT(*) AS CNT", "DEPTCODE") + " LIMIT 1;");
				rs.next();
				deptCode = quoteLiteral(rs.getString("DEPTCODE"));
				rs = m_db.select(m_db.sqlSelectRecords.replace("WHERE ", "WHERE A.DEPTCODE = '"+deptCode+"' AND "));
			break;
			
			case Configure.TYPE_ORACLE:
				// Oracle adds the row cap as one more WHERE condition; this works because the
				// Oracle count query ends inside its WHERE clause.
				rs = m_db.select(m_db.sqlSelectReadyCount.replace("COUNT(*) AS CNT", "DEPTCODE") + " AND ROWNUM<= 1");
				rs.next();
				deptCode = quoteLiteral(rs.getString("DEPTCODE"));
				rs = m_db.select(m_db.sqlSelectRecords.replace("WHERE ", "WHERE A.DEPTCODE = '"+deptCode+"' AND "));
				
				break;
			
			// The batch then spans departments, and run takes each row's own DEPTCODE column.
			default:
				rs = m_db.selectRecords();
				break;
	}
		return rs;
	}

	/**
	 * Database adapter for the sender table. Its fields copy the Configure values when the handler
	 * is created, its init hooks build vendor SQL for the count, the batch and the result update,
	 * and initConnection opens JDBC. Both select texts are also kept as strings so
	 * Engine.selectRecords can rewrite them.
	 */
	class DBHandler extends SenderDBManager
	{
		private final String host	= Configure.DB_HOST;
		private final String host_rac	= Configure.DB_HOST_RAC;
		
		private final String loadBalanceFlag = Configure.ORACLE_RAC_LB_FLAG;


		private final int port		= Configure.DB_PORT;
		private final String dbname	= Configure.DB_DBNAME;
		private final String user	= Configure.DB_USER;
		private final String password	= Configure.DB_PASSWORD;
		private final String dataTable = Configure.DB_DATA_TABLE;
		private final String contentsTable = Configure.IMMS_CONTENTS_TABLE;

		private final int dbType = Configure.DB_TYPE;

		/**
		 * Run as plain SQL text on each call rather than prepared, and read directly by
		 * Engine.selectRecords.
		 */
		private String sqlSelectReadyCount = "";
		/**
		 * Copy of the prepared batch SQL, kept so multi-account mode can rebuild it with a
		 * department filter.
		 */
		private String sqlSelectRecords = "";

		@Override
		public ResultSet selectReadyCount() throws SQLException
		{
			return select(sqlSelectReadyCount);
		}

		@Override
		public ResultSet selectRecords()  throws SQLException
		{
			return selectPreparedStatement("Select Records", getPstmtSelectRecords());
		}

		/**
		 * Binds result, send time, error code and sequence number, in that order, to the update's
		 * four placeholders and returns the affected row count; callers treat a count below 1 as
		 * failure.
		 */
		@Override
		public int updateSR(String result, String senttime, int errorcode, int seqno) throws SQLException
		{
			PreparedStatement pstmt = getPstmtUpdateSR();

			pstmt.setString(1, result);
			pstmt.setString(2, senttime);
			pstmt.setInt(3, errorcode);
			pstmt.setInt(4, seqno);

			return updatePreparedStatement("Update SR", pstmt);
		}
		
		/**
		 * Same update, binding SEQNO as a BigDecimal for values that getInt could not read.
		 */
		public int updateSR(String result, String senttime, int errorcode, BigDecimal seqno) throws SQLException
		{
			PreparedStatement pstmt = getPstmtUpdateSR();

			pstmt.setString(1, result);
			pstmt.setString(2, senttime);
			pstmt.setInt(3, errorcode);
			pstmt.setBigDecimal(4, seqno);

			return updatePreparedStatement("Update SR", pstmt);
		}

		/**
		 * Only rows with RESULT '0' and KIND 'L' count as ready. When SEND_LIMIT_DATE is above
		 * zero, rows older than that many days are left out: an immediate row (REQTIME of all
		 * zeros) is judged by INTIME and a scheduled row by REQTIME. Both are compared as 14-digit
		 * yyyyMMddHHmmss strings, whose fixed width makes text order match time order.
		 */
		@Override
		protected void initPstmtSelectReadyCount() throws SQLException
		{
			switch (dbType)
			{
				case Configure.TYPE_MSSQL:
					if (Configure.SEND_LIMIT_DATE > 0)
					{
						// Style 111 gives yyyy/mm/dd and style 108 gives hh:mi:ss; removing the
						// separators and joining the two parts yields the 14-digit form. With
						// SEND_LIMIT_DATE 3, the cutoff is three days before getdate().
						sqlSelectReadyCount = "SELECT COUNT(*) AS CNT FROM " + dataTable + " WHERE ((REQTIME = '00000000000000' AND INTIME > (replace(convert(varchar, dateadd(day,-"
								+ Configure.SEND_LIMIT_DATE + ",getdate()),111),'/','') + replace(convert(varchar, dateadd(day,-"
								+ Configure.SEND_LIMIT_DATE + ",getdate()),108),':',''))) "
								+ "OR (REQTIME != '00000000000000' AND REQTIME > (replace(convert(varchar, dateadd(day,-"
								+ Configure.SEND_LIMIT_DATE + ",getdate()),111),'/','') + replace(convert(varchar, dateadd(day,-"
								+ Configure.SEND_LIMIT_DATE + ",getdate()),108),':',''))) ) "
								+ "AND RESULT = '0' AND KIND='L'";
						return;
					}
					sqlSelectReadyCount = "SELECT COUNT(*) AS CNT FROM " + dataTable + " WHERE RESULT = '0' AND KIND='L'";
					break;

				case Configure.TYPE_MySQL:
				case Configure.TYPE_MARIA:
					if (Configure.SEND_LIMIT_DATE > 0)
					{
						// DATE_FORMAT with %Y%m%d%H%i%s produces the 14-digit form directly.
						sqlSelectReadyCount = "SELECT COUNT(*) AS CNT FROM " + dataTable
								+ " WHERE ((REQTIME = '00000000000000' AND INTIME > CAST(DATE_FORMAT(NOW() - INTERVAL "
								+ Configure.SEND_LIMIT_DATE + " DAY,'%Y%m%d%H%i%s') As char)) "
								+ "OR (REQTIME != '00000000000000' AND REQTIME > CAST(DATE_FORMAT(NOW() - INTERVAL "
								+ Configure.SEND_LIMIT_DATE + " DAY,'%Y%m%d%H%i%s') As char)) ) "
								+ "AND RESULT='0' AND KIND='L'";
						return;
					}
					sqlSelectReadyCount = "SELECT COUNT(*) AS CNT FROM " + dataTable + " WHERE RESULT='0' AND KIND='L'";
					break;

				case Configure.TYPE_ORACLE:
				case Configure.TYPE_TIBERO:
					if (Configure.SEND_LIMIT_DATE > 0)
					{
						// Oracle and Tibero share this text; sysdate minus N subtracts N days.
						sqlSelectReadyCount = "SELECT COUNT(*) AS CNT FROM " + dataTable
								+ " WHERE ((REQTIME = '00000000000000' AND INTIME > to_char(sysdate-"
								+ Configure.SEND_LIMIT_DATE + ",'YYYYMMDDHH24MISS')) "
								+ "OR (REQTIME != '00000000000000' AND REQTIME > to_char(sysdate-"
								+ Configure.SEND_LIMIT_DATE + ",'YYYYMMDDHH24MISS'))) "
								+ "AND RESULT='0' AND KIND='L'";
						return;
					}

					sqlSelectReadyCount = "SELECT COUNT(*) AS CNT FROM " + dataTable + " WHERE RESULT='0' AND KIND='L'";
					break;

				case Configure.TYPE_PG:
					if (Configure.SEND_LIMIT_DATE > 0)
					{
						// CURRENT_DATE has no time part, so here the cutoff is midnight N days
						// back rather than the current time N days back.
						sqlSelectReadyCount = "SELECT COUNT(*) AS CNT FROM " + dataTable
								+ " WHERE ((REQTIME = '00000000000000' AND INTIME > to_char(CURRENT_DATE-INTERVAL '"
								+ Configure.SEND_LIMIT_DATE + " day','YYYYMMDDHH24MISS')) "
								+ "OR (REQTIME != '00000000000000' AND REQTIME > to_char(CURRENT_DATE-INTERVAL '"
								+ Configure.SEND_LIMIT_DATE + " day','YYYYMMDDHH24MISS'))) "
								+ "AND RESULT='0' AND KIND='L'";
						return;
					}
					sqlSelectReadyCount = "SELECT COUNT(*) AS CNT FROM " + dataTable + " WHERE RESULT='0' AND KIND='L'";
					break;
			}
		}

		/**
		 * Builds the batch query with the same ready filter and date limit as the count, capped at
		 * DB_SELECT_COUNT rows in each vendor's syntax: TOP for SQL Server, LIMIT for MySQL,
		 * MariaDB and PostgreSQL, ROWNUM for Oracle and Tibero. The LEFT JOIN keeps messages
		 * without a contents row; their file columns come back null, and getInt reads FILECNT as
		 * 0.
		 */
		@Override
		protected void initPstmtSelectRecords() throws SQLException
		{
			String sql = "";

			switch (dbType)
			{
				case Configure.TYPE_MSSQL:
					sql = "SELECT TOP " + Configure.DB_SELECT_COUNT + " ";
					sql += "A.SEQNO AS SEQNO, ";
					sql += "A.USERCODE AS USERCODE, ";
					sql += "A.REQNAME AS REQNAME, ";
					sql += "A.CALLNAME AS CALLNAME, ";
					sql += "A.REQPHONE AS REQPHONE, ";
					sql += "A.COUNTRY AS COUNTRY, ";
					sql += "A.CALLPHONE AS CALLPHONE, ";
					sql += "A.SUBJECT AS SUBJECT, ";
					sql += "A.MSG AS MSG, ";
					sql += "A.REQTIME AS REQTIME, A.DEPTCODE AS DEPTCODE, ";
					sql += "B.FILECNT AS FILECNT, ";
					sql += "B.FILEPATH1 AS FILEPATH1, ";
					sql += "B.FILEPATH2 AS FILEPATH2, ";
					sql += "B.FILEPATH3 AS FILEPATH3 ";
					sql += "FROM " + dataTable + " A LEFT JOIN " + contentsTable + " B ON A.FKCONTENT = B.SEQNO ";

					if (Configure.SEND_LIMIT_DATE > 0)
					{
						sql += "WHERE ((A.REQTIME = '00000000000000' AND A.INTIME > (replace(convert(varchar, dateadd(day,-"
								+ Configure.SEND_LIMIT_DATE + ",getdate()),111),'/','') + replace(convert(varchar, dateadd(day,-"
								+ Configure.SEND_LIMIT_DATE + ",getdate()),108),':','')) ) "
								+ "OR (A.REQTIME != '00000000000000' AND A.REQTIME > (replace(convert(varchar, dateadd(day,-"
								+ Configure.SEND_LIMIT_DATE + ",getdate()),111),'/','') + replace(convert(varchar, dateadd(day,-"
								+ Configure.SEND_LIMIT_DATE + ",getdate()),108),':',''))  )) "
								+ "AND A.RESULT='0' AND A.KIND='L'";
						break;
					}
					sql += "WHERE A.RESULT='0' AND A.KIND='L'";
					break;

				case Configure.TYPE_MySQL:
				case Configure.TYPE_MARIA:
					sql = "SELECT ";
					sql += "A.SEQNO AS SEQNO, ";
					sql += "A.USERCODE AS USERCODE, ";
					sql += "A.REQNAME AS REQNAME, ";
					sql += "A.CALLNAME AS CALLNAME, ";
					sql += "A.REQPHONE AS REQPHONE, ";
					sql += "A.COUNTRY AS COUNTRY, ";
					sql += "A.CALLPHONE AS CALLPHONE, ";
					sql += "A.SUBJECT AS SUBJECT, ";
					sql += "A.MSG AS MSG, ";
					sql += "A.REQTIME AS REQTIME, A.DEPTCODE AS DEPTCODE, ";
					sql += "B.FILECNT AS FILECNT, ";
					sql += "B.FILEPATH1 AS FILEPATH1, ";
					sql += "B.FILEPATH2 AS FILEPATH2, ";
					sql += "B.FILEPATH3 AS FILEPATH3 ";
					sql += "FROM " + dataTable + " A LEFT JOIN " + contentsTable + " B ON A.FKCONTENT = B.SEQNO ";

					if (Configure.SEND_LIMIT_DATE > 0)
					{
						sql += "WHERE ((A.REQTIME = '00000000000000' AND A.INTIME > CAST(DATE_FORMAT(NOW() - INTERVAL "
								+ Configure.SEND_LIMIT_DATE + " DAY,'%Y%m%d%H%i%s') As char)) "
								+ "OR (A.REQTIME != '00000000000000' AND A.REQTIME > CAST(DATE_FORMAT(NOW() - INTERVAL "
								+ Configure.SEND_LIMIT_DATE + " DAY,'%Y%m%d%H%i%s') As char)) ) "
								+ "AND A.RESULT='0' AND A.KIND='L' LIMIT " + Configure.DB_SELECT_COUNT;
						break;
					}
					sql += "WHERE A.RESULT='0' AND A.KIND='L' LIMIT " + Configure.DB_SELECT_COUNT;
					break;

				case Configure.TYPE_ORACLE:
				case Configure.TYPE_TIBERO:
					sql = "SELECT ";
					sql += "A.SEQNO AS SEQNO, ";
					sql += "A.USERCODE AS USERCODE, ";
					sql += "A.REQNAME AS REQNAME, ";
					sql += "A.CALLNAME AS CALLNAME, ";
					sql += "A.REQPHONE AS REQPHONE, ";
					sql += "A.COUNTRY AS COUNTRY, ";
					sql += "A.CALLPHONE AS CALLPHONE, ";
					sql += "A.SUBJECT AS SUBJECT, ";
					sql += "A.MSG AS MSG, ";
					sql += "A.REQTIME AS REQTIME, A.DEPTCODE AS DEPTCODE, ";
					sql += "B.FILECNT AS FILECNT, ";
					sql += "B.FILEPATH1 AS FILEPATH1, ";
					sql += "B.FILEPATH2 AS FILEPATH2, ";
					sql += "B.FILEPATH3 AS FILEPATH3 ";
					sql += "FROM " + dataTable + " A LEFT JOIN " + contentsTable + " B ON A.FKCONTENT = B.SEQNO ";

					if (Configure.SEND_LIMIT_DATE > 0)
					{
						sql += "WHERE ((A.REQTIME = '00000000000000' AND A.INTIME > to_char(sysdate-"
								+ Configure.SEND_LIMIT_DATE + ",'YYYYMMDDHH24MISS')) "
								+ "OR (A.REQTIME != '00000000000000' AND A.REQTIME > to_char(sysdate-"
								+ Configure.SEND_LIMIT_DATE + ",'YYYYMMDDHH24MISS'))) "
								+ "AND A.RESULT='0' AND A.KIND='L' AND ROWNUM <= " + Configure.DB_SELECT_COUNT;
						break;
					}
					sql += "WHERE A.RESULT='0' AND A.KIND='L' AND ROWNUM <= " + Configure.DB_SELECT_COUNT;
					break;

				case Configure.TYPE_PG:
					sql = "SELECT ";
					sql += "A.SEQNO AS SEQNO, ";
					sql += "A.USERCODE AS USERCODE, ";
					sql += "A.REQNAME AS REQNAME, ";
					sql += "A.CALLNAME AS CALLNAME, ";
					sql += "A.REQPHONE AS REQPHONE, ";
					sql += "A.COUNTRY AS COUNTRY, ";
					sql += "A.CALLPHONE AS CALLPHONE, ";
					sql += "A.SUBJECT AS SUBJECT, ";
					sql += "A.MSG AS MSG, ";
					sql += "A.REQTIME AS REQTIME, A.DEPTCODE AS DEPTCODE, ";
					sql += "B.FILECNT AS FILECNT, ";
					sql += "B.FILEPATH1 AS FILEPATH1, ";
					sql += "B.FILEPATH2 AS FILEPATH2, ";
					sql += "B.FILEPATH3 AS FILEPATH3 ";
					sql += "FROM " + dataTable + " A LEFT JOIN " + contentsTable + " B ON A.FKCONTENT = B.SEQNO ";

					if (Configure.SEND_LIMIT_DATE > 0)
					{
						sql += "WHERE ((A.REQTIME = '00000000000000' AND A.INTIME > to_char(CURRENT_DATE-INTERVAL '"
								+ Configure.SEND_LIMIT_DATE + " day','YYYYMMDDHH24MISS')) "
								+ "OR (A.REQTIME != '00000000000000' AND A.REQTIME > to_char(CURRENT_DATE-INTERVAL '"
								+ Configure.SEND_LIMIT_DATE + " day','YYYYMMDDHH24MISS'))) "
								+ "AND A.RESULT='0' AND A.KIND='L' LIMIT " + Configure.DB_SELECT_COUNT;
						break;
					}
					sql += "WHERE A.RESULT='0' AND A.KIND='L' LIMIT " + Configure.DB_SELECT_COUNT;
					break;
			}

			// The text is saved before preparing so selectRecords can derive the per-department
			// variant.
			sqlSelectRecords = sql;
			PreparedStatement pstmt = getDBConnection().createPreparedStatement(sql);

			setPstmtSelectRecords(pstmt);
		}

		/**
		 * The KIND='L' condition matches the select queries' filter, so only rows of that kind are
		 * updated.
		 */
		@Override
		protected void initPstmtUpdateSR() throws SQLException
		{
			PreparedStatement pstmt = getDBConnection().createPreparedStatement("UPDATE " + dataTable + " SET RESULT=?, SENTTIME=?, ERRCODE=? " +
					"WHERE KIND='L' AND SEQNO=?");

			setPstmtUpdateSR(pstmt);
		}

		/**
		 * Loads the vendor's JDBC driver by class name and builds its URL from the configured
		 * host, port and database name before connecting.
		 */
		@Override
		protected void initConnection() throws SQLException, ClassNotFoundException, AlreadyConnectedException
		{
			String uri = "";

			switch (dbType)
			{
				case Configure.TYPE_MSSQL:
				{
					Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
					uri = "jdbc:sqlserver://" + host + ":" + port + ";databaseName=" + dbname;
					break;
				}

				case Configure.TYPE_MySQL:
				{
					Class.forName("com.mysql.jdbc.Driver");
					uri = "jdbc:mysql://" + host + ":" + port + "/" + dbname;
					break;
				}

				case Configure.TYPE_ORACLE:
				{
					Class.forName("oracle.jdbc.driver.OracleDriver");
					uri = "jdbc:oracle:thin:@" + host + ":" + port + ":" + dbname;
					
					// With RAC on, the plain URL is replaced by a descriptor that lists both hosts
					// on the same port, turns failover on, takes load balancing from
					// ORACLE_RAC_LB_FLAG, and uses the database name as SERVICE_NAME rather than
					// SID.
					if(Configure.ORACLE_RAC_FLAG != null && Configure.ORACLE_RAC_FLAG.equalsIgnoreCase("Y")) {
						Class.forName("oracle.jdbc.driver.OracleDriver");
						uri = "jdbc:oracle:thin:@" 
								+ "(DESCRIPTION=(FAIL_OVER=ON)(LOAD_BALANCE="+loadBalanceFlag+")" 
								+ "(ADDRESS=(PROTOCOL=TCP)(HOST="+host+")(PORT="+port+"))" 
								+ "(ADDRESS=(PROTOCOL=TCP)(HOST="+host_rac+")(PORT="+port+"))" 
								+ "(CONNECT_DATA=(SERVICE_NAME="+dbname+")))";
					}
					break;
				}

				case Configure.TYPE_TIBERO:
				{
					Class.forName("com.tmax.tibero.jdbc.TbDriver");
					uri = "jdbc:tibero:thin:@" + host + ":" + port + ":" + dbname;
					break;
				}

				case Configure.TYPE_PG:
				{
					Class.forName("org.postgresql.Driver");
					uri = "jdbc:postgresql://" + host + ":" + port + "/" + dbname;
					break;
				}
				
				case Configure.TYPE_MARIA:
				{
					Class.forName("org.mariadb.jdbc.Driver");
					uri = "jdbc:mariadb://" + host + ":" + port + "/" + dbname;
					break;
				}
			}

			getDBConnection().connect(uri, user, password);
		}
	}
}
