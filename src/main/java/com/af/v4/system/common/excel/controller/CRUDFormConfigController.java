/*
 * Imports an uploaded Excel sheet as rows for a CRUD form, driven by a named config. The config's
 * excelImportTemplate supplies the header titles that are read and the field names each row is
 * mapped to. Each row becomes a JSON object and is then either saved to each template table or
 * handed to configured logic slots. Optional apiSlot entries run before the import (and can abort
 * it), in place of the default save, and after it, all receiving the same slotData object. Every
 * failure is turned into an R.fail response instead of being thrown to the caller.
 */
package com.af.v4.system.common.excel.controller;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.excel.service.ExcelService;
import com.af.v4.system.common.jpa.service.EntityService;
import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.af.v4.system.common.log.annotation.Log;
import com.af.v4.system.common.log.enums.BusinessType;
import com.af.v4.system.common.logic.service.LogicService;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * CRUD-Form模板导入
 */
@RestController
@RequestMapping("/crud")
public class CRUDFormConfigController {

    private static final Logger LOGGER = LoggerFactory.getLogger(CRUDFormConfigController.class);

    private final EntityService entityService;
    private final LogicService logicService;
    private final LiuLiConfigService liuLiConfigService;

    public CRUDFormConfigController(EntityService entityService, LogicService logicService, LiuLiConfigService liuLiConfigService) {
        this.entityService = entityService;
        this.logicService = logicService;
        this.liuLiConfigService = liuLiConfigService;
    }

    /**
     * 通过excel导入数据
     */
    @Log(title = "通过excel导入数据", businessType = BusinessType.IMPORT)
    @PostMapping(value = "/importDataByExcel", produces = MediaType.APPLICATION_JSON_VALUE)
    public R<Object> importDataByExcel(@RequestParam("file") MultipartFile file, @RequestParam("queryParamsName") String queryParamsName, @RequestParam(value = "userData", required = false) String userDataString) {
        // LogicException is caught separately so its own message reaches the caller. Any other
        // exception, including a wrapped save failure, yields the generic failure message.
        try {
            // 获取配置
            JSONObject config = liuLiConfigService.get(queryParamsName, true);
            JSONObject resultObj = new JSONObject();
            // 获取模板配置数据
            JSONArray excelImportTemplate = config.optJSONArray("excelImportTemplate");
            // A missing or empty template stops the import before the uploaded file is read.
            if (excelImportTemplate == null || excelImportTemplate.isEmpty()) {
                return R.fail("导入失败，没有配置导入列");
            }
            // 获取接口插槽
            var apiSlot = config.optJSONObject("apiSlot");
            // 数据
            JSONArray titles = new JSONArray();
            JSONArray columns = new JSONArray();
            // 操作人信息
            JSONObject userData = new JSONObject();
            // userData stays an empty object when the parameter is absent, blank or unparsable; a
            // parse error is only logged.
            if (userDataString != null && !userDataString.isEmpty()) {
                try {
                    userData = new JSONObject(userDataString);
                } catch (JSONException ignored) {
                    LOGGER.warn("操作人信息解析错误。");
                }
            }
            // 获取表头列表和字段列表
            excelImportTemplate.forEach(item -> {
                JSONObject itemObj = (JSONObject) item;
                // The title and column arrays of all template items are appended in order, so
                // titles[i] and columns[i] describe the same sheet column.
                titles.putAll(itemObj.get("title"));
                columns.putAll(itemObj.get("column"));
            });
            // Rows come back keyed by zero-based column index. successLen counts rows read, but it
            // is lost if a slot's result replaces resultObj.
            List<Map<Integer, String>> dataList = ExcelService.importExcel(file.getInputStream(), titles);
            resultObj.put("successLen", dataList.size());

            // 转换为数据表格需要的数据
            JSONArray datas = new JSONArray();
            dataList.forEach(data -> {
                JSONObject entity = new JSONObject();
                for (int i = 0; i < columns.length(); i++) {
                    // For example, columns ["name","age"] and row {0:"Tom",1:"20"} give
                    // {"name":"Tom","age":"20"}. A null cell leaves its key absent, because
                    // org.json removes a key when it is put with null.
                    entity.put(columns.getString(i), data.get(i));
                }
                datas.put(entity);
            });
            // 创建插槽数据对象
            JSONObject slotData = new JSONObject();
            // slotData is filled only when apiSlot has entries, which is also the only case in
            // which any slot can run.
            if (apiSlot != null && !apiSlot.isEmpty()) {
                slotData
                        .put("config", config)
                        .put("datas", datas)
                        .put("userData", userData);
            }
            // 导入前执行
            if (apiSlot != null && apiSlot.has("excelImportTemplateBefore")) {
                // The before-slot's result replaces resultObj. The status is compared as text, so
                // both 1 and "1" abort. A result without "status" throws a JSONException and ends
                // in the generic failure.
                resultObj = (JSONObject) logicService.run(apiSlot.getString("excelImportTemplateBefore"), slotData);
                // 中断操作
                if (resultObj.get("status").toString().equals("1")) {
                    return R.fail(resultObj.optString("msg", "导入失败，数据校验失败"));
                }
            }
            // 执行导入逻辑
            if (apiSlot != null && apiSlot.has("excelImportTemplateLogic")) {
                // A logic slot replaces the default save entirely, and its result becomes the
                // response data.
                resultObj = (JSONObject) logicService.run(apiSlot.getString("excelImportTemplateLogic"), slotData);
            }
            // 保存数据
            else {
                // Every converted row is saved into every template table, so a template with two
                // items writes each row twice, once per table.
                excelImportTemplate.forEach(importTable -> {
                    JSONObject importTableObj = (JSONObject) importTable;
                    String tableName = importTableObj.getString("tableName");
                    LOGGER.info("导入表名：{}", tableName);
                    // 遍历数据列表，逐条保存
                    datas.forEach(data -> {
                        try {
                            entityService.partialSave(tableName, (JSONObject) data);
                        } catch (Exception e) {
                            // The checked exception is wrapped so it can leave the lambda. This
                            // stops the remaining saves and falls into the generic catch.
                            throw new RuntimeException(e);
                        }
                    });
                });
            }

            // 导入后执行
            if (apiSlot != null && apiSlot.has("excelImportTemplateAfter")) {
                // The after-slot's return value is ignored; the response keeps the result from the
                // before or logic slot, or the default result.
                logicService.run(apiSlot.getString("excelImportTemplateAfter"), slotData);
            }

            // The response data is successLen by default, or whatever map the last before or logic
            // slot returned.
            return R.ok(resultObj.toMap(), "导入数据成功");
        } catch (LogicException le) {
            LOGGER.error("导入数据失败：{}", le.getStack());
            return R.fail(le.getMessage());
        } catch (Exception e) {
            LOGGER.error("导入数据失败", e);
            return R.fail("导入数据失败");
        }
    }
}
