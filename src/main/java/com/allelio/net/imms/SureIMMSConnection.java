package com.allelio.net.imms;

import com.allelio.net.SendReport;
import com.allelio.net.AlleLioConnection;
import com.allelio.net.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

/**
 * IMMS connection 클래스입니다.<br>
 */
public class SureIMMSConnection extends AlleLioConnection {
	
	// [Send] Auth, Request, RequestAck
	private ByteBuffer mBuffer;
	
	// [Recv] Request
	private ByteBuffer drBuffer;
	
	// [Recv] Auth, Msg
	private ByteBuffer authBuffer;
	private ByteBuffer ackBuffer;
	
	public SureIMMSConnection(String command, String type) {
		super(Version.VERSION_NAME, command, type);
		
		// 328 is the exact length of the sendRequest packet, the largest one written here. Auth
		// uses 67 bytes and RequestAck uses 41.
		mBuffer = ByteBuffer.allocate(328); // 232+96(fixed)
		mBuffer.order(ByteOrder.LITTLE_ENDIAN);
		
		// Covers every field ackRequest reads, up to the type byte at offset 111.
		drBuffer = ByteBuffer.allocate(112);
		drBuffer.order(ByteOrder.LITTLE_ENDIAN);
		
		authBuffer = ByteBuffer.allocate(4);  // 4(fixed)
		authBuffer.order(ByteOrder.LITTLE_ENDIAN);
		
		// 32-byte member sequence followed by a 4-byte status.
		ackBuffer = ByteBuffer.allocate(36);  // 32+4(fixed)
		ackBuffer.order(ByteOrder.LITTLE_ENDIAN);
	}
	
	/**
	 * AlleLio 서버에 로그인 합니다.<br>
	 * @param usercode 사용자 코드<br>
	 * @param deptcode 부서 코드<br>
	 */
	public void doAuth(String usercode, String deptcode) throws IOException {
		try {
			mBuffer.clear();
			putBuffer(mBuffer, getCommand(), 1); /* Command 1Byte */
			putBuffer(mBuffer, deptcode, 12);	 /* 부서코드 12Byte */
			putBuffer(mBuffer, getDeptname(), 16); /* 부서명 16Byte */
			putBuffer(mBuffer, usercode, 30);	 /* 사용자코드 30Byte */
			putBuffer(mBuffer, "", 8);  // 확장키 8Byte
			mBuffer.flip();
			send(mBuffer);
		}
		catch(Exception e) {
			IOException ie = new IOException("Send to Auth packet is failed! (" + e.toString() + ")");
			ie.setStackTrace(e.getStackTrace());
			throw ie;
		}
	}
	
	/**
	 * AlleLio 서버에서 인증된 결과를 가져옵니다.<br>
	 * @return 인증 결과 문자열 (4Byte)<br>
	 */
	public String ackAuth() throws TimeoutException, IOException {
		try {
			authBuffer.clear();
			int length = recv(authBuffer);
			if(length > 0) {
				String result;
				byte[] bt = authBuffer.array();
				// trim also strips the NUL padding, because it removes every char at or below a
				// space.
				result = new String(bt, 0, 4).trim();
				return result;
			}
			else {
				throw new IOException("Receive to Ack Auth packet is failed! (Read is null)");
            }
		}
		catch(TimeoutException e) {
			// Timeouts are rethrown separately so callers can tell them apart from other failures,
			// which are wrapped as IOException.
			TimeoutException te = new TimeoutException(e.getMessage());
			te.setStackTrace(e.getStackTrace());
			throw te;
		}
		catch(Exception e) {
			IOException ie = new IOException("Receive to Ack Auth packet is failed! (" + e.toString() + ")");
			ie.setStackTrace(e.getStackTrace());
			throw ie;
		}
	}

