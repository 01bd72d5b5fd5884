package io.dortaro.mii.ftp.commands;

import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.fake.command.AbstractFakeCommandHandler;


public class PwdCommandHandler extends AbstractFakeCommandHandler {
	
	@Override
	protected void handle(Command command, Session session) {
		String currentDirectory = (String) session.getAttribute("currentDirectory");

		replyCodeForFileSystemException = 550;
		verifyFileSystemCondition(notNullOrEmpty(currentDirectory), currentDirectory, "filesystem.currentDirectoryNotSet");

		sendReply(session, 257, "pwd", list(currentDirectory));
	}
}
