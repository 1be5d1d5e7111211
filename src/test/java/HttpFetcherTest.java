/*
 * Checks HttpFetcher against a local HTTP server that is started once for the class, covering GET
 * and POST echoes, a followed 302 redirect and a 404. The /echo handler returns the method, query
 * and body it received, so each expected string shows where the fetcher put the data. fetch starts
 * a request and then polls isRunning, since the fetcher does its work in the background.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpFetcherTest {
    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so base can only be built from the real port
        // after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // answers with the method, the query and the body it got
        server.createContext("/echo", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int c = in.read(); c != -1; c = in.read()) {
                    body.write(c);
                }
                answer(ex, 200, ex.getRequestMethod() + " " + ex.getRequestURI().getQuery() + " " + body.toString("UTF-8"));
            }
        });
        server.createContext("/moved", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                ex.getResponseHeaders().add("Location", base + "/echo?from=moved");
                answer(ex, 302, "");
            }
        });
        server.createContext("/missing", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                answer(ex, 404, "no such page");
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void answer(HttpExchange ex, int code, String text) throws java.io.IOException {
        byte[] b = text.getBytes("UTF-8");
        // A length of -1 tells the server there is no body, so the empty 302 answer is sent
        // without content.
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static String fetch(HttpFetcher f, String url, String data, int mode) throws Exception {
        f.start(url, data, mode);
        // a redirect hands the request on to a new start
        for (int pass = 0; pass < 2; pass++) {
            // Each pass waits at most 500 × 10 ms = 5 s. The 100 ms pause after each pass lets a
            // redirect's new start begin before the second pass polls.
            for (int i = 0; i < 500 && f.isRunning(); i++) {
                Thread.sleep(10);
            }
            Thread.sleep(100);
        }
        return f.responseText;
    }

    @Test
    public void getPostRedirectAndErrors() throws Exception {
        HttpFetcher f = new HttpFetcher();
        // Mode 0 sends the data as the query with an empty body, hence the trailing space. In mode
        // 1 the data is posted: the default fetcher's body reads b=x=2, while one built with false
        // sends x=é unchanged in UTF-8.
        assertEquals("GET a=1 ", fetch(f, base + "/echo", "a=1", 0));
        assertTrue(f.finished);
        assertEquals("POST null b=x=2", fetch(f, base + "/echo", "x=2", 1));
        assertEquals("POST null x=\u00e9", fetch(new HttpFetcher(false), base + "/echo", "x=\u00e9", 1));
        // The 302 is followed to /echo?from=moved, and the 404 leaves responseText null.
        assertEquals("GET from=moved ", fetch(f, base + "/moved", null, 0));
        assertNull(fetch(f, base + "/missing", null, 0));
    }
}