	/**
	 * 메시지와 첨부파일을 전송합니다.<br>
	 * @param member        메시지 전송 결과를 받기위한 키값<br>
	 * @param usercode      사용자 아이디<br>
	 * @param deptcode      부서 코드<br>
	 * @param country       국가코드<br>
	 * @param callphone     발신번호<br>
	 * @param reqphone      수신번호<br>
	 * @param rtime         예약전송 시각<br>
	 * @param subject       알림주제<br>
	 * @param callmessage   메시지 본문<br>
	 * @param filepath1     첨부파일 경로<br>
	 * @param filepath2     첨부파일 경로<br>
	 * @param filepath3     첨부파일 경로<br>
	 * @param encodeFlag    U/u:유니코드(Hex 변환)<br>
	 */
	public void sendMsg(int member, String usercode, String deptcode, String country, String callphone, String reqphone, String rtime, String subject, String callmessage, String filepath1, String filepath2, String filepath3, String encodeFlag) throws IOException {
		try {
			ArrayList<String> filepath = new ArrayList<String>();
			ByteBuffer buffer;
			
			// All three paths must be non-null. Blank ones are skipped, and the count sent is the
			// number of non-blank paths.
			if(!filepath1.trim().equals(""))
				filepath.add(filepath1);
			if(!filepath2.trim().equals(""))
				filepath.add(filepath2);
			if(!filepath3.trim().equals(""))
				filepath.add(filepath3);
			
			// Only "U" or "u" selects hex Unicode. Any other flag sends the MS949 bytes with a NUL
			// encoding flag.
			if(encodeFlag.equals("U") || encodeFlag.equals("u")) {
				// UCS-2
				buffer = ByteBuffer.allocate(218 + stringToHex(callmessage).getBytes("MS949").length);
			}
			else {
				// non-UCS2 (basic ASCII or CP-949)
				buffer = ByteBuffer.allocate(218 + callmessage.getBytes("MS949").length);
			}
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			
			putBuffer(buffer, getType(), 1); 							/* Type 1Byte */
			putBuffer(buffer, member + "", 32); 						/* 사용자 SEQUENCE 32Bytes */
			putBuffer(buffer, country + "", 8); 						/* 국가번호 8Bytes */
			putBuffer(buffer, callphone, 13); 							/* 발신번호 13Bytes */
			putBuffer(buffer, reqphone, 13); 							/* 수신번호 13Bytes */
			putBuffer(buffer, rtime, 16); 								/* 예약시간 16Bytes*/
			putBuffer(buffer, subject, 120);							/* 알림주제 120Bytes */
			putBuffer(buffer, "1", 4); 									/* 4Bytes */
			putBuffer(buffer, filepath.size() + "", 4); 				/* 첨부파일 개수 4Bytes */
			if(encodeFlag.equals("U") || encodeFlag.equals("u")) {	/* (Unicode=U) */
				putBuffer(buffer, "U", 2);	/* Encoding Flag 2Bytes */
				putBuffer(buffer, "N", 1);	/* Body Type 1Byte */
				// The length goes out as decimal text in 4 bytes, so the body must stay under
				// 10000 bytes for the number to survive.
				putBuffer(buffer, stringToHex(callmessage).getBytes("MS949").length + "", 4);	/* 메시지길이4Bytes */
				putBuffer(buffer, stringToHex(callmessage), stringToHex(callmessage).getBytes("MS949").length);
			}
			else {
				putBuffer(buffer, "", 2);	/* Encoding Flag 2Bytes */
				putBuffer(buffer, "N", 1);	/* Body Type 1Byte */
				putBuffer(buffer, callmessage.getBytes("MS949").length + "", 4);	/* 메시지길이4Bytes */
				putBuffer(buffer, callmessage, callmessage.getBytes("MS949").length);
			}			
			buffer.flip();
			// The message packet always goes before the attachments. The attachments follow in
			// list order, matching the count sent above.
			send(buffer);

			ByteBuffer fbuffer;
			for(int i = 0; i < filepath.size(); i++) {
				File sendFile = new File(filepath.get(i).trim());
				int fileLength = (int)sendFile.length();
				// The text after the last dot, e.g. "a/pic.jpg" gives "jpg". With no dot the whole
				// path is used, then cut to 4 bytes.
				String szFileName = filepath.get(i).substring(filepath.get(i).lastIndexOf(".")+1);
				byte[] btFile = new byte[(int)sendFile.length()];

				try (FileInputStream fis = new FileInputStream(sendFile)) {
					fis.read(btFile);
				}

				// 14 is the 10-byte decimal length plus the 4-byte extension. The raw file bytes
				// follow.
				fbuffer = ByteBuffer.allocate(14 + fileLength);
				fbuffer.order(ByteOrder.LITTLE_ENDIAN);
				putBuffer(fbuffer, fileLength + "", 10); /* 첨부파일길이 10Bytes */
				putBuffer(fbuffer, szFileName, 4);   /* 첨부파일유형 확장자 4Bytes */
				fbuffer.put(btFile);
				fbuffer.flip();
				send(fbuffer);
			}
		}
		catch(Exception e) {
			IOException ie = new IOException("Send to Msg packet is failed! (" + e.toString() + ")");
			ie.setStackTrace(e.getStackTrace());
			throw ie;
		}
	}
	
