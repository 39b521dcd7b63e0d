/*
 * A SAX handler that collects named lists of name/value items into a map keyed by list name, in
 * file order. An item is added only while a list is open, and a second list with the same name
 * replaces the first one's entries while keeping its original place in the map.
 */
package fenmetor.apps.mapcel.logic;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Status.xml: <statuslist><list name="Transaccion"><item name="TR01" value="Venta"/>...</list>...</statuslist>
 */
public class XMLStatusHandler extends DefaultHandler {

    private Map<String, ArrayList<NameValue>> _data = new LinkedHashMap<>();
    private ArrayList<NameValue> _current;

    public Map<String, ArrayList<NameValue>> GetData() {
        return _data;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equals("list")) {
            _current = new ArrayList<>();
            // Put in the map as soon as the list starts, so items added later are already visible
            // through the map.
            _data.put(value(attributes, "name"), _current);
        } else if (qName.equals("item") && _current != null) {
            // Missing name or value attributes become "".
            _current.add(new NameValue(value(attributes, "name"), value(attributes, "value")));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Closing the list stops items from attaching until the next list opens.
        if (qName.equals("list"))
            _current = null;
    }

    private static String value(Attributes attributes, String name) {
        String value = attributes.getValue(name);
        return value == null ? "" : value;
    }

    public static class NameValue {
        private String _name;
        private String _value;

        public NameValue(String name, String value) {
            _name = name;
            _value = value;
        }

        public String getName() {
            return _name;
        }

        public String getValue() {
            return _value;
        }
    }
}
