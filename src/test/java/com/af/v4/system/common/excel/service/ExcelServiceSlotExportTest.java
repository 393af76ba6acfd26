/*
 * Checks, with the environment type set to PROD, that per-column slot types in the query
 * parameters reshape exported values. It also checks that custom header lines come before the
 * titles.
 */
package com.af.v4.system.common.excel.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.af.v4.system.common.excel.ExcelTestSupport;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;

@TestPropertySource(properties = "af.env-type=PROD")
class ExcelServiceSlotExportTest extends ExcelTestSupport {

    @Autowired
    private ExcelService excelService;

    @Test
    void columnSlotsShapeTheExportedValues() throws Exception {
        JSONArray titles = new JSONArray(List.of("数量", "金额", "比率", "状态", "备注"));
        // columnJson pairs each title with a slot type. 备注 has none and stays as given, and badge
        // reads its labels from dict_status.
        JSONObject queryParams = new JSONObject()
                .put("chineseQueryColumnArray", titles)
                .put("columnJson", new JSONArray()
                        .put(new JSONObject().put("title", "数量").put("slotType", "int"))
                        .put(new JSONObject().put("title", "金额").put("slotType", "towDecimal"))
                        .put(new JSONObject().put("title", "比率").put("slotType", "fourDecimal"))
                        .put(new JSONObject().put("title", "状态").put("slotType", "badge").put("slotKeyMap", "dict_status"))
                        .put(new JSONObject().put("title", "备注")));
        Object values = row("count", "12.7", "amount", "3.14159", "rate", "0.123456", "status", "1", "memo", "12.7");
        Object million = row("count", "1", "amount", "1234567.89", "rate", "12345.67891", "status", "1", "memo", "");

        // Rows read back as the custom header, then the titles, then one row per value map.
        String url = excelService.exportExcelToServer(List.of(values, million), titles, "slots", List.of("自定义表头"), queryParams);

        List<Map<Integer, String>> rows = readServerFile(url);
        assertEquals("自定义表头", rows.get(0).get(0));
        // int turns 12.7 into 12, towDecimal keeps two places, fourDecimal rounds 0.123456 to
        // 0.1235, and badge shows 正常 for 1.
        assertEquals(Map.of(0, "12", 1, "3.14", 2, "0.1235", 3, "正常", 4, "12.7"), rows.get(2));
        assertEquals("1234567.89", rows.get(3).get(1));
        // Large values get no thousands separators, and 12345.67891 rounds to 12345.6789.
        assertEquals("12345.6789", rows.get(3).get(2));
    }
}
