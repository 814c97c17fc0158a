/*
 * Drives the SMS, international, MMS and IMMS API classes against the gateway that
 * TestSupport.gateway() provides before each test. Each send must return status "O". recvReport
 * for today and the user then hands one report per sent message to the overridden report method,
 * which records the member number. The last two tests cover the error statuses a caller sees and
 * SMS acknowledgements that fail.
 */
package com.allelio.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.allelio.api.imms.SureIMMSAPI;
import com.allelio.api.ims.SureIMSAPI;
import com.allelio.api.mms.SureMMSAPI;
import com.allelio.api.sms.SureSMSAPI;
import com.allelio.net.DeliveryReport;
import com.allelio.net.imms.SureIMMSDeliveryReport;
import com.allelio.net.ims.SureIMSDeliveryReport;
import com.allelio.net.mms.SureMMSDeliveryReport;
import com.allelio.net.sms.SureSMSConnection;
import com.allelio.net.sms.SureSMSDeliveryReport;

import allelio.dbexe.TestSupport;
import allelio.dbexe.common.Common;

/** The four API classes through the stand-in, reached by their fixed host names (stubs/hosts). */
class ApiTest {

	/**
	 * Member numbers in the order their reports arrive.
	 */
	final List<Integer> reported = new ArrayList<>();
	/**
	 * Reports are requested by day, so the request must name the day the gateway stamped on the
	 * message.
	 */
	final String today = Common.getNowTime("yyyyMMdd");

	@BeforeEach
	void setUp() throws Exception {
		TestSupport.gateway();
	}

	void report(DeliveryReport dr) {
		// Every report in these tests must carry result 'O'.
		assertEquals("O", dr.getResult());
		reported.add(dr.getMember());
	}

	SureSMSAPI sms() {
		return new SureSMSAPI() { public void report(SureSMSDeliveryReport dr) { ApiTest.this.report(dr); } };
	}

	SureMMSAPI mms() {
		return new SureMMSAPI() { public void report(SureMMSDeliveryReport dr) { ApiTest.this.report(dr); } };
	}

	@Test
	void smsSendsAndReports() {
		SureSMSAPI api = sms();
		// 11 is the member number that must come back in the report.
		assertEquals("O", api.sendMain(11, "api", "DEPT01", "name", "010", "1111", "2222", "rname", "02", "1234", "5678", "hello", "00000000", "000000").getStatus());
		api.recvReport(today, "api", "DEPT01");
		assertEquals(List.of(11), reported);
	}

	@Test
	void imsSendsAndReports() {
		SureIMSAPI api = new SureIMSAPI() { public void report(SureIMSDeliveryReport dr) { ApiTest.this.report(dr); } };
		assertEquals("O", api.sendMain(21, "api", "DEPT01", "name", "1", "2025550123", "rname", "02", "1234", "5678", "hello", "00000000", "000000", "U").getStatus());
		api.recvReport(today, "api", "DEPT01");
		assertEquals(List.of(21), reported);
	}

	@Test
	void mmsSendsFilesByPathAndByBytesAndReports(@TempDir Path dir) throws Exception {
		Path file = Files.write(dir.resolve("photo.jpg"), new byte[500]);
		SureMMSAPI api = mms();
		assertEquals("O", api.sendMain(31, "api", "DEPT01", "01011112222", "0212345678", "00000000000000", "subject", "hello", file.toString(), "", "").getStatus());
		// The same send with the file given as 300 bytes instead of a path, and the gateway
		// records sizes 500 and 300.
		assertEquals("O", api.sendMain(32, "api", "DEPT01", "01011112222", "0212345678", "00000000000000", "subject", "hello", new byte[300], null, null).getStatus());
		assertEquals(List.of(List.of(500), List.of(300)), TestSupport.sent().stream().map(m -> m.fileSizes).toList());
		api.recvReport(today, "api", "DEPT01");
		assertEquals(List.of(31, 32), reported);
	}

	@Test
	void immsSendsAndReports(@TempDir Path dir) throws Exception {
		Path file = Files.write(dir.resolve("photo.png"), new byte[500]);
		SureIMMSAPI api = new SureIMMSAPI() { public void report(SureIMMSDeliveryReport dr) { ApiTest.this.report(dr); } };
		assertEquals("O", api.sendMain(41, "api", "DEPT01", "1", "2025550123", "0212345678", "00000000000000", "subject", "hello", file.toString(), "", "", "U").getStatus());
		api.recvReport(today, "api", "DEPT01");
		assertEquals(List.of(41), reported);
	}

	@Test
	void errorsCallersSee() throws Exception {
		// The recipient 010, 12 and "" has five digits, under the eight the gateway needs, so the
		// status is "N".
		assertEquals("N", sms().sendMain(12, "api", "DEPT01", "name", "010", "12", "", "rname", "02", "1234", "5678", "hello", "00000000", "000000").getStatus());
		// An empty user code is refused at authentication, which the caller sees as "-1".
		assertEquals("-1", mms().sendMain(33, "", "DEPT01", "01011112222", "0212345678", "00000000000000", "subject", "hello", "", "", "").getStatus());
		// With the gateway closed, the next send cannot connect and returns "-1". The field is
		// then cleared and gateway() called again, so later tests have a listening gateway.
		TestSupport.gateway.close();
		try {
			assertEquals("-1", sms().sendMain(13, "api", "DEPT01", "name", "010", "1111", "2222", "rname", "02", "1234", "5678", "hello", "00000000", "000000").getStatus());
		} finally {
			TestSupport.gateway = null;
			TestSupport.gateway();
		}
	}

	@Test
	void smsAcksThatTimeOutOrAreInterruptedRaiseIOException() throws Exception {
		// The socket accepts connections but never replies, so ackDongbo runs out of time and
		// throws IOException.
		try (ServerSocket silent = new ServerSocket(0)) {
			SureSMSConnection dongbo = new SureSMSConnection("U", "E"), first = new SureSMSConnection("U", "E");
			dongbo.connect("127.0.0.1", silent.getLocalPort());
			first.connect("127.0.0.1", silent.getLocalPort());
			assertThrows(IOException.class, dongbo::ackDongbo);
			// The interrupt flag is set first, so the wait in ackMsg is interrupted, and that too
			// surfaces as IOException.
			Thread.currentThread().interrupt();
			assertThrows(IOException.class, first::ackMsg);
			dongbo.close();
			first.close();
		}
	}
}
