/*
 * Holds a plugin manifest: identity, owning company, version and build, description, script file
 * names and a preferences entry. It is filled either from a JSON object, reading only id, company
 * and description, or by pull-parsing an XML document rooted at provider. The JSON and stream
 * constructors run validate, which rejects an empty id or a null or zero company. getTitle
 * resolves the display name from the Company table once and caches it.
 */
package ru.dalretra.android.zenplugin;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import ru.dalretra.android.support.XmlUtils;
import ru.dalretra.android.tableobjects.Company;
import ru.dalretra.android.tableobjects.ObjectTable;

public class ZPManifest {

    public String id;
    private String mCompanyTitle;
    public Long company, build;
    public String version, description, preferences;
    /**
     * Names from js entries under files, kept in document order.
     */
    public ArrayList<String> files = new ArrayList<String>();

    /**
     * from JS side
     * @param j
     */
    public ZPManifest(JSONObject j) throws Exception {
        id = ObjectTable.jsonGet(String.class, j, "id");
        company = ObjectTable.jsonGet(Long.class, j, "company");
        description = ObjectTable.jsonGet(String.class, j, "description");

        validate();
    }

    /**
     * from file
     * @param file
     */
    public ZPManifest(File file) throws Exception {
        // Loads without validate, so id and company may be left null; the stream is closed even
        // when parsing throws.
        FileInputStream fis = new FileInputStream(file);
        try {
            loadXml(fis);
        } finally {
            fis.close();
        }
    }

    /**
     * from stream
     * @param stream
     */
    public ZPManifest(FileInputStream stream) throws Exception {
        loadXml(stream);
        validate();
    }

    /**
     * from file
     * @param file
     */
    public ZPManifest(String file) throws Exception {
        this(new File(file));
    }

    /**
     * Empty constructor
     */
    public ZPManifest() {};

    private void loadXml(InputStream stream) throws Exception {

        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(stream, null);
        // nextTag skips the prolog and whitespace to reach the root element, which must be
        // provider.
        parser.nextTag();

        parser.require(XmlPullParser.START_TAG, null, "provider");
        // Stops at the first END_TAG seen at this level, which is the closing provider tag only if
        // each child is consumed through its own end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String tag = parser.getName();
            switch (tag) {
                case "id":
                    id = XmlUtils.readTag(parser, tag);
                    break;
                case "version":
                    version = XmlUtils.readTag(parser, tag);
                    break;
                case "build":
                    // Long.valueOf throws NumberFormatException for non-numeric text, and that
                    // exception propagates out of the constructor.
                    build = Long.valueOf(XmlUtils.readTag(parser, tag));
                    break;
                case "company":
                    company = Long.valueOf(XmlUtils.readTag(parser, tag));
                    break;
                case "description":
                    description = XmlUtils.readTag(parser, tag);
                    break;
                case "files":
                    // The inner loop ends at the closing files tag; repeated preferences entries
                    // overwrite each other, so the last one wins.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG)
                            continue;
                        String name = parser.getName();
                        if ("js".equals(name))
                            files.add(XmlUtils.readTag(parser, name));
                        else if ("preferences".equals(name))
                            preferences = XmlUtils.readTag(parser, name);
                        else
                            XmlUtils.skip(parser);
                    }
                    break;
                default:
                    XmlUtils.skip(parser);
            }
        }
    }

    private void validate() throws Exception {
        if (id == null || id.length() == 0)
            throw new Exception("Wrong ZenPlugin id");

        // Comparing the Long with 0 unboxes it, so the null check must come first.
        if (company == null || company == 0)
            throw new Exception("Wrong ZenPlugin company");
    }

    public String getTitle() {
        // Computed once; later calls return the cached value even if the Company table changes.
        // For example, company 7 with no matching Company row gives the id as the title.
        if (mCompanyTitle == null) {

            Company c = (company == null) ? null : ObjectTable.findFirstWithPredicate(Company.class, "id = " + company);
            mCompanyTitle = (c != null) ? c.title : id;
        }

        return mCompanyTitle;
    }
}
