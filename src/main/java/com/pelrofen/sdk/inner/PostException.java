/*
 * BaseException subtype for Ope.post to throw; the no-argument form uses code 0.
 */
package com.pelrofen.sdk.inner;

public class PostException extends BaseException {
	public PostException(int code, Throwable cause) {
		super(code, cause);
	}

	public PostException() {
		super(0);
	}
}
