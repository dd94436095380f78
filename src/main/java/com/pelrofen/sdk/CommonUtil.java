/*
 * Support helpers for the SDK. A diagnostic report is assembled from the app package name, the MD5
 * of its signing certificate, the key and the static webLoginfo and code values, then written to a
 * text file on external storage. Several methods pull fields out of the dash-separated key string:
 * an expiry number, a letter-rotated vendor id and a one-digit report type. reportCheck uses the
 * report type to decide whether to send a usage request on a background thread. A device id is
 * resolved once and cached in the caller's SharedPreferences, and the remaining methods format
 * times, delete file trees, check for a navigation bar and translate init codes.
 */
package com.pelrofen.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.pelrofen.sdk.inner.AppkeySDK;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CommonUtil {

    /**
     * Resolved once, when the class loads, from the external storage root; the folder itself is
     * created lazily by writeEror_to_txt.
     */
    public static final String DIR_LOG_RESULT = Environment.getExternalStorageDirectory()+"/PelrofenLog/";
    /**
     * Read by getPkgSigKeyLog; while it is empty, the web response line is left out of the report.
     */
    public static String webLoginfo = "";
    /**
     * -100 marks "not set": getPkgSigKeyLog adds the init code and its message only when code
     * holds any other value.
     */
    public static int code = -100;

    /**
     * Creates the folder and the file when they are missing, then opens the writer with
     * append=false, so each call replaces the file's contents with one timestamped line. A failed
     * write is only printed, but a failure in createNewFile or close propagates as IOException.
     */
    public static void writeEror_to_txt(String error)throws IOException {
    	File directory = new File(DIR_LOG_RESULT);  
		if(!directory.exists()){
            directory.mkdirs();  
		}
    	
    	File file = new File(DIR_LOG_RESULT + "PelrofenLog"+".txt");
    	if(!file.exists()){
    		file.createNewFile();
    	}
    	error= "时间:"+get_nowDate()+"---error:"+error;
        FileWriter fw = null;  
        try {
            fw = new FileWriter(file, false);
            fw.write(error+"\r\n");
        } catch (IOException e) {  
            e.printStackTrace();  
        } finally {  
            if (fw != null) {  
                fw.close();  
            }  
        }  
    }  
    
    /**
     * Calendar months are zero-based, hence the +1; fields are not zero-padded, so month 3 and day
     * 9 give the suffix -3-9.
     */
    public static String get_nowDate(){ 	
    	Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
    	
		int month = calendar.get(Calendar.MONTH) + 1;
    	int day = calendar.get(Calendar.DAY_OF_MONTH);
    	     	
    	return year + "-" + month + "-" + day;
    }
	/**
	 * The key must be non-null because its length is read. When it has at least 26 characters, an
	 * expiry line is added; the built text is written to the log file with IO errors ignored, and
	 * the same text is returned.
	 */
	public static String getPkgSigKeyLog(Context context, String key) {
		StringBuffer sb = new StringBuffer();
		String Pkg = context.getPackageName();
		String Sig = getSignature(context, Pkg);
		sb.append("请将下面日志发送给示例公司技术支持：");
		sb.append(Pkg == null ? ""
				: "Pkg:" + Pkg + "\n");
		sb.append(Sig == null ? "" : "Sig:" + Sig + "\n");
		sb.append("Appkey:" + key + "\n");
		if(key.length()>=26){
			String strDate = AppkeySDK.getExpireDate(key);
			sb.append("ExpireDate:" + strDate+ "\n");
		}
		if(!TextUtils.isEmpty(webLoginfo))
		{
			sb.append("web response:" + webLoginfo + "\n");
		}
		if(code != -100)
		{
			sb.append("init code:" + code + "\n");
			sb.append("init msg:" + commentMsg(code) + "\n");
		}
		try {
			writeEror_to_txt(sb.toString());
		} catch (IOException e) {
		}
		return sb.toString();
	}
	/**
	 * Only the first signature is hashed; null is returned when there are none or when any lookup
	 * fails, and getPkgSigKeyLog then omits the Sig line.
	 */
	private static String getSignature(Context context, String pkgName) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					pkgName, PackageManager.GET_SIGNATURES);
			Signature[] signatures = info.signatures;

			if (0 == signatures.length) {
				return null;
			}

			Signature sig = signatures[0];
			return stringMD5(sig.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null if an MD5 digest cannot be created.
	 */
	private static String stringMD5(byte[] source) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(source);

			byte[] result = md5.digest();
			return byteArrayToHex(result);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Each byte becomes two upper-case hex digits, high nibble first; the & 0xF masks drop sign
	 * extension, so -1 gives (-1 >> 4) & 0xF = 15 and prints "FF", while 0x3C prints "3C".
	 */
	private static String byteArrayToHex(byte[] data) {
		char[] out = new char[2];
		char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		StringBuilder sb = new StringBuilder();
		for (byte aData : data) {
			out[1] = DIGITS[aData & 0xF];
			out[0] = DIGITS[(aData >> 4) & 0xF];
			sb.append(out);
		}

		return sb.toString();
	}

	static final String VERSION_2 = "1.0.6";

	static final String sSdkName = "CCRSDK";
	static String sVendorId = "PelroFen";
	static final long TIME_TO_REPORT = 1474200000000l;
	static final String KEY_DEVICEID = "DEVICEID";
	
	
	/**
	 * These are the accepted values of reportCheck's type argument, but only 1 and 2 have a case
	 * there; 0 and 3 send nothing.
	 */
	static final int TYPE_NO_REPORT = 0;
	static final int TYPE_REPORT_EVERY_TIME = 1;
	static final int TYPE_REPORT_AFTER_YEAR = 2;
	static final int TYPE_REPORT_EVERY_WEEK = 3;

	/**
	 * Type 1 sends a report immediately, and type 2 sends one only after the stored first-run time
	 * is more than a year old; any other value, including TYPE_REPORT_EVERY_WEEK, does nothing.
	 */
	public static void reportCheck(Context context, int type, String clientId, SharedPreferences pref) {
		switch (type) {
		case TYPE_REPORT_EVERY_TIME:
			sendReport(clientId);
			break;
		case TYPE_REPORT_AFTER_YEAR:
			reportLogAfterYear(context, pref, clientId);
			break;
		}
	}
	
	/**
	 * Runs report on a new thread so the network request does not block the caller; any exception
	 * is printed and the thread ends.
	 */
	public static void sendReport(final String sClientId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					report(sClientId);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * The first call stores the current time under a fixed preference key and sends nothing,
	 * because the one-year test then fails. The 365L keeps the product in long arithmetic:
	 * 31,536,000,000 ms would overflow int.
	 */
	public static void reportLogAfterYear(Context context, SharedPreferences sp, final String sClientId) {
		long startTime = sp.getLong("PELROFEN-SDK-INSTALL-TIME", -1);
		if(startTime==-1){
			 startTime = System.currentTimeMillis();
			 sp.edit().putLong("PELROFEN-SDK-INSTALL-TIME", startTime).commit();
		}

		// one year after the first recorded install time
		if(System.currentTimeMillis() > startTime + 365L * 24 * 60 * 60 * 1000){
			sendReport(sClientId);				
		}
	}

	/**
	 * Makes a GET request with 3-second timeouts and reads only the status code; every error is
	 * printed and the method returns null in all cases.
	 */
	public static String report(String sClientId) {
		HttpURLConnection mHttpURLConnection = null;
		try {
			String sPV = "Android" + Build.VERSION.RELEASE;
			String sModel = Build.MODEL;
			
			Locale locale = Locale.getDefault();
			String sLanguage = locale.toString().toLowerCase();
			// The locale text is lower-cased and cut to at most 5 characters, so zh_CN becomes
			// zh_cn and a longer zh_CN_#Hans also becomes zh_cn.
			sLanguage = sLanguage.subSequence(0, sLanguage.length() > 5 ? 5 : sLanguage.length()).toString();
			StringBuilder queryBuilder = new StringBuilder(
					"https://download.vendor.example/app/query_updates2?");
			// Only the client id, platform and model are URL-encoded; the version, SDK name,
			// vendor, country and language are appended as they are.
			queryBuilder.append("ID=" + urlencode(sClientId));
			queryBuilder.append("&PL=" + urlencode(sPV));
			queryBuilder.append("&PV=" + VERSION_2);
			queryBuilder.append("&P=" + sSdkName);
			queryBuilder.append("&VE=" + sVendorId);
			queryBuilder.append("&M=" + urlencode(sModel));
			queryBuilder.append("&L=" + locale.getCountry());
			queryBuilder.append("&LANG=" + sLanguage);
			String sReport = queryBuilder.toString();
			URL url = new URL(sReport);
			mHttpURLConnection = (HttpURLConnection) url.openConnection();
			mHttpURLConnection.setConnectTimeout(3000);
			mHttpURLConnection.setReadTimeout(3000);
			// Calling getResponseCode sends the request; the response body is never read.
			int nStateCode = mHttpURLConnection.getResponseCode();
			Log.d("report info: ", sReport + "");
			Log.d("report code", nStateCode + "");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mHttpURLConnection != null) {
				mHttpURLConnection.disconnect();
			}
		}

		return null;
	}
	
	/**
	 * Returns the raw string if UTF-8 is reported as unsupported.
	 */
	public static String urlencode(String str) {
		try {
			return URLEncoder.encode(str, "utf-8");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		return str;
	}


	/**
	 * Tries, in order: the cached preference value, the telephony device id, the ro.serialno
	 * system property read by reflection, the secure Android ID, and finally the current
	 * millisecond time. Whichever value is chosen is cached, so later calls return it without
	 * probing again.
	 */
	public static String getDeviceId(Context context, SharedPreferences sp) {
		String id = sp.getString(KEY_DEVICEID, null);
		if (id != null) {
			return id;
		}

		String deviceId = null;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try{
			deviceId = telephonyManager.getDeviceId();
		}catch (Exception ex) {}

		// A telephony id containing more than ten '0' characters is treated as unusable, as are
		// null and empty ids.
		if (TextUtils.isEmpty(deviceId) || isZeros(deviceId)) {
			try{
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				// Passing a Class object as the receiver works because get is static, and
				// Method.invoke ignores the receiver for static methods.
				deviceId = (String) (get.invoke(c, "ro.serialno"));
			}catch (Exception ex) {}
		}
		
		if(TextUtils.isEmpty(deviceId)) {
			try{
				deviceId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
			}catch (Exception ex) {}
		}

		if (TextUtils.isEmpty(deviceId)) {
			deviceId = String.valueOf(System.currentTimeMillis());
		}
		sp.edit().putString(CommonUtil.KEY_DEVICEID, deviceId).commit();
		return deviceId;
	}
	
	/**
	 * Counts zeros anywhere in the string, not only leading ones: a 15-digit id with eleven zeros
	 * gives true, one with ten zeros gives false, and null gives true.
	 */
	public static boolean isZeros(String deviceId) {
		if (deviceId == null) return true;
		int cnt = 0;
		for (char c : deviceId.toCharArray()) {
			if (c == '0') cnt++;
		}
		if (cnt > 10) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reads five characters as hex and adds 20000000: the characters ending one before the last
	 * '-', or positions 20 to 24 when there is no '-' past index 0. Example: "186A0" is 100000,
	 * giving 20100000, which is below 20150000 and so returns null; non-hex text returns "error".
	 */
	public static String getExpireDate(String key) {
		int i = key.lastIndexOf('-');
		try {
			String strDate = null;
			if (i > 0) {
				strDate = key.substring(i - 6, i - 1);
			} else {
				strDate = key.substring(20, 25);
			}

			int nDays = Integer.parseInt(strDate, 16) + 20000000;

			if (nDays < 20150000) {
				return null;
			}

			return String.valueOf(nDays);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return "error";
	}
	/**
	 * Takes everything after the last '-' and rotates each ASCII letter by 13 places with convert;
	 * returns null when the key has no '-' past index 0.
	 */
	public static String getVenodrId(String key) {
		int i = key.lastIndexOf('-');
		if (i > 0) {
			try {
				String strVender = key.substring(i + 1);
				char[] charvender = new char[strVender.length()];
				for (int j = 0; j < charvender.length; j++) {
					charvender[j] = convert(strVender.charAt(j));
				}
				return new String(charvender);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}
	
	/**
	 * Wraps past the end of the alphabet: 'p' + 13 = 125 is beyond 'z' (122), giving 'a' + 2 =
	 * 'c'. Non-letters pass through unchanged, and applying the method twice restores the input.
	 */
	static char convert(char c) {
		if (c >= 'a' && c <= 'z') {
			c += 13;
			if (c > 'z') {
				c = (char) ('a' + c - 'z' - 1);
			}
		} else if (c >= 'A' && c <= 'Z') {
			c += 13;
			if (c > 'Z') {
				c = (char) ('A' + c - 'Z' - 1);
			}
		}

		return c;
	}
	
	/**
	 * Reads one decimal digit: the character just before the last '-', or the final character when
	 * there is no '-' past index 0. A non-digit gives -1; for example, "...2-abc" yields 2, which
	 * is TYPE_REPORT_AFTER_YEAR.
	 */
	public static int getReportType(String key) {
		try {
			int i = key.lastIndexOf('-');
			if (i > 0) {
				return Integer.parseInt(key.substring(i - 1, i));
			}
			return Integer.parseInt(key.substring(key.length() - 1,
					key.length()));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * 将时间戳转为字符串
	 */
	public static String stampToDate(String s){
        // s must be a decimal count of milliseconds since the epoch, or NumberFormatException is
        // thrown; the output uses the default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(new Date(Long.parseLong(s)));
    }
	
	/** 
     * 删除文件或目录及其全部内容
     */ 
    public static void deleteAll(File file){
    	if(file==null)return;
    	// A path that is neither a file nor a listable directory, such as one that does not exist,
    	// is left untouched.
    	if(!file.isFile() && file.list()==null)return;

        if(file.isFile() || file.list().length==0){  
            file.delete();  
        }else{
            // Children are removed depth-first before the directory itself, because File.delete
            // fails on a directory that is not empty.
            File[] files = file.listFiles();  
            for(int i=0;i<files.length;i++){  
                deleteAll(files[i]);
                files[i].delete();
            } 
            if(file.exists())
                file.delete();
        }  
    }
    
    public static boolean checkDeviceHasNavigationBar(Context context)
    {		
	    // Assumes a navigation bar unless the device has a permanent menu key or a back key.
	    boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
	    boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
	    if(hasMenuKey || hasBackKey){
	    	return false;
		}else
			return true;
    }

	/**
	 * Some texts are shared between a positive and a negative code (101 and -2, 102 and -1, 103
	 * and -3). An unlisted code returns null, which getPkgSigKeyLog prints as "null".
	 */
	public static String commentMsg(int ncode) {
		String strRet = null;
		switch (ncode) {
		case 0:
			strRet = "初始化成功";
			break;
		case 101:
		case -2:
			strRet = "包名有误";
			break;
		case 102:
		case -1:
			strRet = "AppKEY错误";
			break;
		case 103:
		case -3:
			strRet = "超过时间限制";
			break;
		case 104:
			strRet = "达到设备限制";
			break;
		case 201:
			strRet = "签名有误";
			break;
		case 202:
			strRet = "其他错误";
			break;
		case 203:
			strRet = "服务器错误";
			break;
		case 204:
			strRet = "网络错误";
			break;
		case 205:
			strRet = "包名/签名错误";
			break;
		default:
			break;
		}
		return strRet;
	}
}
