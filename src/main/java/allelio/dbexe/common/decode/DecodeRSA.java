package allelio.dbexe.common.decode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Decodes RSA/ECB/PKCS1Padding cipher text. The key is the Base64 text of a PKCS#8 RSA private
 * key, and a value is the Base64 text of the cipher text of its UTF-8 plain text.
 */
public class DecodeRSA implements Decoder {
	
	private final PrivateKey key;
	
	public DecodeRSA(String key) throws IOException {
		try {
			this.key = KeyFactory.getInstance("RSA")
					.generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(key)));
		} catch (Exception e) {
			throw new IOException("Invalid RSA decode key (" + e.toString() + ")", e);
		}
	}
	
	@Override
	public String decode(String value) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Base64.getMimeDecoder().decode(value)), StandardCharsets.UTF_8);
	}
}
