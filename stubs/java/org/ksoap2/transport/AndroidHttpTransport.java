// Stand-in for ksoap2's AndroidHttpTransport (org.ksoap2.transport): POSTs a SOAP 1.1 envelope
// over HttpURLConnection and hands the reply to the envelope.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class AndroidHttpTransport {
    private final String url;
    private final int timeout;

    public AndroidHttpTransport(String url) {
        this(url, 20000);
    }

    public AndroidHttpTransport(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        byte[] request = envelope.toRequestXml().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            // The action is wrapped in quotes here, whereas ksoap2 sends a given action as it
            // stands and uses empty quotes only when it is null.
            c.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
            c.setFixedLengthStreamingMode(request.length);
            try (OutputStream os = c.getOutputStream()) {
                os.write(request);
            }
            int code = c.getResponseCode();
            // A SOAP fault comes with status 500 and its envelope in the error stream.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in == null) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream body = in) {
                envelope.parseResponse(body);
            }
        } finally {
            c.disconnect();
        }
    }
}
