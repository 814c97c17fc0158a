package beom.api.fileio.logging;

import beom.api.fileio.AlreadOpenedException;
import beom.api.fileio.FileIO;

import java.io.IOException;

/**
 * @see beom.api.fileio.logging.DailyLogManager <br>
 * Description : 로그기록을 하기위한 유틸리티 클래스<br>
 * 	만들어서 사용할 Manager 서비스 클래스는 이 클래스를 상속받고 Logging Class Interface를 구현해야 함<br>
 * 
 */
public abstract class Logger implements Logging
{
	private FileIO mFile;
	private String filePath;
	private String fileName;
	
	public Logger(String filePath, String fileName)
	{
		this.mFile = new FileIO(filePath + fileName);
		this.filePath = filePath;
		this.fileName = fileName;
	}
	
	protected void setFile(FileIO file)
	{
		this.mFile = file;
	}
	
	protected String getFilePath() { return this.filePath;}
	protected String getFileName() { return this.fileName;}
	
	public void open() throws IOException
	{
		try
		{
			// open() runs before every write, so an already open writer is not treated as an
			// error.
			mFile.openWriter(true);
		} catch (AlreadOpenedException e) { /* ignore */ }
	}
	
	public void close()
	{
		try
		{
			mFile.closeWriter();
		} catch (Exception e){ /* ignore */ }
	}
	
	/**
	 * Never throws. On failure it closes, reopens and retries once. If that also fails, it closes
	 * the writer and drops the line.
	 */
	public void writeLine(String log)
	{
		try
		{
			open();
			mFile.writeLine(log);
		}
		catch (Exception e) 
		{	
			close();
			try
			{
				open(); 
				mFile.writeLine(log);
			}
			catch (Exception ex) { 
				close();
			} 
		}
	}
}
