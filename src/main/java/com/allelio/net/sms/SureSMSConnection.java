/*
 * Builds fixed-layout little-endian packets for sending SMS messages and report requests, sends
 * them over the inherited connection, and decodes the replies into SendReport or
 * SureSMSDeliveryReport objects. Each send method clears a buffer, writes its fields in a fixed
 * order through putBuffer with a width for each field, flips the buffer and passes it to send.
 * Each ack method clears a buffer, fills it through recv and reads values at absolute byte
 * offsets. mBuffer is shared by sendMsg, sendFirstMsg, sendRequest, ackMsg and ackDongbo, so its
 * contents last only until the next of these calls. Failures are reported as IOException, except
 * that ackMsg rethrows timeouts as TimeoutException and ackRequest returns null.
 */
package com.allelio.net.sms;

import com.allelio.net.SendReport;
import com.allelio.net.AlleLioConnection;
import com.allelio.net.Version;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeoutException;

public class SureSMSConnection extends AlleLioConnection {
    /**
     * The message and request layouts below add up to 328 bytes if each putBuffer call advances by
     * its width, which leaves 5 bytes of this capacity unused.
     */
    private ByteBuffer mBuffer = ByteBuffer.allocate(333);	// 메시지 패킷 헤더 => 333 byte
    private ByteBuffer rBuffer;															// 리포트 패킷 헤더 => 204 byte
    private ByteBuffer drBuffer;														// 리포트 패킷 헤더 => 148 byte
		/**
		 * Indexed by a single nibble (0 to 15), so it gives uppercase hex digits.
		 */
		protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	
		/**
		 * Writes two characters per byte, high nibble first: byte 0xA5 gives v = 165, then
		 * hexArray[10] = 'A' and hexArray[5] = '5'. An empty array gives "".
		 */
		public static String bytesToHex(byte[] bytes) {
			char[] hexChars = new char[bytes.length * 2];
			for ( int j = 0; j < bytes.length; j++ ) {
				// The mask stops a negative byte from sign-extending; without it, v >>> 4 on -91
				// would be far outside the 16-entry table.
				int v = bytes[j] & 0xFF;
					hexChars[j * 2] = hexArray[v >>> 4];
					hexChars[j * 2 + 1] = hexArray[v & 0x0F];
			}
			return new String(hexChars);
		}  

    
		public SureSMSConnection(String command, String type) {
        super(Version.VERSION_NAME, command, type);
        
        // LITTLE_ENDIAN : 더 큰 단위에 대해서 낮은위치에서 높은 위치로 저장
        mBuffer.order(ByteOrder.LITTLE_ENDIAN);
        
        // rBuffer carries only sendDongbo packets and drBuffer only receives ackRequest replies.
        // Both are little-endian, so putInt and getInt use the same byte order as mBuffer.
        rBuffer = ByteBuffer.allocate(204);
        rBuffer.order(ByteOrder.LITTLE_ENDIAN);
        
        drBuffer = ByteBuffer.allocate(148);
        drBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }
    
		/**
		 * Same as the full overload, with the reserved field sent as an empty string.
		 */
		public void sendMsg(int member,
            String usercode, String username, 
            String callphone1, String callphone2, String callphone3,
            String callmessage, String rdate, String rtime,
            String reqphone1, String reqphone2, String reqphone3,
            String callname, String deptcode) throws IOException {
    	sendMsg(member,usercode, username, callphone1,
           		callphone2, callphone3, callmessage, rdate, rtime,
           		reqphone1, reqphone2, reqphone3,
           		callname, deptcode, "");
    }
    
    
    
