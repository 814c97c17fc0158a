/*
 * Checks Main.start and Main.close against a Configure.xml copied from the shipped one into the
 * working directory. setUp first applies TestSupport's MariaDB settings, recreates the tables and
 * starts the in-process gateway. tearDown deletes the copied file, so each test begins with no
 * Configure.xml in place.
 */
package allelio.dbexe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import allelio.dbexe.common.Configure;

class MainTest {

	@BeforeEach
	void setUp() throws Exception {
		TestSupport.configure(Configure.TYPE_MARIA);
	}

	@AfterEach
	void tearDown() throws Exception {
		Files.deleteIfExists(Path.of("Configure.xml"));
	}

	/** The shipped Configure.xml, with the given EXE and department code. */
	static void writeConfigure(String exe) throws Exception {
		String xml = Files.readString(TestSupport.BASEDIR.resolve("Configure.xml"));
		// The replacements work only when the shipped file holds exactly "<EXE>0</EXE>" and
		// "<DEPTCODE>DEPT01</DEPTCODE>". Otherwise the copy is unchanged and the DEPTCODE
		// assertion fails.
		Files.writeString(Path.of("Configure.xml"), xml.replace("<EXE>0</EXE>", "<EXE>" + exe + "</EXE>").replace("<DEPTCODE>DEPT01</DEPTCODE>", "<DEPTCODE>MAIN</DEPTCODE>"));
	}

	@Test
	void startReadsConfigureXmlAndZeroStartsEveryModule() throws Exception {
		writeConfigure("0");
		try {
			Main.start();
			assertEquals("MAIN", Configure.DEPTCODE);
			// Main.start replaces "0" with the four module codes in a row, which must read "1234".
			assertEquals("1234", Configure.ACTIVE_EXE);
			assertTrue(allelio.dbexe.sender.sms.Engine.getInstance().isAlive());
			assertTrue(allelio.dbexe.sender.mms.Engine.getInstance().isAlive());
			assertTrue(allelio.dbexe.sender.intl.Engine.getInstance().isAlive());
			assertTrue(allelio.dbexe.sender.imms.Engine.getInstance().isAlive());
			assertTrue(allelio.dbexe.receiver.sms.Engine.getInstance().isAlive());
			assertTrue(allelio.dbexe.receiver.mms.Engine.getInstance().isAlive());
			assertTrue(allelio.dbexe.receiver.intl.Engine.getInstance().isAlive());
			assertTrue(allelio.dbexe.batch.Engine.getInstance().isAlive());
		} finally {
			// Closing in finally frees the engines even when an assertion fails, so the next test
			// can start them again.
			Main.close();
		}
	}

	@Test
	void oneModuleStartsAndClosesAloneAndAMissingConfigureStopsTheStart() throws Exception {
		// No Configure.xml exists yet, so Configure.load throws an IOException before any engine
		// starts.
		assertThrows(IOException.class, Main::start);
		// "1" is the SMS code alone, so the SMS sender and receiver run while the MMS sender and
		// the INTL receiver stay down.
		writeConfigure("1");
		Main.start();
		assertTrue(allelio.dbexe.sender.sms.Engine.getInstance().isAlive());
		assertTrue(allelio.dbexe.receiver.sms.Engine.getInstance().isAlive());
		assertFalse(allelio.dbexe.sender.mms.Engine.getInstance().isAlive());
		assertFalse(allelio.dbexe.receiver.intl.Engine.getInstance().isAlive());
		Main.close();
	}
}
