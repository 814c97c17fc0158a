package allelio.dbexe.common;

import beom.api.connect.AlreadyConnectedException;
import beom.api.connect.db.PreparedDBConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * What the sender, receiver and batch managers share: one connection, its prepared statements and
 * the calls that run SQL on it.
 */
public abstract class DBManager {
	
	private final PreparedDBConnection mConnection = new PreparedDBConnection();
	
	public PreparedDBConnection getDBConnection() {
		return mConnection;
	}
	
	/**
	 * Connects and prepares the statements. Does nothing when already connected, so the engines
	 * can call it on every pass.
	 */
	public void connect() throws SQLException, ClassNotFoundException, AlreadyConnectedException {
		if (!mConnection.isClosed()) {
			return;
		}
		initConnection();
		initPstmt();
	}
	
	/**
	 * Closes the statements and the connection. Safe when never connected.
	 */
	public void close() {
		closePstmt();
		mConnection.close();
	}
	
	public ResultSet select(String sql) throws SQLException {
		return mConnection.execute(sql);
	}
	
	public int update(String sql) throws SQLException {
		return mConnection.executeUpdate(sql);
	}
	
	/**
	 * name labels the error of a failed statement, such as "Select Records".
	 */
	public ResultSet selectPreparedStatement(String name, PreparedStatement pstmt) throws SQLException {
		try {
			return mConnection.execute(pstmt);
		} catch (SQLException e) {
			throw new SQLException(name + " failed (" + e.getMessage() + ")", e.getSQLState(), e.getErrorCode(), e);
		}
	}
	
	public int updatePreparedStatement(String name, PreparedStatement pstmt) throws SQLException {
		try {
			return mConnection.executeUpdate(pstmt);
		} catch (SQLException e) {
			throw new SQLException(name + " failed (" + e.getMessage() + ")", e.getSQLState(), e.getErrorCode(), e);
		}
	}
	
	protected static void closePstmt(PreparedStatement pstmt) {
		try { pstmt.close(); } catch (Exception e) {}
	}
	
	/**
	 * Runs every initPstmt method of the manager.
	 */
	protected abstract void initPstmt() throws SQLException;
	
	/**
	 * Closes every prepared statement of the manager.
	 */
	protected abstract void closePstmt();
	
	protected abstract void initConnection() throws SQLException, ClassNotFoundException, AlreadyConnectedException;
}
