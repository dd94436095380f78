/*
 * Runs the SDK's network paths against the VendorServer stub: engine updates, precise recognition,
 * licence checks and usage reports. update() is the shared harness. It stages two update files,
 * points the stub at them through system properties, clears the weekly update check, and waits on
 * a latch the InitEngine callback releases. The properties are cleared afterwards so other tests
 * do not see them.
 */
package com.pelrofen.sdk.inner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelrofen.sdk.BCRSDK;
import com.pelrofen.sdk.Cards;
import com.pelrofen.sdk.CommonUtil;
import com.pelrofen.sdk.UtilTest;
import com.pelrofen.stubs.VendorServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VendorServerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BCRSDK sdk = BCRSDK.getInstance();
    private final File tmpDir = new File(context.getCacheDir(), "bcr");

    /** Offers an engine and template update under baseUrl; the paths handed on, or null if none within seconds. */
    private String[] update(String baseUrl, int seconds) throws Exception {
        File updates = new File(context.getCacheDir(), "updates");
        updates.mkdirs();
        Files.write(new File(updates, "libBCREngine.so").toPath(), "new engine".getBytes());
        Files.write(new File(updates, "template.dat").toPath(), "new template".getBytes());
        tmpDir.mkdirs();
        String[] paths = new String[2];
        CountDownLatch updated = new CountDownLatch(1);
        // These properties give the stub the update folder and base URL; the finally block clears
        // them.
        System.setProperty(VendorServer.UPDATES, updates.getPath());
        System.setProperty(VendorServer.UPDATES_URL, baseUrl);
        // Without this reset, a check recorded by an earlier test could suppress the update.
        Cards.forgetUpdateCheck();
        try {
            sdk.InitEngine(context, tmpDir, UtilTest.KEY, "engine.dat", (lib, template) -> {
                paths[0] = lib;
                paths[1] = template;
                updated.countDown();
            });
            // await returns false on timeout, which makes update return null.
            return updated.await(seconds, TimeUnit.SECONDS) ? paths : null;
        } finally {
            System.clearProperty(VendorServer.UPDATES);
            System.clearProperty(VendorServer.UPDATES_URL);
        }
    }

    @Test
    public void engineUpdateIsDownloaded() throws Exception {
        String[] paths = update("https://download.example/updates/", 20);
        assertNotNull(paths);
        // The engine library lands in tmpDir with the same file name it had in the staged folder.
        assertEquals(new File(tmpDir, "libBCREngine.so").getPath(), paths[0]);
        assertEquals("new engine", new String(Files.readAllBytes(new File(paths[0]).toPath())));
        assertEquals("new template", new String(Files.readAllBytes(new File(paths[1]).toPath())));
    }

    @Test
    public void updateOverPlainHttpIsNotLoaded() throws Exception {
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", exchange -> {
            // Answers 200 with no body; -1 means a zero-length response.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        plain.start();
        try {
            // No update callback may arrive within 5 seconds over plain http.
            assertNull(update("http://download.example:" + plain.getAddress().getPort() + "/", 5));
        } finally {
            plain.stop(0);
        }
    }

    @Test
    public void preciseRecognitionGivesTheCard() throws Exception {
        tmpDir.mkdirs();
        sdk.InitEngine(context, tmpDir, UtilTest.KEY, "engine.dat", null);
        File card = Cards.file(Cards.picture(Cards.VCARD, true), new File(context.getCacheDir(), "photos"), "jpg");
        Cards.Recorder recorder = new Cards.Recorder();
        // The fourth flag requests the precise result, whose fields come from the VCARD text in
        // the picture.
        assertEquals(0, sdk.RecognizeCard(card.getPath(), new int[]{BCRSDK.ISLangOpt_English}, false, true, recorder));
        assertEquals(0, recorder.preciseCode);
        JSONObject json = recorder.precise.toJSONObject();
        assertEquals("Jane Doe", json.getJSONArray("name").getString(0));
        assertEquals("Acme Ltd", json.getJSONArray("company").getString(0));
        assertEquals("Sales", json.getJSONArray("department").getString(0));
        assertEquals("+1 555 0101", json.getJSONArray("worktel").getString(0));

        // With a null callback the precise step must not crash on any thread. The default handler
        // is swapped to collect errors and restored in finally.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            assertEquals(0, sdk.RecognizeCard(card.getPath(), new int[]{BCRSDK.ISLangOpt_English}, false, true, null));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertTrue(crashes.isEmpty());
    }

    @Test
    public void licenceServerRefusesOpenApiKeys() {
        String key = "open-api-key";
        assertEquals(AppkeySDK.ERROR_APP_KEY, sdk.InitEngine(context, tmpDir, key, "engine.dat", null));
        // The support log includes the licence server's status and body for this key.
        assertTrue(CommonUtil.getPkgSigKeyLog(context, key).contains("\n200\n{\"error\":102}\n"));
        assertEquals(InnerUtil.SDK_INIT_KEY_ERROR, new InnerUtil(context).openApiCheck(key));
    }

    @Test
    public void usageReportsReachTheServer() throws Exception {
        InnerUtil inner = new InnerUtil(context);
        inner.addRecord(true);
        inner.addRecord(false);
        assertNotNull(inner.getInvokeRecord("PelroFen"));
        inner.report("PelroFen");
        // Polls up to 100 times 100 ms, about 10 seconds, for the report to clear the stored
        // records.
        for (int i = 0; i < 100 && inner.getInvokeRecord("PelroFen") != null; i++) {
            Thread.sleep(100);
        }
        assertNull(inner.getInvokeRecord("PelroFen"));

        CommonUtil.report(inner.getDeviceId(context));
        List<ShadowLog.LogItem> codes = ShadowLog.getLogsForTag("report code");
        // The last log under "report code" must show status 200.
        assertEquals("200", codes.get(codes.size() - 1).msg);
    }
}
