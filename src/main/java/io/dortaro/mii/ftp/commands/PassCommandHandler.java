/*
 * Logs a user in for the FTP PASS command by testing the USER name and password against the MII
 * server. It builds an HTTP executor with those credentials, requests the Catalog version, and
 * records the version found in the XML reply on the shared server object. Success is then decided
 * from the HTTP status. On success the executor is stored in the session under "EXECUTOR", where
 * the other handlers fetch it for each MII request.
 */
package io.dortaro.mii.ftp.commands;

import io.dortaro.mii.ftp.MIIFtpServer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.impl.client.HttpClientBuilder;
import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.command.ReplyCodes;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.core.session.SessionKeys;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.command.AbstractFakeCommandHandler;
import org.w3c.dom.Node;


public class PassCommandHandler extends AbstractFakeCommandHandler {

	MIIFtpServer miiFtpServer;
	
	public PassCommandHandler(MIIFtpServer server){
		this.miiFtpServer = server;
	}

	@Override
	protected void handle(Command command, Session session) {
		String password = command.getRequiredParameter(0);
		String username = (String) getRequiredSessionAttribute(session, SessionKeys.USERNAME);

		// The credentials belong to this executor alone, so each FTP session talks to MII as its
		// own user.
		Executor ex = Executor.newInstance(HttpClientBuilder.create().build()).auth(username, password);

		try {
			Response r = ex.execute(Request.Get(miiFtpServer.getMIIServerURL()
					+ "/XMII/Catalog?Mode=Version"
					+ "&session=true&Content-Type=text/xml"));

			assert (r != null);

			HttpResponse httpResponse = r.returnResponse();
			StatusLine statusLine = httpResponse.getStatusLine();
			HttpEntity entity = httpResponse.getEntity();
			int statusCode = statusLine.getStatusCode();

			XPath xPath = XPathFactory.newInstance().newXPath();

			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			dbfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbfac.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			// The first Message of the reply carries the MII version string.
			Node node = (Node) xPath.compile("/Rowsets[1]/Messages[1]/Message[1]").evaluate(docBuilder.parse(entity.getContent(), "UTF-8"), XPathConstants.NODE);
			if (node != null) {
				LOG.trace(node.getTextContent());
				// The version is kept on the shared server, so the latest login sets the version
				// that every session's LIST checks.
				miiFtpServer.setMII_VERSION(node.getTextContent());
				LOG.trace(node.getTextContent());
			}

			LOG.debug("Status Code :" + statusCode);

			// Any 4xx or 5xx status, such as 401 for a wrong password, counts as a failed login.
			if (statusCode >= 400 && statusCode < 600) {
				sendReply(session, ReplyCodes.PASS_LOG_IN_FAILED, "pass.loginFailed");
				LOG.error("Could not log in: " + statusLine.getReasonPhrase());
			} else if (statusCode == 302) {
				sendReply(session, ReplyCodes.PASS_LOG_IN_FAILED, "pass.loginFailed");
				LOG.error("Could not log in: " + statusLine.getReasonPhrase());
			} else {
				// Later handlers cast this attribute to Executor for every MII request.
				session.setAttribute("EXECUTOR", ex);

				// The account's home directory is "/", so the session starts at the root.
				login(new UserAccount(username, password, "/"), session, ReplyCodes.PASS_OK, "pass");
			}
		} catch (Exception e) {
			// The body is parsed before the status is checked, so a non-XML reply also lands here;
			// network, parse and XPath errors all give a failed-login reply instead of an
			// exception.
			sendReply(session, ReplyCodes.PASS_LOG_IN_FAILED, "pass.loginFailed");
			LOG.error("Could not log in: " + e.getMessage());
		}
	}
}
