/*
 * Holds the program's configuration as mutable static fields with built-in defaults, which load()
 * fills in. load() parses Configure.xml with SAX, and ConfigureParser assigns each recognised
 * element's trimmed text to the matching field. Fields whose tags are absent keep their defaults.
 * Code that reads these fields sees the defaults until load() has run, and a load that fails
 * part-way leaves the fields assigned before the failure already changed.
 */
package allelio.dbexe.common;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class Configure {
	
	public static final String VERSION = "4.2.5";
	
	/**
	 * Service codes as strings; they match the values 1 to 4 listed for ACTIVE_EXE below.
	 */
	public static final String SMS_EXE = "1";
	public static final String MMS_EXE = "2";
	public static final String INTL_EXE = "3";
	public static final String IMMS_EXE = "4";
	
	/**
	 * Database kind codes matching the values ConfigureParser reads into DB_TYPE; DB_TYPE's
	 * default of 0 matches none of them.
	 */
	public static final int TYPE_MSSQL = 1;
	public static final int TYPE_MySQL = 2;
	public static final int TYPE_ORACLE = 3;
	public static final int TYPE_TIBERO = 4;
	public static final int TYPE_PG = 5;
	public static final int TYPE_MARIA = 6;
	
	public static final String ENCODE_MSG = "1";
	public static final String ENCODE_CALLPHONE = "2";
	
	public static final String ENCODE_TYPE_RSA = "1";
	
	/**
	 * A relative name, so load() resolves it against the process's working directory.
	 */
	private static final String FILE_NAME = "Configure.xml";
		
	public static int DB_TYPE = 0;	// 1 : MS-SQL, 2 : MySQL, 3 : ORACLE, 4 : TIBERO, 5 : POSTGRESQL, 6 : MARIA
	public static String DB_HOST = "";
	public static String DB_HOST_RAC = "";
	public static String ORACLE_RAC_FLAG = "";
	/**
	 * ConfigureParser stores ON only when the file says Y in either case, and OFF for any other
	 * text; the field stays empty if the tag is absent.
	 */
	public static String ORACLE_RAC_LB_FLAG = "";  // ORACLE RAC 사용 접속 Load Balancing flag (ON / OFF)
	public static int DB_PORT = 0;
 	public static String DB_USER = "";
 	public static String DB_PASSWORD = "";
 	public static String DB_DBNAME = "";
 	public static String DB_DATA_TABLE = "";
 	/**
 	 * ConfigureParser clamps the file value into 100 to 500, so 50 becomes 100 and 800 becomes
 	 * 500.
 	 */
 	public static int DB_SELECT_COUNT = 100;
	/**
	 * Read from BATCH_INFO, not DB_INFO, and clamped into 3 to 10: 1 becomes 3, 20 becomes 10.
	 */
	public static int RETRY = 3;
 	
	public static String SMSDST_IP = "";
	public static int SMSDST_PORT = 0;
	public static String SMSDST_SUB_IP = "";
	public static int SMSDST_SUB_PORT = 0;
	
	public static String MMSDST_IP = "";
	public static int MMSDST_PORT = 0;
	public static String MMSDST_SUB_IP = "";
	public static int MMSDST_SUB_PORT = 0;
	
	public static String INTLDST_IP = "";
	public static int INTLDST_PORT = 0;
	
	public static String IMMSDST_IP = "";
	public static int IMMSDST_PORT = 0;
	
	public static String RESULT_IP = "";
	public static int RESULT_PORT = 0;
	public static int RESULT_INTL_PORT = 0;
	
	public static String DEPTCODE = "";
	
	// 수신받을 단일모듈
	public static String ACTIVE_EXE = "0";	// 0 or 1 or 2 or 3 or 4 (0 : 통합, 1 : SMS, 2 : MMS, 3 : INTL, 4 : IMMS)
	public static int SEND_LIMIT_DATE = 1;
	/**
	 * ConfigureParser clamps the seconds into 1 to 60 before multiplying, so a loaded value lies
	 * in 1000 to 60000; 5 gives 5000.
	 */
	public static int SENDER_SLEEP_TIME = 60 * 1000; // 쉬는 시간 (설정은 초 단위, 밀리초로 저장)
	/**
	 * Parsed with Boolean.parseBoolean, so only true in any case enables it, unlike the Y/N flags.
	 */
	public static boolean ALIMTALK = false;  // 알림톡 설정
	
	// 암호화 정보
	public static boolean ENCODE_FLAG = false;
	public static String ENCODE_TYPE = "";
	public static String ENCODE_COLUMN = "";
	public static String DECODE_KEY = "";
	
	// SMS 정보
	public static int SMS_PORT = 0;
	public static String SMS_LOG_TABLE = "";
	public static boolean SMS_LOG_FLAG = false;
	public static String SMS_LOG_DIR = "";
	public static boolean SMS_PRINT_FLAG = false;
	
	// MMS 정보
	public static int MMS_PORT = 0;
	public static String MMS_CONTENTS_TABLE = "";
	public static String MMS_LOG_TABLE = "";
	public static boolean MMS_LOG_FLAG = false;
	public static String MMS_LOG_DIR = "";
	public static boolean MMS_PRINT_FLAG = false;
	
	// INTL 정보
	public static int INTL_PORT = 0;
	public static String INTL_LOG_TABLE = "";
	public static boolean INTL_LOG_FLAG = false;
	public static String INTL_LOG_DIR = "";
	public static boolean INTL_PRINT_FLAG = false;
	public static String INTL_ENCODING = "";
	
	// IMMS 정보
	public static int IMMS_PORT = 0;
	public static String IMMS_CONTENTS_TABLE = "";
	public static String IMMS_LOG_TABLE = "";
	public static boolean IMMS_LOG_FLAG = false;
	public static String IMMS_LOG_DIR = "";
	public static boolean IMMS_PRINT_FLAG = false;
	public static String IMMS_ENCODING = "";
	
	// BATCH 정보
	public static int BATCH_PORT = 0;
	public static boolean BATCH_LOG_FLAG = false;
	public static String BATCH_LOG_DIR = "";
	public static boolean BATCH_PRINT_FLAG = false;
	public static int BATCH_CYCLE_TERM = 0;
	public static boolean MULTI_ACCOUNT_SEND = false;
	
	// MONITOR 정보
	public static boolean MONITOR_SMS_FLAG = false;
	public static String MONITOR_SMS_USERCODE = "";
	public static String MONITOR_SMS_CALLPHONE1 = "";
	public static String MONITOR_SMS_CALLPHONE2 = "";
	public static String MONITOR_SMS_CALLPHONE3 = "";
	public static String MONITOR_SMS_CALLPHONE4 = "";
	public static String MONITOR_SMS_CALLPHONE5 = "";
	
	public static String MONITOR_SMS_REQPHONE1 = "";
	public static String MONITOR_SMS_REQPHONE2 = "";
	public static String MONITOR_SMS_REQPHONE3 = "";
	
	public static int MONITOR_SMS_CHECK_CYCLE = 0;
	public static String MONITOR_SMS_MESSAGE = "";
	
	private Configure() { }
	
	/**
	 * Throws if the file is missing or malformed, and a non-numeric value in a numeric tag makes
	 * Integer.parseInt throw NumberFormatException from inside the handler. Calling it again
	 * overwrites only the fields present in the file.
	 */
	public static void load() throws ParserConfigurationException, SAXException, IOException {
		File file = new File(FILE_NAME);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// 외부 엔티티 로딩 차단
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser sax = factory.newSAXParser();
		sax.parse(file, new ConfigureParser());
	}
	
}
