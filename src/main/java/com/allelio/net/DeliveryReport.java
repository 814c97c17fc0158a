/*
 * Holds one immutable delivery result: the result code, member, carrier error code, and receive
 * date and time. Reports sort by member. Identity comes from a hash fixed at construction that
 * mixes in the creation time, so equals and hashCode treat separately built reports as distinct
 * even when every field matches.
 */
package com.allelio.net;

import java.io.Serializable;

public class DeliveryReport implements Comparable<DeliveryReport>, Serializable {
	private static final long serialVersionUID = -5074779074768693956L;
	
	private final String mResult;
	private final int mMember;
	private final int mErrorCode;
	private final String mRecvDate;
	private final String mRecvTime;
	private final int mHashcode;
	
	public DeliveryReport(String result, int member, int errorcode, String recvDate, String recvTime) {
		mResult = result;
		mMember = member;
		mErrorCode = errorcode;
		mRecvDate = recvDate;
		mRecvTime = recvTime;
		// The current milliseconds lead the hashed string, so member 7 with error 0 built at two
		// different instants usually yields two different hashes.
		mHashcode = String.format("%s%s%s%s%s%s", 
				Long.toString(System.currentTimeMillis()), getResult(), Integer.toString(getMember()), Integer.toString(getErrorCode()), getRecvDate(), getRecvTime()).hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof DeliveryReport) {
			// Equality rests only on the stored hash; the fields themselves are never compared.
			if(o.hashCode() == hashCode())
				return true;
			else
				return false;
		}
		else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		return mHashcode;
	}
	
	/**
	  * Return a string containing a concise, human-readable description of this object.
	  * @return a printable representation of this object.
	  */
	@Override
	public String toString() {
		// The hash is left out, so two unequal reports can print alike.
		return String.format("%s [member=%d, result=%s, error_code=%d, receive_date=%s, receive_time=%s]",
				getClass().getSimpleName(), getMember(), getResult(), getErrorCode(), getRecvDate(), getRecvTime());
	}
	
	@Override
	public int compareTo(DeliveryReport o) {
		if(o == null) {
			throw new IllegalArgumentException("Trying to compare with NULL value");
		}
		else {
			// Sorts ascending by member: member 3 against member 5 returns -2.
			return getMember() - o.getMember();
		}
	}

	/*****************************************************************************
	 * MO 값입니다. F/M/Z
	 */
	public String getResult() {
		return mResult;
	}

	/*****************************************************************************
	 * 단문결과값입니다.
	 */
	public int getMember() {
		return mMember;
	}

	/*****************************************************************************
	 * 통신사오류코드.
	 */
	public int getErrorCode() {
		return mErrorCode;
	}

	/*****************************************************************************
	 * 수신일자입니다.yyyy-mm-dd
	 */
	public String getRecvDate() {
		return mRecvDate;
	}

	/*****************************************************************************
	 * 수신시간입니다. hh:mm:ss
	 */
	public String getRecvTime() {
		return mRecvTime;
	}
}
