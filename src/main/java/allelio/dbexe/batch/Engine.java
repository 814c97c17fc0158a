/*
 * Runs one background batch thread that, each cycle, connects to the database and moves message
 * rows through their states. Reserved rows from the last day are released, old sends with no
 * report are closed, and finished rows are flagged. For each active kind with its own log table,
 * flagged rows are copied there, failed rows are requeued for retry, and the copied rows are
 * deleted. Every few cycles it restarts any stopped sender or receiver engine of an active kind
 * and texts an alert to the configured phones. startEngine must run first: it builds the monitor,
 * DB handler and logger that run() and close() share.
 */
package allelio.dbexe.batch;

import beom.api.connect.AlreadyConnectedException;

import com.allelio.api.sms.SureSMSAPI;
import com.allelio.net.SendReport;
import com.allelio.net.sms.SureSMSDeliveryReport;

import java.io.IOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import allelio.dbexe.common.Common;
import allelio.dbexe.common.Configure;
import allelio.dbexe.common.EngineType;
import allelio.dbexe.common.LoggerManager;
import allelio.dbexe.common.SURELogger;
import allelio.dbexe.common.SUREMonitor;

/**
 * Extends Thread so the singleton is both the handle callers use and the thread that runs the
 * cycle loop.
 */
public class Engine extends Thread {
	
	 
	 /**
	  * 배치 엔진 인스턴스 Singleton
	  */
	 private static Engine mEngine = null;
	 
	 /**
	  * 배치 엔진 생성은 Engine.getInstance()를 이용해야 함
	  */
	 private Engine() {}
	 
	 /**
	  * 배치엔진 객체 얻기
	  * 
	  * @return
	  * 				Engine instance.
	  */
	 public static Engine getInstance() {
	  // Created lazily on first call; close() resets the field to null, so the next call builds a
	  // fresh Engine, needed because a Thread object can only be started once.
	  if (mEngine == null) {
	   mEngine = new Engine();
	  }
	  return mEngine;
	 }
	 
	
	 /**
	  * 배치엔진에서 필요한 것들을 초기화 함
	  *
	  */
	 
	 private void init() throws IOException {
	  // The monitor must exist before startEngine calls monitoring(), which is where a port
	  // already in use shows up.
	  m_monitor = new SUREMonitor(Configure.BATCH_PORT);
	  m_db = new DBHandler();
	  // The run loop continues only while this stays true; close() clears it.
	  m_life = true;
	  m_log = new LoggerManager.Builder(EngineType.BATCH)
			  .setPath(Configure.BATCH_LOG_DIR)
			  .setLogPrintType(LoggerManager.LogPrintType.by(Configure.BATCH_LOG_FLAG, Configure.BATCH_PRINT_FLAG))
			  .build();
	 }
	 
	
	 /**
	  * 배치 server 생성하여 중복기동 유무 감지.
	  */
	 private SUREMonitor m_monitor = null;

	 /**
	  * 데이터베이스 연결 핸들러
	  */
	 
	 private DBHandler m_db = null;
	 

	 /**
	  * 로거
	  */
	 private SURELogger m_log = null;

	 /**
	  * 엔진 life control
	  */
	
	 private boolean m_life = false;
	 
	
	  /**
	   * 엔진 life control
	   * 
	   * @param flag
	   *   life 상태. exe를 종료하려면 false로 set해야 함.
	   */
	
	 private void setLife(boolean flag) {
	  // Only close() calls this, before interrupting the thread.
	  m_life = flag;
	 }

	 /**
	  * 배치 엔진 시작.
	  * 엔진 시작시 사용
	  * 
	  * @throws IOException 
	  */
	 
	 public void startEngine() throws IOException {
	  init();
	  try {
	   // On SocketException the method returns before start(), so no batch loop runs; the logger
	   // created by init() reports it.
	   m_monitor.monitoring();
	  } catch (SocketException se) {
	   // 이미 다른 배치 엔진이 기동 중일 경우
	   m_log.warning("ENGINE START FAIL...! (Batch Engine is already activated.) : : : Port=" + Configure.BATCH_PORT);
	   return;
	  }
	  
	  // Starts the static instance rather than this; they are the same object when startEngine is
	  // reached through getInstance().
	  mEngine.start();
	 }

