/*
 * Sends FTP commands from an Apache Commons Net FTPClient to an MIIFtpServer, which forwards them
 * over HTTP to MiiServer serving the temporary folder that startMii fills. The HTTP server is
 * shared by all tests, except one that starts its own with an older version text. Each test gets a
 * new FTP server and client: connect starts the server on a free port, logs in and sets passive
 * and binary mode, and stop closes both. The assertions check the replies, the listings and the
 * bytes received, and after MKD and DELE they also check the folder on disk.
 */
package io.dortaro.mii.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.MiiServer;

/**
 * FTP commands from a real FTP client through MIIFtpServer, against the MII stand-in on a temporary folder
 */
class MIIFtpServerTest {

	@TempDir
	static Path folder;
	static HttpServer mii;
	/**
	 * Byte i is i*7 cut to 8 bits (i = 37 gives 259, which is 3). Since 7 is odd, the first 256
	 * bytes take every byte value, so any conversion along the way would show.
	 */
	static final byte[] BLOB = new byte[300];

	MIIFtpServer server;
	/**
	 * JUnit makes a new instance for each test, so each test gets a new client.
	 */
	FTPClient client = new FTPClient();

	@BeforeAll
	static void startMii() throws Exception {
		Files.createDirectories(folder.resolve("Proj/Folder"));
		Files.createDirectories(folder.resolve("Proj/WEB/sub"));
		Files.createDirectories(folder.resolve("Other/my-area"));
		Files.writeString(folder.resolve("Other/my-area/a b.trx"), "<b/>");
		Files.writeString(folder.resolve("Proj/Folder/T1.trx"), "<Transaction><Name>Größe</Name></Transaction>");
		Files.writeString(folder.resolve("Proj/WEB/index.html"), "<html>\n<body>hi</body>\n</html>\n");
		for (int i = 0; i < BLOB.length; i++) {
			BLOB[i] = (byte) (i * 7);
		}
		Files.write(folder.resolve("Proj/WEB/sub/blob.bin"), BLOB);
		// Port 0 picks a free port; admin and secret are the only login that this server accepts.
		mii = MiiServer.start(0, folder, "admin", "secret", "15.4.2 (stand-in)");
	}

	@AfterAll
	static void stopMii() {
		mii.stop(0);
	}

	@AfterEach
	void stop() throws Exception {
		if (client.isConnected()) {
			client.disconnect();
		}
		server.stop();
	}

	FTPClient connect(boolean fastMode, boolean archiveMode, HttpServer mii) throws Exception {
		// Port 0 again; the test reads the real bound port back from the server after start.
		server = new MIIFtpServer("http://localhost:" + mii.getAddress().getPort(), 0, fastMode, archiveMode);
		server.start();
		client.connect("localhost", server.getServerControlPort());
		assertTrue(client.login("admin", "secret"));
		// In passive mode the client opens each data connection to the server.
		client.enterLocalPassiveMode();
		client.setDataTimeout(Duration.ofSeconds(10));
		// Binary type, so the client passes the bytes through unchanged.
		client.setFileType(FTP.BINARY_FILE_TYPE);
		return client;
	}

	static Map<String, FTPFile> list(FTPClient client, String path) throws Exception {
		Map<String, FTPFile> files = new TreeMap<String, FTPFile>();
		for (FTPFile file : client.listFiles(path)) {
			files.put(file.getName(), file);
		}
		return files;
	}

