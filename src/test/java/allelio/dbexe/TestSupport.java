package allelio.dbexe;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import allelio.dbexe.common.Configure;
import stubs.Gateway;

/**
 * Shared set-up of the tests: the stand-in gateway in-process, fresh tables from sql/, and the
 * settings of Configure.xml for this machine.
 */
public class TestSupport {

	/**
	 * The basedir property, or else the working directory, is where Configure.xml and the sql
	 * folder are read from.
	 */
	public static final Path BASEDIR = Path.of(System.getProperty("basedir", "."));
	/**
	 * The gateway is static, so it stays shared by every test class in the JVM and is never
	 * stopped here.
	 */
	public static Gateway gateway;

	/** Starts the stand-in on the library's ports, once, and forgets earlier messages. */
	public static Gateway gateway() throws Exception {
		// The gateway is created on the first call only, so its ports are bound once per JVM.
		// Later calls just clear the recorded messages.
		if (gateway == null) {
			// These ports match the ones configure sets below: 8080 for the SMS, INTL and result
			// destinations, 8083 for RESULT_INTL_PORT and 7744 for the MMS and IMMS destinations.
			gateway = Gateway.start(List.of(8080, 8083), List.of(7744));
		}
		// The list is cleared under its own lock, the same one sent() takes to copy it.
		synchronized (gateway.messages) {
			gateway.messages.clear();
		}
		return gateway;
	}

	/** The settings of the shipped Configure.xml, on MariaDB (6), MySQL's driver (2) or PostgreSQL (5), with fresh tables. */
	public static void configure(int dbType) throws Exception {
		gateway();
		// Configure's fields are static, so these values hold for every engine started afterwards,
		// until configure runs again.
		Configure.DB_TYPE = dbType;
		Configure.DB_HOST = "127.0.0.1";
		// PostgreSQL gets port 5432 and user postgres; any other type gets 3306 and root.
		Configure.DB_PORT = dbType == Configure.TYPE_PG ? 5432 : 3306;
		Configure.DB_USER = dbType == Configure.TYPE_PG ? "postgres" : "root";
		Configure.DB_PASSWORD = "";
		Configure.DB_DBNAME = "test";
		Configure.DB_DATA_TABLE = "SUREData";
		Configure.DB_SELECT_COUNT = 100;
		// Every destination is the loopback address, so all sends reach the in-process gateway.
		Configure.SMSDST_IP = Configure.SMSDST_SUB_IP = Configure.INTLDST_IP = Configure.RESULT_IP = "127.0.0.1";
		Configure.MMSDST_IP = Configure.MMSDST_SUB_IP = Configure.IMMSDST_IP = "127.0.0.1";
		Configure.SMSDST_PORT = Configure.SMSDST_SUB_PORT = Configure.INTLDST_PORT = Configure.RESULT_PORT = 8080;
		Configure.RESULT_INTL_PORT = 8083;
		Configure.MMSDST_PORT = Configure.MMSDST_SUB_PORT = Configure.IMMSDST_PORT = 7744;
		Configure.DEPTCODE = "DEPT01";
		Configure.ACTIVE_EXE = "1234";
		Configure.SEND_LIMIT_DATE = 1;
		Configure.SENDER_SLEEP_TIME = 200;
		Configure.ALIMTALK = false;
		Configure.ENCODE_FLAG = false;
		Configure.MULTI_ACCOUNT_SEND = false;
		Configure.RETRY = 3;
		Configure.SMS_PORT = 9101;
		Configure.MMS_PORT = 9102;
		Configure.INTL_PORT = 9103;
		Configure.IMMS_PORT = 9104;
		Configure.BATCH_PORT = 9100;
		Configure.SMS_LOG_DIR = Configure.MMS_LOG_DIR = Configure.INTL_LOG_DIR = Configure.IMMS_LOG_DIR = Configure.BATCH_LOG_DIR = "log";
		Configure.SMS_LOG_FLAG = Configure.MMS_LOG_FLAG = Configure.INTL_LOG_FLAG = Configure.IMMS_LOG_FLAG = Configure.BATCH_LOG_FLAG = true;
		Configure.SMS_LOG_TABLE = Configure.MMS_LOG_TABLE = Configure.INTL_LOG_TABLE = Configure.IMMS_LOG_TABLE = "SURELog";
		Configure.MMS_CONTENTS_TABLE = Configure.IMMS_CONTENTS_TABLE = "SUREContents";
		Configure.INTL_ENCODING = "0";
		Configure.IMMS_ENCODING = "";
		Configure.BATCH_CYCLE_TERM = 1;
		Configure.MONITOR_SMS_CHECK_CYCLE = 0;
		Configure.MONITOR_SMS_CALLPHONE1 = "";
		try (Connection db = db(); Statement st = db.createStatement()) {
			// The three tables are dropped before the script runs, so each test starts with empty
			// tables.
			st.execute("DROP TABLE IF EXISTS SUREData, SURELog, SUREContents");
			String file = dbType == Configure.TYPE_PG ? "postgresql.sql" : "mariadb.sql";
			// "--" comments are stripped to the end of the line first, so a semicolon inside a
			// comment does not split a statement. Blank pieces, such as the one after the last
			// semicolon, are skipped.
			for (String sql : Files.readString(BASEDIR.resolve("sql").resolve(file)).replaceAll("--[^\n]*", "").split(";")) {
				if (!sql.isBlank()) st.execute(sql);
			}
		}
	}

	public static Connection db() throws Exception {
		// The URL is fixed and depends on DB_TYPE alone; every type other than PostgreSQL, the
		// MySQL driver type included, goes through the MariaDB URL.
		if (Configure.DB_TYPE == Configure.TYPE_PG) {
			return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
		}
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
	}

	/** Runs an INSERT or UPDATE with parameters. */
	public static void update(String sql, Object... params) throws Exception {
		try (Connection db = db(); PreparedStatement st = db.prepareStatement(sql)) {
			// Parameters are bound 1-based in the order given, so params[0] fills the first "?".
			for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
			st.executeUpdate();
		}
	}

	/** The first column of every row, as text. */
	public static List<String> column(String sql, Object... params) throws Exception {
		List<String> values = new ArrayList<>();
		try (Connection db = db(); PreparedStatement st = db.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
			// Each row adds the first column as text; an SQL NULL adds a null entry.
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) values.add(rs.getString(1));
			}
		}
		return values;
	}

	/** Waits up to 20 seconds for the condition. */
	public static void await(Callable<Boolean> condition) throws Exception {
		// The condition is polled every 100 ms. Past the 20-second deadline the assertion fails
		// with "timed out", and an exception from the condition ends the wait at once.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(100);
		}
	}

	/** The messages the stand-in accepted, in order. */
	public static List<Gateway.Message> sent() {
		synchronized (gateway.messages) {
			// A copy is returned, so the caller can go through it while the gateway keeps
			// recording messages.
			return new ArrayList<>(gateway.messages);
		}
	}
}
