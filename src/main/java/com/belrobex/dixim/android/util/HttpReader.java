package com.belrobex.dixim.android.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP request whose response body is read whole on connect. getInputStream hands out a new
 * stream over that body on each call; readLine reads it as UTF-8 text.
 */
public class HttpReader {
    private int timeOut = 0;
    private int readTimeOut = 0;
    private HttpURLConnection connection;
    private byte[] body;
    private BufferedReader reader;

    public void setTimeOut(int ms) {
        timeOut = ms;
    }

    public void setReadTimeOut(int ms) {
        readTimeOut = ms;
    }

    /**
     * @return true when the server answered 2xx and the body was read
     */
    public boolean connect(String method, String url) {
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeOut);
            connection.setReadTimeout(readTimeOut);
            connection.setRequestMethod(method);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return false;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
            }
            body = out.toByteArray();
            reader = new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    public InputStream getInputStream() throws IOException {
        if (body == null) {
            throw new IOException("not connected");
        }
        return new ByteArrayInputStream(body);
    }

    /**
     * @return the next line, or null at the end of the body or when not connected
     */
    public String readLine() {
        try {
            return (reader == null) ? null : reader.readLine();
        } catch (IOException e) {
            return null;
        }
    }

    public void close() {
        reader = null;
    }

    public void disconnect() {
        close();
        if (connection != null) {
            connection.disconnect();
        }
    }
}
