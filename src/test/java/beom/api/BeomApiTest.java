package beom.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beom.api.connect.AlreadyConnectedException;
import beom.api.connect.db.DBConnection;
import beom.api.fileio.FileIO;

class BeomApiTest {

	@Test
	void fileReadsBackALineLongerThanItsBuffer(@TempDir Path dir) throws Exception {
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
		assertEquals(longLine.length() + 2 + 8, Files.size(dir.resolve("a.log")));
	}

	@Test
	void dbConnectionRefusesASecondConnect() throws Exception {
		DBConnection connection = new DBConnection();
		connection.connect("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
		try {
			assertThrows(AlreadyConnectedException.class, () -> connection.connect("jdbc:mariadb://127.0.0.1:3306/test", "root", ""));
		} finally {
			connection.close();
		}
	}
}
