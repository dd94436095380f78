/*
 * Checks the SDK license and records usage, keeping its state in one SharedPreferences file.
 * openApiCheck takes the MD5 of the app's signing certificate and first checks cached auth JSON
 * through localCheck and authCheck. If the cached check passes, it refreshes the cache on a
 * background thread; otherwise it blocks on authAndPostData, which stores the server reply and
 * re-checks it. Separately, addRecord appends timestamps of successful and failed calls,
 * getInvokeRecord packs them with a device id into JSON, and report posts that JSON and clears the
 * records on 200. Other helpers pull a report type and a vendor id out of a key string.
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

import com.pelrofen.sdk.StringEncrypt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InnerUtil {
	private static final String TAG = "BCREngine";	
	public static final String PREFERENCE_NAME="BCREngnie";
	public static final String KEY_DEVICEID="KEY_DEVICEID";
	public static final String KEY_RECORD_OK="RECORD_OK";
	public static final String KEY_RECORD_FAILED="RECORD_FAILED";
	
	private String aesKeyValueString="AES_KEY_PLACEHOLDER";
	public static final String KEY_AUTHINFO="AUTHINFO";
	public static final String KEY_INVOKETIMES="INVOKETIMES";
	public static final String KEY_TIME_REPORT="CCRSDK_LAST_REPORT_TIME";
	public static final int SDK_AUTH_SUCCESS=0;
	public static final int SDK_INTERNET_ERROR=-11;
	public static final int SDK_SERVER_ERROR=-12;
	private static final int SDK_ERROR_INNER_FAILED=-13;
	private static final int SDK_ERROR_NO_AUTHONFO=-14;
	public static final int SDK_ERROR_SIGNATURE_NOT_MATCH=-5;
	
	public static final int OPENAPI_ERROR_PACKAGE_NOT_MATCH=101;
	public static final int OPENAPI_APPKEY_ERROR=102;
	public static final int OPENAPI_ERROR_EXPIRED=103;
	public static final int OPENAPI_CATCH_MAX_DEVICES_NUMBER=104;
	
	
	/**
	 * Note that -5 is shared with SDK_ERROR_SIGNATURE_NOT_MATCH, so callers cannot tell those two
	 * apart.
	 */
	public static final int SDK_INIT_EXPIRE_ERROR=-3;
	public static final int SDK_INIT_KEY_ERROR=-1;
	public static final int SDK_INIT_APP_PKG_ERROR=-4;
	public static final int SDK_INIT_APP_SIG_ERROR=-5;
	public static final int SDK_INIT_APP_CATCH_MAX=-6;
	
	
	/**
	 * Overwritten by every successful parse in authCheck, even when the check itself then fails.
	 */
	String mSecret;

	Context context;
	SharedPreferences mStorage;
	public InnerUtil(Context c) {
		context=c;
		mStorage=context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}
	
	public long getLongData(String key,long defValue){
		return mStorage.getLong(key, defValue);
	}
	
	public void setLongData(String key,long value){
		// commit writes synchronously, so the value is on disk when this returns.
		mStorage.edit().putLong(key,value).commit();
	}
	public int getIntData(String key,int defValue){
		return mStorage.getInt(key, defValue);
	}
	public void setIntData(String key,int value){
		mStorage.edit().putInt(key, value).commit();
	}
	
	/**
	 * The JSON is built on the caller's thread and sent on a new one. Records are cleared only on
	 * status 200, so a failed send keeps them for the next report.
	 */
	protected void report(String vendorId) {
		final String record= getInvokeRecord(vendorId);
		if(record!=null){
			new Thread(new Runnable() {				
				@Override
				public void run() {
					HttpURLConnection conn=null;
					try {
						URL url=new URL("https://bcrs1.example/OpenApi/BCRSDK_Statistic");
						conn=(HttpURLConnection) url.openConnection();
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						OutputStream os = conn.getOutputStream();
						os.write(record.getBytes("utf-8"));
						int code=conn.getResponseCode();
						debug("response code " + code + "\n"+record);
						if(code==200){
							clearRecord();
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}finally{
						if(conn!=null){
							conn.disconnect();
							}
					}
				}
			}).start();
		}
	}
	/**
	 * Appends a Unix timestamp in seconds to a ';'-separated list per outcome; for example, a
	 * stored "100" becomes "100;160".
	 */
	protected void addRecord(boolean result){
		String old=mStorage.getString(result?KEY_RECORD_OK:KEY_RECORD_FAILED, null);
		long timeStamp= System.currentTimeMillis()/1000;
		String record;
		if(old==null){
			record=String.valueOf(timeStamp);
		}else{
			record=old+";"+timeStamp;
		}
		mStorage.edit().putString(result?KEY_RECORD_OK:KEY_RECORD_FAILED, record).commit();
	}
	
	void clearRecord(){
		// Storing null removes both keys, so getInvokeRecord returns null until addRecord runs
		// again.
		mStorage.edit().putString(KEY_RECORD_FAILED, null).putString(KEY_RECORD_OK, null).commit();
	}

	/**
	 * Each stored timestamp becomes one entry in "recognize", with "ret" "0" for successes and "1"
	 * for failures. Returns null when nothing is recorded or JSON building fails.
	 */
	String getInvokeRecord(String vendorId){
		String resultok=mStorage.getString(KEY_RECORD_OK,null);
		String resultfail=mStorage.getString(KEY_RECORD_FAILED,null);
		if(resultok==null &&resultfail==null){
			return null;
		}
		try {
			JSONArray array=new JSONArray();
			JSONObject temp;			
			if(resultok!=null){
				for(String t: resultok.split(";")){
					temp=new JSONObject();
					temp.put("ts", t);
					temp.put("ret", "0");
					array.put(temp);
				}
			}
			if(resultfail!=null){
				for(String t:resultfail.split(";")){
					temp=new JSONObject();
					temp.put("ts",t);
					temp.put("ret", "1");
					array.put(temp);
				}
			}
			temp=new JSONObject();
			temp.put("app_id",context.getPackageName());
			temp.put("device_id",getDeviceId(context));
			temp.put("vend_id", vendorId);
			temp.put("module",Build.MODEL);
			temp.put("recognize",array);
			return temp.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * A cached value is reused only if it is exactly 64 characters long. Otherwise it tries, in
	 * order, the telephony device id, the ro.serialno system property and ANDROID_ID, and finally
	 * falls back to the current time in milliseconds. The result is passed through
	 * StringEncrypt.Encrypt and cached.
	 */
	public String getDeviceId(Context context){
		String deviceId =  mStorage.getString(KEY_DEVICEID, null);  
		if(deviceId !=null){
			if(deviceId.length()==64){
				return deviceId;
			}
			deviceId=null;
		}
		if(deviceId == null){
			try {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// Without the phone-state permission this can throw SecurityException, which is
				// caught so the next source is tried.
				deviceId = tm.getDeviceId();	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// An id with more than ten '0' characters is treated as unusable.
		if (TextUtils.isEmpty(deviceId) || isZeros(deviceId)) {
			try {
				Class c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				deviceId = (String) get.invoke(c, "ro.serialno");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (TextUtils.isEmpty(deviceId)) {
			deviceId =  new StringBuilder().append(System.currentTimeMillis()).toString();
		}	
		deviceId = StringEncrypt.Encrypt(deviceId, "");
		
		mStorage.edit().putString(KEY_DEVICEID, deviceId).commit();
		
		return deviceId;
	}
	
	/**
	 * Counts zeros anywhere in the string, not only consecutive ones. For example,
	 * "000000000000000" (15 zeros) gives true and "1200345" gives false; null also gives true.
	 */
	boolean isZeros(String str){
		if(str == null)
			return true;
		int zeros=0;
		for(char c:str.toCharArray()){
			if(c=='0'){
				zeros++;
			}
		}
		if(zeros>10){
			return true;
		}
		return false;
	}

	public void debug(String debug){
		Log.d(TAG, debug);
	}
        
	/**
	 * Returns SDK_ERROR_NO_AUTHONFO (-14) when no server reply has been cached yet.
	 */
	int localCheck(Context context,String sig){
		String info=mStorage.getString(KEY_AUTHINFO, null);
		int result=0;
		if(info!=null){
			result=authCheck(info,sig);
		}else{
			result= SDK_ERROR_NO_AUTHONFO;
		}
		return result;
	}

	/**
	 * The signature must equal the secret with colons removed and uppercased; for example, secret
	 * "ab:cd" matches sig "ABCD". deadLine is compared in seconds, and a missing deadLine reads as
	 * 0, which counts as expired. A parse failure or a null sig ends at SDK_ERROR_INNER_FAILED.
	 */
	int authCheck(String result,String sig){
		try {
			JSONObject jo=new JSONObject(result);
			int error=jo.optInt("error");
			String secret=jo.optString("secret");
			long deadline=jo.optLong("deadLine");
			long currentTime=System.currentTimeMillis()/1000;
			debug("auth server result"+error);
			mSecret=secret;
			if(error==0){
				if(sig.equals(secret.replace(":", "").toUpperCase())){
					if(currentTime<=deadline){
						return SDK_AUTH_SUCCESS;
					}
					return SDK_INIT_EXPIRE_ERROR;
				}else{
					return SDK_ERROR_SIGNATURE_NOT_MATCH;
				}	
			}else{
				return changeCode(error);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return SDK_ERROR_INNER_FAILED;
	}
	/**
	 * Maps an open API error code to the matching SDK init error code.
	 */
	int changeCode(int error) {
		switch(error){
		case OPENAPI_APPKEY_ERROR:
			return SDK_INIT_KEY_ERROR;
		case OPENAPI_CATCH_MAX_DEVICES_NUMBER:
			return SDK_INIT_APP_CATCH_MAX;
		case OPENAPI_ERROR_EXPIRED:
			return SDK_INIT_EXPIRE_ERROR;
		case  OPENAPI_ERROR_PACKAGE_NOT_MATCH:
			return SDK_INIT_APP_PKG_ERROR;
		default:
				break;
		}
		// Codes with no mapping pass through unchanged; for example, 105 stays 105.
		return error;
	}
	/**
	 * Fire-and-forget: the returned code is discarded, but the reply is still cached for the next
	 * localCheck.
	 */
	void authAndPostDataInBackground(final Context context,final String pkg,final String appkey,final String sig){
		new Thread(new Runnable(){
			public void run(){
				authAndPostData(context,pkg,appkey,sig);
			}
			
		}).start();
	}
	/**
	 * The body is newline-separated "key:value" pairs. On 200 the raw reply is saved before it is
	 * checked, so later localCheck calls see it even if the check fails. Any other status returns
	 * SDK_SERVER_ERROR, and any exception returns SDK_INTERNET_ERROR.
	 */
	int authAndPostData(Context context, String pkg, String appkey,String sig) {
		URL url;
		HttpURLConnection connection = null;
		int result=0;
		try {
			String contentinfo = "app_id:" + pkg + "\ndevice_id:"
					+ getDeviceId(context) + "\napp_key:" + appkey
					+ "\nconnect_interval:" + 0 + "\ntimes:" + getInvokeTimes();
		
			String authurl = "https://bcrs.example/bcr/BCRSDK_Update_Usage_2?app_key="
					+ appkey + "&app_id=" + pkg + "&connect_interval=" + 0;			
			url = new URL(authurl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.getOutputStream().write(contentinfo.getBytes("utf-8"));
			int statusCode = connection.getResponseCode();
			debug("response code " + statusCode);
			if (statusCode == 200) {
				String json = readContent(connection.getInputStream());
				clearInvokeTimes();
				saveAuthInfo(json);
				result=authCheck(json,sig);
			}else{
				result=SDK_SERVER_ERROR;
			}
		} catch (UnknownHostException e) {
			result = SDK_INTERNET_ERROR;
		} catch (Exception e) {
			result=SDK_INTERNET_ERROR;
			e.printStackTrace();
		}finally{
			if(connection!=null){
				connection.disconnect();
			}
		}
		return result;
	}
	private void saveAuthInfo(String info) {
		mStorage.edit().putString(KEY_AUTHINFO, info).commit();
	}

	private void clearInvokeTimes() {
	}

	private String getInvokeTimes() {
		return "";
	}

	/**
	 * Adds "\n" after every line, including the last one, which JSONObject parsing tolerates.
	 */
	private String readContent(InputStream inputStream) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream, "utf-8"));
		StringBuffer sb = new StringBuffer();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line + "\n");
		}
		return sb.toString();
	}

	/**
	 * Uppercase hex of the full 16-byte digest, or null if hashing fails.
	 */
	public static String stringMD5(byte[] input) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(input);
			byte[] tmp = messageDigest.digest();
			return byteArrayToHex(tmp);
		} catch (Exception e) {

		}
		return null;
	}

	private static String byteArrayToHex(byte[] ba) {
		char[] hexChar = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		StringBuilder sb = new StringBuilder();
		for (int index = 0; index < ba.length; index++) {
			// Masking after the signed shift keeps only the high nibble; for example, byte 0xF3
			// gives "F3".
			sb.append(hexChar[(ba[index] >> 4) & 0xf]);
			sb.append(hexChar[ba[index] & 0xf]);
		}

		return sb.toString();
	}
	/**
	 * Hashes only the first signer's certificate. Returns null if there is none or the lookup
	 * throws.
	 */
	String getSignature(Context context,String pkgname){
		PackageInfo packageInfo;
		String sigmd5 = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(pkgname,
					PackageManager.GET_SIGNATURES);
			Signature[] sigs = packageInfo.signatures;
			if (sigs.length != 0) {
				Signature sig = sigs[0];
				// md5
				sigmd5 = InnerUtil.stringMD5(sig.toByteArray());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return sigmd5;
	}
	/**
	 * Returns 0 on success. A passing local check still triggers a background refresh; a failing
	 * one makes a blocking network call on the caller's thread.
	 */
	public int openApiCheck(String key){
		Context c=context;
        String pkg=c.getPackageName();
        String sig=getSignature(c,pkg);
        int result=localCheck(c,sig);
        if(result ==0){
            authAndPostDataInBackground(c,pkg,key,sig);
        }else{
        	debug("server check");
            result=authAndPostData(c,pkg,key,sig);
        }
		return result;
	}
	public String getSecret() {
		return mSecret;
	}	

        /**
         * Keys shorter than 26 characters are accepted without checks. Longer keys must equal the
         * app's signature MD5 exactly.
         */
        public boolean isOpenApiKey(String kstr){
            if(kstr.length()<26) {
                return true;
            } else {
                Context c = context;
                String pkg = c.getPackageName();
                String presig = getSignature(c, pkg);
                if(kstr.equals(presig)){
                    return true;
                }
            }
            
            return false;
        }

        /**
         * Expects a single digit at index 25 and gives -1 if that character is not a digit. A key
         * shorter than 26 characters throws StringIndexOutOfBoundsException, which is not caught.
         */
        public int getReportType(String kstr){
            int nType = -1;
            try{
                nType = Integer.parseInt(kstr.substring(25, 26));
            }catch(NumberFormatException e){
                e.printStackTrace();
            }
          return nType;
        }

        /**
         * Skips the character at index 26 and decodes the rest; a key of exactly 27 characters
         * gives an empty vendor id.
         */
        public String getVendorId(String kstr){
            String vendId = null;
            if(kstr.length()>26){
               vendId = parseVendorId(kstr.substring(27));
            }
            return vendId;
        }

        // ROT13 on ASCII letters
        char convert(char c) {
             char result = c;
             if (c >= 'a' && c <= 'z') {
                 result += 13;
                 // Wraps past the end of the alphabet; for example, 'n' + 13 is '{', which maps
                 // back to 'a', and 'z' becomes 'm'.
                 if (result > 'z') {
                     result = (char) (result - 'z' + 'a' - 1);
                 }
             } else if (c >= 'A' && c <= 'Z') {
                 result += 13;
                 if (result > 'Z') {
                     result = (char) (result - 'Z' + 'A' - 1);
                 }
             }
             return result;
         }

        /**
         * Non-letters are copied as they are, and decoding twice returns the original string.
         */
        String parseVendorId(final String vendorId) {
        	char digit[] = new char[vendorId.length()];
            for (int i = 0; i < digit.length; i++) {
                digit[i] = convert(vendorId.charAt(i));
            }
            return new String(digit);
        }
}