	 /**
	  * 배치 엔진 종료
	  */
	
	 public void close() {
	  // Nothing to stop if no engine was created or close() already ran.
	  if (mEngine == null)
	   return;
	  
	  mEngine.setLife(false);
	  
	  try {
	   // The interrupt wakes run() from its cycle sleep, and the InterruptedException there ends
	   // the loop; otherwise the cleared life flag stops it at the next check.
	   mEngine.interrupt();
	   
	  } catch (Exception e) {}
	  
	  try {
	   // Waiting here keeps finish() from closing the DB handler, monitor and logger while run()
	   // may still use them or write its stop line.
	   mEngine.join();
	   
	  } catch (Exception e) {}
	  
	  // Clearing the singleton lets getInstance() build a new thread for a later start.
	  mEngine = null;
	  finish();
	 }
	 
	 /**
	  * 엔진 종료시 모듈 Close (DB 연결, 모니터, 로거)
	  */
	 private void finish() {
	  m_db.close();
	  m_monitor.close();
	  m_log.close();
	 }

	 /**
	  * [Thread] 시작 함수 (start > run)
	  */
	 
	 public void run() {
	  // Cycles since the last engine health check.
	  int monitorCnt = 0;
	  m_log.system("ENGINE START...!");
	  

	  // The delivery-report callback is empty, so reports for alert messages are ignored.
	  SureSMSAPI smsApi = new SureSMSAPI() {
	   public void report(SureSMSDeliveryReport dr) {
	   }
	  };
	  
	 // sendAlertSms assigns only its own parameter, so this variable stays null.
	 SendReport smsSendReport = null;
	  // Thread.interrupted() also clears the interrupt flag when it reads it.
	  while(!Thread.interrupted() && m_life) {
	   
	   try {
	    // A connection is opened at the start of each cycle and closed at its end or in the error
	    // handler, so none is held across the sleep.
	    m_db.connect();
	    
	    /**
	     * 예약문자(최근 1일) 발송대기 상태로 업데이트
	     */
	    String nowTime = Common.getNowTime("yyyyMMddHHmmss");
	    // Rows still reserved with REQTIME from one day before now up to now, both inclusive,
	    // become ready; both bounds are yyyyMMddHHmmss strings.
	    int cnt = m_db.updateReserved(Common.getAddTime(nowTime, -86400), nowTime);
	    if(cnt > 0) {//for log
	     m_log.info("RESERVED UPDATE SUCCESS : : : COUNT=" + cnt);
	    }
	    
	    
	    /**
	     * 최종 Y -> 6 업데이트 (3일이 지난 데이터)
	     */
	    int cnt2 = m_db.updateNonDR(Common.getAddTime(nowTime, - 86400*3));//DR RESULTFLAG=6 Y라고 3일이 넘어가더도 처리안된것은 처리대상 
	    // Rows still at 'Y' sent before the three-day cutoff become '6', so updateComplete below
	    // treats them as finished in this same cycle.
	    if(cnt2 > 0) {//for log
	     m_log.info("NON-DR UPDATE SUCCESS : : : COUNT=" + cnt2);
	    }
	    
	    /**
	     * 완료 데이터 Update
	     */
	    int cnt3 = m_db.updateComplete();
	    // Flags finished rows with BATCHFLAG=1; the copy and delete below select on that flag, so
	    // this must run before them.
	    if(cnt3 > 0) {//for log
	     m_log.info("COMPLETED DATA UPDATE SUCCESS : : : COUNT=" + cnt3);
	    }
	    
	    /**
	    * 완료 데이터 로그 테이블 이동
	    */  
	    for(int i=1;i<=4;i++){   	 
	    	
	    	// Stay empty for inactive kinds, and then nothing below runs for that index.
	    	String logTable ="";
	    	String kind="";
	    	
	    	if(Configure.ACTIVE_EXE.contains(Integer.toString(i))){
	    		
	    		if(i==1){ logTable=Configure.SMS_LOG_TABLE; kind="S"; 
	    		}else if(i==2){ logTable=Configure.MMS_LOG_TABLE; kind="M";
	    		}else if(i==3){ logTable=Configure.INTL_LOG_TABLE; kind="I";
	    		}else if(i==4){ logTable=Configure.IMMS_LOG_TABLE; kind="L";
	    		}
	    		
	    		// When the log table is the data table itself, the kind's rows are neither copied
	    		// nor deleted.
	    		if(!logTable.trim().equals(Configure.DB_DATA_TABLE.trim())){ // 로그테이블이 별도 지정되어있을 경우에만 수행  	  	
	    			 int cnt4 = m_db.moveComplete(logTable,kind);	   
	    			 if(cnt4 > 0) {//for log
	    				 m_log.info("COMPLETED DATA COPY TO LOG_TABLE : : : COUNT=" + cnt4
								+ ", KIND=" + kind );
						// Runs only after a copy of at least one row and is not limited to this
						// kind; requeued rows get BATCHFLAG 0, so the delete below leaves them in
						// the data table though they were already copied.
						if (m_db.retrySend() > 0) {
							m_log.info("RETRY SEND DATA");
						}
	    				 // Deletes only rows of this kind still flagged BATCHFLAG=1.
	    				 int cnt5 = m_db.deleteComplete(kind);	    					    				   
	    				 m_log.info("COMPLETED DATA DELETE FROM DATA_TABLE : : : COUNT=" + cnt5
	    						 + ", KIND=" + kind );
	    				//for log
	    				 if(cnt4 == cnt5){
	    					 m_log.info("MOVE COMPLETED DATA FROM DATA_TABLE TO LOG_TABLE IS PERFECTLY SUCCESS");
	    				 } else {
	    					 // Counts differ when rows changed between copy and delete, e.g. 5
	    					 // copied, 2 of them requeued by retrySend, 3 deleted.
	    					 m_log.warning("MOVE DATA CNT "+" DIFFERENT DELETE DATA CNT : : : MOVE COUNT="+cnt4+", DELETE COUNT="+cnt5+", KIND="+kind );
	    				 }
	    			 }   
	    		}    	
	    		
	    	}
	    }
	    
	    
	    /**
	     * SMS, MMS, Intl sender, receiver 및 Imms sender 감시.
	     */
	    if(monitorCnt >= Configure.MONITOR_SMS_CHECK_CYCLE) {
	     // With cycle N the check runs once every N+1 cycles: the counter climbs from 0 to N, and
	     // the cycle that finds it at N checks and resets, so N=3 checks every fourth cycle.
	     monitorCnt = 0;
	     
	     for(int i=1;i<=4;i++){ 
	 	    	
	 	    	if(Configure.ACTIVE_EXE.contains(Integer.toString(i))){
	 	    		
		    	     if(i==1){
		    	    	 
		    		
			    	     // A stopped engine is restarted through its own singleton and then
			    	     // reported; a live one is left alone.
			    	     if(!allelio.dbexe.sender.sms.Engine.getInstance().isAlive()) {
			    	    	 allelio.dbexe.sender.sms.Engine.getInstance().startEngine();
			    	    	 sendAlertSms(smsSendReport, smsApi, "SMS Sender");
			    	     }
			    	     if(!allelio.dbexe.receiver.sms.Engine.getInstance().isAlive()) {
			    	    	 allelio.dbexe.receiver.sms.Engine.getInstance().startEngine();
			    	    	 sendAlertSms(smsSendReport, smsApi, "SMS Receiver");
			    	     }
			    	     
			    	 }else if(i==2){
		    	    	 
			    		 
			    		 if(!allelio.dbexe.sender.mms.Engine.getInstance().isAlive()) {
				    	    	 allelio.dbexe.sender.mms.Engine.getInstance().startEngine();
				    	    	 sendAlertSms(smsSendReport, smsApi, "MMS Sender");
				    	     }
				    	     if(!allelio.dbexe.receiver.mms.Engine.getInstance().isAlive()) {
				    	    	 allelio.dbexe.receiver.mms.Engine.getInstance().startEngine();
				    	    	 sendAlertSms(smsSendReport, smsApi, "MMS Receiver");
				    	     }
			    	    	 
			    	 }else if(i==3){
		    	    	 
			    		 
			    		 if(!allelio.dbexe.sender.intl.Engine.getInstance().isAlive()) {
				    	    	 allelio.dbexe.sender.intl.Engine.getInstance().startEngine();
				    	    	 sendAlertSms(smsSendReport, smsApi, "Intl Sender");
				    	     }
				    	     if(!allelio.dbexe.receiver.intl.Engine.getInstance().isAlive()) {
				    	    	 allelio.dbexe.receiver.intl.Engine.getInstance().startEngine();
				    	    	 sendAlertSms(smsSendReport, smsApi, "Intl Receiver");
				    	     }
			    	 }else if(i==4){			    		   
		    			 
			    	     // Kind 4 has only a sender engine to watch; no receiver is checked for
			    	     // it.
			    	     if(!allelio.dbexe.sender.imms.Engine.getInstance().isAlive()) {
			    	    	 allelio.dbexe.sender.imms.Engine.getInstance().startEngine();
			    	    	 sendAlertSms(smsSendReport, smsApi, "Imms Sender");
			    	     }
			    	 
			    	 }
			    	 
			     }
	 	     }
	    } else {
	     monitorCnt++;
	    }
	 	    
	 	    	
	   
	    m_db.close();
	    
	    // BATCH_CYCLE_TERM counts tens of seconds: a value of 3 sleeps 3*10*1000 = 30000 ms.
	    Thread.sleep(Configure.BATCH_CYCLE_TERM*10*1000);
	    
	   } catch(InterruptedException ie){
	    // Raised when close() interrupts the sleep; leaving the loop lets the thread be joined.
	    m_log.error(ie);
	    break;
	   } catch (Exception e) {
	    // Any other failure, such as a database error mid-cycle, drops the connection and waits
	    // one second instead of the cycle term before the next cycle reconnects.
	    m_db.close();
	    m_log.error(e);
	    try {
	     Thread.sleep(1000);
	     
	    } catch (InterruptedException ie) {
	     // An interrupt during this short wait also ends the loop.
	     break;
	    }
	   }
	  }
	  
	  m_log.system("ENGINE STOP...!");
	 }
	 
