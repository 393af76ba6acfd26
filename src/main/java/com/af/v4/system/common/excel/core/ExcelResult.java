package com.af.v4.system.common.excel.core;

import java.util.List;

/**
 * excel 导入结果
 */
public interface ExcelResult<T> {

    /**
     * 解析出的数据
     */
    List<T> getList();

    /**
     * 错误信息
     */
    List<String> getErrorList();
}
