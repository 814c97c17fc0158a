package allelio.dbexe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import allelio.dbexe.common.Configure;

class MainTest {

	@Test
	void startReadsConfigureXmlAndZeroStartsEveryModule() throws Exception {
		TestSupport.configure(Configure.TYPE_MARIA);
		String xml = Files.readString(TestSupport.BASEDIR.resolve("Configure.xml"));
		Files.writeString(Path.of("Configure.xml"), xml.replace("<DEPTCODE>DEPT01</DEPTCODE>", "<DEPTCODE>MAIN</DEPTCODE>"));
		try {
			Main.start();
			assertEquals("MAIN", Configure.DEPTCODE);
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
			Main.close();
			Files.delete(Path.of("Configure.xml"));
		}
	}
}
