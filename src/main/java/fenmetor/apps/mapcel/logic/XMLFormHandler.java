/*
 * A SAX handler that builds a Form tree while parsing: form creates the root, page and field
 * attach to the open form and page, and option text gathered between its tags is stored on the
 * open field. Rule elements anywhere go into a flat list. Page and field attach only when their
 * parent is open, and endElement closes field and page, so elements outside that nesting are
 * dropped. Missing text attributes become "" and unparsable numbers 0; GetData gives the last form
 * seen, or null if none.
 */
package fenmetor.apps.mapcel.logic;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Reads a form XML (form / page / field / option) into a Form, and DependencyRules.xml
 * (rules / rule) into a list of Rule. One handler serves both files.
 */
public class XMLFormHandler extends DefaultHandler {

    private Form _form;
    private Page _page;
    private Field _field;
    private String _optionValue;
    /**
     * Cleared at each option start, so at its end only that option's text is stored.
     */
    private StringBuilder _text = new StringBuilder();
    private ArrayList<Rule> _rules = new ArrayList<>();

    public Form GetData() {
        return _form;
    }

    public ArrayList<Rule> GetRules() {
        return _rules;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // A namespace-aware parser fills localName; otherwise it can be empty and qName carries
        // the name.
        String name = localName.length() > 0 ? localName : qName;

        if (name.equals("form")) {
            _form = new Form();
            // A missing id reaches ParseInt as null; trim then throws, which is caught and gives
            // 0.
            _form.id = ParseInt(attributes.getValue("id"));
            _form.version = Value(attributes, "ver");
            _form.name = Value(attributes, "name");
        } else if (name.equals("page") && _form != null) {
            _page = new Page();
            _page.name = Value(attributes, "name");
            _form.pages.add(_page);
        } else if (name.equals("field") && _page != null) {
            _field = new Field();
            _field.id = Value(attributes, "id");
            _field.type = ParseInt(attributes.getValue("type"));
            _field.name = Value(attributes, "name");
            _field.help = Value(attributes, "help");
            // Only "true" in any letter case counts; a missing or other value gives false.
            _field.required = "true".equalsIgnoreCase(attributes.getValue("required"));
            _field.attributes = Value(attributes, "attributes");
            _page.fields.add(_field);
        } else if (name.equals("option")) {
            _optionValue = Value(attributes, "value");
            _text.setLength(0);
        } else if (name.equals("rule")) {
            Rule rule = new Rule();
            rule.form = ParseInt(attributes.getValue("form"));
            rule.field = Value(attributes, "field");
            rule.dependsOn = Value(attributes, "dependsOn");
            rule.value = Value(attributes, "value");
            _rules.add(rule);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        _text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String name = localName.length() > 0 ? localName : qName;

        if (name.equals("option") && _field != null) {
            // Text is trimmed; a repeated option value replaces the earlier description but keeps
            // its first place in the LinkedHashMap.
            _field.options.put(_optionValue, _text.toString().trim());
        } else if (name.equals("field")) {
            // Closing the field stops later options attaching to it.
            _field = null;
        } else if (name.equals("page")) {
            _page = null;
        }
    }

    private static String Value(Attributes attributes, String name) {
        String value = attributes.getValue(name);
        return value == null ? "" : value;
    }

    private static int ParseInt(String value) {
        try {
            // e.g. " 12 " gives 12, while "abc" or null gives 0.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static class Form {
        public int id;
        public String version = "";
        public String name = "";
        public ArrayList<Page> pages = new ArrayList<>();
    }

    public static class Page {
        public String name = "";
        public ArrayList<Field> fields = new ArrayList<>();
    }

    /**
     * type: 1 text, 2 number, 3 options single, 7 options multiple, 4 date-time, 5 date, 6 time,
     * 8 photo, 9 signature. attributes is the FieldAttributes JSON ("" when absent). options maps
     * each option value to its description, in file order.
     */
    public static class Field {
        public String id = "";
        public int type;
        public String name = "";
        public String help = "";
        public boolean required;
        public String attributes = "";
        public LinkedHashMap<String, String> options = new LinkedHashMap<>();
    }

    /**
     * Field "field" of form "form" is shown only when field "dependsOn" holds "value".
     */
    public static class Rule {
        public int form;
        public String field = "";
        public String dependsOn = "";
        public String value = "";
    }
}
