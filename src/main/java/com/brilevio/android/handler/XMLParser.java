/*
 * Downloads an XML document from a URL on a background thread and feeds it through a SAX
 * ParserHandler that fills the caller's AdsData list. It then hands that same list to OnComplete.
 * run does every step in order: build the URL, create the reader, disable external entities,
 * attach the handler, stream and parse, then report.
 */
package com.brilevio.android.handler;

import android.content.Context;
import android.util.Log;

import com.brilevio.android.util.AdsData;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XMLParser extends Thread {
	
	Context context;
	XMLReader xmlreader;
	URL url;
	AdsData adsData;
	
	private ArrayList<AdsData> tableDataList;
	private String RequestURL;

	public XMLParser(Context context, ArrayList<AdsData> tablelist,String RequestURL){
		
		this.context = context;
		this.tableDataList = tablelist;
		this.RequestURL = RequestURL;
	}
	
	public void run(){
 
		try {
				url = new URL(RequestURL);
	
				Log.i("REQUEST URL", RequestURL);
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();     
				xmlreader = sp.getXMLReader();
				
				// do not resolve external entities from the remote document
				try {
					xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
					// parser does not support these features; parse as before
				}
				
				ParserHandler myUrlHandler = new ParserHandler(tableDataList);
				
				xmlreader.setContentHandler(myUrlHandler);
				
				InputStream in = url.openStream();
				try {
					xmlreader.parse(new InputSource(in));
				} finally {
					in.close();
				}
				
				// OnComplete runs on this worker thread, and only after a successful parse. Any
				// exception is printed and skips it.
				OnComplete(tableDataList);
	
		} catch (Exception e) {
			e.printStackTrace();
		}
		  
	}
	
/**
 * Does nothing here; overriding it is how to receive the filled list.
 */
public void OnComplete(ArrayList<AdsData> tableArray){
		
	}

	
	
	

}
