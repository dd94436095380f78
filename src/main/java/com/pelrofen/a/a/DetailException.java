package com.pelrofen.a.a;

/**
 * 模块异常类
 *
 */
public final class DetailException extends ModuleException {
}
