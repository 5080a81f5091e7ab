/*
 * Loads the settings XML file into a DOM document held by one shared instance, then has the
 * features and settings singletons read from it. If no document results, the server's settings are
 * marked invalid. The static node and attribute lookups read that same document, so parseSettings
 * must have built one before they are called.
 */
package com.alvavan.sunno;

import android.util.Log;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class SettingsParser {
	private static SettingsParser ref;
    private Document doc;
	private static String TAG = "SettingsServer";

	private SettingsParser() {};
	
	public void parseSettings(File settingsFile) {
		
		// Cleared first so that a missing file or a failed parse leaves it null and takes the
		// invalid branch instead of reusing an earlier document.
		doc = null;
		
		if (settingsFile.exists()) {
			Log.e(TAG, "File exists.");
	        buildDocument(settingsFile);		  	
		}
		
		if(doc != null) {
			Log.e(TAG, "Parse xml.");
			
			// Parse features
			SunnoFeatures.getInstance().parse();
			
			// Parse settings
			SunnoSettings.getInstance().parse();
		}
		else {
			Log.e(TAG, "Document is empty.");
			SettingsServer.getInstance().setInvalid();
	    }
	}
	
	public static synchronized SettingsParser getInstance() {
        if (ref == null) {
            ref = new SettingsParser();
        }
        return ref;
    }
	
	
	private void buildDocument(File file) {

	    try {
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    // Keep external entities out of the settings document
		    dbf.setExpandEntityReferences(false);
		    try {
		        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    }
		    catch(ParserConfigurationException e) {
		        // Parser does not support these features
		    }
		    DocumentBuilder db = dbf.newDocumentBuilder();
	        doc = db.parse(file);
	    } 
	    catch(Exception e) {
	        // Any failure, such as unreadable or malformed XML, is only printed and leaves doc
	        // null.
	        e.printStackTrace();
	    }
	}
	
	private Document getDocument() {
		return doc;
	}
	
	public static Node getNode(String tagName)
	{    	 	    
	     NodeList nList = getInstance().getDocument().getElementsByTagName(tagName);
	     // Expects exactly one element with this tag; with assertions off, the first match is
	     // returned, or null when there is none.
	     assert (nList.getLength() == 1); 
	     Node n = nList.item(0);

	     return n;
	}
	
	public static String getNodeAttributeValue(Node n, String attribName) {
	     String value = null;		    	
	     NamedNodeMap nna = n.getAttributes();				
	     
	     // Names are compared ignoring case and the loop does not stop at a match, so the last
	     // matching attribute wins; null means none matched.
	     for(int i =0; i < nna.getLength(); i++) { 
				Attr attrib = (Attr) nna.item(i); 
				if (attrib.getName().equalsIgnoreCase(attribName))
					value = attrib.getValue();
			}   
	     return value;
	}	
}
