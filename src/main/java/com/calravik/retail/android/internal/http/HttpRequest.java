/*
 * Holds an HTTP request's target URI, method, headers, optional body and optional credentials,
 * with value equality, so two requests built from equal parts compare equal and hash alike.
 */
package com.calravik.retail.android.internal.http;

import com.calravik.retail.android.internal.util.Option;

import java.net.URI;
import java.util.Map;

public final class HttpRequest {
    public final URI uri;
    public final HttpMethod method;
    /**
     * Package-private, like body and credentials, so these fields can be read only within this
     * package.
     */
    final Map<String, String> headers;
    final Option<String> body;
    final Option<Credentials> credentials;

    public HttpRequest(URI uri, HttpMethod method, Option<Credentials> credentials,
                       Map<String, String> headers, Option<String> body) {
        this.uri = uri;
        this.method = method;
        this.headers = headers;
        this.body = body;
        this.credentials = credentials;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        HttpRequest request = (HttpRequest) o;

        // Each field is compared behind a null check, so requests with null parts can still be
        // compared without an exception.
        if (body != null ? !body.equals(request.body) : request.body != null) {
            return false;
        }
        if (credentials != null ? !credentials.equals(request.credentials)
                : request.credentials != null) {
            return false;
        }
        if (headers != null ? !headers.equals(request.headers) : request.headers != null) {
            return false;
        }
        if (method != request.method) {
            return false;
        }
        return !(uri != null ? !uri.equals(request.uri) : request.uri != null);
    }

    @Override
    public int hashCode() {
        // Combines the same five fields that equals compares, so equal requests get equal hashes;
        // a null field adds 0.
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + (method != null ? method.hashCode() : 0);
        result = 31 * result + (headers != null ? headers.hashCode() : 0);
        result = 31 * result + (body != null ? body.hashCode() : 0);
        result = 31 * result + (credentials != null ? credentials.hashCode() : 0);
        return result;
    }

    /**
     * HTTP methods.
     */
    public enum HttpMethod {GET, POST, PUT, DELETE}

    /**
     * Credentials sent with a request.
     */
    public static final class Credentials {
        final String username;
        final String password;

        @SuppressWarnings("WeakerAccess")
        public Credentials(String username, String password) {
            // A null password is rejected here, which lets equals and hashCode call methods on
            // password without a check.
            if (password == null) {
                throw new NullPointerException("password");
            }
            this.username = username;
            this.password = password;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Credentials that = (Credentials) o;

            if (!password.equals(that.password)) {
                return false;
            }
            if (!username.equals(that.username)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = username.hashCode();
            result = 31 * result + password.hashCode();
            return result;
        }
    }
}
