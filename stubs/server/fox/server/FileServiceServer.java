// Stand-in for the app's file-service server, which can't be had: serves a folder of this machine over HTTP (file service, echoed services, message polling).
package fox.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves a folder on 127.0.0.1, as the app's client (fox.core.comm.http.HttpRequester) asks:
 * <ul>
 * <li>GET .../publicity/pingService answers 200.</li>
 * <li>POST .../publicity/fileService or .../services/fileService, form field "app": fileExists,
 * removeFile, getSize, getStamp, list, listStamp, resolvePath, downloadFile, downloadFiles,
 * pagingDownloadFile, uploadFile, pagingUploadFile on the folder's files (paths relative to it);
 * resolvePath answers a folder "&lt;path&gt;@&lt;term&gt;" for the first term of the "scope" field that has one.</li>
 * <li>POST .../services/webSocketAcceptor: message polling. The messages queued for a name are the
 * files of the folder's messages/&lt;name&gt;/, oldest name first; each is answered once, then deleted.</li>
 * <li>POST .../services/&lt;name&gt;: answers what it received (method, headers, body) as JSON, with
 * the status a Fox-Echo-Status header asks for (200 else), and hands out a session id in Fox-Session.</li>
 * </ul>
 */
public class FileServiceServer implements HttpHandler {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final File root;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** The message service id given to each name that polls, until it disconnects. */
    private final Map<String, String> pollers = new HashMap<String, String>();
    private boolean verbose = false;

    public FileServiceServer(int port, File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
    }

