/*
 * Tests the rules shared by the sender engines, starting all chosen kinds through SenderEngine or
 * one engine on its own. The rules cover RSA-encrypted columns, multi-account sending by
 * department, rows whose SEQNO or REQTIME cannot be read, refusing to start when the monitor port
 * is taken, SEND_LIMIT_DATE, and other databases. run maps kind letters to ACTIVE_EXE digits,
 * starts the senders and waits until the given number of rows carry a result.
 */
package allelio.dbexe.sender;

import static allelio.dbexe.TestSupport.await;
import static allelio.dbexe.TestSupport.column;
import static allelio.dbexe.TestSupport.sent;
import static allelio.dbexe.TestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import allelio.dbexe.TestSupport;
import allelio.dbexe.common.Common;
import allelio.dbexe.common.Configure;
import allelio.dbexe.common.SUREMonitor;
import allelio.dbexe.common.decode.DecodeRSATest;

/** The rules the senders rest on, through the SMS and international engines. */
class SenderRulesTest {

	/**
	 * Placeholders in order: KIND, DEPTCODE, CALLPHONE, MSG, REQTIME.
	 */
	static final String INSERT = "INSERT INTO SUREData (KIND, USERCODE, DEPTCODE, REQPHONE, CALLPHONE, COUNTRY, MSG, REQTIME) VALUES (?, 'user1', ?, '0212345678', ?, '1', ?, ?)";
	/**
	 * An all-zero REQTIME, used for rows meant to go out at once.
	 */
	static final String NOW = "00000000000000";

	/** Runs the senders of the kinds (S, M, I, L) until that many rows have their result. */
	static void run(String kinds, int rows) throws Exception {
		// For example, "SMIL" becomes "1234" and "S" becomes "1".
		Configure.ACTIVE_EXE = kinds.replace('S', '1').replace('M', '2').replace('I', '3').replace('L', '4');
		SenderEngine.getInstance().startSender();
		try {
			// Only rows that have left '0' with a nonzero error code count, so the wait ends once
			// that many rows have an outcome.
			await(() -> column("SELECT SEQNO FROM SUREData WHERE RESULT <> '0' AND ERRCODE <> 0").size() == rows);
		} finally {
			SenderEngine.getInstance().closeSender();
		}
	}

	@Test
	void encryptedMessageAndNumberAreSentDecoded() throws Exception {
		TestSupport.configure(Configure.TYPE_MARIA);
		Configure.ENCODE_FLAG = true;
		Configure.ENCODE_TYPE = Configure.ENCODE_TYPE_RSA;
		Configure.ENCODE_COLUMN = Configure.ENCODE_MSG + Configure.ENCODE_CALLPHONE;
		Configure.DECODE_KEY = DecodeRSATest.decodeKey();
		// Both CALLPHONE and MSG are stored as ciphertext, and the gateway must receive the
		// decrypted values.
		update(INSERT, "S", null, DecodeRSATest.encrypt("01011112222"), DecodeRSATest.encrypt("비밀 message"), NOW);
		run("S", 1);
		assertEquals("01011112222", sent().get(0).recipient);
		assertEquals("비밀 message", sent().get(0).text);
	}

	@ParameterizedTest
	@ValueSource(ints = { Configure.TYPE_MARIA, Configure.TYPE_PG })
	void multiAccountSendsEachRowOfItsKindWithItsOwnDepartment(int dbType) throws Exception {
		TestSupport.configure(dbType);
		Configure.MULTI_ACCOUNT_SEND = true;
		String old = Common.getAddTime(Common.getNowTime("yyyyMMddHHmmss"), -86400 * 3);
		for (String kind : new String[] { "S", "M", "I", "L" }) {
			// Each kind also gets a D9 row with a REQTIME three days old, and that row is expected
			// to stay at '0'.
			update(INSERT, kind, "D9", "01011112222", "expired", old);
			// The SMS rows of one connection go out under the department of its first row.
			for (String dept : kind.equals("S") ? new String[] { "D1" } : new String[] { "D1", "D2", "D1" }) {
				update(INSERT, kind, dept, "01011112222", dept, NOW);
			}
		}
		run("SMIL", 10);
		assertEquals(List.of("0", "0", "0", "0"), column("SELECT RESULT FROM SUREData WHERE MSG = 'expired'"));
		assertEquals(10, sent().size());
		// Each row's MSG equals its department, so matching the two lists proves every message
		// carried its own row's department.
		assertEquals(sent().stream().map(m -> m.text).toList(), sent().stream().map(m -> m.deptCode).toList());
		if (dbType == Configure.TYPE_MARIA) {
			// On MariaDB the international rows arrive in the order D1, D1, D2.
			assertEquals(List.of("D1", "D1", "D2"), sent().stream().filter(m -> m.kind.equals("INTL")).map(m -> m.deptCode).toList());
		}
	}

