/*
 * Writes timestamped lines to a log file named from the exe and an optional type, and echoes them
 * to standard output, building on DailyLogManager. Both constructors derive the file name (exe SMS
 * with type Sender gives sms_sender.log). init then stores upper-case bracketed prefixes and calls
 * open(). info obeys its two flags, while warning, system and error always reach both the console
 * and the file; only the console lines carry the prefixes.
 */
package allelio.dbexe.common;

import beom.api.calendar.Date;
import beom.api.fileio.logging.DailyLogManager;

import java.io.IOException;

public class SURELogger extends DailyLogManager {

    private static final String DEFAULT_TIME_FORMAT = "[yyyy-MM-dd HH:mm:ss]";

    private String timeFormat;
    private String exe;
    private String type;

    private boolean infoLog;
    private boolean infoPrint;

    public SURELogger(final String filePath, final String exe, final String type, final boolean infoLog, final boolean infoPrint) throws IOException {
        super(filePath, exe.toLowerCase() + "_" + type.toLowerCase() + ".log");

        // The super call must come first, so the prefixes and the open call follow in init.
        init("[" + exe.toUpperCase() + "] ", "[" + type.toUpperCase() + "] ", infoLog, infoPrint);
    }

    public SURELogger(final String filePath, final String exe, final boolean infoLog, final boolean infoPrint) throws IOException {
        super(filePath, exe.toLowerCase() + ".log");

        init("[" + exe.toUpperCase() + "] ", "", infoLog, infoPrint);
    }

    private void init(final String exe, final String type, final boolean infoLog, final boolean infoPrint) throws IOException {
        this.timeFormat = DEFAULT_TIME_FORMAT;

        this.exe = exe;
        this.type = type;

        this.infoLog = infoLog;
        this.infoPrint = infoPrint;

        // Opening here means a constructed logger is ready to write; an IOException from it fails
        // the constructor.
        open();
    }

    /**
     * Takes effect from the next line written; the pattern is handed to Date.getNowTime.
     */
    public void setTimelineFormat(final String format) {
        this.timeFormat = format;
    }

    @Override
    public void info(final String message) {
        final String logTime = Date.getNowTime(this.timeFormat);

        if (this.infoPrint) {
            System.out.println(logTime + "\t" + this.exe + this.type + message);
        }

        if (this.infoLog) {
            writeLine(logTime + "\t" + message);
        }
    }

    @Override
    public void warning(final String message) {
        final String s_message = "[WARNING] " + message;

        final String logTime = Date.getNowTime(this.timeFormat);

        System.out.println(logTime + "\t" + this.exe + this.type + s_message);

        writeLine(logTime + "\t" + s_message);
    }

    @Override
    public void error(final Exception e) {
        // The console gets only the exception's text; the file also gets each stack frame on its
        // own line, after a CRLF and a tab.
        String message = "[ERROR]" + e.toString();

        final String logTime = Date.getNowTime(this.timeFormat);

        System.out.println(logTime + "\t" + this.exe + this.type + message);

        for (final StackTraceElement ste : e.getStackTrace()) {
            message += "\r\n\t" + ste;
        }

        writeLine(logTime + "\t" + message);
    }

    @Override
    public void system(final String message) {
        final String s_message = "[SYSTEM] " + message;

        final String logTime = Date.getNowTime(this.timeFormat);

        System.out.println(logTime + "\t" + this.exe + this.type + s_message);

        writeLine(logTime + "\t" + s_message);
    }

    @Override
    public void writeLine(final String message) {
        super.writeLine(message);
    }
}
