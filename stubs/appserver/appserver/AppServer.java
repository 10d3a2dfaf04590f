/*
 * Stand-in for the XScribus file server (www.appserver.example and the users' NAME.appserver.example),
 * which can't be had here. It does the calls that the app makes, on a folder of its own with one folder a user:
 * user.php, listfiles.php, upload.php, remove.php, downloadsxxx/ and runxx/.
 * The app reaches it as its HTTP proxy (http.proxyHost / http.proxyPort).
 * Alone: java stubs/appserver/appserver/AppServer.java PORT FOLDER
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AppServer implements HttpHandler
{
    /** The name of the server that holds every user's files: NAME.appserver.example. */
    private static final String NAME = "files";

    private final File mFolder;
    private final HttpServer mServer;

    public AppServer(int port, File folder) throws IOException
    {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    public static void main(String[] args) throws IOException
    {
        new AppServer(Integer.parseInt(args[0]), new File(args[1]));
    }

    public int getPort()
    {
        return mServer.getAddress().getPort();
    }

    public void stop()
    {
        mServer.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String answer = "";
        int status = 200;
        if (path.endsWith("/user.php"))
        {
            answer = NAME;
        }
        else if (path.endsWith("/listfiles.php"))
        {
            String[] names = folder(query.get("username")).list();
            Arrays.sort(names);
            for (String name : names)
                answer += (answer.isEmpty() ? "" : "|||||") + url(query.get("username"), name);
        }
        else if (path.endsWith("/upload.php"))
        {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String boundary = exchange.getRequestHeaders().getFirst("Content-Type").split("boundary=")[1];
            int start = text.indexOf("filename=\"") + 10;
            String name = decode(text.substring(start, text.indexOf('"', start)));
            int data = text.indexOf("\r\n\r\n", start) + 4;
            Files.write(file(query.get("username"), name).toPath(), Arrays.copyOfRange(body, data, text.indexOf("\r\n--" + boundary, data)));
            answer = "OKFILE---" + url(query.get("username"), name);
        }
        else if (path.endsWith("/remove.php"))
        {
            answer = file(query.get("username"), form(new String(body, StandardCharsets.UTF_8)).get("filename")).delete() ? "OK" : "NOFILE";
        }
        else if (path.startsWith("/runxx/") || path.startsWith("/downloadsxxx/"))
        {
            String[] parts = path.split("/");
            File file = file(decode(parts[2]), decode(parts[3]));
            byte[] bytes = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            send(exchange, file.isFile() ? 200 : 404, bytes);
            return;
        }
        else
        {
            status = 404;
        }
        send(exchange, status, answer.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException
    {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private File folder(String user)
    {
        File folder = new File(mFolder, new File(user).getName());
        folder.mkdirs();
        return folder;
    }

    private File file(String user, String name)
    {
        return new File(folder(user), new File(name).getName());
    }

    private static String url(String user, String name)
    {
        return "http://" + NAME + ".appserver.example/runxx/" + user + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8);
    }

    private static String decode(String text)
    {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String text)
    {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : (text == null ? "" : text).split("&"))
        {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2)
                values.put(parts[0], decode(parts[1]));
        }
        return values;
    }
}
