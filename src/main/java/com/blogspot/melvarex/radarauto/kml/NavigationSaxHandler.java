package com.blogspot.melvarex.radarauto.kml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects KML Placemarks into a NavigationDataSet. Elements are matched on
 * localName, case-sensitively, so the parser must report local names.
 */
public class NavigationSaxHandler extends DefaultHandler {

	// ===========================================================
	// Fields
	// ===========================================================

	private boolean in_kmltag = false;
	private boolean in_placemarktag = false;
	private boolean in_nametag = false;
	private boolean in_descriptiontag = false;
	private boolean in_pointtag = false;
	private boolean in_coordinatestag = false;

	private NavigationDataSet navigationDataSet = new NavigationDataSet();
	private StringBuffer buffer;

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public NavigationDataSet getParsedData() {
		return this.navigationDataSet;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	@Override
	public void startDocument() throws SAXException {
		// A new data set is made for each document, so getParsedData only returns the last parse.
		this.navigationDataSet = new NavigationDataSet();
	}

	@Override
	public void endDocument() throws SAXException {
		// Nothing to do
	}

	/** Gets be called on opening tags like:
	 * <tag>
	 * Can provide attribute(s), when xml was like:
	 * <tag attribute="attributeValue">*/
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (localName.equals("kml")) {
			this.in_kmltag = true;
		} else if (localName.equals("Placemark")) {
			this.in_placemarktag = true;
			// A placemark is created when its element opens and is added to the set only when it
			// closes.
			this.navigationDataSet.setCurrentPlacemark(new Placemark());
		} else if (localName.equals("name")) {
			this.buffer = new StringBuffer();
			this.in_nametag = true;
		} else if (localName.equals("description")) {
			this.buffer = new StringBuffer();
			this.in_descriptiontag = true;
		} else if (localName.equals("Point")) {
			this.in_pointtag = true;
		} else if (localName.equals("coordinates")) {
			this.buffer = new StringBuffer();
			this.in_coordinatestag = true;
		}
	}

	/** Gets be called on closing tags like:
	 * </tag> */
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals("kml")) {
			this.in_kmltag = false;
		} else if (localName.equals("Placemark")) {
			this.in_placemarktag = false;
			this.navigationDataSet.addCurrentPlacemark();
			// Text after it, such as the next folder's name, belongs to no placemark.
			this.navigationDataSet.setCurrentPlacemark(null);
		} else if (localName.equals("name")) {
			this.in_nametag = false;
		} else if (localName.equals("description")) {
			this.in_descriptiontag = false;
		} else if (localName.equals("Point")) {
			this.in_pointtag = false;
		} else if (localName.equals("coordinates")) {
			this.in_coordinatestag = false;			
		}
	}

	/** Gets be called on the following structure:
	 * <tag>characters</tag> */
	@Override
	public void characters(char ch[], int start, int length) {
		// characters can be called several times for one element, so each chunk is appended to
		// the element's buffer and the setter gets the whole text so far.
		if(this.in_nametag){
			// Text found outside a Placemark gets a new placemark, so the setter always has a
			// target.
			if (this.navigationDataSet.getCurrentPlacemark() == null) {
				this.navigationDataSet.setCurrentPlacemark(new Placemark());
			}
			this.navigationDataSet.getCurrentPlacemark().setTitle(this.buffer.append(ch, start, length).toString());
		} else if (this.in_descriptiontag){
			if (this.navigationDataSet.getCurrentPlacemark() == null) {
				this.navigationDataSet.setCurrentPlacemark(new Placemark());
			}
				this.navigationDataSet.getCurrentPlacemark().setDescription(this.buffer.append(ch, start, length).toString());
		} else if (this.in_coordinatestag){
			if (this.navigationDataSet.getCurrentPlacemark() == null) {
				this.navigationDataSet.setCurrentPlacemark(new Placemark());
			}
			this.navigationDataSet.getCurrentPlacemark().setCoordinates(this.buffer.append(ch, start, length).toString());
		}
	}
}
