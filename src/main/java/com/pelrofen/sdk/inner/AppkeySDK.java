/*
 * Checks an app key before the native recognition engine is used, and reports usage.
 * initIDCardScan picks one of two paths from where the key's last hyphen falls. On the engine
 * path, BCREngine.InitEngine runs first; it may be followed by an update report and a check of
 * auth JSON cached in SharedPreferences, which is refreshed from the auth server by POST when
 * missing or past its deadline. On the open-API path, cached or freshly fetched auth JSON is
 * validated, then the engine is started with the secret it returns. Device id, cached auth
 * responses and install time share one preferences file, and getDeviceId needs mStorage, which
 * initIDCardScan sets first.
 */
package com.pelrofen.sdk.inner;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.sdk.CommonUtil;
import com.pelrofen.sdk.StringEncrypt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Per-instance auth state (package, signature hash, key, secret) is filled by initIDCardScan; only
 * sVendorId is static and so shared by every instance.
 */
public class AppkeySDK {
	private static final String TAG = "SDK";
	/**
	 * return code: success
	 */
	public static final int AUTH_SUCCESS = 0;
	/** error code: packagename is wrong */
	public static final int ERROR_PACKAGENAME = 101;
	/** error code: error appkey */
	public static final int ERROR_APP_KEY = 102;
	/** error code: auth expired, update appkey */
	public static final int ERROR_EXPIRED = 103;
	/** error code: running out max active number */
	public static final int ERROR_DEVICE_NUM_LIMITED = 104;
	/** error code: error packagename or signature */
	public static final int ERROR_SIGNATURE = 201;
	/** error code: app error */
	public static final int ERROR_APP = 205;
	/**
	 * Inner error: JSON parse exception, etc
	 */
	
	public static final int ERROR_INNER = 202;
	/** Server error: non-OK HTTP response */
	public static final int SERVER_ERROR = 203;
	/**
	 * Internet error, check network connection
	 */
	public static final int INTERNET_ERROR = 204;
	private final String PREFERENCE_NAME = "IDCardScanSDK";
	/**
	 * Set true once the engine path's engine init succeeds or the open-API check succeeds.
	 */
	protected boolean mCheckAvaiable = false;

	private final String KEY_DEVICEID = "DEVICEID";

	private final String KEY_AUTHINFO = "AUTHINFO";

	String pkg;
	String signature;
	String appKey;
	/**
	 * Overwritten by every parsed auth JSON, even an error reply; on the open-API path it becomes
	 * the engine key.
	 */
	private String mSecret = "";
	SharedPreferences mStorage;
	static String sVendorId = "PelroFen";
	final int TYPE_NO_REPORT = 0;
	final int TYPE_REPORT_EVERY_TIME = 1;
	final int TYPE_REPORT_AFTER_YEAR = 2;
	final int TYPE_REPORT_EVERY_WEEK = 3;
	/**
	 * Holds 0 to 3 from getReportType, or -1 when the key has no digit in that spot; -1 sends no
	 * report but still enables localCheck.
	 */
	int type_of_report = TYPE_NO_REPORT;
	final String sSdkName = "IDCardSDK";
	public static final String VERSION_2 = "1.0.10.20170505";
	String sClientId;
	private String aesKeyValueString = "4545312";

	public String getSDKVersion() {
		return "PelroFen_Android_IDCardPreviewReco_SDK_pro_v4.12.0.20170712";
	}

	/**
	 * Returns AUTH_SUCCESS, an error constant, or an unmapped engine code or HTTP status passed
	 * through by the helpers.
	 */
	public int initIDCardScan(Context context, String appKey,
			String recogDataPath, String configDataPath, String cardPath) {
		this.appKey = appKey;
		// A null key is rejected before any storage or package access.
		if (this.appKey == null) {
			return ERROR_APP_KEY;
		}

		// Must precede getDeviceId, which reads mStorage and would throw NullPointerException on
		// null.
		mStorage = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);

		pkg = context.getPackageName();

		// Uppercase MD5 hex of the first signing certificate, or null on failure.
		signature = getSignature(context, pkg);

		int code;

		debug(" pkg " + pkg + " " + signature);

		sClientId = getDeviceId(context);

		int index;

