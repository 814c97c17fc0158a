/*
 * Polls a database table in a background thread and asks a result server for delivery reports on
 * what it finds. Each pass counts rows with RESULT='Y' and KIND='I', loads them grouped by
 * USERCODE and the first eight characters of SENTTIME, sends one request per group over a
 * SureIMSConnection, and writes each returned report back by SEQNO. getInstance hands out one
 * shared instance, and startEngine builds the handler, connection and logger before the thread
 * starts. close stops and joins the thread before anything is released.
 */
package allelio.dbexe.receiver.intl;

import beom.api.connect.AlreadyConnectedException;

import com.allelio.net.ims.SureIMSConnection;
import com.allelio.net.ims.SureIMSDeliveryReport;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import allelio.dbexe.common.Configure;
import allelio.dbexe.common.EngineType;
import allelio.dbexe.common.LoggerManager;
import allelio.dbexe.common.MessagingServiceType;
import allelio.dbexe.common.SURELogger;
import allelio.dbexe.receiver.ReceiverDBManager;
import allelio.dbexe.receiver.RequestPacketData;

public class Engine extends Thread {
    /**
     * The shared instance; close sets it back to null so the next getInstance builds a fresh
     * thread, since a Thread object can be started only once.
     */
    private        static Engine            mEngine = null;

    private final String COMMAND		    = "C"; // 메시징 구분 값
    private final String TYPE               = "I"; // 메시징 전송 모드 

    private DBHandler         m_db          = null;
    private SureIMSConnection m_ims         = null;
    private SURELogger        m_log         = null;
    /**
     * Loop flag read at the head of each pass in run; init sets it and close clears it, but a pass
     * that is already sleeping ends through the interrupt instead.
     */
    private boolean           m_life        = false;
    
    private Engine() {}
    
    public static Engine getInstance() {
        if (mEngine == null)
            mEngine = new Engine();
        return mEngine;
    }

    /**
     * Must complete before the thread starts, because run uses m_log, m_db and m_ims without null
     * checks; if a step throws, the fields after it stay null and startEngine never reaches
     * start().
     */
    private void init() throws IOException {
        m_db   = new DBHandler();
        m_ims  = new SureIMSConnection(COMMAND, TYPE);
        m_ims.setClientKey("JID_" + Configure.VERSION);
        m_life = true;
        m_log  = new LoggerManager.Builder()
                .setPath(Configure.INTL_LOG_DIR)
                .setEngineType(EngineType.RECEIVER)
                .setMessagingServiceType(MessagingServiceType.INTL)
                .setLogPrintType(LoggerManager.LogPrintType.by(Configure.INTL_LOG_FLAG, Configure.INTL_PRINT_FLAG))
                .build();
    }
    
    private void finish() {
        // A field is still null when close() comes before startEngine() or after init() failed.
        if (m_ims != null) m_ims.close();
        if (m_db != null) m_db.close();
        if (m_log != null) m_log.close();
    }
    
    private void setLife(boolean flag) {
        m_life = flag;
    }
    
    /**
     * Starts the shared instance after init; a second call on the same object reaches Thread.start
     * again, which throws IllegalThreadStateException.
     */
    public void startEngine() throws IOException {
        init();
        mEngine.start();
    }
    
    /**
     * The flag and interrupt make run leave its loop, join waits until it has, and only then does
     * finish close what run was using; ignored failures of interrupt or join still lead to finish.
     */
    public void close() {
        if (mEngine == null) return;
        mEngine.setLife(false);
        try {
            mEngine.interrupt();
        } catch(Exception e) {}
        try {
            mEngine.join();
        } catch(Exception e) {}
        mEngine = null;
        finish();
    }
    
