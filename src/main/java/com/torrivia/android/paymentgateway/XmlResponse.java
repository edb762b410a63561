package com.torrivia.android.paymentgateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <p>
 * Class used to hold parsed XML response from the gateway.
 */
class XmlResponse implements Serializable {
	//////////////////////////////////////////////////////////////
	// Class data members.
	static final private long serialVersionUID = 8745418779073235932L;
	
	//////////////////////////////////////////////////////////////
	// Instance data members.
	/** The XML response used to populate object. */
	private transient String xmlSource            = "";
	
	/** Tag we're looking for. */
	private         String responseTagName        = "response",
						   errorCodeKey           = "error_code", 
						   messageKey             = "message";

	/** Protected fields (accessible from subclasses). */
	protected  int    errorCode                    = -1;
	/**
	 * errorCode stays -1 and message "" only if parsing never reaches the <response> element. The
	 * constructor otherwise overwrites both.
	 */
	protected  String message                      = "";
	
	/** We'll parse the whole response into this element and then allow the subclasses to parse off items they want from it. */
	protected transient Element responseElement;

	// //////////////////////////////////////////////////////////////
	// Instance methods.
	/**
	 * Construct an object from the XML supplied in the constructor.
	 * 
	 * @param xml  The given XML source to be parsed.
	 * @throws ParserConfigurationException
	 * @throws IOException
	 * @throws SAXException
	 * @throws IllegalArgumentException
	 */
	XmlResponse(String xml) throws ParserConfigurationException, IOException, SAXException {
		// Save off the source XML for later use.
		this.xmlSource = xml;
				
		// Setup our XML model from given response.
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
			// Refuse DOCTYPE declarations so no external entities get resolved.
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException exception) {
			// Parser doesn't know the feature; keep its defaults.
		}
		// The factory is not namespace-aware by default. Tag lookups therefore match the raw
		// qualified name, e.g. "response" but not "ns:response".
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		InputSource xmlInputSource = new InputSource();
		// The XML is read from an already-decoded String, so any encoding declared in the XML
		// prolog does not change how the characters are read.
		xmlInputSource.setCharacterStream(new StringReader(xml));
		
