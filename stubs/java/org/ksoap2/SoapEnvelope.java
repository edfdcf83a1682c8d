/*
 * Stand-in for ksoap2's org.ksoap2.SoapEnvelope (ksoap2 is served by no registry here). Only the members the app
 * calls: the SOAP 1.1 version constant and the parsed reply body.
 */
package org.ksoap2;

public abstract class SoapEnvelope {
    public static final int VER11 = 110;

    /** The reply body after a call: a SoapObject, or a SoapFault when the server answered with a fault. */
    public Object bodyIn;
    public Object bodyOut;
    public final int version;

    protected SoapEnvelope(int version) {
        this.version = version;
    }
}
