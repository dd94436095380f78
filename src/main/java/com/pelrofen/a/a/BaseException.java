package com.pelrofen.a.a;

/**
 * 基础异常类
 *
 */
public class BaseException extends Exception {
	/**
	 * 空构造函数
	 */
	public BaseException() {
	}
	
	/**
	 * 构造函数
	 * @param msg 异常信息
	 */
	public BaseException(String msg) {
		// Root of the checked exceptions here; catching BaseException covers the library, module
		// and resource errors.
		super(msg);
	}
}