		// Takes the engine path when the last hyphen is at index 0 and the key has at least 26
		// characters, or when it is at index 26 or later. A 30-character key with its last hyphen
		// at 27 goes to the engine; any key without a hyphen (index -1) takes the open-API path.
		if ((index = this.appKey.lastIndexOf("-")) == 0
				&& this.appKey.length() >= 26 || index >= 26) {
			code = initEngine(context, this.appKey, recogDataPath, configDataPath,
					cardPath, sClientId);
			if (code == AUTH_SUCCESS) {
				type_of_report = getReportType(this.appKey);
	            String sVendor = getVenodrId(this.appKey);

	            // Null when the key has no hyphen after index 0, so the previous static vendor id
	            // stays.
	            if (sVendor != null) {
	            	sVendorId = sVendor;
	            }
				reportCheck(context, type_of_report);
				if (type_of_report != TYPE_NO_REPORT) {
					// Replaces the engine result; with nothing cached this is AUTH_SUCCESS while a
					// POST runs in the background.
					code = localCheck(context, signature, mStorage);
				}

				// Reached whenever the engine succeeded, whatever localCheck returned.
				mCheckAvaiable = true;
			}
		} else {
			code = openApiCheck(context, this.appKey);
			if (code == AUTH_SUCCESS) {
				mCheckAvaiable = true;
				// Keyed with the secret authCheckApi stored in mSecret; its return value does not
				// change code.
				initEngine(context, mSecret, recogDataPath, configDataPath,
						cardPath, sClientId);
			}
		}
		// Publishes the final code in the shared static CommonUtil.code.
		CommonUtil.code = code;
		Log.d("intsiglog:",CommonUtil.getPkgSigKeyLog(context, appKey));
		return code;
	}

	/**
	 * keys shorter than 26 characters are open API keys
	 * 
	 * @param appID
	 * @return
	 */
	private boolean isOpenApiKey(String appID) {
		if (appID.length() < 26)
			return true;
		return false;
	}

	/**
	 * The thread's result is discarded, but authAndPostData still caches the response.
	 */
	private void authAndPostDataInBackground(final Context context,
			final String pkg, final String appKey, final String signature,
			final SharedPreferences storage) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				authAndPostData(context, pkg, appKey, signature, storage);
			}
		}).start();
	}

	private int initEngine(Context context, String appKey,
			String recogDataPath, String configDataPath, String cardPath,
			String sClientId) {
		// Zero means success; -1, -2 and -3 are mapped below and any other value passes through
		// unchanged.
		int code = BCREngine.InitEngine(context, recogDataPath, configDataPath,
				cardPath, sClientId, appKey);
		if (code == -1) {
			code = ERROR_APP_KEY;
		} else if (code == -2) {
			code = ERROR_APP;
		} else if (code == -3) {
			code = ERROR_EXPIRED;
		}
		return code;
	}

	private String getSignature(Context context, String pkg) {
		try {
			PackageManager pm = context.getPackageManager();
			// Any exception, such as an unknown package name, falls to the catch and yields null.
			PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);

			Signature[] signs = pi.signatures;
			if (signs.length == 0) {
				return null;
			} else {
				
				return stringMD5(signs[0].toByteArray());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns null if the MD5 digest is unavailable.
	 */
	private String stringMD5(byte[] byteStr) {
		String result = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(byteStr);
			result = byteArrayToHex(md.digest());
		} catch (Exception e) {

		}

		return result;
	}

	private String byteArrayToHex(byte[] ba) {
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		StringBuilder sb = new StringBuilder();
		for (byte b : ba) {
			// Masking after the shift drops sign extension: byte 0xA7 (-89) >> 4 is -6, & 0x0f
			// gives 10, so 'A'; then 0xA7 & 0x0f gives 7. Each byte becomes two characters, so a
			// 16-byte digest becomes 32.
			sb.append(hexDigits[(b >> 4) & 0x0f]);
			sb.append(hexDigits[b & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * With cached auth, its check result is returned; with none, a background fetch starts and
	 * success is returned without waiting for the network.
	 */
	private int localCheck(Context context, String signature,
			SharedPreferences storage) {
		String auth = storage.getString(KEY_AUTHINFO, null);
		if (!TextUtils.isEmpty(auth)) {
			int code = authCheck(auth, signature, context, pkg, appKey, false);
			return code;
		} else {
			authAndPostDataInBackground(context, pkg, appKey, signature, mStorage);
		}

		return AUTH_SUCCESS;
	}

	/**
	 * With readServer true, fresh server JSON is judged: a non-zero error is returned as is,
	 * otherwise the signature must match the secret unless the secret is empty. With readServer
	 * false, cached JSON is judged: ERROR_EXPIRED forces a blocking re-fetch whose result is
	 * returned; any other state returns success, starting a background re-fetch once deadLine has
	 * passed. Unparseable JSON gives ERROR_INNER.
	 */
	private int authCheck(String auth, String signature, Context context,
			String pkg, String appKey, boolean readServer) {
		try {
			JSONObject json = new JSONObject(auth);
			int error = json.optInt("error");

			String secret = json.optString("secret");
			long deadLine = json.optLong("deadLine");
			mSecret = secret;
			if (readServer) {
				if (error == AUTH_SUCCESS) {
					// Removing colons and uppercasing lets a colon-separated hex fingerprint match
					// byteArrayToHex output.
					if (!TextUtils.isEmpty(secret)
							&& !TextUtils.equals(signature, secret.replace(":",
									"").toUpperCase()))
						return ERROR_SIGNATURE;
					else
						return AUTH_SUCCESS;
				} else {
					return error;
				}
			} else {
				if (error == ERROR_EXPIRED) {
					 return authAndPostData(context, pkg, appKey, signature,mStorage);
				} else {
					// deadLine is in seconds, so the millisecond clock is divided by 1000.
					long now = System.currentTimeMillis() / 1000;
					stampToDate(deadLine * 1000 + "");
					if (now > deadLine) {
						 authAndPostDataInBackground(context, pkg, appKey,
						 signature, mStorage);
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			return ERROR_INNER;
		}

		return AUTH_SUCCESS;
	}

	/**
	 * The body is three newline-separated key:value lines, with key and package repeated in the
	 * query. A non-200 status is returned as is (for example 500), while the open-API version
	 * returns SERVER_ERROR; any exception gives INTERNET_ERROR.
	 */
	private int authAndPostData(Context context, String pkg, String appKey,
			String signature, SharedPreferences storage) {
		HttpURLConnection connection = null;
		try {
			String deviceId = getDeviceId(context);
			String s = "app_id:" + pkg + "\n" + "device_id:" + deviceId + "\n"
					+ "app_key:" + appKey;
			String host = "https://bcrs.sdkvendor.example";
			String url = host + "/bcr/BCRSDK_Update_Usage_2?app_key=" + appKey
					+ "&app_id=" + pkg;
			// Request, status, body and errors are appended to the static CommonUtil.webLoginfo,
			// which grows on every call.
			CommonUtil.webLoginfo += s + "\n" + url;
			URL url1 = new URL(url);
			connection = (HttpURLConnection) url1.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			OutputStream os = connection.getOutputStream();
			os.write(s.getBytes());
			int code = connection.getResponseCode();
			CommonUtil.webLoginfo += ("\n" + code + "\n");
			if (code == HttpURLConnection.HTTP_OK) {
				InputStream in = connection.getInputStream();
				String content = readContent(in);
				CommonUtil.webLoginfo += (content + "\n");
				// The reply is cached before it is checked, so an error reply also becomes the
				// stored auth that localCheck reads later.
				saveAuthInfo(content, storage);

				int result = authCheck(content, signature, context, pkg, appKey,
						true);

				return result;

			} else {
				return code;
			}

		} catch (UnknownHostException e) {
			CommonUtil.webLoginfo += (e.getMessage() + "\n");
			return INTERNET_ERROR;
		} catch (Exception e) {
			CommonUtil.webLoginfo += (e.getMessage() + "\n");
			e.printStackTrace();
			return INTERNET_ERROR;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

	}

	/**
	 * True for null or for more than 10 '0' characters anywhere: 15 zeros gives true, "1234567890"
	 * (one zero) gives false.
	 */
	private boolean isZeros(final String deviceId) {
		if (deviceId == null) {
			return true;
		}
		int count = 0;
		for (char c : deviceId.toCharArray()) {
			if (c == '0') {
				count++;
			}
		}
		if (count > 10) {
			return true;
		}
		return false;
	}

	/**
	 * Read Content of input stream
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 */
	private String readContent(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String temp = null;
		StringBuffer data = new StringBuffer();
		// Each line is re-terminated with "\n", so non-empty output always ends in a newline.
		while ((temp = reader.readLine()) != null) {
			data.append(temp + "\n");
		}
		return data.toString();

	}

	private void saveAuthInfo(String content, SharedPreferences storage) {
		// commit writes synchronously; its success flag is ignored.
		storage.edit().putString(KEY_AUTHINFO, content).commit();
	}

	/**
	 * Does nothing, so the text callers build for it is discarded.
	 */
	private void debug(final String s) {
	}

	/**
	 * 上报
	 * 
	 * @param context
	 * @param type
	 */
	void reportCheck(Context context, int type) {
		// Only types 1 and 2 send anything; 0, 3 and -1 fall to default.
		switch (type) {
		case TYPE_REPORT_EVERY_TIME:
			sendReport();
			break;
		case TYPE_REPORT_AFTER_YEAR:
			reportLogAfterYear(context);
			break;
		default:
			break;
		}

	}

	/**
	 * send report message on a background thread
	 */
	void sendReport() {
		// Exceptions from report are only printed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					report();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}).start();
	}

	/**
	 * The first call records install time in ms. Once now passes that plus 365 days
	 * (31,536,000,000 ms), every later call sends a report, since the stored time never changes.
	 */
	void reportLogAfterYear(Context context) {
		long deadline;
		long lastInstallTime = mStorage.getLong("PELROFEN-SDK-INSTALL-TIME", -1);
		if (lastInstallTime == -1) {
			lastInstallTime = System.currentTimeMillis();
			mStorage.edit().putLong("PELROFEN-SDK-INSTALL-TIME", lastInstallTime)
					.commit();
		}

		long now = System.currentTimeMillis();
		deadline = lastInstallTime + 60L * 60 * 24 * 365 * 1000; // one year;

		if (now > deadline) {
			sendReport();
		}
	}

	/**
	 * A GET whose getResponseCode call only forces the request; the body is never read and the
	 * method always returns null.
	 */
	private String report() {
		HttpURLConnection conn = null;
		try
		{
			String clientId = sClientId;
			
			String vendorId = AppkeySDK.sVendorId;

			String local = Locale.getDefault().getCountry();
			
			String productVersion = VERSION_2;

			String productName = this.sSdkName;

			String platform = "Android" + Build.VERSION.RELEASE;

			String systemVersion = Build.MODEL;

			Locale locale = Locale.getDefault();
			String lang = locale.toString().toLowerCase();
			// The locale text is lowercased and cut to 5 characters: "en_US" becomes "en_us", and
			// "en_US_POSIX" also becomes "en_us".
			lang = (String) lang.subSequence(0,
					(lang.length() > 5) ? 5 : lang.length());

			// Only clientId, platform and model go through urlencode; the other values are
			// inserted raw.
			String url = "https://download.sdkvendor.example/app/query_updates2?ID=" + urlencode(clientId) + "&PL="
				+ urlencode(platform) + "&PV=" + productVersion + "&P=" + productName + "&VE=" + vendorId
				+ "&M=" + urlencode(systemVersion) + "&L=" + local + "&LANG=" + lang;

			URL url1 = new URL(url);
			
			conn = (HttpURLConnection) url1.openConnection();
			
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			
			conn.getResponseCode();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (conn != null) {
				conn.disconnect();
			}
		}

		return null;
	}

	private String urlencode(String content) {
		String ret = null;
		try {
			ret = URLEncoder.encode(content, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Falls back to the unencoded text if UTF-8 is unsupported.
			ret = content;
		}
		return ret;
	}

	/**
	 * A cached value is reused only if exactly 64 characters long. Otherwise the telephony id is
	 * tried, then ro.serialno if that is empty or mostly zeros, then ANDROID_ID, then the current
	 * time. The result goes through StringEncrypt.Encrypt and overwrites the cache.
	 */
	public String getDeviceId(Context context) {
		SharedPreferences storage = mStorage;
		String deviceId = (String) storage.getString(KEY_DEVICEID, null);

		if (deviceId != null) {
			if (deviceId.length() == 64) {
				return deviceId;
			} else {
				deviceId = null;
			}
		}

		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Failures such as a SecurityException without phone-state permission are caught,
			// leaving deviceId null.
			deviceId = telephonyManager.getDeviceId();

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (TextUtils.isEmpty(deviceId) || isZeros(deviceId)) {
			// fall back to the serial number
			try {
				// Reflection reaches the hidden SystemProperties.get; any failure keeps the
				// earlier value.
				Class cls = Class.forName("android.os.SystemProperties");
				Method hideMethod = cls.getMethod("get", String.class);
				String ret = (String) hideMethod.invoke(cls,
						"ro.serialno");
				deviceId = ret;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		if (TextUtils.isEmpty(deviceId))
		{
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		if (TextUtils.isEmpty(deviceId)) {
			deviceId = "" + System.currentTimeMillis();
		}

		deviceId = StringEncrypt.Encrypt(deviceId, "");

		storage.edit().putString(KEY_DEVICEID, deviceId).commit();

		return deviceId;
	}

	/**
	 * OpenApi auth
	 */
	private final String KEY_AUTHINFO_OPEN = "AUTHINFOOPEN";

	/**
	 * Reads the preferences file itself rather than mStorage. A failed cached check, including
	 * ERROR_EXPIRED when nothing is cached, leads to a blocking fetch whose result is returned;
	 * success returns at once while a background fetch refreshes the cache.
	 */
	private int openApiCheck(Context context, String appKey) {
		SharedPreferences storage = context.getSharedPreferences(
				PREFERENCE_NAME, Context.MODE_PRIVATE);
		String pkg = context.getPackageName();
		int code;
		final String signature = getSignature(context, pkg);

		debug(" pkg " + pkg + " " + signature);

		code = localCheckApi(context, signature, storage);
		if (code != 0) {
			return authAndPostDataApi(context, pkg, appKey, signature, storage);
		} else {
			authAndPostDataInBackgroundApi(context, pkg, appKey, signature,
					storage);
		}
		return code;
	}

	private int localCheckApi(final Context context, final String signature,
			final SharedPreferences storage) {

		String auth = storage.getString(KEY_AUTHINFO_OPEN, null);
		if (!TextUtils.isEmpty(auth)) {

			int code = authCheckApi(auth, signature);
			return code;
		}
		// No cached JSON is reported as expired so openApiCheck fetches synchronously.
		return ERROR_EXPIRED;
	}

	/**
	 * Checks the server error, then the signature, then the deadline. A missing deadLine reads as
	 * 0 through optLong and so counts as expired.
	 */
	private int authCheckApi(String auth, String signature) {
		try {
			JSONObject json = new JSONObject(auth);

			int error = json.optInt("error");
			String secret = json.optString("secret");
			long deadLine = json.optLong("deadLine");
			mSecret = secret;

			long now = System.currentTimeMillis() / 1000;

			if (error == AUTH_SUCCESS) {
				if (!TextUtils.isEmpty(secret)
						&& !TextUtils.equals(signature,
								secret.replace(":", "").toUpperCase()))
					return ERROR_SIGNATURE;
			} else {
				return error;
			}

			if (now > deadLine) {
				return ERROR_EXPIRED;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return ERROR_INNER;
		}
		return AUTH_SUCCESS;
	}

	private void saveAuthInfoApi(String content, SharedPreferences storage) {
		storage.edit().putString(KEY_AUTHINFO_OPEN, content).commit();
	}

	/**
	 * Sends the same request as authAndPostData but caches under AUTHINFOOPEN and maps every
	 * non-200 status to SERVER_ERROR.
	 */
	private int authAndPostDataApi(Context context, String pkg, String appKey,
			String signature, SharedPreferences storage) {
		HttpURLConnection connection = null;
		try {
			String deviceId = getDeviceId(context);
			String s = "app_id:" + pkg + "\n" + "device_id:" + deviceId + "\n"
					+ "app_key:" + appKey;
			String host = "https://bcrs.sdkvendor.example";
			String url = host + "/bcr/BCRSDK_Update_Usage_2?app_key=" + appKey
					+ "&app_id=" + pkg;
			CommonUtil.webLoginfo += s + "\n" + url;
			URL url1 = new URL(url);
			connection = (HttpURLConnection) url1.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			OutputStream os = connection.getOutputStream();
			os.write(s.getBytes());
			int code = connection.getResponseCode();
			CommonUtil.webLoginfo += ("\n" + code + "\n");
			if (code == HttpURLConnection.HTTP_OK) {
				InputStream in = connection.getInputStream();
				String content = readContent(in);
				CommonUtil.webLoginfo += (content + "\n");
				saveAuthInfoApi(content, storage);

				int result = authCheckApi(content, signature);

				return result;

			} else {
				return SERVER_ERROR;
			}

		} catch (UnknownHostException e) {
			CommonUtil.webLoginfo += (e.getMessage() + "\n");
			return INTERNET_ERROR;
		} catch (Exception e) {
			CommonUtil.webLoginfo += (e.getMessage() + "\n");
			e.printStackTrace();
			return INTERNET_ERROR;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

	}

	private void authAndPostDataInBackgroundApi(final Context context,
			final String pkg, final String appKey, final String signature,
			final SharedPreferences storage) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				authAndPostDataApi(context, pkg, appKey, signature, storage);
			}
		}).start();
	}

	/**
	 * Parses a decimal millisecond string and formats it in the default time zone; non-numeric
	 * text throws NumberFormatException.
	 */
	public static String stampToDate(String s) {
		String res;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		long lt = new Long(s);
		Date date = new Date(lt);
		res = simpleDateFormat.format(date);

		return res;
	}

	/**
	 * 
	 * Decodes the expiry date (yyyyMMdd) from the client key
	 * 
	 * @param clientKey
	 * @return
	 */
	public static String getExpireDate(String clientKey) {

		// Reads five hex digits ending two characters before the last hyphen, skipping the digit
		// getReportType reads, or indexes 20 to 24 when no hyphen is past index 0, then adds
		// 20000000. "00000" gives 20000000, under 20150000, so null. Non-hex text returns "error";
		// a key too short for substring throws, as only NumberFormatException is caught.
		int idx = clientKey.lastIndexOf('-');
		int ret = -1;
		
		try
		{
			if (idx > 0) {
				ret = Integer.parseInt(clientKey.substring(idx - 6, idx - 1), 16);
			} else {
				ret = Integer.parseInt(clientKey.substring(20, 25), 16);
			}

			ret += 20000000;

			if (ret < 20150000) {
				return null;
			} else {
				return ret + "";
			}
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
			return "error";
		}
	}
	
	/**
	 * Passes each character after the last hyphen through convert; returns null when no hyphen is
	 * past index 0, and an empty string for a trailing hyphen.
	 */
	public static String getVenodrId(String clientKey)
	{
		int idx = clientKey.lastIndexOf('-');
		String ret = null;
		
		if (idx > 0)
		{
			try
			{
				String temp = clientKey.substring(idx + 1);

				char[] out = new char[temp.length()];

				for (int i = 0; i < out.length; i++)
				{
					out[i] = convert(temp.charAt(i));
				}

				ret = new String(out);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			ret = null;
		}

		return ret;
	}

	/**
	 * Rotates letters by 13 within their case and leaves other characters unchanged: 'x' (120) +
	 * 13 = 133 > 'z' (122), so 133 - 122 + 97 - 1 = 107, 'k'. Applying it twice restores the
	 * input.
	 */
	static char convert(char c)
	{
		int ret = c;

		if (c >= 'a' && c <= 'z')
		{
			ret = c + 13;

			if (ret > 'z')
			{
				ret = ret - 'z' + 'a' - 1;
			}
		}
		else if (c >= 'A' && c <= 'Z')
		{
			ret = c + 13;

			if (ret > 'Z')
			{
				ret = ret - 'Z' + 'A' - 1;
			}
		}

		return (char) ret;
	}
	
	/**
	 * Reads the digit just before the last hyphen, or the final character when no hyphen is past
	 * index 0; returns -1 when that character is not a digit. "...3-xyz" gives 3,
	 * TYPE_REPORT_EVERY_WEEK.
	 */
	public static int getReportType(String src){
		
		int ret = -1;
		
		try
		{
			int idx = src.lastIndexOf('-');

			if (idx > 0)
			{
				ret = Integer.parseInt(src.substring(idx - 1, idx));
			}
			else
			{
				ret = Integer.parseInt(src.substring(src.length() - 1, src.length()));
			}
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * True only when the device reports neither a permanent menu key nor a hardware back key.
	 */
	public static boolean checkDeviceHasNavigationBar(Context context) {
		boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		if (hasMenuKey || hasBackKey) {
			return false;
		}
		return true;
	}

}
