/*
 * Speaks a fixed-width binary protocol with a multimedia-messaging server through the send and
 * recv methods of AlleLioConnection. doAuth and ackAuth make one authentication round. sendMsg and
 * ackMsg submit a message with up to three attachments and read its receipt. sendRequest,
 * ackRequest and sendRequestAck query results and acknowledge each one received. Fixed-size
 * requests reuse the 328-byte mBuffer, while message and attachment packets get buffers sized to
 * their content. Text lengths are counted in MS949 bytes, where ASCII takes one byte and Hangul
 * syllables take two.
 */
package com.allelio.net.mms;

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

public class SureMMSConnection extends AlleLioConnection {
	/**
	 * Shared buffer for the auth, result-query and result-acknowledgement packets; the query
	 * layout fills its 328 bytes exactly.
	 */
	private ByteBuffer mBuffer;	
	/**
	 * One 112-byte result record, read by ackRequest at fixed offsets.
	 */
	private ByteBuffer drBuffer;
	private ByteBuffer authBuffer;
	/**
	 * Receipt reply: 32 bytes of member text followed by 4 bytes of status.
	 */
	private ByteBuffer ackBuffer;
	
	public SureMMSConnection(String command, String type) {
		super(Version.VERSION_NAME, command, type);
		this.mBuffer = ByteBuffer.allocate(328);
		this.mBuffer.order(ByteOrder.LITTLE_ENDIAN);
		this.drBuffer = ByteBuffer.allocate(112);
		this.drBuffer.order(ByteOrder.LITTLE_ENDIAN);	
		this.authBuffer = ByteBuffer.allocate(4);
		this.authBuffer.order(ByteOrder.LITTLE_ENDIAN);
		this.ackBuffer = ByteBuffer.allocate(36);
		this.ackBuffer.order(ByteOrder.LITTLE_ENDIAN);

	}

	/**
	 * 사용자 인증 요청
	 * @param usercode 사용자 아이디
	 * @param deptcode 부서 코드
	 * @throws IOException
	 */
	public void doAuth(String usercode, String deptcode) throws IOException{
		try{
			this.mBuffer.clear();
			// Auth packet: command, department code and name, user, and 8 blank bytes, 67 bytes in
			// all.
			this.putBuffer(this.mBuffer, getCommand(), 1);
			this.putBuffer(this.mBuffer, deptcode, 12);		
			this.putBuffer(this.mBuffer, getDeptname(), 16);		
			this.putBuffer(this.mBuffer, usercode, 30);		
			this.putBuffer(this.mBuffer, "", 8);		
			this.mBuffer.flip();	
			send(this.mBuffer);
		}
		catch(Exception e){
			IOException ie = new IOException("Send to Auth packet is failed! ("+e.toString()+")");
			ie.setStackTrace(e.getStackTrace());
			throw ie;
		}
	}
	
