/*
 * Sets the download header for an attachment with a UTF-8 file name.
 */
package com.af.v4.system.common.excel.utils;

import jakarta.servlet.http.HttpServletResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * 文件工具
 */
public class FileUtil {

    /**
     * 设置附件下载响应头，文件名按 UTF-8 编码
     */
    public static void setAttachmentResponseHeader(HttpServletResponse response, String fileName) {
        // URLEncoder turns spaces into '+'; replacing them gives the %20 that percent-decoding
        // reads as a space.
        String encoded = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
        // The name goes out both as plain filename and as RFC 5987 filename*, so clients can read
        // either form.
        response.setHeader("Content-Disposition", "attachment; filename=" + encoded + "; filename*=utf-8''" + encoded);
    }
}
