/*
 * For the SMS, MMS and international kinds, inserts three rows and runs that kind's sender until
 * all three are at RESULT 'Y' with ERRCODE 79, then closes it. It then runs the matching receiver
 * until no row is left at 'Y'. Every row must end as 'O' with error code 0 and a RECVTIME of
 * today. Two rows belong to user1 and one to user2, so the receiver has to fetch reports for more
 * than one user code.
 */
package allelio.dbexe.receiver;

import static allelio.dbexe.TestSupport.await;
import static allelio.dbexe.TestSupport.column;
import static allelio.dbexe.TestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import allelio.dbexe.TestSupport;
import allelio.dbexe.common.Configure;
import allelio.dbexe.common.Common;

/** Rows sent earlier by their sender get their delivery reports from each receiver engine. */
class ReceiverEnginesTest {

	@BeforeEach
	void setUp() throws Exception {
		TestSupport.configure(Configure.TYPE_MARIA);
	}

	/**
	 * Like Runnable but allowed to throw, because startEngine declares checked exceptions.
	 */
	interface Start { void run() throws Exception; }

	static void sendThenReceive(String kind, Start startSender, Runnable closeSender, Start startReceiver, Runnable closeReceiver) throws Exception {
		for (String user : new String[] { "user1", "user1", "user2" }) {
			update("INSERT INTO SUREData (KIND, USERCODE, REQPHONE, CALLPHONE, COUNTRY, MSG) VALUES (?, ?, '0212345678', '01011112222', '82', 'hello')", kind, user);
		}
		startSender.run();
		try {
			// 79 is the code a row has once the gateway has taken it and its report is still owed.
			await(() -> column("SELECT SEQNO FROM SUREData WHERE RESULT = 'Y' AND ERRCODE = 79").size() == 3);
		} finally {
			// The sender is closed before the receiver starts, so from then on only the receiver
			// changes the rows.
			closeSender.run();
		}
		startReceiver.run();
		try {
			await(() -> column("SELECT SEQNO FROM SUREData WHERE RESULT = 'Y'").isEmpty());
		} finally {
			closeReceiver.run();
		}
		String today = Common.getNowTime("yyyyMMdd");
		// LEFT(RECVTIME, 8) keeps only the day, so the time of the report does not matter.
		assertEquals(List.of("O/0/" + today, "O/0/" + today, "O/0/" + today), column("SELECT CONCAT(RESULT, '/', ERRCODE, '/', LEFT(RECVTIME, 8)) FROM SUREData ORDER BY SEQNO"));
	}

	@Test
	void smsReceiverWritesReports() throws Exception {
		sendThenReceive("S",
				() -> allelio.dbexe.sender.sms.Engine.getInstance().startEngine(), () -> allelio.dbexe.sender.sms.Engine.getInstance().close(),
				() -> allelio.dbexe.receiver.sms.Engine.getInstance().startEngine(), () -> allelio.dbexe.receiver.sms.Engine.getInstance().close());
	}

	@Test
	void mmsReceiverWritesReports() throws Exception {
		sendThenReceive("M",
				() -> allelio.dbexe.sender.mms.Engine.getInstance().startEngine(), () -> allelio.dbexe.sender.mms.Engine.getInstance().close(),
				() -> allelio.dbexe.receiver.mms.Engine.getInstance().startEngine(), () -> allelio.dbexe.receiver.mms.Engine.getInstance().close());
	}

	@Test
	void internationalReceiverWritesReports() throws Exception {
		sendThenReceive("I",
				() -> allelio.dbexe.sender.intl.Engine.getInstance().startEngine(), () -> allelio.dbexe.sender.intl.Engine.getInstance().close(),
				() -> allelio.dbexe.receiver.intl.Engine.getInstance().startEngine(), () -> allelio.dbexe.receiver.intl.Engine.getInstance().close());
	}
}