	 /**
	  * Sends the same alert to up to five configured phones; a number is used only when its length
	  * is exactly 11, so an empty or differently sized entry is skipped.
	  */
	 private void sendAlertSms(SendReport smsSendReport, SureSMSAPI smsApi, String senderOrReceiver) {
	  // Every @name@ in the configured message becomes the component name, such as "SMS Sender".
	  String msg = Configure.MONITOR_SMS_MESSAGE.replace("@name@", senderOrReceiver);
	  if(Configure.MONITOR_SMS_CALLPHONE1.length() == 11) {
	   // The 11 characters are split 3-4-4 into positions 0-2, 3-6 and 7-10.
	   smsSendReport = smsApi.sendMain(
		      900425,
		      Configure.MONITOR_SMS_USERCODE,
		      Configure.DEPTCODE,
		      "name",
		      Configure.MONITOR_SMS_CALLPHONE1.substring(0, 3),
		      Configure.MONITOR_SMS_CALLPHONE1.substring(3, 7),
		      Configure.MONITOR_SMS_CALLPHONE1.substring(7),
		      "rname",
		      Configure.MONITOR_SMS_REQPHONE1,
		      Configure.MONITOR_SMS_REQPHONE2,
		      Configure.MONITOR_SMS_REQPHONE3,
		      msg,
		      "00000000",
		      "000000");
	   m_log.warning("ALERT SMS SENT TO : " + Configure.MONITOR_SMS_CALLPHONE1 + " SR : " + smsSendReport.getStatus());
	  }
	  // The remaining blocks repeat the first for phones 2 to 5, each logging its own send status.
	  if(Configure.MONITOR_SMS_CALLPHONE2.length() == 11) {
	   smsSendReport = smsApi.sendMain(
			      900425,
			      Configure.MONITOR_SMS_USERCODE,
			      Configure.DEPTCODE,
			      "name",
			      Configure.MONITOR_SMS_CALLPHONE2.substring(0, 3),
			      Configure.MONITOR_SMS_CALLPHONE2.substring(3, 7),
			      Configure.MONITOR_SMS_CALLPHONE2.substring(7),
			      "rname",
			      Configure.MONITOR_SMS_REQPHONE1,
			      Configure.MONITOR_SMS_REQPHONE2,
			      Configure.MONITOR_SMS_REQPHONE3,
			      msg,
			      "00000000",
			      "000000");
	   m_log.warning("ALERT SMS SENT TO : " + Configure.MONITOR_SMS_CALLPHONE2 + " SR : " + smsSendReport.getStatus());
	  }
	  if(Configure.MONITOR_SMS_CALLPHONE3.length() == 11) {
	   smsSendReport = smsApi.sendMain(
		      900425,
		      Configure.MONITOR_SMS_USERCODE,
		      Configure.DEPTCODE,
		      "name",
		      Configure.MONITOR_SMS_CALLPHONE3.substring(0, 3),
		      Configure.MONITOR_SMS_CALLPHONE3.substring(3, 7),
		      Configure.MONITOR_SMS_CALLPHONE3.substring(7),
		      "rname",
		      Configure.MONITOR_SMS_REQPHONE1,
		      Configure.MONITOR_SMS_REQPHONE2,
		      Configure.MONITOR_SMS_REQPHONE3,
		      msg,
		      "00000000",
		      "000000");
	   m_log.warning("ALERT SMS SENT TO : " + Configure.MONITOR_SMS_CALLPHONE3 + " SR : " + smsSendReport.getStatus());
	  }
	  if(Configure.MONITOR_SMS_CALLPHONE4.length() == 11) {
	   smsSendReport = smsApi.sendMain(
		      900425,
		      Configure.MONITOR_SMS_USERCODE,
		      Configure.DEPTCODE,
		      "name",
		      Configure.MONITOR_SMS_CALLPHONE4.substring(0, 3),
		      Configure.MONITOR_SMS_CALLPHONE4.substring(3, 7),
		      Configure.MONITOR_SMS_CALLPHONE4.substring(7),
		      "rname",
		      Configure.MONITOR_SMS_REQPHONE1,
		      Configure.MONITOR_SMS_REQPHONE2,
		      Configure.MONITOR_SMS_REQPHONE3,
		      msg,
		      "00000000",
		      "000000");
	   m_log.warning("ALERT SMS SENT TO : " + Configure.MONITOR_SMS_CALLPHONE4 + " SR : " + smsSendReport.getStatus());
	  }
	  if(Configure.MONITOR_SMS_CALLPHONE5.length() == 11) {
	   smsSendReport = smsApi.sendMain(
		      900425,
		      Configure.MONITOR_SMS_USERCODE,
		      Configure.DEPTCODE,
		      "name",
		      Configure.MONITOR_SMS_CALLPHONE5.substring(0, 3),
		      Configure.MONITOR_SMS_CALLPHONE5.substring(3, 7),
		      Configure.MONITOR_SMS_CALLPHONE5.substring(7),
		      "rname",
		      Configure.MONITOR_SMS_REQPHONE1,
		      Configure.MONITOR_SMS_REQPHONE2,
		      Configure.MONITOR_SMS_REQPHONE3,
		      msg,
		      "00000000",
		      "000000");
	   m_log.warning("ALERT SMS SENT TO : " + Configure.MONITOR_SMS_CALLPHONE5 + " SR : " + smsSendReport.getStatus());
	  }
	 }
	 
