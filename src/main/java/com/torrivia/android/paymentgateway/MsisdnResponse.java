package com.torrivia.android.paymentgateway;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * <p>
 * Class used to hold parsed XML response from MSISDN lookup.
 */
final class MsisdnResponse extends XmlResponse {
	//////////////////////////////////////////////////////////////
	// Class data members.
	static final private long serialVersionUID = -6697519328751445688L;

	//////////////////////////////////////////////////////////////
	// Instance data members.
	/** XML keys used to identify various aspects of a response to msisdn lookup. */
	private final String MSISDN_KEY         = "msisdn",
						 CARRIER_CODE_KEY   = "carrier_code",
						 COUNTRY_CODE_KEY   = "country_code";
	/** The number and carrier code returned by the lookup. */
	String msisdn      = "";
	
	/** The actual number being looked up. */
	private String requestNumber = "";

	/**
	 * Package-private like msisdn, while requestNumber and countryCode stay private.
	 */
	String carrierCode = "";

	/** The country code returned by the lookup. */
	private String countryCode  = "";

	//////////////////////////////////////////////////////////////
	// Instance methods.
	/**
	 * Constructor.
	 * 
	 * @param xmlSource      The XML response to lookup.
	 * @param requestNumber  The number used in the request.
	 * @throws ParserConfigurationException
	 * @throws IOException
	 * @throws SAXException
	 * @throws IllegalArgumentException
	 */
	MsisdnResponse(String xmlSource, String requestNumber) throws ParserConfigurationException, IOException, SAXException, IllegalArgumentException {
		// The superclass throws IllegalArgumentException unless a non-empty <response> element
		// exists. So responseElement is never null in the lookups below.
		super(xmlSource);
		
		// Setup and parse the msisdn lookup specific data here.
		this.requestNumber = requestNumber;
		// A missing element gives an empty string rather than an exception, so a partial reply
		// still builds an object.
		this.msisdn        = this.getElementValue(this.responseElement, MSISDN_KEY       );
		this.carrierCode   = this.getElementValue(this.responseElement, CARRIER_CODE_KEY );
		this.countryCode   = this.getElementValue(this.responseElement, COUNTRY_CODE_KEY );
	}

	/**
	 * Returns details of this object as a string.
	 * 
	 * @return A string of the values of this object.
	 */
	@Override
	public final String toString() {
		// requestNumber is not included in this output.
		return "number=[" + this.msisdn + "], carrierCode=[" + this.carrierCode + "], countryCode=[" + this.countryCode + "], errorCode=[" + this.errorCode + "], message=[" + this.message + "].";
	}
}
