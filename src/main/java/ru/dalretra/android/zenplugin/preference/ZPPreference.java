package ru.dalretra.android.zenplugin.preference;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Xml;

import java.io.FileInputStream;

import org.xmlpull.v1.XmlPullParser;

import ru.dalretra.android.DalreTra;

/**
 * One preference of a plugin, read from the plugin's preferences XML: a <PreferenceScreen> root
 * holding <EditTextPreference>, <CheckBoxPreference> and <ListPreference> elements (at any depth,
 * e.g. inside a <PreferenceCategory>). Attributes are read with or without the "android:" prefix:
 * key, title, summary, defaultValue, entries and entryValues (lists, values separated by '|'),
 * inputType (text fields), plus obligatory="true" and visible="false".
 */
public abstract class ZPPreference {
    public boolean visible = true;
    String key;
    String title;
    String summary;
    String defaultValue;
    boolean obligatory;

    /**
     * Returns null when the file is missing or is not such a preferences XML.
     */
    @Nullable
    public static ZPPreference preferenceFromXmlFile(String path) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(fis, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "PreferenceScreen");
            ZPPreferenceScreen screen = new ZPPreferenceScreen();
            screen.readAttributes(parser);
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event != XmlPullParser.START_TAG)
                    continue;
                ZPPreference preference = null;
                switch (parser.getName()) {
                    case "EditTextPreference":
                        preference = new ZPEditTextPreference();
                        break;
                    case "CheckBoxPreference":
                        preference = new ZPCheckBoxPreference();
                        break;
                    case "ListPreference":
                        preference = new ZPListPreference();
                        break;
                }
                if (preference != null) {
                    preference.readAttributes(parser);
                    screen.add(preference);
                }
            }
            return screen;
        } catch (Exception e) {
            DalreTra.reportException(e);
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    void readAttributes(XmlPullParser parser) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String name = parser.getAttributeName(i);
            setAttribute(name.substring(name.indexOf(':') + 1), parser.getAttributeValue(i));
        }
    }

    void setAttribute(String name, String value) {
        switch (name) {
            case "key":
                key = value;
                break;
            case "title":
                title = value;
                break;
            case "summary":
                summary = value;
                break;
            case "defaultValue":
                defaultValue = value;
                break;
            case "obligatory":
                obligatory = "true".equalsIgnoreCase(value);
                break;
            case "visible":
                visible = !"false".equalsIgnoreCase(value);
                break;
        }
    }

    // Common settings of the shown preference. It is not persisted: values live in this object.
    <T extends Preference> T setUp(T preference) {
        preference.setPersistent(false);
        preference.setKey(key);
        preference.setTitle(title);
        preference.setSummary(summary);
        return preference;
    }

    /**
     * The preference shown for this one on the plugin's settings screen.
     */
    abstract Preference toPreference(PreferenceManager manager, Context context);

    /**
     * The value for the preferences JSON: the one set, else with withDefault the default, else null.
     */
    @Nullable
    abstract Object getValue(boolean withDefault);
}
