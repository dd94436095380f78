/*
 * Holds one recognised card as a JSONObject of string arrays keyed by field name, plus the
 * engine's rotation and feature bytes. Cards are built three ways: from an engine result (each
 * item goes through add), from existing JSON (copied), or through Builder, which parses vCard text
 * into the same add calls. Builder works on the card's json field directly, so both routes produce
 * the same shape. Setters go through put, which swallows JSONException.
 */
package com.pelrofen.sdk;

import android.text.TextUtils;
import android.util.Base64;

import com.pelrofen.nativelib.BCREngine;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recognised card. Its JSON form has one array of values for each field that has any, keyed by
 * the names below (indexed by BCREngine.AttrbStyle_*), and person_id, ori_image_url and
 * trim_image_url where they are known.
 */
public class ContactInfo {
    /**
     * A style value is used directly as an index here. Slot 0 is null and add rejects style 0 and
     * any style of 20 or more, so every accepted style maps to exactly one key.
     */
    static final String[] KEYS = {null, "name", "first_name", "last_name", "worktel", "hometel", "fax",
            "mobile", "email", "web", "jobtitle", "company", "address", "postcode", "note", "im", "sns",
            "department", "othername", "company_register_code"};

    /**
     * Field arrays and the two image path strings share this one object, and toJSONObject hands it
     * out without copying.
     */
    private JSONObject json = new JSONObject();
    private int rotation;
    /**
     * Stays null when the engine gave no feature; hasFeature then reports false.
     */
    private byte[] feature;

    /**
     * Used only by Builder, so a built card starts with empty JSON, rotation 0 and no feature.
     */
    private ContactInfo() {
    }

    public ContactInfo(BCREngine.Result result) {
        this.rotation = result.rotateAngle;
        this.feature = result.feature;
        if (result.items != null) {
            for (BCREngine.ResultItem item : result.items) {
                add(item.AttrbStyle, item.Content);
            }
        }
    }

    /**
     * Going through the text form makes this card own a separate JSONObject; rotation and feature
     * keep their defaults.
     */
    public ContactInfo(JSONObject json) throws JSONException {
        this.json = new JSONObject(json.toString());
    }

    /**
     * Values for the same style are appended in arrival order and duplicates are kept. For
     * example, two EMAIL items become "email":["first","second"]. Out-of-range styles and empty or
     * null content are silently dropped.
     */
    void add(int style, String content) {
        if (style <= 0 || style >= KEYS.length || TextUtils.isEmpty(content)) {
            return;
        }
        JSONArray values = json.optJSONArray(KEYS[style]);
        if (values == null) {
            put(KEYS[style], values = new JSONArray());
        }
        values.put(content);
    }

    /**
     * A JSONException is printed and swallowed, so the setters never throw.
     */
    private void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJSONObject() {
        return json;
    }

    public int getRotation() {
        return rotation;
    }

    public boolean hasFeature() {
        return feature != null && feature.length > 0;
    }

    public String getFeatureBase64() {
        return Base64.encodeToString(feature, Base64.NO_WRAP);
    }

    public String getPersonId() {
        return json.optString("person_id", null);
    }

    public void setOriImageUrl(String path) {
        put("ori_image_url", path);
    }

    public void setTrimImageUrl(String path) {
        put("trim_image_url", path);
    }

    /**
     * Builds a card from the vCard text of precise recognition.
     */
    public static class Builder {
        private final ContactInfo info = new ContactInfo();

