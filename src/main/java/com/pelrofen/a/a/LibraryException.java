package com.pelrofen.a.a;

/**
 * 库异常类
 *
 */
public class LibraryException extends BaseException {
	/**
	 * 空构造函数
	 */
	public LibraryException() {
	}

	/**
	 * 库异常的构造函数
	 * @param msg 异常信息
	 */
	public LibraryException(String msg) {
		// Shared parent of the input and state errors.
		super(msg);
	}
}
