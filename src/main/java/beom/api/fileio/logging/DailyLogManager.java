/*
 * Rolls the log over daily: when open() sees a new yyyyMMdd stamp, it closes the old writer and
 * targets path + stamp + "_" + name.
 */
package beom.api.fileio.logging;

import beom.api.calendar.Date;
import beom.api.fileio.FileIO;

import java.io.IOException;

/**
 *
 * Description : Daily 방식으로 로그기록을 하는 기본 클래스<br>
 */
public abstract class DailyLogManager extends Logger 
{
	private String toDay;
	
	public DailyLogManager(String filePath, String fileName)
	{
		super(filePath, fileName);
		// toDay starts null, so the first open() always builds the dated file.
		this.setFile(null);
	}
	
	public void open() throws IOException
	{
		String date = Date.getNowTime("yyyyMMdd");
    	if( ! date.equals(toDay))
    	{
    		this.close();
    		
    		toDay = date;
    		this.setFile(new FileIO(this.getFilePath() + toDay + "_"+ this.getFileName()));
    	}
    	super.open();
	}
}
