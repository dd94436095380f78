package com.pelrofen.a.a;

/**
 * 模块异常类
 *
 */
public class ModuleException extends BaseException {
	/**
	 * 空构造函数
	 */
	public ModuleException() {
	}

	/**
	 * 模块异常的构造函数
	 * @param msg 异常信息
	 */
	public ModuleException(String msg) {
		// Module errors, including DetailException, which has only the default constructor.
		super(msg);
	}
}