		/**
     * @param member 메세지 고유번호
     * @param rdate 예약일자, "00000000" 이면 즉시발송
     * @throws IOException
     */
    public void sendMsg(int member,
            String usercode, String username, 
            String callphone1, String callphone2, String callphone3,
            String callmessage, String rdate, String rtime,
            String reqphone1, String reqphone2, String reqphone3,
            String callname, String deptcode, String reserved
            ) throws IOException {
    	
        try {
        	
            // Resets the position to 0 and the limit to 333, because an earlier ack may have left
            // received data and a moved position in the same buffer.
            mBuffer.clear();
            putBuffer(mBuffer, getCommand(), 1);	
            putBuffer(mBuffer, getType(), 1);			
            
            putBuffer(mBuffer, rdate, 10);				// 예약 일자
            putBuffer(mBuffer, rtime, 8);					// 예약 시간
            putBuffer(mBuffer, usercode, 30);			// 문자 전송번호
            putBuffer(mBuffer, username, 16);			// 씨리얼 번호
            putBuffer(mBuffer, deptcode, 12);			// 사용자 고유키 
            putBuffer(mBuffer, getDeptname(), 16);	// sendType
            
            // This is an exact string match, so any other value, even "0000000000", is marked "R".
            // A null rdate throws NullPointerException, which the catch turns into an IOException.
            if (rdate.equals("00000000")) {
                putBuffer(mBuffer, "", 1);					// 예약 또는 즉시발송
            } else {
                putBuffer(mBuffer, "R", 1);
            }
           
            putBuffer(mBuffer, callphone1, 4);		// 수신번호 1
            putBuffer(mBuffer, callphone2, 4);		// 수신번호 2 
            putBuffer(mBuffer, callphone3, 4);		// 수신번호 3
            putBuffer(mBuffer, callmessage, 120);	// 문자 메시지
            
            putBuffer(mBuffer, rdate, 10);				// 예약일자
            putBuffer(mBuffer, rtime, 8);					// 예약시간
            
            putBuffer(mBuffer, "", 3);						// 망구분 
            
            // Writes 4 bytes, lowest first (member 1 gives 01 00 00 00). The widths before this
            // add up to 248, the same offset that ackMsg reads the number back from.
            mBuffer.putInt(member);								// 별도처리여부
            
            putBuffer(mBuffer, reqphone1, 4);			// 송신번호 1
            putBuffer(mBuffer, reqphone2, 4);			// 송신번호 2 
            putBuffer(mBuffer, reqphone3, 4);			// 송신번호 3
            putBuffer(mBuffer, callname, 32);			// 수신자명
            
            putBuffer(mBuffer, "", 16);						// LMS 타이틀 	
            putBuffer(mBuffer, reserved, 16);			// 문자 예비번호
            
            // Sets the limit to the bytes written and the position to 0, so send sees only this
            // packet; without it, nothing would remain between the position and the limit.
            mBuffer.flip();
            
            send(mBuffer);
            
        } catch (Exception e) {
            // The original exception's text goes into the message and its stack trace is copied,
            // so callers only ever see IOException from this method.
            IOException ie = new IOException(
                    "Send to Msg packet is failed! (" +
                    e.toString() + ")");
            ie.setStackTrace(e.getStackTrace());
            throw ie;
        }
    }
    
    
    
		/**
     * @param member 메세지 고유번호
     * @param rdate 예약일자, "00000000" 이면 즉시발송
     * @throws IOException
     */
    public void sendFirstMsg(int member,
            String usercode, String username, 
            String callphone1, String callphone2, String callphone3,
            String callmessage, String rdate, String rtime,
            String reqphone1, String reqphone2, String reqphone3,
            String callname, String deptcode, String reserved
            ) throws IOException {
    	
        try {
        	
            mBuffer.clear();
          
            putBuffer(mBuffer, getCommand(), 1);	
            putBuffer(mBuffer, getType(), 1);			
            
            putBuffer(mBuffer, rdate, 10);				// 예약 일자
            putBuffer(mBuffer, rtime, 8);					// 예약 시간
            putBuffer(mBuffer, usercode, 30);			// 문자 전송번호
            putBuffer(mBuffer, username, 16);			// 씨리얼 번호
            putBuffer(mBuffer, deptcode, 12);			// 사용자 고유키 
            putBuffer(mBuffer, getDeptname(), 16);		// sendType
            
            if (rdate.equals("00000000")) {
                putBuffer(mBuffer, "", 1);				// 예약 또는 즉시발송
            } else {
                putBuffer(mBuffer, "R", 1);
            }
           
            putBuffer(mBuffer, callphone1, 4);			// 수신번호 1
            putBuffer(mBuffer, callphone2, 4);			// 수신번호 2 
            putBuffer(mBuffer, callphone3, 4);			// 수신번호 3
            
            putBuffer(mBuffer, callmessage, 120);		// 문자 메시지
            
            putBuffer(mBuffer, rdate, 10);				// 예약일자
            putBuffer(mBuffer, rtime, 8);				// 예약시간
            
            putBuffer(mBuffer, "", 3);					// 망구분 
            
            mBuffer.putInt(member);						// 별도처리여부
            
            putBuffer(mBuffer, reqphone1, 4);			// 송신번호 1
            putBuffer(mBuffer, reqphone2, 4);			// 송신번호 2 
            putBuffer(mBuffer, reqphone3, 4);			// 송신번호 3
            
            putBuffer(mBuffer, callname, 32);			// 수신자명
            
            // The second copy of member sits at offset 296. It takes the first 4 bytes of the
            // 16-byte title area in sendMsg, so TITLE shrinks to 12 and the packet still totals
            // 328 bytes.
            mBuffer.putInt(member);						// user member 중복처리여부
            
            putBuffer(mBuffer, "", 12);					// TITLE	
            putBuffer(mBuffer, reserved, 16);			// 문자 예비번호
            
            mBuffer.flip();
            
            send(mBuffer);
            
        } catch (Exception e) {
            IOException ie = new IOException(
                    "Send to Msg packet is failed! (" +
                    e.toString() + ")");
            ie.setStackTrace(e.getStackTrace());
            throw ie;
        }
    }
    
    
    
