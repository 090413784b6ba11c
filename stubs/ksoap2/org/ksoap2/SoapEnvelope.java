/*
 * Stand-in for the kSOAP2 client, which no registry here serves: only what DBHelper calls.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;

    /** Namespace of the SOAP 1.1 envelope */
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
}
