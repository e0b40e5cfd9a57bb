/*
 * Starts four JDK servers on free loopback ports and then the OSGi framework through the launcher,
 * and drives the bundle only through its services and configuration. Each test calls configure to
 * create a configuration and wait for the IHttpClient service; the @After step deletes it and
 * waits until the service is gone, so every test starts with none. Most assertions read the echo
 * server's reply text, which holds the method, URI, headers, client port and body. The token
 * server counts the tokens it issues and numbers each one.
 */
package com.ge.dspmicro.httpclient;

import static com.ge.dspmicro.httpclient.impl.ConfigManager.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.ge.dspmicro.device.api.IClientIdentity;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IHttpClient.sslType;
import com.ge.dspmicro.httpclient.api.IHttpClientFactory;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import launcher.Launcher;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.Configuration;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeService;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * The jobs of the bundle, started the launcher's way in Felix and called through its services,
 * against local servers: an echo server over http and https, a proxy that asks for credentials and
 * an OAuth2 token server.
 */
public class HttpClientBundleTest {

    /**
     * The header the proxy accepts, made from user "user" and password "pass"; any other value
     * gets a 407 challenge.
     */
    private static final String PROXY_CREDENTIALS = "Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes(UTF_8));
    /**
     * The header the token server requires, made from the client id and secret that cloudSettings
     * configures.
     */
    private static final String CLIENT_CREDENTIALS = "Basic " + Base64.getEncoder().encodeToString("device:secret".getBytes(UTF_8));

    private static Framework framework;
    private static BundleContext context;
    private static HttpServer echoServer;
    private static HttpsServer secureServer;
    private static HttpServer proxyServer;
    private static HttpServer tokenServer;
    /**
     * Counts every token request, valid or not, and also numbers the issued tokens, so "token-3"
     * came from the third request.
     */
    private static final AtomicInteger tokenRequests = new AtomicInteger();
    /**
     * Volatile because the test thread sets it while server threads read it; reset to 200 after
     * every test.
     */
    private static volatile int tokenStatus = 200;

    private Configuration configuration;
    private ServiceRegistration<IClientIdentity> identity;

