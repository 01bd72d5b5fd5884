package io.dortaro.mii.ftp;

import io.dortaro.mii.ftp.commands.CdupCommandHandler;
import io.dortaro.mii.ftp.commands.ConnectCommandHandler;
import io.dortaro.mii.ftp.commands.CwdCommandHandler;
import io.dortaro.mii.ftp.commands.DeleCommandHandler;
import io.dortaro.mii.ftp.commands.ListCommandHandler;
import io.dortaro.mii.ftp.commands.MkdCommandHandler;
import io.dortaro.mii.ftp.commands.PassCommandHandler;
import io.dortaro.mii.ftp.commands.PwdCommandHandler;
import io.dortaro.mii.ftp.commands.RetrCommandHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.command.CommandNames;
import org.mockftpserver.core.command.UnsupportedCommandHandler;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.core.session.SessionKeys;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.command.TypeCommandHandler;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;


public class MIIFtpServer extends FakeFtpServer {

	private final String MIIServerURL;
	private final boolean fastMode;
	private final boolean archiveMode;
	private volatile float MII_VERSION;

	public MIIFtpServer(String MIIServerURL, int port, boolean fastMode, boolean archiveMode) {
		this.MIIServerURL = MIIServerURL;
		this.fastMode = fastMode;
		this.archiveMode = archiveMode;
		setServerControlPort(port);

		// Paths are resolved against an empty file system: MII holds the files and checks each login
		setFileSystem(new UnixFakeFileSystem());

		setCommandHandler(CommandNames.CONNECT, new ConnectCommandHandler());
		setCommandHandler(CommandNames.PASS, new PassCommandHandler(this));
		setCommandHandler(CommandNames.PWD, new PwdCommandHandler());
		setCommandHandler(CommandNames.CWD, new CwdCommandHandler());
		setCommandHandler(CommandNames.CDUP, new CdupCommandHandler());
		setCommandHandler(CommandNames.LIST, new ListCommandHandler(this));
		setCommandHandler(CommandNames.RETR, new RetrCommandHandler(this));
		setCommandHandler(CommandNames.MKD, new MkdCommandHandler(this));
		setCommandHandler(CommandNames.DELE, new DeleCommandHandler(this));
		// The empty file system knows no sizes: clients such as curl then download without one
		setCommandHandler(CommandNames.SIZE, new UnsupportedCommandHandler());
		// FakeFtpServer's TYPE compares the type by identity, so it never records ASCII that RETR converts for
		setCommandHandler(CommandNames.TYPE, new TypeCommandHandler() {
			@Override
			protected void handle(Command command, Session session) {
				super.handle(command, session);
				session.setAttribute(SessionKeys.ASCII_TYPE, Boolean.valueOf(command.getRequiredParameter(0).toUpperCase().startsWith("A")));
			}
		});
	}

	public String getMIIServerURL() {
		return MIIServerURL;
	}

	public boolean isFastMode() {
		return fastMode;
	}

	public boolean isArchiveMode() {
		return archiveMode;
	}

	public float getMII_VERSION() {
		return MII_VERSION;
	}

	/**
	 * Keep the first major.minor number of the version text of MII, e.g. "15.4.2 ..." gives 15.4
	 */
	public void setMII_VERSION(String version) {
		Matcher matcher = Pattern.compile("\\d+(\\.\\d+)?").matcher(version);
		if (matcher.find()) {
			MII_VERSION = Float.parseFloat(matcher.group());
		}
	}
}
