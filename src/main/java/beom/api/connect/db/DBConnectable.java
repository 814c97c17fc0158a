package beom.api.connect.db;

import beom.api.connect.Connactable;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This has characteristic in connectable with database. <br>
 * 
 *  Client has to implements this class according to your DB Connection Class Design.
 *
 */
public interface DBConnectable extends Connactable {
	
	/**
	 * Execute Query
	 * 
	 * @param sql : query to execute
	 * @return ResultSet : ResultSet is saved results
	 * @throws SQLException Occured when database error
	 */
	public ResultSet execute(String sql) throws SQLException;
	
	/**
	 * Execute update statement
	 * 
	 * @param sql : statement to execute
	 * @return the count of affected rows
	 * @throws SQLException Occured when database error
	 */
	public int executeUpdate(String sql) throws SQLException;

}
