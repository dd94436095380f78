/*
 * Drives recognition end to end on the synthetic pictures from Cards: file paths, JPEG bytes with
 * progress, trimming, raw preview frames, and failures. Before each test the engine is initialised
 * with the test key; the licence refusal is expected, and every later call still relies on that
 * state. Each test checks both the method's return code and what its Recorder callbacks received.
 */
package com.pelrofen.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.sdk.inner.AppkeySDK;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {
    private static final int[] LANGUAGES = {BCRSDK.ISLangOpt_English};
    private final Context context = RuntimeEnvironment.getApplication();
    private final BCRSDK sdk = BCRSDK.getInstance();
    private final File tmpDir = new File(context.getCacheDir(), "bcr");
    /**
     * Kept apart from tmpDir so the trimmed output's folder can be checked on its own.
     */
    private final File photos = new File(context.getCacheDir(), "photos");

    @Before
    public void initEngine() {
        tmpDir.mkdirs();
        // the engine's licence check refuses the key; recognition is tried behind it
        sdk.InitEngine(context, tmpDir, UtilTest.KEY, "engine.dat", null);
    }

    @Test
    public void initEngineChecksTheKeyAndNeedsAnEngine() {
        // The refusal code is also left in CommonUtil.code, and the log under this tag ends with
        // the key.
        assertEquals(AppkeySDK.ERROR_APP_KEY, sdk.InitEngine(context, tmpDir, UtilTest.KEY, "engine.dat", null));
        assertEquals(AppkeySDK.ERROR_APP_KEY, CommonUtil.code);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("intsiglog:");
        assertTrue(logs.get(logs.size() - 1).msg.contains("Appkey:" + UtilTest.KEY + "\n"));
        // A null engine path gives -1.
        assertEquals(-1, sdk.InitEngine(context, tmpDir, UtilTest.KEY, null, null));
    }

    @Test
    public void recognizesCardFromFile() throws Exception {
        Cards.Recorder recorder = new Cards.Recorder();
        File card = Cards.file(Cards.picture(Cards.VCARD, true), photos, "png");
        // The method returns 0 while onRecognize gets 7, the same value RecognizeCardYUV returns
        // below.
        assertEquals(0, sdk.RecognizeCard(card.getPath(), LANGUAGES, false, false, recorder));
        assertEquals(7, recorder.code);
        JSONObject json = recorder.card.toJSONObject();
        assertEquals("Jane Doe", json.getJSONArray("name").getString(0));
        assertEquals("+1 555 0100", json.getJSONArray("mobile").getString(0));
        assertEquals("Sales", json.getJSONArray("department").getString(0));
        assertTrue(recorder.card.hasFeature());
    }

    @Test
    public void recognizesJpegBytesWithProgressAndCancel() throws Exception {
        byte[] jpeg = Files.readAllBytes(Cards.file(Cards.picture(Cards.VCARD, true), photos, "jpg").toPath());
        Cards.Recorder recorder = new Cards.Recorder();
        assertEquals(0, sdk.RecognizeCardWithProgress(jpeg, LANGUAGES, false, false, recorder));
        // The progress values must be exactly 10, 60 and 100, in order.
        assertEquals(Arrays.asList(10, 60, 100), recorder.progress);
        assertEquals("jane@acme.example", recorder.card.toJSONObject().getJSONArray("email").getString(0));

        Cards.Recorder canceling = new Cards.Recorder();
        canceling.cancelAt = 60;
        // Cancelling at 60 ends the call early, so no trimmed image is reported even though
        // trimming was requested.
        assertEquals(BCRSDK.BCR_CANCELED_BY_USER, sdk.RecognizeCardWithProgress(jpeg, LANGUAGES, true, true, canceling));
        assertEquals(BCRSDK.BCR_CANCELED_BY_USER, canceling.code);
        assertNull(canceling.trimmed);

        Cards.Recorder plain = new Cards.Recorder();
        assertEquals(0, sdk.RecognizeCard(jpeg, LANGUAGES, false, false, plain));
        assertEquals(7, plain.code);
    }

    @Test
    public void trimsTheCardImage() throws Exception {
        Cards.Recorder recorder = new Cards.Recorder();
        File card = Cards.file(Cards.picture(Cards.VCARD, true), photos, "png");
        assertEquals(0, sdk.RecognizeCard(card.getPath(), LANGUAGES, true, false, recorder));
        assertEquals(0, recorder.trimCode);
        BufferedImage trimmed = ImageIO.read(new File(recorder.trimmed));
        // A tolerance of 2 pixels around the 400x300 card.
        assertEquals(400, trimmed.getWidth(), 2);
        assertEquals(300, trimmed.getHeight(), 2);
        assertEquals(tmpDir, new File(recorder.trimmed).getParentFile());
    }

    @Test
    public void readsPreviewFrames() throws Exception {
        byte[] frame = Cards.nv21(Cards.picture(Cards.VCARD, true));
        BCREngine.Result result = new BCREngine.Result();
        assertEquals(7, BCREngine.RecognizeCardYUV(frame, Cards.WIDTH, Cards.HEIGHT, result));
        assertEquals("Jane Doe", new ContactInfo(result).toJSONObject().getJSONArray("name").getString(0));
        assertEquals(Cards.VCARD, sdk.DecodeQRYUV(frame, Cards.WIDTH, Cards.HEIGHT));
        assertEquals(1, sdk.DetectImageType(frame, Cards.WIDTH, Cards.HEIGHT));
        // Corners go clockwise from the top left, with inclusive last pixels: 120+400-1 = 519 and
        // 90+300-1 = 389.
        assertArrayEquals(new int[]{120, 90, 519, 90, 519, 389, 120, 389}, sdk.DetectCardEdge(frame, Cards.WIDTH, Cards.HEIGHT));

        byte[] cardOnly = Cards.nv21(Cards.picture(null, true));
        assertNull(sdk.DecodeQRYUV(cardOnly, Cards.WIDTH, Cards.HEIGHT));
        // The image type is 1 with a QR code and 0 for a plain card; the empty frame below gives
        // BCR_NOT_RECOGNIZABLE and no edges.
        assertEquals(0, sdk.DetectImageType(cardOnly, Cards.WIDTH, Cards.HEIGHT));

        byte[] empty = Cards.nv21(Cards.picture(null, false));
        assertEquals(BCRSDK.BCR_NOT_RECOGNIZABLE, sdk.DetectImageType(empty, Cards.WIDTH, Cards.HEIGHT));
        assertNull(sdk.DetectCardEdge(empty, Cards.WIDTH, Cards.HEIGHT));
    }

    @Test
    public void cardWithoutCodeIsNotRecognizable() throws Exception {
        Cards.Recorder recorder = new Cards.Recorder();
        File card = Cards.file(Cards.picture(null, true), photos, "png");
        assertEquals(BCRSDK.BCR_NOT_RECOGNIZABLE, sdk.RecognizeCard(card.getPath(), LANGUAGES, true, true, recorder));
        assertEquals(BCRSDK.BCR_NOT_RECOGNIZABLE, recorder.code);
        // The callback still receives a card object, only with no fields.
        assertEquals(0, recorder.card.toJSONObject().length());

        File notAnImage = new File(photos, "card.txt");
        Files.write(notAnImage.toPath(), new byte[]{1, 2, 3});
        // Three arbitrary bytes give BCR_ERROR_BADINPUTDATA; a null callback is passed here.
        assertEquals(BCRSDK.BCR_ERROR_BADINPUTDATA, sdk.RecognizeCard(notAnImage.getPath(), LANGUAGES, false, false, null));
    }
}
