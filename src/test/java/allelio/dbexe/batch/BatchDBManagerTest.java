/*
 * Checks that BatchDBManager.connect runs the subclass's connection and statement setup once and
 * reuses it while connected, that the reserved-row statement puts an overdue 'R' row back to '0',
 * and that close closes the connection, clears the statements and lets a later connect build
 * everything again. The Manager subclass counts its initConnection calls, so the test can tell a
 * fresh connect from a reused one.
 */
package allelio.dbexe.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import allelio.dbexe.TestSupport;
import allelio.dbexe.common.Configure;

class BatchDBManagerTest {

	/** A batch manager as the batch engine's handler is built: connection and its statements. */
	static class Manager extends BatchDBManager {
		/**
		 * Counts initConnection calls: the test expects 1 after two connects in a row and 2 after
		 * a connect that follows close.
		 */
		int connections = 0;

		@Override
		protected void initConnection() throws SQLException, beom.api.connect.AlreadyConnectedException {
			connections++;
			getDBConnection().connect("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
		}

		@Override
		protected void initPstmtUpdateReserved() throws SQLException {
			// Parameter 1 is the cutoff time, so every row still at 'R' whose REQTIME is at or
			// before it goes back to '0'.
			setPstmtUpdateReserved(getDBConnection().createPreparedStatement("UPDATE SUREData SET RESULT='0' WHERE RESULT='R' AND REQTIME <= ?"));
		}

		@Override
		protected void initPstmtUpdateNonDR() throws SQLException {
			// A trivial query, so that this statement slot is filled when connect prepares its
			// statements.
			setPstmtUpdateNonDR(getDBConnection().createPreparedStatement("SELECT 1"));
		}

		@Override
		protected void initPstmtUpdateComplete() throws SQLException {
			setPstmtUpdateComplete(getDBConnection().createPreparedStatement("SELECT 1"));
		}
	}

	@Test
	void connectPreparesOnceAndCloseEndsIt() throws Exception {
		TestSupport.configure(Configure.TYPE_MARIA);
		TestSupport.update("INSERT INTO SUREData (KIND, RESULT, REQTIME) VALUES ('S', 'R', '20200101000000')");
		Manager manager = new Manager();
		// Closing before any connect must not throw, so the manager starts the test from a closed
		// state.
		manager.close();

		manager.connect();
		var pstmt = manager.getPstmtUpdateReserved();
		// A second connect while connected must neither reconnect nor prepare again, which the
		// count and the assertSame below check.
		manager.connect();
		assertEquals(1, manager.connections);
		assertSame(pstmt, manager.getPstmtUpdateReserved());

		// The cutoff 20990101000000 is later than the row's 20200101000000, so the single row
		// qualifies and the update count is 1.
		pstmt.setString(1, "20990101000000");
		assertEquals(1, manager.updatePreparedStatement("Update Reserved", pstmt));
		try (ResultSet rs = manager.select("SELECT RESULT FROM SUREData")) {
			assertTrue(rs.next());
			assertEquals("0", rs.getString(1));
		}
		manager.close();
		assertTrue(manager.getDBConnection().isClosed());
		assertNull(manager.getPstmtUpdateReserved());
		// The kept statement belongs to the closed connection, so the update fails, and its
		// message starts with the label that was passed in.
		SQLException labelled = assertThrows(SQLException.class, () -> manager.updatePreparedStatement("Update Reserved", pstmt));
		assertTrue(labelled.getMessage().startsWith("Update Reserved"));
		manager.connect();
		assertEquals(2, manager.connections);
		manager.close();
	}
}