	 /**
	  * 데이터 베이스 Handler
	  * 
	  *
	  */
	 
	 class DBHandler extends BatchDBManager {
	  /**
	   * Settings are read from Configure once, when init() creates the handler.
	   */
	  private final String host = Configure.DB_HOST;
	  private final String host_rac = Configure.DB_HOST_RAC;
	  private final String loadBalanceFlag = Configure.ORACLE_RAC_LB_FLAG;
	  private final int port = Configure.DB_PORT;
	  private final String dbname = Configure.DB_DBNAME;
	  private final String user = Configure.DB_USER;
	  private final String password = Configure.DB_PASSWORD;
	  /**
	   * Every query below acts on this one data table; log tables are passed in per call.
	   */
	  private final String dataTable = Configure.DB_DATA_TABLE;
	  private final int dbType = Configure.DB_TYPE;
	  
	  
	  /**
	   * 예약문자를 진행상태로 업데이트 
	   */
	  
	  public int updateReserved(String minTime, String nowTime) throws SQLException {
	   // Parameters 1 and 2 fill the lower and upper REQTIME bounds of the query built in
	   // initPstmtUpdateReserved.
	   PreparedStatement pstmt = getPstmtUpdateReserved();
	   pstmt.setString(1, minTime);
	   pstmt.setString(2, nowTime);
	   
	   // The returned int is what run() logs as the row count.
	   return updatePreparedStatement("Update Reserved", pstmt);
	  }
	  
