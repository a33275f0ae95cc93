/*
 * Wraps DOM parsing, lookup by tag name, element insertion and removal, and serialization around
 * the JDK's default XML factories, so callers parse a document, pick and edit elements, and write
 * the tree back out.
 */
package com.adobe.devtech.utilities;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers for reading and rewriting folio and entitlements XML.
 */
public class XmlUtils {

	/**
	 * Default factory settings: not namespace-aware, so tag names are matched as written, prefix
	 * included.
	 */
	public static Document parseXmlDocument(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	public static Document parseXmlDocument(InputStream is) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
	}

	/**
	 * The child elements of every element of the given name.
	 */
	public static List<Element> getChildElements(Document doc, String name) {
		List<Element> result = new ArrayList<Element>();
		// Only direct element children are collected, in document order, skipping text and
		// comments; with several matching parents, their children follow one another in the
		// parents' order.
		for (Element parent : elements(doc.getElementsByTagName(name))) {
			for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof Element) {
					result.add((Element) child);
				}
			}
		}
		return result;
	}

	public static String getElementValue(Element element) {
		return element.getTextContent();
	}

	/**
	 * Unlike getChildElements, this returns descendants at any depth below element, not the
	 * element itself.
	 */
	public static List<Element> getElements(Element element, String name) {
		return elements(element.getElementsByTagName(name));
	}

	private static List<Element> elements(NodeList nodes) {
		List<Element> result = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++) {
			// getElementsByTagName yields only elements, so the cast holds.
			result.add((Element) nodes.item(i));
		}
		return result;
	}

	public static void removeElement(Element element) {
		// The element must be attached; a detached element has no parent node.
		element.getParentNode().removeChild(element);
	}

	public static Element createSimpleElement(Document doc, Element parent, String name, String value, boolean append) {
		Element element = doc.createElement(name);
		element.setTextContent(value);
		// The new element always becomes the parent's last child.
		parent.appendChild(element);
		return element;
	}

	/**
	 * Writes the document, without an XML declaration when it is to end up inside another document.
	 */
	public static void serializeXmlDocument(Document doc, OutputStream out, boolean omitDeclaration) throws Exception {
		// A transformer made without a stylesheet copies the tree unchanged.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
		transformer.transform(new DOMSource(doc), new StreamResult(out));
	}
}
