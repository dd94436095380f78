/*
 * Checked exception whose integer code, an HTTP status or a negative local code, is read through
 * getCode.
 */
package com.pelrofen.sdk.inner;

public class BaseException extends Exception {
	public int mCode;
	public BaseException(int code){
		mCode = code;
	}
	public BaseException(int code,String msg){
		super(msg);
		mCode = code;
	}
	public BaseException(int code,Throwable cause){
		super(cause);
		mCode = code;
	}
	public int getCode(){
		return mCode;
	}
}
