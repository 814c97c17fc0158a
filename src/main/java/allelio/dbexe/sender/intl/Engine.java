/*
 * Polls a database table for outgoing rows (RESULT='0', KIND='I'), optionally decodes their MSG
 * and CALLPHONE columns, sends each row as one message over a SureIMSConnection, and writes the
 * outcome back to the same row through updateSR. The engine is a singleton Thread: startEngine
 * runs init, binds the monitor port, then starts the thread; run loops until it is interrupted or
 * m_life is cleared; close stops and joins the thread before finish releases every resource. The
 * inner DBHandler builds per-database SQL and prepared statements, and selectRecords reuses that
 * SQL text to restrict a batch to one DEPTCODE. Each row is marked "Y"/0 before sending, then
 * overwritten with a failure code or the acknowledgment status.
 */
package allelio.dbexe.sender.intl;

import beom.api.connect.AlreadyConnectedException;

import com.allelio.net.SendReport;
import com.allelio.net.ims.SureIMSConnection;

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
 * The polling thread is the singleton itself, so getInstance, startEngine and close all act on the
 * same object that run executes on.
 */
public class Engine extends Thread {
    /**
     * Cleared by close, so the next getInstance call builds a fresh, uninitialised engine.
     */
    private static Engine mEngine = null;
    /**
     * COMMAND and TYPE are passed unchanged to the SureIMSConnection constructor in init.
     */
    private final String COMMAND = "u";
    private final String TYPE = "C";
    private SUREMonitor  m_monitor   = null;
    private DBHandler    m_db        = null;
    private SureIMSConnection m_ims     = null;
    private SURELogger m_log       = null;
    /**
     * Loop condition for run; startEngine sets it to true only after the monitor port is bound,
     * and close sets it to false.
     */
    private boolean    m_life      = false;
    /**
     * Stays null unless init finds RSA decoding configured; when null, run uses MSG and CALLPHONE
     * exactly as read.
     */
    private Decoder decoder;

    private Engine() { }

    /**
     * Lazy creation with no locking; startEngine and close both expect to be called on the
     * instance returned here.
     */
    public static Engine getInstance() {
        if (mEngine == null) mEngine = new Engine();
        return mEngine;
    }

    /**
     * Must run before the thread starts, because run uses every field it sets and finish closes
     * all four resources it creates.
     */
    private void init() throws IOException {
        m_monitor   = new SUREMonitor(Configure.INTL_PORT);
        m_db        = new DBHandler();
        m_ims       = new SureIMSConnection(COMMAND, TYPE);
		// The client key is the literal prefix "JID_" followed by the configured version.
		m_ims.setClientKey("JID_" + Configure.VERSION);

        decoder = null;
        // Decoding needs all three conditions: the encode flag, the RSA encode type, and a
        // non-null key; any other combination leaves decoder null.
        if (Configure.ENCODE_FLAG && Configure.ENCODE_TYPE.equals(Configure.ENCODE_TYPE_RSA) && Configure.DECODE_KEY != null) {
            decoder = new DecodeRSA(Configure.DECODE_KEY);
        }

        m_log       = new LoggerManager.Builder()
                .setPath(Configure.INTL_LOG_DIR)
                .setEngineType(EngineType.SENDER)
                .setMessagingServiceType(MessagingServiceType.INTL)
                .setLogPrintType(LoggerManager.LogPrintType.by(Configure.INTL_LOG_FLAG, Configure.INTL_PRINT_FLAG))
                .build();
    }

    /**
     * Called only from close after join has returned, so run can no longer be using the IMS
     * connection, database or logger when they are closed.
     */
    private void finish() {
        m_ims.close();
        m_db.close();
        m_monitor.close();
        m_log.close();
    }

    private void setLife(boolean flag) { m_life = flag; }
    public final boolean getLife() { return m_life; }

    /**
     * On a SocketException from monitoring, the port is taken to mean another sender is already
     * running; the thread is never started and m_life stays false.
     */
    public void startEngine() throws IOException {
        init();
        try {
            m_monitor.monitoring();
        }
        catch (SocketException se) {
            m_log.warning("SENDER START FAIL...! (INTL Sender is already activated.) : : : Port=" + Configure.INTL_PORT);
            return;
        }
        // Set before start so the loop condition in run is already true at its first check.
        m_life = true;
        mEngine.start();
    }

