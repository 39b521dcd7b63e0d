/*
 * A SAX handler reading a folio element into a PrecaptureDS.Folio: its attributes fill the header,
 * and each value element inside it adds an entry keyed by its field attribute with the raw element
 * text. Text is gathered only between a value's start and end tags, and a later folio element
 * replaces the earlier one.
 */
package fenmetor.apps.mapcel.logic;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import fenmetor.apps.mapcel.model.PrecaptureDS;

/**
 * Folio: <folio id="1001" form="1" formName="Visita" pdi="C001" pdiName="Farmacia Centro" lat="19.43"
 * lon="-99.13"><value field="F1">texto</value>...</folio>
 */
public class XMLPrecaptureHandler extends DefaultHandler {

    private PrecaptureDS.Folio _folio;
    private String _field;
    private StringBuilder _text;

    public PrecaptureDS.Folio getFolio() {
        return _folio;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equals("folio")) {
            _folio = new PrecaptureDS.Folio();
            // Blank or missing numbers fall back to "0", but non-numeric text makes the parse call
            // throw NumberFormatException, which ends the whole parse.
            _folio.setId(Long.parseLong(value(attributes, "id", "0")));
            _folio.setFormId(Integer.parseInt(value(attributes, "form", "0")));
            _folio.setFormName(value(attributes, "formName", ""));
            _folio.setPdiCode(value(attributes, "pdi", ""));
            _folio.setPdiName(value(attributes, "pdiName", ""));
            _folio.setPdiLatitude(Double.parseDouble(value(attributes, "lat", "0")));
            _folio.setPdiLongitude(Double.parseDouble(value(attributes, "lon", "0")));
        } else if (qName.equals("value") && _folio != null) {
            _field = value(attributes, "field", "");
            // A fresh buffer per value, so text from one value never leaks into the next.
            _text = new StringBuilder();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (_text != null)
            _text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (qName.equals("value") && _text != null) {
            // Stored untrimmed, unlike the attributes, so surrounding whitespace and newlines are
            // kept.
            _folio.getValues().put(_field, _text.toString());
            _text = null;
        }
    }

    private static String value(Attributes attributes, String name, String def) {
        String value = attributes.getValue(name);
        // Attribute values are trimmed, and blank counts as missing.
        return value == null || value.trim().isEmpty() ? def : value.trim();
    }
}
