package beom.api.fileio;

import java.io.IOException;

/**
 * Fills the given array from a binary source, either whole or by offset and length.
 */
public interface Readable {
	/**
	 * read binary stream
	 */
	void read(byte[] bt) throws IOException;
	
	/**
	 * read binary stream
	 */
	void read(byte[] bt, int offset, int length) throws IOException;
}