    public void run() {
        m_log.system("ENGINE START...!");
        ResultSet                        rs    = null;
        ArrayList<RequestPacketData> queue;
        int                             cnt   = 0;
        while (!Thread.interrupted() && m_life) {
            try {
                rs    = null;
                cnt   = 0;
                m_db.connect();
                rs = m_db.selectReadyCount();
                // An empty result counts as zero, and a zero count sends the pass straight to a
                // 30000 ms sleep.
                cnt = rs.next() ? rs.getInt("CNT") : 0;
                rs.close();
                if (cnt < 1) {
                    Thread.sleep(30000L);
                    continue;
                }
                // All rows are copied into the list and the result set is closed before any
                // network call, so no select cursor is open while updateDR runs on the same
                // handler.
                queue = new ArrayList<RequestPacketData>();
                rs = m_db.selectRecords();
                while (rs.next())
                    queue.add(new RequestPacketData(rs.getString("USERCODE"), Configure.DEPTCODE, rs.getString("SENTTIME")));
                rs.close();

                for (RequestPacketData rdata : queue) {
                    // A group whose SENTTIME prefix is shorter than eight characters gets no
                    // request.
                    if (rdata.getSentTime().length() < 8)
                        continue;
                    // Each group gets its own connect, request and close, so a broken exchange
                    // does not carry over to the next group.
                    m_ims.close();
                    try {
                        m_ims.connect(Configure.RESULT_IP, Configure.RESULT_INTL_PORT);
                        m_ims.sendRequest(rdata.getSentTime(), rdata.getUserCode(), rdata.getDeptCode());
                        m_log.info("SEND REQUEST SUCCESS : : : DeptCode=" + rdata.getDeptCode() + " : : : UserCode=" + rdata.getUserCode());                                                                        
                        SureIMSDeliveryReport dr = null;
                        // Reads reports until ackRequest returns null; each one updates the row
                        // whose SEQNO equals the report's member, and the update count is not
                        // checked here.
                        while ((dr = m_ims.ackRequest()) != null) {
                            m_log.info("RECV SUCCESS : : : SeqNo=" + dr.getMember() + " : : : Result=" + dr.getResult() + " : : : ErrCode=" + dr.getErrorCode() + " : : : RecvTime=" + dr.getRecvDate() + dr.getRecvTime());                                                                        
                            m_db.updateDR(dr.getResult(), dr.getRecvDate() + dr.getRecvTime(), dr.getErrorCode(), dr.getMember());
                        }
                    } catch(Exception e) {
                        m_log.error(e);
                    }
                    m_ims.close();
                }
                Thread.sleep(30000L);
            } catch (InterruptedException ie) {
                m_log.error(ie);
                break;
            } catch (Exception e) {
                m_ims.close();
                m_db.close();
                m_log.error(e);
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
        m_log.system("ENGINE STOP...!");
    }
    
    /**
     * Inner class whose settings are copied from Configure when it is built; it overrides
     * ReceiverDBManager hooks to supply this engine's SQL, prepared statements and connection URL.
     */
    class DBHandler extends ReceiverDBManager {

        private final String host               = Configure.DB_HOST;
        private final String host_rac           = Configure.DB_HOST_RAC;
        private final String loadBalanceFlag    = Configure.ORACLE_RAC_LB_FLAG;
        private final int    port               = Configure.DB_PORT;
        private final String dbname             = Configure.DB_DBNAME;
        private final String user               = Configure.DB_USER;
        private final String password           = Configure.DB_PASSWORD;
        private final String dataTable          = Configure.DB_DATA_TABLE;
        
        private final int    dbType       = Configure.DB_TYPE;

        
        private String sqlSelectReadyCount = "";

        // 결과 송신 대상(메모리) 선별 개수 조회
        public ResultSet selectReadyCount() throws SQLException {
            return select(sqlSelectReadyCount);
        }

        // 결과 송신 대상(메모리) 선별 조회
        public ResultSet selectRecords() throws SQLException {
            return selectPreparedStatement("Select Records", getPstmtSelectRecords());
        }
        
        // 데이터 업데이트
        public int updateDR(String result, String recvtime, int errorcode, int member) throws SQLException {
            PreparedStatement pstmt = getPstmtUpdateDR();
            pstmt.setString(1, result);
            pstmt.setString(2, recvtime);       // RECVDATE + RECVTIME
            pstmt.setInt(3, errorcode);
            pstmt.setInt(4, member);            // SEQNO
            return updatePreparedStatement("Update DR", pstmt);
        }
        
        @Override
        protected void initPstmtSelectReadyCount() throws SQLException {
            sqlSelectReadyCount = "SELECT COUNT(*) AS CNT FROM " + dataTable + " WHERE RESULT='Y' AND KIND='I'";
        }

        @Override
        protected void initPstmtSelectRecords() throws SQLException {
            String sql = "";
            // Every branch keeps the first eight characters of SENTTIME, LEFT on SQL Server, MySQL
            // and MariaDB and SUBSTR on the others; grouping on that prefix and USERCODE turns,
            // for example, five waiting rows of one user sharing a prefix into a single request.
            switch (dbType) {
                case Configure.TYPE_MSSQL:
                case Configure.TYPE_MySQL:
                case Configure.TYPE_MARIA:
                    sql  = "SELECT ";
                    sql += "LEFT(SENTTIME,8) as SENTTIME, ";
                    sql += "USERCODE ";
                    sql += "FROM " + dataTable + " ";
                    sql += "WHERE RESULT='Y' AND KIND='I' GROUP BY LEFT(SENTTIME,8), USERCODE ";
                    break;
                case Configure.TYPE_ORACLE:
                case Configure.TYPE_TIBERO:
                    sql  = "SELECT ";
                    sql += "SUBSTR(SENTTIME,1,8) as SENTTIME, ";
                    sql += "USERCODE ";
                    sql += "FROM " + dataTable + " ";
                    sql += "WHERE RESULT='Y' AND KIND='I' GROUP BY SUBSTR(SENTTIME,1,8), USERCODE ";
                    break;
                case Configure.TYPE_PG:
                    sql  = "SELECT ";
                    sql += "SUBSTR(SENTTIME,1,8) as SENTTIME, ";
                    sql += "USERCODE ";
                    sql += "FROM " + dataTable + " ";
                    sql += "WHERE RESULT='Y' AND KIND='I' GROUP BY SUBSTR(SENTTIME,1,8), USERCODE ";
                    break;
            }        
            PreparedStatement pstmt = getDBConnection().createPreparedStatement(sql);
            setPstmtSelectRecords(pstmt);            
        }

        @Override
        protected void initPstmtUpdateDR() throws SQLException {
        	// Matching a SEQNO only while the row still has RESULT='Y' and KIND='I' means a report
        	// for a row already updated or of another kind changes nothing.
        	PreparedStatement pstmt = getDBConnection().createPreparedStatement("UPDATE " + dataTable + " SET RESULT=?, RECVTIME=?, ERRCODE=? WHERE RESULT='Y' AND KIND='I' AND SEQNO=?");
        	setPstmtUpdateDR(pstmt);
        }

        @Override
        protected void initConnection() throws SQLException, ClassNotFoundException, AlreadyConnectedException {
        	String uri = "";
        	switch (dbType) {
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
                    uri = "jdbc:oracle:thin:@" + host + ":" + port + ":" + dbname;
                    // With ORACLE_RAC_FLAG equal to Y in any case, the SID-style URL is replaced
                    // by a descriptor listing host and host_rac on the same port, with failover
                    // on, load balancing from configuration and dbname as the service name.
                    if (Configure.ORACLE_RAC_FLAG != null && Configure.ORACLE_RAC_FLAG.equalsIgnoreCase("Y")) {
                        Class.forName("oracle.jdbc.driver.OracleDriver");
                        uri = "jdbc:oracle:thin:@(DESCRIPTION=(FAIL_OVER=ON)(LOAD_BALANCE=" + loadBalanceFlag + ")"
                                + "(ADDRESS=(PROTOCOL=TCP)(HOST=" + host + ")(PORT=" + port + "))"
                                + "(ADDRESS=(PROTOCOL=TCP)(HOST=" + host_rac + ")(PORT=" + port + "))"
                                + "(CONNECT_DATA=(SERVICE_NAME=" + dbname + ")))";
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
        	}
        	getDBConnection().connect(uri, user, password);
        }
    }
}
