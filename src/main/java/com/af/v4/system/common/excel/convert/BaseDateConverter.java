/*
 * Converts between java.time values and text cells using one fixed pattern per type. Each nested
 * subclass passes its class, pattern and static parse method to the constructor, which compiles
 * the pattern once. Reads feed the cell text and that formatter to the parse method, and writes
 * format the value with the same formatter, so a written cell reads back to an equal value.
 */
package com.af.v4.system.common.excel.convert;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.converters.ReadConverterContext;
import com.alibaba.excel.converters.WriteConverterContext;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.data.WriteCellData;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.function.BiFunction;

/**
 * java.time 类型与文本单元格互转
 */
public abstract class BaseDateConverter<T extends TemporalAccessor> implements Converter<T> {

    private final Class<T> type;
    private final DateTimeFormatter formatter;
    private final BiFunction<CharSequence, DateTimeFormatter, T> parser;

    /**
     * The parser must accept the formatter built here, since reads pass it straight through; an
     * invalid pattern throws IllegalArgumentException at construction.
     */
    protected BaseDateConverter(Class<T> type, String pattern, BiFunction<CharSequence, DateTimeFormatter, T> parser) {
        this.type = type;
        this.formatter = DateTimeFormatter.ofPattern(pattern);
        this.parser = parser;
    }

    @Override
    public Class<?> supportJavaTypeKey() {
        return type;
    }

    @Override
    public CellDataTypeEnum supportExcelTypeKey() {
        return CellDataTypeEnum.STRING;
    }

    @Override
    public T convertToJavaData(ReadConverterContext<?> context) {
        // Text that does not match the pattern exactly, such as a date-time lacking its seconds
        // field, makes the parse throw DateTimeParseException.
        return parser.apply(context.getReadCellData().getStringValue(), formatter);
    }

    @Override
    public WriteCellData<?> convertToExcelData(WriteConverterContext<T> context) {
        return new WriteCellData<>(formatter.format(context.getValue()));
    }

    public static class LocalDateTimeConverter extends BaseDateConverter<LocalDateTime> {
        public LocalDateTimeConverter() {
            super(LocalDateTime.class, "yyyy-MM-dd HH:mm:ss", LocalDateTime::parse);
        }
    }

    public static class LocalDateConverter extends BaseDateConverter<LocalDate> {
        public LocalDateConverter() {
            super(LocalDate.class, "yyyy-MM-dd", LocalDate::parse);
        }
    }

    public static class LocalTimeConverter extends BaseDateConverter<LocalTime> {
        public LocalTimeConverter() {
            super(LocalTime.class, "HH:mm:ss", LocalTime::parse);
        }
    }
}
