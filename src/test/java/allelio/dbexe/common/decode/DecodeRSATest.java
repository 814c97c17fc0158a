/*
 * Makes one RSA key pair per run and encrypts text with its public key, as a customer column would
 * be stored. It then checks that DecodeRSA, given the Base64 PKCS#8 private key, gets the text
 * back. The static helpers also serve SenderRulesTest, which uses them to set DECODE_KEY and to
 * insert encrypted rows.
 */
package allelio.dbexe.common.decode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

public class DecodeRSATest {

	/**
	 * Made once when the class loads, so decodeKey and encrypt, called from any test, use the same
	 * pair.
	 */
	public static final KeyPair KEYS = keys();

	private static KeyPair keys() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			// With a 2048-bit key and PKCS#1 padding, one block holds at most 256 - 11 = 245
			// bytes, which limits the plain text that encrypt accepts.
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The Base64 text of the PKCS#8 private key, as DECODE_KEY holds it. */
	public static String decodeKey() {
		return Base64.getEncoder().encodeToString(KEYS.getPrivate().getEncoded());
	}

	/** A column value as the customer stores it. */
	public static String encrypt(String plain) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, KEYS.getPublic());
		// UTF-8 bytes, so Korean text survives the round trip.
		return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void decodesWhatThePublicKeyEncrypted() throws Exception {
		assertEquals("안녕하세요 01012345678", new DecodeRSA(decodeKey()).decode(encrypt("안녕하세요 01012345678")));
	}

	@Test
	void refusesPlainTextAndABadKey() throws Exception {
		Decoder decoder = new DecodeRSA(decodeKey());
		// Plain digits are not ciphertext made with this key, so decode throws.
		assertThrows(Exception.class, () -> decoder.decode("01012345678"));
		// The key is parsed in the constructor, so bad key text fails there with IOException.
		assertThrows(IOException.class, () -> new DecodeRSA("not a key"));
	}
}