	/**
	 * 인증 요청 후 사용자 인증 결과 확인
	 * @return String 인증 결과 코드
	 * @throws TimeoutException
	 * @throws IOException
	 */
	public String ackAuth() throws TimeoutException, IOException{
		try{
			this.authBuffer.clear();		
			// A non-positive read length becomes IOException; otherwise the four reply bytes are
			// returned as trimmed text.
			int len = recv(this.authBuffer);
			if(len<=0) throw new IOException("Receive to Ack Auth packet is failed! (Read is null)");
			byte[] bt = this.authBuffer.array();
			return new String(bt, 0, 4).trim();
		}catch(TimeoutException e){
			TimeoutException te = new TimeoutException(e.getMessage());
			te.setStackTrace(e.getStackTrace());
			throw te;
		}
		catch(Exception e){
			IOException ie = new IOException("Receive to Ack Auth packet is failed! ("+e.toString()+")");
			ie.setStackTrace(e.getStackTrace());
			throw ie;
		}
	}
	/**
	 * 멀티파트 메세지 발송
	 * @param member 사용자식별자
	 * @param usercode 발송자 아이디
	 * @param deptcode 발송자 부서코드
	 * @param callphone 발송번호
	 * @param reqphone 수신번호
	 * @param rtime 예약전송시간
	 * @param subject 메세지 제목
	 * @param callmessage 전송메세지
	 * @param filepath1 첨부파일경로1
	 * @param filepath2 첨부파일경로2
	 * @param filepath3 첨부파일경로3
	 * @throws IOException
	 */
	public void sendMsg(int member, String usercode, String deptcode, String callphone, String reqphone, String rtime, String subject, String callmessage, String filepath1, String filepath2, String filepath3) throws IOException{
		try{
			// Blank or whitespace-only paths are skipped, so the announced count runs from 0 to 3;
			// a null path throws and is reported as IOException.
			ArrayList<String> files = new ArrayList<String>();
			if(!filepath1.trim().equals("")) files.add(filepath1);
			if(!filepath2.trim().equals("")) files.add(filepath2);
			if(!filepath3.trim().equals("")) files.add(filepath3);
			// Header widths 1+32+13+13+16+120+4+4+1+4 sum to 208, so the buffer holds the header
			// plus the MS949-encoded message; e.g. "Hi 안녕" is 7 bytes, giving 215.
			ByteBuffer buffer = ByteBuffer.allocate(208+callmessage.getBytes("MS949").length);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			this.putBuffer(buffer, getType(), 1);
			// The member number travels as decimal text in a 32-wide field, which ackMsg parses
			// back with Integer.parseInt.
			this.putBuffer(buffer, String.valueOf(member), 32);
			this.putBuffer(buffer, callphone, 13);
			this.putBuffer(buffer, reqphone, 13);
			this.putBuffer(buffer, rtime, 16);
			this.putBuffer(buffer, subject, 120);
			this.putBuffer(buffer, "1", 4);
			this.putBuffer(buffer, String.valueOf(files.size()), 4);
			this.putBuffer(buffer, "N", 1);
			// The length field and the body width use the MS949 byte count rather than the char
			// count, so the declared length is in bytes.
			this.putBuffer(buffer, String.valueOf(callmessage.getBytes("MS949").length), 4);
			this.putBuffer(buffer, callmessage, callmessage.getBytes("MS949").length);
			buffer.flip();	
			send(buffer);
			// Each attachment follows the header as its own packet: its length as 10-wide text,
			// its type as 4-wide text, then the raw file bytes, which is 14 bytes plus the file.
			for(int i=0;i<files.size();i++){
				File file = new File(files.get(i).trim());
				int fileLength = (int)file.length();
				// The type is the text after the last dot of the untrimmed path, e.g.
				// "img/photo.jpeg" gives "jpeg"; with no dot, lastIndexOf returns -1 and the whole
				// path is used.
				String fileType = files.get(i).substring(files.get(i).lastIndexOf(".")+1);
				byte[] btFile = new byte[(int) file.length()];
				// The array is sized from File.length, and try-with-resources closes the stream
				// even if reading fails.
				try (FileInputStream fis = new FileInputStream(file)) {
					fis.read(btFile);
				}
				ByteBuffer fbuffer = ByteBuffer.allocate(14+fileLength);
				fbuffer.order(ByteOrder.LITTLE_ENDIAN);
				this.putBuffer(fbuffer, String.valueOf(fileLength), 10);
				this.putBuffer(fbuffer, fileType, 4);
				fbuffer.put(btFile);
				fbuffer.flip();	
				send(fbuffer);
			}
		}catch(Exception e){
			IOException ie = new IOException("Send to Msg packet is failed! ("+e.toString()+")");
			ie.setStackTrace(e.getStackTrace());
			throw ie;
		}
	}
	
	/**
	 * 멀티파트 메세지 발송 (바이트 형태 파일 첨부)
	 * @param member 사용자식별자
	 * @param usercode 발송자 아이디
	 * @param deptcode 발송자 부서코드
	 * @param callphone 발송번호
	 * @param reqphone 수신번호
	 * @param rtime 예약전송시간
	 * @param subject 메세지 제목
	 * @param callmessage 전송메세지
	 * @param file1 첨부파일1
	 * @param file2 첨부파일2
	 * @param file3 첨부파일3
	 * @throws IOException
	 */	
	public void sendMsg(int member, String usercode, String deptcode, String callphone, String reqphone, String rtime, String subject, String callmessage, byte[] file1, byte[] file2, byte[] file3) throws IOException{
		try{
			// Only null arguments are left out; any non-null array, even an empty one, is sent as
			// an attachment.
			ArrayList<byte[]> files = new ArrayList<byte[]>();
			if(file1!=null&&!file1.equals("")) files.add(file1);
			if(file2!=null&&!file2.equals("")) files.add(file2);
			if(file3!=null&&!file3.equals("")) files.add(file3);
			ByteBuffer buffer = ByteBuffer.allocate(208+callmessage.getBytes("MS949").length);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			this.putBuffer(buffer, getType(), 1);
			this.putBuffer(buffer, String.valueOf(member), 32);
			this.putBuffer(buffer, callphone, 13);
			this.putBuffer(buffer, reqphone, 13);
			this.putBuffer(buffer, rtime, 16);
			this.putBuffer(buffer, subject, 120);
			this.putBuffer(buffer, "1", 4);
			this.putBuffer(buffer, String.valueOf(files.size()), 4);
			this.putBuffer(buffer, "N", 1);
			this.putBuffer(buffer, String.valueOf(callmessage.getBytes("MS949").length), 4);
			this.putBuffer(buffer, callmessage, callmessage.getBytes("MS949").length);
			buffer.flip();	
			send(buffer);
			for(int i=0;i<files.size();i++){
				int fileLength = files.get(i).length;
				// Every byte-array attachment is labelled "jpg", whatever its contents.
				String fileType = "jpg";
				byte[] btFile = files.get(i);
				ByteBuffer fbuffer = ByteBuffer.allocate(14+fileLength);
				fbuffer.order(ByteOrder.LITTLE_ENDIAN);
				this.putBuffer(fbuffer, String.valueOf(fileLength), 10);
				this.putBuffer(fbuffer, fileType, 4);
				fbuffer.put(btFile);
				fbuffer.flip();	
				send(fbuffer);
			}
		}catch(Exception e){
			IOException ie = new IOException("Send to Msg packet is failed! ("+e.toString()+")");
			ie.setStackTrace(e.getStackTrace());
			throw ie;
		}
	}
	