	  /**
	   * DR 받지못한 결과 업데이트 
	   */
	  
	  public int updateNonDR(String minTime) throws SQLException {
	   PreparedStatement pstmt = getPstmtUpdateNonDR();
	   // The only parameter is the SENTTIME cutoff; a row sent exactly at the cutoff is left
	   // unchanged, since the query uses <.
	   pstmt.setString(1, minTime);
	   
	   return updatePreparedStatement("Update Non-DR", pstmt);
	  }
	  
	  /**
	   * COMPLETE 된 데이터 업데이트 
	   */
	  
	  public int updateComplete() throws SQLException {
	   PreparedStatement pstmt = getPstmtUpdateComplete();
	   
	   return updatePreparedStatement("Update CompleteData", pstmt);
	  }
	  
	  // 완료 데이터를 종류별로 로그 테이블에 복사
	  public int moveComplete(String logTable,String kind) throws SQLException {
		   
		   
		   // Table name and kind are joined into the SQL text, not bound; SELECT * needs the log
		   // table's columns to match the data table's in number and order.
		   String query = "INSERT INTO "+logTable+"  SELECT * FROM "+dataTable+" WHERE BATCHFLAG=1 AND KIND='"+kind+"'";
		   
		   return update(query);
		  }
	  
	  
	  public int deleteComplete(String kind) throws SQLException {
		   
		   
		   // Uses the same BATCHFLAG and KIND filter as moveComplete, so it removes the copied
		   // rows except those changed between the two calls.
		   String query = "DELETE FROM "+dataTable+" WHERE BATCHFLAG=1 AND KIND='"+kind+"'";
		   
		   return update(query);
		  }
	  
