/*
 * Tests three pieces under beom.api. FileIO must write lines and read them back whole, also
 * through a raw read. A TcpConnection read that timed out must not fill its buffer later.
 * DBConnection must refuse to connect twice.
 */
package beom.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beom.api.connect.AlreadyConnectedException;
import beom.api.connect.db.DBConnection;
import beom.api.connect.tcp.TcpConnection;
import beom.api.fileio.FileIO;

class BeomApiTest {

	@Test
	void fileReadsBackALineLongerThanItsBuffer(@TempDir Path dir) throws Exception {
		// A 2500-character line, which readLine must return whole.
		String longLine = "x".repeat(1500) + "y".repeat(1000);
		FileIO file = new FileIO(dir.resolve("a.log").toString());
		file.openWriter(false);
		file.writeLine(longLine);
		file.writeLine("second");
		file.closeWriter();

		file.openReader();
		assertEquals(longLine, file.readLine());
		assertEquals("second", file.readLine());
		assertNull(file.readLine());
		file.closeReader();
		// Each line is followed by a two-byte line end, so 2500 + 2 + 6 + 2 = 2500 + 2 + 8 = 2510
		// bytes.
		assertEquals(longLine.length() + 2 + 8, Files.size(dir.resolve("a.log")));

		file.openReader();
		byte[] bytes = new byte[4096];
		// One raw read into a 4096-byte buffer returns all 2510 bytes, and the next read returns
		// -1 at the end of the file.
		assertEquals(longLine.length() + 2 + 8, file.read(bytes));
		assertEquals(-1, file.read(bytes));
		file.closeReader();
	}

	@Test
	void tcpReadThatTimesOutFillsNoBufferLater() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			TcpConnection connection = new TcpConnection();
			connection.connect("127.0.0.1", server.getLocalPort());
			try (Socket peer = server.accept()) {
				ByteBuffer stale = ByteBuffer.allocate(4);
				// The peer has sent nothing yet, so recv times out.
				assertThrows(TimeoutException.class, () -> connection.recv(stale));
				peer.getOutputStream().write(new byte[] { 1, 2, 3, 4 });
				assertThrows(ExecutionException.class, () -> connection.recv(ByteBuffer.allocate(4)));
				// The bytes that arrive later never reach the buffer of the read that timed out.
				assertEquals(0, stale.position());
			} finally {
				connection.close();
			}
		}
	}

	@Test
	void dbConnectionRefusesASecondConnect() throws Exception {
		DBConnection connection = new DBConnection();
		connection.connect("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
		try {
			// The connection stays open, and closing it in finally ends it even when the assertion
			// fails.
			assertThrows(AlreadyConnectedException.class, () -> connection.connect("jdbc:mariadb://127.0.0.1:3306/test", "root", ""));
		} finally {
			connection.close();
		}
	}
}
