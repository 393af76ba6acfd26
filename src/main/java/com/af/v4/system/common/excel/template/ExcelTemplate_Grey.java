package com.af.v4.system.common.excel.template;

import com.af.v4.system.common.excel.constant.ExcelConstant;

/**
 * 灰色导出模板
 */
public class ExcelTemplate_Grey implements ExcelConstant {
}