        public Builder appendVcf(String vcf) {
            String[] n = null;
            // Unfolds continuation lines first: a line break followed by one space or tab is
            // removed. "TITLE:Head of\r\n  Sales" therefore becomes "TITLE:Head of Sales", because
            // the second space survives.
            for (String line : vcf.replaceAll("\r?\n[ \t]", "").split("\r?\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String params = line.substring(0, colon).toUpperCase(Locale.ROOT);
                String property = params.split(";")[0];
                // Drops a group prefix, so "item1.EMAIL" becomes "EMAIL". With no dot, indexOf
                // gives -1 and substring(0) keeps the whole name.
                property = property.substring(property.indexOf('.') + 1);
                String value = line.substring(colon + 1);
                // Splits only on semicolons without a preceding backslash. The -1 limit keeps
                // trailing empty parts, so "a;b;;;" yields 5 parts.
                String[] parts = value.split("(?<!\\\\);", -1);
                switch (property) {
                    case "FN":
                        info.add(BCREngine.AttrbStyle_NAME, unescape(value));
                        break;
                    case "N":
                        // N is only remembered here and used after the loop; if N appears twice,
                        // the last one wins.
                        n = parts;
                        break;
                    case "TEL":
                        // The checks run in order FAX, CELL, HOME and match anywhere in the
                        // uppercased parameters. So "TYPE=WORK,FAX" becomes fax, and any other TEL
                        // is stored as work.
                        info.add(params.contains("FAX") ? BCREngine.AttrbStyle_FAX
                                : params.contains("CELL") ? BCREngine.AttrbStyle_MOBILE
                                : params.contains("HOME") ? BCREngine.AttrbStyle_HOMETEL
                                : BCREngine.AttrbStyle_WORKTEL, unescape(value));
                        break;
                    case "EMAIL":
                        info.add(BCREngine.AttrbStyle_EMAIL, unescape(value));
                        break;
                    case "URL":
                        info.add(BCREngine.AttrbStyle_WEB, unescape(value));
                        break;
                    case "TITLE":
                        info.add(BCREngine.AttrbStyle_JOBTITLE, unescape(value));
                        break;
                    case "NOTE":
                        info.add(BCREngine.AttrbStyle_NOTE, unescape(value));
                        break;
                    case "ORG":
                        // The first ORG component is the company and each later one is a
                        // department. "A\, B;Sales" gives company "A, B" and department "Sales".
                        info.add(BCREngine.AttrbStyle_COMPANY, unescape(parts[0]));
                        for (int i = 1; i < parts.length; i++) {
                            info.add(BCREngine.AttrbStyle_DEPARTMENT, unescape(parts[i]));
                        }
                        break;
                    case "ADR":
                        // ADR components are unescaped, trimmed and joined with single spaces,
                        // empties skipped: ";;1 Main St;Springfield;;12345;US" becomes "1 Main St
                        // Springfield 12345 US".
                        info.add(BCREngine.AttrbStyle_ADDRESS, join(parts));
                        break;
                    default:
                        break;
                }
            }
            // This runs after every line, so an FN anywhere in the text wins over N. A name added
            // by an earlier appendVcf call on the same builder also blocks it.
            if (n != null && !info.json.has(KEYS[BCREngine.AttrbStyle_NAME])) {
                // N is family;given;...: the name reads given then family
                info.add(BCREngine.AttrbStyle_NAME, join(new String[]{n.length > 1 ? n[1] : "", n[0]}));
            }
            return this;
        }

        /**
         * Returns the same instance each time, so a later appendVcf still changes a card already
         * handed out.
         */
        public ContactInfo create() {
            return info;
        }

        private static String join(String[] parts) {
            StringBuilder sb = new StringBuilder();
            for (String raw : parts) {
                // Each part is unescaped before trimming, so an escaped separator inside a part
                // survives as a literal character.
                String part = unescape(raw).trim();
                if (!part.isEmpty()) {
                    sb.append(sb.length() > 0 ? " " : "").append(part);
                }
            }
            return sb.toString();
        }

        private static String unescape(String value) {
            // Turns the vCard escapes \n and \N into a newline, and \, \; \\ into the bare
            // character.
            return value.replace("\\n", "\n").replace("\\N", "\n").replace("\\,", ",")
                    .replace("\\;", ";").replace("\\\\", "\\");
        }
    }
}
