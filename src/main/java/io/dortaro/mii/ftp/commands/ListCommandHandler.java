/*
 * Builds the FTP LIST reply for a directory by querying the MII Catalog over HTTP. handle maps the
 * FTP path to an MII folder and fetches its files with Mode=List and its subfolders with
 * Mode=ListFolders. It adds virtual entries such as the archive folder and the WEB, META-INF and
 * MIIOBJ roots, then sends the joined lines over the data connection. In fast mode file sizes are
 * reported as zero; otherwise each file is downloaded concurrently through processItem, whose
 * callbacks fill a shared synchronized list and count down a latch that handle waits on.
 */
package io.dortaro.mii.ftp.commands;

import io.dortaro.mii.ftp.MIIFtpServer;
import io.dortaro.mii.ftp.util.DirectoryListingFormatter;
import io.dortaro.mii.ftp.util.FileParser;
import io.dortaro.mii.ftp.util.PathParser;
import io.dortaro.mii.ftp.util.XMLResponseHandler;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.http.client.fluent.Async;
import org.apache.http.client.fluent.Content;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.concurrent.FutureCallback;
import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.command.ReplyCodes;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.core.util.StringUtil;
import org.mockftpserver.fake.command.AbstractFakeCommandHandler;
import org.mockftpserver.fake.filesystem.FileSystemException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;




public class ListCommandHandler extends AbstractFakeCommandHandler {
	/**
	 * Shared server settings read on each request: base URL, fast mode, archive mode and MII
	 * version.
	 */
	MIIFtpServer miiFtpServer;

	public ListCommandHandler(MIIFtpServer server) {
		this.miiFtpServer = server;
	}

