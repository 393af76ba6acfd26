/*
 * EasyExcel read listener that checks the header row against a configured header-to-field map. It
 * then turns each data row from column-index keys into field-name keys and collects the rows in an
 * ExcelResult. invokeHeadMap must run before invoke, because row conversion looks up headers in
 * headMap. Every error is added to the result's error list and rethrown to stop parsing.
 */
package com.af.v4.system.common.excel.core;

import cn.hutool.core.util.StrUtil;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.exception.ExcelAnalysisException;
import com.alibaba.excel.exception.ExcelCommonException;
import com.alibaba.excel.exception.ExcelDataConvertException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * excel 监听器
 *
 */
public final class DefaultExcelListener<T> extends AnalysisEventListener<T> implements ExcelListener<T> {

    private final Logger LOGGER = LoggerFactory.getLogger(DefaultExcelListener.class);
    /**
     * Keys are header texts as they appear in the sheet; values are the field names used in the
     * converted rows.
     */
    private final Map<String, Object> columMap;
    private final ExcelResult<T> excelResult = new DefaultExcelResult<>();

    /**
     * 是否校验数据长度
     */
    private final Boolean isValidate;
    /**
     * Set by invokeHeadMap and null until the header row has been read.
     */
    private Map<Integer, String> headMap;

    public DefaultExcelListener(boolean isValidate, Map<String, Object> columMap) {
        this.isValidate = isValidate;
        this.columMap = columMap;
    }

    @Override
    public void invokeHeadMap(Map<Integer, String> headMap, AnalysisContext context) {
        this.headMap = headMap;

        Set<String> headList = columMap.keySet();
        //检查表头是否都在配置中
        for (String value : headMap.values()) {
            // Every sheet header must be a key in columMap, while config keys that have no
            // matching sheet column are allowed.
            if (!headList.contains(value)) {
                throw new ExcelCommonException("表头数据无法匹配");
            }
        }

        LOGGER.info("解析到一条表头数据: {}", headMap);
    }

    @Override
    public void onException(Exception exception, AnalysisContext context) {
        String errMsg = null;
        if (exception instanceof ExcelDataConvertException excelDataConvertException) {
            // 如果是某一个单元格的转换异常 能获取到具体行号
            // 如果要获取头的信息 配合invokeHeadMap使用
            Integer rowIndex = excelDataConvertException.getRowIndex();
            Integer columnIndex = excelDataConvertException.getColumnIndex();
            // Indexes are made one-based for display: rowIndex 4 and columnIndex 0 give "第5行-第1列".
            errMsg = StrUtil.format("第{}行-第{}列-表头{}: 解析异常<br/>", rowIndex + 1, columnIndex + 1, headMap.get(columnIndex));
        }
        if (exception instanceof ExcelCommonException excelCommonException) {
            errMsg = excelCommonException.getMessage();
        }

        if (exception instanceof NullPointerException nullPointerException) {
            errMsg = nullPointerException.getMessage();
        }

        // Exception types not matched above leave errMsg null, and that null is still recorded and
        // rethrown.
        excelResult.getErrorList().add(errMsg);
        throw new ExcelAnalysisException(errMsg);
    }

    @Override
    public void invoke(T data, AnalysisContext context) {

        // The cast assumes rows are read as maps from column index to cell value.
        Map<Integer, Object> map = (Map<Integer, Object>) data;

        // 校验数据长度
        if (isValidate && map.size() > columMap.size()) {
            excelResult.getErrorList().add("表格内容数据长度超出表头长度!");
            throw new ExcelCommonException("表格内容数据长度超出表头长度!");
        }

        Map<String, Object> dataMap = new HashMap<>(map.size());
        map.forEach((k, v) -> {
            // Cells with no header, or whose header has no mapping, are dropped from the row.
            if (headMap.get(k) == null) {
                return;
            }
            if (columMap.get(headMap.get(k)) == null) {
                return;
            }
            dataMap.put(columMap.get(headMap.get(k)).toString(), v);
        });

        // The field-name map is stored cast back to T.
        excelResult.getList().add((T) dataMap);
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext context) {
        LOGGER.info("所有数据解析完成！");
    }

    public Map<Integer, String> getHeadMap() {
        return headMap;
    }

    @Override
    public ExcelResult<T> getExcelResult() {
        return excelResult;
    }
}
