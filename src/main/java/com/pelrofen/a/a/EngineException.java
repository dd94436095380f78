/*
 * Checked exception for engine failures, holding an optional message and, through the two-argument
 * constructor, an underlying cause.
 */
package com.pelrofen.a.a;

/**
 * 引擎异常类
 * 
 *
 */
public final class EngineException extends Exception {
	/**
	 * 空构造函数
	 */
	public EngineException() {
	}

	/**
	 * 带异常信息的构造函数
	 * @param msg 异常信息
	 */
	public EngineException(String msg) {
		super(msg);
	}
	
	public EngineException(String message, Throwable cause){
		super(message, cause);
	}
}
