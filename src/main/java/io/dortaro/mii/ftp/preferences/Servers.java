package io.dortaro.mii.ftp.preferences;

import io.dortaro.mii.ftp.MIIFtpServer;

import java.util.Map;
import java.util.TreeMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;


/**
 * The servers, saved in the user's preferences: under each name its port, fast mode, archive mode and MII URL
 */
public class Servers {

	private static final Preferences PREFERENCES = Preferences.userNodeForPackage(Servers.class);

	private static Map<String, MIIFtpServer> miiftpservers;

	/**
	 * The servers of the program, read from the preferences on first use
	 */
	public static synchronized Map<String, MIIFtpServer> getMiiftpservers() {
		if (miiftpservers == null) {
			miiftpservers = getServers();
		}
		return miiftpservers;
	}

	/**
	 * The servers as they are saved
	 */
	public static Map<String, MIIFtpServer> getServers() {
		Map<String, MIIFtpServer> servers = new TreeMap<String, MIIFtpServer>();
		try {
			for (String name : PREFERENCES.keys()) {
				String[] fields = PREFERENCES.get(name, "").split(" ", 4);
				servers.put(name, new MIIFtpServer(fields[3], Integer.parseInt(fields[0]), Boolean.parseBoolean(fields[1]), Boolean.parseBoolean(fields[2])));
			}
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
		return servers;
	}

	public static void saveServers(Map<String, MIIFtpServer> servers) {
		try {
			PREFERENCES.clear();
			for (Map.Entry<String, MIIFtpServer> entry : servers.entrySet()) {
				MIIFtpServer server = entry.getValue();
				PREFERENCES.put(entry.getKey(), server.getServerControlPort() + " " + server.isFastMode() + " " + server.isArchiveMode() + " " + server.getMIIServerURL());
			}
			PREFERENCES.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}
}
