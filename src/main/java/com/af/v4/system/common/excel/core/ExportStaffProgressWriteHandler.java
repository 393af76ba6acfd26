/*
 * Logs export progress each time the whole-number percentage of written data rows changes. It is
 * prototype-scoped, so each lookup yields fresh counters. init must run before writing starts, and
 * total must be positive, or the division throws ArithmeticException.
 */
package com.af.v4.system.common.excel.core;

import com.alibaba.excel.write.handler.RowWriteHandler;
import com.alibaba.excel.write.handler.context.RowWriteHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 导出进度处理：每次导出取一个新实例，数据行写完后按整百分比记录进度
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ExportStaffProgressWriteHandler implements RowWriteHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExportStaffProgressWriteHandler.class);

    private int total;
    private String taskName;
    private String userId;
    private int written;
    private int percent;

    public void init(int total, String taskName, String userId) {
        this.total = total;
        this.taskName = taskName;
        this.userId = userId;
        this.written = 0;
        this.percent = 0;
    }

    @Override
    public void afterRowDispose(RowWriteHandlerContext context) {
        // Head rows are not counted, so only data rows move the progress.
        if (Boolean.TRUE.equals(context.getHead())) {
            return;
        }
        written++;
        // The long multiply avoids int overflow. With total 300, rows 1 and 2 give 0 and log
        // nothing, and row 3 gives 1 and logs.
        int current = (int) (written * 100L / total);
        if (current != percent) {
            percent = current;
            LOGGER.info("导出任务[{}]，用户[{}]，进度：{}/{}（{}%）", taskName, userId, written, total, percent);
        }
    }
}