	/**
	 * 메시지 전송 결과를 받아옵니다.<br>
	 * @return SendReport	:	성공시 (실패시 예외 발생)<br>
	 */
	public SendReport ackMsg() throws TimeoutException, IOException {
		try {
			ackBuffer.clear();
			int length = recv(ackBuffer);
			if(length > 0) {
				byte[] bt = ackBuffer.array();
				// A member field that is not a number throws NumberFormatException, which is
				// reported as IOException.
				return new SendReport(Integer.parseInt(new String(bt, 0, 32).trim()), new String(bt, 32, 4).trim());
			}
			else {
				throw new IOException("Receive to Ack Msg packet is failed! (Read is null)");
            }
		}
		catch(TimeoutException e) {
			TimeoutException te = new TimeoutException(e.getMessage());
			te.setStackTrace(e.getStackTrace());
			throw te;
		}
		catch(Exception e) {
			IOException ie = new IOException("Receive to Ack Msg packet is failed! (" + e.toString() + ")");
			ie.setStackTrace(e.getStackTrace());
			throw ie;
		}
	}
	
	/**
	 * 단문메시지 과금결과 요청을 합니다.<br>
	 * @param rdate    요청일자 (yyyy-mm-dd)<br>
	 * @param usercode 사용자 아이디<br>
	 * @param deptcode 부서 코드<br>
	 */
	public void sendRequest(String rdate, String usercode, String deptcode) throws IOException {
		try {
			mBuffer.clear();
			putBuffer(mBuffer, "D", 1); /* "D", (고정값) */
			putBuffer(mBuffer, "m", 1); /* "m" */
			putBuffer(mBuffer, rdate, 10); /* yyyy-mm-dd */
			putBuffer(mBuffer, "", 8);  /* 발송요청자 사번 (Not Required) */
			putBuffer(mBuffer, usercode, 30); /* 사용자 아이디 */
			putBuffer(mBuffer, "", 16); /* 부서명(Not Required) */
			putBuffer(mBuffer, deptcode, 12); /* 부서코드(Required) */
			putBuffer(mBuffer, "", 16); /* 예약시간(Not Required) */
			putBuffer(mBuffer, "", 1);  /* Type (Not Required) */
			putBuffer(mBuffer, "", 4);  /* Not Required */
			putBuffer(mBuffer, "", 4);  /* Not Required */
			putBuffer(mBuffer, "", 4);  /* Not Required */
			putBuffer(mBuffer, "", 120); /* 알림주제(Not Required) */
			putBuffer(mBuffer, "", 10); /* 보내는이전화번호(발신번호/Not Required) */
			putBuffer(mBuffer, "", 8);  /* Account */
			putBuffer(mBuffer, "", 3);  /* Not Required */
			mBuffer.putInt(0);			/* Not Required */
			putBuffer(mBuffer, "", 4);  /* Not Required */
			putBuffer(mBuffer, "", 4);  /* Not Required */
			putBuffer(mBuffer, "", 4);  /* Result 검색 조건 */
			putBuffer(mBuffer, "", 32); /* 만료일시(Not Required) */
			putBuffer(mBuffer, "", 32); /* 요청코드(Not Required) */
			mBuffer.flip();
			send(mBuffer);
		}
		catch(Exception e) {
			IOException ie = new IOException("Send to Request packet is failed! (" + e.toString() + ")");
			ie.setStackTrace(e.getStackTrace());
			throw ie;
		}
	}
	
