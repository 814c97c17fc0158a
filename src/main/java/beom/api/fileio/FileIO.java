package beom.api.fileio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads and writes one file through separately opened streams. Each stream must be opened before
 * use and closed before it can be reopened.
 */
public class FileIO implements Readable, Writeable {
	
	/** option for write */
	private boolean mAutoFlush = true;
	
	/** target file */
	private File mFile;
	
	/** writer */
	private FileOutputStream mWriter;
	
	/** reader */
	private FileInputStream mReader;
	
	public FileIO(String fileName) {
		this.mFile = new File(fileName);
		this.mWriter = null;			
		this.mReader = null;
	}
	
	/**
	 * 
	 * @param flag
	 * <br> true -> is real time flush writer
	 *<br> false -> is not flush writer
	 */
	public void setAutoFlush(boolean flag) {
		this.mAutoFlush = flag;
	}
	
	/**
	 * @return <br> true -> is on 
	 *<br> false -> is off 
	 */
	public boolean isAutoFlush() {
		return this.mAutoFlush;
	}
	
	/**
	 * 
	 * @param append : 
	 * <br>true -> is append contents on the file
	 *<br>false -> is creating empty file
	 *<br>
	 * @throws AlreadOpenedException
	 * @throws IOException
	 */
	public synchronized void openWriter(boolean append) throws AlreadOpenedException, IOException{
		// Only one writer at a time. Call closeWriter before reopening, for example to switch
		// append mode.
		if(mWriter != null) {
			throw new AlreadOpenedException("Writer is already opened");
		}
		
		mWriter = new FileOutputStream(mFile, append);
	}
	
	/**
	 * @throws AlreadOpenedException return if reader is already opened
	 * @throws IOException File I/O Exception
	 */
	public void openReader() throws AlreadOpenedException, IOException {
		if(mReader != null) {
			throw new AlreadOpenedException("Reader is already opened");
		}
		
		this.mReader = new FileInputStream(this.mFile);
	}
	
	/**
	 * Close errors are ignored and the field is cleared, so openWriter can be called again.
	 */
	public void closeWriter() {
		try { mWriter.close(); }catch(Exception e) {}
		mWriter = null;
	}
	
	public void closeReader() {
		try { mReader.close(); }catch(Exception e) {}
		mReader = null;
	}
	
	/**
	 * flush the writer
	 * @throws IOException
	 */
	public void flush() throws IOException {
		mWriter.flush();
	}
	
	/**
	 * write data on the file, flushing when mAutoFlush is true
	 */
	@Override
	public synchronized void write(byte[] bt) throws IOException {
		mWriter.write(bt);
		// Auto-flush pushes each write to the file at once, at the cost of one flush per call.
		if(mAutoFlush) {
			mWriter.flush();
		}
	}
	
	/**
	 * write data on the file, flushing when mAutoFlush is true
	 */
	@Override
	public synchronized void write(byte[] bt, int offset, int length) throws IOException {
		mWriter.write(bt, offset, length);
		if(mAutoFlush) {
			mWriter.flush();
		}
	}
	
	/**
	 * write a line followed by CRLF, flushing when mAutoFlush is true
	 */
	public synchronized void writeLine(String text) throws IOException {
		// String.valueOf turns a null text into the line "null". The bytes use the platform
		// default charset.
		text = new StringBuilder(String.valueOf(text)).append("\r\n").toString();
		write(text.getBytes());
	}

	/**
	 * read bytes from the file into bt
	 */
	@Override
	public int read(byte[] bt) throws IOException {
		// bt may be only partly filled: the count says how much, and -1 means the end of the file.
		return mReader.read(bt);
	}

	@Override
	public int read(byte[] bt, int offset, int length) throws IOException {
		return mReader.read(bt, offset, length);
	}
	
	/**
	 * 
	 * @return contents of the text file string unit
	 * @throws IOException
	 */
	public String readLine() throws IOException {
		// Reads byte by byte until a newline or end of file. Returns null only when end of file
		// comes before any byte. The final trim drops the CRLF, surrounding spaces and the unused
		// zero bytes left in the buffer.
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		int read = mReader.read();

		if(read < 0) {
			return null;
		}

		// write as first character
		buffer.put((byte) read);

		while((read = mReader.read()) > -1) {
			byte bt = (byte) read;
			buffer.put(bt);

			if(bt == '\n') {
				break;
			}
			
			// if buffer is full, copy buffer value to re-allocated buffer 
			if(buffer.position() >= buffer.limit()) {
				// Grows the buffer by 1024 bytes each time it fills; for example, a 1500-byte line
				// grows it from 1024 to 2048.
				ByteBuffer temp = ByteBuffer.allocate(buffer.capacity() + 1024);
				buffer.flip();
				temp.put(buffer);
				buffer = temp;
			}
		}

		// convert the buffered bytes to a string
		return new String(buffer.array()).trim();
	}
}
