// Stand-in for the licence server that the client reaches over REST. It ALWAYS REFUSES: every
// request, whatever its method and path, gets HTTP 200 with the server's JSON reply form,
// success false, an error code and a message. It never returns licence content or an update.
package licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServerStub {

    /** Error code sent with every reply: the request is refused. */
    static final int REFUSED = 403;

    /**
     * Starts the stand-in on the loopback address. Port 0 picks a free port; read it from
     * getAddress().getPort() of the returned server.
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LicenseServerStub::refuse);
        server.start();
        return server;
    }

    public static void stop(HttpServer server) {
        server.stop(0);
    }

    private static void refuse(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        // The raw path of a parsed URI holds no quote or backslash, so it goes into JSON as it is.
        String message = "Request refused: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath();
        // Each refusal is logged, so a run shows which requests reached the server.
        System.err.println(message);
        byte[] body = ("{\"success\":false,\"errorCode\":" + REFUSED + ",\"message\":\"" + message + "\"}")
            .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Licence server stand-in (always refuses) on "
            + server.getAddress().getHostString() + ":" + server.getAddress().getPort());
    }
}
