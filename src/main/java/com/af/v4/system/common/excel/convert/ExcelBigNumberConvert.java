/*
 * Writes Long values as numbers while Excel can hold them exactly, and as text beyond fifteen
 * digits.
 */
package com.af.v4.system.common.excel.convert;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.converters.WriteConverterContext;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.data.WriteCellData;

import java.math.BigDecimal;

/**
 * 大数值转换：超过15位的 Long 以文本写出，防止 Excel 丢失精度
 */
public class ExcelBigNumberConvert implements Converter<Long> {

    /**
     * Fifteen nines, the largest magnitude with at most fifteen digits, matching the precision
     * Excel keeps for numeric cells.
     */
    private static final long MAX_EXACT = 999_999_999_999_999L;

    @Override
    public Class<?> supportJavaTypeKey() {
        return Long.class;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.STRING;
    }

    @Override
    public WriteCellData<?> convertToExcelData(WriteConverterContext<Long> context) {
        Long value = context.getValue();
        // For example 1234567890123456789 has nineteen digits and is written as text, while 123
        // and ±MAX_EXACT itself stay numeric.
        if (value > MAX_EXACT || value < -MAX_EXACT) {
            return new WriteCellData<>(value.toString());
        }
        return new WriteCellData<>(BigDecimal.valueOf(value));
    }
}
