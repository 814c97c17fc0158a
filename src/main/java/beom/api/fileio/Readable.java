package beom.api.fileio;

import java.io.IOException;

/**
 * Fills the given array from a binary source, either whole or by offset and length.
 */
public interface Readable {
	/**
	 * read binary stream
	 * @return the count of bytes read, or -1 at the end of the stream
	 */
	int read(byte[] bt) throws IOException;
	
	/**
	 * read binary stream
	 * @return the count of bytes read, or -1 at the end of the stream
	 */
	int read(byte[] bt, int offset, int length) throws IOException;
}
