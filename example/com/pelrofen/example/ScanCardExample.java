/*
 * Reads one business card with the SDK inside a Robolectric app context and prints every code and
 * result it reports. The key and card path come from the `key` and `card` system properties, with
 * defaults. The engine is started first, and its return code is printed with its message. Then a
 * single recognition call delivers its results to the three callbacks, and the call's own return
 * value is printed last.
 */
package com.pelrofen.example;

import android.content.Context;

import com.pelrofen.sdk.BCRSDK;
import com.pelrofen.sdk.CommonUtil;
import com.pelrofen.sdk.ContactInfo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app that reads a business card with the SDK, run under Robolectric (see the README):
 * mvn -B test -Dtest=ScanCardExample -Dsurefire.failIfNoSpecifiedTests=false [-Dcard=PATH] [-Dkey=APPKEY]
 */
@RunWith(RobolectricTestRunner.class)
public class ScanCardExample {

    @Test
    public void scan() {
        Context context = RuntimeEnvironment.getApplication();
        // Per the tests, trimmed card images and downloaded engine updates are written to this
        // folder, so it is created before InitEngine.
        File tmpDir = new File(context.getCacheDir(), "bcr");
        tmpDir.mkdirs();
        String key = System.getProperty("key", "YOUR_APP_KEY");
        String card = System.getProperty("card", "example/sample_card.png");
        BCRSDK sdk = BCRSDK.getInstance();

        // The fourth argument is the engine data file path; per RecognitionTest, passing null
        // there makes InitEngine return -1. The lambda receives the local paths of a fetched
        // engine library and template.
        int code = sdk.InitEngine(context, tmpDir, key, new File(tmpDir, "BCREngine.dat").getPath(),
                (lib, template) -> System.out.println("engine update: " + lib + ", " + template));
        System.out.println("InitEngine: " + code + " " + CommonUtil.commentMsg(code));

        // The two flags, as the tests use them, ask for a trimmed card image (reported to
        // onImageProcessed) and a precise result (reported to onReceivePrecisedResult).
        int result = sdk.RecognizeCard(card, new int[]{BCRSDK.ISLangOpt_English, BCRSDK.ISLangOpt_Chinese_Simp},
                true, true, new BCRSDK.ResultCallback() {
                    public boolean onRecognize(int code, ContactInfo info) {
                        System.out.println("onRecognize: " + code + " " + info.toJSONObject());
                        return true;
                    }

                    public boolean onImageProcessed(int code, String path) {
                        System.out.println("onImageProcessed: " + code + " " + path);
                        return true;
                    }

                    // Unlike onRecognize, this callback guards info against null, so the line
                    // still prints when no precise card came back.
                    public boolean onReceivePrecisedResult(int code, ContactInfo info) {
                        System.out.println("onReceivePrecisedResult: " + code + " "
                                + (info == null ? null : info.toJSONObject()));
                        return true;
                    }
                });
        System.out.println("RecognizeCard: " + result);
    }
}