    /**
     * Shutdown order matters: clear m_life, interrupt to wake a sleeping run, join until run
     * returns, then close resources. Exceptions from interrupt and join are ignored so finish is
     * still reached.
     */
    public void close() {
        if (mEngine == null) return;
        mEngine.setLife(false);

        // An interrupt during Thread.sleep in run raises InterruptedException, which breaks the
        // loop instead of waiting out the full sleep.
        try { mEngine.interrupt(); } catch (Exception e) {}
        try { mEngine.join(); } catch (Exception e) {}
        mEngine = null;
        finish();
    }

    @Override
    public void run() {
        m_log.system("ENGINE START...!");

        // Thread.interrupted clears the flag as it tests it; the loop ends on either an interrupt
        // or m_life becoming false.
        while (!Thread.interrupted() && m_life) {
            try {
                /**
                 *  START SENDER DAEMON
                 */
                ResultSet rs = null;
                // Connects on every pass; after a failure the generic catch closes the database,
                // so the next pass connects again.
                m_db.connect();

                rs = m_db.selectReadyCount();
                // An empty result yields 0, which is treated the same as no ready rows.
                int cnt = rs.next() ? rs.getInt("CNT") : 0;
                rs.close();

                // Nothing to send: wait SENDER_SLEEP_TIME and recount. An interrupt during the
                // wait reaches the InterruptedException handler and ends the loop.
                if (cnt < 1) {
                    Thread.sleep(Configure.SENDER_SLEEP_TIME);
                    continue;
                }
                m_log.info("DATA SELECTED : : : CNT=" + cnt);
                // Every selected row is copied into this list and the result set is closed before
                // any network sending begins.
                ArrayList<SendPacketData> queue = new ArrayList<SendPacketData>();
                // With multiple accounts enabled, one batch holds rows of a single DEPTCODE, and
                // that code is sent per row instead of the configured one.
                if (Configure.MULTI_ACCOUNT_SEND) {
                    rs = selectRecords(rs);
                } else {
                    rs = m_db.selectRecords();
                }

                while (rs.next()) {
                    String msg = rs.getString("MSG");
                    String callPhone = rs.getString("CALLPHONE");

                    if (decoder != null) {
                        // ENCODE_COLUMN is checked with indexOf, so it works as a substring list
                        // of column markers. A decode failure keeps the original value, and the
                        // row is still queued.
                        if (Configure.ENCODE_COLUMN.indexOf(Configure.ENCODE_MSG) > -1) {
                            try {
                                msg = decoder.decode(msg);
                            } catch (Exception e) {
                                m_log.info("DECODE ERROR MSG : " + msg);
                            }
                        }
                        if (Configure.ENCODE_COLUMN.indexOf(Configure.ENCODE_CALLPHONE) > -1) {
                            try {
                                callPhone = decoder.decode(callPhone);
                            } catch (Exception e) {
                                m_log.info(e.toString());
                            }
                        }
                    }
                    try {
                        // REQTIME is expected in yyyyMMddHHmmss form: characters 0–7 become the
                        // date and 8–13 the time. A null or shorter value throws and is handled by
                        // the catch below.
                        String reqDate = rs.getString("REQTIME").substring(0, 8);
                        String reqTime = rs.getString("REQTIME").substring(8, 14);

                        String deptCode = Configure.DEPTCODE;
                        if (Configure.MULTI_ACCOUNT_SEND) {
                            deptCode = rs.getString("DEPTCODE");
                        }

                        // SEQNO is read with getInt; a value outside int range fails here and
                        // falls into the catch.
                        queue.add(new SendPacketData(
                                rs.getInt("SEQNO"),
                                rs.getString("USERCODE"),
                                deptCode,
                                rs.getString("REQNAME"),
                                rs.getString("REQPHONE"),
                                rs.getString("CALLNAME"),
                                rs.getString("COUNTRY"),
                                callPhone,
                                msg,
                                reqDate,
                                reqTime));
                    }
                    catch (Exception e) {
                        // Any exception while building the packet, not only an int overflow, marks
                        // the row "N" with ERRCODE 75. SEQNO is re-read as BigDecimal so the key
                        // still matches exactly.
                        m_log.error(e);
                        m_log.info("GET INT SEQNO OVERFLOW Seqno = " + rs.getBigDecimal("SEQNO"));
                        if (m_db.updateSR(
                                "N",
                                Common.getNowTime("yyyyMMddHHmmss"),
                                75,
                                rs.getBigDecimal("SEQNO")) < 1) {
                            // If no row is updated, the whole pass is aborted through the outer
                            // catch, and rows already queued are not sent in this pass.
                            throw new SQLException("GET INT SEQNO Overflow Update Error : : : SeqNo=" + rs.getBigDecimal("SEQNO") +
                                    " : : : Result="   + "N" +
                                    " : : : Status="   + 75);
                        }
                    }
                }
                rs.close();

                // Each message uses its own connection; closing first drops any connection left
                // over from a previous packet or from a timed-out ack.
                for (SendPacketData data : queue) {
                    m_ims.close();
                    try {
                        // If the INTLDST address fails, the SMSDST address is tried. If that also
                        // throws, the pass ends in the outer catch before this row is marked.
                        m_ims.connect(Configure.INTLDST_IP, Configure.INTLDST_PORT);
                    } catch (IOException ie) {
                        m_ims.connect(Configure.SMSDST_IP, Configure.SMSDST_PORT);
                    }

                    // Marking RESULT "Y" before the send takes the row out of the RESULT='0'
                    // selection, so later passes do not select it again whatever happens next.
                    if (m_db.updateSR(
                            "Y",
                            Common.getNowTime("yyyyMMddHHmmss"),
                            0,
                            data.getSeqNo()) < 1) {
                        throw new SQLException("MARK UPDATE FAIL : : : SeqNo=" + data.getSeqNo() +
                                " : : : Result="   + "Y" +
                                " : : : Status="   + 0);
                    }

                    try {
                        // The formatted request phone is split into fragments, and sendMsg takes
                        // the first three as separate arguments.
                        String[] reqPhone = Common.getPhoneFragment(Common.getPhoneFormat(data.getReqPhone()));

                        String deptCode = Configure.DEPTCODE;
                        if (Configure.MULTI_ACCOUNT_SEND) {
                            deptCode = data.getDeptCode();
                        }

                        // The argument order differs from SendPacketData's constructor: country,
                        // call phone, then call name.
                        m_ims.sendMsg(
                                data.getSeqNo(),
                                data.getUserCode(),
                                deptCode,
                                data.getReqName(),
                                data.getCountry(),
                                data.getCallPhone(),
                                data.getCallName(),
                                reqPhone[0],
                                reqPhone[1],
                                reqPhone[2],
                                data.getMsg(),
                                data.getReqDate(),
                                data.getReqTime(),
                                Configure.INTL_ENCODING);
                    }
                    catch (IOException ie) {
                        // A send failure records "N"/-2 and moves to the next packet; the open
                        // connection is closed at the top of the next iteration.
                        m_log.error(ie);
                        if (m_db.updateSR(
                                "N",
                                Common.getNowTime("yyyyMMddHHmmss"),
                                -2,
                                data.getSeqNo()) < 1) {
                            throw new SQLException("ACK UPDATE FAIL : : : SeqNo=" + data.getSeqNo() +
                                    " : : : Result="   + "N" +
                                    " : : : Status="   + -2);
                        }
                        continue;
                    }

                    m_log.info(
                            "SEND SUCCESS : : : SeqNo="       + data.getSeqNo() +
                                    " : : : DstAddress="    + data.getCallPhone() +
                                    " : : : OrgAddress="    + data.getReqPhone()
                    );

                    SendReport sr = null;
                    try {
                        // Blocks until the report arrives or the connection's timeout raises
                        // TimeoutException.
                        sr = m_ims.ackMsg();
                    }
                    catch (TimeoutException te) {
                        // On timeout the row keeps the "Y"/0 mark written before sending, and no
                        // further update is made.
                        m_log.error(te);
                        continue;
                    }
                    catch (IOException ie) {
                        m_log.error(ie);
                        // A read failure while waiting for the report records "N"/-3 for the row.
                        if (m_db.updateSR(
                                "N",
                                Common.getNowTime("yyyyMMddHHmmss"),
                                -3,
                                data.getSeqNo()) < 1) {
                            throw new SQLException("ACK UPDATE FAIL : : : SeqNo=" + data.getSeqNo() +
                                    " : : : Result="   + "N" +
                                    " : : : Status="   + -3);
                        }
                        continue;
                    }
                    m_log.info("RECEIVED SR SUCCESS : : : SeqNo=" + sr.getMember() + " : : : Status=" + sr.getStatus());

                    // Only status "O" counts as success. ERRCODE stores the character code of the
                    // status's first letter, so "O" is saved as 79; an empty status string throws
                    // and ends the pass.
                    String result = (sr.getStatus().equals("O")) ? "Y" : "N";

                    if (m_db.updateSR(
                            result,
                            Common.getNowTime("yyyyMMddHHmmss"),
                            sr.getStatus().charAt(0),
                            data.getSeqNo()) < 1) {
                        // The cast prints the same numeric code that was written to ERRCODE.
                        throw new SQLException("ACK UPDATE FAIL : : : SeqNo=" + data.getSeqNo() +
                                " : : : Result="   + result +
                                " : : : Status="   + (int) sr.getStatus().charAt(0));
                    }
                    // Closes after a completed exchange, so no connection stays open while the
                    // next packet is prepared.
                    m_ims.close();
                }
            }
            catch (InterruptedException ie) {
                m_log.error(ie);
                // Reached when sleep is interrupted, normally by close; the loop ends without
                // closing resources, which finish handles.
                break;
            }
            catch (Exception e) {
                // Rows not yet marked keep RESULT='0' and are selected again on a later pass. The
                // one-second wait keeps a persistent failure from spinning, and an interrupt
                // during it ends the loop.
                m_ims.close();
                m_db.close();
                m_log.error(e);

                try { Thread.sleep(1000); } catch (InterruptedException ie) { break; }
            }
        }
    }

