/*
 * Stand-in for the kSOAP2 client, which no registry here serves: only what DBHelper calls.
 * A SOAP element: its name and its child properties, in order.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    final String namespace;
    final String name;
    final List<String> names = new ArrayList<String>();
    final List<Object> values = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    public int getPropertyCount() {
        return values.size();
    }

    public Object getProperty(int index) {
        return values.get(index);
    }

    /** The first property with this name, or null */
    public Object getProperty(String name) {
        // A missing name gives null here; kSOAP2 throws a RuntimeException.
        int index = names.indexOf(name);
        return index < 0 ? null : values.get(index);
    }
}