    @BeforeClass
    public static void start() throws Exception {
        // Set before the framework starts, so code using the JVM's default trust settings trusts
        // the certificate the https server presents from the same file.
        String keystore = Paths.get(HttpClientBundleTest.class.getResource("/localhost.p12").toURI()).toString();
        System.setProperty("javax.net.ssl.trustStore", keystore);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        // Port 0 picks a free port; echo and the other helpers read the real port back from the
        // server's address.
        echoServer = server(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
        echoServer.createContext("/", HttpClientBundleTest::echo);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = HttpClientBundleTest.class.getResourceAsStream("/localhost.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents the localhost certificate; the null
        // trust managers and random source fall back to the JDK defaults.
        ssl.init(keyManagers.getKeyManagers(), null, null);
        secureServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server(secureServer).createContext("/", HttpClientBundleTest::echo);

        proxyServer = server(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
        // Answers every request itself instead of forwarding it, and echoes the absolute URI a
        // proxy receives, which shows that the request went through the proxy.
        proxyServer.createContext("/", exchange -> {
            if (PROXY_CREDENTIALS.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                respond(exchange, 200, "proxied " + exchange.getRequestURI());
            } else {
                // The challenge makes the client answer with its proxy credentials; a wrong
                // password is challenged again, and that 407 reaches the caller.
                exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                respond(exchange, 407, "");
            }
        });

        tokenServer = server(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
        tokenServer.createContext("/token", exchange -> {
            tokenRequests.incrementAndGet();
            String form = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            // A request with the wrong header or form gets 400 whatever tokenStatus is; a correct
            // one gets tokenStatus, which is 200 unless a test changes it.
            boolean client = CLIENT_CREDENTIALS.equals(exchange.getRequestHeaders().getFirst("Authorization"))
                    && form.equals("grant_type=client_credentials");
            // The 3600-second expiry keeps one token valid for a whole test, so repeated requests
            // reuse it.
            respond(exchange, client ? tokenStatus : 400, "{\"access_token\":\"token-" + tokenRequests.get() + "\",\"expires_in\":3600}");
        });

        // Started after the servers and trust properties, so the bundle sees them from the start.
        framework = Launcher.start();
        context = framework.getBundleContext();
    }

    @AfterClass
    public static void stop() throws Exception {
        framework.stop();
        framework.waitForStop(10000);
        // The servers stop after the framework, so the bundle's clients are closed before their
        // targets go away.
        for (HttpServer server : new HttpServer[] { echoServer, secureServer, proxyServer, tokenServer }) {
            server.stop(0);
        }
    }

    @After
    public void removeConfiguration() throws Exception {
        tokenStatus = 200;
        // The identity goes first and the configuration second, and the wait until the IHttpClient
        // service is gone keeps the next test's configure from finding the old service.
        if (identity != null) {
            identity.unregister();
        }
        if (configuration != null) {
            configuration.delete();
            await(() -> context.getServiceReference(IHttpClient.class) == null);
        }
    }

    @Test
    public void startsFromItsConfigurationAndLogsABadValue() throws Exception {
        // Gives the framework time to register anything it would; if the service is absent after
        // that, nothing starts without a configuration.
        Thread.sleep(500);
        assertNull("no configuration, no component", context.getServiceReference(IHttpClient.class));

        PrintStream stderr = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The bundle's error log goes to stderr, so stderr is captured while the bad value "5s" is
        // configured and restored even if configure fails.
        System.setErr(new PrintStream(log, true));
        IHttpClient client;
        try {
            client = configure(PROPKEY_CONN_TIMEOUT, "5s");
        } finally {
            System.setErr(stderr);
        }
        // The same object is registered as both IHttpClient and IHttpClientFactory.
        assertSame(client, Launcher.waitFor(context, IHttpClientFactory.class));
        assertTrue(log.toString(), log.toString().contains("The HTTP client configuration is not valid"));
        assertTrue(log.toString(), log.toString().contains("The value of " + PROPKEY_CONN_TIMEOUT + " is not a whole number."));
        // Despite the logged error, the client starts and serves requests.
        assertEquals(200, client.get(echo("/")).getStatusCode());
    }

    @Test
    public void getReturnsTheResponseOrTheConnectionError() throws Exception {
        IHttpClient client = configure();
        HttpResponseWrapper response = client.get(echo("/hello"), new BasicHeader[] { new BasicHeader("X-Test", "yes") });
        assertEquals(200, response.getStatusCode());
        assertEquals("OK", response.getReasonPhrase());
        assertEquals("HTTP/1.1", response.getProtocolVersion().toString());
        assertEquals("text/plain; charset=UTF-8", response.getContentType().getValue());
        assertNull(response.getContentEncoding());
        // Compares the header's byte count with the character count, which holds because the
        // echoed text here is single-byte.
        assertEquals(response.getContent().length(), response.getContentLength());
        assertTrue(response.getContent(), response.getContent().startsWith("GET /hello "));
        // The JDK server stores header names with an upper-case first letter and lower case after,
        // so X-Test is echoed as X-test.
        assertTrue(response.getContent(), response.getContent().contains("X-test=[yes]"));
        assertTrue(response.getHeaders().length > 0);

        // Nothing listens on a port freePort has just closed; the failed connection comes back as
        // 404, with the exception message in the reason phrase.
        HttpResponseWrapper refused = client.get(URI.create("http://localhost:" + freePort() + "/"));
        assertEquals(404, refused.getStatusCode());
        assertTrue(refused.getReasonPhrase(), refused.getReasonPhrase().contains("Connection refused"));
    }

    @Test
    public void postSendsTheEntity() throws Exception {
        IHttpClient client = configure();
        HttpResponseWrapper response = client.post(echo("/form"), new StringEntity("payload"));
        assertEquals(200, response.getStatusCode());
        assertTrue(response.getContent(), response.getContent().startsWith("POST /form "));
        assertTrue(response.getContent(), response.getContent().endsWith("body=payload"));

        // The body has CRLF and a non-ASCII letter sent as UTF-8, while Accept-Charset makes
        // respond encode the reply in UTF-16 and declare it, so the check passes only if the
        // content is decoded by the declared charset.
        String content = client.post(echo("/form"), new StringEntity("line 1\r\nl\u00edne 2\n", UTF_8),
                                     new BasicHeader[] { new BasicHeader("Accept-Charset", "UTF-16") }).getContent();
        assertTrue(content, content.endsWith("body=line 1\r\nl\u00edne 2\n"));
    }

    @Test
    public void sendRequestKeepsCookiesInTheStoreOrTheContext() throws Exception {
        IHttpClient client = configure();
        HttpPut put = new HttpPut(echo("/item"));
        put.setEntity(new StringEntity("new"));
        assertTrue(client.sendRequest(put).getContent().startsWith("PUT /item "));
        assertTrue(client.sendRequest(new HttpDelete(echo("/item"))).getContent().startsWith("DELETE /item "));

        // The query makes echo send Set-Cookie "kept=1; Path=/"; the configured cookie store keeps
        // it for the next request.
        client.get(echo("/?set=kept=1"));
        assertTrue(client.get(echo("/")).getContent().contains("Cookie=[kept=1]"));

        // A context with its own store keeps its cookies apart from the configured one.
        HttpClientContext local = HttpClientContext.create();
        local.setCookieStore(new BasicCookieStore());
        client.sendRequest(new HttpGet(echo("/?set=local=2")), local);
        String content = client.sendRequest(new HttpGet(echo("/")), local).getContent();
        assertTrue(content, content.contains("Cookie=[local=2]"));

        // A direct call on the inner client uses the configured store, so the earlier cookie
        // kept=1 is sent.
        try (CloseableHttpResponse direct = (CloseableHttpResponse) client.getHttpClient().execute(new HttpGet(echo("/")))) {
            assertTrue(new String(direct.getEntity().getContent().readAllBytes(), UTF_8).contains("Cookie=[kept=1]"));
        }
    }

    @Test
    public void asyncRequestsRunOneAfterAnother() throws Exception {
        IHttpClient client = configure();
        for (int i = 0; i < 3; i++) {
            // Each future is awaited for at most 10 seconds before the next request is sent.
            HttpResponse response = client.sendRequestAsync(new HttpGet(echo("/async"))).get(10, TimeUnit.SECONDS);
            assertEquals(200, response.getStatusLine().getStatusCode());
            assertTrue(EntityUtils.toString(response.getEntity()).startsWith("GET /async "));
        }
        assertEquals(200, client.get(echo("/")).getStatusCode());
    }

    @Test
    public void settingsBoundThePoolAndCloseIdleConnections() throws Exception {
        // At most one connection per route, so a second request to the echo server must wait for
        // the first to be released.
        IHttpClient client = configure(PROPKEY_CONN_TIMEOUT, "1234", PROPKEY_SO_TIMEOUT, "4321",
                                       PROPKEY_CONN_MAXPERROUTE, "1", PROPKEY_CONN_IDLETIMEOUT, "1");
        assertEquals(1234, client.getDefaultRequestConfig().getConnectTimeout());
        assertEquals(4321, client.getDefaultRequestConfig().getSocketTimeout());
        assertNull(client.getDefaultRequestConfig().getProxy());

        HttpClientContext shortWait = HttpClientContext.create();
        // With a 500 ms connection request timeout, the blocked request gives up quickly instead
        // of waiting for the connection that held keeps.
        shortWait.setRequestConfig(RequestConfig.custom().setConnectionRequestTimeout(500).build());
        try (CloseableHttpResponse held = (CloseableHttpResponse) client.getHttpClient().execute(new HttpGet(echo("/")))) {
            HttpResponseWrapper waiting = client.get(echo("/"), shortWait);
            assertEquals(404, waiting.getStatusCode());
            assertTrue(waiting.getReasonPhrase(), waiting.getReasonPhrase().contains("Timeout waiting for connection"));
        }

        // The echoed port shows which pooled connection served the request: the same port twice
        // means reuse.
        String port = clientPort(client);
        assertEquals("an idle connection is reused", port, clientPort(client));
        // Waits long enough for the monitor to close the idle connection, so the next request
        // connects from a new port.
        Thread.sleep(11500);
        assertNotEquals("the monitor closed the idle connection", port, clientPort(client));
    }

    @Test
    public void proxyCredentialsAnswerItsChallenge() throws Exception {
        String proxyPort = String.valueOf(proxyServer.getAddress().getPort());
        // The wrong password is sent, so the proxy's repeated challenge leaves the caller with
        // 407.
        IHttpClient client = configure(PROPKEY_PROXY_HOST, "localhost", PROPKEY_PROXY_PORT, proxyPort,
                                       PROPKEY_PROXY_USER, "user", PROPKEY_PROXY_PWD, "wrong");
        assertEquals(proxyServer.getAddress().getPort(), client.getDefaultRequestConfig().getProxy().getPort());
        assertEquals(407, client.get(echo("/")).getStatusCode());

        // Polls because the corrected settings reach the running service asynchronously.
        Launcher.configure(context, settings(PROPKEY_PROXY_HOST, "localhost", PROPKEY_PROXY_PORT, proxyPort,
                                      PROPKEY_PROXY_USER, "user", PROPKEY_PROXY_PWD, "pass"));
        await(() -> client.get(echo("/")).getStatusCode() == 200);
        assertEquals("proxied " + echo("/via"), client.get(echo("/via")).getContent());
    }

    @Test
    public void modifiedConfigurationReachesTheSameService() throws Exception {
        IHttpClient client = configure(PROPKEY_CONN_TIMEOUT, "1000");
        Launcher.configure(context, settings(PROPKEY_CONN_TIMEOUT, "2000"));
        // Polls until the new timeout shows, then checks that the service object was not replaced.
        await(() -> client.getDefaultRequestConfig().getConnectTimeout() == 2000);
        assertSame(client, Launcher.waitFor(context, IHttpClient.class));
        assertEquals(200, client.get(echo("/")).getStatusCode());
    }

    @Test
    public void httpsFollowsTheSslMode() throws Exception {
        IHttpClient client = configure();
        int port = secureServer.getAddress().getPort();
        URI byName = URI.create("https://localhost:" + port + "/");
        URI byAddress = URI.create("https://127.0.0.1:" + port + "/");

        assertEquals(200, client.get(byName).getStatusCode());
        assertEquals("the certificate names localhost only", 404, client.get(byAddress).getStatusCode());

        // Each call rebuilds the client: ALLOW_ALL without a verifier skips the check, a strict
        // verifier overrides ALLOW_ALL, an allow-all verifier overrides ALLOW_DEFAULT_CERTS, and
        // ALLOW_DEFAULT_CERTS alone checks the host again.
        client.setAllowSSL(sslType.ALLOW_ALL_HOSTNAME_VERIFIER, null);
        assertEquals(200, client.get(byAddress).getStatusCode());
        client.setAllowSSL(sslType.ALLOW_ALL_HOSTNAME_VERIFIER, new StrictHostnameVerifier());
        assertEquals(404, client.get(byAddress).getStatusCode());
        client.setAllowSSL(sslType.ALLOW_DEFAULT_CERTS, new AllowAllHostnameVerifier());
        assertEquals(200, client.get(byAddress).getStatusCode());
        client.setAllowSSL(sslType.ALLOW_DEFAULT_CERTS, null);
        assertEquals(404, client.get(byAddress).getStatusCode());

        // NO_SSL removes https altogether, while plain http keeps working.
        client.setAllowSSL(sslType.NO_SSL, null);
        HttpResponseWrapper refused = client.get(byName);
        assertEquals(404, refused.getStatusCode());
        assertTrue(refused.getReasonPhrase(), refused.getReasonPhrase().contains("https protocol is not supported"));
        assertEquals(200, client.get(echo("/")).getStatusCode());
    }

    @Test
    public void factoryClientsAreTheCallersToDelete() throws Exception {
        IHttpClient service = configure(PROPKEY_CONN_TIMEOUT, "2222");
        IHttpClientFactory factory = Launcher.waitFor(context, IHttpClientFactory.class);
        // The factory client is a separate object that takes the service's current settings, here
        // the 2222 ms connect timeout.
        IHttpClient client = factory.createHttpClient();
        assertNotSame(service, client);
        assertEquals(2222, client.getDefaultRequestConfig().getConnectTimeout());
        assertEquals(200, client.get(echo("/")).getStatusCode());

        // Deleting closes the client's pool, so its later requests report the shut pool; the
        // factory refuses to delete the service itself, and the service keeps working.
        factory.deleteHttpClient(client);
        assertTrue(client.get(echo("/")).getReasonPhrase().contains("Connection pool shut down"));
        try {
            factory.deleteHttpClient(service);
            fail("the service is not a client of the factory");
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(200, service.get(echo("/")).getStatusCode());
    }

    @Test
    public void cloudFactoryFollowsTheIdentityAndSendsTheToken() throws Exception {
        identity = Launcher.registerIdentity(context, cloudSettings());
        IHttpClient service = configure();
        IPredixCloudHttpClientFactory factory = Launcher.waitFor(context, IPredixCloudHttpClientFactory.class);
        IHttpClient client = factory.createPredixCloudHttpClient();
        int before = tokenRequests.get();
        // The first request fetches token before+1 and the second reuses it, so the counter grows
        // by exactly one; the plain service never adds an Authorization header.
        assertTrue(client.get(echo("/")).getContent().contains("Authorization=[Bearer token-" + (before + 1) + "]"));
        assertTrue(client.get(echo("/")).getContent().contains("Authorization=[Bearer token-" + (before + 1) + "]"));
        assertEquals("the token is reused until it expires", before + 1, tokenRequests.get());
        assertFalse(service.get(echo("/")).getContent().contains("Authorization"));
        factory.deleteHttpClient(client);

        identity.unregister();
        identity = null;
        // Without an identity the cloud factory service is withdrawn, and calling the service
        // object directly throws IllegalStateException.
        await(() -> context.getServiceReference(IPredixCloudHttpClientFactory.class) == null);
        try {
            ((IPredixCloudHttpClientFactory) service).createPredixCloudHttpClient();
            fail("no identity, no cloud client");
        } catch (IllegalStateException expected) {
        }

        // Registering an identity again brings the factory back; @After unregisters it.
        identity = Launcher.registerIdentity(context, cloudSettings());
        assertNotNull(Launcher.waitFor(context, IPredixCloudHttpClientFactory.class));
    }

    @Test
    public void refusedTokenFailsTheRequest() throws Exception {
        configure();
        identity = Launcher.registerIdentity(context, cloudSettings());
        // Set before the client is made, so its first token request is refused.
        tokenStatus = 401;
        IHttpClient client = Launcher.waitFor(context, IPredixCloudHttpClientFactory.class).createPredixCloudHttpClient();
        // Through the wrapper, the refused token shows only as 404; a direct call throws, and the
        // exception's cause names the token server's status.
        assertEquals(404, client.get(echo("/")).getStatusCode());
        try {
            client.getHttpClient().execute(new HttpGet(echo("/")));
            fail("the token was refused");
        } catch (ClientProtocolException expected) {
            assertEquals("OAuth2 authentication failed with status 401.", expected.getCause().getMessage());
        }
    }

    @Test
    public void deletedConfigurationClosesTheClient() throws Exception {
        IHttpClient client = configure();
        HttpClient inner = client.getHttpClient();
        configuration.delete();
        configuration = null;
        // Deleting the configuration withdraws the component, which then returns no inner client;
        // the client taken before has a shut pool, so using it throws.
        await(() -> client.getHttpClient() == null);
        try {
            inner.execute(new HttpGet(echo("/")));
            fail("the pool is shut down");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void metatypeNamesEveryProperty() throws Exception {
        Bundle bundle = null;
        for (Bundle each : context.getBundles()) {
            // The bundle is found by its symbolic name, which equals the configuration PID.
            if (Launcher.PID.equals(each.getSymbolicName())) {
                bundle = each;
            }
        }
        ObjectClassDefinition definition = Launcher.waitFor(context, MetaTypeService.class)
                .getMetaTypeInformation(bundle).getObjectClassDefinition(Launcher.PID, null);
        assertEquals("HTTP Client", definition.getName());
        AttributeDefinition[] attributes = definition.getAttributeDefinitions(ObjectClassDefinition.ALL);
        // Nine attributes are expected, and names or descriptions still starting with "%" would be
        // localization keys the bundle failed to resolve.
        assertEquals(9, attributes.length);
        for (AttributeDefinition attribute : attributes) {
            assertFalse(attribute.getID(), attribute.getName().startsWith("%"));
            assertFalse(attribute.getID(), attribute.getDescription().startsWith("%"));
        }
    }

    private IHttpClient configure(String... keyValues) throws Exception {
        // Keeps the configuration so that @After deletes it, then waits for the service it starts.
        configuration = Launcher.configure(context, settings(keyValues));
        return Launcher.waitFor(context, IHttpClient.class);
    }

    private static Properties settings(String... keyValues) {
        Properties settings = new Properties();
        // Reads the arguments as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            settings.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return settings;
    }

    private static Properties cloudSettings() {
        return settings(PROPKEY_PC_AUTH_URL, "http://localhost:" + tokenServer.getAddress().getPort() + "/token",
                        PROPKEY_PC_AUTH_ID, "device", PROPKEY_PC_AUTH_SECRET, "secret");
    }

    private static URI echo(String path) {
        // Uses the name localhost, so cookies and host checks see the same host name throughout.
        return URI.create("http://localhost:" + echoServer.getAddress().getPort() + path);
    }

    // The port the client connected from, as the echo server saw it.
    private static String clientPort(IHttpClient client) throws InterruptedException {
        String content = client.get(echo("/")).getContent();
        // Cuts from " port=" up to " body=", giving for example " port=51234"; it is only compared
        // with other results of this method.
        return content.substring(content.indexOf(" port="), content.indexOf(" body="));
    }

    private static int freePort() throws Exception {
        // The socket closes on return, so the port is known to be free and has no listener.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Checks up to 100 times, 100 ms apart, for about 10 seconds in all, then asserts once
        // more so that a timeout fails the test.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    /**
     * Starts the server and returns it unchanged so that creation and start can be chained.
     */
    private static <T extends HttpServer> T server(T server) {
        server.start();
        return server;
    }

    private static void echo(HttpExchange exchange) throws java.io.IOException {
        String query = exchange.getRequestURI().getQuery();
        // For example, "?set=kept=1" becomes the cookie header "kept=1; Path=/"; other queries set
        // no cookie.
        if (query != null && query.startsWith("set=")) {
            exchange.getResponseHeaders().add("Set-Cookie", query.substring(4) + "; Path=/");
        }
        // The reply is one line, such as "GET /hello [headers] port=51234 body=", which the tests
        // search or cut apart.
        respond(exchange, 200, exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                + exchange.getRequestHeaders().entrySet() + " port=" + exchange.getRemoteAddress().getPort()
                + " body=" + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, String body) throws java.io.IOException {
        // Encodes the reply in the charset the request asks for, or UTF-8, and declares that
        // charset in Content-Type.
        String charset = Objects.requireNonNullElse(exchange.getRequestHeaders().getFirst("Accept-Charset"), "UTF-8");
        byte[] bytes = body.getBytes(charset);
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=" + charset);
        // For the JDK server, -1 means no body at all, while 0 would mean chunked, so an empty
        // reply is sent with -1.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
