/*
 * Creates a folder on the MII server for the FTP MKD command. The resolved path loses a trailing
 * "/-a" and its leading slash and becomes the Folder parameter of a CreateFolder Catalog request.
 * That request is sent with the session's logged-in executor. The XML reply is checked for a fatal
 * error before the MKD reply names the folder, and every exception becomes a FileSystemException
 * with the cannotWrite key.
 */
package io.dortaro.mii.ftp.commands;

import io.dortaro.mii.ftp.MIIFtpServer;
import io.dortaro.mii.ftp.util.FatalError;
import io.dortaro.mii.ftp.util.XMLResponseHandler;

import java.net.URLEncoder;

import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.command.ReplyCodes;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.fake.command.AbstractFakeCommandHandler;
import org.mockftpserver.fake.filesystem.FileSystemException;
import org.w3c.dom.Document;


public class MkdCommandHandler extends AbstractFakeCommandHandler {
	MIIFtpServer miiFtpServer;
	
	public MkdCommandHandler(MIIFtpServer server){
		this.miiFtpServer = server;
	}
	
	@Override
	protected void handle(Command command, Session session) {
		verifyLoggedIn(session);

		String path = getRealPath(session, command.getRequiredParameter(0));

		// Set before the try so that a FileSystemException thrown below is answered with this
		// reply code.
		replyCodeForFileSystemException = ReplyCodes.READ_FILE_ERROR;

		try {

			// Example: "/Proj/New" is requested as "Proj/New", and "/" as an empty folder name.
			path = path.replaceAll("/-a$", "");

			if (path.equals("/")) {
				path = "";
			} else {
				path = path.substring(1);
			}

			// PassCommandHandler stored this authenticated executor under "EXECUTOR" at login.
			Executor ex = (Executor) session.getAttribute("EXECUTOR");

			Request req = Request.Get(new URIBuilder(miiFtpServer.getMIIServerURL()
					+ "/XMII/Catalog?Mode=CreateFolder&Folder=" + URLEncoder.encode(path, "UTF-8") + "&Notify=true&Content-Type=text/xml&Session=true").build());

			Document document = ex.execute(req).handleResponse(new XMLResponseHandler());

			FatalError.checkForFatalError(document);
			
			sendReply(session, ReplyCodes.MKD_OK, "mkd", list(path));
		} catch (final Exception e) {
			throw new FileSystemException(e.getMessage(), "filesystem.cannotWrite");
		}
	}

}