    /**
     * Uses its own layout in rBuffer, with 5-byte phone parts and a 9-byte date. The widths add up
     * to 200 of the 204 bytes. member lands at offset 48 and the reservation flag at offset 15,
     * the offsets ackDongbo reads.
     */
    public void sendDongbo(
    				int member,
    				String callphone1, String callphone2, String callphone3, String callmessage,
    				String rdate, String rtime,
    				String reqphone1, String reqphone2, String reqphone3, String callname,
            String reserved
    		) throws IOException {
    	
        try {
            rBuffer.clear();
            
            // Report buffer
            putBuffer(rBuffer, callphone1, 5);		// 수신번호 1
            putBuffer(rBuffer, callphone2, 5);		// 수신번호 2
            putBuffer(rBuffer, callphone3, 5);		// 수신번호 3
            
            if (rdate.equals("00000000")) {
                putBuffer(rBuffer, "", 1);				// 예약 또는 즉시발송
            } else {
                putBuffer(rBuffer, "R", 1);
            }
            
          putBuffer(rBuffer, reqphone1, 5);			// 송신번호 1
          putBuffer(rBuffer, reqphone2, 5);			// 송신번호 2
          putBuffer(rBuffer, reqphone3, 5);			// 송신번호 3
            
          putBuffer(rBuffer, callname, 16);			// 수신자명
          
          putBuffer(rBuffer, "", 1);						// 메시지 구분 
          
          rBuffer.putInt(member);								// 별도 처리여부
                  
          putBuffer(rBuffer, "", 4);						// 수신자 아이디
          
          putBuffer(rBuffer, callmessage, 120);	// 메세지
           
          putBuffer(rBuffer, rdate, 9);					// 예약일자
          putBuffer(rBuffer, rtime, 7);					// 예약시간
          
          putBuffer(rBuffer, reserved, 8);			// 기타구분을 위해 예비번호
          
          rBuffer.flip();
          
          send(rBuffer);
          
        } catch (Exception e) {
            IOException ie = new IOException(
                    "Send to Dongbo packet is failed! (" +
                    e.toString() + ")");

            ie.setStackTrace(e.getStackTrace());
            throw ie;
        }
    }
    
    
    
    /**
     * Reads member at 248 and the result byte at 94. In the sendMsg layout, 94 is where the
     * one-byte reservation flag was written. The result byte becomes a one-character string.
     */
    public SendReport ackMsg() throws TimeoutException, IOException {
        try {
            mBuffer.clear();
            int length = recv(mBuffer);
						// This IOException is caught by the generic catch below and wrapped again,
						// so its text shows up nested inside the outer message.
						if (length <= 0) {
							throw new IOException("Receive to Ack Msg packet is failed! (Read is null)");
            }
            return new SendReport(mBuffer.getInt(248), (char) mBuffer.get(94)+""); // 메시지 고유번호, 결과
        } catch (TimeoutException e) {
        		TimeoutException te = new TimeoutException(e.getMessage());
        		te.setStackTrace(e.getStackTrace());
        		throw te;
        } catch (Exception e) {
            IOException ie = new IOException(
                    "Receive to Ack Msg packet is failed! (" +
                    e.toString() + ")");

            ie.setStackTrace(e.getStackTrace());
            throw ie;
        }
    }
    
    
    
