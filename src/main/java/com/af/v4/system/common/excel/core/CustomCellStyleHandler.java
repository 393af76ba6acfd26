/*
 * Styles exported cells by row kind. Head rows holding the custom header lines are only bold and
 * left-aligned. Later head rows, the column titles, are bold, centred, grey-filled and
 * thin-bordered. Content cells get thin borders only.
 */
package com.af.v4.system.common.excel.core;

import com.alibaba.excel.write.handler.context.CellWriteHandlerContext;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;
import com.alibaba.excel.write.style.AbstractCellStyleStrategy;

import java.util.List;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;

/**
 * 导出样式：自定义表头行加粗左对齐，标题行加粗居中灰底细边框，数据行细边框
 */
public class CustomCellStyleHandler extends AbstractCellStyleStrategy {

    /**
     * Number of leading head rows that hold custom header lines; a null list gives zero, so every
     * head row is then styled as a title row.
     */
    private final int customHeadSize;

    public CustomCellStyleHandler(List<String> customHeadMsg) {
        this.customHeadSize = customHeadMsg == null ? 0 : customHeadMsg.size();
    }

    @Override
    protected void setHeadCellStyle(CellWriteHandlerContext context) {
        WriteCellStyle style = context.getFirstCellData().getOrCreateStyle();
        // A fresh font replaces whatever font the cell style already had.
        WriteFont font = new WriteFont();
        font.setBold(true);
        style.setWriteFont(font);
        // With two custom lines, head rows 0 and 1 take this branch, and row 2, the column titles,
        // gets the grey style.
        if (context.getRelativeRowIndex() < customHeadSize) {
            style.setHorizontalAlignment(HorizontalAlignment.LEFT);
            return;
        }
        style.setHorizontalAlignment(HorizontalAlignment.CENTER);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        // The solid pattern is needed for the grey foreground colour to show in the cell.
        style.setFillPatternType(FillPatternType.SOLID_FOREGROUND);
        setThinBorder(style);
    }

    @Override
    protected void setContentCellStyle(CellWriteHandlerContext context) {
        setThinBorder(context.getFirstCellData().getOrCreateStyle());
    }

    private static void setThinBorder(WriteCellStyle style) {
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
    }
}
