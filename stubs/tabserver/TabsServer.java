// Stand-in for the tabs-sharing server (www.tabs-upload.example), which can't be had here.
// Takes server/Server.java's upload at /app/receive.php (iam 887 and CRCMaker's CRC checked),
// stores it as <dir>/<artist>/<song>.xtab, lists the stored tabs at /app/browse.php (BrowsActivity)
// and serves each under /app/tabs/<artist>/<song>.xtab.
// Run: java stubs/tabserver/TabsServer.java [port] [dir]   (the app reaches it through
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=port). Tests call TabsServer.start(port, dir).
package tabserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class TabsServer
{
    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "tabs");
        start(port, dir);
        System.out.println("Tabs server stand-in on 127.0.0.1:" + port + ", tabs in " + dir.getAbsolutePath());
    }

    public static HttpServer start(int port, File dir) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app/receive.php", ex -> receive(ex, dir));
        server.createContext("/app/browse.php", ex -> browse(ex, dir));
        server.createContext("/app/tabs/", ex -> download(ex, dir));
        server.start();
        return server;
    }

    /** Server.send's multipart POST: iam, CRC, Song, Artist, then the file as "upload". */
    static void receive(HttpExchange ex, File dir) throws IOException
    {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        if (type != null && type.contains("boundary=")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            for (String part : body.split(Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                int name = part.indexOf("name=\"");
                if (head < 0 || name < 0 || name > head) continue;
                fields.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(head + 4, part.lastIndexOf("\r\n")));
            }
        }
        String xtab = fields.get("upload");
        if (xtab == null || fields.get("Song") == null || fields.get("Artist") == null
                || !"887".equals(fields.get("iam")) || !String.valueOf(crc(xtab.getBytes(ISO_8859_1))).equals(fields.get("CRC"))) {
            answer(ex, 403, "text/plain", "Refused");
            return;
        }
        File file = new File(new File(dir, name(utf8(fields.get("Artist")))), name(utf8(fields.get("Song"))) + ".xtab");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), xtab.getBytes(ISO_8859_1));
        answer(ex, 200, "text/plain", "OK");
    }

    /** The page listing the stored tabs, each linked to its .xtab. */
    static void browse(HttpExchange ex, File dir) throws IOException
    {
        StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Tabs</title></head><body><h1>Tabs</h1><ul>\n");
        File[] artists = dir.listFiles(File::isDirectory);
        if (artists != null) {
            Arrays.sort(artists);
            for (File artist : artists) {
                File[] songs = artist.listFiles((d, n) -> n.endsWith(".xtab"));
                Arrays.sort(songs);
                for (File song : songs) {
                    String title = song.getName().substring(0, song.getName().length() - 5);
                    page.append("<li>").append(html(artist.getName())).append(" - <a href=\"/app/tabs/")
                            .append(url(artist.getName())).append('/').append(url(song.getName())).append("\">")
                            .append(html(title)).append("</a></li>\n");
                }
            }
        }
        answer(ex, 200, "text/html; charset=utf-8", page.append("</ul></body></html>\n").toString());
    }

    static void download(HttpExchange ex, File dir) throws IOException
    {
        String[] path = ex.getRequestURI().getPath().substring("/app/tabs/".length()).split("/");
        File file = path.length == 2 ? new File(new File(dir, name(path[0])), name(path[1])) : null;
        if (file == null || !file.isFile()) {
            answer(ex, 404, "text/plain", "Not found");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().set("Content-Type", "application/xtab");
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    /** Same CRC as the app's server/CRCMaker over the whole file. */
    static int crc(byte[] data)
    {
        int crc = 7;
        for (byte b : data) {
            int iww = ((crc >> 24 ^ b) & 0xff) << 24;
            for (int bit = 0; bit < 8; bit++) {
                iww = (iww & 0x80000000) != 0 ? (iww << 1) ^ 0xAF : iww << 1;
            }
            crc = (crc << 8) ^ (iww & 0xffff);
        }
        return crc;
    }

    static void answer(HttpExchange ex, int code, String type, String text) throws IOException
    {
        byte[] data = text.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    /** An artist or song as a single file name. */
    static String name(String s)
    {
        return s.replaceAll("[/\\\\]|^\\.+", "_");
    }

    static String utf8(String field)
    {
        return new String(field.getBytes(ISO_8859_1), UTF_8);
    }

    static String url(String s)
    {
        return URLEncoder.encode(s, UTF_8).replace("+", "%20");
    }

    static String html(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
