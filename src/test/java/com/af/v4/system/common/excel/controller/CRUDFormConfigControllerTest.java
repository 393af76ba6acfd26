/*
 * Posts a two-row workbook to the import endpoint under different named import configs, then
 * checks the JSON answer and what lands in the import_demo table. Each config drives a different
 * outcome: a full save, a refusal for missing columns, a before slot stopping the import, a logic
 * slot answering instead of saving, and a failing script reporting its own message.
 */
package com.af.v4.system.common.excel.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.af.v4.system.common.excel.ExcelTestSupport;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;

class CRUDFormConfigControllerTest extends ExcelTestSupport {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void emptyTable() {
        // Clearing the table before each test keeps savedNames limited to rows from the current
        // import.
        jdbcTemplate.update("delete from import_demo");
    }

    /**
     * The multipart part must be named file; queryParamsName picks the import config, and userData
     * carries the caller's data as a JSON string.
     */
    private ResultActions importTwoRows(String configName, String userData) throws Exception {
        byte[] book = workbook(List.of("姓名", "电话"), List.of(List.of("张三", "13800000001"), List.of("李四", "13800000002")));
        return mockMvc.perform(multipart("/crud/importDataByExcel")
                .file(new MockMultipartFile("file", "users.xlsx", null, book))
                .param("queryParamsName", configName)
                .param("userData", userData));
    }

    private List<String> savedNames() {
        // Ordering by phone returns names in sheet order, since the first row's phone ends in 1
        // and the second row's in 2.
        return jdbcTemplate.queryForList("select name from import_demo order by phone", String.class);
    }

    @Test
    void savesEveryRowIntoTheTemplateTable() throws Exception {
        importTwoRows("imp_ok", "{\"name\": \"管理员\"}")
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.msg").value("导入数据成功"))
                .andExpect(jsonPath("$.data.successLen").value(2));
        assertEquals(List.of("张三", "李四"), savedNames());
    }

    @Test
    void refusesATemplateWithoutColumns() throws Exception {
        importTwoRows("imp_empty", "{}")
                .andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.msg").value("导入失败，没有配置导入列"));
    }

    @Test
    void beforeSlotAnsweringStatusOneStopsTheImport() throws Exception {
        importTwoRows("imp_before", "{}")
                .andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.msg").value("电话不能为空"));
        // An empty list shows that neither row was saved once the before slot refused.
        assertEquals(List.of(), savedNames());
    }

    @Test
    void logicSlotResultIsTheAnswerAndNothingIsSaved() throws Exception {
        importTwoRows("imp_logic", "{\"name\": \"管理员\"}")
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.saved").value(2))
                .andExpect(jsonPath("$.data.operator").value("管理员"));
        assertEquals(List.of(), savedNames());
    }

    @Test
    void failingSlotScriptAnswersItsOwnMessage() throws Exception {
        importTwoRows("imp_fail", "{}")
                .andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.msg").value("脚本执行失败"));
    }

    @Test
    void userDataThatIsNotJsonStillImports() throws Exception {
        // Text that does not parse as JSON still leads to both rows being saved.
        importTwoRows("imp_ok", "not json").andExpect(jsonPath("$.data.successLen").value(2));
        assertEquals(List.of("张三", "李四"), savedNames());
    }
}
