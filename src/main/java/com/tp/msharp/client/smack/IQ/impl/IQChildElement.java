package com.tp.msharp.client.smack.IQ.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * IQ child representation of receiving IQ packet.
 * This is generic class which can represent any IQ packet.
 */
public class IQChildElement {
	/**
	 * IQ element name
	 */
	private String name;
	
	/**
	 * IQ element value
	 */
	private String value;
	
	/**
	 * IQ element child elements
	 */
	private List<IQChildElement> children;
	
	/**
	 * IQ element's parent IQ element
	 */
	private IQChildElement parent;
	
	/**
	 * IQ elements attributes
	 */
	private Map<String, String> attributes;
	
	
	/**
	 * Constructor initialize IQChildElement object and sets some properties
	 * @param inName
	 */
	public IQChildElement(String inName) {
		setName(inName);
		setValue(null);
		setAttributes(new HashMap<String, String>());
		setChildren(new ArrayList<IQChildElement>());
	}
	
	
	/**
	 * returns IQ element name
	 * @return String
	 */
	public String getName() {
		return name;
	}
	
	
	/**
	 * Set IQ element name
	 * @param inName
	 */
	public void setName(String inName) {
		name = inName;
	}
	
	/**
	 * Returns IQ element value
	 * @return String
	 */
	public String getValue() {
		return value;
	}
	
	
	/**
	 * Set IQ element's value
	 * @param inValue
	 */
	public void setValue(String inValue) {
		value = inValue;
	}
	
	
	/**
	 * Returns IQ element's children
	 * @return List<IQChildElement> children of element
	 */
	public List<IQChildElement> getChildren() {
		return children;
	}
	
	
	/**
	 * Adds child element
	 * @param inChild
	 */
	public void addChildren(IQChildElement inChild) {
		children.add(inChild);
	}
	
	
	/**
	 * Set IQ element's children
	 * @param inChildren
	 */
	public void setChildren(List<IQChildElement> inChildren) {
		children = inChildren;
	}
	
	
	/**
	 * Return IQ Element's attributes
	 * @return Map<String, String> IQ Element's attributes
	 */
	public Map<String, String> getAttributes() {
		return attributes;
	}
	
	
	/**
	 * Set IQ element's attributes
	 * @param inAttributes
	 */
	public void setAttributes(Map<String, String> inAttributes) {
		attributes = inAttributes;
	}
	
	
	/**
	 * Adds IQ element's attribute
	 * @param inName
	 * @param inValue
	 */
	public void addAttributes(String inName, String inValue) {
		attributes.put(inName, inValue);
	}
	
	
	/**
	 * Returns IQ element's parent object
	 * @return IQChildElement parent IQ element object
	 */
	public IQChildElement getParent() {
		return parent;
	}
	
	
	/**
	 * Sets IQ element's parent IQChildElement
	 * @param inParent
	 */
	public void setParent(IQChildElement inParent) {
		parent = inParent;
	}
}