	@Test
	void rowWhoseSeqnoOrReqtimeCannotBeReadEndsN75() throws Exception {
		TestSupport.configure(Configure.TYPE_MARIA);
		// A REQTIME of "9" is too short to read as a time.
		update(INSERT, "S", null, "01011112222", "short time", "9");
		// 3000000000 is larger than 2147483647, so the SEQNO does not fit an int, and like the row
		// above it ends N/75 without being sent.
		update("INSERT INTO SUREData (SEQNO, KIND, USERCODE, CALLPHONE, MSG) VALUES (3000000000, 'S', 'user1', '01011112222', 'big seqno')");
		run("S", 2);
		assertEquals(List.of("N/75", "N/75"), column("SELECT CONCAT(RESULT, '/', ERRCODE) FROM SUREData ORDER BY SEQNO"));
		assertEquals(0, sent().size());
	}

	@Test
	void secondSenderOnTheSameMonitorPortDoesNotStart() throws Exception {
		TestSupport.configure(Configure.TYPE_MARIA);
		update(INSERT, "S", null, "01011112222", "hello", NOW);
		// The SMS monitor port is taken first, so the engine below must not start and its row
		// stays '0'.
		SUREMonitor running = new SUREMonitor(Configure.SMS_PORT);
		running.monitoring();
		try {
			allelio.dbexe.sender.sms.Engine.getInstance().startEngine();
			assertFalse(allelio.dbexe.sender.sms.Engine.getInstance().isAlive());
			allelio.dbexe.sender.sms.Engine.getInstance().close();
		} finally {
			running.close();
		}
		assertEquals(List.of("0"), column("SELECT RESULT FROM SUREData"));
	}

	@ParameterizedTest
	@CsvSource({ "6, S", "5, S", "5, M", "5, I", "5, L" })
	void sendLimitDateLeavesOlderRowsUnsent(int dbType, String kind) throws Exception {
		TestSupport.configure(dbType);
		// With a limit of two days, the row whose REQTIME is three days old stays '0' and the
		// one-day-old row is sent. The third row has no REQTIME but an INTIME three days old, and
		// it stays unsent too.
		Configure.SEND_LIMIT_DATE = 2;
		String now = Common.getNowTime("yyyyMMddHHmmss");
		update(INSERT, kind, null, "01011112222", "old", Common.getAddTime(now, -86400 * 3));
		update(INSERT, kind, null, "01011112222", "recent", Common.getAddTime(now, -86400));
		update("INSERT INTO SUREData (KIND, USERCODE, CALLPHONE, MSG, INTIME) VALUES (?, 'user1', '01011112222', 'old now', ?)", kind, Common.getAddTime(now, -86400 * 3));
		run(kind, 1);
		assertEquals(List.of("0", "Y", "0"), column("SELECT RESULT FROM SUREData ORDER BY SEQNO"));
	}

	@ParameterizedTest
	@ValueSource(ints = { Configure.TYPE_PG, Configure.TYPE_MySQL })
	void smsSenderRunsOnPostgreSqlAndThroughTheMySqlDriver(int dbType) throws Exception {
		TestSupport.configure(dbType);
		update(INSERT, "S", null, "01011112222", "hello", NOW);
		update(INSERT, "S", null, "01033334444", "hello", NOW);
		run("S", 2);
		assertEquals(List.of("Y/79", "Y/79"), column("SELECT CONCAT(RESULT, '/', ERRCODE) FROM SUREData ORDER BY SEQNO"));
	}
}
