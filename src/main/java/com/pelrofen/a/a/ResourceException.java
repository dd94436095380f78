package com.pelrofen.a.a;

/**
 * 数据异常类
 *
 */
public final class ResourceException extends BaseException {
	/**
	 * 空构造函数
	 */
	public ResourceException() {
	}

	/**
	 * 数据异常的构造函数
	 * @param msg 异常信息
	 */
	public ResourceException(String msg) {
		// Extends BaseException directly, so a catch of LibraryException does not catch it.
		super(msg);
	}
}
