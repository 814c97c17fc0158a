package allelio.dbexe.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Time and phone number helpers shared by the engines.
 */
public class Common {
	
	private Common() { }
	
	/**
	 * Formats the current time with the given SimpleDateFormat pattern, such as "yyyyMMddHHmmss".
	 */
	public static String getNowTime(String format) {
		return beom.api.calendar.Date.getNowTime(format);
	}
	
	/**
	 * Moves a yyyyMMddHHmmss time by the given seconds, which may be negative. For example,
	 * "20240301000000" moved by -86400 gives "20240229000000".
	 */
	public static String getAddTime(String time, int seconds) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(format.parse(time));
		calendar.add(Calendar.SECOND, seconds);
		return format.format(calendar.getTime());
	}
	
	/**
	 * Hyphenates the digits of a phone number. The area part is four digits for twelve-digit
	 * numbers, "02" for Seoul numbers, three digits for other numbers of nine digits or more and
	 * nothing for shorter ones, and the last part is always the last four digits. For example,
	 * "01012345678" gives "010-1234-5678", "050412345678" gives "0504-1234-5678", "0212345678"
	 * gives "02-1234-5678" and "15881234" gives "1588-1234".
	 */
	public static String getPhoneFormat(String phone) {
		String digits = phone.replaceAll("[^0-9]", "");
		int length = digits.length();
		if (length <= 4) {
			return digits;
		}
		if (length <= 8) {
			return digits.substring(0, length - 4) + "-" + digits.substring(length - 4);
		}
		int area = length == 12 ? 4 : digits.startsWith("02") ? 2 : 3;
		return digits.substring(0, area) + "-" + digits.substring(area, length - 4) + "-" + digits.substring(length - 4);
	}
	
	/**
	 * Cuts a hyphenated number into its three parts. A missing leading part is empty, so
	 * "1588-1234" gives {"", "1588", "1234"}.
	 */
	public static String[] getPhoneFragment(String phone) {
		String[] parts = phone.split("-", -1);
		String[] fragment = { "", "", "" };
		for (int i = 0; i < parts.length && i < 3; i++) {
			fragment[3 - Math.min(parts.length, 3) + i] = parts[i];
		}
		return fragment;
	}
}
