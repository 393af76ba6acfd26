/*
 * Reads numeric cells into String fields. A cell whose number format is a date format becomes
 * date-time text. Any other number goes to the library's string-number converter, together with
 * the field's content property.
 */
package com.af.v4.system.common.excel.convert;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.converters.ReadConverterContext;
import com.alibaba.excel.converters.string.StringNumberConverter;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.GlobalConfiguration;
import com.alibaba.excel.metadata.data.DataFormatData;
import com.alibaba.excel.metadata.data.ReadCellData;
import com.alibaba.excel.util.DateUtils;

/**
 * 数字单元格读为文本：日期格式的读为 yyyy-MM-dd HH:mm:ss，其余按数字转文本
 */
public class NumberToDateConverter implements Converter<String> {

    /**
     * Created once per instance and reused for every non-date cell.
     */
    private final StringNumberConverter numberConverter = new StringNumberConverter();

    @Override
    public Class<?> supportJavaTypeKey() {
        return String.class;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.NUMBER;
    }

    @Override
    public String convertToJavaData(ReadConverterContext<?> context) {
        ReadCellData<?> cellData = context.getReadCellData();
        // The workbook's 1904 date windowing comes from this configuration and shifts how serial
        // numbers map to dates.
        GlobalConfiguration configuration = context.getAnalysisContext().currentReadHolder().globalConfiguration();
        DataFormatData format = cellData.getDataFormatData();
        // Without a data format, the cell always counts as a plain number.
        if (format != null && DateUtils.isADateFormat(format.getIndex(), format.getFormat())) {
            return DateUtils.format(DateUtils.getJavaDate(cellData.getNumberValue().doubleValue(),
                    configuration.getUse1904windowing()), "yyyy-MM-dd HH:mm:ss");
        }
        return numberConverter.convertToJavaData(cellData, context.getContentProperty(), configuration);
    }
}
