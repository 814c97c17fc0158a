/*
 * Starts each sender engine (SMS, MMS, international and IMMS) through its own startEngine against
 * MariaDB and the gateway. It waits until every row has left the pending states, then checks each
 * row's RESULT, ERRCODE and whether SENTTIME is set. It also checks what the gateway recorded:
 * recipient, text, kind, department and file sizes. The last test covers MMS and IMMS rows refused
 * at authentication, and a server that never answers.
 */
package allelio.dbexe.sender;

import static allelio.dbexe.TestSupport.await;
import static allelio.dbexe.TestSupport.column;
import static allelio.dbexe.TestSupport.sent;
import static allelio.dbexe.TestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import allelio.dbexe.TestSupport;
import allelio.dbexe.common.Common;
import allelio.dbexe.common.Configure;
import stubs.Gateway;

/** Each sender engine, from its own startEngine, against MariaDB and the stand-in gateway. */
class SenderEnginesTest {

	/**
	 * Placeholders in order: KIND, CALLPHONE, COUNTRY, MSG, FKCONTENT, TEMPLATECODE.
	 */
	static final String INSERT = "INSERT INTO SUREData (KIND, USERCODE, REQNAME, REQPHONE, CALLNAME, CALLPHONE, COUNTRY, SUBJECT, MSG, FKCONTENT, TEMPLATECODE) VALUES (?, 'user1', 'sender', '0212345678', 'receiver', ?, ?, 'subject', ?, ?, ?)";

	@BeforeEach
	void setUp() throws Exception {
		TestSupport.configure(Configure.TYPE_MARIA);
	}

	static List<String> results() throws Exception {
		// SENTTIME IS NOT NULL shows as 1 or 0, so a sent row reads "Y/79/1".
		return column("SELECT CONCAT(RESULT, '/', ERRCODE, '/', SENTTIME IS NOT NULL) FROM SUREData ORDER BY SEQNO");
	}

	static void awaitSent(int rows) throws Exception {
		// A row is done once it is no longer at '0' or 'Y' without an error code. The count check
		// also makes sure that exactly the expected rows exist.
		await(() -> column("SELECT SEQNO FROM SUREData WHERE RESULT IN ('0', 'Y') AND (ERRCODE IS NULL OR ERRCODE = 0)").isEmpty()
				&& column("SELECT SEQNO FROM SUREData").size() == rows);
	}

	@Test
	void smsRowsGoOutOnOneConnectionAndAWrongNumberEndsN() throws Exception {
		// "123" has three digits, under the gateway's minimum of eight, so its row ends N/78 and
		// the gateway does not store it.
		for (String phone : new String[] { "01011112222", "01033334444", "123", "01055556666" }) {
			update(INSERT, "S", phone, null, "hello " + phone, null, null);
		}
		Path log = Path.of("log", Common.getNowTime("yyyyMMdd") + "_sms_send.log");
		// The log size before the run is remembered, so only this run's lines are read back below.
		long logged = Files.exists(log) ? Files.size(log) : 0;
		allelio.dbexe.sender.sms.Engine.getInstance().startEngine();
		try {
			awaitSent(4);
		} finally {
			allelio.dbexe.sender.sms.Engine.getInstance().close();
		}
		assertEquals(List.of("Y/79/1", "Y/79/1", "N/78/1", "Y/79/1"), results());
		String lines = Files.readString(log).substring((int) logged);
		// Rows 2 and 3 follow row 1 on the same connection as DONG packets, which are the 200-byte
		// follow-on packets in the gateway. Row 3 is logged as DONG SUCCESS even though the
		// gateway answered N. Row 4, after that row, opens with DAN again.
		assertEquals(List.of("DAN SUCCESS : : : SeqNo=1", "DONG SUCCESS : : : SeqNo=2", "DONG SUCCESS : : : SeqNo=3", "DAN SUCCESS : : : SeqNo=4"),
				lines.lines().filter(line -> line.contains("\tSEND ")).map(line -> line.replaceAll(".*\tSEND (.*SeqNo=\\d+).*", "$1")).toList());
		// Only three recipients, because the gateway keeps only the messages it accepts.
		assertEquals(List.of("01011112222", "01033334444", "01055556666"), sent().stream().map(m -> m.recipient).toList());
		assertEquals("hello 01033334444", sent().get(1).text);
	}

