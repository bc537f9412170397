// Stand-in for ksoap2's SoapEnvelope (org.ksoap2): a SOAP 1.1 envelope that writes its request
// body and reads the reply's body.
package org.ksoap2;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapEnvelope {
    public static final int VER11 = 110;
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** The body's first element of the last reply. */
    protected Element bodyIn;

    /**
     * The version is ignored and the envelope always uses the SOAP 1.1 namespace, whereas ksoap2
     * uses it to pick the 1.2 envelope namespace for VER12.
     */
    public SoapEnvelope(int version) {
    }

    /** The body content, written inside soap:Body. */
    protected void writeBody(StringBuilder sb) {
    }

    public String toRequestXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Body>");
        writeBody(sb);
        return sb.append("</v:Body></v:Envelope>").toString();
    }

    /** Reads a reply envelope; a soap:Fault in the body is thrown with its faultstring. */
    public void parseResponse(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element env = f.newDocumentBuilder().parse(in).getDocumentElement();
            Element body = (Element) env.getElementsByTagNameNS(ENV, "Body").item(0);
            bodyIn = body == null ? null : firstElement(body);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("bad SOAP reply: " + e.getMessage(), e);
        }
        // A fault is thrown here as a plain IOException carrying its faultstring, not as ksoap2's
        // SoapFault.
        if (bodyIn != null && "Fault".equals(bodyIn.getLocalName()) && ENV.equals(bodyIn.getNamespaceURI())) {
            Node fs = bodyIn.getElementsByTagName("faultstring").item(0);
            throw new IOException(fs != null ? fs.getTextContent() : "SOAP fault");
        }
    }

    protected static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }

    protected static void escape(StringBuilder sb, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
    }
}
