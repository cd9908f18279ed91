/*
 * Checks how RestClient turns server replies into responses or exceptions. Client supplies the
 * base URL that request paths are resolved against, and lives here because the request methods are
 * protected. One test runs LicenseServerStub, which refuses requests, and checks that every
 * response type reads the refusal; the other serves fixed status and body pairs from a JDK
 * HttpServer, checks maintenance, error and parse handling, and then calls the server after it has
 * stopped.
 */
package com.vector.licensing.client.com.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.vector.licensing.client.licenses.repo.VectorLicenseServerActivationResponse;
import com.vector.licensing.client.licenses.repo.VectorLicenseServerContentResponse;
import com.vector.licensing.client.licenses.repo.VectorLicenseServerRepairResponse;
import com.vector.licensing.client.licenses.repo.VectorLicenseServerResponse;
import com.vector.licensing.client.licenses.repo.VectorLicenseServerUpdateInfoResponse;
import com.vector.licensing.client.licenses.repo.VectorLicenseServerUpdateResponse;
import com.vector.licensing.client.model.impl.BaseLicense;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import licenseserver.LicenseServerStub;
import org.junit.jupiter.api.Test;

class RestClientTest {

    /** RestClient against a base URL; the request methods are protected, so the test calls them from here. */
    private static class Client extends RestClient {
        /**
         * Base URL without a trailing slash; request paths come without a leading one, and the
         * /missing URI check shows the two are joined with a slash.
         */
        private final String base;

        Client(String base) {
            this.base = base;
        }

        @Override
        protected String getBase() {
            return base;
        }
    }

    private static String base(HttpServer server) {
        // The server was bound to port 0, so the system chose a free port, which is read back
        // here.
        return "http://localhost:" + server.getAddress().getPort();
    }

    @Test
    void refusalFormIsReadByEveryResponseType() throws Exception {
        HttpServer server = LicenseServerStub.start(0);
        try {
            Client client = new Client(base(server));
            // Covers the list fetch, three POST calls and one PUT, one call per response type.
            List<VectorLicenseServerResponse> replies = List.of(
                client.fetchList("api/repositories/K", VectorLicenseServerContentResponse.class, BaseLicense.class),
                client.sendPostRequest("api/licenses/1/activation", null, VectorLicenseServerActivationResponse.class),
                client.sendPostRequest("api/containers/1/repair", null, VectorLicenseServerRepairResponse.class),
                client.sendPostRequest("api/containers/1/updateinfo", null, VectorLicenseServerUpdateInfoResponse.class),
                client.sendPutRequest("api/containers/update", null, VectorLicenseServerUpdateResponse.class));
            // A refusal does not throw: it comes back as an unsuccessful response carrying status
            // 403 and a message that starts with Request refused:.
            for (VectorLicenseServerResponse reply : replies) {
                assertFalse(reply.isSuccess());
                assertEquals(403, reply.getErrorCode());
                assertTrue(reply.getMessage().startsWith("Request refused: "), reply.getMessage());
            }
        } finally {
            LicenseServerStub.stop(server);
        }
    }

    @Test
    void statusHandling() throws Exception {
        // Keys are request paths; values are the status and body to send back.
        Map<String, Object[]> replies = Map.of(
            "/maintenance", new Object[] { 503, "{\"error\":\"x\",\"subject\":\"Down\",\"message\":\"Back soon\"}" },
            "/maintenanceHtml", new Object[] { 503, "<html>" },
            "/missing", new Object[] { 404, "{}" },
            "/garbage", new Object[] { 200, "not json" });
        // Bound to loopback and port 0; a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Object[] reply = replies.get(exchange.getRequestURI().getPath());
            byte[] body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            // The content length must be the byte count, so the body is encoded before the headers
            // are sent.
            exchange.sendResponseHeaders((Integer) reply[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Client client = new Client(base(server));
            Class<VectorLicenseServerActivationResponse> type = VectorLicenseServerActivationResponse.class;

            // A 503 with a JSON body throws ServerMaintenanceException whose message is the
            // subject, a blank line and the message; a 503 whose body is not JSON gives the fixed
            // fallback text.
            assertEquals("Down\n\nBack soon", assertThrows(ServerMaintenanceException.class,
                () -> client.sendPostRequest("maintenance", null, type)).getMessage());
            assertEquals("No details are known.", assertThrows(ServerMaintenanceException.class,
                () -> client.sendPostRequest("maintenanceHtml", null, type)).getMessage());

            // Other error statuses throw RestClientException of type CONNECTION_ERROR carrying the
            // status and the full URI.
            RestClientException missing = assertThrows(RestClientException.class,
                () -> client.sendPostRequest("missing", null, type));
            assertEquals(RestClientException.ErrorType.CONNECTION_ERROR, missing.getType());
            assertEquals(404, missing.getHttpErrorCode());
            assertEquals(base(server) + "/missing", missing.getUri());

            // A 200 whose body is not JSON is also a CONNECTION_ERROR, with status 200 and a
            // ParseException as its cause.
            RestClientException garbage = assertThrows(RestClientException.class,
                () -> client.sendPutRequest("garbage", null, type));
            assertEquals(RestClientException.ErrorType.CONNECTION_ERROR, garbage.getType());
            assertEquals(200, garbage.getHttpErrorCode());
            assertInstanceOf(ParseException.class, garbage.getCause());
        } finally {
            server.stop(0);
        }

        // After stop no reply comes at all, so the type is REQUEST_ERROR and, with no status to
        // report, the code is Integer.MIN_VALUE.
        RestClientException unreachable = assertThrows(RestClientException.class,
            () -> new Client(base(server)).sendPostRequest("x", null, VectorLicenseServerActivationResponse.class));
        assertEquals(RestClientException.ErrorType.REQUEST_ERROR, unreachable.getType());
        assertEquals(Integer.MIN_VALUE, unreachable.getHttpErrorCode());
    }
}
