// Part of the stand-in for the app's SIP stack (a modified MjSIP that no registry serves).
package org.zoolu.sdp;

/** An SDP attribute, "a=name:value" or "a=name". */
public class AttributeField {
	private String name;
	private String value;

	public AttributeField(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/** Parses "name:value" or "name" (the text after "a="). */
	public AttributeField(String attribute) {
		int i = attribute.indexOf(':');
		name = (i < 0) ? attribute.trim() : attribute.substring(0, i).trim();
		value = (i < 0) ? null : attribute.substring(i + 1).trim();
	}

	public String getAttributeName() {
		return name;
	}

	/** The value, or null for a flag attribute. */
	public String getAttributeValue() {
		return value;
	}

	/** "name:value" or "name", without "a=". */
	public String toString() {
		return (value == null) ? name : name + ":" + value;
	}
}
