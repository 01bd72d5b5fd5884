/*
 * Answers PWD with the session's current directory. If that attribute is null or empty,
 * verifyFileSystemCondition fails with the read-error reply code set just before it; otherwise the
 * directory goes back in the PWD reply.
 */
package io.dortaro.mii.ftp.commands;

import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.command.ReplyCodes;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.core.session.SessionKeys;
import org.mockftpserver.fake.command.AbstractFakeCommandHandler;


public class PwdCommandHandler extends AbstractFakeCommandHandler {
	
	@Override
	protected void handle(Command command, Session session) {
		String currentDirectory = (String) session.getAttribute(SessionKeys.CURRENT_DIRECTORY);

		replyCodeForFileSystemException = ReplyCodes.READ_FILE_ERROR;
		verifyFileSystemCondition(notNullOrEmpty(currentDirectory), currentDirectory, "filesystem.currentDirectoryNotSet");

		sendReply(session, ReplyCodes.PWD_OK, "pwd", list(currentDirectory));
	}
}
