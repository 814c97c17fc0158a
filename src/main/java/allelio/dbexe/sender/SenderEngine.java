package allelio.dbexe.sender;

import java.io.IOException;

import allelio.dbexe.common.Configure;

public class SenderEngine {
	private static SenderEngine mHandler = null;
	
	/**
	 * 디폴트 생성자입니다.
	 */
	private SenderEngine() {
		
	}
	
	/**
	 * 본 엔진 객체를 리턴합니다.
	 * @return 송신 엔진 객체
	 */
	public static SenderEngine getInstance() {
		if(mHandler == null)
			mHandler = new SenderEngine();
		
		return mHandler;
	}
	
	/**
	 * 엔진을 가동합니다.
	 */
	public void startSender() throws IOException {
		String exe = Configure.ACTIVE_EXE;
		// ACTIVE_EXE is matched by substring, so "13" starts the SMS and international engines.
		// Characters other than 1 to 4 are ignored.
		if(exe.indexOf(Configure.SMS_EXE) > -1)
			allelio.dbexe.sender.sms.Engine.getInstance().startEngine();
		if(exe.indexOf(Configure.MMS_EXE) > -1)
			allelio.dbexe.sender.mms.Engine.getInstance().startEngine();
		if(exe.indexOf(Configure.INTL_EXE) > -1)
			allelio.dbexe.sender.intl.Engine.getInstance().startEngine();
		if(exe.indexOf(Configure.IMMS_EXE) > -1)
			allelio.dbexe.sender.imms.Engine.getInstance().startEngine();
	}

	/**
	 * 엔진을 종료합니다.
	 */
	public void closeSender() {
		String exe = Configure.ACTIVE_EXE;
		// Closes the engines that startSender started; an engine never started has nothing to close.
		if(exe.indexOf(Configure.SMS_EXE) > -1)
			allelio.dbexe.sender.sms.Engine.getInstance().close();
		if(exe.indexOf(Configure.MMS_EXE) > -1)
			allelio.dbexe.sender.mms.Engine.getInstance().close();
		if(exe.indexOf(Configure.INTL_EXE) > -1)
			allelio.dbexe.sender.intl.Engine.getInstance().close();
		if(exe.indexOf(Configure.IMMS_EXE) > -1)
			allelio.dbexe.sender.imms.Engine.getInstance().close();
	}
}
