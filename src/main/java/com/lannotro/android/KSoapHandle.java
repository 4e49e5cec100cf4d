/*
 * Sends one KT_stampActivate SOAP 1.1 request per call as a hand-built envelope, POSTed to the
 * static serviceUrl. It then parses the XML answer and returns the text of the first element named
 * after the method plus "Result". A non-200 status, or any exception from connecting through
 * parsing, yields null instead of throwing.
 */
package com.lannotro.android;

import android.util.Log;

import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/** Calls the stamp SOAP 1.1 web service over HTTP. */
public class KSoapHandle {
    /** Address of the stamp service: this machine unless a caller sets another. */
    public static String serviceUrl = "http://localhost:8088/StampService";
    static final String NAMESPACE = "http://tempuri.org/";

    /** Returns the text of the KT_stampActivateResult element (JSON), or null when the call fails. */
    public String KT_stampActivate(int accountID, int customerID, int serialFrom, int serialTo) {
        String method = "KT_stampActivate";
        // The four ints are written straight into the body and need no XML escaping.
        String request = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + method + " xmlns=\"" + NAMESPACE + "\"><accountID>" + accountID + "</accountID>"
                + "<customerID>" + customerID + "</customerID><serialFrom>" + serialFrom + "</serialFrom>"
                + "<serialTo>" + serialTo + "</serialTo></" + method + "></soap:Body></soap:Envelope>";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl).openConnection();
            // Enabling output makes HttpURLConnection send a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // A SOAP 1.1 service picks the operation by this header, the namespace joined with the
            // method name.
            connection.setRequestProperty("SOAPAction", NAMESPACE + method);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            try (InputStream in = connection.getInputStream()) {
                // Matching by local name in any namespace finds the result element whatever prefix
                // the answer uses.
                NodeList result = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS("*", method + "Result");
                return result.getLength() == 0 ? null : result.item(0).getTextContent();
            }
        } catch (Exception e) {
            Log.e("KSoapHandle", method + " failed", e);
            return null;
        }
    }
}