	  // 결과가 N인 데이터는 RETRY 증가 후 재발송 대상으로 변경
	  public int retrySend() throws SQLException{
		  // Not filtered by KIND; a row whose RETRY equals Configure.RETRY is still requeued, so
		  // with a limit of 3, RETRY 3 becomes 4 and is no longer picked.
		  String query = "UPDATE " + dataTable + " SET RESULT='0', RETRY=RETRY+1, BATCHFLAG=0 WHERE RESULT='N' AND RETRY<="+Configure.RETRY;
		  return update(query);
	  }
	  
	  /**
	   * 예약문자 업데이트 쿼리
	   */
	  protected void initPstmtUpdateReserved() throws SQLException {
	   // Only rows still reserved (RESULT 'R') become '0'.
	   PreparedStatement pstmt = getDBConnection().createPreparedStatement(
	    "UPDATE " + dataTable + " SET RESULT='0' WHERE RESULT='R' AND REQTIME >= ? AND REQTIME <= ?");
	   
	   setPstmtUpdateReserved(pstmt);
	  }
	  
	  /**
	   * Non-DR 업데이트 쿼리 
	   */
	  protected void initPstmtUpdateNonDR() throws SQLException {
	   PreparedStatement pstmt = getDBConnection().createPreparedStatement(
	    "UPDATE " + dataTable + " SET RESULT='6' WHERE RESULT='Y' AND SENTTIME < ?");
	   
	   setPstmtUpdateNonDR(pstmt);
	  }
	  