		/**
     * Receive the ack of a Dongbo packet
     * @throws IOException
     */
    public SendReport ackDongbo() throws IOException {
        // Receives into mBuffer, not rBuffer, and reads offsets 48 and 15 from the sendDongbo
        // layout. A TimeoutException from recv is caught by the generic catch here, so it reaches
        // the caller as IOException.
        try {
            mBuffer.clear();
            int length = recv(mBuffer);
            
						if (length <= 0) {
							throw new IOException("Receive to Ack Dongbo packet is failed! (Read is null)");
            }
            
            return new SendReport(mBuffer.getInt(48), (char) mBuffer.get(15)+""); //  메시지 고유번호, 결과
        } catch (Exception e) {
            IOException ie = new IOException(
                    "Receive to Ack Dongbo packet is failed! (" +
                    e.toString() + ")");
            ie.setStackTrace(e.getStackTrace());
            throw ie;
        }
    }
    
    
    /**
     * Uses the fixed codes "C" and "n" in place of getCommand and getType. Only rdate, usercode
     * and deptcode are filled; every other field is blank and member is 0. The widths add up to
     * the same 328 bytes as sendMsg.
     */
    public void sendRequest(
            String rdate,
            String usercode,
            String deptcode
            ) throws IOException {
    	
        try {
            mBuffer.clear();
        		
            putBuffer(mBuffer, "C", 1);  // 송신전문
            
            putBuffer(mBuffer, "n", 1);  // 메시지 종류 
                   
            putBuffer(mBuffer, rdate, 10);				// 리포트 일자
            
            putBuffer(mBuffer, "", 8);			// 리포트 시간
             
            putBuffer(mBuffer, usercode, 30);			// 문자 전송번호
              
            putBuffer(mBuffer, "", 16);			// 씨리얼 번호
            putBuffer(mBuffer, deptcode, 12);			// 사용자 고유키 
            putBuffer(mBuffer, "", 16);					// 로그인 아이디
            
            putBuffer(mBuffer, "", 1);					// 예약 또는 즉시발송 
             
            putBuffer(mBuffer, "", 4);		// 수신번호 1
            putBuffer(mBuffer, "", 4);		// 수신번호 2 
            putBuffer(mBuffer, "", 4);		// 수신번호 3
            putBuffer(mBuffer, "", 120);	// 문자 메시지
            
            putBuffer(mBuffer, "", 10);				// 예약일자
            putBuffer(mBuffer, "", 8);					// 예약시간
            
            putBuffer(mBuffer, "", 3);						// 망구분 
            
            mBuffer.putInt(0);										// 별도처리여부
            
            putBuffer(mBuffer, "", 4);			// 송신번호 1
            putBuffer(mBuffer, "", 4);			// 송신번호 2 
            putBuffer(mBuffer, "", 4);			// 송신번호 3
            
            putBuffer(mBuffer, "", 32);			// LMS TITLE
            
            // Two 32-byte fields close this layout, where sendMsg has callname followed by two
            // 16-byte fields; the byte count is the same.
            putBuffer(mBuffer, "", 32);			// 메시지 
            
            mBuffer.flip();
  
            send(mBuffer);
            
        } catch (Exception e) {
            IOException ie = new IOException(
                    "Send to Request packet is failed! (" +
                    e.toString() + ")");
            ie.setStackTrace(e.getStackTrace());
            throw ie;
        }
    }
    
    
    
		/**
     * @return 전송결과 리포트, 결과가 "X" 이거나 수신 실패 시 null
     */
    public SureSMSDeliveryReport ackRequest() {
    	
        try {
            drBuffer.clear();
           
            int length = recv(drBuffer);
            byte[] bt = drBuffer.array();
            
            // Decodes byte 0 with the platform default charset. This happens before the length
            // check, so it reads whatever the backing array already holds.
            String result = new String(bt,0,1).trim();
            
            if (result.equals("X"))
            	return null;
            
            if (length <= 0) {
            	return null;            	
            } else {
            	// Reads the errorcode as ASCII digits at bytes 92 to 99, member as a little-endian
            	// int at 116, the date at 22 to 29 and the time at 32 to 37. All of these fall
            	// inside the 148-byte buffer.
            	SureSMSDeliveryReport report =  new SureSMSDeliveryReport(result,	
            			drBuffer.getInt(116), Integer.parseInt(new String(bt,92,8).trim()), new String(bt,22,8).trim(), new String(bt,32,6).trim());
	
            	return report;
            }
        } catch (Exception e) {
        	// Any failure, including a NumberFormatException from a non-numeric errorcode, gives
        	// null, the same result as "X" or an empty read.
        	return null;
        }
    }
}
