package io.dortaro.mii.ftp.commands;

import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.fake.command.AbstractFakeCommandHandler;

public class CwdCommandHandler extends AbstractFakeCommandHandler {
	@Override
	protected void handle(Command command, Session session) {
		String path = getRealPath(session, command.getRequiredParameter(0));

		session.setAttribute("currentDirectory", path);

		sendReply(session, 250, "cwd", list(path));
	}
}