	@Test
	void mmsRowsGoOutWithTheirFileAndTemplateCodeIfAny(@TempDir Path dir) throws Exception {
		Path file = Files.write(dir.resolve("photo.jpg"), new byte[2048]);
		// FKCONTENT 1 in both MMS rows below ties them to this content row, and its one file is
		// 2048 bytes.
		update("INSERT INTO SUREContents (FILECNT, FILEPATH1) VALUES (1, ?)", file.toString());
		update(INSERT, "M", "01011112222", null, "picture", 1, "T01");
		update(INSERT, "M", "01033334444", null, "no template", 1, null);
		// With ALIMTALK on, a row's TEMPLATECODE is put before its text as #{T01}, while a row
		// without one is sent unchanged.
		Configure.ALIMTALK = true;
		allelio.dbexe.sender.mms.Engine.getInstance().startEngine();
		try {
			awaitSent(2);
		} finally {
			allelio.dbexe.sender.mms.Engine.getInstance().close();
		}
		assertEquals(List.of("Y/79/1", "Y/79/1"), results());
		// Sorted, because the two rows may reach the gateway in either order.
		assertEquals(List.of("#{T01} picture", "no template"), sent().stream().map(m -> m.text).sorted().toList());
		Gateway.Message message = sent().get(0);
		assertEquals("MMS", message.kind);
		assertEquals(List.of(2048), message.fileSizes);
	}

	@Test
	void internationalRowGoesOutWithItsCountry() throws Exception {
		update(INSERT, "I", "2025550123", "1", "hello abroad", null, null);
		allelio.dbexe.sender.intl.Engine.getInstance().startEngine();
		try {
			awaitSent(1);
		} finally {
			allelio.dbexe.sender.intl.Engine.getInstance().close();
		}
		assertEquals(List.of("Y/79/1"), results());
		assertEquals("INTL", sent().get(0).kind);
		assertEquals("hello abroad", sent().get(0).text);
	}

	@Test
	void immsRowGoesOutWithItsFileAndHexText(@TempDir Path dir) throws Exception {
		Path file = Files.write(dir.resolve("photo.png"), new byte[1000]);
		update("INSERT INTO SUREContents (FILECNT, FILEPATH1) VALUES (1, ?)", file.toString());
		update(INSERT, "L", "2025550123", "1", "안녕 café", 1, null);
		// IMMS_ENCODING "U" sends the text as hex UCS-2, which the gateway turns back into
		// characters, so Korean and accented text arrive unchanged.
		Configure.IMMS_ENCODING = "U";
		allelio.dbexe.sender.imms.Engine.getInstance().startEngine();
		try {
			awaitSent(1);
		} finally {
			allelio.dbexe.sender.imms.Engine.getInstance().close();
		}
		assertEquals(List.of("Y/79/1"), results());
		Gateway.Message message = sent().get(0);
		assertEquals("IMMS", message.kind);
		assertEquals("안녕 café", message.text);
		assertEquals(List.of(1000), message.fileSizes);
	}

	@Test
	void mmsAndImmsRowsRefusedOrUnansweredAtAuthEndNWithoutBeingSent() throws Exception {
		update(INSERT, "M", "01011112222", null, "refused", null, null);
		update(INSERT, "L", "2025550123", "1", "refused", null, null);
		// With no user code, the gateway refuses the MMS and IMMS authentication, so both rows end
		// N/-1 and nothing is sent.
		update("UPDATE SUREData SET USERCODE = NULL");
		allelio.dbexe.sender.mms.Engine.getInstance().startEngine();
		allelio.dbexe.sender.imms.Engine.getInstance().startEngine();
		try {
			awaitSent(2);
		} finally {
			allelio.dbexe.sender.mms.Engine.getInstance().close();
			allelio.dbexe.sender.imms.Engine.getInstance().close();
		}
		// Port 0 binds a free port, but this socket never accepts or answers, so authentication
		// gets no reply and the row also ends N/-1.
		try (ServerSocket silent = new ServerSocket(0)) {
			Configure.MMSDST_PORT = Configure.MMSDST_SUB_PORT = silent.getLocalPort();
			update(INSERT, "M", "01011112222", null, "unanswered", null, null);
			allelio.dbexe.sender.mms.Engine.getInstance().startEngine();
			try {
				awaitSent(3);
			} finally {
				allelio.dbexe.sender.mms.Engine.getInstance().close();
			}
		}
		assertEquals(List.of("N/-1/1", "N/-1/1", "N/-1/1"), results());
		assertTrue(sent().isEmpty());
	}
}