    /**
     * Takes the DEPTCODE of one ready row, then selects up to DB_SELECT_COUNT ready rows with that
     * code, so one batch never mixes departments. The first query is the count query's filter and
     * the second the records query with that DEPTCODE. The incoming result set is not read; it is
     * replaced. If no ready row is found, getString throws and the pass ends in the outer handler.
     * Types 4, 5 and unknown types use the single-account records query instead.
     */
    private ResultSet selectRecords(ResultSet rs) throws SQLException {
        String deptCode = "";

        switch (Configure.DB_TYPE) {
            case Configure.TYPE_MSSQL:
                // Turns the count query into a row query. For example, "SELECT COUNT(*) AS CNT
                // FROM T WHERE RESULT='0' ..." becomes "SELECT top 1 DEPTCODE FROM T WHERE
                // RESULT='0' ...".
                rs = m_db.select(m_db.sqlSelectReadyCount.replace("COUNT(*) AS CNT", "top 1 DEPTCODE"));
                rs.next();
                deptCode = rs.getString("DEPTCODE");
                // Replacing "WHERE " makes DEPTCODE = ? the first condition. Each records query
                // contains that token once, and the code is bound as a parameter rather than
                // spliced into the text.
                rs = m_db.selectByDeptCode(m_db.sqlSelectRecords.replace("WHERE ", "WHERE DEPTCODE = ? AND "), deptCode);
                break;
            case Configure.TYPE_MySQL:
            case Configure.TYPE_MARIA:
                // MySQL and MariaDB cap the result with an appended LIMIT 1 instead of TOP.
                rs = m_db.select(m_db.sqlSelectReadyCount.replace("COUNT(*) AS CNT", "DEPTCODE") + " LIMIT 1;");
                rs.next();
                deptCode = rs.getString("DEPTCODE");
                rs = m_db.selectByDeptCode(m_db.sqlSelectRecords.replace("WHERE ", "WHERE DEPTCODE = ? AND "), deptCode);
                break;
            case Configure.TYPE_ORACLE:
                // The count query ends in a condition, so the ROWNUM cap is joined to it with AND.
                rs = m_db.select(m_db.sqlSelectReadyCount.replace("COUNT(*) AS CNT", "DEPTCODE") + " AND ROWNUM<= 1");
                rs.next();
                deptCode = rs.getString("DEPTCODE");
                rs = m_db.selectByDeptCode(m_db.sqlSelectRecords.replace("WHERE ", "WHERE DEPTCODE = ? AND "), deptCode);
                break;
            case Configure.TYPE_TIBERO:
            case Configure.TYPE_PG:
            default:
                rs = m_db.selectRecords();
                break;
        }
        return rs;
    }

