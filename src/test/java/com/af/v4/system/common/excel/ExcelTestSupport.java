/*
 * Base for integration tests. It boots the full application with MockMvc and with config, script
 * and file locations taken from the test resources. Its helpers build xlsx bytes, read sheets back
 * as text, locate export files on the server and build ordered row maps.
 */
package com.af.v4.system.common.excel;

import com.alibaba.excel.EasyExcel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The application as it starts, with configs and scripts from the test resources.
 */
@SpringBootTest(properties = {
        "af.liuli.config-location=classpath:liuli/",
        "af.logic.script-location=classpath:logic/",
        "af.file.root=target/test-files"})
@AutoConfigureMockMvc
public abstract class ExcelTestSupport {

    @Autowired
    protected MockMvc mockMvc;

    /**
     * An xlsx workbook with one header row and the given rows.
     */
    protected static byte[] workbook(List<String> head, List<List<Object>> rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each title is wrapped in its own list because EasyExcel takes one list of head levels
        // per column.
        EasyExcel.write(out).head(head.stream().map(List::of).toList()).sheet().doWrite(rows);
        return out.toByteArray();
    }

    /**
     * Every row of the first sheet, header rows included, as text by column index.
     */
    protected static List<Map<Integer, String>> readBack(InputStream in) {
        // A header row number of zero makes the first row count as data, so the titles appear in
        // the result.
        return EasyExcel.read(in).headRowNumber(0).sheet().doReadSync();
    }

    protected static Path serverFile(String downloadUrl) {
        // Drops the /files/ prefix and resolves the rest under af.file.root, so /files/a/b.xls
        // maps to target/test-files/a/b.xls.
        return Path.of("target/test-files", downloadUrl.substring("/files/".length()));
    }

    protected static List<Map<Integer, String>> readServerFile(String downloadUrl) throws IOException {
        return readBack(Files.newInputStream(serverFile(downloadUrl)));
    }

    protected static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        // Arguments alternate key then value. An odd count throws ArrayIndexOutOfBoundsException,
        // and the LinkedHashMap keeps the argument order.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }
}
