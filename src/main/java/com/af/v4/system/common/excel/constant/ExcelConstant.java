package com.af.v4.system.common.excel.constant;

/**
 * 自定义导出模板
 */
public interface ExcelConstant {
}
