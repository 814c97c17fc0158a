/*
 * Holds the receivers' statements for selecting the rows that await a delivery report and for
 * writing that report. A subclass builds them in its initPstmt methods, which initPstmt calls on
 * connect. The ready-count statement is prepared too, but this class has no field for it.
 */
package allelio.dbexe.receiver;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import allelio.dbexe.common.DBManager;

/**
 * Base of the receivers' DBHandler: selects the sent rows waiting for a delivery report (DR) and
 * writes each report.
 */
public abstract class ReceiverDBManager extends DBManager {
	
	private PreparedStatement pstmtSelectRecords = null;
	private PreparedStatement pstmtUpdateDR = null;
	
	protected abstract void initPstmtSelectReadyCount() throws SQLException;
	
	protected abstract void initPstmtSelectRecords() throws SQLException;
	
	protected abstract void initPstmtUpdateDR() throws SQLException;
	
	@Override
	protected void initPstmt() throws SQLException {
		// Fixed order: ready count, records, DR; a failure stops the later steps.
		initPstmtSelectReadyCount();
		initPstmtSelectRecords();
		initPstmtUpdateDR();
	}
	
	@Override
	protected void closePstmt() {
		closePstmt(pstmtSelectRecords);
		closePstmt(pstmtUpdateDR);
		// The fields are reset to null after closing, so a getter called before the next connect
		// returns null rather than a closed statement.
		pstmtSelectRecords = null;
		pstmtUpdateDR = null;
	}
	
	protected PreparedStatement getPstmtSelectRecords() {
		return pstmtSelectRecords;
	}
	
	protected void setPstmtSelectRecords(PreparedStatement pstmt) {
		this.pstmtSelectRecords = pstmt;
	}
	
	protected PreparedStatement getPstmtUpdateDR() {
		return pstmtUpdateDR;
	}
	
	protected void setPstmtUpdateDR(PreparedStatement pstmt) {
		this.pstmtUpdateDR = pstmt;
	}
}
