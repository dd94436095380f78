package com.pelrofen.a.a;

/**
 * 状态异常类
 *
 */
public final class StateException extends LibraryException {
	/**
	 * 空构造函数
	 */
	public StateException() {
	}

	/**
	 * 带异常信息的构造函数
	 * @param msg 异常信息
	 */
	public StateException(String msg) {
		// State errors sit beside InputException under LibraryException.
		super(msg);
	}
}