	/**
	 * 전송요청 후 접수정보 확인
	 * 
	 * @return SendReport 전송요청 결과 정보
	 * @throws TimeoutException
	 * @throws IOException
	 */
	public SendReport ackMsg() throws TimeoutException, IOException{
		try{
			this.ackBuffer.clear();		
			int len = recv(this.ackBuffer);
			if(len<=0) throw new IOException("Receive to Ack Msg packet is failed! (Read is null)");
			byte[] bt = this.ackBuffer.array();
			// Bytes 0-31 carry the member as decimal text and bytes 32-35 carry the status;
			// non-numeric member text throws NumberFormatException, which is reported as
			// IOException.
			return new SendReport(Integer.parseInt(new String(bt, 0, 32).trim()), new String(bt, 32, 4).trim());
		}catch(TimeoutException e){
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
	 * 발송 목록확인요청
	 * 
	 * @param rdate 요청날짜
	 * @param usercode 사용자 아이디
	 * @param deptcode 부서 코드
	 * @throws IOException
	 */
	public void sendRequest(String rdate, String usercode, String deptcode) throws IOException{

		try{
			this.mBuffer.clear();	
			// Result-list query "D","m" with only the date, user and department filled; its widths
			// sum to 328, exactly mBuffer's capacity.
			this.putBuffer(this.mBuffer, "D", 1);
			this.putBuffer(this.mBuffer, "m", 1);	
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
	 * @return SureMMSDeliveryReport 수신 결과 (결과가 없을 때는 null)
	 * @throws TimeoutException
	 * @throws Exception
	 */	
	public SureMMSDeliveryReport ackRequest() throws TimeoutException, Exception{
		// Unlike the other receive methods, this one wraps nothing: TimeoutException,
		// NumberFormatException and the report's IllegalArgumentException all reach the caller.
		this.drBuffer.clear();		
		int len = recv(this.drBuffer);
		byte[] bt = this.drBuffer.array();
		// The status byte sits at offset 110, and "X" means there is no result to return.
		String result = new String(bt,110,1);
		if(result.equals("X")) return null;
		if(len<=0) return null;
		// Offsets: date 30 (10 bytes), time 40 (10), send number 70 (32, parsed as the member),
		// error code 102 (8), media type 111 (1); a media type other than S, K, L or T makes the
		// report constructor throw.
		String szDate = new String(bt,30,10).trim();
		String szTime = new String(bt,40,10).trim();
		String nSendNo = new String(bt,70,32).trim();
		String szErrorCode = new String(bt,102,8).trim();
		String szMediaType = new String(bt,111,1).trim();
		return new SureMMSDeliveryReport(result, Integer.parseInt(nSendNo), Integer.parseInt(szErrorCode), szDate, szTime, szMediaType);
	}	
	
	/**
	 * 발송 결과 확인 요청
	 * 
	 * @param dr 발송 결과
	 * @param code 확인 결과 코드
	 * @throws IOException
	 */
	public void sendRequestAck(SureMMSDeliveryReport dr, char code) throws IOException{
		try{
			this.mBuffer.clear();	
			// Acknowledges one result by echoing its member (32-wide text), the caller's code (1)
			// and its error code (8), 41 bytes in all, reusing mBuffer.
			this.putBuffer(this.mBuffer,dr.getMember()+"", 32);
			this.putBuffer(this.mBuffer,code+"", 1);
			this.putBuffer(this.mBuffer,dr.getErrorCode()+"", 8);
			this.mBuffer.flip();	
			send(this.mBuffer);
		}
		catch(Exception e){
			IOException ie = new IOException("Send to RequestAck packet is failed! ("+e.toString()+")");
			ie.setStackTrace(e.getStackTrace());
			throw ie;
		}
	}
}
