package com.torrivia.android.paymentgateway;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * <p>
 * Class used to hold parsed XML response from a service lookup.
 */
final class ServiceInfoResponse extends XmlResponse {
	//////////////////////////////////////////////////////////////
	// Class data members.
	static final private long serialVersionUID = 6796673275098592628L;

	//////////////////////////////////////////////////////////////
	// Instance data members.
	
	/** XML keys used to identify various aspects of a response to torrivia service info. */
	private final String SERVICE_ID_KEY         = "service_id",
						 FREQUENCY_PERIOD_KEY   = "frequency_period",
						 CHARGE_TYPE_KEY        = "charge_type",
						 SHORT_CODE_KEY         = "short_code",
						 TERMS_KEY				= "terms",
						 LANGUAGE_CODE_KEY		= "language_code",
						 SUPPORT_NUMBER_KEY		= "support_number",
						 CURRENCY_PREFIX_KEY    = "currency_prefix",
						 CURRENCY_SYMBOL_KEY    = "currency_symbol",
						 INITIAL_OPTIN_KEY      = "initialoptin",
						 SECONDARY_OPTIN_KEY    = "secondaryoptin",
						 DIALOG_TEXT_KEY        = "dialog_text",
						 SEGMENT1_KEY           = "segment_1",
						 SEGMENT2_KEY           = "segment_2",
						 SEGMENT3_KEY           = "segment_3",
						 SEGMENT4_KEY           = "segment_4",
						 SEGMENT5_KEY           = "segment_5",
						 SEGMENT6_KEY           = "segment_6",
						 SEGMENT7_KEY           = "segment_7",
						 SEGMENT8_KEY           = "segment_8",
						 SEGMENT9_KEY           = "segment_9",
						 TEXT_KEY           	= "text",
						 KEYWORD_KEY         	= "keyword",
						 SUPPRESS_MT_KEY        = "suppress_mt";
						        
	/** Values handed in through the constructor. */
	private String currency;
	
	
	/** Values parsed from the response. */
	long     serviceId        = -1;
	/**
	 * These defaults are overwritten by the constructor. A missing element gives an empty string,
	 * not the initializer value.
	 */
	String   shortCode        = "";
	/**
	 * This field has no initializer and is always assigned in the constructor from
	 * getElementValue.
	 */
	private String frequencyPeriod;
	String   terms            = "";
	private String chargeType = "";
	OptinInfo initialOptin,
			   secondaryOptin;
	
	private String currencyPrefix  = "";
	private String currencySymbol  = "";
	private String languageCode    = "";
	private String supportNumber    = "";
	
	/** Other members. */
	private long   sequence         = -1;
	private String shortCodeMessage = "";
	private long   startTime        = -1;

	private double price            = 0;
	private boolean recurring       = false;
	
