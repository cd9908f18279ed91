/*
 * Base class for HTTP clients that exchange JSON with a license server. Subclasses supply the base
 * URL through getBase and call fetchList, sendPostRequest or sendPutRequest. Each of these builds
 * a Jackson JavaType for the expected reply and passes it to sendRequest. sendRequest serializes
 * the body, sends it with a new Apache HttpClient and hands the response to parseResponse.
 * parseResponse decodes 200 replies into the requested type, turns 503 replies into
 * ServerMaintenanceException and reports every other status as RestClientException. One object
 * mapper and its type factory per instance serve every call.
 */
package com.vector.licensing.client.com.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.vector.licensing.client.com.mapper.LicensingObjectMapper;
import com.vector.licensing.client.licenses.repo.VectorLicenseServerResponse;
import com.vector.licensing.client.licenses.repo.VectorLicenseServerUnavailableResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public abstract class RestClient {

    private final LicensingObjectMapper objectMapper;
    private final TypeFactory typeFactory;

    /**
     * The value is in milliseconds and applies separately to connecting, leasing a pooled
     * connection and waiting on the socket.
     */
    private static final int TIMEOUT = 300000; // 5 minutes

    public RestClient() {
        objectMapper = new LicensingObjectMapper();
        typeFactory = objectMapper.getTypeFactory();
    }

    protected abstract String getBase();

    /**
     * For clazz R and genericClazz E the target type is R<List<E>>, which a plain Class argument
     * cannot express because generic types are erased at runtime.
     */
    protected <C extends VectorLicenseServerResponse, T> C fetchList(final String path, final Class<C> clazz,
        final Class<T> genericClazz) throws RestClientException {

        JavaType innerListType = typeFactory.constructParametricType(List.class, genericClazz);
        JavaType typeToParseInto = typeFactory.constructParametricType(clazz, innerListType);

        return fetch(path, typeToParseInto);
    }

    private <C> C fetch(final String path, JavaType clazz) throws RestClientException {
        return sendRequest("GET", path, null, clazz);
    }

    protected <C extends VectorLicenseServerResponse> C sendPostRequest(final String path, final Object body,
        Class<C> clazz) throws RestClientException {

        JavaType typeToParseInto = typeFactory.constructType(clazz);
        return sendPostRequest(path, body, typeToParseInto);
    }

    private <C extends VectorLicenseServerResponse> C sendPostRequest(final String path, final Object body,
        JavaType clazz) throws RestClientException {

        return sendRequest("POST", path, body, clazz);
    }

    protected <C extends VectorLicenseServerResponse> C sendPutRequest(final String path, final Object body,
        Class<C> clazz) throws RestClientException {

        JavaType typeToParseInto = typeFactory.constructType(clazz);
        return sendPutRequest(path, body, typeToParseInto);
    }

    private <C extends VectorLicenseServerResponse> C sendPutRequest(final String path, final Object body,
        JavaType clazz) throws RestClientException {

        return sendRequest("PUT", path, body, clazz);
    }

    private <C> C sendRequest(final String method, final String path, final Object body, JavaType clazz)
        throws RestClientException {

        final String urlPath = getUrlPath(path);

        final String payload;
        try {
            payload = writeAsJsonString(body);
        } catch (final JsonProcessingException e) {
            // Serialization fails before any network call, so the exception carries an empty
            // payload and gets the REQUEST_ERROR type.
            throw new RestClientException(urlPath, "", e);
        }

        final HttpUriRequest request = RequestBuilder.create(method).setUri(urlPath)
            .setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON)).build();

        try (final CloseableHttpClient httpClient = createHttpClient();
            final CloseableHttpResponse response = httpClient.execute(request)) {
            // ServerMaintenanceException is unchecked and not an IOException, so it leaves this
            // block unchanged once the client and response are closed.
            return parseResponse(clazz, urlPath, payload, response);
        } catch (final IOException e) {
            // I/O failures while executing the request or reading a 503 body end up here as
            // REQUEST_ERROR, with the sent payload attached.
            throw new RestClientException(urlPath, payload, e);
        }

    }

    private String getUrlPath(final String path) {
        // For base B and path p the URL is B/p, so a path that already starts with a slash
        // produces a double slash.
        return getBase() + "/" + path;
    }

    protected String writeAsJsonString(final Object toParse) throws JsonProcessingException {
        return objectMapper.writeValueAsString(toParse);
    }

    private static CloseableHttpClient createHttpClient() {
        RequestConfig requestConfig = RequestConfig.custom()
            .setConnectTimeout(TIMEOUT)
            .setConnectionRequestTimeout(TIMEOUT)
            .setSocketTimeout(TIMEOUT)
            .build();
        // useSystemProperties makes the client honour JVM-wide settings such as proxy and TLS
        // system properties.
        final HttpClientBuilder builder = HttpClientBuilder.create()
            .useSystemProperties()
            .setUserAgent("Vector License Client Linux / 3.2")
            .setDefaultRequestConfig(requestConfig);
        return builder.build();
    }

    private <C> C parseResponse(final JavaType clazz, final String urlPath, final String payload,
        final CloseableHttpResponse response) throws IOException, RestClientException {

        final StatusLine statusLine = response.getStatusLine();
        final int statusCode = statusLine.getStatusCode();
        final String json;

        // Only status 200 counts as success, so a 201 or 204 reply falls to the last branch and is
        // reported as an error.
        if (statusCode == HttpStatus.SC_OK) {
            try {
                json = getStringFromInputStream(response.getEntity().getContent());
                return parseJsonResponse(json, clazz);
            } catch (ParseException e) {
                throw new RestClientException(urlPath, payload, statusCode, e);
            }
        } else if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
            json = getStringFromInputStream(response.getEntity().getContent());
            try {
                // A 503 body is parsed into a fixed maintenance type, whatever type the caller
                // asked for.
                JavaType errorType = typeFactory.constructType(VectorLicenseServerUnavailableResponse.class);
                VectorLicenseServerUnavailableResponse errorResponse = parseJsonResponse(json, errorType);
                throw new ServerMaintenanceException(errorResponse.getSubject(), errorResponse.getMessage());
            } catch (ParseException e) {
                // An unparsable 503 body still signals maintenance, and the exception falls back
                // to its localized default message.
                throw new ServerMaintenanceException();
            }
        } else {
            // The cast selects the Exception constructor, because a bare null would also match the
            // VectorLicenseServerResponse overload. The body of such a reply is never read.
            throw new RestClientException(urlPath, payload, statusCode, (Exception) null);
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then decodes all bytes at once,
     * so a multi-byte UTF-8 character split across two chunks still decodes correctly.
     */
    private static String getStringFromInputStream(final InputStream inputStream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        return result.toString(StandardCharsets.UTF_8);
    }

    private <C> C parseJsonResponse(final String json, JavaType typeToParseInto) throws ParseException {
        if (json == null || typeToParseInto == null) {
            return null;
        }

        try {
            return objectMapper.readValue(json, typeToParseInto);
        } catch (final IOException e) {
            throw new ParseException("Failed to parse json into valid response.", e);
        }
    }

}
