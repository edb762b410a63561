package com.torrivia.android.paymentgateway;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * <p>
 * Class used to hold parsed XML response from a transaction attempt.
 */
final class TransactionResponse extends XmlResponse {
	//////////////////////////////////////////////////////////////
	// Class data members.
	static final private long serialVersionUID = -2668698654202630521L;

	//////////////////////////////////////////////////////////////
	// Instance data members.
	/** XML keys used to identify various aspects of a response to a transaction. */
	private final String TRANSACTION_ID_KEY     = "transaction_id",
						 CONFIRMATION_TYPE_KEY  = "confirmation_type";
	
	/** Values parsed from the response. */
	long transactionId     = -1;
	private String confirmationType = "";

	//////////////////////////////////////////////////////////////
	// Instance methods.
	/**
	 * Constructor.
	 * 
	 * @param  xmlSource  The XML response to lookup.
	 * @throws ParserConfigurationException
	 * @throws IOException
	 * @throws SAXException
	 * @throws IllegalArgumentException
	 */
	TransactionResponse(String xmlSource) throws ParserConfigurationException, IOException, SAXException, IllegalArgumentException {
		// The superclass throws IllegalArgumentException when the reply has no non-empty
		// <response> element, so no transaction fields are read in that case.
		super(xmlSource);
		
		// Setup and parse the transaction specific data here.
		this.transactionId     = this.getLongElementValue(this.responseElement, TRANSACTION_ID_KEY   );
		// transactionId is -1 when transaction_id is missing or not a valid long. confirmationType
		// is "" when its element is absent.
		this.confirmationType  = this.getElementValue(this.responseElement, CONFIRMATION_TYPE_KEY );
	}

	/**
	 * Returns details of this object as a string.
	 * 
	 * @return A string of the values of this object.
	 */
	@Override
	public final String toString() {
		// The message field comes from the superclass and is "" when the reply carried none.
		return "id=[" + this.transactionId + "], confirmationType=[" + this.confirmationType + "], errorCode=[" + this.errorCode + "], message=[" + this.message + "].";
	}
}