	/**
	 * Ten slots, but only indices 1 to 9 are filled, so the index equals the segment number. Slot
	 * 0 is always null, and all slots stay null when dialog_text is absent.
	 */
	String[] dialogSegments = new String[10];
	
	
	//////////////////////////////////////////////////////////////
	// Instance methods.
	/**
	 * Constructor.
	 * 
	 * @param xmlSource  The XML response to lookup.
	 * @param startTime  The time the process started.
	 * @param sequence   The sequence value used in the request.
	 * @param shortCodeMessage  The shortCodeMessage used in the request.
	 * @param currency   The currency being used.
	 * @param price      The price being charged.
	 * @param recurring  True if service is recurring.
	 * @throws ParserConfigurationException
	 * @throws IOException
	 * @throws SAXException
	 * @throws IllegalArgumentException
	 */
	ServiceInfoResponse(String xmlSource, long startTime, long sequence, String shortCodeMessage, String currency, double price, boolean recurring) throws ParserConfigurationException, IOException, SAXException, IllegalArgumentException {
		super(xmlSource);
		
		// Setup and parse the service info specific data here.
		this.startTime  = startTime;
		this.currency   = currency;
		this.price		= price;
		this.recurring  = recurring;
		this.sequence   = sequence;
		this.shortCodeMessage = shortCodeMessage;
		// serviceId is -1 when service_id is missing, empty or not a valid long.
		this.serviceId     = this.getLongElementValue(this.responseElement, SERVICE_ID_KEY        );
		this.frequencyPeriod        = this.getElementValue(this.responseElement, FREQUENCY_PERIOD_KEY  );
		this.shortCode     = this.getElementValue(this.responseElement, SHORT_CODE_KEY        );
		this.chargeType    = this.getElementValue(this.responseElement, CHARGE_TYPE_KEY       );
		this.currencyPrefix    = this.getElementValue(this.responseElement, CURRENCY_PREFIX_KEY       );
		this.currencySymbol    = this.getElementValue(this.responseElement, CURRENCY_SYMBOL_KEY       );
		this.terms      = this.getElementValue(this.responseElement, TERMS_KEY 			    );
		this.languageCode      = this.getElementValue(this.responseElement, LANGUAGE_CODE_KEY           );
		this.supportNumber      = this.getElementValue(this.responseElement, SUPPORT_NUMBER_KEY           );
		

		
		// Initial optin; a missing element is ignored.
		try {
			// Get reference to element.
			Element optinInfo = (Element)this.responseElement.getElementsByTagName(INITIAL_OPTIN_KEY).item(0);
			// item(0) returns null when the tag is absent, so hasChildNodes throws
			// NullPointerException. The catch below turns that into "no initial optin", leaving
			// initialOptin null. getElementsByTagName matches descendants at any depth, not just
			// direct children.
			if(optinInfo.hasChildNodes()) {
				// Initialize child.
				this.initialOptin = new OptinInfo();
				
				// Populate object details.
					
				this.initialOptin.keyword           = this.getElementValue(optinInfo, KEYWORD_KEY   );
				// The keyword and text lookups search only inside the optin element. A "text" tag
				// elsewhere in the response is not picked up here.
				this.initialOptin.text              = this.getElementValue(optinInfo, TEXT_KEY   );
				// parseBoolean is true only for "true" in any case. An empty or missing
				// suppress_mt gives false.
				this.initialOptin.suppressReply = Boolean.parseBoolean(this.getElementValue(optinInfo, SUPPRESS_MT_KEY));
			}
		} catch (Exception exception) {
			// Do nothing.
		}
		
		
		// Secondary optin is optional.
		try {
			// Get reference to element.
			Element optinInfo = (Element)this.responseElement.getElementsByTagName(SECONDARY_OPTIN_KEY).item(0);
			// This follows the same null-item pattern as the initial optin: an absent or empty
			// secondaryoptin leaves secondaryOptin null.
			if(optinInfo.hasChildNodes()) {
				// Initialize child.
				this.secondaryOptin = new OptinInfo();
				
				// Populate object details.
				this.secondaryOptin.keyword           = this.getElementValue(optinInfo, KEYWORD_KEY);
				this.secondaryOptin.text              = this.getElementValue(optinInfo, TEXT_KEY);
				this.secondaryOptin.suppressReply = Boolean.parseBoolean(this.getElementValue(optinInfo, SUPPRESS_MT_KEY));
			}
		} catch (Exception exception) {
			// Do nothing, same as above.
		}

		// Dialog text is optional
		try {
			// Get reference to element.
			Element dialogText = (Element) this.responseElement.getElementsByTagName(this.DIALOG_TEXT_KEY).item(0);
			// An absent dialog_text throws here and is swallowed, leaving every segment null. A
			// present element with a missing segment stores "" for that slot instead.
			if (dialogText.hasChildNodes()) {
				this.dialogSegments[1] = this.getElementValue(dialogText, this.SEGMENT1_KEY);
				this.dialogSegments[2] = this.getElementValue(dialogText, this.SEGMENT2_KEY);
				this.dialogSegments[3] = this.getElementValue(dialogText, this.SEGMENT3_KEY);
				this.dialogSegments[4] = this.getElementValue(dialogText, this.SEGMENT4_KEY);
				this.dialogSegments[5] = this.getElementValue(dialogText, this.SEGMENT5_KEY);
				this.dialogSegments[6] = this.getElementValue(dialogText, this.SEGMENT6_KEY);
				this.dialogSegments[7] = this.getElementValue(dialogText, this.SEGMENT7_KEY);
				this.dialogSegments[8] = this.getElementValue(dialogText, this.SEGMENT8_KEY);
				this.dialogSegments[9] = this.getElementValue(dialogText, this.SEGMENT9_KEY);
			}
		} catch (Exception exception) {
			// Do nothing, same as above.
		}
	}
	
	/**
	 * Returns details of this object as a string.
	 * 
	 * @return A string of the values of this object.
	 */
	@Override
	public final String toString() {
		return "id=[" + this.serviceId + "], errorCode=[" + this.errorCode + "], message=[" + this.message + "], frequency=[" + this.frequencyPeriod + "], shortCode=[" + this.shortCode + "], chargeType=[" + this.chargeType + "], initialOptin=[" + this.initialOptin + "], secondaryOptin=[" + this.secondaryOptin + "], currencyPrefix=[" + this.currencyPrefix + "], currencySymbol=[" + this.currencySymbol + "], terms=[" + this.terms + "], languageCode=[" + this.languageCode + "], supportNumber=[" + this.supportNumber + "].";
	}
}
