/*
 * A SAX handler that produces one FormDataUpdate per update element, from its record attribute and
 * all the text inside it, in file order. Text is buffered only between an update's start and end
 * tags, so text elsewhere is ignored.
 */
package fenmetor.apps.mapcel.logic;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

import fenmetor.apps.mapcel.model.FormDataUpdate;

/**
 * Forms updated: <updates><update record="<FormHolder id>">external text</update>...</updates>
 */
public class XMLUpdateFormDataHandler extends DefaultHandler {

    private ArrayList<FormDataUpdate> _data = new ArrayList<>();
    private String _record;
    private StringBuilder _text;

    public ArrayList<FormDataUpdate> GetData() {
        return _data;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equals("update")) {
            String record = attributes.getValue("record");
            // A missing record attribute becomes "".
            _record = record == null ? "" : record;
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
        if (qName.equals("update") && _text != null) {
            // Text is kept untrimmed, so the whitespace and newlines around it stay in the update.
            _data.add(new FormDataUpdate(_record, _text.toString()));
            _text = null;
        }
    }
}
