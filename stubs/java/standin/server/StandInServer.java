/*
 * Stand-in for the servers the app and the SDK talk to (the loyalty SOAP service at loyalty.example,
 * members.example and api.example, the images its replies point at, the Graph API calls of the Facebook
 * sign-in at graph.facebook.com, and the location-notification SDK's server at retail-api.calravik.example). One HTTPS server on this machine;
 * stubs/hosts points those names at 127.0.0.1 and stubs/server/truststore.p12 makes its certificate trusted
 * (surefire's argLine and the README's start command set both).
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public final class StandInServer {
    static final Path HOME = Paths.get(System.getProperty("standin.home", "stubs/server"));
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static StandInServer running;

    public final LoyaltyService loyalty;
    public final PlotService plot;

    private StandInServer() throws IOException {
        loyalty = new LoyaltyService(HOME.resolve("loyalty.tsv"));
        plot = new PlotService(HOME.resolve("campaigns.tsv"));
    }

    /** Starts the server once in this JVM, on 127.0.0.1:443, and returns it. */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) {
            StandInServer server = new StandInServer();
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "stand-in server");
                thread.setDaemon(true);
                return thread;
            }));
            https.createContext("/", server::handle);
            https.start();
            running = server;
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server listening on 127.0.0.1:443");
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(HOME.resolve("keystore.p12").toFile())) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("graph.facebook.com".equals(host(exchange))) {
                graph(exchange, path);
            } else if ("retail-api.calravik.example".equals(host(exchange))) {
                plot.handle(exchange, path);
            } else if (path.toLowerCase().endsWith(".asmx") && "POST".equals(exchange.getRequestMethod())) {
                soap(exchange);
            } else if (path.startsWith("/images/")) {
                Path file = HOME.resolve("images").resolve(Paths.get(path).getFileName().toString());
                if (Files.isRegularFile(file)) {
                    send(exchange, 200, "image/png", Files.readAllBytes(file));
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void graph(HttpExchange exchange, String path) throws IOException {
        String token = null;
        String query = exchange.getRequestURI().getRawQuery();
        // Only the access_token query parameter is read, so a token sent in an Authorization
        // header is ignored here and the call gets the 190 error, unlike the Graph API, which also
        // takes the token from that header.
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("access_token=")) {
                token = URLDecoder.decode(pair.substring("access_token=".length()), "UTF-8");
            }
        }
        String reply = loyalty.graph(exchange.getRequestMethod(), path, token);
        if (reply == null) {
            reply = "{\"error\":{\"message\":\"Invalid OAuth access token or unknown path.\",\"type\":\"OAuthException\",\"code\":190}}";
            send(exchange, 400, "application/json", reply.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host == null ? "" : host.replaceFirst(":\\d+$", "");
    }

    /** One SOAP 1.1 call: the body's first element names the operation, its children are the parameters. */
    private void soap(HttpExchange exchange) throws Exception {
        Element operation;
        try (InputStream in = exchange.getRequestBody()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
            operation = firstElement(envelope.getElementsByTagNameNS(ENV, "Body").item(0).getFirstChild());
        }
        String name = operation.getLocalName();
        Map<String, String> parameters = new LinkedHashMap<>();
        for (Element p = firstElement(operation.getFirstChild()); p != null; p = firstElement(p.getNextSibling())) {
            boolean nil = "true".equals(p.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"));
            parameters.put(p.getLocalName(), nil ? null : p.getTextContent());
        }
        String body;
        int status = 200;
        try {
            String result = loyalty.call(name, parameters);
            body = "<" + name + "Response xmlns=\"" + operation.getNamespaceURI() + "\"><" + name + "Result>"
                    + escape(result) + "</" + name + "Result></" + name + "Response>";
        } catch (IllegalArgumentException e) {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(e.getMessage())
                    + "</faultstring></soap:Fault>";
        }
        String reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>";
        send(exchange, status, "text/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Element firstElement(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
