/*
 * Static helpers for screen density, the API level and small HTTP calls. getResponse, uploadFile
 * and postForm each open an HttpURLConnection (the two posts through post) and write any body, and
 * then read returns the whole answer as UTF-8 text, buffering it with copy. currentTag is shared
 * mutable state: MainActivity sets it on every fragment request and checks it when reload is
 * chosen.
 */
package org.obnevan.xscribus;

import android.content.res.Resources;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Util
{
    public static String currentTag = "";

    public static int convertDpToPx(int dp)
    {
        // Uses the system display metrics; e.g. 10 dp at density 1.5 is 15 px, and 3 dp gives 4.5,
        // which rounds to 5.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static boolean isHoneycombOrLater()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /** The body of a GET, or "" when it fails. */
    public static String getResponse(String url)
    {
        try
        {
            return read((HttpURLConnection) new URL(url).openConnection());
        } catch (IOException e)
        {
            // HttpURLConnection also throws an IOException for error statuses, so an HTTP error
            // gives the same empty answer as no connection.
            return "";
        }
    }

    /** Sends the file as a multipart form and returns the server's answer. */
    public static String uploadFile(String url, String filename, String identifier, File file) throws IOException
    {
        String boundary = "xscribus" + System.currentTimeMillis();
        HttpURLConnection connection = post(url, "multipart/form-data; boundary=" + boundary);
        DataOutputStream out = new DataOutputStream(connection.getOutputStream());
        // The username part comes first, then the file part with no Content-Type; the closing
        // boundary below starts with a CRLF, which ends the file bytes.
        out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"username\"\r\n\r\n" + identifier + "\r\n");
        out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + filename + "\"\r\n\r\n");
        InputStream in = new FileInputStream(file);
        copy(in, out);
        in.close();
        out.writeBytes("\r\n--" + boundary + "--\r\n");
        out.close();
        return read(connection);
    }

    /** Posts a form naming the (already URL-encoded) file and the user. */
    public static String postForm(String url, String filename, String identifier) throws IOException
    {
        HttpURLConnection connection = post(url, "application/x-www-form-urlencoded");
        DataOutputStream out = new DataOutputStream(connection.getOutputStream());
        out.writeBytes("username=" + identifier + "&filename=" + filename);
        out.close();
        return read(connection);
    }

    private static HttpURLConnection post(String url, String contentType) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Enabling output makes HttpURLConnection send a POST once the body is written.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        return connection;
    }

    private static String read(HttpURLConnection connection) throws IOException
    {
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        copy(in, body);
        in.close();
        return body.toString("UTF-8");
    }

    /** Copies the stream to its end. */
    public static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 at the end of the stream; neither stream is closed here, so callers
        // close them.
        while ((count = in.read(buffer)) > 0)
            out.write(buffer, 0, count);
    }
}
