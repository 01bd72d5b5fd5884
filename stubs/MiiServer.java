/*
 * Stand-in for SAP MII, whose web server can't be had here: a small HTTP server on the JDK alone that answers
 * the calls of dortaro.io's FTP handlers, doing the real work on a folder on disk. The folder's subfolders are
 * the projects; a file under PROJECT/WEB or PROJECT/META-INF is a web file, any other file a content file (XML).
 *
 *   java stubs/MiiServer.java PORT FOLDER USER PASSWORD [VERSION]
 *
 * Every request needs HTTP Basic auth with that one user and password.
 * GET /XMII/Catalog?Mode=Version|List|ListFolders|LoadBinary|CreateFolder|BatchDelete (Folder, ObjectName, Type)
 * GET /XMII/Illuminator?service=Transport&mode=ExportProject&Name=PROJECT (a zip of the project)
 */
package stubs;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MiiServer {

    private static final DateTimeFormatter MODIFIED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final Path folder;
    private final String user;
    private final String version;

    MiiServer(Path folder, String user, String version) {
        this.folder = folder.toAbsolutePath().normalize();
        this.user = user;
        this.version = version;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3], args.length > 4 ? args[4] : "15.4.2");
        System.out.println("MII stand-in on http://localhost:" + server.getAddress().getPort() + " serving " + args[1]);
    }

    /** Serves the folder on the port (0: a free one) of this machine's loopback address. */
    public static HttpServer start(int port, Path folder, String user, String password, String version) throws IOException {
        MiiServer mii = new MiiServer(folder, user, version);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        HttpContext context = server.createContext("/XMII/", mii::handle);
        context.setAuthenticator(new BasicAuthenticator("XMII") {
            @Override
            public boolean checkCredentials(String name, String pass) {
                return user.equals(name) && password.equals(pass);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        try {
            if (exchange.getRequestURI().getPath().equals("/XMII/Illuminator") && "ExportProject".equals(query.get("mode"))) {
                send(exchange, 200, "application/zip", exportProject(query.get("Name")));
            } else if (exchange.getRequestURI().getPath().equals("/XMII/Catalog")) {
                send(exchange, 200, "text/xml", catalog(query).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/xml", fatalError("No such service").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            int status = exchange.getRequestURI().getPath().equals("/XMII/Catalog") ? 200 : 500;
            send(exchange, status, "text/xml", fatalError(String.valueOf(e.getMessage())).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String catalog(Map<String, String> query) throws IOException {
        String mode = String.valueOf(query.get("Mode"));
        switch (mode) {
            case "Version":
                return message(version);
            case "List":
                return rowset(list(query.get("Folder"), false, null));
            case "ListFolders":
                return rowset(list(query.get("Folder"), true, query.get("Type")));
            case "LoadBinary":
                return loadBinary(query.get("ObjectName"));
            case "CreateFolder":
                Files.createDirectories(resolve(query.get("Folder")));
                return message("Folder created");
            case "BatchDelete":
                Files.delete(resolve(query.get("ObjectName")));
                return message("Deleted");
            default:
                throw new IOException("Unknown mode " + mode);
        }
    }

    /** Rows of the files (ObjectName, FilePath, Modified, ModifiedBy) or of the folders (FolderName) in a folder. */
    private String list(String name, boolean folders, String type) throws IOException {
        Path dir = resolve(name);
        if (!Files.isDirectory(dir)) {
            throw new IOException("No such folder: " + name);
        }
        String path = folder.relativize(dir).toString().replace('\\', '/');
        // In a project, content lists no WEB, META-INF and MIIOBJ: they hold other types
        boolean project = !path.isEmpty() && !path.contains("/") && "Content".equals(type);
        StringBuilder rows = new StringBuilder();
        try (Stream<Path> children = Files.list(dir)) {
            for (Path child : children.sorted().collect(Collectors.toList())) {
                String childName = child.getFileName().toString();
                if (folders && Files.isDirectory(child) && !(project && List.of("WEB", "META-INF", "MIIOBJ").contains(childName))) {
                    rows.append("<Row><FolderName>").append(escape(childName)).append("</FolderName></Row>");
                } else if (!folders && Files.isRegularFile(child)) {
                    String modified = MODIFIED.format(LocalDateTime.ofInstant(Files.getLastModifiedTime(child).toInstant(), ZoneId.systemDefault()));
                    rows.append("<Row><ObjectName>").append(escape(childName)).append("</ObjectName><FilePath>").append(escape(path))
                            .append("</FilePath><Modified>").append(modified).append("</Modified><ModifiedBy>").append(escape(user))
                            .append("</ModifiedBy></Row>");
                }
            }
        }
        return rows.toString();
    }

    /** A web file comes as three rows of Name and Value, the third its Base64; a content file as its own XML. */
    private String loadBinary(String name) throws IOException {
        Path file = resolve(name);
        if (!Files.isRegularFile(file)) {
            throw new IOException("No such file: " + name);
        }
        String[] tokens = name.split("/");
        if (tokens.length > 1 && (tokens[1].equals("WEB") || tokens[1].equals("META-INF"))) {
            return rowset("<Row><Name>Name</Name><Value>" + escape(file.getFileName().toString()) + "</Value></Row>"
                    + "<Row><Name>Path</Name><Value>" + escape(name) + "</Value></Row>"
                    + "<Row><Name>Content</Name><Value>" + Base64.getMimeEncoder().encodeToString(Files.readAllBytes(file)) + "</Value></Row>");
        }
        return Files.readString(file);
    }

    private byte[] exportProject(String name) throws IOException {
        Path project = resolve(name);
        if (name == null || name.isEmpty() || name.contains("/") || !Files.isDirectory(project)) {
            throw new IOException("No such project: " + name);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(project)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The path of an MII name ("" the root) in the folder, never outside it. */
    private Path resolve(String name) throws IOException {
        Path path = folder.resolve(name == null ? "" : name).normalize();
        if (!path.startsWith(folder)) {
            throw new IOException("Not in the catalog: " + name);
        }
        return path;
    }

    private static String rowset(String rows) {
        return "<Rowsets><Rowset>" + rows + "</Rowset></Rowsets>";
    }

    private static String message(String text) {
        return "<Rowsets><Messages><Message>" + escape(text) + "</Message></Messages></Rowsets>";
    }

    private static String fatalError(String text) {
        return "<Rowsets><FatalError>" + escape(text) + "</FatalError></Rowsets>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
