/*
 * Wraps a native business-card recognition engine in one shared instance and adds HTTP services
 * around it. InitEngine has to run first: it stores the temp directory, update callback and device
 * id, and picks the region code that getAPI later uses to route BAPI requests. Recognition runs
 * the native engine on the calling thread and reports the first result through the callback. It
 * can then write a scaled copy of the image to a temp file, upload it on a worker thread for a
 * precise result, and run native image processing on it. The worker thread is joined before the
 * temp files are deleted. Card updates, update checks, downloads and precise queries all go
 * through BaseAPI.operation, with an Ope whose hooks write the request and read the response.
 */
package com.pelrofen.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.sdk.inner.BaseAPI;
import com.pelrofen.sdk.inner.BaseException;
import com.pelrofen.sdk.inner.InnerUtil;
import com.pelrofen.sdk.inner.JsonWriter;
import com.pelrofen.sdk.inner.PostException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BCRSDK extends BaseAPI {
    /**
     * The same version text is hard-coded into the client_app value that queryPrecisedResult
     * sends, so a change here must also be made there.
     */
    public static final String VERSION_3 = "1.0.10.20161110";
    public static final String sdkName = "CamCardSDK";
    /**
     * Region codes 0 to 3 are also indexes into BAPILIST, so their values and that array's order
     * must stay in step. REGION_OTHER (-1) tells getAPI to use the inherited endpoint.
     */
    public static final int REGION_CH = 0;
    public static final int REGION_JP = 1;
    public static final int REGION_US = 2;
    public static final int REGION_EU = 3;
    public static final int REGION_OTHER = -1;
    public static final String KEY_LAST_CHECK_UPDATE_TIME = "KEY_LAST_CHECK_UPDATE_TIME";

    /**
     * Each hook gets a result code that is negative on failure. The recognition methods here
     * ignore the boolean return values. onReceivePrecisedResult is called from a worker thread,
     * while the other two hooks run on the thread that called the recognition method.
     */
    public interface ResultCallback {
        boolean onRecognize(int i, ContactInfo contactInfo);

        boolean onImageProcessed(int i, String str);

        boolean onReceivePrecisedResult(int i, ContactInfo contactInfo);
    }

    /**
     * Handed to the native engine through SetProgressCallback before the byte-buffer recognition
     * path runs.
     */
    public interface ProgressCallback extends ResultCallback {
        int onProgress(int i);
    }

    /**
     * Called from the background update thread, and only after an engine library was downloaded.
     * The second path is null when no template file was fetched.
     */
    public interface OnUpdateCallback {
        void onEngineUpdate(String str, String str2);
    }

    /**
     * InitEngine returns -1 for a null engine string, and that value is the same as
     * SDK_INIT_KEY_ERROR.
     */
    public static final int SDK_INIT_OK = 0;
    public static final int SDK_INIT_KEY_ERROR = -1;
    public static final int SDK_INIT_APP_ERROR = -2;
    public static final int SDK_INIT_EXPIRE_ERROR = -3;
    public static final int SDK_INIT_APP_PKG_ERROR = -4;
    public static final int SDK_INIT_APP_SIG_ERROR = -5;
    public static final int SDK_INIT_APP_CATCH_MAX = -6;
    public static final int SDK_INIT_ERROR_INITIALIZE = -9;
    /**
     * These codes overlap in value with the SDK_INIT codes, so a code can only be read by knowing
     * which call returned it. The recognition methods pass a negative engine result code back
     * unchanged.
     */
    public static final int BCR_ERROR_MEMORY_POINTER = -1;
    public static final int BCR_ERROR_MEMORY_ALIGHMENT = -2;
    public static final int BCR_ERROR_MEMORY_ALLOCATION = -3;
    public static final int BCR_LOSE_FOCUS = -4;
    public static final int BCR_LIGHT_TOO_WEAK = -5;
    public static final int BCR_ERROR_ILLEGAL_POINT_OR_RECT = -6;
    public static final int BCR_NOT_RECOGNIZABLE = -7;
    public static final int BCR_NO_TEXT_LINE_IN_PAGE = -8;
    public static final int BCR_LANGUAGE_CONFICT = -90;
    public static final int BCR_LANGUAGE_NOT_SUPPORTED = -100;
    public static final int BCR_ERROR_BADINPUTDATA = -10;
    public static final int BCR_CANCELED_BY_USER = -11;
    /**
     * Language ids are passed as an int array to BCREngine.SetLanguage before each recognition.
     */
    public static final int ISLangOpt_Chinese_Simp = 5;
    public static final int ISLangOpt_Chinese_Trad = 6;
    public static final int ISLangOpt_English = 11;
    public static final int ISLangOpt_Japanese = 22;
    public static final int ISLangOpt_Korean = 23;
    public static final int ISLangOpt_Danish = 46;
    public static final int ISLangOpt_Dutch = 47;
    public static final int ISLangOpt_Finnish = 48;
    public static final int ISLangOpt_French = 49;
    public static final int ISLangOpt_German = 50;
    public static final int ISLangOpt_Italian = 52;
    public static final int ISLangOpt_Norwegian = 53;
    public static final int ISLangOpt_Portuguese = 54;
    public static final int ISLangOpt_Spanish = 55;
    public static final int ISLangOpt_Swedish = 56;
    public static final int ISLangOpt_Russia = 59;
    public static final int ISLangOpt_Hungarian = 61;
    /**
     * ReportCheck acts on type_of_report, which starts as TYPE_NO_REPORT. TYPE_REPORT_EVERY_WEEK
     * has no case there, so it behaves like no reporting.
     */
    public static final int TYPE_NO_REPORT = 0;
    public static final int TYPE_REPORT_EVERY_TIME = 1;
    public static final int TYPE_REPORT_AFTER_YEAR = 2;
    public static final int TYPE_REPORT_EVERY_WEEK = 3;
    /**
     * Created eagerly, so every caller of getInstance shares the same fields, including the temp
     * directory, region and callbacks.
     */
    static BCRSDK sBCRSDK = new BCRSDK();
    String vendorId = "PelroFen";
    /**
     * One endpoint per region, indexed by REGION_CH, REGION_JP, REGION_US and REGION_EU in that
     * order.
     */
    String[] BAPILIST = new String[]{
            "https://bcrs-cn.pelrofen.net/bcr",
            "https://bcrs-jp.pelrofen.net/bcr",
            "https://bcrs-us.pelrofen.net/bcr",
            "https://bcrs-eu.pelrofen.net/bcr"
    };
    /**
     * Created by the first InitEngine call and reused after that. ReportCheck and checkSDKUpdate
     * dereference it, so they need InitEngine to have run.
     */
    InnerUtil mInnerUtil;
    /**
     * Set by InitEngine. It holds saved frames, scaled.jpg, processed images and downloads.
     * Recognition before InitEngine throws a NullPointerException here.
     */
    private File mTmpDir;
    int type_of_report = TYPE_NO_REPORT;
    /**
     * Changed only when the engine reports the vendor string checked in InitEngine. Otherwise it
     * keeps its previous value.
     */
    int currentRegionCode = REGION_OTHER;
    private BCRSDK.OnUpdateCallback mOnUpdateCallback;
    /**
     * Read again on every InitEngine call. It is sent in card-update, update-check and
     * precise-result requests.
     */
    String deviceId = null;

    private BCRSDK() {
    }

    public static BCRSDK getInstance() {
        return sBCRSDK;
    }

    /**
     * The overloads pass a null app_pkg and/or isJapan_callcard set to true to the full
     * seven-argument InitEngine.
     */
    public int InitEngine(Context context, File tmpDir, String key, String engine, BCRSDK.OnUpdateCallback cb) {
        return this.InitEngine(context, tmpDir, key, null, engine, cb, true);
    }

    public int InitEngine(Context context, File tmpDir, String key, String engine, BCRSDK.OnUpdateCallback cb, boolean isJapan_callcard) {
        return this.InitEngine(context, tmpDir, key, null, engine, cb, isJapan_callcard);
    }

    public int InitEngine(Context context, File tmpDir, String key, String app_pkg, String engine, BCRSDK.OnUpdateCallback cb) {
        return this.InitEngine(context, tmpDir, key, app_pkg, engine, cb, true);
    }

    /**
     * Temp directory, callback and device id are stored before the null-engine check, so a call
     * that returns -1 still changes them. Otherwise the method returns the code from
     * initIDCardScan. The update check and the region choice run whatever that code is.
     */
    public int InitEngine(Context context, File tmpDir, String key, String app_pkg, String engine, BCRSDK.OnUpdateCallback cb, boolean isJapan_callcard) {
        this.mTmpDir = tmpDir;
        this.mOnUpdateCallback = cb;
        if (this.mInnerUtil == null) {
            this.mInnerUtil = new InnerUtil(context);
        }

        this.deviceId = this.mInnerUtil.getDeviceId(context);
        if (engine == null) {
            return -1;
        } else {
            Log.d("getversion:", BCREngine.GetVersion() + "");
            int RetValue = 0;
            Log.d("InitEngine", RetValue + "");
            RetValue = super.initIDCardScan(context, key, engine, app_pkg, this.vendorId);
            Log.d("InitEngine", RetValue + "");
            // checkSDKUpdate limits itself to one network check per week, so calling InitEngine
            // often does not flood the update server.
            if (this.mOnUpdateCallback != null) {
                checkSDKUpdate();
            }

            // Only for this engine vendor: isJapan_callcard set to true fixes the region at
            // REGION_CH (index 0), and false derives it from the device locale.
            if ("HuaWei".equals(BCREngine.GetVendor())) {
                if (isJapan_callcard) {
                    this.currentRegionCode = REGION_CH;
                } else {
                    this.currentRegionCode = this.getRegionCode();
                }
            }

            return RetValue;
        }
    }

    /**
     * TYPE_REPORT_EVERY_TIME reports on every call. TYPE_REPORT_AFTER_YEAR first makes sure an
     * install time is stored, then lets innerCheck decide.
     */
    void ReportCheck() {
        long value;
        switch (this.type_of_report) {
            case TYPE_REPORT_EVERY_TIME:
                this.sendReport();
                break;
            case TYPE_REPORT_AFTER_YEAR:
                // The first call saves the current time, so every later call measures the year
                // from that first call.
                value = this.mInnerUtil.getLongData("PELROFEN-SDK-INSTALL-TIME", -1L);
                if (value == -1L) {
                    value = System.currentTimeMillis();
                    this.mInnerUtil.setLongData("PELROFEN-SDK-INSTALL-TIME", value);
                }

                this.innerCheck(value);
            case TYPE_NO_REPORT:
            default:
        }
    }

    /**
     * Runs report on a new thread so the network request does not block the caller. Failures are
     * only printed.
     */
    void sendReport() {
        (new Thread(new Runnable() {
            public void run() {
                try {
                    BCRSDK.this.report();
                } catch (BaseException e) {
                    e.printStackTrace();
                }

            }
        })).start();
    }

    /**
     * Only BAPI requests are rerouted. For example, region 2 picks the third entry, and every
     * other type or REGION_OTHER falls back to the inherited endpoint.
     */
    public String getAPI(int type) {
        return this.currentRegionCode != REGION_OTHER && type == BAPI ? this.BAPILIST[this.currentRegionCode] : super.getAPI(type);
    }

    /**
     * Matches the default locale country without regard to case. "US" gives REGION_US and "JP"
     * gives REGION_JP. A code in the list, such as "DE" or "GB", gives REGION_EU. Anything else,
     * including an empty country, gives REGION_OTHER.
     */
    private int getRegionCode() {
        Locale locale = Locale.getDefault();
        String countryCode = locale.getCountry();
        String[] euCountryCodes = new String[]{"AT", "BE", "BG", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB", "NO", "IS", "LI"};
        if ("US".equalsIgnoreCase(countryCode)) {
            return REGION_US;
        } else if ("JP".equalsIgnoreCase(countryCode)) {
            return REGION_JP;
        } else {
            for (String c : euCountryCodes) {
                if (c.equalsIgnoreCase(countryCode)) {
                    return REGION_EU;
                }
            }

            return REGION_OTHER;
        }
    }

    /**
     * Does nothing until more than a year has passed since time. After that it persists an updated
     * InitTimes count on each call before deciding whether to report.
     */
    private void innerCheck(long time) {
        // one year in milliseconds
        if (System.currentTimeMillis() > time + 31536000000L) {
            int times = this.mInnerUtil.getIntData("InitTimes", 0);
            ++times;
            this.mInnerUtil.setIntData("InitTimes", times);
            if ((times & 0) == 0) {
                this.sendReport();
            }
        }

    }

    /**
     * The callback is wrapped so the native engine always receives a ProgressCallback, even when
     * callback is null.
     */
    public int RecognizeCard(byte[] buffer, int[] lang, boolean needImageProcess, boolean needPrecise, BCRSDK.ResultCallback callback) {
        return this.RecognizeCardWithProgress(buffer, lang, needImageProcess, needPrecise, new DefaultProgressCallback(callback));
    }

    /**
     * Encodes the NV21 frame to JPEG at quality 70, decodes it to a Bitmap and writes it to ori at
     * quality 70 again. It then makes a rotated full-size copy at quality 100 in scaled.jpg, runs
     * image processing into trim and deletes the scaled copy.
     */
    private ContactInfo ImageProcessYUV(byte[] buffer, int width, int height, ContactInfo info, String ori, String trim) {
        YuvImage image = new YuvImage(buffer, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream fileos = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0, width, height), 70, fileos);
        Bitmap bitmap = BitmapFactory.decodeByteArray(fileos.toByteArray(), 0, fileos.size());
        File oriFile = new File(ori);
        if (oriFile.exists()) {
            oriFile.delete();
        }

        try {
            FileOutputStream oriOs = new FileOutputStream(oriFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, oriOs);
            oriOs.flush();
            oriOs.close();
            Log.i("eric", "已经保存");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // ori is recorded even if writing it failed above. trim is recorded only when ImageProcess
        // returns a non-negative code.
        info.setOriImageUrl(ori);
        File f = new File(this.mTmpDir.getAbsolutePath() + "/scaled.jpg");
        // The angle passed is 360 minus the rotation, so a rotation of 90 gives 270 and a rotation
        // of 0 gives 360.
        BCREngine.ScaleImage(oriFile.getAbsolutePath(), 360 - info.getRotation(), 1.0F, 100, f.getAbsolutePath());
        int sc = BCREngine.ImageProcess(f.getAbsolutePath(), trim);
        if (sc >= 0) {
            info.setTrimImageUrl(trim);
        }

        Log.e("ori：", ori);
        Log.e("trim：", trim);
        if (f.exists()) {
            f.delete();
        }

        return info;
    }

    /**
     * Returns null for any negative engine code instead of passing the code on.
     */
    private ContactInfo RecognizeCardYUV(byte[] buffer, int[] lang, int width, int height) {
        BCREngine.SetLanguage(lang);
        BCREngine.Result result = new BCREngine.Result();
        int RetValue = BCREngine.RecognizeCardYUV(buffer, width, height, result);
        if (RetValue < 0) {
            return null;
        } else {
            return new ContactInfo(result);
        }
    }

    /**
     * Returns the engine's negative code when recognition fails, and -1 when the frame cannot be
     * saved. Otherwise it returns 0, even if image processing fails; that outcome reaches the
     * caller only through onImageProcessed. onRecognize fires before the failure check, so it also
     * receives a ContactInfo built from a failed result.
     */
    public int RecognizeCardWithProgress(byte[] buffer, int[] lang, boolean needImageProcess, boolean needPrecise, BCRSDK.ProgressCallback callback) {
        BCREngine.SetLanguage(lang);
        BCREngine.SetProgressCallback(callback);
        BCREngine.Result result = BCREngine.RecognizeCard(buffer);
        int sc = result.getResultCode();
        if (callback != null) {
            callback.onRecognize(result.getResultCode(), new ContactInfo(result));
        }

        if (sc < 0) {
            return sc;
        } else {
            // The buffer is saved under a millisecond-based name because getImageSize and
            // ScaleImage only work on file paths.
            File oriFile = new File(this.mTmpDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg");
            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(oriFile);
                fos.write(buffer);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            // Fixed name in the temp directory: each call overwrites it and deletes it at the end.
            File f = new File(this.mTmpDir.getAbsolutePath() + "/scaled.jpg");
            Thread thread = null;
            if (needPrecise || needImageProcess) {
                int[] size = this.getImageSize(oriFile.getAbsolutePath());
                int max = Math.max(size[0], size[1]);
                // Caps the longer side at 1024 pixels and never enlarges. For example, 3264x2448
                // gives 1024/3264, about 0.314, so roughly 1024x768, while 800x600 gives 1.28,
                // which is capped to 1.0.
                float scale = 1024.0F / max;
                if (scale > 1.0F) {
                    scale = 1.0F;
                }

                BCREngine.ScaleImage(oriFile.getAbsolutePath(), 360 - result.getRotateAngle(), scale, 70, f.getAbsolutePath());
            }

            // Started before image processing so the upload and the native processing overlap. It
            // has to start after ScaleImage, because the worker thread reads the scaled file.
            if (needPrecise) {
                thread = this.queryPrecisedResult(f.getAbsolutePath(), callback);
            }

            if (needImageProcess) {
                File trimFile = new File(this.mTmpDir.getAbsolutePath() + "/" + oriFile.getName());
                sc = BCREngine.ImageProcess(f.getAbsolutePath(), trimFile.getAbsolutePath());
                if (callback != null) {
                    // A failed processing step is reported with a null path instead of a file
                    // name.
                    callback.onImageProcessed(sc, sc < 0 ? null : trimFile.getAbsolutePath());
                }
            }

            // Joined before the deletes below, because the worker thread may still be streaming
            // scaled.jpg to the server.
            if (thread != null) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (f.exists()) {
                f.delete();
            }

            if (oriFile.exists()) {
                oriFile.delete();
            }

            return 0;
        }
    }

    /**
     * Same flow as the byte-buffer version, with two differences: no progress callback is
     * installed, and the caller's file is only read, never deleted. Only scaled.jpg is cleaned up.
     */
    public int RecognizeCard(String path, int[] lang, boolean needImageProcess, boolean needPrecise, BCRSDK.ResultCallback callback) {
        BCREngine.SetLanguage(lang);
        BCREngine.Result result = BCREngine.RecognizeCard(path);
        int sc = result.getResultCode();
        if (callback != null) {
            callback.onRecognize(result.getResultCode(), new ContactInfo(result));
        }

        if (sc < 0) {
            return sc;
        } else {
            File f = new File(this.mTmpDir.getAbsolutePath() + "/scaled.jpg");
            Thread thread = null;
            if (needPrecise || needImageProcess) {
                int[] size = this.getImageSize(path);
                int max = Math.max(size[0], size[1]);
                float scale = 1024.0F / max;
                if (scale > 1.0F) {
                    scale = 1.0F;
                }

                BCREngine.ScaleImage(path, 360 - result.getRotateAngle(), scale, 70, f.getAbsolutePath());
            }

            if (needPrecise) {
                thread = this.queryPrecisedResult(f.getAbsolutePath(), callback);
            }

            if (needImageProcess) {
                // The processed image is named after the input file but placed in the temp
                // directory.
                File trimFile = new File(this.mTmpDir.getAbsolutePath() + "/" + new File(path).getName());
                sc = BCREngine.ImageProcess(f.getAbsolutePath(), trimFile.getAbsolutePath());
                if (callback != null) {
                    callback.onImageProcessed(sc, sc < 0 ? null : trimFile.getAbsolutePath());
                }
            }

            if (thread != null) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (f.exists()) {
                f.delete();
            }

            return 0;
        }
    }

    /**
     * Sends every card in one POST and maps the returned data array to the result array by index.
     * A non-zero response code becomes a BaseException carrying the server message. IO or JSON
     * errors are only printed, so the affected entries stay null.
     */
    private ContactInfo[] QueryCardUpdates(final ContactInfo[] cards) throws BaseException {
        String api = "/dm/cardupdate";
        final ContactInfo[] result = new ContactInfo[cards.length];
        BaseAPI.Ope ope = new BaseAPI.Ope() {
            public void post(HttpURLConnection httpConn) throws PostException {
                try {
                    httpConn.setDoOutput(true);
                    httpConn.setRequestMethod("POST");
                    OutputStream os = httpConn.getOutputStream();
                    JsonWriter jsonwriter = new JsonWriter(new OutputStreamWriter(os, "utf-8"));
                    jsonwriter.beginObject();
                    jsonwriter.name("device_id").value(BCRSDK.this.deviceId);
                    jsonwriter.name("vendor_id").value(BCRSDK.this.vendorId);
                    // Seconds since the epoch: 1234567890123 ms becomes "1234567890". The engine
                    // token is derived from this same string.
                    String timeStamp = String.valueOf(System.currentTimeMillis() / 1000L);
                    jsonwriter.name("time_stamp").value(timeStamp);
                    String token = BCREngine.GenToken(timeStamp);
                    jsonwriter.name("token").value(token);
                    jsonwriter.name("data");
                    jsonwriter.beginArray();
                    for (ContactInfo card : cards) {
                        jsonwriter.beginObject();
                        // person_id and image_eigenvalue are sent only when present. vcf_info is
                        // always sent.
                        if (card.getPersonId() != null) {
                            jsonwriter.name("person_id").value(card.getPersonId());
                        }

                        if (card.hasFeature()) {
                            jsonwriter.name("image_eigenvalue").value(card.getFeatureBase64());
                        }

                        jsonwriter.name("vcf_info").value(card.toJSONObject());
                        jsonwriter.endObject();
                        // Flushing after each card pushes the body out in pieces instead of
                        // buffering the whole array.
                        jsonwriter.flush();
                    }

                    jsonwriter.endArray();
                    jsonwriter.endObject();
                    jsonwriter.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            public void onResponseOk(HttpURLConnection httpConn, int responseCode) throws BaseException {
                try {
                    InputStream in = httpConn.getInputStream();
                    String body = BCRSDK.getBody(in);
                    JSONObject json = new JSONObject(body);
                    int code;
                    if ((code = json.optInt("code")) == 0) {
                        JSONArray array = (JSONArray) json.get("data");

                        // Loops over the request's card count, not the response length. A shorter
                        // data array throws a JSONException, which is caught below, so the
                        // remaining entries stay null.
                        for (int i = 0; i < result.length; ++i) {
                            result[i] = new ContactInfo(array.getJSONObject(i));
                        }
                    } else {
                        throw new BaseException(code, json.optString("message"));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
        // The Ope hooks above run inside this call, against the WEBAPI base endpoint.
        BCRSDK.this.operation(api, ope, WEBAPI);
        return result;
    }

    public String DecodeQRYUV(byte[] arrBuffer, int imgWidth, int imgHeight) {
        return BCREngine.DecodeQRYUV(arrBuffer, imgWidth, imgHeight);
    }

    public int DetectImageType(byte[] buffer, int width, int height) {
        return BCREngine.DetectImageType(buffer, width, height);
    }

    /**
     * UTF-8 must be supported on every Java platform, so the raw-string fallback is not reached in
     * practice.
     */
    private String urlencode(String str) {
        try {
            return URLEncoder.encode(str, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return str;
        }
    }

    /**
     * Returns the engine-library URL in slot 0 and the template URL in slot 1, taken from response
     * headers. A slot stays null if its header is missing or if onResponseOk never runs.
     */
    private String[] querySDKUpdate() throws BaseException {
        String platform = "Android " + Build.VERSION.SDK_INT;
        String version = BCREngine.GetVersion();
        // The upper-cased vendor id is appended to a fixed prefix. The version value PV is the
        // only query value that is not URL-encoded.
        String client = "CamCardSDK_AD_" + this.vendorId.toUpperCase();
        String api = "/query_updates2?ID=" + this.urlencode(this.deviceId) + "&PL=" + this.urlencode(platform) + "&PV=" + version + "&P=" + this.urlencode(client) + "&VE=" + this.vendorId;
        final String[] result = new String[2];
        Ope op = new Ope() {
            public void onResponseOk(HttpURLConnection httpConn, int responseCode) throws BaseException {
                String lib = httpConn.getHeaderField("X-IS-LIB-UPDATE-URL");
                String tmpl = httpConn.getHeaderField("X-IS-SDK-TMPLT-UPDATE-URL");
                result[0] = lib;
                result[1] = tmpl;
            }
        };
        this.operation(api, op, UPDATEAPI);
        return result;
    }

    /**
     * Runs at most once per 604800000 ms (7 × 24 × 3600 × 1000, one week). The stored time starts
     * at -1, so the first call always checks. The time is saved after the query succeeds but
     * before the downloads, so a failed query is retried on the next call, while a failed download
     * is not.
     */
    void checkSDKUpdate() {
        final long lastChecktime = this.mInnerUtil.getLongData(KEY_LAST_CHECK_UPDATE_TIME, -1L);
        final long now = System.currentTimeMillis();
        if (now - lastChecktime >= 604800000L) {
            (new Thread(new Runnable() {
                public void run() {
                    try {
                        String[] urls = BCRSDK.this.querySDKUpdate();
                        BCRSDK.this.mInnerUtil.setLongData(KEY_LAST_CHECK_UPDATE_TIME, now);
                        String newlib = null;
                        String tmpFile = null;
                        // Only https URLs are downloaded; any other header value is ignored.
                        if (urls[0] != null && urls[0].startsWith("https://")) {
                            newlib = BCRSDK.this.mTmpDir.getAbsolutePath() + "/libBCREngine.so";
                            FileOutputStream os = new FileOutputStream(new File(newlib));
                            BCRSDK.this.downloadFile(urls[0], os);
                        }

                        if (urls[1] != null && urls[1].startsWith("https://")) {
                            tmpFile = BCRSDK.this.mTmpDir.getAbsolutePath() + "/tmp.dat";
                            FileOutputStream tmpOs = new FileOutputStream(new File(tmpFile));
                            BCRSDK.this.downloadFile(urls[1], tmpOs);
                        }

                        // Fires only when a library was downloaded, and it runs on this worker
                        // thread.
                        if (newlib != null && BCRSDK.this.mOnUpdateCallback != null) {
                            BCRSDK.this.mOnUpdateCallback.onEngineUpdate(newlib, tmpFile);
                        }
                    } catch (BaseException e) {
                        e.printStackTrace();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                }
            })).start();
        }

    }

    /**
     * Copies the response into out in 1 KB chunks. An IO error becomes a BaseException with
     * CODE_ERROR_IO. out is closed inside the hook and again afterwards, so it is closed even when
     * onResponseOk never runs; closing a FileOutputStream twice has no effect.
     */
    private void downloadFile(String url, final OutputStream out) throws BaseException {
        Ope op = new Ope() {
            public void onResponseOk(HttpURLConnection httpConn, int responseCode) throws BaseException {
                try {
                    InputStream in = httpConn.getInputStream();
                    byte[] b = new byte[1024];

                    while (true) {
                        int length = in.read(b);
                        if (length == -1) {
                            in.close();
                            return;
                        }

                        out.write(b, 0, length);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new BaseException(CODE_ERROR_IO, e);
                } finally {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

            }
        };
        try {
            this.operation(url, op, -1);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String encrypt(String x) {
        return toMD516(x + "-tianshu-v1");
    }

    /**
     * Decodes only the bounds, so no pixel memory is allocated. It returns {width, height};
     * Android reports -1 for both when the file cannot be decoded.
     */
    private int[] getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * Returns null without starting a thread for this engine vendor when no region is set. In that
     * case callers skip the join, and onReceivePrecisedResult is never called. Otherwise the
     * callback gets 0 with a ContactInfo for a non-empty VCF body, and -1 with null for an empty
     * body or any exception.
     */
    Thread queryPrecisedResult(final String image, final BCRSDK.ResultCallback callback) {
        if ("HuaWei".equals(BCREngine.GetVendor()) && this.currentRegionCode == REGION_OTHER) {
            return null;
        } else {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    int sc = 0;
                    ContactInfo contactInfo = null;

                    try {
                        String vcf = BCRSDK.this.queryPrecisedResult(image);
                        if (!TextUtils.isEmpty(vcf)) {
                            contactInfo = (new ContactInfo.Builder()).appendVcf(vcf).create();
                        } else {
                            sc = -1;
                        }
                    } catch (BaseException e) {
                        e.printStackTrace();
                        sc = -1;
                    } catch (Exception e) {
                        e.printStackTrace();
                        sc = -1;
                    }

                    if (callback != null) {
                        callback.onReceivePrecisedResult(sc, contactInfo);
                    }
                }
            });
            thread.start();
            return thread;
        }
    }

    /**
     * Returns the raw response body, or null when nothing was read. The 3000 is passed through to
     * BaseAPI.operation.
     */
    private String queryPrecisedResult(String image) throws BaseException {
        String code = System.currentTimeMillis() / 1000L + "";
        // The key is "<seconds>-<hash of seconds>". For example, code "1234567890" gives
        // "1234567890-" followed by encrypt("1234567890"), so the server can check it against the
        // same timestamp.
        String key = code + "-" + this.encrypt(code);
        String client = this.deviceId;
        String app = "CamCardSDK@1.0.10.20161110";
        String vendor = this.vendorId;
        String api = "/BCR_VCF3?account=pelrofen&key=" + this.urlencode(key) + "&client_id=" + this.urlencode(client) + "&client_app=" + this.urlencode(app) + "&vendor_id=" + this.urlencode(vendor) + "&dps=1";
        final String[] result = new String[1];
        Ope op = new Ope() {
            public void onResponseOk(HttpURLConnection httpConn, int responseCode) throws BaseException {
                try {
                    InputStream in = httpConn.getInputStream();
                    String body = BCRSDK.getBody(in);
                    result[0] = body;
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            // The inherited post runs first. The image file is then streamed as the raw POST body
            // in 1 KB chunks. Any failure is rethrown as a PostException with code 0.
            public void post(HttpURLConnection httpConn) throws PostException {
                super.post(httpConn);
                File imageFile = new File(image);
                FileInputStream is = null;

                try {
                    httpConn.setDoOutput(true);
                    httpConn.setRequestMethod("POST");
                    OutputStream os = httpConn.getOutputStream();
                    is = new FileInputStream(imageFile);
                    byte[] b = new byte[1024];

                    int length;
                    while ((length = is.read(b)) != -1) {
                        os.write(b, 0, length);
                    }

                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new PostException(0, e);
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

            }
        };
        this.operation(api, op, BAPI, 3000);
        return result[0];
    }

    /**
     * Reporting reuses the update query as its request; the returned URLs are thrown away and null
     * is returned.
     */
    private String report() throws BaseException {
        this.querySDKUpdate();
        return null;
    }

    /**
     * Returns the eight ints filled in by the engine, or null when the engine returns a negative
     * code.
     */
    public int[] DetectCardEdge(byte[] rgbimage, int width, int height) {
        int[] crRect = new int[8];
        if (BCREngine.DetectCardEdge(rgbimage, width, height, crRect) < 0) {
            return null;
        } else {
            return crRect;
        }
    }

    /**
     * Adapts a plain ResultCallback to ProgressCallback. A null inner callback is allowed, and
     * each hook then returns true.
     */
    static class DefaultProgressCallback implements BCRSDK.ProgressCallback {
        BCRSDK.ResultCallback callback;

        public DefaultProgressCallback(BCRSDK.ResultCallback callback) {
            this.callback = callback;
        }

        /**
         * Always returns 1, whatever the progress value.
         */
        public int onProgress(int progress) {
            return 1;
        }

        public boolean onRecognize(int resultCode, ContactInfo info) {
            return this.callback != null ? this.callback.onRecognize(resultCode, info) : true;
        }

        public boolean onImageProcessed(int resultCode, String filePath) {
            return this.callback != null ? this.callback.onImageProcessed(resultCode, filePath) : true;
        }

        public boolean onReceivePrecisedResult(int resultCode, ContactInfo info) {
            return this.callback != null ? this.callback.onReceivePrecisedResult(resultCode, info) : true;
        }
    }
}
