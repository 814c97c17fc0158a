package beom.api.connect.db;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database connection that supports prepared statements<p>
 * 
 * Parameters are bound through ? placeholders<p>
 */
public class PreparedDBConnection extends DBConnection implements PreparedDBConnectable {

	/**
	 * Prepared Form Query<p>
	 * 
	 * @param sql : ? is needed for executeQuery
	 * @throws SQLException
	 */
	@Override
	public PreparedStatement createPreparedStatement(String sql) throws SQLException {
		// Statements come from the live connection and stop working after close. This class keeps
		// no track of them, so the caller must close each one.
		if(isClosed()) {
			throw new SQLException("Connection is expired.");
		}
		return getConnection().prepareStatement(sql);
	}
	
	/**
	 * Prepared Form Query<p>
	 * 
	 * calling storeed procudure for callable sql 
	 * 
	 * @param sql : ? is needed
	 * @throws SQLException
	 */
	@Override
	public CallableStatement createPreparedCall(String sql) throws SQLException {
		if(isClosed()) {
			throw new SQLException("Connection is expired.");
		}
		// Use this for stored procedure escapes such as {call name(?)}.
		return getConnection().prepareCall(sql);
	}
	
	/**
	 * Prepared Form Query
	 * 
	 * @param pstmt
	 * @throws SQLException
	 */
	@Override
	public ResultSet execute(PreparedStatement pstmt) throws SQLException {
		// Only this object's connection state is checked; pstmt should come from
		// createPreparedStatement on this same connection.
		if(isClosed()) {
			throw new SQLException("Connection is expired.");
		}		
		return pstmt.executeQuery();
	}
	
	/**
	 * Prepared Form Query
	 * 
	 * @param pstmt
	 * @throws SQLException
	 */
	@Override
	public int executeUpdate(PreparedStatement pstmt) throws SQLException {
		if(isClosed()) {
			throw new SQLException("Connection is expired.");
		}		
		return pstmt.executeUpdate();
	}
	
}
