/*
 * How a caller uses com.allelio.api: subclass each API, hand in report(), send with sendMain and
 * fetch the delivery reports with recvReport. With the built classes on the class path:
 *
 *   java -Djdk.net.hosts.file=stubs/hosts -cp target/classes examples/ApiExample.java [usercode] [phone] [international phone]
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.allelio.api.imms.SureIMMSAPI;
import com.allelio.api.ims.SureIMSAPI;
import com.allelio.api.mms.SureMMSAPI;
import com.allelio.api.sms.SureSMSAPI;
import com.allelio.net.imms.SureIMMSDeliveryReport;
import com.allelio.net.ims.SureIMSDeliveryReport;
import com.allelio.net.mms.SureMMSDeliveryReport;
import com.allelio.net.sms.SureSMSDeliveryReport;

public class ApiExample {

	public static void main(String[] args) throws Exception {
		// Each argument is positional and optional; a missing one falls back to the sample value,
		// so the example runs with no arguments at all.
		String user = args.length > 0 ? args[0] : "example";
		String phone = args.length > 1 ? args[1] : "01012345678";
		String intlPhone = args.length > 2 ? args[2] : "2025550123";
		// The sender number is cut below into a 2, 4 and rest split, so "0212345678" gives "02",
		// "1234" and "5678". today is the yyyyMMdd day handed to every recvReport call.
		String dept = "DEPT01", sender = "0212345678", today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// A 1024-byte file of zeros serves as the picture for both MMS sends and the IMMS send,
		// and is deleted once the reports are fetched.
		Path picture = Files.write(Files.createTempFile("example", ".jpg"), new byte[1024]);

		// Each anonymous subclass supplies report, which recvReport calls with the delivery
		// reports of its service; here each one just prints the report.
		SureSMSAPI sms = new SureSMSAPI() {
			public void report(SureSMSDeliveryReport dr) { System.out.println("SMS  " + dr); }
		};
		SureIMSAPI ims = new SureIMSAPI() {
			public void report(SureIMSDeliveryReport dr) { System.out.println("IMS  " + dr); }
		};
		SureMMSAPI mms = new SureMMSAPI() {
			public void report(SureMMSDeliveryReport dr) { System.out.println("MMS  " + dr); }
		};
		SureIMMSAPI imms = new SureIMMSAPI() {
			public void report(SureIMMSDeliveryReport dr) { System.out.println("IMMS " + dr); }
		};

		// The local number is cut at fixed places, so "01012345678" gives "010", "1234" and
		// "5678". The first argument of each sendMain differs per message, from 1 to 5.
		System.out.println("SMS  " + sms.sendMain(1, user, dept, "name", phone.substring(0, 3), phone.substring(3, 7), phone.substring(7),
				"receiver", sender.substring(0, 2), sender.substring(2, 6), sender.substring(6), "Hello by SMS", "00000000", "000000"));
		// Unlike the SMS call, the international number goes whole, not cut into parts.
		System.out.println("IMS  " + ims.sendMain(2, user, dept, "name", "1", intlPhone, "receiver", sender.substring(0, 2), sender.substring(2, 6),
				sender.substring(6), "Hello abroad", "00000000", "000000", "U"));
		// The MMS goes twice, first with the file path and empty strings in the two last slots,
		// then with the file's bytes and nulls in those slots.
		System.out.println("MMS  " + mms.sendMain(3, user, dept, phone, sender, "00000000000000", "Photo", "Hello by MMS", picture.toString(), "", ""));
		System.out.println("MMS  " + mms.sendMain(4, user, dept, phone, sender, "00000000000000", "Photo", "Hello by MMS", Files.readAllBytes(picture), null, null));
		System.out.println("IMMS " + imms.sendMain(5, user, dept, "1", intlPhone, sender, "00000000000000", "Photo", "Hello abroad by IMMS",
				picture.toString(), "", "", "U"));

		// Reports are asked for only after all five sends.
		sms.recvReport(today, user, dept);
		ims.recvReport(today, user, dept);
		// MMS and IMMS reports come on one request, so the MMS call takes them all.
		mms.recvReport(today, user, dept);
		imms.recvReport(today, user, dept);
		Files.delete(picture);
	}
}
