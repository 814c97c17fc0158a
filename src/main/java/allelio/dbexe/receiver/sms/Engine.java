/*
 * Runs a background thread that polls a database table for sent SMS rows still marked RESULT='Y'
 * and KIND='S'. For those rows it asks a result server for delivery reports and writes each report
 * back to its row. getInstance, startEngine and close form the lifecycle: startEngine builds the
 * DB handler, SMS connection and logger before starting the thread, and close stops the thread,
 * waits for it, and only then releases those three shared objects. Each cycle groups pending rows
 * by the first eight characters of SENTTIME and by USERCODE, sends one request per group, then
 * sleeps 30 seconds. The inner DBHandler supplies the SQL text and JDBC URL for each supported
 * database type.
 */
package allelio.dbexe.receiver.sms;

import beom.api.connect.AlreadyConnectedException;

import com.allelio.net.sms.SureSMSConnection;
import com.allelio.net.sms.SureSMSDeliveryReport;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import allelio.dbexe.common.Configure;
import allelio.dbexe.common.EngineType;
import allelio.dbexe.common.LoggerManager;
import allelio.dbexe.common.MessagingServiceType;
import allelio.dbexe.common.SURELogger;
import allelio.dbexe.receiver.ReceiverDBManager;
import allelio.dbexe.receiver.RequestPacketData;

public class Engine extends Thread {
	/**
	 * Holds the one engine; close clears it so a later getInstance builds a new object, since a
	 * Java Thread cannot be started twice.
	 */
	private static Engine mEngine = null;
	
	/**
	 * COMMAND and TYPE are the two values the SureSMSConnection is constructed with in init.
	 */
	private final String COMMAND = "C";
	private final String TYPE = "n";
	
	private DBHandler m_db = null;
	private SureSMSConnection m_sms = null;
	private SURELogger m_log = null;
	
	/**
	 * Loop guard for run: init sets it true, close sets it false, and it is rechecked before each
	 * cycle.
	 */
	private boolean m_life = false;
	
	/**
	 * 엔진 생성자입니다.
	 */
	private Engine() {
		
	}
	
	/**
	 * SMS Distributor 객체를 리턴합니다.
	 * @return 엔진 객체
	 */
	public static Engine getInstance() {
		if(mEngine == null)
			mEngine = new Engine();
		return mEngine;
	}
	
	/**
	 * 데이터 핸들러 및 SMS 핸들러를 초기화하고, 로거를 생성합니다.
	 */
	private void init() throws IOException {
		// 데이터 핸들러 및 SMS 핸들러 초기화
		m_db = new DBHandler();
		m_sms = new SureSMSConnection(COMMAND, TYPE);
		
		// The client key is the prefix JSD_ joined to the configured version.
		m_sms.setClientKey("JSD_" + Configure.VERSION);
		
		// 엔진 생존 on
		m_life = true;
		
		// 로거 관리자를 설정하여 로거 생성 후 로거 인터페이스 대입
		m_log  = new LoggerManager.Builder()
			.setPath(Configure.SMS_LOG_DIR)
			.setEngineType(EngineType.RECEIVER)
			.setMessagingServiceType(MessagingServiceType.SMS)
			.setLogPrintType(LoggerManager.LogPrintType.by(Configure.SMS_LOG_FLAG, Configure.SMS_PRINT_FLAG))
			.build();
	}
	
	/**
	 * 엔진을 마무리합니다. 핸들러 및 DB 객체를 종료하고
	 * 로거를 종료합니다.
	 */
	private void finish() {
		// SMS 핸들러 종료
		m_sms.close();
		
		// 데이터 핸들러 종료
		m_db.close();
		
		// 로거 종료
		m_log.close();
	}
	
	/**
	 * 본 엔진의 생존유뮤를 설정합니다.
	 * @param aFlag 생존 유무플래그
	 */
	private void setLife(boolean aFlag) {
		m_life = aFlag;
	}
	
	/**
	 * 엔진을 가동합니다.
	 */
	public void startEngine() throws IOException {
		// 초기화
		init();
		
		// 엔진 가동
		mEngine.start();
	}

	/**
	 * 엔진을 종료합니다.
	 */
	public void close() {
		// 엔진이 가동되지 않은 경우 종료하지 않음
		if(mEngine == null)
			return;
		
		// 엔진 생존 값을 설정
		mEngine.setLife(false);

		// 엔진 종료 대기
		try { mEngine.interrupt(); } catch(Exception ie) { }
		// join blocks until run has logged its stop message and returned, so finish below only
		// closes objects the thread is no longer using.
		try { mEngine.join();      } catch(Exception ie) { }
		mEngine = null;
		
		// 종료프로세스 및 객체 제거
		finish();
	}
	