    /**
     * ----------------------------------DBHandler Class----------------------------------
     */


    class DBHandler extends SenderDBManager {
        /**
         * All settings are copied from Configure once, when init constructs the handler.
         */
        private final String    host        = Configure.DB_HOST;
        private final String    host_rac        = Configure.DB_HOST_RAC;
        private final String	loadBalanceFlag			= Configure.ORACLE_RAC_LB_FLAG;
        private final int       port        = Configure.DB_PORT;
        private final String    dbname      = Configure.DB_DBNAME;
        private final String    user        = Configure.DB_USER;
        private final String    password    = Configure.DB_PASSWORD;
        private final String    dataTable   = Configure.DB_DATA_TABLE;
        private final int       dbType      = Configure.DB_TYPE;

        /**
         * Filled by initPstmtSelectReadyCount; it stays empty for an unrecognised database type.
         * Engine.selectRecords also reads it to derive the DEPTCODE lookup.
         */
        private String sqlSelectReadyCount = "";
        /**
         * Holds the exact text prepared by initPstmtSelectRecords, so Engine.selectRecords can
         * rewrite it with a DEPTCODE filter.
         */
        private String sqlSelectRecords = "";

        @Override
        public ResultSet selectReadyCount() throws SQLException {
            // Runs the count SQL as text rather than through a prepared statement.
            return select(sqlSelectReadyCount);
        }

