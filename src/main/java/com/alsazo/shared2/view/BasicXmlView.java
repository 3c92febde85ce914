/*
 * Serializes the response object to XML with a new XMLFormatter on each render, configured from
 * this view's object tag, collection tag and version flag, which can be set as bean properties.
 */
package com.alsazo.shared2.view;

import com.alsazo.common2.formatter.XMLFormatter;

public class BasicXmlView extends BaseView {
	
	
	public static final String DEFAULT_CONTENT_TYPE = "application/xml";
	
	
	private String objectTag = "object";
	
	private String collectionTag = "collection";
	
	private Boolean printVersion = true;	
	
	
	public BasicXmlView() {
		setContentType(DEFAULT_CONTENT_TYPE);
		setExposePathVariables(false);
	}	
	
	
	public void setObjectTag(String objectTag) {
		this.objectTag = objectTag;
	}	
	
	public void setCollectionTag(String collectionTag) {
		this.collectionTag = collectionTag;
	}	
	
	public void setPrintVersion(Boolean printVersion) {
		this.printVersion = printVersion;
	}	
	

	/**
	 * The settings are copied into each new formatter, so a change made through the setters
	 * applies from the next render on.
	 */
	@Override
	protected byte[] convert(Object value) throws Exception {
		XMLFormatter fmt = new XMLFormatter();
		fmt.setCollectionTag(collectionTag);
		fmt.setObjectTag(objectTag);
		fmt.setPrintVersion(printVersion);
		return fmt.getResultAsByteArray(value);
	}

}