	/**
	 * 엔진의 메인 스레드 메소드입니다.
	 */
	public void run() {
		m_log.system("ENGINE START...!");
		
		// Runnable Loop [start]
		for(;!Thread.interrupted() && m_life;) {
			try {
				ResultSet rs = null;
				
				// DB 연결
				m_db.connect();
				
				// DR 응답을 받아야 되는 발신건수가 있는지 확인
				int cnt = 0;
				rs = m_db.selectReadyCount();
				// COUNT(*) yields one row; cnt stays 0 if none is returned, which leads to the
				// idle wait.
				if(rs.next())
					cnt = rs.getInt("CNT");
				rs.close();
				// 발신건수가 없는 경우 Sleep 후 루프 처리 종료
				if(cnt < 1) {
					// 30 * 1000 ms is a 30-second wait before polling again.
					Thread.sleep(30 * 1000);
					continue;
				}
				
				// 응답을 받아야 되는 [발송날짜,사용자코드]를 군집하여 수집
				ArrayList<RequestPacketData> queue = new ArrayList<RequestPacketData>();
				// Rows come back one per distinct pair of 8-character SENTTIME prefix and
				// USERCODE, so a user with 50 pending rows sharing that prefix produces one
				// request.
				rs = m_db.selectRecords();
				while(rs.next()) {
					// The department code comes from configuration, not from the row.
					queue.add(new RequestPacketData(rs.getString("USERCODE"), Configure.DEPTCODE, rs.getString("SENTTIME")));
				}
				rs.close();
				
				// 수집된 큐 처리
				RequestPacketData data = null;
				Iterator<RequestPacketData> it = queue.iterator();
				while(it.hasNext()) {
					data = it.next();
					
					// 발송일자 8자리 미만인 경우 무시
					if(data.getSentTime().length() < 8) {
						continue;
					}
					
					// TERMINATE [THREAD DR PROCESSOR]
					m_sms.close();
					
					// 수신 처리
					try {
						m_sms.connect(Configure.RESULT_IP, Configure.RESULT_PORT);
						m_log.info("SEND REQUEST SUCCESS : : : DeptCode="+data.getDeptCode()+" : : : UserCode="+data.getUserCode());
						m_sms.sendRequest(data.getSentTime(), data.getUserCode(), data.getDeptCode());
						
						SureSMSDeliveryReport dr = null;
						// ackRequest is read until it returns null; each report's member is
						// matched against SEQNO, and its date and time are joined into one
						// RECVTIME string.
						while((dr = m_sms.ackRequest()) != null) {
							m_log.info("RECV SUCCESS : : : SeqNo="+dr.getMember()+" : : : Result="+dr.getResult()+" : : : ErrCode="+dr.getErrorCode()+" : : : RecvTime="+dr.getRecvDate()+dr.getRecvTime());
							
							// 수신 결과 업데이트
							m_db.updateDR(dr.getResult(), dr.getRecvDate()+dr.getRecvTime(), dr.getErrorCode(), dr.getMember());
						}
					} catch(Exception e) {
						// A failure for one group is logged and the loop moves on to the next
						// group.
						m_log.error(e);
					}
					// TERMINATE [THREAD DR PROCESSOR]
					m_sms.close();
				}
				
				// 대기 후 다음 루프 처리
				Thread.sleep(30 * 1000);
				continue;
			} catch(InterruptedException ie) {
				m_log.error(ie);
				break;
			} catch(Exception e) {
				// Any other failure, such as a SQL error, drops both connections, logs, waits one
				// second and retries from the top; an interrupt during that wait ends the thread.
				m_sms.close();
				m_db.close();
				m_log.error(e);
				try { Thread.sleep(1000); } catch (InterruptedException ie) {
					break; 
				}
				continue;
			}
		}
		// Runnable Loop [end]
		
		// Engine 종료
		m_log.system("ENGINE STOP...!");
	}
	
	/**
	 * Database access for the engine, built on ReceiverDBManager; every setting is copied from
	 * Configure when the handler is created.
	 */
	class DBHandler extends ReceiverDBManager {
		private final String host	= Configure.DB_HOST;
		private final String host_rac = Configure.DB_HOST_RAC;
		private final String loadBalanceFlag = Configure.ORACLE_RAC_LB_FLAG;
		private final int	 port	= Configure.DB_PORT;
		private final String dbname	= Configure.DB_DBNAME;
		private final String user	= Configure.DB_USER;
		private final String password = Configure.DB_PASSWORD;
		private final String dataTable = Configure.DB_DATA_TABLE;
		private final int    dbType = Configure.DB_TYPE;
		
		private String sqlSelectReadyCount = "";
		
		/***********************************************
		 * Initialize APIs
		 ***********************************************/
		public DBHandler() {
			super();
		}
		
		/***********************************************
		 * SQL Initialize Methods
		 ***********************************************/
		protected void initPstmtSelectReadyCount() throws SQLException {
			// Only sets the text; selectReadyCount runs it through select, so until this runs the
			// query string is empty.
			sqlSelectReadyCount = "SELECT COUNT(*) AS CNT FROM "+dataTable+" WHERE RESULT='Y' AND KIND='S'";
		}
		
