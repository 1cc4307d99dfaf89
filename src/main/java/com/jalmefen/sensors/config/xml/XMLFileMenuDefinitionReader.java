/*
 * Turns the menu definition XML into menu entry objects: the file is validated against the XSD
 * given to the constructor, then parsed into a DOM, and each entry element's attributes fill one
 * object. The validate-then-parse step is shared with the offerings reader.
 */
package com.jalmefen.sensors.config.xml;

import com.jalmefen.util.global.dto.MenuEntryDataObject;

import java.io.File;
import java.util.ArrayList;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the menu definition: validates the file against the XSD, then returns its entries.
 */
public class XMLFileMenuDefinitionReader {
	private final File xsdFile;

	public XMLFileMenuDefinitionReader(File xsdFile) {
		this.xsdFile = xsdFile;
	}

	/** the elements of the tag, once the file is valid against the XSD */
	static NodeList validatedElements(File xsdFile, File xmlFile, String tag) throws Exception {
		// validate throws on the first schema violation, so an invalid file never reaches parsing;
		// the file is then read a second time to build the DOM.
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsdFile)
				.newValidator().validate(new StreamSource(xmlFile));
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlFile).getElementsByTagName(tag);
	}

	public ArrayList<MenuEntryDataObject> parse(File xmlFile) throws Exception {
		NodeList entries = validatedElements(xsdFile, xmlFile, "entry");
		ArrayList<MenuEntryDataObject> retval = new ArrayList<MenuEntryDataObject>();
		for (int i = 0; i < entries.getLength(); i++) {
			Element entry = (Element) entries.item(i);
			MenuEntryDataObject me = new MenuEntryDataObject();
			// getAttribute returns an empty string, not null, for an attribute the element lacks.
			me.setBelongstomenu(entry.getAttribute("belongstomenu"));
			me.setLabel(entry.getAttribute("label"));
			me.setUrl(entry.getAttribute("url"));
			retval.add(me);
		}
		return retval;
	}
}
