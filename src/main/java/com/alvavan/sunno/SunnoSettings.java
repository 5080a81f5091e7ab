/*
 * Parses the "settings" section from SettingsParser into a map from element paths to lists of
 * attribute lists, each attribute kept as a "name=value" string. A top-level element with
 * attributes is stored under its name. Its child elements are stored under "parent/child", with
 * each child element contributing one inner list. For example, <im><server host="h"
 * port="5222"/></im> gives "im/server" -> [["host=h","port=5222"]]. getAttributeValue scans those
 * strings for the first matching name, and startIM reads its "im/server" values that way.
 */
package com.alvavan.sunno;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SunnoSettings {
	
    private String TAG = "SettingsServer";
        
	/**
	 * Each inner list holds one element's attributes, and the outer list collects siblings grouped
	 * under the same key.
	 */
	private Map<String, ArrayList<ArrayList<String>>> Settings = new HashMap<String, ArrayList<ArrayList<String>>>();
	
	private Node parentNode;
	
	private static SunnoSettings ref = null;

	private SunnoSettings(){
	}
	
	public void parse()
	{
		parentNode = SettingsParser.getNode("settings");
		try {
			for( Node memberNode = parentNode.getFirstChild(); memberNode != null; memberNode = memberNode.getNextSibling() )
			{
				int nodeType = memberNode.getNodeType();
				if ( nodeType == Node.ELEMENT_NODE )
				{
					String nodeName = memberNode.getNodeName();
					ArrayList<ArrayList<String>> value = new ArrayList<ArrayList<String>>();
					if (memberNode.hasAttributes()) 
					{
					    NamedNodeMap attributes = memberNode.getAttributes();
					    ArrayList<String> attribvalue = new ArrayList<String>();
					    for( int counter =0; counter < attributes.getLength(); counter++ )
					    {
					    	Attr attrib = (Attr) attributes.item(counter);
					    	String attribName = attrib.getName();
					    	attribvalue.add( attribName+"="+attrib.getValue() );
					    }
					    value.add(attribvalue);
					    Settings.put( nodeName, value );					    
					}
					if (memberNode.hasChildNodes())
					{
						NodeList childrenNodes = memberNode.getChildNodes();
						ArrayList<ArrayList<String>> childValue = new ArrayList<ArrayList<String>>();
						String prevChildName = null;
						for( int counter = 0; counter < childrenNodes.getLength(); counter++) 
						{
							Node childNode = childrenNodes.item(counter);
							String childNodeName = childNode.getNodeName();
							// Text and comment nodes are skipped, so whitespace between elements
							// does not break the grouping by previous child name.
							if( childNodeName.equalsIgnoreCase( "#text" ) || childNodeName.equalsIgnoreCase("#comment"))
								continue;
							
							if(prevChildName == null)
								prevChildName = childNodeName;
				
							// Consecutive children with the same name share one list, so two
							// adjacent <server> elements give two attribute lists under one key. A
							// name not contained in the previous child's name starts a new list,
							// which then replaces any earlier entry under that key.
							if( !prevChildName.contains(childNodeName) )
									childValue =  new  ArrayList<ArrayList<String>>();
							
							if ( childNode.hasAttributes() )
							{
								NamedNodeMap attributes = childNode.getAttributes();
								 ArrayList<String> attribvalue = new ArrayList<String>();
								for( int attribCounter =0; attribCounter < attributes.getLength(); attribCounter++ )
							    {
							    	Attr attrib = (Attr) attributes.item(attribCounter);
							    	String attribName = attrib.getName();
							    	attribvalue.add( attribName+"="+attrib.getValue() );
							    }
								childValue.add(attribvalue);
								Settings.put( nodeName + "/" + childNodeName, childValue ); 						
							}
							
							prevChildName = childNodeName;
						}
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		// Dumps every parsed key with its lists at verbose level.
		Log.v(TAG,"Settings" );
		Iterator<String> it = Settings.keySet().iterator();
		while(it.hasNext()){
			String settingName = it.next();
			ArrayList<ArrayList<String>> values = Settings.get(settingName);
			Log.v(TAG, settingName +":"+values );
		}
		
	}
	
	public static synchronized SunnoSettings getInstance(){
		if( ref == null ){
			ref = new SunnoSettings();
		}
		return ref;
	}
	
	/**
	 * Reads the "frequency" attribute of the settings node itself, so parse must have set
	 * parentNode first.
	 */
	public Long getSettingsFrequency(){
		long frequency = Long.valueOf( SettingsParser.getNodeAttributeValue(parentNode,"frequency") );
		return frequency;
	}
	
	public ArrayList<ArrayList<String>> getSettingsAttributes( String setting ){
		return ( Settings.containsKey(setting)) ? Settings.get(setting) : null;
	}
	
	/**
	 * Returns the first match across all inner lists, or null when the setting or the attribute is
	 * absent.
	 */
	public String getAttributeValue( String setting, String attribute ){
		String return_val = null;
		    
		if(  Settings.containsKey ( setting) ){
			ArrayList<ArrayList<String>> attribSet = Settings.get(setting);
			
			for( ArrayList<String> attrib : attribSet ){
				for( String item : attrib ){
					// The limit of -1 keeps empty fields, so "x=" yields "", and "url=a=b" splits
					// into three parts that the loop below rejoins into "a=b".
					String[] keyval = item.split("=", -1);
					if(keyval[0].equals(attribute)){
						return_val = keyval[1];
						if(keyval.length>2){
							for(int i =2; i<keyval.length; i++)
								return_val = return_val+"="+keyval[i];
						}
						return return_val;
					}
				}
			}
			
			Log.v(TAG, "Setting:" + setting + ", Attribute:" + attribute + ", not found.");
		} 
		
		return return_val;
	}
}
