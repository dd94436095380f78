/*
 * Binds Java to a native card-recognition library, loaded when the class initializes, and exposes
 * its entry points for engine setup, language choice, card recognition from a path, bytes or YUV
 * frames, QR decoding, edge and type detection, and image processing. Recognition results travel
 * in Result objects holding ResultItem entries, whose type is one of the AttrbStyle constants. The
 * two public RecognizeCard wrappers allocate the Result, hand it to native code and store the
 * returned code in it. A single static progress listener, set by SetProgressCallback, is consulted
 * by onBCRProgress.
 */
package com.pelrofen.nativelib;

import android.content.Context;

import com.pelrofen.sdk.BCRSDK;

import java.io.FileDescriptor;
import java.util.Arrays;

public class BCREngine {

    /**
     * Static, so one listener serves every recognition in the process; null means no listener is
     * registered, and onBCRProgress then answers with its default.
     */
    static BCRSDK.ProgressCallback sCallback = null;

    /**
     * 错误代码
     */
    public static final int
    OCR_ERROR_MEMORY_POINTER = -1,
    OCR_ERROR_MEMORY_ALIGHMENT = -2,
    OCR_ERROR_MEMORY_ALLOCATION = -3,
    OCR_LOSE_FOCUS = -4,
    OCR_LIGHT_TOO_WEAK = -5,
    OCR_ERROR_ILLEGAL_POINT_OR_RECT = -6,
    OCR_NOT_RECOGNIZABLE = -7,
    OCR_NO_TEXT_LINE_IN_PAGE = -8,
    OCR_ERROR_INITIALIZE = -9,
    OCR_LANGUAGE_CONFICT = -90,
    OCR_LANGUAGE_NOT_SUPPORTED = -100,
    OCR_ERROR_BADINPUTDATA = -10,
    OCR_CANCELED_BY_USER = -11;

    static {
        // Runs once when the class is first initialized, before any native method here can be
        // called; if the library cannot be found, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("BCREngine");
    }

    /**
     * 语言
     */
    public static final int

            /** 中文（简体） */
    ISLangOpt_Chinese_Simp = 5,
    /** 中文（繁体） */
    ISLangOpt_Chinese_Trad = 6,
    /** 英文 */
    ISLangOpt_English = 11,
    /** 日语 */
    ISLangOpt_Japanese = 22,
    /** 韩语 */
    ISLangOpt_Korean = 23,
    /** 丹麦语 */
    ISLangOpt_Danish = 46,
    /** 荷兰语 */
    ISLangOpt_Dutch = 47,
    /** 芬兰语 */
    ISLangOpt_Finnish = 48,
    /** 法语 */
    ISLangOpt_French = 49,
    /** 德语 */
    ISLangOpt_German = 50,
    /** 意大利语 */
    ISLangOpt_Italian = 52,
    /** 挪威语 */
    ISLangOpt_Norwegian = 53,
    /** 葡萄牙语 */
    ISLangOpt_Portuguese = 54,
    /** 西班牙语 */
    ISLangOpt_Spanish = 55,
    /** 瑞典语 */
    ISLangOpt_Swedish = 56,
    /** 俄语 */
    ISLangOpt_Russia = 59,
    /** 匈牙利语 */
    ISLangOpt_Hungarian = 61;

    /**
     * analytics has an empty body, so the value returned here is exactly the native
     * InitEngineByPath return code, with the Context and every string passed through unchanged.
     */
    public static int InitEngine(Context context, String name, String authSrc, String targetPath, String dataDir, String checkSum) {
        analytics(context);
        return InitEngineByPath(context, name, authSrc, targetPath, dataDir, checkSum);
    }

    private static native int InitEngineByPath(Context context, String name, String authSrc, String targetPath, String dataDir, String checkSum);

    private static native int InitEngineByFD(FileDescriptor pkg, long offset, long size);

    /**
     * 设置OCR识别语言
     *
     * @param languages 语言代码的数组，详见 ISLangOpt
     */
    public native static int SetLanguage(int[] languages);

    public native static void ReleaseEngine();

    public native static String GetVersion();

    /**
     * 获取厂商ID
     *
     * @return 厂商ID
     */
    public native static String GetVendor();

    /**
     * 查询结果的结构体
     */
    public static class Result {
        public int result;        //>0 解析到的项数，<0错误代码
        public int rotateAngle;
        public byte[] feature;
        public ResultItem[] items;

        public int getResultCode() {
            return result;
        }

        public ResultItem[] getContactInfo() {
            return items;
        }

        public int getRotateAngle() {
            return rotateAngle;
        }

        @Override
        public String toString() {
            // items is printed with Arrays.toString, so a Result that native code never filled
            // shows items=null rather than throwing.
            return "Result [rotateAngle=" + rotateAngle + ", items=\n" + Arrays.toString(items) + ", result=" + result + "]";
        }


    }

    /**
     * 查询结果每一项的结构体
     *
     */
    public static class ResultItem {
        public int AttrbStyle;//返回的信息类型
        public String Content;//对应类型的信息
        public String[] extraData;