        @Override
        public ResultSet selectRecords() throws SQLException {
            // Reuses the statement prepared in initPstmtSelectRecords with the DB_SELECT_COUNT cap
            // already in place.
            return selectPreparedStatement("Select Records", getPstmtSelectRecords());
        }

        /**
         * A new statement is prepared on every call from the SQL passed in, and deptCode is bound
         * to its single parameter.
         */
        private ResultSet selectByDeptCode(String sql, String deptCode) throws SQLException {
            PreparedStatement pstmt = getDBConnection().createPreparedStatement(sql);
            pstmt.setString(1, deptCode);
            return selectPreparedStatement("Select Records", pstmt);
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
         * Used when SEQNO cannot be read as an int, so the WHERE clause still gets the exact key
         * value.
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
            // With SEND_LIMIT_DATE above 0, rows whose REQTIME is all zeros are compared on
            // INTIME, and all others on REQTIME. The comparison is against now minus that many
            // days, formatted as a 14-digit yyyyMMddHHmmss string. Equal-width digit strings
            // compare in time order.
            switch (dbType) {
                case Configure.TYPE_MSSQL:
                    if (Configure.SEND_LIMIT_DATE > 0) {
                        // SQL Server style 111 gives yyyy/mm/dd and style 108 gives hh:mm:ss.
                        // Removing the slashes and colons and joining the two yields the 14-digit
                        // cutoff.
                        sqlSelectReadyCount =    "SELECT COUNT(*) AS CNT FROM " + dataTable + " "+
                                "WHERE ((REQTIME = '00000000000000' AND INTIME > " +
                                "(replace(convert(varchar, dateadd(day,-"+Configure.SEND_LIMIT_DATE+",getdate()),111),'/','') " +
                                        "+ replace(convert(varchar, dateadd(day,-"+Configure.SEND_LIMIT_DATE+",getdate()),108),':',''))) " +
                                "OR (REQTIME != '00000000000000' AND REQTIME > " +
                                "(replace(convert(varchar, dateadd(day,-"+Configure.SEND_LIMIT_DATE+",getdate()),111),'/','') " +
                                        "+ replace(convert(varchar, dateadd(day,-"+Configure.SEND_LIMIT_DATE+",getdate()),108),':',''))) ) " +
                                "AND RESULT='0' " +
                                "AND KIND='I'";
                    } else {
                        sqlSelectReadyCount =    "SELECT COUNT(*) AS CNT FROM " + dataTable + " "+
                                "WHERE RESULT='0' " +
                                "AND KIND='I'";
                    }
                    break;
                case Configure.TYPE_MySQL:
                case Configure.TYPE_MARIA:
                    if (Configure.SEND_LIMIT_DATE > 0) {
                        // DATE_FORMAT with %Y%m%d%H%i%s produces the same 14-digit form directly.
                        sqlSelectReadyCount =    "SELECT COUNT(*) AS CNT FROM " + dataTable + " "+
                                "WHERE ((REQTIME = '00000000000000' AND INTIME > " +
                                "CAST(DATE_FORMAT(NOW() - INTERVAL "+Configure.SEND_LIMIT_DATE+" DAY,'%Y%m%d%H%i%s') As char)) " +
                                "OR (REQTIME != '00000000000000' AND REQTIME > " +
                                "CAST(DATE_FORMAT(NOW() - INTERVAL "+Configure.SEND_LIMIT_DATE+" DAY,'%Y%m%d%H%i%s') As char)) ) " +
                                "AND RESULT='0' " +
                                "AND KIND='I'";
                    } else {
                        sqlSelectReadyCount =    "SELECT COUNT(*) AS CNT FROM " + dataTable + " "+
                                "WHERE RESULT='0' " +
                                "AND KIND='I'";
                    }
                    break;
                case Configure.TYPE_ORACLE:
                case Configure.TYPE_TIBERO:
                    if (Configure.SEND_LIMIT_DATE > 0) {
                        // sysdate minus N subtracts N days, keeping the current time of day.
                        sqlSelectReadyCount =    "SELECT COUNT(*) AS CNT FROM " + dataTable + " "+
                                "WHERE ((REQTIME = '00000000000000' AND INTIME > " +
                                "to_char(sysdate-"+Configure.SEND_LIMIT_DATE+",'YYYYMMDDHH24MISS')) " +
                                "OR (REQTIME != '00000000000000' AND REQTIME > " +
                                "to_char(sysdate-"+Configure.SEND_LIMIT_DATE+",'YYYYMMDDHH24MISS'))) " +
                                "AND RESULT='0' " +
                                "AND KIND='I'";
                    } else {
                        sqlSelectReadyCount =    "SELECT COUNT(*) AS CNT FROM " + dataTable + " "+
                                "WHERE RESULT='0' " +
                                "AND KIND='I'";
                    }
                    break;
                case Configure.TYPE_PG:
                    if (Configure.SEND_LIMIT_DATE > 0) {
                        // CURRENT_DATE has no time part, so this cutoff falls at midnight N days
                        // back, not at the current time of day.
                        sqlSelectReadyCount =    "SELECT COUNT(*) AS CNT FROM " + dataTable + " "+
                                "WHERE ((REQTIME = '00000000000000' AND INTIME > " +
                                "to_char(CURRENT_DATE-INTERVAL '"+Configure.SEND_LIMIT_DATE+" day','YYYYMMDDHH24MISS')) " +
                                "OR (REQTIME != '00000000000000' AND REQTIME > " +
                                "to_char(CURRENT_DATE-INTERVAL '"+Configure.SEND_LIMIT_DATE+" day','YYYYMMDDHH24MISS'))) " +
                                "AND RESULT='0' " +
                                "AND KIND='I'";
                    } else {
                        sqlSelectReadyCount =    "SELECT COUNT(*) AS CNT FROM " + dataTable + " "+
                                "WHERE RESULT='0' " +
                                "AND KIND='I'";
                    }
                    break;
                // An unknown type leaves the count SQL empty.
                default:
                    break;
            }
        }

