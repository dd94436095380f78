/*
 * Covers the key helpers shared by CommonUtil, AppkeySDK and InnerUtil: the support log, expiry,
 * vendor and report type read from a key, and device ids kept in preferences. It also covers
 * digest, timestamp and recursive-delete utilities. The paired assertions expect CommonUtil and
 * AppkeySDK to agree on the same inputs. KEY is public because RecognitionTest and
 * VendorServerTest use it too.
 */
package com.pelrofen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrofen.sdk.inner.AppkeySDK;
import com.pelrofen.sdk.inner.InnerUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    /** 20 characters, the expiry date less 20000000 in hex (261231), the report type, '-', the vendor in ROT13. */
    public static final String KEY = "0123456789ABCDEFGHIJ3FC6F1-CryebSra";
    /**
     * Same first 20 characters and date part as KEY, but a different last character and no vendor
     * suffix.
     */
    private static final String PLAIN_KEY = "0123456789ABCDEFGHIJ3FC6F2";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void supportLogShowsKeyExpiryAndInitMessageAndIsWritten() throws Exception {
        // getPkgSigKeyLog reads this static code, so the log's tail reports 102 and its message.
        CommonUtil.code = AppkeySDK.ERROR_APP_KEY;
        String log = CommonUtil.getPkgSigKeyLog(context, KEY);
        assertTrue(log, log.contains("Appkey:" + KEY + "\nExpireDate:20261231\n"));
        assertTrue(log, log.endsWith("init code:102\ninit msg:AppKEY错误\n"));
        String written = new String(Files.readAllBytes(new File(CommonUtil.DIR_LOG_RESULT, "PelrofenLog.txt").toPath()),
                StandardCharsets.UTF_8);
        // The log is also appended to this file with an "---error:" prefix and CRLF. endsWith is
        // used because earlier entries may precede it.
        assertTrue(written, written.endsWith("---error:" + log + "\r\n"));
    }

    @Test
    public void readsExpiryVendorAndReportTypeOfAKey() {
        for (String key : new String[]{KEY, PLAIN_KEY}) {
            assertEquals("20261231", CommonUtil.getExpireDate(key));
            assertEquals("20261231", AppkeySDK.getExpireDate(key));
        }
        assertEquals("PelroFen", CommonUtil.getVenodrId(KEY));
        assertEquals("PelroFen", AppkeySDK.getVenodrId(KEY));
        // With no suffix there is no vendor, so the result is null.
        assertNull(CommonUtil.getVenodrId(PLAIN_KEY));
        assertEquals(1, CommonUtil.getReportType(KEY));
        assertEquals(1, AppkeySDK.getReportType(KEY));
        // The report type follows the character before the suffix: KEY gives 1 and PLAIN_KEY gives
        // 2.
        assertEquals(2, CommonUtil.getReportType(PLAIN_KEY));
        assertEquals(2, AppkeySDK.getReportType(PLAIN_KEY));

        InnerUtil inner = new InnerUtil(context);
        assertEquals(1, inner.getReportType(KEY));
        assertEquals("PelroFen", inner.getVendorId(KEY));
        assertFalse(inner.isOpenApiKey(KEY));
        assertTrue(inner.isOpenApiKey("open-api-key"));

        String unreadable = "0123456789ABCDEFGHIJZZZZZ1";
        // An unparsable date part gives the string "error".
        assertEquals("error", CommonUtil.getExpireDate(unreadable));
        assertEquals("error", AppkeySDK.getExpireDate(unreadable));
        // This key gives null rather than "error", so the two failure forms differ.
        assertNull(CommonUtil.getExpireDate("0123456789ABCDEFGHIJ000001"));
    }

    @Test
    public void deviceIdIsKeptInPreferences() {
        SharedPreferences prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        String id = CommonUtil.getDeviceId(context, prefs);
        // The id is stored under DEVICEID, and the second call returns the stored value.
        assertEquals(id, prefs.getString("DEVICEID", null));
        assertEquals(id, CommonUtil.getDeviceId(context, prefs));

        String innerId = new InnerUtil(context).getDeviceId(context);
        // InnerUtil keeps its own 64-character id in its own preference file.
        assertEquals(64, innerId.length());
        assertEquals(innerId, context.getSharedPreferences(InnerUtil.PREFERENCE_NAME, Context.MODE_PRIVATE)
                .getString(InnerUtil.KEY_DEVICEID, null));
        assertEquals(innerId, new InnerUtil(context).getDeviceId(context));
    }

    @Test
    public void smallUtilities() throws Exception {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", StringEncrypt.Encrypt("abc", ""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", StringEncrypt.Encrypt("abc", "MD5"));
        // An unknown algorithm name gives null rather than throwing.
        assertNull(StringEncrypt.Encrypt("abc", "NO-SUCH-DIGEST"));

        TimeZone zone = TimeZone.getDefault();
        // stampToDate formats in the default time zone, so UTC is pinned and restored in finally.
        // 86400000 ms is 24 hours after the epoch.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("1970-01-02 00:00:00", CommonUtil.stampToDate("86400000"));
            assertEquals("1970-01-02 00:00:00", AppkeySDK.stampToDate("86400000"));
        } finally {
            TimeZone.setDefault(zone);
        }

        File root = new File(context.getCacheDir(), "tree");
        new File(root, "a/b").mkdirs();
        new File(root, "c").mkdirs();
        Files.write(new File(root, "a/b/file.txt").toPath(), new byte[]{1});
        Files.write(new File(root, "top.txt").toPath(), new byte[]{2});
        // Removes nested folders, files and the root itself.
        CommonUtil.deleteAll(root);
        assertFalse(root.exists());
    }
}
