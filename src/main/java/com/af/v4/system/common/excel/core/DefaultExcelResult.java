/*
 * Holds parsed rows and error messages in two lists that are returned directly, so a listener can
 * append to them while reading.
 */
package com.af.v4.system.common.excel.core;

import java.util.ArrayList;
import java.util.List;

/**
 * 默认 excel 导入结果
 */
public class DefaultExcelResult<T> implements ExcelResult<T> {

    private final List<T> list = new ArrayList<>();
    private final List<String> errorList = new ArrayList<>();

    @Override
    public List<T> getList() {
        return list;
    }

    @Override
    public List<String> getErrorList() {
        return errorList;
    }
}
