package io.dortaro.mii.ftp.util;


/**
 * Turns the real path of an FTP command into the folder of MII
 */
public class PathParser {

	static final String ARCHIVE_DIR = "_Project_Archives";

	private final String MIIPath;
	private final boolean archiveDir;

	public PathParser(String realPath) {
		// The "-a" that clients send with LIST is no part of the path
		String path = realPath.replaceAll("/-a$", "");
		// All slashes go from both ends: "/Proj/WEB/" gives "Proj/WEB", and "/" gives "", the
		// root.
		path = path.replaceAll("^/+|/+$", "");

		// Takes the folder and all below it, but not a sibling such as "_Project_ArchivesX".
		archiveDir = path.equals(ARCHIVE_DIR) || path.startsWith(ARCHIVE_DIR + "/");
		// The archives are the projects, which stand in the root folder of MII
		MIIPath = archiveDir ? "" : path;
	}

	public String getMIIPath() {
		return MIIPath;
	}

	public boolean isArchiveDir() {
		return archiveDir;
	}
}
