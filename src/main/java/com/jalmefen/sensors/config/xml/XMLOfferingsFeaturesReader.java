/*
 * Turns the offerings XML into feature offering objects, one per offering element in document
 * order, after the shared step in XMLFileMenuDefinitionReader has checked the file against the
 * XSD.
 */
package com.jalmefen.sensors.config.xml;

import com.jalmefen.util.global.dto.FeatureOfferingDataObject;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the licence offerings: validates the file against the XSD, then returns its offerings.
 */
public class XMLOfferingsFeaturesReader {
	private final File xsdFile;

	public XMLOfferingsFeaturesReader(File xsdFile) {
		this.xsdFile = xsdFile;
	}

	public ArrayList<FeatureOfferingDataObject> parse(File xmlFile) throws Exception {
		// An invalid file throws here, before any offering is built.
		NodeList offerings = XMLFileMenuDefinitionReader.validatedElements(xsdFile, xmlFile, "offering");
		ArrayList<FeatureOfferingDataObject> retval = new ArrayList<FeatureOfferingDataObject>();
		for (int i = 0; i < offerings.getLength(); i++) {
			Element offering = (Element) offerings.item(i);
			FeatureOfferingDataObject fo = new FeatureOfferingDataObject();
			fo.setId(offering.getAttribute("id"));
			fo.setName(offering.getAttribute("name"));
			fo.setFeatures(offering.getAttribute("features"));
			// The XML attribute is endprice; an absent attribute gives an empty string.
			fo.setEndPrice(offering.getAttribute("endprice"));
			retval.add(fo);
		}
		return retval;
	}
}
