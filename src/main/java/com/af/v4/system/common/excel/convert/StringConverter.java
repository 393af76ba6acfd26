/*
 * Custom EasyExcel converter for Java String values in string cells. Reading prefixes each cell's
 * string value with the fixed marker "自定义:", and writing passes the value through unchanged. It
 * takes effect only where it is registered with a reader or writer.
 */
package com.af.v4.system.common.excel.convert;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.converters.ReadConverterContext;
import com.alibaba.excel.converters.WriteConverterContext;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.data.WriteCellData;

public class StringConverter implements Converter<String> {

    @Override
    public Class<?> supportJavaTypeKey() {
        return String.class;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.STRING;
    }

    /**
     * 这里读的时候会调用
     */
    @Override
    public String convertToJavaData(ReadConverterContext<?> context) {
        // For example, a cell containing "abc" is read as "自定义:abc".
        return "自定义:" + context.getReadCellData().getStringValue();
    }

    /**
     *这里是写的时候会调用 不用管
     */
    @Override
    public WriteCellData<?> convertToExcelData(WriteConverterContext<String> context) {
        return new WriteCellData<>(context.getValue());
    }
}
