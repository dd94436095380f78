/*
 * Runs one HTTP exchange against a base URL chosen by a numeric server type, and adds hex, MD5 and
 * stream-reading helpers. operation joins getAPI's base with the given path and opens a connection
 * with matching connect and read timeouts. It then lets the Ope callback write the request in post
 * and, on status 200, hands the still-open connection to onResponseOk. Any other status or I/O
 * failure becomes a BaseException carrying a code. Once opened, the connection is disconnected in
 * the finally block, so an Ope must finish reading the response inside onResponseOk.
 */
package com.pelrofen.sdk.inner;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;

public class BaseAPI extends AppkeySDK {
    public String TAG = "BaseAPI";
	/**
	 * Milliseconds, used for both the connect and read timeouts.
	 */
	public static final int DEFAULT_TIMEOUT = 12 * 1000;
	// responseCode 200
	public static final int CODE_OK_200=200;
	// error
	public static final int CODE_ERROR_OPENCONN = -200;
	public static final int CODE_ERROR_IO = -201;
	/**
	 * Fallback code when a 406 response has no error-code header or its value is not an integer.
	 */
	public static final int CODE_ERROR_UNKNOW_406=-111;
	public static final int CODE_ERROR_UNKNOWN_HOST = -112;
	public static final int CODE_ERROR_406=406;

	// header response	
	private static final String HEADER_ERROR_CODE = "X-IS-Error-Code";

	// header
	private static final String HEADER_PROGRESS_ID = "X-IS-Progress-ID";

	
	
	
	public BaseAPI() {
		
	}

	// API
	protected static final int WEBAPI = 0;
	protected static final int BAPI = 1;
	protected static final int UPDATEAPI = 2;
	protected static final int AppAPI = 3;
	/**
	 * Unknown types give an empty base, so the path passed to operation is then used as the whole
	 * URL.
	 */
	public String getAPI(int type) {
		if (WEBAPI == type) {
			return "https://a-sandbox.example";
		} else  if (UPDATEAPI == type) {
			return "https://download.example/app";
		} else if (BAPI == type) {
                        return "https://bcrs.example/bcr";
		} else if (AppAPI == type) {
			return "https://download.example/";
		}else {
			return "";
		}
	}
        
        public void debug(String tag, String msg) {
            Log.e(TAG, msg);
        } 

        /**
         * post defaults to a no-op, for requests with no body; onResponseOk runs only on status
         * 200.
         */
        public static abstract class Ope {
        
		public void post(HttpURLConnection conn) throws PostException {            
            }

		public abstract void onResponseOk(HttpURLConnection conn , int code)
				throws BaseException;
	}

	public void operation(String url, Ope ope, int serverType)
			throws BaseException {
		operation(url,ope,serverType,DEFAULT_TIMEOUT);
	}
        
	public void operation(String url, Ope ope, int type, int timeOut)
			throws BaseException {

		String serverUrl = getAPI(type);
		int code = 0;
		HttpURLConnection conn = null;
		try{
			conn = openConnection(serverUrl+url, timeOut);		
			if(ope != null){
				ope.post(conn);
			}
			// After post has written any body, this call completes the request and blocks until
			// the status arrives or the read timeout fires.
			code = conn.getResponseCode();
                        debug(TAG, "ResponseCode: " + code);
			switch (code) {
			case CODE_OK_200:
				if(ope!=null)
					ope.onResponseOk(conn, code);
				break;
			case CODE_ERROR_406:
				// A 406 response carries its detailed code in a header, and that code replaces 406
				// in the thrown exception.
				int codeSimple=conn.getHeaderFieldInt(HEADER_ERROR_CODE, CODE_ERROR_UNKNOW_406);
                                debug(TAG, "ResponseCode(406):" + codeSimple);
				throw new BaseException(codeSimple);
			default:
				throw new BaseException(code);
			}
		} catch (UnknownHostException e) {
			throw new BaseException(CODE_ERROR_UNKNOWN_HOST,e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new BaseException(CODE_ERROR_OPENCONN,e);
		} finally {
			if(conn!=null){
				conn.disconnect();
			}
		}
	}
	private HttpURLConnection openConnection(String spec,int timeOut) throws IOException {
		URL url = new URL(spec);
	    HttpURLConnection conn = (HttpURLConnection) url.openConnection();	    
	    // HttpURLConnection treats 0 as "wait forever", so 0 is mapped to the default instead.
	    if(timeOut == 0){
	    	timeOut = DEFAULT_TIMEOUT;
	    }
	    conn.setConnectTimeout(timeOut);
	    conn.setReadTimeout(timeOut);
	    return conn;
	}

	/**
	 * Unsigned shift and mask pick each nibble; for example, byte -1 (0xFF) gives "ff" and byte 10
	 * gives "0a".
	 */
	public static String byteHEX(byte ib) {
		char[] digit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
				'b', 'c', 'd', 'e', 'f' };
		char[] ob = new char[2];
		ob[0] = digit[(ib >>> 4) & 0X0F];
		ob[1] = digit[ib & 0X0F];
		return new String(ob);
	}
	/**
	 * Lowercase hex of the MD5 digest, cut to its first 16 characters, which are the first 8
	 * bytes. On any failure it returns the input unchanged.
	 */
	public static String toMD516(String strTemp) {
		try {
			MessageDigest mdTemp = MessageDigest.getInstance("MD5");
			mdTemp.update(strTemp.getBytes("utf-8"));
			byte[] md = mdTemp.digest();
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < 16; i++) {
				buf.append(byteHEX(md[i]));
			}
			return buf.toString().substring(0, 16);
		} catch (Exception e) {
			e.printStackTrace();
			return strTemp;
		}

	}
	/**
	 * Reads in 1024-byte chunks and decodes the whole body as UTF-8. It returns null if a read
	 * fails and closes the stream in every case.
	 */
	public static String getBody(InputStream is){
		byte[] bytes=new byte[1024];
		int len;
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		String ret=null;
		try {
			while(true){
				len=is.read(bytes);
				if(len==-1){
					break;
				}
				baos.write(bytes,0,len);
			}
			ret=baos.toString("utf-8");
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return ret;
		
	}





}
