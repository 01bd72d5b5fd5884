/*
 * Handles CWD by resolving the required first argument against the session's current directory
 * with getRealPath, storing the result as the new current directory, and echoing it in the CWD
 * reply.
 */
package io.dortaro.mii.ftp.commands;

import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.command.ReplyCodes;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.core.session.SessionKeys;
import org.mockftpserver.fake.command.AbstractFakeCommandHandler;

public class CwdCommandHandler extends AbstractFakeCommandHandler {
	@Override
	protected void handle(Command command, Session session) {
		String path = getRealPath(session, command.getRequiredParameter(0));

		session.setAttribute(SessionKeys.CURRENT_DIRECTORY, path);

		sendReply(session, ReplyCodes.CWD_OK, "cwd", list(path));
	}
}
