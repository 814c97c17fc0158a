package beom.api.fileio.logging;

import java.io.IOException;

/**
 *
 * Description : Logger(File)에 로그를 기록하기 위해 사용하기 위한 Interface<br>
 *  Manager 서비스 클래스는 이 인터페이스를 구현하여 사용한다. <br>
 */
public interface Logging 
{
	/**
	 * Manager classes built on Logger implement these levels, and each may throw IOException.
	 */
	public void info(String log) throws IOException;
	public void warning(String log) throws IOException; 
	public void error(Exception e) throws IOException;
	public void system(String log) throws IOException;
}