		protected void initPstmtSelectRecords() throws SQLException {
			String sql = "";
			// The branches differ only in the substring function, LEFT(SENTTIME,8) versus
			// SUBSTR(SENTTIME,1,8); both keep the first 8 characters, so a 14-character timestamp
			// groups by its 8-character prefix.
			switch(dbType)
			{    
			case Configure.TYPE_MSSQL:
			case Configure.TYPE_MySQL:
			case Configure.TYPE_MARIA:
				sql  = "SELECT ";
				sql += "LEFT(SENTTIME,8) as SENTTIME, ";
				sql += "USERCODE ";
				sql += "FROM "+dataTable+" ";
				sql += "WHERE RESULT='Y' AND KIND='S' GROUP BY LEFT(SENTTIME,8), USERCODE ";
				break;
			case Configure.TYPE_ORACLE:
			case Configure.TYPE_TIBERO:
			case Configure.TYPE_PG:
				sql  = "SELECT ";
				sql += "SUBSTR(SENTTIME,1,8) as SENTTIME, ";
				sql += "USERCODE ";
				sql += "FROM "+dataTable+" ";
				sql += "WHERE RESULT='Y' AND KIND='S' GROUP BY SUBSTR(SENTTIME,1,8), USERCODE ";				
				break;
			}
			PreparedStatement pstmt = getDBConnection().createPreparedStatement(sql);
			setPstmtSelectRecords(pstmt);
		}
		
		protected void initPstmtUpdateDR() throws SQLException {
			// The RESULT='Y' filter touches only rows still pending; a row whose reported result
			// differs from Y drops out of the next count and grouping.
			PreparedStatement pstmt = getDBConnection().createPreparedStatement("UPDATE " + dataTable + " SET RESULT=?, RECVTIME=?, ERRCODE=? WHERE RESULT='Y' AND KIND='S' AND SEQNO=?");
			setPstmtUpdateDR(pstmt);
		}
		
		/***********************************************
		 * Connection
		 ***********************************************/
		protected void initConnection() throws SQLException, ClassNotFoundException, AlreadyConnectedException {
			String uri = "";			
			// Each case loads the JDBC driver class by name, which throws ClassNotFoundException
			// when it is not on the classpath, and builds the matching URL.
			switch (dbType)
			{
    		case Configure.TYPE_MSSQL:
                Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");                
                uri = "jdbc:sqlserver://" + host + ":" + port + ";databaseName=" + dbname;                
                break;
    		case Configure.TYPE_MySQL:
                Class.forName("com.mysql.jdbc.Driver");
                uri = "jdbc:mysql://" + host +":"+port+"/"+dbname;                
                break;
    		case Configure.TYPE_MARIA:
                Class.forName("org.mariadb.jdbc.Driver");
                uri = "jdbc:mariadb://" + host +":"+port+"/"+dbname;
                break;
    		case Configure.TYPE_ORACLE:
                Class.forName("oracle.jdbc.driver.OracleDriver");
                uri = "jdbc:oracle:thin:@"+host+":"+port+":"+dbname;
                // When ORACLE_RAC_FLAG is Y in any letter case, the SID URL is replaced by a
                // descriptor that lists both hosts on the same port, turns failover on and takes
                // LOAD_BALANCE from configuration; a null flag counts as off.
                if(Configure.ORACLE_RAC_FLAG!=null && Configure.ORACLE_RAC_FLAG.equalsIgnoreCase("Y")){
                	Class.forName("oracle.jdbc.driver.OracleDriver");
                	uri =  "jdbc:oracle:thin:@(DESCRIPTION=(FAIL_OVER=ON)(LOAD_BALANCE="+loadBalanceFlag+")"
                			+"(ADDRESS=(PROTOCOL=TCP)(HOST="+host+")(PORT="+port+"))"
                			+"(ADDRESS=(PROTOCOL=TCP)(HOST="+host_rac+")(PORT="+port+"))"
                			+"(CONNECT_DATA=(SERVICE_NAME="+dbname+")))";
                }
                break;
    		case Configure.TYPE_TIBERO:
                Class.forName("com.tmax.tibero.jdbc.TbDriver");
                uri = "jdbc:tibero:thin:@"+host+":"+port+":"+dbname;
                break;
    		case Configure.TYPE_PG:
                Class.forName("org.postgresql.Driver");
                uri = "jdbc:postgresql://"+host+":"+port+"/"+dbname;
                break;
			}
			getDBConnection().connect(uri, user, password);
		}

		/***********************************************
		 * Method APIs [SELECT]
		 ***********************************************/
		public ResultSet selectReadyCount() throws SQLException {
			return select(sqlSelectReadyCount);
		}
		
		public ResultSet selectRecords() throws SQLException {
			return selectPreparedStatement("Select Records", getPstmtSelectRecords());
		}
		
		/***********************************************
		 * Method APIs [UPDATE]
		 ***********************************************/
		public int updateDR(String result, String recvtime, int errorcode, int member) throws SQLException {
			// Parameters are bound in the order of the UPDATE placeholders: result, receive time,
			// error code, then SEQNO.
			PreparedStatement pstmt = getPstmtUpdateDR();
			pstmt.setString(1, result);
			pstmt.setString(2, recvtime);
			pstmt.setInt(3, errorcode);
			pstmt.setInt(4, member);
			return updatePreparedStatement("Update DR", pstmt);
		}
	}	
}
