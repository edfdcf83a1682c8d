/*
 * Installs a JVM-wide URL handler factory whose https handler wraps each JDK HTTPS connection in
 * this class. Almost every call is forwarded unchanged to the wrapped connection.
 * setChunkedStreamingMode is only recorded, and it is passed on when getOutputStream is called, so
 * only a request that writes a body streams chunked. install has to run before the connections it
 * should affect are opened.
 */
package com.selralio.kheni.nuktamember;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * The host's HTTPS as Android's: Android's HttpURLConnection ignores chunked streaming on a request that sends no
 * body, while the JDK's then refuses to read the reply (the Facebook SDK sets it on every Graph request). This
 * connection hands the JDK's one the chunked mode only when a body is written.
 */
final class AndroidHttpsConnection extends HttpsURLConnection {
    /**
     * Guarded by the synchronized install, because the JVM accepts setURLStreamHandlerFactory only
     * once and throws an Error on a second call.
     */
    private static boolean installed;
    private final HttpsURLConnection jdk;
    /**
     * -1 means chunked mode was never requested. Otherwise it holds the requested chunk length
     * until a body stream is asked for.
     */
    private int chunkLength = -1;

    static synchronized void install() {
        if (installed) {
            return;
        }
        try {
            // The JDK's own https handler is created reflectively. Passing it to new URL(null,
            // spec, handler) bypasses the factory, so the inner connection is a plain JDK one and
            // opening it does not loop back through this factory.
            URLStreamHandler jdkHandler = (URLStreamHandler) Class.forName("sun.net.www.protocol.https.Handler")
                    .getConstructor().newInstance();
            // Returning null for any other protocol leaves those URLs on their default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new AndroidHttpsConnection(url, (HttpsURLConnection) new URL(null, url.toExternalForm(), jdkHandler).openConnection());
                }
            });
        } catch (ReflectiveOperationException e) {
            // If the handler class cannot be loaded, for example on a runtime without it, the
            // failure becomes an IllegalStateException and installed stays false.
            throw new IllegalStateException(e);
        }
        installed = true;
    }

    private AndroidHttpsConnection(URL url, HttpsURLConnection jdk) {
        // The wrapper carries the same URL. Request and response state live in the wrapped
        // connection.
        super(url);
        this.jdk = jdk;
    }

    /**
     * Only records the length, so a request that never writes a body, such as a GET, goes out
     * without chunked mode.
     */
    @Override public void setChunkedStreamingMode(int chunkLength) { this.chunkLength = chunkLength; }
    @Override public OutputStream getOutputStream() throws IOException {
        // Applied just before the body stream is opened, because the JDK rejects a streaming mode
        // once the connection is made.
        if (chunkLength != -1) {
            jdk.setChunkedStreamingMode(chunkLength);
        }
        return jdk.getOutputStream();
    }
    /**
     * Fixed-length modes pass straight through, since they are given only with a known body
     * length.
     */
    @Override public void setFixedLengthStreamingMode(int length) { jdk.setFixedLengthStreamingMode(length); }
    @Override public void setFixedLengthStreamingMode(long length) { jdk.setFixedLengthStreamingMode(length); }
    @Override public void connect() throws IOException { jdk.connect(); }
    @Override public void disconnect() { jdk.disconnect(); }
    @Override public boolean usingProxy() { return jdk.usingProxy(); }
    @Override public String getCipherSuite() { return jdk.getCipherSuite(); }
    @Override public Certificate[] getLocalCertificates() { return jdk.getLocalCertificates(); }
    @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return jdk.getServerCertificates(); }
    @Override public void setRequestMethod(String method) throws java.net.ProtocolException { jdk.setRequestMethod(method); }
    @Override public String getRequestMethod() { return jdk.getRequestMethod(); }
    @Override public void setRequestProperty(String key, String value) { jdk.setRequestProperty(key, value); }
    @Override public void addRequestProperty(String key, String value) { jdk.addRequestProperty(key, value); }
    @Override public String getRequestProperty(String key) { return jdk.getRequestProperty(key); }
    @Override public Map<String, List<String>> getRequestProperties() { return jdk.getRequestProperties(); }
    @Override public void setDoOutput(boolean doOutput) { jdk.setDoOutput(doOutput); }
    @Override public boolean getDoOutput() { return jdk.getDoOutput(); }
    @Override public void setDoInput(boolean doInput) { jdk.setDoInput(doInput); }
    @Override public boolean getDoInput() { return jdk.getDoInput(); }
    @Override public void setUseCaches(boolean useCaches) { jdk.setUseCaches(useCaches); }
    @Override public boolean getUseCaches() { return jdk.getUseCaches(); }
    @Override public void setConnectTimeout(int timeout) { jdk.setConnectTimeout(timeout); }
    @Override public int getConnectTimeout() { return jdk.getConnectTimeout(); }
    @Override public void setReadTimeout(int timeout) { jdk.setReadTimeout(timeout); }
    @Override public int getReadTimeout() { return jdk.getReadTimeout(); }
    @Override public void setInstanceFollowRedirects(boolean follow) { jdk.setInstanceFollowRedirects(follow); }
    @Override public boolean getInstanceFollowRedirects() { return jdk.getInstanceFollowRedirects(); }
    /**
     * Response reads go to the wrapped connection, which sends the request and receives the reply.
     */
    @Override public InputStream getInputStream() throws IOException { return jdk.getInputStream(); }
    @Override public InputStream getErrorStream() { return jdk.getErrorStream(); }
    @Override public int getResponseCode() throws IOException { return jdk.getResponseCode(); }
    @Override public String getResponseMessage() throws IOException { return jdk.getResponseMessage(); }
    @Override public String getHeaderField(String name) { return jdk.getHeaderField(name); }
    @Override public String getHeaderField(int n) { return jdk.getHeaderField(n); }
    @Override public String getHeaderFieldKey(int n) { return jdk.getHeaderFieldKey(n); }
    @Override public Map<String, List<String>> getHeaderFields() { return jdk.getHeaderFields(); }
    @Override public String getContentType() { return jdk.getContentType(); }
    @Override public int getContentLength() { return jdk.getContentLength(); }
    @Override public long getContentLengthLong() { return jdk.getContentLengthLong(); }
    @Override public String getContentEncoding() { return jdk.getContentEncoding(); }
}
