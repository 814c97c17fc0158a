/*
 * Builds fixed-width binary packets for a text-messaging server and parses its fixed-offset
 * replies, using the send and recv methods of the AlleLioConnection superclass. A message goes out
 * as two packets from sendMsg, and ackMsg reads the acknowledgement. A result query goes out from
 * sendRequest, and ackRequest reads its replies. The constructor allocates the three buffers once,
 * and each call clears and refills them, so calls on one instance must not overlap. Send and
 * acknowledgement failures surface as IOException or TimeoutException, while ackRequest turns
 * every failure into null.
 */
package com.allelio.net.ims;

import com.allelio.net.SendReport;
import com.allelio.net.AlleLioConnection;
import com.allelio.net.Version;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeoutException;

public class SureIMSConnection extends AlleLioConnection {	
	/**
	 * Outgoing packet buffer; the widths in sendMsg's second packet add up to exactly its 680
	 * bytes, and sendRequest's widths add up to 328.
	 */
	private ByteBuffer mBuffer;	
	/**
	 * Holds one 148-byte result record, big-endian so that the int at offset 116 is read in
	 * network order.
	 */
	private ByteBuffer drBuffer;
	private ByteBuffer ackBuffer;
	
	public SureIMSConnection(String command, String type) {
		super(Version.VERSION_NAME, command, type);
		this.mBuffer = ByteBuffer.allocate(680);
		this.mBuffer.order(ByteOrder.LITTLE_ENDIAN);
		this.drBuffer = ByteBuffer.allocate(148);
		this.drBuffer.order(ByteOrder.BIG_ENDIAN);
		// The 8-byte acknowledgement is a little-endian int followed by 4 status bytes.
		this.ackBuffer = ByteBuffer.allocate(8);
		this.ackBuffer.order(ByteOrder.LITTLE_ENDIAN);
	}
	
	/**
	 * 문자마다 4자리 hex 문자열로 변환
	 * 
	 * @param s hex로 변환할 문자열
	 * @return String
	 */
	public static String stringToHex(String s) {
		String result = "";
		// Each UTF-16 char becomes four uppercase hex digits, e.g. "A" gives "0041" and U+AC00
		// gives "AC00", so the output is four times the input length and 128 characters fill the
		// 512-wide body field.
		for(int i=0;i < s.length();i++){
			result += String.format("%04X", (int)s.charAt(i));
		}
		return result;
	}

	/**
	 * 메세지 발송 함수
	 * 
	 * @param member 사용자 식별자
	 * @param usercode 사용자 아이디
	 * @param deptcode 부서 코드
	 * @param username 사용자 이름
	 * @param country 국가번호 
	 * @param callphone 발신번호
	 * @param reqname 요청명
	 * @param reqphone1 확인요청번호
	 * @param reqphone2 확인요청번호
	 * @param reqphone3 확인요청번호
	 * @param callmessage 본문 내용
	 * @param rdate 예약발송요청날짜 (현재시간 일때는 00000000)
	 * @param rtime 예약발송요청시간
	 * @param encodeFlag U 또는 u 이면 본문을 hex로 변환하여 발송
	 * @throws IOException
	 */
	public void sendMsg(int member, String usercode, String deptcode, String username, String country, String callphone, String reqname, 
			String reqphone1, String reqphone2, String reqphone3, String callmessage, String rdate, 
			String rtime, String encodeFlag) throws IOException {
		try{
			this.mBuffer.clear();
			// Header packet: command, type, reservation date and time, and user and department
			// identity; these widths total 92 bytes before the two ints.
			this.putBuffer(this.mBuffer, getCommand(), 1);
			this.putBuffer(this.mBuffer, getType(), 1);
			this.putBuffer(this.mBuffer, rdate, 8);
			this.putBuffer(this.mBuffer, rtime, 6);
			this.putBuffer(this.mBuffer, usercode, 30);
			this.putBuffer(this.mBuffer, username, 16);
			this.putBuffer(this.mBuffer, deptcode, 12);
			this.putBuffer(this.mBuffer, getDeptname(), 16);
			this.putBuffer(this.mBuffer, "", 2);
			
			// Little-endian ints carrying 680, the width total of the body packet built below, and
			// the constant 1.
			this.mBuffer.putInt(680);
			this.mBuffer.putInt(1);
			
			// 228 blank bytes bring the header to 328 bytes; flip then sets the limit to what was
			// written.
			this.putBuffer(this.mBuffer, "", 228);
			this.mBuffer.flip();	
			send(this.mBuffer);
			
			// The buffer is cleared and reused for the body packet, whose widths
			// 30+16+4+20+512+8+6+4+4+4+32+1+1+2, then a 4-byte int and 32 blanks, total 680.
			this.mBuffer.clear();
			this.putBuffer(this.mBuffer, usercode, 30);
			this.putBuffer(this.mBuffer, username, 16);
			this.putBuffer(this.mBuffer, country, 4);
			this.putBuffer(this.mBuffer, callphone, 20);
			
			// A null encodeFlag throws here and is reported as IOException; "u" or "U" sends the
			// body as hex text and sets the encoding byte to "2", anything else sends it unchanged
			// with "0".
			if( encodeFlag.equals("u") || encodeFlag.equals("U") ) {
				this.putBuffer(this.mBuffer, stringToHex(callmessage), 512);
			} else {
				this.putBuffer(this.mBuffer, callmessage, 512);
			}
			
			this.putBuffer(this.mBuffer, rdate, 8);
			this.putBuffer(this.mBuffer, rtime, 6);
			this.putBuffer(this.mBuffer, reqphone1, 4);
			this.putBuffer(this.mBuffer, reqphone2, 4);
			this.putBuffer(this.mBuffer, reqphone3, 4);
			this.putBuffer(this.mBuffer, reqname, 32);
			
			// The all-zero date means send now and leaves the marker blank; any other date marks a
			// reservation with "R".
			if( rdate.equals("00000000") ) {
				this.putBuffer(this.mBuffer, "", 1);
			} else {
				this.putBuffer(this.mBuffer, "R", 1);
			}
			
			if( encodeFlag.equals("u") || encodeFlag.equals("U") ) {
				this.putBuffer(this.mBuffer, "2", 1);
			} else {
				this.putBuffer(this.mBuffer, "0", 1);
			}
			
			this.putBuffer(this.mBuffer, "", 2);
			// The caller's member number goes out as a little-endian int, and ackMsg reads an int
			// back from the same position in its reply.
			this.mBuffer.putInt(member);
			this.putBuffer(this.mBuffer, "", 32);
			this.mBuffer.flip();	
			send(this.mBuffer);
		}catch(Exception e){
			// Any exception is rethrown as IOException carrying the original message text and
			// stack trace.
			IOException ie = new IOException("Send to Msg packet is failed! ("+e.toString()+")");
			ie.setStackTrace(e.getStackTrace());
			throw ie;
		}
	}