    /** The base address the app's calls take: http://127.0.0.1:port */
    public String getBase() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: port (0 for a free one) and the folder to serve. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: FileServiceServer <port> <folder>");
            System.exit(2);
        }
        File folder = new File(args[1]);
        folder.mkdirs();
        FileServiceServer server = new FileServiceServer(Integer.parseInt(args[0]), folder);
        server.verbose = true;
        System.out.println("serving " + server.root + " at " + server.getBase());
    }

    /** A failure answered with its status and message. */
    private static class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A request's form: its text fields, and its file parts by field name. */
    private static class Form {
        final Map<String, String> fields = new HashMap<String, String>();
        final Map<String, String> fileNames = new HashMap<String, String>();
        final Map<String, byte[]> files = new HashMap<String, byte[]>();

        String get(String name, String otherwise) {
            String value = fields.get(name);
            return value == null ? otherwise : value;
        }
    }

    /** What an operation answers. */
    private static class Reply {
        int code = 200;
        byte[] body;
        String type = "text/plain; charset=UTF-8";
        final Map<String, String> headers = new HashMap<String, String>();

        Reply(byte[] body) {
            this.body = body;
        }

        Reply(String text) {
            this(text.getBytes(UTF8));
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        String path = exchange.getRequestURI().getPath();
        String what = "";
        try {
            byte[] body = readAll(exchange.getRequestBody());
            if (path.endsWith("/publicity/pingService")) {
                reply = new Reply("ok");
            } else if (path.endsWith("/publicity/fileService") || path.endsWith("/services/fileService")) {
                Form form = form(exchange, body);
                what = " " + form.get("app", "") + " " + form.get("path", form.get("savePath", ""))
                        + (form.get("scope", "").length() > 0 ? " scope " + form.get("scope", "") : "");
                reply = fileService(form);
            } else if (path.endsWith("/services/webSocketAcceptor")) {
                Form form = form(exchange, body);
                what = " " + form.get("_$type", "") + " " + form.get("_$name", "");
                reply = messages(form);
            } else if (path.contains("/services/")) {
                reply = echo(exchange, path.substring(path.lastIndexOf("/services/") + "/services/".length()), body);
            } else {
                throw new Failure(404, "no service at " + path);
            }
        } catch (Failure e) {
            reply = new Reply(e.getMessage());
            reply.code = e.code;
        } catch (Exception e) {
            reply = new Reply(String.valueOf(e));
            reply.code = 500;
        }
        if (verbose) {
            System.out.println(exchange.getRequestMethod() + " " + path + what + " -> " + reply.code);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private Reply fileService(Form form) throws Exception {
        String app = form.get("app", "");
        String path = form.get("path", "");
        if ("fileExists".equals(app)) {
            return new Reply(String.valueOf(resolve(path).exists()));
        } else if ("removeFile".equals(app)) {
            File file = resolve(path);
            return new Reply(String.valueOf(file.exists() && delete(file)));
        } else if ("getSize".equals(app)) {
            return new Reply(String.valueOf(existingFile(path).length()));
        } else if ("getStamp".equals(app)) {
            return new Reply(md5(Files.readAllBytes(existingFile(path).toPath())));
        } else if ("list".equals(app)) {
            // a line a child of the folder (or the file itself): type ("d" or "-"), size, path; a
            // missing path is a folder with nothing in it yet
            File file = resolve(path);
            File[] children = file.isDirectory() ? sorted(file.listFiles()) : file.exists() ? new File[] { file } : new File[0];
            StringBuilder lines = new StringBuilder();
            for (File child : children) {
                line(lines, child.isDirectory() ? "d" : "-", String.valueOf(child.isDirectory() ? 0 : child.length()),
                        format(child, form.get("pathFormat", "relative")));
            }
            return new Reply(lines.toString());
        } else if ("listStamp".equals(app)) {
            // a line a file below the folder (or the file itself): path, MD5, size; none for a missing path
            List<File> files = new ArrayList<File>();
            File listed = resolve(path);
            if (listed.exists()) {
                collect(listed, files);
            }
            StringBuilder lines = new StringBuilder();
            for (File file : files) {
                line(lines, format(file, form.get("pathFormat", "relative")), md5(Files.readAllBytes(file.toPath())),
                        String.valueOf(file.length()));
            }
            return new Reply(lines.toString());
        } else if ("resolvePath".equals(app)) {
            // the path, or the first "<path>@<term>" there is for the scope's terms; a missing
            // path is a folder with nothing in it yet
            File file = resolve(path);
            for (String term : form.get("scope", "").split(",")) {
                File scoped = resolve(path + "@" + term.trim());
                if (term.trim().length() > 0 && scoped.exists()) {
                    file = scoped;
                    break;
                }
            }
            Reply reply = new Reply("{\"path\":" + quote(relative(file)) + ",\"type\":"
                    + quote(file.isFile() ? "file" : "directory") + "}");
            reply.type = "application/json; charset=UTF-8";
            return reply;
        } else if ("downloadFile".equals(app)) {
            return withMD5(Files.readAllBytes(existingFile(path).toPath()));
        } else if ("pagingDownloadFile".equals(app)) {
            File file = existingFile(path);
            long index = Long.parseLong(form.get("index", "0"));
            int length = Integer.parseInt(form.get("length", "0"));
            if (index < 0 || length < 0 || index + length > file.length()) {
                throw new Failure(416, "range " + index + "+" + length + " outside " + path + " (" + file.length() + " bytes)");
            }
            byte[] page = new byte[length];
            RandomAccessFile in = new RandomAccessFile(file, "r");
            try {
                in.seek(index);
                in.readFully(page);
            } finally {
                in.close();
            }
            return withMD5(page);
        } else if ("downloadFiles".equals(app)) {
            return withMD5(zip(existing(path), form.get("includeFiles", "")));
        } else if ("uploadFile".equals(app) || "pagingUploadFile".equals(app)) {
            byte[] data = form.files.get("file");
            String name = form.get("fileName", form.fileNames.get("file"));
            if (data == null || name == null || name.length() == 0) {
                throw new Failure(400, "no file, or no file name");
            }
            File file = resolve(form.get("savePath", "") + "/" + name);
            file.getParentFile().mkdirs();
            RandomAccessFile out = new RandomAccessFile(file, "rw");
            try {
                long index = Long.parseLong(form.get("index", "0"));
                if (index == 0) {
                    out.setLength(0);
                }
                out.seek(index);
                out.write(data);
            } finally {
                out.close();
            }
            return new Reply("true");
        }
        throw new Failure(400, "unknown app: " + app);
    }

    /** The zip of the included files and folders, each named by its path below the folder. */
    private byte[] zip(File folder, String includeFiles) throws Exception {
        String base = relative(folder);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // the client reads the names as GBK first
        ZipOutputStream zip = new ZipOutputStream(bytes, Charset.forName("GBK"));
        for (String include : includeFiles.split("\n")) {
            if (include.trim().length() == 0) {
                continue;
            }
            // a path below the folder, or one relative to the served folder that starts with it
            String path = base.length() > 0 && !include.startsWith(base + "/") ? base + "/" + include : include;
            List<File> files = new ArrayList<File>();
            collect(existing(path), files);
            for (File file : files) {
                String name = relative(file);
                zip.putNextEntry(new ZipEntry(base.length() == 0 ? name : name.substring(base.length() + 1)));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        zip.close();
        return bytes.toByteArray();
    }

    private synchronized Reply messages(Form form) throws Exception {
        String type = form.get("_$type", "");
        String name = form.get("_$name", "");
        Reply reply;
        if ("get".equals(type)) {
            String id = pollers.get(name);
            if (id == null) {
                id = UUID.randomUUID().toString();
                pollers.put(name, id);
                reply = new Reply("{\"msgType\":\"#info\",\"content\":" + quote(id) + "}");
            } else {
                File queue = resolve("messages/" + name);
                File[] queued = queue.isDirectory() ? sorted(queue.listFiles()) : new File[0];
                if (queued.length == 0) {
                    reply = new Reply("{\"msgType\":\"#heart\"}");
                } else {
                    String content = new String(Files.readAllBytes(queued[0].toPath()), UTF8);
                    delete(queued[0]);
                    reply = new Reply("{\"msgType\":\"message\",\"content\":" + quote(content)
                            + ",\"remaining\":" + (queued.length - 1) + "}");
                }
            }
        } else if ("disconnect".equals(type)) {
            pollers.remove(name);
            reply = new Reply("{\"msgType\":\"#disconnect\"}");
        } else {
            throw new Failure(400, "unknown _$type: " + type);
        }
        reply.type = "application/json; charset=UTF-8";
        return reply;
    }

    private Reply echo(HttpExchange exchange, String service, byte[] body) throws Exception {
        StringBuilder json = new StringBuilder();
        json.append("{\"service\":").append(quote(service));
        json.append(",\"method\":").append(quote(exchange.getRequestMethod()));
        json.append(",\"headers\":{");
        String separator = "";
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            StringBuilder values = new StringBuilder();
            for (String value : header.getValue()) {
                values.append(values.length() == 0 ? "" : ",").append(value);
            }
            json.append(separator).append(quote(header.getKey().toLowerCase())).append(':').append(quote(values.toString()));
            separator = ",";
        }
        json.append("},\"body\":").append(quote(new String(body, UTF8))).append('}');
        Reply reply = new Reply(json.toString());
        reply.type = "application/json; charset=UTF-8";
        String status = exchange.getRequestHeaders().getFirst("Fox-Echo-Status");
        reply.code = status == null ? 200 : Integer.parseInt(status.trim());
        String session = exchange.getRequestHeaders().getFirst("Fox-Session");
        reply.headers.put("Fox-Session", session == null || session.length() == 0 ? UUID.randomUUID().toString() : session);
        return reply;
    }

    private Reply withMD5(byte[] data) throws Exception {
        Reply reply = new Reply(data);
        reply.type = "application/octet-stream";
        reply.headers.put("fileMD5", md5(data));
        return reply;
    }

    /** A path below the served folder; one that leads out of it is refused. */
    private File resolve(String path) throws Exception {
        File file = new File(root, path.replace('\\', '/')).getCanonicalFile();
        if (!file.equals(root) && !file.getPath().startsWith(root.getPath() + File.separator)) {
            throw new Failure(403, "outside the served folder: " + path);
        }
        return file;
    }

    private File existing(String path) throws Exception {
        File file = resolve(path);
        if (!file.exists()) {
            throw new Failure(404, "file not found: " + path);
        }
        return file;
    }

    private File existingFile(String path) throws Exception {
        File file = existing(path);
        if (!file.isFile()) {
            throw new Failure(404, "not a file: " + path);
        }
        return file;
    }

    private String relative(File file) {
        return file.equals(root) ? "" : file.getPath().substring(root.getPath().length() + 1).replace(File.separatorChar, '/');
    }

    private String format(File file, String pathFormat) {
        return "absolute".equals(pathFormat) ? file.getPath() : relative(file);
    }

    private static void line(StringBuilder lines, String... items) {
        if (lines.length() > 0) {
            lines.append('\n');
        }
        for (int i = 0; i < items.length; i++) {
            lines.append(i == 0 ? "" : "\t").append(items[i]);
        }
    }

    private static File[] sorted(File[] files) {
        File[] copy = files == null ? new File[0] : files.clone();
        Arrays.sort(copy);
        return copy;
    }

    private static void collect(File file, List<File> files) {
        if (file.isDirectory()) {
            for (File child : sorted(file.listFiles())) {
                collect(child, files);
            }
        } else {
            files.add(file);
        }
    }

    private static boolean delete(File file) {
        for (File child : file.isDirectory() ? sorted(file.listFiles()) : new File[0]) {
            delete(child);
        }
        return file.delete();
    }

    private static Form form(HttpExchange exchange, byte[] body) throws Exception {
        Form form = new Form();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()).trim(), form);
            return form;
        }
        String query = exchange.getRequestURI().getRawQuery();
        String text = (query == null ? "" : query + "&") + new String(body, UTF8);
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.fields.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void multipart(byte[] body, String boundary, Form form) throws Exception {
        byte[] delimiter = ("--" + boundary).getBytes(UTF8);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                return;
            }
            start += 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), start);
            int next = indexOf(body, delimiter, headEnd);
            if (headEnd < 0 || next < 0) {
                throw new Failure(400, "a multipart body without its end");
            }
            String head = new String(body, start, headEnd - start, UTF8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = parameter(head, "name");
            String fileName = parameter(head, "filename");
            if (fileName != null) {
                form.fileNames.put(name, fileName);
                form.files.put(name, content);
            } else {
                form.fields.put(name, new String(content, UTF8));
            }
            at = next;
        }
    }

    private static String parameter(String head, String name) {
        String key = " " + name + "=\"";
        int at = head.indexOf(key);
        if (at < 0) {
            key = ";" + name + "=\"";
            at = head.indexOf(key);
        }
        return at < 0 ? null : head.substring(at + key.length(), head.indexOf('"', at + key.length()));
    }

    private static int indexOf(byte[] data, byte[] key, int from) {
        for (int i = Math.max(0, from); i <= data.length - key.length; i++) {
            int j = 0;
            while (j < key.length && data[i + j] == key[j]) {
                j++;
            }
            if (j == key.length) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    private static String quote(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.append('"').toString();
    }
}