	  /**
	   * COMPLETE 된 데이터 업데이트 쿼리
	   */
	  protected void initPstmtUpdateComplete() throws SQLException {
	   // Y, 0, R and H count as still in progress; every other RESULT, including the '6' set by
	   // updateNonDR and 'N' failures, is flagged as finished.
	   PreparedStatement pstmt = getDBConnection().createPreparedStatement(
	    "UPDATE " + dataTable + " SET BATCHFLAG=1 WHERE RESULT NOT IN ('Y', '0', 'R', 'H')");
	   
	   setPstmtUpdateComplete(pstmt);
	  }
	  
	  /**
	   * DB Connection 초기화
	   */
	  protected void initConnection() throws SQLException, ClassNotFoundException, AlreadyConnectedException {
		String uri;
		switch (dbType) {
			case Configure.TYPE_MSSQL:
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
				uri = new StringBuilder("jdbc:sqlserver://")
						.append(host).append(":").append(port)
						.append(";databaseName=").append(dbname)
						.toString();
				break;
				
			case Configure.TYPE_MySQL:
				Class.forName("com.mysql.jdbc.Driver");
				uri = new StringBuilder("jdbc:mysql://")
						.append(host).append(":").append(port)
						.append("/").append(dbname)
						.toString();
				break;
				
			case Configure.TYPE_ORACLE:
				Class.forName("oracle.jdbc.driver.OracleDriver");
				uri = new StringBuilder("jdbc:oracle:thin:@")
						.append(host).append(":").append(port)
						.append(":").append(dbname)
						.toString();
				break;
				
			case Configure.TYPE_TIBERO:
				Class.forName("com.tmax.tibero.jdbc.TbDriver");
				uri = String.format("jdbc:tibero:thin:@%s:%d:%s", host, port, dbname);
				break;
				
			case Configure.TYPE_PG:
				Class.forName("org.postgresql.Driver");
				uri = new StringBuilder("jdbc:postgresql://")
						.append(host).append(":").append(port)
						.append("/").append(dbname)
						.toString();
				break;
			
			case Configure.TYPE_MARIA:
				Class.forName("org.mariadb.jdbc.Driver");
				uri = new StringBuilder("jdbc:mariadb://")
						.append(host).append(":").append(port)
						.append("/").append(dbname)
						.toString();
				break;
				
			// An unknown type fails here, before any connection attempt.
			default:
				final String errMsg = String.format("Database type flag '%d' is not supported", dbType); 
				throw new UnsupportedOperationException(errMsg);
		}
		
		 // 오라클의 경우 RAC 설정 사용시
		if ((dbType == Configure.TYPE_ORACLE) && (Configure.ORACLE_RAC_FLAG.equalsIgnoreCase("Y"))) {
			// With Oracle and ORACLE_RAC_FLAG equal to Y in any case, the plain URL is replaced by
			// a descriptor listing host and host_rac on the same port, with failover on and
			// LOAD_BALANCE from the configured flag; dbname becomes the service name instead of
			// the last host:port:name part.
			Class.forName("oracle.jdbc.driver.OracleDriver");
			uri = new StringBuilder("jdbc:oracle:thin:@(DESCRIPTION=(FAIL_OVER=ON)(LOAD_BALANCE=")
					.append(loadBalanceFlag).append(")")
					.append("(ADDRESS=(PROTOCOL=TCP)(HOST=")
					.append(host).append(")(PORT=").append(port).append("))")
					.append("(ADDRESS=(PROTOCOL=TCP)(HOST=")
					.append(host_rac).append(")(PORT=").append(port).append("))")
					.append("(CONNECT_DATA=(SERVICE_NAME=")
					.append(dbname).append(")))")
					.toString();
		}
		// Connects with the chosen URL and the configured user and password.
		getDBConnection().connect(uri, user, password);
	  }
	 };
	}