	/**
	 * 요청한 결과를 받아옵니다.<br>
	 * @return SureIMMSDeliveryReport 객체	성공시<br>
	 * @return NULL	 			실패시 또는 결과값없음<br>
	 */
	public SureIMMSDeliveryReport ackRequest() {
		try {
			drBuffer.clear();
			int length = recv(drBuffer);				
			byte[] bt = drBuffer.array();

			// The result byte is checked before the read length. "X" means nothing is left to
			// receive and returns null.
			String result = new String(bt, 110, 1);		/* Result 1Byte */
			if(result.equals("X")) { /* X: 수신완료 이거나 결과값없음 */
				return null;
			}
			if(length > 0) {
				// Fixed offsets: date 30–39, time 40–49, sequence 70–101, cause 102–109, result
				// 110, type 111.
				String szDate = new String(bt, 30, 10).trim();  /* Date */
				String szTime = new String(bt, 40, 10).trim();  /* Time */
				String nSendNo = new String(bt, 70, 32).trim(); /* Sequence 32Bytes */				
				String szErrorCode = new String(bt, 102, 8).trim(); /* Cause 8Bytes : 에러코드 */
				String szMediaType = new String(bt, 111, 1).trim(); /* Type : S, K, L  1Byte */
				return new SureIMMSDeliveryReport(result, Integer.parseInt(nSendNo), Integer.parseInt(szErrorCode), szDate, szTime, szMediaType);
			}
			else {
				return null;
			}

		}
		catch(Exception e) {
			// Any failure, including a non-numeric field or a type other than S/K/L, returns null,
			// the same as having no result.
			return null;
		}
	}
	
	/**
	 * 요청한 결과를 응답합니다.
	 * Ack result send to Server
	 */
	public void sendRequestAck(SureIMMSDeliveryReport sendResult) throws IOException {
		try {
			mBuffer.clear();
			// Echoes the received report back in 41 bytes: sequence, result and error code.
			putBuffer(mBuffer, sendResult.getMember() + "", 32); 	/* 사용자 SEQUENCE 32Bytes */
			putBuffer(mBuffer, sendResult.getResult(), 1);          /* 전송결과코드 값 1Bytes */
			putBuffer(mBuffer, sendResult.getErrorCode() + "", 8);  /* 에러코드정보 8Bytes */
			mBuffer.flip();
			send(mBuffer);
		}
		catch(Exception e) {
			IOException ie = new IOException("Send to RequestAck packet is failed! (" + e.toString() + ")");
			ie.setStackTrace(e.getStackTrace());
			throw ie;
		}
	}
	
	/**
	 * <br> String값을 Hex Unicode String값으로 변환합니다.
	 */
	public static String stringToHex(String strOri) {
		String strHex = "";	
		for(int i=0; i<strOri.length(); i++) {
			// Each UTF-16 char becomes four uppercase hex digits, e.g. "A1" gives "00410031".
			// Chars outside the BMP become two surrogate groups.
			strHex += String.format("%04X", (int)strOri.charAt(i) );
		}
		return strHex;
	}
}