	/**
	 * 메세지 전송 요청 후 결과 응답 확인
	 * 
	 * @return SendReport 전송 결과 정보
	 * @throws TimeoutException
	 * @throws IOException
	 */
	public SendReport ackMsg() throws TimeoutException, IOException{
		try{
			this.ackBuffer.clear();		
			// A non-positive read length becomes IOException, which the generic catch below wraps
			// once more.
			int len = recv(this.ackBuffer);
			if(len<=0) throw new IOException("Receive to Ack Msg packet is failed! (Read is null)");
			byte[] bt = this.ackBuffer.array();
			// Bytes 0-3 hold the member as a little-endian int, and bytes 4-7 hold the trimmed
			// status text.
			return new SendReport(this.ackBuffer.getInt(0),new String(bt,4,4).trim());
		}catch(TimeoutException e){
			// Timeouts stay TimeoutException so that callers can tell them apart from other
			// receive errors.
			TimeoutException te = new TimeoutException(e.getMessage());
			te.setStackTrace(e.getStackTrace());
			throw te;
		}
		catch(Exception e){
			IOException ie = new IOException("Receive to Ack Msg packet is failed! ("+e.toString()+")");
			ie.setStackTrace(e.getStackTrace());
			throw ie;
		}
	}
	

	/**
	 * 메세지 결과 요청
	 * 
	 * @param rdate 요청날짜
	 * @param usercode 사용자 아이디
	 * @param deptcode 부서 코드
	 * @throws IOException
	 */
	public void sendRequest(String rdate, String usercode, String deptcode) throws IOException{

		try{
			// Query packet "C","I" carrying the date, user and department; the blank fields and
			// the zero int bring it to 328 bytes, well under the 680-byte buffer.
			this.mBuffer.clear();	
			this.putBuffer(this.mBuffer, "C", 1);
			this.putBuffer(this.mBuffer, "I", 1);
			this.putBuffer(this.mBuffer, rdate, 10);
			this.putBuffer(this.mBuffer, "", 8);
			this.putBuffer(this.mBuffer, usercode, 30);
			this.putBuffer(this.mBuffer, "", 16);
			this.putBuffer(this.mBuffer, deptcode, 12);
			this.putBuffer(this.mBuffer, "", 16);
			this.putBuffer(this.mBuffer, "", 1);
			this.putBuffer(this.mBuffer, "", 4);
			this.putBuffer(this.mBuffer, "", 4);
			this.putBuffer(this.mBuffer, "", 4);
			this.putBuffer(this.mBuffer, "", 120);
			this.putBuffer(this.mBuffer, "", 10);
			this.putBuffer(this.mBuffer, "", 8);
			this.putBuffer(this.mBuffer, "", 3);
			this.mBuffer.putInt(0);				
			this.putBuffer(this.mBuffer, "", 4);
			this.putBuffer(this.mBuffer, "", 4);
			this.putBuffer(this.mBuffer, "", 4);
			this.putBuffer(this.mBuffer, "", 32);
			this.putBuffer(this.mBuffer, "", 32);
			this.mBuffer.flip();	
			send(this.mBuffer);
		}
		catch(Exception e){
			IOException ie = new IOException("Send to Request packet is failed! ("+e.toString()+")");
			ie.setStackTrace(e.getStackTrace());
			throw ie;
		}
	}
	
	/**
	 * 전송 결과 수신
	 * 
	 * @return SureIMSDeliveryReport 수신 결과 (결과가 없거나 오류일 때는 null)
	 */	
	public SureIMSDeliveryReport ackRequest(){
		try{
			this.drBuffer.clear();			
			// No exception escapes: a read error or an unparsable error code yields null, as does
			// a first byte of "X".
			int len = recv(this.drBuffer);
			byte[] bt = this.drBuffer.array();
			String result = new String(bt,0,1).trim();
			if(result.equals("X")) return null;
			if(len<=0) return null;
			// Offsets: result at 0, date at 22 (8 bytes), time at 32 (6), error code as decimal
			// text at 92 (8), member as a big-endian int at 116.
			return new SureIMSDeliveryReport(result, this.drBuffer.getInt(116), Integer.parseInt(new String(bt,92,8).trim()), new String(bt,22,8).trim(), new String(bt,32,6).trim());
		}catch(Exception e){
			return null;
		}
	}		
}
