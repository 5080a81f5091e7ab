/*
 * Flattens the "feature" section from SettingsParser into a map of attribute values and answers
 * visibility and label queries on it. For each element child of the section, attributes are stored
 * under "element/attr", and attributes of that element's own children are stored under
 * "element/child/attr". For example, <chat display="enable" displayname="Chat"/> yields
 * "chat/display"="enable" and "chat/displayname"="Chat". Queries need parse to have run, and a
 * repeated parse overwrites matching keys without clearing old ones.
 */
package com.alvavan.sunno;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SunnoFeatures {
	
    private String TAG = "SettingsServer";
        
	/**
	 * Keys are slash-joined node and attribute names, and values are the raw attribute strings.
	 */
	private Map<String, String> Features = new HashMap<String, String>();
	
	private Node parentNode;
	
	private static SunnoFeatures ref = null;

	private SunnoFeatures(){}
	
	public static synchronized SunnoFeatures getInstance(){
		if( ref == null ){
			ref = new SunnoFeatures();
		}
		return ref;
	}

	public void parse()
	{
		parentNode = SettingsParser.getNode("feature");
		// Any exception during the walk is printed, and entries already added stay in the map.
		try {
			for( Node memberNode = parentNode.getFirstChild(); memberNode != null; memberNode = memberNode.getNextSibling() )
			{
				int nodeType = memberNode.getNodeType();
				if ( nodeType == Node.ELEMENT_NODE )
				{
					String nodeName = memberNode.getNodeName();
					if (memberNode.hasAttributes()) 
					{
					    NamedNodeMap attributes = memberNode.getAttributes();
					    for( int counter =0; counter < attributes.getLength(); counter++ )
					    {
					    	Attr attrib = (Attr) attributes.item(counter);
					    	String attribName = attrib.getName();
					    	String value = attrib.getValue();
					    	Features.put( nodeName + "/" + attribName, value);
					    } 
					}
					if (memberNode.hasChildNodes())
					{
						NodeList childrenNodes = memberNode.getChildNodes();
						for( int counter = 0; counter < childrenNodes.getLength(); counter++) 
						{
							Node childNode = childrenNodes.item(counter);
							String childNodeName = childNode.getNodeName();
							if (childNode.hasAttributes())
							{
								NamedNodeMap attributes = childNode.getAttributes();
								for( int attribCounter =0; attribCounter < attributes.getLength(); attribCounter++ )
							    {
							    	Attr attrib = (Attr) attributes.item(attribCounter);
							    	String attribName = attrib.getName();
							    	String value = attrib.getValue();
							    	Features.put( nodeName + "/" + childNodeName + "/" + attribName, value ); 
							    }
							}
						}
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * True only for a "display" value of exactly "enable". A missing, empty or unknown value,
	 * "disable" and "hide" all give false.
	 */
	public boolean isFeatureEnable( String Name )
	{
		boolean ret = false;
		String setting = Features.get( Name + "/" + "display");
		// contains is checked first because valueOf throws IllegalArgumentException for a name
		// that is not a constant.
		if( setting != null && !setting.equals("") && Display.contains(setting) )
		{
			if( Display.valueOf(setting) == Display.enable )
				ret = true;
			else
				ret = false;
		}
		return ret;
	
	}
	
	/**
	 * Defaults to true, so a feature with no valid "display" value counts as hidden as well as not
	 * enabled. Only "enable" and "disable" make it visible.
	 */
	public boolean isFeatureHide( String Name )
	{
		boolean ret = true;
		String setting = Features.get( Name + "/" + "display");
		if( setting != null && !setting.equals("") && Display.contains(setting) )
		{
			if( Display.valueOf(setting) == Display.hide )
				ret = true;
			else
				ret = false;
		}
		return ret;
	
	}
	
	/**
	 * Returns "" rather than null when no displayname attribute was parsed.
	 */
	public String getFeatureName( String Name )
	{
		String ret = null;
		ret = Features.get( Name + "/" + "displayname");
		return (ret == null) ? "" : ret;
	}
	
	private enum Display{
		enable,
		disable,
		hide;
		
		/**
		 * Compares names case-sensitively, so "Enable" is not accepted.
		 */
		private static boolean contains(String value) {
		    boolean contain = false;
		    for (Display display : Display.values()) {
		      if (display.name().equals(value)) {
		    	  contain = true;
	    	      break;
		      }
		    }
		    return contain;
		}
		
	}
}
