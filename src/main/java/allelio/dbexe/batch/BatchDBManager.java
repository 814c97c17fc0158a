/*
 * Holds the batch manager's three prepared statements, for releasing reserved rows, closing rows
 * without a delivery report and marking finished ones. A subclass builds each statement in its
 * initPstmtUpdate method and stores it through the matching setter. initPstmt calls those methods
 * in a fixed order when DBManager.connect runs. closePstmt closes all three and resets them to
 * null, so the getters return null until the next connect.
 */
package allelio.dbexe.batch;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import allelio.dbexe.common.DBManager;

/**
 * Base of the batch engine's DBHandler: releases reserved rows, closes rows without a delivery
 * report and flags finished ones.
 */
public abstract class BatchDBManager extends DBManager {
	
	private PreparedStatement pstmtUpdateReserved = null;
	private PreparedStatement pstmtUpdateNonDR = null;
	private PreparedStatement pstmtUpdateComplete = null;
	
	protected abstract void initPstmtUpdateReserved() throws SQLException;
	
	protected abstract void initPstmtUpdateNonDR() throws SQLException;
	
	protected abstract void initPstmtUpdateComplete() throws SQLException;
	
	@Override
	protected void initPstmt() throws SQLException {
		// Runs in the order reserved, no-report, complete; an SQLException in one stops the later
		// ones from being prepared.
		initPstmtUpdateReserved();
		initPstmtUpdateNonDR();
		initPstmtUpdateComplete();
	}
	
	@Override
	protected void closePstmt() {
		// DBManager's static closePstmt ignores any exception, including one from a statement that
		// is still null, so closing before a connect is harmless.
		closePstmt(pstmtUpdateReserved);
		closePstmt(pstmtUpdateNonDR);
		closePstmt(pstmtUpdateComplete);
		pstmtUpdateReserved = null;
		pstmtUpdateNonDR = null;
		pstmtUpdateComplete = null;
	}
	
	protected PreparedStatement getPstmtUpdateReserved() {
		return pstmtUpdateReserved;
	}
	
	protected void setPstmtUpdateReserved(PreparedStatement pstmt) {
		this.pstmtUpdateReserved = pstmt;
	}
	
	protected PreparedStatement getPstmtUpdateNonDR() {
		return pstmtUpdateNonDR;
	}
	
	protected void setPstmtUpdateNonDR(PreparedStatement pstmt) {
		this.pstmtUpdateNonDR = pstmt;
	}
	
	protected PreparedStatement getPstmtUpdateComplete() {
		return pstmtUpdateComplete;
	}
	
	protected void setPstmtUpdateComplete(PreparedStatement pstmt) {
		this.pstmtUpdateComplete = pstmt;
	}
}
