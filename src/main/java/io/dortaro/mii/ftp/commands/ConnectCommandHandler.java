/*
 * Greets a connecting client with a fixed "service ready" reply. The code and text are set once in
 * the constructor, and every call to handleCommand sends them regardless of the command or
 * invocation record.
 */
package io.dortaro.mii.ftp.commands;

import org.mockftpserver.core.command.AbstractStaticReplyCommandHandler;
import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.command.CommandHandler;
import org.mockftpserver.core.command.InvocationRecord;
import org.mockftpserver.core.command.ReplyCodes;
import org.mockftpserver.core.session.Session;


public final class ConnectCommandHandler extends AbstractStaticReplyCommandHandler implements CommandHandler {
	public ConnectCommandHandler() {
		setReplyCode(ReplyCodes.CONNECT_OK);
		setReplyText("Service ready for new user");
	}

	@Override
	public void handleCommand(Command command, Session session, InvocationRecord invocationRecord) {
		sendReply(session);
	}
}
