import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the billing server that the game's Store talks to: a small
 * HTTP server on this machine. It takes a purchase request (a POST whose body
 * is gems=n) and answers UNPAID. Only a test's own call can make it answer
 * PAID (answerPaid) or hold its answer so that the game's timeout fires
 * (holdAnswer). Start it beside the game with:
 *     java stubs/BillingServer.java 8089
 */
public final class BillingServer implements HttpHandler {
    private static volatile boolean paid;
    private static volatile boolean hold;
    private static volatile String lastRequest;
    private final HttpServer server;

    private BillingServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/billing", this);
        server.start();
    }

    public static BillingServer start(int port) throws Exception {
        return new BillingServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // For tests only: the next answers are PAID.
    public static void answerPaid(boolean value) {
        paid = value;
    }

    // For tests only: requests get no answer until released.
    public static void holdAnswer(boolean value) {
        hold = value;
    }

    public static String lastRequest() {
        return lastRequest;
    }

    public void handle(HttpExchange exchange) throws java.io.IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1; c = in.read()) {
            body.write(c);
        }
        lastRequest = body.toString("UTF-8");
        while (hold) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        byte[] answer = (paid ? "PAID" : "UNPAID").getBytes("UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        BillingServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("billing stand-in on http://127.0.0.1:" + s.port() + "/billing (answers UNPAID)");
    }
}
