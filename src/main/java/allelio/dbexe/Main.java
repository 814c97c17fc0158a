package allelio.dbexe;

import allelio.dbexe.common.Configure;
import allelio.dbexe.sender.SenderEngine;

/**
 * Starts the engines named by ACTIVE_EXE in Configure.xml and closes them on Ctrl-C or TERM.
 */
public class Main {

	public static void main(String[] args) throws Exception {
		start();
		Runtime.getRuntime().addShutdownHook(new Thread(Main::close));
	}

	/**
	 * "0" in ACTIVE_EXE selects all four modules. Receivers exist for SMS, MMS and INTL.
	 */
	static void start() throws Exception {
		Configure.load();
		if (Configure.ACTIVE_EXE.equals("0")) {
			Configure.ACTIVE_EXE = Configure.SMS_EXE + Configure.MMS_EXE + Configure.INTL_EXE + Configure.IMMS_EXE;
		}
		SenderEngine.getInstance().startSender();
		if (Configure.ACTIVE_EXE.contains(Configure.SMS_EXE))
			allelio.dbexe.receiver.sms.Engine.getInstance().startEngine();
		if (Configure.ACTIVE_EXE.contains(Configure.MMS_EXE))
			allelio.dbexe.receiver.mms.Engine.getInstance().startEngine();
		if (Configure.ACTIVE_EXE.contains(Configure.INTL_EXE))
			allelio.dbexe.receiver.intl.Engine.getInstance().startEngine();
		allelio.dbexe.batch.Engine.getInstance().startEngine();
	}

	/**
	 * The batch engine goes first, so that it restarts none of the engines closed after it.
	 */
	static void close() {
		allelio.dbexe.batch.Engine.getInstance().close();
		SenderEngine.getInstance().closeSender();
		if (Configure.ACTIVE_EXE.contains(Configure.SMS_EXE))
			allelio.dbexe.receiver.sms.Engine.getInstance().close();
		if (Configure.ACTIVE_EXE.contains(Configure.MMS_EXE))
			allelio.dbexe.receiver.mms.Engine.getInstance().close();
		if (Configure.ACTIVE_EXE.contains(Configure.INTL_EXE))
			allelio.dbexe.receiver.intl.Engine.getInstance().close();
	}
}
