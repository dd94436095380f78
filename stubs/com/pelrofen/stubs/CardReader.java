/*
 * Part of the stand-in for the vendor's native card-reading engine (libBCREngine), which can't be
 * had here; see ShadowBCREngine. A real engine reads the printed card; this one reads what a card
 * carries in machine-readable form, a QR code holding the contact as a vCard or MECARD (ZXing
 * decodes and parses it), and finds the light card against a darker background. The engine
 * stand-in and the vendor-server stand-in (precise recognition) both read cards through it.
 */
package com.pelrofen.stubs;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelrofen.nativelib.BCREngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CardReader {

    private CardReader() {
    }

    /** The QR code in the picture, or null when none can be read. */
    public static Result decode(LuminanceSource source) {
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                    Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE));
        } catch (ReaderException e) {
            return null;
        }
    }

    /** The contact in a QR code, one entry (BCREngine.AttrbStyle_*, text) a value; empty when it holds none. */
    public static List<Map.Entry<Integer, String>> fields(Result qr) {
        List<Map.Entry<Integer, String>> fields = new ArrayList<>();
        ParsedResult parsed = qr == null ? null : ResultParser.parseResult(qr);
        if (!(parsed instanceof AddressBookParsedResult)) {
            return fields;
        }
        AddressBookParsedResult card = (AddressBookParsedResult) parsed;
        add(fields, BCREngine.AttrbStyle_NAME, card.getNames());
        String[] phones = card.getPhoneNumbers();
        String[] types = card.getPhoneTypes();
        for (int i = 0; phones != null && i < phones.length; i++) {
            String type = types == null || types[i] == null ? "" : types[i].toUpperCase(Locale.ROOT);
            add(fields, type.contains("FAX") ? BCREngine.AttrbStyle_FAX
                    : type.contains("CELL") ? BCREngine.AttrbStyle_MOBILE
                    : type.contains("HOME") ? BCREngine.AttrbStyle_HOMETEL
                    : BCREngine.AttrbStyle_WORKTEL, phones[i]);
        }
        add(fields, BCREngine.AttrbStyle_EMAIL, card.getEmails());
        add(fields, BCREngine.AttrbStyle_WEB, card.getURLs());
        add(fields, BCREngine.AttrbStyle_JOBTITLE, card.getTitle());
        if (card.getOrg() != null) {
            // a vCard's ORG is company;unit..., which ZXing hands on line by line
            String[] org = card.getOrg().split("\n");
            add(fields, BCREngine.AttrbStyle_COMPANY, org[0]);
            for (int i = 1; i < org.length; i++) {
                add(fields, BCREngine.AttrbStyle_DEPARTMENT, org[i]);
            }
        }
        add(fields, BCREngine.AttrbStyle_ADDRESS, card.getAddresses());
        add(fields, BCREngine.AttrbStyle_NOTE, card.getNote());
        return fields;
    }

    private static void add(List<Map.Entry<Integer, String>> fields, int style, String... values) {
        for (int i = 0; values != null && i < values.length; i++) {
            String value = values[i] == null ? "" : values[i].trim().replaceAll("\\s*\n\\s*", " ");
            if (!value.isEmpty()) {
                fields.add(Map.entry(style, value));
            }
        }
    }

    /**
     * The corners (x, y, clockwise from top-left) of the light card against a darker background:
     * the rows and columns where more than an eighth of the picture is brighter than the middle of
     * its luminance range. Null when no card stands out.
     */
    public static int[] findCard(LuminanceSource source) {
        int width = source.getWidth();
        int height = source.getHeight();
        byte[] luminance = source.getMatrix();
        int min = 255;
        int max = 0;
        for (byte b : luminance) {
            min = Math.min(min, b & 0xff);
            max = Math.max(max, b & 0xff);
        }
        if (max - min < 48) {
            return null;
        }
        int threshold = (min + max) / 2;
        int[] rows = new int[height];
        int[] columns = new int[width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((luminance[y * width + x] & 0xff) > threshold) {
                    rows[y]++;
                    columns[x]++;
                }
            }
        }
        int top = first(rows, width / 8);
        int bottom = last(rows, width / 8);
        int left = first(columns, height / 8);
        int right = last(columns, height / 8);
        if (top < 0 || left < 0 || (right - left + 1) * (bottom - top + 1) < width * height / 16) {
            return null;
        }
        return new int[]{left, top, right, top, right, bottom, left, bottom};
    }

    private static int first(int[] counts, int least) {
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] > least) {
                return i;
            }
        }
        return -1;
    }

    private static int last(int[] counts, int least) {
        for (int i = counts.length - 1; i >= 0; i--) {
            if (counts[i] > least) {
                return i;
            }
        }
        return -1;
    }
}
