package beom.api.fileio;

import java.io.IOException;

/**
 * Writes a whole byte array, or a slice of it given by offset and length.
 */
public interface Writeable {
	/**
	 * write binary stream
	 */
	void write(byte[] bt) throws IOException;
	
	/**
	 * write binary stream
	 */
	void write(byte[] bt, int offset, int length) throws IOException;
}
