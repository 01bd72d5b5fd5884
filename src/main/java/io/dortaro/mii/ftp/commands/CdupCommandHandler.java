package io.dortaro.mii.ftp.commands;

import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.fake.command.AbstractFakeCommandHandler;

public class CdupCommandHandler extends AbstractFakeCommandHandler {
	@Override
	protected void handle(Command command, Session session) {
		verifyLoggedIn(session);

		String currentDirectory = (String) getRequiredSessionAttribute(session, "currentDirectory");

		LOG.info("Current Path [" + currentDirectory + "]");

		if (!currentDirectory.equals("/")) {
			currentDirectory = currentDirectory.substring(0, currentDirectory.lastIndexOf("/"));
		}

		if (currentDirectory.equals("")) {
			currentDirectory = "/";
		}

		LOG.info("Parent Path [" + currentDirectory + "]");

		session.setAttribute("currentDirectory", currentDirectory);

		sendReply(session, 200, "cdup", list(currentDirectory));
	}
}
