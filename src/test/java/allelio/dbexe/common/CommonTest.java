/*
 * Checks second-level arithmetic on yyyyMMddHHmmss strings, and the hyphenation and three-part
 * splitting of Korean phone numbers by area code and length.
 */
package allelio.dbexe.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CommonTest {

	@Test
	void addTimeMovesAcrossDaysAndMonths() throws Exception {
		// Going back one day from 1 March 2024 lands on the leap day.
		assertEquals("20240229000000", Common.getAddTime("20240301000000", -86400));
		assertEquals("20241229235959", Common.getAddTime("20250101235959", -86400 * 3));
		// Adding two seconds to 23:59:59 on 31 December carries over into the next year.
		assertEquals("20250101000001", Common.getAddTime("20241231235959", 2));
	}

	@Test
	void phoneFormatHyphenatesByAreaAndLength() {
		assertEquals("010-1234-5678", Common.getPhoneFormat("01012345678"));
		assertEquals("010-1234-5678", Common.getPhoneFormat("010-1234-5678"));
		// A four-digit 0504 prefix stays whole, giving 4-4-4.
		assertEquals("0504-1234-5678", Common.getPhoneFormat("050412345678"));
		assertEquals("02-1234-5678", Common.getPhoneFormat("0212345678"));
		// A nine-digit Seoul number splits 2-3-4.
		assertEquals("02-123-4567", Common.getPhoneFormat("021234567"));
		assertEquals("031-123-4567", Common.getPhoneFormat("0311234567"));
		// Eight digits without an area code split 4-4.
		assertEquals("1588-1234", Common.getPhoneFormat("15881234"));
		assertEquals("", Common.getPhoneFormat(""));
	}

	@Test
	void phoneFragmentAlwaysHasThreeParts() {
		assertArrayEquals(new String[] { "010", "1234", "5678" }, Common.getPhoneFragment("010-1234-5678"));
		// When the area part is missing, the first fragment is "", so the array always has three
		// parts.
		assertArrayEquals(new String[] { "", "1588", "1234" }, Common.getPhoneFragment("1588-1234"));
		assertArrayEquals(new String[] { "", "", "" }, Common.getPhoneFragment(""));
	}
}
