package com.pelrofen.a.a;

/**
 * 输入异常类
 *
 */
public final class InputException extends LibraryException {
	/**
	 * 空构造函数
	 */
	public InputException() {
	}

	/**
	 * 带异常信息的构造函数
	 * @param msg 异常信息
	 */
	public InputException(String msg) {
		// Input errors sit under LibraryException, so a catch of LibraryException also catches
		// these.
		super(msg);
	}
}
