/*
 * Exercises the import paths of the excel service. It reads rows as text by column index and maps
 * titles to field keys through a head map. It fails on unknown titles or on rows longer than the
 * header, and reads through a caller's listener. Finally it regroups rows per table from a v3 JSON
 * config found on the classpath or inside a jar.
 */
package com.af.v4.system.common.excel.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.excel.ExcelTestSupport;
import com.af.v4.system.common.excel.core.DefaultExcelListener;
import com.af.v4.system.common.excel.core.ExcelResult;
import com.af.v4.system.common.excel.core.ExportStaffProgressWriteHandler;
import com.alibaba.excel.exception.ExcelAnalysisException;
import com.alibaba.excel.metadata.data.DataFormatData;
import com.alibaba.excel.metadata.data.WriteCellData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.DefaultResourceLoader;

class ExcelServiceImportTest extends ExcelTestSupport {

    /**
     * Maps column titles to field keys, so lookups go by title and not by position.
     */
    private static final Map<String, Object> HEAD_MAP = Map.of("姓名", "name", "电话", "phone");
    /**
     * The phone column comes first, so a correct field map shows that columns are matched by title
     * rather than by order.
     */
    private static final byte[] USERS = workbook(List.of("电话", "姓名"), List.of(List.of("138", "张三")));

    @Autowired
    private ExcelService excelService;

    @Autowired
    private ObjectFactory<ExportStaffProgressWriteHandler> progressHandlers;

    @Test
    void importByHeadListReadsDateCellsAsText() {
        // A LocalDateTime written with a date format lands as a numeric date cell, which the
        // import must turn back into text.
        WriteCellData<?> birthday = new WriteCellData<>(LocalDateTime.of(2024, 5, 6, 7, 8, 9));
        DataFormatData format = new DataFormatData();
        format.setFormat("yyyy/m/d");
        birthday.getOrCreateStyle().setDataFormatData(format);
        byte[] book = workbook(List.of("姓名", "生日", "年龄"), List.of(List.of("张三", birthday, 30)));

        List<Map<Integer, String>> rows = ExcelService.importExcel(new ByteArrayInputStream(book), new JSONArray(List.of("姓名", "生日", "年龄")));

        // The date cell reads as full date-time text even though its format shows only the date,
        // and the number 30 reads as 30.
        assertEquals(List.of(Map.of(0, "张三", 1, "2024-05-06 07:08:09", 2, "30")), rows);
    }

    @Test
    void importByHeadMapKeysRowsByField() {
        ExcelResult<Map<String, Object>> result = ExcelService.importExcel(new ByteArrayInputStream(USERS), HEAD_MAP, true);

        assertEquals(List.of(Map.of("name", "张三", "phone", "138")), result.getList());
    }

    @Test
    void importByHeadMapStopsOnUnknownHeaderOrOverlongRow() {
        // 住址 has no entry in the head map, so reading the header stops the import.
        byte[] unknownHeader = workbook(List.of("姓名", "住址"), List.of(List.of("张三", "杭州")));
        ExcelAnalysisException error = assertThrows(ExcelAnalysisException.class,
                () -> ExcelService.importExcel(new ByteArrayInputStream(unknownHeader), HEAD_MAP, false));
        assertEquals("表头数据无法匹配", error.getMessage());

        // Three values under two titles make the row overlong.
        byte[] overlongRow = workbook(List.of("姓名", "电话"), List.of(List.of("张三", "138", "多余")));
        DefaultExcelListener<Map<String, Object>> listener = new DefaultExcelListener<>(true, HEAD_MAP);
        error = assertThrows(ExcelAnalysisException.class,
                () -> ExcelService.importExcel(new ByteArrayInputStream(overlongRow), listener));
        assertEquals("表格内容数据长度超出表头长度!", error.getMessage());
        // The listener records the message in its error list as well as throwing it.
        assertTrue(listener.getExcelResult().getErrorList().contains("表格内容数据长度超出表头长度!"));
    }

    @Test
    void importThroughTheCallersListenerReturnsItsResult() {
        DefaultExcelListener<Map<String, Object>> listener = new DefaultExcelListener<>(false, HEAD_MAP);

        ExcelResult<Map<String, Object>> result = ExcelService.importExcel(new ByteArrayInputStream(USERS), listener);

        // The service hands back the listener's own result object itself.
        assertSame(listener.getExcelResult(), result);
        assertEquals(List.of(Map.of("name", "张三", "phone", "138")), result.getList());
    }

    @Test
    void readExcelByV3JsonRegroupsRowsPerTable(@TempDir Path dir) throws IOException {
        Files.write(dir.resolve("users.xlsx"), USERS);
        // A backslash separator, as in a Windows path, must still find the file.
        String windowsPath = dir + "\\users.xlsx";
        JSONArray config = new JSONArray(new String(getClass().getResourceAsStream("/impexp/imp/v3.json").readAllBytes()));
        JSONArray expected = new JSONArray("[{\"t_user\": {\"name\": \"张三\"}, \"t_phone\": {\"phone\": \"138\"}}]");

        // The config can be given as a file name under impexp/imp on the classpath or as the JSON
        // array itself. Each row becomes one object keyed by table name.
        assertTrue(expected.similar(excelService.readExcelByV3Json(windowsPath, "v3.json", false)));
        assertTrue(expected.similar(excelService.readExcelByV3Json(windowsPath, config, false)));
        // With the last flag true, the result is empty.
        assertTrue(excelService.readExcelByV3Json(windowsPath, config, true).isEmpty());

        // A packaged application finds the config inside its jar.
        Path jar = dir.resolve("app.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("impexp/imp/v3.json"));
            out.write(config.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A null parent loader leaves only the jar visible, so the config can come from nothing
        // but the jar entry.
        ClassLoader jarOnly = new URLClassLoader(new URL[]{jar.toUri().toURL()}, null);
        // The service is built by hand with the jar-backed resource loader and the injected
        // progress handler factory.
        ExcelService packaged = new ExcelService(new DefaultResourceLoader(jarOnly), progressHandlers, null);
        assertTrue(expected.similar(packaged.readExcelByV3Json(windowsPath, "v3.json", false)));
    }
}
