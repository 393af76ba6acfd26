/*
 * Maps Character fields to text cells: reads keep the first character of the cell text, and writes
 * put the single character out as text.
 */
package com.af.v4.system.common.excel.convert;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.converters.ReadConverterContext;
import com.alibaba.excel.converters.WriteConverterContext;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.data.WriteCellData;

/**
 * Character 与单字符文本互转
 */
public class CharacterConverter implements Converter<Character> {

    @Override
    public Class<?> supportJavaTypeKey() {
        return Character.class;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.STRING;
    }

    @Override
    public Character convertToJavaData(ReadConverterContext<?> context) {
        String value = context.getReadCellData().getStringValue();
        // Null or empty text reads as null; longer text such as "ab" keeps only 'a' and silently
        // drops the rest.
        return value == null || value.isEmpty() ? null : value.charAt(0);
    }

    @Override
    public WriteCellData<?> convertToExcelData(WriteConverterContext<Character> context) {
        return new WriteCellData<>(context.getValue().toString());
    }
}