        /**
         * Builds the records query per database type, capped at DB_SELECT_COUNT rows by TOP, LIMIT
         * or ROWNUM. An unknown type prepares an empty statement.
         */
        @Override
        protected void initPstmtSelectRecords() throws SQLException {
            String sql = "";

            switch (dbType) {
                case Configure.TYPE_MSSQL:
                    // SQL Server caps the batch with TOP; the other types use LIMIT or ROWNUM at
                    // the end of the WHERE clause.
                    sql = "SELECT TOP " + Configure.DB_SELECT_COUNT + " ";
                    sql +=   "SEQNO, ";
                    sql +=   "USERCODE, ";
                    sql +=   "REQNAME, ";
                    sql +=   "CALLNAME, ";
                    sql +=   "REQPHONE, ";
                    sql +=   "COUNTRY, ";
                    sql +=   "CALLPHONE, ";
                    sql +=   "MSG, ";
                    // DEPTCODE is selected for every type, because run reads it whenever multiple
                    // accounts are enabled.
                    sql +=   "REQTIME, DEPTCODE ";
                    sql += "FROM " + dataTable + " ";
                    if (Configure.SEND_LIMIT_DATE > 0) {
                        sql += "WHERE ((REQTIME = '00000000000000' AND INTIME > " +
                                "(replace(convert(varchar, dateadd(day,-"+Configure.SEND_LIMIT_DATE+",getdate()),111),'/','') " +
                                "+ replace(convert(varchar, dateadd(day,-"+Configure.SEND_LIMIT_DATE+",getdate()),108),':',''))) " +
                                "OR (REQTIME != '00000000000000' AND REQTIME > " +
                                "(replace(convert(varchar, dateadd(day,-"+Configure.SEND_LIMIT_DATE+",getdate()),111),'/','') " +
                                "+ replace(convert(varchar, dateadd(day,-"+Configure.SEND_LIMIT_DATE+",getdate()),108),':',''))) ) " +
                                "AND RESULT='0' " +
                                "AND KIND='I'";
                    } else {
                        sql += "WHERE RESULT='0' " +
                                "AND KIND='I'";
                    }
                    break;
                case Configure.TYPE_MySQL:
                case Configure.TYPE_MARIA:
                    sql = "SELECT ";
                    sql +=   "SEQNO, ";
                    sql +=   "USERCODE, ";
                    sql +=   "REQNAME, ";
                    sql +=   "CALLNAME, ";
                    sql +=   "REQPHONE, ";
                    sql +=   "COUNTRY, ";
                    sql +=   "CALLPHONE, ";
                    sql +=   "MSG, ";
                    sql +=   "REQTIME, DEPTCODE ";
                    sql += "FROM " + dataTable + " ";
                    if (Configure.SEND_LIMIT_DATE > 0) {
                        sql += "WHERE ((REQTIME = '00000000000000' AND INTIME > " +
                                "CAST(DATE_FORMAT(NOW() - INTERVAL "+Configure.SEND_LIMIT_DATE+" DAY,'%Y%m%d%H%i%s') As char)) " +
                                "OR (REQTIME != '00000000000000' AND REQTIME > " +
                                "CAST(DATE_FORMAT(NOW() - INTERVAL "+Configure.SEND_LIMIT_DATE+" DAY,'%Y%m%d%H%i%s') As char)) ) " +
                                "AND RESULT='0' " +
                                "AND KIND='I' LIMIT " + Configure.DB_SELECT_COUNT;
                    } else {
                        sql += "WHERE RESULT='0' " +
                                "AND KIND='I' LIMIT " + Configure.DB_SELECT_COUNT;
                    }
                    break;
                case Configure.TYPE_ORACLE:
                case Configure.TYPE_TIBERO:
                    sql = "SELECT ";
                    sql +=   "SEQNO, ";
                    sql +=   "USERCODE, ";
                    sql +=   "REQNAME, ";
                    sql +=   "CALLNAME, ";
                    sql +=   "REQPHONE, ";
                    sql +=   "COUNTRY, ";
                    sql +=   "CALLPHONE, ";
                    sql +=   "MSG, ";
                    sql +=   "REQTIME, DEPTCODE ";
                    sql += "FROM " + dataTable + " ";
                    if (Configure.SEND_LIMIT_DATE > 0) {
                        sql += "WHERE ((REQTIME = '00000000000000' AND INTIME > " +
                                "to_char(sysdate-"+Configure.SEND_LIMIT_DATE+",'YYYYMMDDHH24MISS')) " +
                                "OR (REQTIME != '00000000000000' AND REQTIME > " +
                                "to_char(sysdate-"+Configure.SEND_LIMIT_DATE+",'YYYYMMDDHH24MISS'))) " +
                                "AND RESULT='0' " +
                                "AND KIND='I' AND ROWNUM <= " + Configure.DB_SELECT_COUNT;
                    } else {
                        sql += "WHERE RESULT='0' " +
                                "AND KIND='I' AND ROWNUM <= " + Configure.DB_SELECT_COUNT;
                    }
                    break;
                case Configure.TYPE_PG:
                    sql = "SELECT ";
                    sql +=   "SEQNO, ";
                    sql +=   "USERCODE, ";
                    sql +=   "REQNAME, ";
                    sql +=   "CALLNAME, ";
                    sql +=   "REQPHONE, ";
                    sql +=   "COUNTRY, ";
                    sql +=   "CALLPHONE, ";
                    sql +=   "MSG, ";
                    sql +=   "REQTIME, DEPTCODE ";
                    sql += "FROM " + dataTable + " ";
                    if (Configure.SEND_LIMIT_DATE > 0) {
                        sql += "WHERE ((REQTIME = '00000000000000' AND INTIME > " +
                                "to_char(CURRENT_DATE-INTERVAL '"+Configure.SEND_LIMIT_DATE+" day','YYYYMMDDHH24MISS')) " +
                                "OR (REQTIME != '00000000000000' AND REQTIME > " +
                                "to_char(CURRENT_DATE-INTERVAL '"+Configure.SEND_LIMIT_DATE+" day','YYYYMMDDHH24MISS'))) " +
                                "AND RESULT='0' " +
                                "AND KIND='I' LIMIT " + Configure.DB_SELECT_COUNT;
                    } else {
                        sql += "WHERE RESULT='0' " +
                                "AND KIND='I' LIMIT " + Configure.DB_SELECT_COUNT;
                    }
                    break;
                default:
                    break;
            }

            // Stored before preparing, so Engine.selectRecords sees the same text the statement
            // was built from.
            sqlSelectRecords = sql;
            PreparedStatement pstmt = getDBConnection().createPreparedStatement(sql);
            setPstmtSelectRecords(pstmt);
        }

