/*
 * A SAX handler that turns each pref element into a name-to-value entry, in file order. A pref
 * without a name is skipped, a missing value becomes "", and a repeated name keeps the later
 * value.
 */
package fenmetor.apps.mapcel.logic;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Synced preferences: <preferences><pref name="ACCESS_PASSWORD" value="1234"/>...</preferences>
 */
public class XMLSyncPreferencesHandler extends DefaultHandler {

    private Map<String, String> _data = new LinkedHashMap<>();

    public Map<String, String> GetData() {
        return _data;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equals("pref")) {
            String name = attributes.getValue("name");
            String value = attributes.getValue("value");
            if (name != null)
                _data.put(name, value == null ? "" : value);
        }
    }
}
