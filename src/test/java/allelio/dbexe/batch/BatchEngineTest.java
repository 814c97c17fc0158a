/*
 * Runs one pass of the batch engine over seven SUREData rows and checks what happens to each one
 * by its RESULT, REQTIME, SENTTIME and RETRY. The pass also restarts the SMS sender and receiver
 * engines and sends one monitor SMS for each restart. Every engine is closed in finally, so a
 * timed-out wait leaves no engine threads running.
 */
package allelio.dbexe.batch;

import static allelio.dbexe.TestSupport.await;
import static allelio.dbexe.TestSupport.column;
import static allelio.dbexe.TestSupport.sent;
import static allelio.dbexe.TestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import allelio.dbexe.TestSupport;
import allelio.dbexe.common.Common;
import allelio.dbexe.common.Configure;

class BatchEngineTest {

	static final String INSERT = "INSERT INTO SUREData (SEQNO, KIND, RESULT, REQTIME, SENTTIME, RETRY, USERCODE, CALLPHONE, MSG) VALUES (?, ?, ?, ?, ?, ?, 'user1', '01011112222', 'hello')";

	@Test
	void onePassReleasesRetriesMovesAndRestartsDeadEngines() throws Exception {
		TestSupport.configure(Configure.TYPE_MARIA);
		// With ACTIVE_EXE "1", the restarts expected below are those of the SMS sender and the SMS
		// receiver.
		Configure.ACTIVE_EXE = "1";
		Configure.MONITOR_SMS_USERCODE = "monitor";
		Configure.MONITOR_SMS_CALLPHONE1 = "01099998888";
		// @name@ is replaced with the name of the restarted engine, which gives "SMS Sender
		// restarted".
		Configure.MONITOR_SMS_MESSAGE = "@name@ restarted";
		String now = Common.getNowTime("yyyyMMddHHmmss");
		update(INSERT, 1, "M", "R", Common.getAddTime(now, -3600), null, 0);
		update(INSERT, 2, "M", "R", Common.getAddTime(now, -86400 * 2), null, 0);
		update(INSERT, 3, "M", "Y", "00000000000000", Common.getAddTime(now, -86400 * 4), 0);
		update(INSERT, 4, "M", "Y", "00000000000000", Common.getAddTime(now, -3600), 0);
		update(INSERT, 5, "S", "O", "00000000000000", now, 0);
		update(INSERT, 6, "M", "N", "00000000000000", now, 0);
		update(INSERT, 7, "M", "N", "00000000000000", now, 4);

		Engine.getInstance().startEngine();
		try {
			// The pass is taken as finished once both monitor messages have gone out and one row
			// has reached SURELog.
			await(() -> sent().size() == 2);
			await(() -> column("SELECT SEQNO FROM SURELog").size() == 1);
		} finally {
			Engine.getInstance().close();
			allelio.dbexe.sender.sms.Engine.getInstance().close();
			allelio.dbexe.receiver.sms.Engine.getInstance().close();
		}
		// Row 1 (R, an hour old) goes back to 0, and row 2 (R, two days old) stays R. Row 3 (Y,
		// sent four days ago) becomes 6, and row 4 (Y, sent an hour ago) stays Y. Row 6 (N, retry
		// 0) is queued again as 0 with retry 1, and row 7 (N, retry 4) stays N.
		assertEquals(List.of("1/0/0", "2/R/0", "3/6/0", "4/Y/0", "6/0/1", "7/N/4"), column("SELECT CONCAT(SEQNO, '/', RESULT, '/', RETRY) FROM SUREData ORDER BY SEQNO"));
		// Row 5, the finished SMS row with RESULT 'O', leaves SUREData for SURELog.
		assertEquals(List.of("5"), column("SELECT SEQNO FROM SURELog"));
		assertEquals(List.of("SMS Sender restarted", "SMS Receiver restarted"), sent().stream().map(m -> m.text).toList());
		assertEquals(List.of("01099998888", "01099998888"), sent().stream().map(m -> m.recipient).toList());
	}
}
