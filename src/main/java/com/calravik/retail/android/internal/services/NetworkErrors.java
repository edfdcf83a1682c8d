/*
 * Treats a throwable as a network error when it is a socket, socket-timeout, unknown-host or SSL
 * exception, and treats null as not one.
 */
package com.calravik.retail.android.internal.services;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public final class NetworkErrors {
    public static boolean isNetworkError(Throwable err) {
        if (err == null) {
            return false;
        }

        // Only the throwable itself is tested, not its cause chain.
        return err instanceof SocketException ||
                err instanceof SocketTimeoutException ||
                err instanceof UnknownHostException ||
                err instanceof SSLException;
    }
}
