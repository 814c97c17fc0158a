package com.allelio.net;

/**
 * 버젼 정보를 저장하는 클래스입니다.
 */
public class Version {
	
	/**
	 * AlleLio API 버젼
	 */
	public static final String VERSION_NAME = "4.3.0";
}
