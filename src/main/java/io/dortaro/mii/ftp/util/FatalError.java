/*
 * An exception that carries MII's fatal-error text, with a check that throws it when a parsed
 * answer holds one.
 */
package io.dortaro.mii.ftp.util;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;


/**
 * What MII refuses: it answers &lt;Rowsets&gt;&lt;FatalError&gt;message&lt;/FatalError&gt;&lt;/Rowsets&gt;
 */
public class FatalError extends Exception {

	public FatalError(String message) {
		super(message);
	}

	public static void checkForFatalError(Document document) throws FatalError, XPathExpressionException {
		// Only the first FatalError directly under the root Rowsets element counts; an answer
		// without one returns normally.
		Node node = (Node) XPathFactory.newInstance().newXPath().compile("/Rowsets[1]/FatalError[1]").evaluate(document, XPathConstants.NODE);
		if (node != null) {
			throw new FatalError(node.getTextContent());
		}
	}
}