        @Override
        protected void initPstmtUpdateSR() throws SQLException {
            // The update is restricted to KIND='I', matching the selection queries, so a SEQNO
            // shared with another kind is not touched.
            PreparedStatement pstmt = getDBConnection().createPreparedStatement(
                    "UPDATE " + dataTable                    + " " +
                            "SET RESULT=?, "            +
                            "SENTTIME=?, "              +
                            "ERRCODE=? "                +
                            "WHERE KIND='I' AND "     +
                            "SEQNO=?");
            setPstmtUpdateSR(pstmt);
        }

        @Override
        protected void initConnection()
                throws SQLException, ClassNotFoundException, AlreadyConnectedException {
            // The URI depends on DB_TYPE, and the matching JDBC driver class is loaded before
            // connecting. An unknown type connects with an empty URI.
            String uri = "";
            switch (dbType) {
                case Configure.TYPE_MSSQL:
                    Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
                    uri = "jdbc:sqlserver://" + host + ":" +  port + ";databaseName=" + dbname;
                    break;
                case Configure.TYPE_MySQL:
                    Class.forName("com.mysql.jdbc.Driver");
                    uri = "jdbc:mysql://" + host + ":" + port + "/" + dbname;
                    break;
                case Configure.TYPE_ORACLE:
                    Class.forName("oracle.jdbc.driver.OracleDriver");
                    uri = "jdbc:oracle:thin:@" + host + ":" + port + ":" + dbname;
					// With the RAC flag set to Y, the plain host:port:dbname URI is replaced by a
					// descriptor listing both hosts on the same port. Failover is on, load
					// balancing follows the configured flag, and dbname is used as a service name.
					if(Configure.ORACLE_RAC_FLAG != null && Configure.ORACLE_RAC_FLAG.equalsIgnoreCase("Y")) {
						Class.forName("oracle.jdbc.driver.OracleDriver"); // JDBC설정
						uri = "jdbc:oracle:thin:@" +
								"(DESCRIPTION=(FAIL_OVER=ON)(LOAD_BALANCE=" +loadBalanceFlag +")" +
								"(ADDRESS=(PROTOCOL=TCP)(HOST="+ host +")(PORT="+ port +"))" +
								"(ADDRESS=(PROTOCOL=TCP)(HOST="+ host_rac +")(PORT="+ port +"))" +
								"(CONNECT_DATA=" +
								"(SERVICE_NAME="+ dbname +")))";
					}
                    break;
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
                default:
                    break;
            }
            getDBConnection().connect(uri, user, password);
        }
    }
}
