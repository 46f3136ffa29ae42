package com.sap.ui5.shared.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * XML helpers for reading module pools and module definitions.
 */
public class XMLUtils {

	/**
	 * Returns a new DOM parser; a parser is not thread-safe, so each caller gets its own.
	 */
	public DocumentBuilder getDocumentBuilder() {
		try {
			// A new factory with its default settings is made on every call.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Parses the given stream into a DOM document. The stream is not closed.
	 */
	public static Document getDocument(InputStream input) throws IOException, SAXException {
		return new XMLUtils().getDocumentBuilder().parse(input);
	}

	/**
	 * Splits a comma-separated attribute into its trimmed entries. A missing or empty attribute
	 * gives an empty list, never null.
	 */
	public static List<String> getAttributeAsStrings(Element element, String attribute) {
		List<String> result = new ArrayList<String>();
		// DOM returns an empty string for a missing attribute. Empty and blank entries are
		// dropped, so "a, ,b" gives [a, b].
		for (String value : element.getAttribute(attribute).split(",")) {
			if (!value.trim().isEmpty()) {
				result.add(value.trim());
			}
		}
		return result;
	}
}
