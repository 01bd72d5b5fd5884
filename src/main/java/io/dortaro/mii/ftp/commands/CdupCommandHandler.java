/*
 * Handles the FTP CDUP command for a logged-in session by cutting the last path segment off the
 * session's current directory, storing the result back in the session and replying with the new
 * directory.
 */
package io.dortaro.mii.ftp.commands;

import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.command.ReplyCodes;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.core.session.SessionKeys;
import org.mockftpserver.fake.command.AbstractFakeCommandHandler;

public class CdupCommandHandler extends AbstractFakeCommandHandler {
	@Override
	protected void handle(Command command, Session session) {
		verifyLoggedIn(session);

		String currentDirectory = (String) getRequiredSessionAttribute(session, SessionKeys.CURRENT_DIRECTORY);

		LOG.info("Current Path [" + currentDirectory + "]");

		if (!currentDirectory.equals("/")) {
			// Cuts at the last slash, so "/a/b" becomes "/a", and "/a" becomes an empty string
			// that the next check turns back into "/".
			currentDirectory = currentDirectory.substring(0, currentDirectory.lastIndexOf("/"));
		}

		if (currentDirectory.equals("")) {
			currentDirectory = "/";
		}

		LOG.info("Parent Path [" + currentDirectory + "]");

		session.setAttribute(SessionKeys.CURRENT_DIRECTORY, currentDirectory);

		sendReply(session, ReplyCodes.CDUP_OK, "cdup", list(currentDirectory));
	}
}
