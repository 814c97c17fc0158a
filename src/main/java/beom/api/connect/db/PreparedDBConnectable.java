package beom.api.connect.db;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database connection that supports prepared statements<p>
 * 
 */
public interface PreparedDBConnectable extends DBConnectable {
	
	/**
	 * Create a prepared statement<p>
	 * 
	 * @param sql : ? Index need to be setted as parameters when querys is created<p>
	 */
	public PreparedStatement createPreparedStatement(String sql) throws SQLException;
	
	/**
	 * Execute Stored Procedure<p>
	 * 
	 * @param sql : procedure call
	 * @throws SQLException
	 */
	public CallableStatement createPreparedCall(String sql) throws SQLException;
	
	/**
	 * Prepared Form Query
	 * 
	 * @param pstmt
	 * @throws SQLException
	 */
	public ResultSet execute(PreparedStatement pstmt) throws SQLException;
	
	/**
	 * Prepared Form Update
	 * 
	 * @param pstmt
	 * @return the count of affected rows
	 * @throws SQLException
	 */
	public int executeUpdate(PreparedStatement pstmt) throws SQLException;

}