        public ResultItem() {

        }

        @Override
        public String toString() {
            // extraData is left out of this text, so two items that differ only in extraData print
            // identically.
            return "ResultItem [AttrbStyle=" + AttrbStyle + ", Content=" + Content + "]\n";
        }

        public String getContent() {
            return Content;
        }

        public int getType() {
            return AttrbStyle;
        }
    }

    /**
     * 查询属性类型
     *
     */
    public static final int
    /**空类型*/
    AttrbStyle_NONE = 0,
    /**姓名*/
    AttrbStyle_NAME = 1,
    /**名*/
    AttrbStyle_FIRST_NAME = 2,
    /**姓*/
    AttrbStyle_LAST_NAME = 3,
    /**工作电话*/
    AttrbStyle_WORKTEL = 4,
    /**家庭电话*/
    AttrbStyle_HOMETEL = 5,
    /**传真*/
    AttrbStyle_FAX = 6,
    /**手机*/
    AttrbStyle_MOBILE = 7,
    /**邮箱*/
    AttrbStyle_EMAIL = 8,
    /**网址*/
    AttrbStyle_WEB = 9,
    /**职务*/
    AttrbStyle_JOBTITLE = 10,
    /**所属公司*/
    AttrbStyle_COMPANY = 11,
    /**联系地址*/
    AttrbStyle_ADDRESS = 12,
    /**邮政编码*/
    AttrbStyle_POSTCODE = 13,
    /**备注*/
    AttrbStyle_NOTE = 14,
    /**即时通信信息*/
    AttrbStyle_IM = 15,
    /**SNS*/
    AttrbStyle_SNS = 16,
    /**部门*/
    AttrbStyle_DEPARTMENT = 17,
    /**别名，其他名字*/
    AttrbStyle_OTHERNAME = 18,
    /**法人代码*/
    AttrbStyle_COMPANY_REGISTER_CODE = 19;


    /**
     * 根据指定路径的名片图像进行文字识别
     *
     * @param imageFile        图像路径
     * @param result           填充识别结果的对象
     * @param recognizeWithNet 是否开启联网识别（1/0）
     * @return 结果代码
     */
    private native static int RecognizeCard(String imageFile, Result result, int recognizeWithNet);

    private native static int RecognizeCardData(byte[] clipped, Result rt, int recognizeWithNet);

    /**
     * Unlike the RecognizeCard wrappers, no Java code stores this return value into rt.result, so
     * the caller must keep the returned code itself and must supply a non-null Result to be
     * filled.
     */
    public native static int RecognizeCardYUV(byte[] yuvData, int width, int height, Result rt);

    public native static String DecodeQRYUV(byte[] yuvData, int width, int height);

    /**
     * Returns the registered listener's value, or 1 when none is set; the int is handed back to
     * the caller unchanged.
     */
    public static int onBCRProgress(int progress){
        if (sCallback != null) {
            return sCallback.onProgress(progress);
        }
        return 1;
    }

    /**
     * Replaces any earlier listener; passing null clears it, so later onBCRProgress calls fall
     * back to returning 1.
     */
    public static void SetProgressCallback(BCRSDK.ProgressCallback callback){
        sCallback = callback;
    }

    /**
     * A fresh Result is filled by native code and its result field is then overwritten with the
     * returned code; networked recognition is always requested (1). Example: a return of 5 leaves
     * result == 5, while a return of -8 (OCR_NO_TEXT_LINE_IN_PAGE) marks an error.
     */
    public static Result RecognizeCard(String clipped) {
        Result result = new Result();
        result.result = RecognizeCard(clipped, result, 1);
        return result;
    }

    /**
     * Works the same way as the path overload but passes the byte array to RecognizeCardData; the
     * two overloads differ only in their input type.
     */
    public static Result RecognizeCard(byte[] clipped) {
        Result result = new Result();
        result.result = RecognizeCardData(clipped, result, 1);
        return result;
    }

    public native static int DetectImageType(byte[] yuvData, int width, int height);

    public native static int DetectCardEdge(byte[] yuvData, int width, int height, int[] edge);


    /**
     * 将图片用于OCR识别前期处理之用
     *
     * @param jpegfile 图片文件
     * @param outfile  处理结果
     * @return 处理是否成功
     */
    public native static int ImageProcess(String jpegfile, String outfile);


    /**
     * 缩放图片
     *
     * @param out_file_name     输出文件名
     * @param img_width         图像宽度
     * @param angle             有效图像旋转角
     * @param quality           图像质量(1, 100), 100最好
     * @param target_file_path  输出文件路径
     * @return                  结果代码
     */
    public native static int ScaleImage(String out_file_name, int img_width,float angle, int quality, String target_file_path);

    /**
     * 生成token
     *
     * @param appKey 应用的key值
     * @return token
     */
    public native static String GenToken(String appKey);

    static void analytics(Context context) {
    }
}
