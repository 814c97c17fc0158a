package com.allelio.net;

/**
 * 단문 전송 결과 간단정리 클래스
 */
public class SendResultStatus {
	
	/**
	 * Success
	 */
	public static final String SUCCESS = "O";
	
	/**
	 * AlleLio server 연결 실패
	 */
	public static final String ERROR_CONNECTION_FAILED = "-1";
	
	/**
	 * AlleLio server 전송 실패
	 */
	public static final String ERROR_SEND_FAILED = "-2";
	
	/**
	 * AlleLio server 결과 수신 실패
	 */
	public static final String ERROR_RECEIVE_RESULT = "-3";
	
	/**
	 * 잔액 부족.
	 */
	public static final String ERROR_INSUFFICIENT_BALANCE = "C";
	
	/**
	 * ID 오류
	 */
	public static final String ERROR_INVALID_ID = "D";
	
	/**
	 * 계정 오류.(대부분 ID 오류, Local IP차단)
	 */
	public static final String ERROR_ACCOUNT_ERROR = "I";
	
	/**
	 * 메시지 본문 등록 오류
	 */
	public static final String ERROR_INVALID_MESSAGE_BODY = "M";
	
	/**
	 * 전화번호 입력 오류.
	 */
	public static final String ERROR_INVALID_NUMBER = "N";
	
	/**
	 * 발신번호 등록오류
	 */
	public static final String ERROR_INVALID_TELCOM_NUMBER = "P";
	
	/**
	 * 발신 금지번호
	 */
	public static final String ERROR_RESTRICTED_NUMBER = "R";
	
	/**
	 * 예약 날짜, 시간 등록오류
	 */
	public static final String ERROR_INVALID_RESERVATION_DATETIME = "T";
	
	/**
	 * URL 등록오류 (URL길이 50byte 초과할때 발생)
	 */
	public static final String ERROR_INVALID_URL = "U";
	
	/**
	 * 예약 취소 실패 (예약취소 시에만 발생)
	 */
	public static final String ERROR_RESERVATION_CANCEL_FAILED = ")";
	
	/**
	 * 발신 거부번호
	 */
	public static final String ERROR_REFUSED_NUMBER = "Z";
	
	/**
	 * Local 방화벽에 의해 제한된 메시지
	 */
	public static final String ERROR_FIREWALL_FILTERRED = "H";
	
	/**
	 * 통신사 등록오류 (기타 사유)
	 */
	public static final String ERROR_ETC = "c";
	
	/**
	 * 알 수 없는 오류
	 */
	public static final String ERROR_UNKNOWN = "X";
}