	static byte[] retrieve(FTPClient client, String path) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(client.retrieveFile(path, out), client.getReplyString());
		return out.toByteArray();
	}

	@Test
	void connectsAndLogsInWithTheMIILogin() throws Exception {
		server = new MIIFtpServer("http://localhost:" + mii.getAddress().getPort(), 0, true, false);
		server.start();
		client.connect("localhost", server.getServerControlPort());
		assertEquals(220, client.getReplyCode());

		assertFalse(client.login("admin", "wrong"));
		assertEquals(530, client.getReplyCode());

		assertTrue(client.login("admin", "secret"));
		assertEquals(230, client.getReplyCode());
		// The login reads MII's version: "15.4.2 ..." matches \d+(\.\d+)? first as "15.4", which
		// gives 15.4f.
		assertEquals(15.4f, server.getMII_VERSION());
	}

	@Test
	void movesThroughTheFolders() throws Exception {
		connect(true, false, mii);
		assertEquals("/", client.printWorkingDirectory());
		assertTrue(client.changeWorkingDirectory("Proj"));
		assertTrue(client.changeWorkingDirectory("WEB"));
		assertEquals("/Proj/WEB", client.printWorkingDirectory());
		assertTrue(client.changeToParentDirectory());
		assertEquals("/Proj", client.printWorkingDirectory());
		assertTrue(client.changeToParentDirectory());
		// CDUP at the root is still expected to succeed and to stay at "/".
		assertTrue(client.changeToParentDirectory());
		assertEquals("/", client.printWorkingDirectory());
	}

	@Test
	void listsProjectsTheirFoldersAndFiles() throws Exception {
		connect(true, false, mii);

		Map<String, FTPFile> root = list(client, "/");
		assertEquals("[Other, Proj]", root.keySet().toString());
		assertTrue(root.get("Proj").isDirectory());

		Map<String, FTPFile> project = list(client, "/Proj");
		// On disk Proj holds only Folder and WEB, so META-INF and MIIOBJ are listed without
		// folders existing for them.
		assertEquals("[Folder, META-INF, MIIOBJ, WEB]", project.keySet().toString());
		assertTrue(project.values().stream().allMatch(FTPFile::isDirectory));

		// The "-a" that clients send with LIST is no part of the path
		client.changeWorkingDirectory("/Proj/WEB");
		// The client then sends "LIST -a"; with no path, PathParser gets the working directory
		// followed by "/-a" and strips it.
		client.setListHiddenFiles(true);
		Map<String, FTPFile> web = list(client, null);
		assertEquals("[index.html, sub]", web.keySet().toString());
		assertTrue(web.get("index.html").isFile());
		// Fast mode lists files with size 0.
		assertEquals(0, web.get("index.html").getSize());
		assertTrue(web.get("sub").isDirectory());
	}

	@Test
	void listsNoMIIOBJUpToMII121() throws Exception {
		// "12.1.8" gives 12.1, so this project listing should have no MIIOBJ.
		HttpServer oldMii = MiiServer.start(0, folder, "admin", "secret", "12.1.8");
		try {
			connect(true, false, oldMii);
			assertEquals("[Folder, META-INF, WEB]", list(client, "/Proj").keySet().toString());
		} finally {
			oldMii.stop(0);
		}
	}

	@Test
	void slowModeListsTheSizeADownloadGets() throws Exception {
		connect(false, false, mii);
		assertEquals(BLOB.length, list(client, "/Proj/WEB/sub").get("blob.bin").getSize());
		// The listed size is the length of the bytes that RETR sends, which can differ from the
		// file on disk, so it is compared with a download.
		assertEquals(retrieve(client, "/Proj/Folder/T1.trx").length, list(client, "/Proj/Folder").get("T1.trx").getSize());
		// A name that a URL must encode, in a folder whose name holds "-a"
		assertEquals("[a b.trx]", list(client, "/Other/my-area").keySet().toString());
	}

	@Test
	void downloadsContentAndWebFiles() throws Exception {
		connect(true, false, mii);
		// curl asks SIZE first and gives up on 550: the server has no sizes to give
		assertEquals(502, client.sendCommand("SIZE", "/Proj/Folder/T1.trx"));
		// A contains check, since the serialized document may carry more than the file, such as an
		// XML declaration; the umlauts check the UTF-8 encoding.
		assertTrue(new String(retrieve(client, "/Proj/Folder/T1.trx"), StandardCharsets.UTF_8).contains("<Transaction><Name>Größe</Name></Transaction>"));
		// A web file is decoded from Base64, so it should arrive byte for byte.
		assertArrayEquals(BLOB, retrieve(client, "/Proj/WEB/sub/blob.bin"));

		// ASCII type on the server only: the client takes the bytes as they come
		assertEquals(200, client.sendCommand("TYPE", "A"));
		// A path with no leading slash is resolved against the working directory; in ASCII type
		// each \n becomes \r\n.
		assertEquals("<html>\r\n<body>hi</body>\r\n</html>\r\n", new String(retrieve(client, "Proj/WEB/index.html"), StandardCharsets.UTF_8));

		assertFalse(client.retrieveFile("/Proj/Folder/missing.trx", new ByteArrayOutputStream()));
		assertEquals(550, client.getReplyCode());
	}

	@Test
	void archiveModeListsAndDownloadsProjectArchives() throws Exception {
		connect(true, true, mii);
		// Archive mode adds _Project_Archives to the root listing.
		assertTrue(list(client, "/").get("_Project_Archives").isDirectory());

		Map<String, FTPFile> archives = list(client, "/_Project_Archives");
		assertEquals("[Other.zip, Proj.zip]", archives.keySet().toString());
		assertTrue(archives.get("Proj.zip").isFile());

		Map<String, byte[]> entries = new TreeMap<String, byte[]>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(retrieve(client, "/_Project_Archives/Proj.zip")))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				entries.put(entry.getName(), zip.readAllBytes());
			}
		}
		// Entry names start at the project folder, and web files inside are the raw bytes, not
		// Base64.
		assertEquals("[Proj/Folder/T1.trx, Proj/WEB/index.html, Proj/WEB/sub/blob.bin]", entries.keySet().toString());
		assertTrue(Arrays.equals(BLOB, entries.get("Proj/WEB/sub/blob.bin")));
	}

	@Test
	void createsFoldersAndDeletesFilesInMII() throws Exception {
		// "-a" in the name checks that only a trailing "/-a" part is stripped from paths.
		Files.writeString(folder.resolve("Proj/Folder/T2-a.trx"), "<Transaction/>");
		connect(true, false, mii);

		assertTrue(client.makeDirectory("/Proj/Folder/New-app"));
		assertEquals(257, client.getReplyCode());
		assertTrue(Files.isDirectory(folder.resolve("Proj/Folder/New-app")));

		client.changeWorkingDirectory("/Proj/Folder");
		assertTrue(client.deleteFile("T2-a.trx"));
		assertEquals(250, client.getReplyCode());
		assertFalse(Files.exists(folder.resolve("Proj/Folder/T2-a.trx")));

		// A second delete of the same file should fail with 550.
		assertFalse(client.deleteFile("T2-a.trx"));
		assertEquals(550, client.getReplyCode());
		// Cleans up the shared folder for other tests, whose order JUnit does not fix.
		Files.delete(folder.resolve("Proj/Folder/New-app"));
	}
}
