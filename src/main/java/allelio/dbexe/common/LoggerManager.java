package allelio.dbexe.common;

import java.io.File;
import java.io.IOException;

/**
 * Builds the SURELogger of an engine. A sender or receiver logs to "service_send.log" or
 * "service_recv.log", the batch engine to "batch.log", each in the folder given by setPath.
 */
public class LoggerManager {
	
	private LoggerManager() { }
	
	/**
	 * logFlag sends info lines to the file, printFlag to the console.
	 */
	public static class LogPrintType {
		private final boolean logFlag;
		private final boolean printFlag;
		
		private LogPrintType(boolean logFlag, boolean printFlag) {
			this.logFlag = logFlag;
			this.printFlag = printFlag;
		}
		
		public static LogPrintType by(boolean logFlag, boolean printFlag) {
			return new LogPrintType(logFlag, printFlag);
		}
	}
	
	public static class Builder {
		private String path = "";
		private EngineType engineType = null;
		private MessagingServiceType messagingServiceType = null;
		private LogPrintType logPrintType = LogPrintType.by(false, false);
		
		public Builder() { }
		
		public Builder(EngineType engineType) {
			this.engineType = engineType;
		}
		
		public Builder setPath(String path) {
			this.path = path;
			return this;
		}
		
		public Builder setEngineType(EngineType engineType) {
			this.engineType = engineType;
			return this;
		}
		
		public Builder setMessagingServiceType(MessagingServiceType messagingServiceType) {
			this.messagingServiceType = messagingServiceType;
			return this;
		}
		
		public Builder setLogPrintType(LogPrintType logPrintType) {
			this.logPrintType = logPrintType;
			return this;
		}
		
		/**
		 * Creates the log folder when it is missing, so the log file can be opened.
		 */
		public SURELogger build() throws IOException {
			String folder = path;
			if (!folder.equals("")) {
				new File(folder).mkdirs();
				if (!folder.endsWith("/") && !folder.endsWith(File.separator)) {
					folder += File.separator;
				}
			}
			
			if (messagingServiceType == null) {
				return new SURELogger(folder, engineType.name(), logPrintType.logFlag, logPrintType.printFlag);
			}
			String type = (engineType == EngineType.SENDER) ? "send" : "recv";
			return new SURELogger(folder, messagingServiceType.name(), type, logPrintType.logFlag, logPrintType.printFlag);
		}
	}
}
