/*
 * Builds a DOM Document from an MII response body for the Apache HTTP client's execute call.
 */
package io.dortaro.mii.ftp.util;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.client.AbstractResponseHandler;
import org.w3c.dom.Document;


/**
 * Parses the XML answer of MII; an error status throws an HttpResponseException instead
 */
public class XMLResponseHandler extends AbstractResponseHandler<Document> {

	@Override
	public Document handleEntity(HttpEntity entity) throws IOException {
		try {
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			// With external general and parameter entities off and references left unexpanded, the
			// parser does not pull in outside content named in the answer.
			dbfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbfac.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			return docBuilder.parse(entity.getContent(), "UTF-8");
		} catch (Exception e) {
			// Any failure, even a feature the parser lacks, becomes a ClientProtocolException, an
			// IOException as handleEntity declares.
			throw new ClientProtocolException("Could not parse the answer of MII: " + e.getMessage(), e);
		}
	}
}
