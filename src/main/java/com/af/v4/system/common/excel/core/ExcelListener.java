/*
 * A read listener that exposes the result it builds while reading.
 */
package com.af.v4.system.common.excel.core;

import com.alibaba.excel.read.listener.ReadListener;

/**
 * excel 导入监听器
 */
public interface ExcelListener<T> extends ReadListener<T> {

    ExcelResult<T> getExcelResult();
}
