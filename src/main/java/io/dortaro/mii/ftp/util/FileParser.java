package io.dortaro.mii.ftp.util;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;


public class FileParser {

	/**
	 * The bytes that RETR sends for the file that MII loaded: under WEB and META-INF the
	 * Base64 of its third row, else the document itself
	 */
	public static byte[] parseFileToBytes(Document document, String MIIPath) {
		try {
			// tokens[1] is the second segment, so "Proj/WEB/index.html" is a web file; a leading
			// slash would shift the segments by one.
			String[] tokens = MIIPath.split("[/]");
			if (tokens.length > 1 && (tokens[1].equals("WEB") || tokens[1].equals("META-INF"))) {
				Node node = (Node) XPathFactory.newInstance().newXPath().compile("/Rowsets[1]/Rowset[1]/Row[3]/Value").evaluate(document, XPathConstants.NODE);
				// A missing Value node gives an empty file, not an error.
				return node == null ? new byte[0] : Base64.decode(node.getTextContent());
			}
			StringWriter writer = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException("Could not read the file " + MIIPath + ": " + e.getMessage(), e);
		}
	}
}
