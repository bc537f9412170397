// Stand-in for ksoap2's SoapSerializationEnvelope (org.ksoap2.serialization): writes the outgoing
// SoapObject and answers the text of the reply's result.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;

public class SoapSerializationEnvelope extends SoapEnvelope {
    private SoapObject out;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        out = (SoapObject) soapObject;
    }

    @Override
    protected void writeBody(StringBuilder sb) {
        sb.append("<n0:").append(out.name).append(" xmlns:n0=\"");
        escape(sb, out.namespace);
        sb.append("\">");
        for (String[] p : out.properties) {
            sb.append('<').append(p[0]);
            if (p[1] == null) {
                sb.append(" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" i:nil=\"true\" />");
                continue;
            }
            sb.append('>');
            escape(sb, p[1]);
            sb.append("</").append(p[0]).append('>');
        }
        sb.append("</n0:").append(out.name).append('>');
    }

    /**
     * The text of the result: the first child element of the reply's body element (e.g.
     * MethodResult inside MethodResponse), or that element's own text when it has no child; null
     * before a reply.
     */
    public Object getResponse() {
        if (bodyIn == null) {
            return null;
        }
        Element result = firstElement(bodyIn);
        // The result comes back as a plain String here; ksoap2 answers a SoapPrimitive or
        // SoapObject instead.
        return (result != null ? result : bodyIn).getTextContent();
    }
}
