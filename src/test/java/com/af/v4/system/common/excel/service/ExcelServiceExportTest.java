/*
 * Exercises the export paths of the excel service: direct download to an HTTP response, and
 * filling an .xls template. It also covers writing to the server file root and fetching the file
 * back through its download address, and picking columns by field list. The remaining cases are
 * asynchronous export with progress logging and rejection of names that leave the export folder.
 * Results are checked by reopening the produced workbooks with POI or reading them back as text.
 */
package com.af.v4.system.common.excel.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.af.v4.system.common.excel.ExcelTestSupport;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.mock.web.MockHttpServletResponse;

@ExtendWith(OutputCaptureExtension.class)
class ExcelServiceExportTest extends ExcelTestSupport {

    private static final JSONArray NAME_PHONE = new JSONArray(List.of("姓名", "电话"));
    /**
     * The second user's phone is JSONObject.NULL, which the exports are expected to show as --.
     */
    private static final List<Object> USERS = List.of(row("name", "张三", "phone", "138"), row("name", "李四", "phone", JSONObject.NULL));

    @Autowired
    private ExcelService excelService;

    @Test
    void exportToResponseWritesConvertedStyledCellsAsAttachment() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Each value targets one conversion: a nineteen-digit Long, a Character, a LocalDateTime,
        // and a null that should come out as --.
        Object values = row("id", 1234567890123456789L, "sex", '男', "time", LocalDateTime.of(2024, 5, 6, 7, 8, 9), "memo", null);

        ExcelService.exportExcel(List.of(values), new JSONArray(List.of("编号", "性别", "时间", "备注")), "用户", response);

        // The attachment name is the URL-encoded title, an underscore, 32 word characters and
        // .xls.
        assertTrue(response.getHeader("Content-Disposition").matches("attachment; filename=%E7%94%A8%E6%88%B7_\\w{32}\\.xls; filename\\*=utf-8''.*"));
        try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            HSSFSheet sheet = book.getSheetAt(0);
            // Row 1 is the first data row. The Long comes back as text because it exceeds fifteen
            // digits, and the time comes back in yyyy-MM-dd HH:mm:ss form.
            assertEquals(List.of("1234567890123456789", "男", "2024-05-06 07:08:09", "--"),
                    IntStream.range(0, 4).mapToObj(i -> sheet.getRow(1).getCell(i).getStringCellValue()).toList());
            // The title row carries the grey fill, and the data row carries the thin borders of
            // the export style.
            assertEquals(IndexedColors.GREY_25_PERCENT.getIndex(), sheet.getRow(0).getCell(0).getCellStyle().getFillForegroundColor());
            assertEquals(BorderStyle.THIN, sheet.getRow(1).getCell(0).getCellStyle().getBorderBottom());
        }
    }

    @Test
    void templateFillWritesRowsAndRefusesEmptyData() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        ExcelService.exportTemplate(USERS, "名单", writeTemplate(1), response);

        try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            // Row 0 holds the template title and row 1 the first filled row, so the second user
            // lands on row 2.
            assertEquals("李四", book.getSheetAt(0).getRow(2).getCell(0).getStringCellValue());
        }
        // An empty data list is refused with this message.
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> ExcelService.exportTemplate(List.of(), "名单", "template1.xls", new MockHttpServletResponse()));
        assertEquals("数据为空", error.getMessage());
    }

    @Test
    void templateFillSplitsRowsOverTheTemplateSheets() throws Exception {
        // 65531 rows is one more than a single template sheet takes.
        List<Object> data = IntStream.range(0, 65531).mapToObj(i -> (Object) Map.of("name", "用户" + i)).toList();
        MockHttpServletResponse response = new MockHttpServletResponse();

        ExcelService.exportTemplate(data, "名单", writeTemplate(2), response);

        try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            // With the title row in place, the first sheet takes rows 1 to 65530, which hold users
            // 0 through 65529.
            assertEquals(65530, book.getSheetAt(0).getLastRowNum());
            assertEquals("用户65529", book.getSheetAt(0).getRow(65530).getCell(0).getStringCellValue());
            // The remaining user, 65530, continues on the second sheet below that sheet's own
            // title row.
            assertEquals(1, book.getSheetAt(1).getLastRowNum());
            assertEquals("用户65530", book.getSheetAt(1).getRow(1).getCell(0).getStringCellValue());
        }
    }

    /**
     * A classpath .xls template whose sheets each hold a title row and a {.name} row.
     */
    private String writeTemplate(int sheets) throws Exception {
        String name = "template" + sheets + ".xls";
        try (HSSFWorkbook template = new HSSFWorkbook();
             OutputStream out = Files.newOutputStream(Path.of(getClass().getResource("/").toURI()).resolve(name))) {
            for (int i = 0; i < sheets; i++) {
                HSSFSheet sheet = template.createSheet("名单" + i);
                sheet.createRow(0).createCell(0).setCellValue("姓名");
                // {.name} is the list-fill placeholder, repeated once per data row with that row's
                // name value.
                sheet.createRow(1).createCell(0).setCellValue("{.name}");
            }
            template.write(out);
        }
        return name;
    }

    @Test
    void exportToServerGivesADownloadAddressOfTheFile() throws Exception {
        String url = excelService.exportExcelToServer(USERS, NAME_PHONE, "users");

        // Fetching the address through MockMvc must return exactly the bytes saved under the file
        // root.
        byte[] downloaded = mockMvc.perform(get(url)).andReturn().getResponse().getContentAsByteArray();
        assertArrayEquals(Files.readAllBytes(serverFile(url)), downloaded);
        List<Map<Integer, String>> rows = readBack(new ByteArrayInputStream(downloaded));
        // The first row holds the export time, so titles and data begin at row 1.
        assertTrue(rows.get(0).get(0).startsWith("导出时间："));
        assertEquals(List.of(Map.of(0, "姓名", 1, "电话"), Map.of(0, "张三", 1, "138"), Map.of(0, "李四", 1, "--")), rows.subList(1, 4));
    }

    @Test
    void exportByFieldListPicksAndOrdersColumns() throws Exception {
        // Each entry is field:title, and the columns follow list order, phone before name,
        // whatever the order inside the maps.
        String url = excelService.exportExcelToServerByFieldList(USERS, new JSONArray(List.of("phone:电话", "name:姓名")), "fields");

        assertEquals(List.of(Map.of(0, "电话", 1, "姓名"), Map.of(0, "138", 1, "张三"), Map.of(0, "--", 1, "李四")), readServerFile(url));
    }

    @Test
    void asyncExportLogsTheTaskProgressUpToAllRows(CapturedOutput output) throws Exception {
        // The task name and user id appear in the progress log; the file holds the title row and
        // two data rows.
        String url = excelService.asyncExportExcelToServer(USERS, NAME_PHONE, "task", null, "用户导出", "u1");

        assertEquals(3, readServerFile(url).size());
        // With two data rows, the last log line reports 2/2 at 100%.
        assertTrue(output.getOut().contains("导出任务[用户导出]，用户[u1]，进度：2/2（100%）"));
    }

    @Test
    void exportRefusesANameThatLeavesTheExportFolder() {
        // The name containing ../ is refused, with the IllegalArgumentException arriving as the
        // cause of a RuntimeException.
        RuntimeException error = assertThrows(RuntimeException.class, () -> excelService.exportExcelToServer(USERS, NAME_PHONE, "../escape"));
        assertInstanceOf(IllegalArgumentException.class, error.getCause());
    }
}
