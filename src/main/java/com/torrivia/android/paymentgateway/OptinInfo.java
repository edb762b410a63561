package com.torrivia.android.paymentgateway;

import java.io.Serializable;

/**
 * <p>
 * Class used to store opt-in details parsed from a service info response.
 */
final class OptinInfo implements Serializable {
	//////////////////////////////////////////////////////////////
	// Class data members.
	static final private long serialVersionUID = -2121942041684676335L;

	//////////////////////////////////////////////////////////////
	// Instance data members.
	String keyword,
		   text;
	/**
	 * Set from suppress_mt: false unless that value is "true" in any case. keyword and text stay
	 * null until assigned.
	 */
	boolean suppressReply;

	/**
	 * Returns details of this object as a string.
	 * 
	 * @return A string of the values of this object.
	 */
	@Override
	public final String toString() {
		return "keyword=[" + this.keyword + "], text=[" + this.text + "], suppressReply=[" + this.suppressReply + "]";
	}
}