		// Parse the given XML.
		Document document = documentBuilder.parse(xmlInputSource);
		
		
		// Extract out the <response> elements.
		this.responseElement = null;
		// Only the first <response> in document order is used, and it must have at least one child
		// node. A whitespace-only text child counts. Subclasses rely on responseElement being
		// non-null after this constructor returns.
		if(document.getElementsByTagName(this.responseTagName) != null && document.getElementsByTagName(this.responseTagName).getLength() > 0 && document.getElementsByTagName(this.responseTagName).item(0) != null && document.getElementsByTagName(this.responseTagName).item(0).hasChildNodes()) {
			this.responseElement = (Element)document.getElementsByTagName(this.responseTagName).item(0);
			// errorCode is -1 when error_code is missing or not an int. That is the same value as
			// the field default.
			this.errorCode = this.getIntElementValue(this.responseElement, this.errorCodeKey);
			this.message   = this.getElementValue(this.responseElement, this.messageKey  );
		} else {
			// getClass() names the runtime subclass, e.g. a TransactionResponse failure names
			// TransactionResponse.
			throw new IllegalArgumentException("Unable to find proper XML to parse into a [" + this.getClass().getName() + "] object.");
		}
	}

	/**
	 * Given an XML element, this method will search the child nodes for a given
	 * name and extract out the value as an integer.
	 * 
	 * @param element  The parent {@link Element} to search for the value.
	 * @param name     The name of node to lookup.
	 * @return The value of the node, or -1 if missing or not a number.
	 */
	private Integer getIntElementValue(Element element, String name) {
		// The -1 sentinel cannot be told apart from a response that really contains -1.
		int    number = -1;
		String value  = "";
		
		try {
			// Extract the string value.
			value = this.getElementValue(element, name);
			
			// Convert to the proper format.
			if(value != "") {
				// parseInt rejects surrounding whitespace and out-of-range values. " 5 " and
				// "2147483648" both end up as -1.
				number = Integer.parseInt(value);
			}
		} catch(Exception exception) {
			// Just return -1.
		}
		
		// Return the number.
		return number;
	}
	
	/**
	 * Given an XML element, this method will search the child nodes for a given
	 * name and extract out the value as a long.
	 * 
	 * @param element  The parent {@link Element} to search for the value.
	 * @param name     The name of node to lookup.
	 * @return The value of the node, or -1 if missing or not a number.
	 */
	protected final Long getLongElementValue(Element element, String name) {
		long   number = -1;
		String value  = "";
		
		try {
			// Extract the string value.
			value = this.getElementValue(element, name);
			
			// Convert to the proper format.
			if(value != "") {
				// Long.parseLong has the same rules: " 7" or any value beyond the 64-bit range
				// returns -1.
				number = Long.parseLong(value);
			}
		} catch(Exception exception) {
			// Just return -1.
		}
		
		// Return the number.
		return number;
	}
	
	/**
	 * Given an XML element, this method will search the child nodes for a given
	 * name and extract out the value.
	 * 
	 * @param element  The parent {@link Element} to search for the value.
	 * @param name     The name of node to lookup.
	 * @return The value of the node, or an empty string if there is none.
	 */
	protected final String getElementValue(Element element, String name) {
		String result = "";
		
		// This returns the first matching descendant in document order, and only its first child
		// node's value. For "<a>x<b/>y</a>" the result is "x". If that first child is an element,
		// getNodeValue yields null, not "".
		if(element != null && element.getElementsByTagName(name).getLength() != 0) {
			try {
				if(element.getElementsByTagName(name) != null && element.getElementsByTagName(name).getLength() > 0 && element.getElementsByTagName(name).item(0) != null && element.getElementsByTagName(name).item(0).hasChildNodes()) {
					// This succeeds when a node exists.
					result = element.getElementsByTagName(name).item(0).getFirstChild().getNodeValue();
				}
			} catch(Exception exception) {
				// Variable goes to return empty string (no matching node).
			}
		}

		// The result is "" when element is null, the tag is absent or empty, or a lookup throws.
		return result;
	}
	
	/**
	 * Serializes this object.
	 * 
	 * @return A Base64 encoded string of this object's serialized form.
	 */
	protected final String serialize() {
		// Initialize objects.
		String               serializedObject = null;
		// xmlSource and responseElement are transient, so after a round trip through deserialize
		// responseElement is null. Only errorCode, message, the tag names and non-transient
		// subclass fields are restored.
		ByteArrayOutputStream stream           = null;
		ObjectOutput         objectStream     = null;
		byte[]               bytes            = null;
		
		// Write to the stream.
		try {
			// Open up the byteStream.
			stream = new ByteArrayOutputStream();
			
			// Open the serialized Object stream.
			objectStream = new ObjectOutputStream(stream);
			
			// Write object into stream.
			objectStream.writeObject(this);
			
			// Convert stream to bytes.
			bytes = stream.toByteArray();
		} catch(Exception exception) {
			// Leave bytes unset.
		} finally {
			if(stream != null) {
				try {
					stream.close();
				} catch(IOException exception) {
					// Do nothing.
				}
			}
			if(objectStream != null) {
				try {
					objectStream.close();
				} catch(IOException exception) {
					// Do nothing.
				}
			}
		}
	
		// Convert to Base64 encoding in string format.
		serializedObject = new String(Base64Codec.encode(bytes));

		// Return the serialized object.
		return serializedObject;
	}


	/**
	 * Deserializes a given object back to a real object from a Base64 String.
	 * 
	 * @param serializedObject  A string of a Base64-encoded byte array.
	 * @return The original object stored in the Base64 String.
	 */
	protected final static Object deserialize(String serializedObject) {
		// Init objects we'll use.
		byte[]   bytes          = null;
		// Any failure leaves null: bad Base64, a length not a multiple of 4, a corrupt stream or
		// an unknown class. Callers must check for null before casting.
		Object   object         = null;
		ByteArrayInputStream stream = null;
		ObjectInput objectInput = null;
		
		try {
			// Convert our string to a byte array.
			bytes = Base64Codec.decode(serializedObject);	
		
			// Setup the streams.
			stream      = new ByteArrayInputStream(bytes);
			// The ObjectInputStream constructor already reads the stream header, so truncated or
			// non-serialized input fails here, before readObject.
			objectInput = new ObjectInputStream(stream);
			
			// Read object out of the stream.
			object = objectInput.readObject();
		} catch(Exception exception) {
			// It fails, just return what we should have (null).
			object = null;
		} finally {
			// Clean up the objects.
			if (stream != null) {
				try {
					stream.close();
				} catch(IOException exception) {
					// Do nothing.
				}
			}
			if (objectInput != null) {
				try {
					objectInput.close();
				} catch(IOException ex) {
					// Do nothing.
				}
			}
		}
		
		// Return the deserialized object or null if it failed.
		return object;
	}
	
}