	@Override
	protected void handle(Command command, Session session) {
		verifyLoggedIn(session);
		// The preliminary transfer reply goes out before any remote call, so a later failure
		// surfaces as a FileSystemException after it.
		sendReply(session, ReplyCodes.TRANSFER_DATA_INITIAL_OK);

		PathParser pathParser = new PathParser(getRealPath(session, command.getParameter(0)));

		String path = pathParser.getMIIPath();
		// For "Proj/WEB/x" the tokens are Proj, WEB and x, so tokens.get(1) is the sub-root that
		// the type checks branch on; an empty path gives a single empty token.
		ArrayList<String> tokens = new ArrayList<String>(Arrays.asList(path.split("[/]")));

		boolean isArchiveDirectory = pathParser.isArchiveDir();

		try {
			URIBuilder builderForContent = new URIBuilder(miiFtpServer.getMIIServerURL() + "/XMII/Catalog?Mode=List&Session=true&DoStateCheck=true");
			URIBuilder builderForFolders = new URIBuilder(miiFtpServer.getMIIServerURL() + "/XMII/Catalog?Mode=ListFolders&Session=true&DoStateCheck=true");

			// File listings only distinguish Web from Content, so any other second segment,
			// including META-INF and MIIOBJ, is listed as Content.
			if (tokens.size() > 1) {
				if (tokens.get(1).equals("WEB")) {
					builderForContent.addParameter("Type", "Web");
				} else {
					builderForContent.addParameter("Type", "Content");
				}
			} else {
				builderForContent.addParameter("Type", "Content");
			}

			builderForContent.addParameter("Folder", path);

			// The authenticated executor stored under "EXECUTOR" when PASS succeeded.
			Executor ex = (Executor) session.getAttribute("EXECUTOR");
			Request req = Request.Get(builderForContent.build());

			Document document = ex.execute(req).handleResponse(new XMLResponseHandler());

			LOG.debug(builderForContent.build().toString());
			
			XPath xPath = XPathFactory.newInstance().newXPath();
			// Each Row describes one file; the code below reads child 0 as the file name and child
			// 1 as its folder.
			NodeList nodes = (NodeList) xPath.compile("/Rowsets[1]/Rowset[1]/Row").evaluate(document, XPathConstants.NODESET);

			// Synchronized because processItem's callbacks add lines from the HTTP client's
			// threads.
			List<String> info = Collections.synchronizedList(new ArrayList<String>());

			Async async = Async.newInstance().use(ex);
			
			if (nodes != null) {
				if(!miiFtpServer.isFastMode()){
					// Load every file to report its real size
					final CountDownLatch latch = new CountDownLatch(nodes.getLength());
					for (int i = 0; i < nodes.getLength(); i++) {
						// The object name is the row's folder, a slash and its name, URL-encoded;
						// folder "Proj/x" and name "a.txt" give "Proj%2Fx%2Fa.txt".
						Request request = Request.Get(new URIBuilder(miiFtpServer.getMIIServerURL() + "/XMII/Catalog?Mode=LoadBinary&Class=Content&TemporaryFile=false&session=true&Content-Type=text/xml&ObjectName=" + URLEncoder.encode(nodes.item(i).getChildNodes().item(1).getTextContent() + "/" + nodes.item(i).getChildNodes().item(0).getTextContent(), "UTF-8")).build());
						Node n = nodes.item(i);
						processItem(async, latch, request, n, info, 1);
					}
					// Waits until every row has settled before the listing is built; rows whose
					// download failed are left out.
					latch.await();
				}else{
					for (int i = 0; i < nodes.getLength(); i++) {
						Node n = nodes.item(i);
						
						// Fast mode skips the downloads and lists each file with size 0.
						info.add(DirectoryListingFormatter.format("-", n, 0L));
					}
				}
			}

			// Folder listings also map META-INF to the Meta type and MIIOBJ to MDO.
			if (tokens.size() > 1) {
				if (tokens.get(1).equals("WEB")) {
					builderForFolders.addParameter("Type", "Web");
				} else if (tokens.get(1).equals("META-INF")) {
					builderForFolders.addParameter("Type", "Meta");
				} else if (tokens.get(1).equals("MIIOBJ")) {
					builderForFolders.addParameter("Type", "MDO");
				} else {
					builderForFolders.addParameter("Type", "Content");
				}
			} else {
				builderForFolders.addParameter("Type", "Content");
			}

			builderForFolders.addParameter("DoStateCheck", "true").addParameter("Folder", path).addParameter("Session", "true");

			req = Request.Get(builderForFolders.build());

			document = ex.execute(req).handleResponse(new XMLResponseHandler());

			nodes = (NodeList) xPath.compile("/Rowsets[1]/Rowset[1]/Row/FolderName").evaluate(document, XPathConstants.NODESET);

			// At the root (empty MII path), archive mode adds a virtual _Project_Archives folder
			// unless the path is already the archive directory.
			if (path.length() == 0 && isArchiveDirectory == false && miiFtpServer.isArchiveMode()) {
				info.add(DirectoryListingFormatter.format("d", "_Project_Archives", "", null, 0L));
			}

			// Directly inside a project (one non-empty segment) the WEB and META-INF roots are
			// added, plus MIIOBJ when the recorded server version is above 12.1.
			if (path.length() > 0 && tokens.size() == 1) {
				if(miiFtpServer.getMII_VERSION() > 12.1f){
					info.add(DirectoryListingFormatter.format("d", "MIIOBJ", "", null, 0L));
				}
				
				info.add(DirectoryListingFormatter.format("d", "WEB", "", null, 0L));
				info.add(DirectoryListingFormatter.format("d", "META-INF", "", null, 0L));
			}

			if (nodes != null) {
				// Inside the archive directory each folder is shown as a file named after it with
				// ".zip" appended; folder Proj appears as Proj.zip, which RetrCommandHandler turns
				// back into an export of Proj.
				if (isArchiveDirectory == true && miiFtpServer.isArchiveMode()) {
					for (int i = 0; i < nodes.getLength(); i++) {
						info.add(DirectoryListingFormatter.format("-", nodes.item(i).getFirstChild().getNodeValue() + ".zip", "", null, 0L));
					}
				} else {
					for (int i = 0; i < nodes.getLength(); i++) {
						info.add(DirectoryListingFormatter.format("d", nodes.item(i).getFirstChild().getNodeValue(), "", null, 0L));
					}
				}
			}

			String listing = StringUtil.join(info, endOfLine());

			// A non-empty listing ends with a line terminator; an empty one is sent as zero bytes.
			listing = listing + ((listing.length() > 0) ? endOfLine() : "");
			session.openDataConnection();
			LOG.debug("Sending [" + listing + "]");
			// getBytes uses the platform default charset.
			byte[] listingBytes = listing.getBytes();
			session.sendData(listingBytes, listingBytes.length);
			session.closeDataConnection();
			sendReply(session, ReplyCodes.TRANSFER_DATA_FINAL_OK);
			
		} catch (Exception e) {
			// Any failure, including a bad URI, an XPath error or an interrupted await, is
			// reported with the cannotRead key.
			throw new FileSystemException(e.getMessage(), "filesystem.cannotRead");
		}
	}
	
	/**
	 * Downloads one file asynchronously and adds its listing line with the real byte size; tries
	 * counts attempts and starts at 1 when called from handle.
	 */
	void processItem(final Async async, final CountDownLatch latch, final Request request, final Node n, final List<String> info, int tries){
		async.execute(request, new FutureCallback<Content>() {

			// Transport failures drop the row without a retry.
			public void failed(final Exception ex) {
				System.out.println(ex.getMessage() + ": " + request);
				latch.countDown();
			}

			public void completed(final Content content) {
				Document document = null;

				DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();

				try {
					// External entities are disabled before the server's XML is parsed.
					dbfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbfac.setExpandEntityReferences(false);
					DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
					document = docBuilder.parse(content.asStream(), "UTF-8");
				} catch (Exception e) {
					// Retry the request up to 10 times before giving up on this entry
					if(tries < 10){
						// The retry takes over this row's latch count, so there is no countDown
						// here; because tries starts at 1, the response is parsed at most ten
						// times.
						processItem(async, latch, request, n, info, tries+1);
					}else{
						latch.countDown();
					}
					return;
				}

				// The listed size is the length of the bytes that FileParser extracts from the
				// response for this row's object name.
				info.add(DirectoryListingFormatter.format("-", n, FileParser.parseFileToBytes(document,
						n.getChildNodes().item(1).getTextContent() + "/" + n.getChildNodes().item(0).getTextContent()).length));
				latch.countDown();
			}

			// A cancelled request releases its count as well, so await cannot wait on it forever.
			public void cancelled() {
				latch.countDown();
			}

		});
		
	}
}
