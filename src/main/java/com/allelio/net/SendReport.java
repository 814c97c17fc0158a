package com.allelio.net;

import java.io.Serializable;

/**
 * 단문 메시지 send 결과를 받기 위한 class입니다.
 */
public class SendReport implements Comparable<SendReport>, Serializable {
	/**
	 * Equality and hash follow the same rule as DeliveryReport: a hash fixed at construction.
	 */
	private static final long serialVersionUID = -6972255135894989964L;
	
	private final int mMember;
	private final String mStatus;
	private final int mHashcode;
	
	public SendReport(int member, String status) {
		mMember = member;
		mStatus = status;
		// Includes the current time in milliseconds, so equal member and status alone do not make
		// two reports equal.
		mHashcode = String.format("%s%s%s", 
				Long.toString(System.currentTimeMillis()), Integer.toString(getMember()), getStatus()).hashCode();
	}
	
	/**
	 * Compare the hash code with the object parameter's hash code.
	 * @param o reference object with which to compare.
	 * @return true if the hash code is same, false otherwise.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof SendReport) {
			if(o.hashCode() == hashCode())
				return true;
			else
				return false;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Returns the hash code value for this object.
	 * @see java.lang.Object#hashCode()
	 */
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
		return String.format("%s [member=%d, status=%s]",
				getClass().getSimpleName(), getMember(), getStatus());
	}
	
	@Override
	public int compareTo(SendReport o) {
		if(o == null) {
			throw new IllegalArgumentException("Trying to compare with NULL value");
		}
		else {
			// Orders by member, ascending. Equal members give 0 even when equals returns false.
			return getMember() - o.getMember();
		}
	}

	/*****************************************************************************
	 * 단문과금의 경우 Member값입니다.
	 */
	public int getMember() {
		return mMember;
	}

	/*****************************************************************************
	 * 메시지 전송결과 코드값입니다.
	 * @see com.allelio.net.SendResultStatus
	 */
	public String getStatus() {
		return mStatus;
	}
}
