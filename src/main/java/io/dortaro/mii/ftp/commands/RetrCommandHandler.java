/*
 * Serves FTP RETR downloads from the MII server. handle strips the leading slash from the resolved
 * path and routes it. In archive mode a path under _Project_Archives is exported as a whole
 * project by handleArchive, and anything else is loaded from the Catalog by handleNormal. Both
 * send the bytes over a data connection between the preliminary and final transfer replies,
 * converting line endings when the session is in ASCII type. Errors become FileSystemExceptions
 * with the cannotRead key.
 */
package io.dortaro.mii.ftp.commands;

import io.dortaro.mii.ftp.MIIFtpServer;
import io.dortaro.mii.ftp.util.Base64;
import io.dortaro.mii.ftp.util.FatalError;
import io.dortaro.mii.ftp.util.XMLResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.command.ReplyCodes;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.core.session.SessionKeys;
import org.mockftpserver.fake.command.AbstractFakeCommandHandler;
import org.mockftpserver.fake.filesystem.FileSystemException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;


public class RetrCommandHandler extends AbstractFakeCommandHandler {
	MIIFtpServer miiFtpServer;
	
	public RetrCommandHandler(MIIFtpServer server){
		this.miiFtpServer = server;
	}

	@Override
	protected void handle(Command command, Session session) {
		verifyLoggedIn(session);

		replyCodeForFileSystemException = ReplyCodes.READ_FILE_ERROR;

		String path = getRealPath(session, command.getParameter(0));
		
		LOG.info("Path [" + path + "]");
		
		// Example: "/Proj/WEB/a.js" becomes "Proj/WEB/a.js", which splits into Proj, WEB and a.js.
		path = path.substring(1);
								
		ArrayList<String> tokens = new ArrayList<String>(Arrays.asList(path.split("[/]")));

		// Tokens were split before this step; split already drops trailing empty strings, so
		// removing a trailing slash leaves the tokens unchanged.
		if (path.substring(path.length() - 1).equals("/")) {
			path = path.substring(0, path.length() - 1);
		}
		
		// The first segment decides the route; when archive mode is off, _Project_Archives paths
		// are loaded as normal content.
		if (tokens.get(0).equals("_Project_Archives") && miiFtpServer.isArchiveMode()) {
			handleArchive(command, session, tokens);
		}else{
			handleNormal(command, session, path, tokens);
		}
	}

	protected void handleNormal(Command command, Session session,
			String path, ArrayList<String> tokens) {
		// Stays empty if a WEB or META-INF reply has no Value node, in which case an empty file is
		// sent.
		byte[] file = {};

		try {
			boolean isbinary = false;
			
			URIBuilder builder = new URIBuilder(
					miiFtpServer.getMIIServerURL() + "/XMII/Catalog?Mode=LoadBinary&Class=Content&TemporaryFile=false&Content-Type=text/xml&ObjectName="
							+ URLEncoder.encode(path, "UTF-8"));
			
			// Files under WEB and META-INF come back Base64-encoded
			if(tokens.size() > 1){
				if(tokens.get(1).equals("WEB")){
					isbinary = true;
				}else if(tokens.get(1).equals("META-INF")){
					isbinary = true;
				}
			}			
			
			Executor ex = (Executor) session.getAttribute("EXECUTOR");

			Request req = Request.Get(builder.build());

			Document document = ex.execute(req).handleResponse(new XMLResponseHandler());
			
			if (isbinary) {
				XPath xPath = XPathFactory.newInstance().newXPath();

				// The Base64 text is read from the Value of the third Row.
				Node node = (Node) xPath.compile("/Rowsets[1]/Rowset[1]/Row[3]/Value").evaluate(document, XPathConstants.NODE);
				if(node != null){
					file = Base64.decode(node.getTextContent());
				}
			}
	       
		 	// Other content is sent as the serialized XML reply itself, encoded as UTF-8, after
		 	// the fatal-error check.
		 	if(!isbinary){
		 		FatalError.checkForFatalError(document);
				DOMSource domSource = new DOMSource(document);
				StringWriter writer = new StringWriter();
				StreamResult result = new StreamResult(writer);
				TransformerFactory tf = TransformerFactory.newInstance();
				Transformer transformer = tf.newTransformer();
				transformer.transform(domSource, result);
				
				file = writer.toString().getBytes(StandardCharsets.UTF_8);
		 	}
	       
			// Conversion runs after decoding, so decoded WEB and META-INF files are converted too.
			if (isAsciiMode(session)) {
				file = convertLfToCrLf(file);
			}

			// The preliminary reply follows the load, so a failed load never opens the data
			// connection.
			sendReply(session, ReplyCodes.TRANSFER_DATA_INITIAL_OK);
			session.openDataConnection();
			session.sendData(file, file.length);
			session.closeDataConnection();
			sendReply(session, ReplyCodes.TRANSFER_DATA_FINAL_OK);
		} catch (Exception e) {
			throw new FileSystemException(e.getMessage(), "filesystem.cannotRead");
		}

	}

	protected void handleArchive(Command command, Session session,
			ArrayList<String> tokens) {
		try {
			// Only the last segment names the project: "_Project_Archives/Proj.zip" gives
			// "Proj.zip".
			String path = tokens.get(tokens.size() - 1);

			// Drops the extension, so "Proj.zip" becomes "Proj", the folder that LIST showed as
			// Proj.zip; a name without a dot makes lastIndexOf return -1 and substring throw,
			// which ends as a read error.
			path = path.substring(0, path.lastIndexOf('.'));
			
			LOG.info("Project Path [" + path + "]");

			URIBuilder builder = new URIBuilder(
					miiFtpServer.getMIIServerURL() + "/XMII/Illuminator?service=Transport&mode=ExportProject&Name="
							+ URLEncoder.encode(path, "UTF-8"));

			Executor ex = (Executor) session.getAttribute("EXECUTOR");

			Request req = Request.Get(builder.build());

			// The export body is taken as raw bytes, with no XML parsing or fatal-error check.
			byte[] file = ex.execute(req).returnContent().asBytes();

			if (isAsciiMode(session)) {
				file = convertLfToCrLf(file);
			}

			sendReply(session, ReplyCodes.TRANSFER_DATA_INITIAL_OK);
			session.openDataConnection();
			session.sendData(file, file.length);
			session.closeDataConnection();
			sendReply(session, ReplyCodes.TRANSFER_DATA_FINAL_OK);
		} catch (Exception e) {
			throw new FileSystemException(e.getMessage(), "filesystem.cannotRead");
		}
	}

	/**
	 * Turns each lone LF into CRLF and keeps existing CRLF pairs; bytes a, LF, b, CR, LF become a,
	 * CR, LF, b, CR, LF.
	 */
	protected byte[] convertLfToCrLf(byte[] bytes) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// Starts as a space so that an LF in the first byte is also converted.
		char lastChar = ' ';
		for (byte aByte : bytes) {
			// Bytes are compared one at a time, so the bytes of multibyte characters pass through
			// unchanged.
			char ch = (char) aByte;
			if (ch == '\n' && lastChar != '\r') {
				outputStream.write('\r');
				outputStream.write('\n');
			} else {
				outputStream.write(aByte);
			}
			lastChar = ch;
		}
		return outputStream.toByteArray();
	}

	private boolean isAsciiMode(Session session) {
		// Any ASCII_TYPE value other than Boolean.FALSE, including an unset attribute, counts as
		// ASCII mode.
		return session.getAttribute(SessionKeys.ASCII_TYPE) != Boolean.FALSE;
	}
}
