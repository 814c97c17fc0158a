/*
 * Gives the sender engines one interface for counting the rows that wait to be sent, selecting
 * them and writing each send result. Each DBMS subclass implements those three public calls. It
 * prepares their statements in initPstmt methods, which initPstmt runs in a fixed order when
 * DBManager.connect opens the connection. This class keeps only the records and send-result
 * statements, and closePstmt closes both and sets them to null.
 */
package allelio.dbexe.sender;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import allelio.dbexe.common.DBManager;

/**
 * Base of the senders' DBHandler: counts and selects the rows waiting to be sent and writes each
 * send result (SR).
 */
public abstract class SenderDBManager extends DBManager {
	
	private PreparedStatement pstmtSelectRecords = null;
	private PreparedStatement pstmtUpdateSR = null;
	
	public abstract ResultSet selectReadyCount() throws SQLException;
	
	public abstract ResultSet selectRecords() throws SQLException;
	
	/**
	 * Every subclass takes the arguments in this order: result text, sent time, error code, then
	 * the row's sequence number.
	 */
	public abstract int updateSR(String result, String senttime, int errorcode, int seqno) throws SQLException;
	
	protected abstract void initPstmtSelectReadyCount() throws SQLException;
	
	protected abstract void initPstmtSelectRecords() throws SQLException;
	
	protected abstract void initPstmtUpdateSR() throws SQLException;
	
	@Override
	protected void initPstmt() throws SQLException {
		initPstmtSelectReadyCount();
		initPstmtSelectRecords();
		initPstmtUpdateSR();
	}
	
	@Override
	protected void closePstmt() {
		// Exceptions from closing are swallowed by DBManager's helper, so a never-prepared
		// statement does not stop the other one from closing.
		closePstmt(pstmtSelectRecords);
		closePstmt(pstmtUpdateSR);
		pstmtSelectRecords = null;
		pstmtUpdateSR = null;
	}
	
	protected PreparedStatement getPstmtSelectRecords() {
		return pstmtSelectRecords;
	}
	
	protected void setPstmtSelectRecords(PreparedStatement pstmt) {
		this.pstmtSelectRecords = pstmt;
	}
	
	protected PreparedStatement getPstmtUpdateSR() {
		return pstmtUpdateSR;
	}
	
	protected void setPstmtUpdateSR(PreparedStatement pstmt) {
		this.pstmtUpdateSR = pstmt;
	}
}
