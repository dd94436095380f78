/*
 * Checks the three ways a ContactInfo is filled and the exact JSON they produce. The vCard test
 * covers CRLF lines, folding, group prefixes, escaped commas, telephone types and the N fallback.
 * The engine-result test checks appended values, image paths and a byte-exact round trip through
 * the JSON constructor. The last test checks that a result with no items gives an empty card
 * without a feature.
 */
package com.pelrofen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pelrofen.nativelib.BCREngine;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactInfoTest {

    @Test
    public void vcardGivesEveryField() {
        // Mixes an N line before FN, a folded TITLE, an escaped comma in ORG, WORK,FAX on one TEL,
        // and an item1. group prefix on EMAIL.
        String vcf = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Doe;Jane;;;\r\nFN:Jane Doe\r\nTITLE:Head of\r\n  Sales\r\n"
                + "ORG:Acme\\, Ltd;Sales\r\nTEL;TYPE=CELL:+1 555 0100\r\nTEL;TYPE=WORK,VOICE:+1 555 0101\r\n"
                + "TEL;TYPE=HOME:+1 555 0102\r\nTEL;TYPE=WORK,FAX:+1 555 0103\r\nitem1.EMAIL;TYPE=INTERNET:jane@acme.example\r\n"
                + "EMAIL:jd@home.example\r\nURL:https://acme.example\r\nADR;TYPE=WORK:;;1 Main St;Springfield;;12345;US\r\n"
                + "NOTE:met at the fair\r\nEND:VCARD\r\n";
        JSONObject json = new ContactInfo.Builder().appendVcf(vcf).create().toJSONObject();
        // Keys appear in the order their first value was added. N adds nothing because FN already
        // set the name. The expected text writes slashes as \/ because of how the JSON library
        // escapes them.
        assertEquals("{\"name\":[\"Jane Doe\"],\"jobtitle\":[\"Head of Sales\"],\"company\":[\"Acme, Ltd\"],"
                + "\"department\":[\"Sales\"],\"mobile\":[\"+1 555 0100\"],\"worktel\":[\"+1 555 0101\"],"
                + "\"hometel\":[\"+1 555 0102\"],\"fax\":[\"+1 555 0103\"],"
                + "\"email\":[\"jane@acme.example\",\"jd@home.example\"],\"web\":[\"https:\\/\\/acme.example\"],"
                + "\"address\":[\"1 Main St Springfield 12345 US\"],\"note\":[\"met at the fair\"]}", json.toString());

        // without FN the name comes from N
        JSONObject named = new ContactInfo.Builder().appendVcf("BEGIN:VCARD\nN:Doe;Jane;;;\nEND:VCARD").create().toJSONObject();
        // With FN absent, the deferred N "family;given" becomes "given family".
        assertEquals("Jane Doe", named.optJSONArray("name").optString(0));
    }

    @Test
    public void jsonFormReadsBack() throws Exception {
        BCREngine.Result result = new BCREngine.Result();
        // Three items, the last two sharing the email style, so they land in one array.
        result.items = new BCREngine.ResultItem[3];
        int[] styles = {BCREngine.AttrbStyle_NAME, BCREngine.AttrbStyle_EMAIL, BCREngine.AttrbStyle_EMAIL};
        String[] contents = {"Jane Doe", "jane@acme.example", "jd@home.example"};
        for (int i = 0; i < styles.length; i++) {
            result.items[i] = new BCREngine.ResultItem();
            result.items[i].AttrbStyle = styles[i];
            result.items[i].Content = contents[i];
        }
        ContactInfo card = new ContactInfo(result);
        card.setOriImageUrl("/cards/ori.jpg");
        card.setTrimImageUrl("/cards/trim.jpg");
        JSONObject json = card.toJSONObject();
        assertEquals("{\"name\":[\"Jane Doe\"],\"email\":[\"jane@acme.example\",\"jd@home.example\"],"
                + "\"ori_image_url\":\"\\/cards\\/ori.jpg\",\"trim_image_url\":\"\\/cards\\/trim.jpg\"}", json.toString());
        // The copy made by the JSON constructor must print exactly the same text.
        assertEquals(json.toString(), new ContactInfo(new JSONObject(json.toString())).toJSONObject().toString());
    }

    @Test
    public void failedResultGivesEmptyCard() {
        BCREngine.Result failed = new BCREngine.Result();
        // Only the result code is set and items stays null, which the constructor skips.
        failed.result = BCREngine.OCR_NOT_RECOGNIZABLE;
        ContactInfo card = new ContactInfo(failed);
        assertEquals(0, card.toJSONObject().length());
        assertFalse(card.hasFeature());
    }
}
