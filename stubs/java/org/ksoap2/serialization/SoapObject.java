// Stand-in for ksoap2's SoapObject (org.ksoap2.serialization): a SOAP call element with its
// named properties, written as the body of the request.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    final String namespace;
    final String name;
    final List<String[]> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        // Only the value's toString() text is kept, unlike ksoap2, which keeps the value object
        // itself.
        properties.add(new String[]{name, value == null ? null : value.toString()});
        return this;
    }
}
