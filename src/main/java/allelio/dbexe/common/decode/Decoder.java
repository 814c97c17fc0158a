package allelio.dbexe.common.decode;

/**
 * Turns an encrypted column value back into its plain text.
 */
public interface Decoder {
	public String decode(String value) throws Exception;
}
