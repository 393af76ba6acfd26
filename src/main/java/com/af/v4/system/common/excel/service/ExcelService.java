/*
 * Writes workbooks from lists of map rows and reads Excel files into typed or JSON results, using
 * EasyExcel. Every export first calls getExcelType, which picks XLS or XLSX and stores the
 * per-sheet row cap in the static pageMaxSize. assembleHead and assembleDataWithSlot or
 * assembleDataWithFields then turn the JSON header array and the row maps into EasyExcel's nested
 * lists, and a write overload configures the builder. Rows above the cap are spread over numbered
 * sheets by branchSheet. Output goes either to an HTTP response as an attachment or to a file in
 * the server's EXCEL directory, whose download URL is returned; readExcelByV3Json regroups
 * imported rows by a JSON config.
 */
package com.af.v4.system.common.excel.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.resource.ClassPathResource;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.NumberUtil;

import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.excel.constant.ExcelConstant;
import com.af.v4.system.common.excel.convert.BaseDateConverter;
import com.af.v4.system.common.excel.convert.CharacterConverter;
import com.af.v4.system.common.excel.convert.ExcelBigNumberConvert;
import com.af.v4.system.common.excel.convert.NumberToDateConverter;
import com.af.v4.system.common.excel.convert.StringConverter;
import com.af.v4.system.common.excel.core.CustomCellStyleHandler;
import com.af.v4.system.common.excel.core.DefaultExcelListener;
import com.af.v4.system.common.excel.core.ExcelListener;
import com.af.v4.system.common.excel.core.ExcelResult;
import com.af.v4.system.common.excel.core.ExportStaffProgressWriteHandler;
import com.af.v4.system.common.excel.template.ExcelTemplate_Grey;
import com.af.v4.system.common.excel.utils.FileUtil;
import com.af.v4.system.common.file.utils.FilePathUtil;
import com.af.v4.system.common.liuli.dict.service.LiuLiDictService;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.plugins.date.DateTools;
import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.exception.ExcelGenerateException;
import com.alibaba.excel.read.builder.ExcelReaderBuilder;
import com.alibaba.excel.read.builder.ExcelReaderSheetBuilder;
import com.alibaba.excel.support.ExcelTypeEnum;
import com.alibaba.excel.write.builder.ExcelWriterBuilder;
import com.alibaba.excel.write.builder.ExcelWriterSheetBuilder;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.style.column.LongestMatchColumnWidthStyleStrategy;
import com.alibaba.excel.write.style.row.SimpleRowHeightStyleStrategy;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;
import org.springframework.util.FileCopyUtils;

@Service
public class ExcelService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExcelService.class);

    //静态变量，分页拆sheet时，一个sheet最大容量
    private static int pageMaxSize;
    //分页任务进度处理类
    private static ObjectFactory<ExportStaffProgressWriteHandler> exportStaffProgressWriteHandlerObjectFactory;
    /**
     * Used only by readExcelByV3Json to load its config JSON from the classpath.
     */
    private final ResourceLoader resourceLoader;
    /**
     * Resolves the EXCEL directory on the server and turns saved file names into download URLs.
     */
    private final FilePathUtil filePathUtil;
    /**
     * The progress-handler factory is stored in a static field so the static write overload that
     * registers progress tracking can reach it; that overload needs an instance of this service to
     * have been constructed first.
     */
    public ExcelService(ResourceLoader resourceLoader, ObjectFactory<ExportStaffProgressWriteHandler> exportStaffProgressWriteHandlerObjectFactory, FilePathUtil filePathUtil) {
        this.resourceLoader = resourceLoader;
        this.exportStaffProgressWriteHandlerObjectFactory = exportStaffProgressWriteHandlerObjectFactory;
        this.filePathUtil = filePathUtil;
    }


    //==================================== 【参数计算】 ====================================
    /**
     * 自动根据导出数据记录数和列数选择Excel版本：记录数小于65530且列数小于256走Excel97版本【后缀XLS】，否则走2007版本【后缀XLSX】
     * 这里根据导出数据大小来选择Excel版本，兼容不同大型的数据导出
     * 并根据判断设置分页大小
     */
    private static String getExcelType(int dataSize, int headSize) {
        String type;
        // XLS needs both limits to hold. For example, 70000 rows with 10 columns gives XLSX, and
        // 500 rows with 300 columns also gives XLSX because the column count reaches 256.
        if (dataSize < 65530 && headSize < 256) {
            type = "XLS";
            // pageMaxSize is a static shared by every caller. The value set here is what
            // branchSheet and the later dataSize comparisons of the same export read, so
            // getExcelType must run before them.
            pageMaxSize = 65530;
        }
        else {
            type = "XLSX";
            pageMaxSize = 1048570;
        }
        return type;
    }

    /**
     * 分页计算
     * @param sheetName  sheet名称
     * @param writer     ExcelWriter
     */
    private static void branchSheet(String sheetName, ExcelWriter writer, List<List<String>> head,
                                    List<List<Object>> writeData, List<Object> fillData){
        int start = 0;
        int dataSize;
        int sheetCount;

        // A null writeData marks a template fill, so the row count then comes from fillData; at
        // least one of the two lists must be non-null.
        if (writeData == null) {
            dataSize = fillData.size();
        } else {
            dataSize = writeData.size();
        }

        //求页数
        if (dataSize % pageMaxSize == 0) {
            sheetCount = dataSize / pageMaxSize;
        }
        else {
            sheetCount = (dataSize / pageMaxSize) + 1;
        }
        try {
            for (int pageNo = 0; pageNo < sheetCount; pageNo ++){
                // end is clamped so the last page takes only the remainder. For example, 1500000
                // rows with a cap of 1048570 gives the ranges [0,1048570) and [1048570,1500000).
                int end = ((pageNo+1) * pageMaxSize);
                if (end > dataSize){
                    end = dataSize;
                }
                if (head != null) {
                    // Each page gets sheet index pageNo and a name made of sheetName plus the page
                    // number, such as Sheet0 and Sheet1.
                    WriteSheet writeSheet = EasyExcel.writerSheet(pageNo,sheetName+pageNo).head(head).build();
                    // When a head is given but writeData is null, the sheet object is built but no
                    // rows are written.
                    if (writeData != null) {
                        writer.write(writeData.subList(start,end), writeSheet);
                    }

                }
                else{
                    // Without a head, the rows are filled into the template sheet at index pageNo,
                    // so the template must already contain that many sheets, as the error message
                    // below states.
                    WriteSheet writeSheet = EasyExcel.writerSheet(pageNo,sheetName+pageNo).build();
                    writer.fill(fillData.subList(start,end), writeSheet);
                }
                // The next page starts where this one ended, so no row is written twice or
                // skipped.
                start = end;
            }
        } catch (Exception e){
            // Any failure while paging, including a missing template sheet, is rethrown as
            // ExcelGenerateException with the cause kept.
            throw new ExcelGenerateException("分页导出错误！如是模板填充导出请确定是否根据文件限制大小提前设置模板页数！", e);
        }
    }

    //====================================【Http请求 响应信息配置】====================================
    /**
     * 设置响应结果 fileName设置下载默认名称
     */
    private static void resetResponse(String sheetName, String type, HttpServletResponse response){
        // The download name gets a random suffix from encodingFilename, so repeated exports with
        // the same sheet name do not clash.
        String filename = encodingFilename(sheetName, type);
        //设置附件下载响应头
        FileUtil.setAttachmentResponseHeader(response, filename);
        // Any type other than "XLS" gets the spreadsheetml (xlsx) content type.
        response.setContentType((type.equals("XLS") ? "application/vnd.ms-excel" : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") + ";charset=UTF-8");
    }

    //根据类型生成带随机后缀的文件名
    public static String encodingFilename(String filename, String type) {
        // For example, ("report", "XLSX") gives "report_" followed by 32 hex characters and
        // ".xlsx". Any type other than XLSX or XLS falls through to the last branch.
        if (type.equals("XLSX")) {
            return filename + "_" + IdUtil.fastSimpleUUID() + ".xlsx";
        }
        else if (type.equals("XLS")){
            return filename + "_" + IdUtil.fastSimpleUUID() + ".xls";
        }
        else {
            return filename + "_" + IdUtil.fastSimpleUUID() + ".cvs";
        }
    }

    //====================================【读取Excel】====================================
    /**
     * 同步导入（适用于小数据量）
     * @param is         输入流
     * @param headList   头部字段集合
     * @return 转换后集合
     */
    public static <T> List<T> importExcel(InputStream is, JSONArray headList) {
        // Reads one sheet synchronously into memory, with columns headed by position from
        // headList. autoCloseStream(false) leaves closing the input stream to the caller.
        return EasyExcel.read(is)
                .registerConverter(new NumberToDateConverter())
                .head(assembleHead(headList))
                .autoCloseStream(false)
                .sheet()
                .doReadSync();
    }

    /**
     * 浏览器导入 导入后校验
     * @param is        输入流
     * @param headMap   对应字段
     * @param isValidate    是否需要校验
     * @return 转换后集合
     */
    public static <T> ExcelResult<T> importExcel(InputStream is, Map<String, Object> headMap, boolean isValidate) {
        // The listener receives isValidate and headMap and collects the rows. doRead blocks until
        // the sheet is fully read, so getExcelResult afterwards holds the complete result.
        DefaultExcelListener<T> listener = new DefaultExcelListener<>(isValidate, headMap);
        EasyExcel.read(is, listener).sheet()
                .registerConverter(new BaseDateConverter.LocalDateTimeConverter())
                .registerConverter(new BaseDateConverter.LocalDateConverter())
                .registerConverter(new BaseDateConverter.LocalTimeConverter())
                .doRead();
        return listener.getExcelResult();
    }

    /**
     * 浏览器导入
     * @param is        输入流
     * @param listener  自定义导入监听器
     * @return 转换后集合
     */
    public static <T> ExcelResult<T> importExcel(InputStream is, ExcelListener<T> listener) {
        // Unlike the overload above, only the LocalDateTime converter is registered here; the
        // listener supplied by the caller decides what is kept.
        EasyExcel.read(is, listener).sheet()
                .registerConverter(new BaseDateConverter.LocalDateTimeConverter())
                .doRead();
        return listener.getExcelResult();
    }

    //====================================【导出】====================================
    //=================公用方法=================
    //写ExcelWriterBuilder
    protected static ExcelWriterBuilder write(String type, OutputStream os, ExcelConstant constants,
                                              boolean hasStyle, List<Object> style, boolean hasAppoint, List<Object> appointCell) {
        // Same builder as the full overload, with no custom header lines.
        return write(type, os, constants, hasStyle, style, hasAppoint, appointCell, null);
    }

    /**
     * @param type 文件格式
     * @param os OutputStream
     * @param constants 自定义模板
     * @param style 表头样式策略
     * @param hasStyle 是否单独进行列样式调整
     * @param hasAppoint 是否指定行列调整样式
     * @param appointCell 指定行列的调整样式
     */
    protected static ExcelWriterBuilder write(String type, OutputStream os, ExcelConstant constants,
                                              boolean hasStyle, List<Object> style, boolean hasAppoint, List<Object> appointCell,
                                              List<String> customHeadMsg) {
        // autoCloseStream(false) keeps the servlet or file stream open after the workbook is
        // written, so the caller closes it. ExcelTypeEnum.valueOf requires type to match a
        // constant name such as XLS or XLSX exactly; any other text throws
        // IllegalArgumentException.
        return EasyExcel.write(os)
                .autoCloseStream(false)
                // 这里是解决 不能取消默认的头字体
                .useDefaultStyle(false)
                /** 大数值自动转换 防止失真 */
                .registerConverter(new ExcelBigNumberConvert())
                .registerConverter(new StringConverter())
                .registerConverter(new CharacterConverter())
                .registerConverter(new BaseDateConverter.LocalDateTimeConverter())
                /** excel类型 */
                .excelType(ExcelTypeEnum.valueOf(type))
                /** 自适应宽度 */
                .registerWriteHandler(new LongestMatchColumnWidthStyleStrategy())
                .registerWriteHandler(new CustomCellStyleHandler(customHeadMsg))
                // 设置 -- 头默认 高宽  body默认 高宽
                .registerWriteHandler(new SimpleRowHeightStyleStrategy((short) 20, (short) 20))
        ;
    }

    //=================对外接口=================

    /**
     * 导出excel
     * @param dataList   源数据集
     * @param headList   头部字段集合
     */
    public static void exportExcel(List<Object> dataList, JSONArray headList, String sheetName, HttpServletResponse response) {
        // Default export: no style list, hasStyle true, ExcelTemplate_Grey as the template, and no
        // appointed cells.
        exportExcel(dataList, headList, sheetName, null, true, new ExcelTemplate_Grey(), false, null, response);
    }


    /**
     * 响应导出Excel文件
     * @param dataList   源数据集
     * @param headList   头部字段集合
     * @param sheetName  sheet名称
     * @param style      样式设置
     * @param hasStyle   样式
     * @param constant   自定义模板
     * @param hasAppoint 指定行列配置样式
     * @param appointCell   指定行列
     * @param response   HttpServletResponse
     */
    public static void exportExcel(List<Object> dataList, JSONArray headList, String sheetName,
                                   List<Object> style, boolean hasStyle, ExcelConstant constant,
                                   boolean hasAppoint, List<Object> appointCell,
                                   HttpServletResponse response) {
        try {
            // getExcelType must run before the pageMaxSize comparison below, since it sets that
            // static.
            String type = getExcelType(dataList.size(), headList.length());
            // Headers are set before getOutputStream and before any byte is written, because a
            // servlet response cannot change its headers once the body is committed.
            resetResponse(sheetName, type, response);

            ServletOutputStream os = response.getOutputStream();

            List<List<String>> head = assembleHead(headList);
            // An empty slot list means no per-column conversion, only the replacement of nulls
            // with "--".
            List<List<Object>> data = assembleDataWithSlot(dataList,new ArrayList<>());
            int dataSize = dataList.size();
            // 根据数量级判断 分页 or 单sheet导出
            if (dataSize > pageMaxSize) {
                ExcelWriter writer = write(type, os, constant, hasStyle, style, hasAppoint, appointCell).build();

                branchSheet(sheetName,writer,head,data,null);

                // finish flushes and writes the workbook; the paged path needs it because it uses
                // the writer directly.
                writer.finish();
            }
            else {
                ExcelWriterBuilder builder = write(type, os, constant, hasStyle, style, hasAppoint, appointCell);
                // doWrite builds the writer, writes one sheet and finishes in a single call.
                builder.sheet(sheetName).head(head).doWrite(data);
            }

        } catch (IOException e) {
            // An IOException from getOutputStream or the writer is rethrown unchecked with its
            // cause.
            throw new RuntimeException("导出Excel异常！", e);
        }
    }

    /**
     * 根据模板导出 动态填充
     * @param data   数据
     * @param fileName   传入文件名
     * @param templatePath 模板路径
     * @param response HttpServletResponse
     */
    public static void exportTemplate(List<Object> data, String fileName, String templatePath,
                                      HttpServletResponse response) {
        try {
            // Both null and empty data are rejected before anything is written to the response.
            if (CollUtil.isEmpty(data)) {
                throw new IllegalArgumentException("数据为空");
            }

            // The (1, 1) arguments always select XLS, so the response is named .xls and
            // pageMaxSize becomes 65530 for the check below.
            String type = getExcelType(1, 1);
            resetResponse(fileName, type, response);

            ServletOutputStream os = response.getOutputStream();
            // The template path is resolved on the classpath, not the file system.
            ClassPathResource templateResource = new ClassPathResource(templatePath);
            ExcelWriter writer = write(type, os, null, false, null, false, null)
                    .withTemplate(templateResource.getStream())
                    .build();

            // 根据数量级判断 分页 or 单sheet导出
            int dataSize = data.size();
            // More than 65530 rows are filled into successive template sheets by branchSheet.
            if (dataSize > pageMaxSize) {
                branchSheet(fileName, writer, null, null, data);
            }
            else {
                // 这里如果想根据模板填充导出.需要在 模板的{}注明参数
                WriteSheet writeSheet = EasyExcel.writerSheet().build();
                writer.fill(data, writeSheet);
            }
            // finish is needed on both branches, because the writer is built directly rather than
            // through doWrite.
            writer.finish();

        } catch (IOException e) {
            throw new RuntimeException("导出Excel异常", e);
        }
    }

    //===================================== 【数据转换】=====================================
    /**
     * Head转使用数据结构
     * @param headList 头部字段集合
     * @return 数据格式List<List<String>> head
     */
    protected static List<List<String>> assembleHead(JSONArray headList) {
        // Each header becomes its own one-element list, EasyExcel's per-column head form:
        // ["Name","Age"] becomes [["Name"],["Age"]].
        List<List<String>> list = new ArrayList<>();
        headList.forEach(str -> {
            List<String> heads = new ArrayList<>();
            heads.add(str.toString());
            list.add(heads);
        });
        return list;
    }

    /**
     * Head转使用数据结构
     * @param headList 头部字段集合
     * @param customHeadMsg 自定义表头
     * @return 数据格式List<List<String>> head
     */
    private static List<List<String>> assembleHead(JSONArray headList, List<String> customHeadMsg) {
        List<List<String>> list = new ArrayList<>();
        // The custom lines are copied so that the caller's list is never changed, and a null list
        // is treated as empty.
        final List<String> finalCustomHeadMsg = Optional.ofNullable(customHeadMsg)
                .map(ArrayList::new) // 复制一份新的列表
                .orElse(new ArrayList<>());
        headList.forEach(str -> {
            // Every column gets a fresh copy of the custom lines followed by its own title, so
            // those lines become extra header rows above each title. For example, custom
            // ["Exported: X"] with headList ["Name"] gives [["Exported: X","Name"]].
            List<String> heads = new ArrayList<>(finalCustomHeadMsg);
            heads.add(str.toString());
            list.add(heads);
        });
        return list;
    }

    /**
     * 装配写入数据的List<List<Object>>格式
     * @param dataList 源数据集
     * @return 数据格式List<List<Object>> data
     */
    protected static List<List<Object>> assembleDataWithSlot(List<Object> dataList, List<Map<String, String>> exportFieldsSlot) {
        // 存放最终导出数据
        List<List<Object>> lists = new ArrayList<>(dataList.size());
        // 获取字典缓存服务
        LiuLiDictService liuLiDictService = SpringUtils.getBean(LiuLiDictService.class);
        // 获取 ApplicationUtils
        ApplicationUtils applicationUtils = SpringUtils.getBean(ApplicationUtils.class);
        // 判断是否为开发环境
        boolean isDev = applicationUtils.getEnvType() != EnvType.PROD;
        //非生产环境不翻译字典，仅提示
        if(isDev)LOGGER.warn("开发模式导出不获取字典键");
        // Each item must be a Map. Values are taken in the map's iteration order, not by key, so
        // that order must match headList.
        dataList.forEach(item -> {
            Map<String, Object> linkedMap = (Map<String, Object>) item;
            // 存放单个数据
            List<Object> data = new ArrayList<>();
            List<Object> valuesList = new ArrayList<>(linkedMap.values());
            IntStream.range(0, valuesList.size()).forEach(index -> {
                Object value = valuesList.get(index);
                // 空值显示为 --
                value = value == JSONObject.NULL ? "--" : Objects.requireNonNullElse(value, "--");
                // Slots are matched to columns by position. A column past the end of the slot
                // list, or any column when the list is empty, gets no conversion.
                Map<String, String> slot = (!exportFieldsSlot.isEmpty() && exportFieldsSlot.size() > index) ? exportFieldsSlot.get(index) : null;
                if (slot != null) {
                    // An unknown slotType, including the empty string that optString gives when
                    // the key is absent, leaves the value unchanged.
                    switch (slot.get("slotType")) {
                        case "int":
                            // For example, the text "42" becomes the int 42, while non-numeric
                            // text such as "--" is kept as it is.
                            value = NumberUtil.isNumber(value.toString()) ? NumberUtil.parseInt(value.toString(), 0) : value;
                            break;
                        case "badge":
                            // The dictionary label is looked up only in PROD and only when
                            // slotKeyMap is set; in other environments the raw value stays, which
                            // matches the warning logged above.
                            value = (slot.get("slotKeyMap") != null && applicationUtils.getEnvType() == EnvType.PROD) ? liuLiDictService.getDictLabel(slot.get("slotKeyMap"), value.toString()) : value;
                            break;
                        case "towDecimal":
                            // Numeric text is rounded to 2 places, for example "3.14159" becomes
                            // 3.14. Non-numeric text is kept as is. The value is parsed as double
                            // before rounding.
                            value = NumberUtil.isNumber(value.toString()) ? NumberUtil.round(NumberUtil.parseDouble(value.toString(), 0d), 2) : value;
                            break;
                        case "fourDecimal":
                            // Same as the two-place case but rounded to 4 places, so "2.718281"
                            // becomes 2.7183.
                            value = NumberUtil.isNumber(value.toString()) ? NumberUtil.round(NumberUtil.parseDouble(value.toString(), 0d), 4) : value;
                            break;
                    }
                }
                data.add(value);
            });
            lists.add(data);
        });
        return lists;
    }

    /**
     * 装配写入数据的List<List<Object>>格式
     * @param dataList 源数据集
     * @return 数据格式List<List<Object>> data
     */
    private static List<List<Object>> assembleDataWithFields(List<Object> dataList, List<String> fields) {
        // 存放最终导出数据
        List<List<Object>> lists = new ArrayList<>(dataList.size());
        // Columns follow the fields list, not the map's order. A field missing from the map gives
        // a null cell, while JSONObject.NULL becomes "--".
        dataList.forEach(item -> {
            Map<String, Object> linkedMap = (Map<String, Object>) item;
            // 存放单个数据
            List<Object> data = new ArrayList<>();
            fields.forEach(field -> {
                Object v = linkedMap.get(field);
                if (JSONObject.NULL == v) {
                    v = "--";
                }
                data.add(v);

            });
            lists.add(data);
        });
        return lists;
    }

    /**
     * 获取表头和字段对应关系
     * @param jsonArray 源数据集
     * @return 数据格式Map<String, Object> data
     */
    public static Map<String, Object> getTableHeaders(JSONArray jsonArray) {
        // 用于存放中文标题与字段对应关系
        Map<String, Object> headers = new HashMap<>();
        // 遍历数组元素
        for (int i = 0; i < jsonArray.length(); i++) {
            // 获取遍历数组元素的 JSONObject
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            // Each config element must hold a data object that maps a field key to a display
            // title. The map is inverted to title -> key, so {"f_name":"Name"} yields
            // {"Name":"f_name"}, and a later duplicate title overwrites an earlier one.
            JSONObject data = jsonObject.getJSONObject("data");
            // 遍历 JSONObject 的子属性
            for (String key : data.keySet()) {
                headers.put(data.getString(key),key);
            }
        }
        return headers;
    }

    /**
     * Same settings as the other full overload but without CharacterConverter. A handler is
     * obtained from the factory and initialised with the row count, task name and user before it
     * is registered, so progress can be tracked against dataSize.
     */
    protected static ExcelWriterBuilder write(String type, OutputStream os, ExcelConstant constants, boolean hasStyle, List<Object> style, boolean hasAppoint, List<Object> appointCell, List<String> customHeadMsg, int dataSize, String taskName, String userId) {
        // 数据写入进度处理类
        ExportStaffProgressWriteHandler exportStaffProgressWriteHandler = exportStaffProgressWriteHandlerObjectFactory.getObject();
        //初始化数据
        exportStaffProgressWriteHandler.init(dataSize, taskName, userId);
        return EasyExcel.write(os)
                .autoCloseStream(false)
                // 这里是解决 不能取消默认的头字体
                .useDefaultStyle(false)
                /** 大数值自动转换 防止失真 */
                .registerConverter(new ExcelBigNumberConvert())
                .registerConverter(new StringConverter())
                .registerConverter(new BaseDateConverter.LocalDateTimeConverter())
                /** excel类型 */
                .excelType(ExcelTypeEnum.valueOf(type))
                /** 自适应宽度 */
                .registerWriteHandler(new LongestMatchColumnWidthStyleStrategy())
                .registerWriteHandler(new CustomCellStyleHandler(customHeadMsg))
                // 设置 -- 头默认 高宽  body默认 高宽
                .registerWriteHandler(new SimpleRowHeightStyleStrategy((short) 20, (short) 20))
                // 注册导出进度处理
                .registerWriteHandler(exportStaffProgressWriteHandler);
    }

    /**
     * 合并两个 JSON 数组。
     * @param mappings 包含键值对映射的 JSON 数组。
     * @param baseArray 基础 JSON 数组。
     * @return 合并后的 JSON 数组。
     */
    public static JSONArray mergeJsonData(JSONArray mappings, JSONArray baseArray) {
        // 创建一个新的 JSONArray 用于存储结果数据
        JSONArray resultArray = new JSONArray();
        // 遍历基础 JSON 数组中的每个元素
        for (int i = 0; i < baseArray.length(); i++) {
            // 获取当前遍历到的基础对象
            JSONObject baseObject = baseArray.getJSONObject(i);
            // 创建一个新的 JSONObject 用于存储合并后的数据
            JSONObject finalObject = new JSONObject();
            // 遍历映射 JSON 数组中的每个元素
            for (int j = 0; j < mappings.length(); j++) {
                // 获取当前遍历到的映射对象
                JSONObject mapping = mappings.getJSONObject(j);
                // 获取表名
                String tableName = mapping.getString("tablename");
                // 获取映射中的数据对象
                JSONObject mappedData = mapping.getJSONObject("data");
                // 创建一个新的 JSONObject 用于存储当前映射的数据
                JSONObject newObject = new JSONObject();
                // 遍历映射数据对象中的每个键
                for (String key : mappedData.keySet()) {
                    // 如果基础对象中存在当前键
                    if (baseObject.has(key)) {
                        // 将基础对象中该键对应的值添加到新的 JSONObject 中
                        newObject.put(key, baseObject.get(key));
                    }
                }
                // 将表名及其对应的新的 JSONObject 添加到最终的 JSONObject 中
                finalObject.put(tableName, newObject);
            }
            // 将最终的 JSONObject 添加到结果 JSONArray 中
            resultArray.put(finalObject);
        }
        // 返回合并后的结果 JSONArray
        return resultArray;
    }

    /**
     * 导出excel带进度任务逻辑
     * @param dataList   源数据集
     * @param headList   头部字段集合
     */
    public String asyncExportExcelToServer(List<Object> dataList, JSONArray headList, String sheetName, List<String> customHeadMsg, String taskName, String userId) {
        // No style settings and no slots, so values are exported with only the "--" replacement.
        return asyncExportExcelToServer(dataList, headList, sheetName, null, false, null, false, null, customHeadMsg,taskName, userId, new ArrayList<>());
    }

    /**
     * 导出excel带进度任务逻辑
     * @param dataList   源数据集
     * @param headList   头部字段集合
     */
    public String asyncExportExcelToServer(List<Object> dataList, JSONArray headList, String sheetName,
                                           List<String> customHeadMsg, String taskName, String userId, JSONObject queryParams) {
        // Per-column conversions come from queryParams through getExportFieldsSlot.
        return asyncExportExcelToServer(dataList, headList, sheetName, null, false, null, false, null,customHeadMsg,taskName, userId, getExportFieldsSlot(queryParams));
    }

    /**
     * 自定义样式
     * @param dataList   数据
     * @param headList   字段
     * @param sheetName  表格名字
     * @param style      样式
     * @param hasStyle   任意行列调整
     * @param hasAppoint 指定行列调整样式
     * @param appointCell   指定行列调整
     * @param customHeadMsg       添加头部
     * @param taskName   任务名称
     * @param userId   用户id
     */
    private String asyncExportExcelToServer(List<Object> dataList, JSONArray headList, String sheetName,
                                            List<Object> style, boolean hasStyle, ExcelConstant constant,
                                            boolean hasAppoint, List<Object> appointCell,
                                            List<String> customHeadMsg, String taskName, String userId, List<Map<String, String>> exportFieldsSlot) {
        try {
            // Must run first, because it sets the pageMaxSize compared below.
            String type = getExcelType(dataList.size(), headList.length());
            // sheetName is replaced by the suffixed file name, so an unpaged sheet carries the
            // same name as the file, such as report_ followed by 32 hex characters and .xlsx.
            sheetName = encodingFilename(sheetName, type);
            //路径+文件名
            String filePath = getFilePath();
            String fileName = getFileName(sheetName);
            List<List<String>> head = assembleHead(headList, customHeadMsg);
            //赋值数据
            List<List<Object>> data = assembleDataWithSlot(dataList, exportFieldsSlot);
            int dataSize = dataList.size();
            // resolveExportFile rejects names that lead outside the export directory.
            // try-with-resources closes the stream, because the builder is set to leave it open.
            try (FileOutputStream fos = new FileOutputStream(resolveExportFile(filePath, fileName))){
                if (dataSize > pageMaxSize) {
                    // Paged sheets are named Sheet0, Sheet1 and so on, not after the file.
                    ExcelWriter writer = write(type, fos, constant, hasStyle, style, hasAppoint, appointCell, customHeadMsg, dataSize, taskName, userId).build();
                    branchSheet("Sheet", writer, head, data, null);
                    writer.finish();
                } else {
                    ExcelWriterBuilder builder = write(type, fos, constant, hasStyle, style, hasAppoint, appointCell, customHeadMsg, dataSize, taskName, userId);
                    builder.sheet(sheetName).head(head).doWrite(data);
                }
            }
            // The returned URL refers to the saved file name in the EXCEL directory.
            return filePathUtil.getFileDownloadUrlByServer("EXCEL", fileName);
        } catch (Exception e) {
            // Any failure, including a rejected file name, is rethrown unchecked with its cause.
            throw new RuntimeException("创建Excel异常！", e);
        }
    }

    /**
     * 导出文件到服务器（落盘）
     *
     * @param dataList   源数据集
     * @param headList   头部字段集合
     * @param fields     使用的字段
     * @param sheetName  sheet名称
     * @param style      样式设置
     * @param hasStyle   是否改变样式
     * @param constant   模板
     * @param hasAppoint 是否指定
     * @param appointCell   指定行列
     */
    private String exportExcelToServer(List<Object> dataList, JSONArray headList, List<String> fields,
                                       String sheetName, List<Object> style, boolean hasStyle, ExcelConstant constant,
                                       boolean hasAppoint, List<Object> appointCell, List<String> customHeadMsg, List<Map<String, String>> exportFieldsSlot) {
        try {
            String type = getExcelType(dataList.size(), headList.length());
            sheetName = encodingFilename(sheetName, type);
            //路径+文件名
            String filePath = getFilePath();
            String fileName = getFileName(sheetName);
            List<List<String>> head = assembleHead(headList, customHeadMsg);
            //赋值数据
            List<List<Object>> data = fields == null ? assembleDataWithSlot(dataList, exportFieldsSlot) : assembleDataWithFields(dataList, fields);
            int dataSize = dataList.size();
            try (FileOutputStream fos = new FileOutputStream(resolveExportFile(filePath, fileName))){
                if (dataSize > pageMaxSize) {
                    // Uses the write overload without progress tracking.
                    ExcelWriter writer = write(type, fos, constant, hasStyle, style, hasAppoint, appointCell, customHeadMsg).build();
                    branchSheet("Sheet", writer, head, data, null);
                    writer.finish();
                } else {
                    ExcelWriterBuilder builder = write(type, fos, constant, hasStyle, style, hasAppoint, appointCell, customHeadMsg);
                    builder.sheet(sheetName).head(head).doWrite(data);
                }
            }
            // Returns the download URL for the saved file.
            return filePathUtil.getFileDownloadUrlByServer("EXCEL", fileName);
        } catch (Exception e) {
            throw new RuntimeException("创建Excel异常！", e);
        }
    }

    /**
     * 导出Excel到后台并获取下载链接
     *
     * @param dataList  源数据集合
     * @param headList  表头集合
     * @param sheetName （可选）sheet名称
     * @return 下载链接地址
     */
    public String exportExcelToServer(List<Object> dataList, JSONArray headList, String sheetName) {
        List<String> headerMsg = new ArrayList<>();
        // Adds one header row above the column titles that carries the export time.
        headerMsg.add("导出时间：" + DateTools.getNow2());
        return exportExcelToServer(dataList, headList, null, sheetName, null, false, null, false, null, headerMsg, new ArrayList<>());
    }

    /**
     * 导出Excel到后台并获取下载链接
     *
     * @param dataList  源数据集合
     * @param headList  表头集合
     * @param sheetName （可选）sheet名称
     * @return 下载链接地址
     */
    public String exportExcelToServer(List<Object> dataList, JSONArray headList, String sheetName, List<String> customHeadMsg, JSONObject queryParams) {
        // Like the overload below, but with slot conversions taken from queryParams.
        return exportExcelToServer(dataList, headList, null, sheetName, null, false, null, false, null, customHeadMsg, getExportFieldsSlot(queryParams));
    }

    /**
     * 导出Excel到后台并获取下载链接
     *
     * @param dataList  源数据集合
     * @param headList  表头集合
     * @param sheetName （可选）sheet名称
     * @return 下载链接地址
     */
    public String exportExcelToServer(List<Object> dataList, JSONArray headList, String sheetName, List<String> customHeadMsg) {
        // Uses the caller's header lines with no slot conversions.
        return exportExcelToServer(dataList, headList, null, sheetName, null, false, null, false, null, customHeadMsg, new ArrayList<>());
    }

    /**
     * 导出Excel到后台并获取下载链接
     *
     * @param dataList  源数据集合
     * @param fieldList  展示字段集合["host:主机","status:状态"]
     * @param sheetName （可选）sheet名称
     * @return 下载链接地址
     */
    public String exportExcelToServerByFieldList(List<Object> dataList, JSONArray fieldList, String sheetName) {
        // Each entry "key:title" is split on ':', so "host:Host" gives field host and header Host.
        // An entry without a colon throws ArrayIndexOutOfBoundsException, and text after a second
        // colon is dropped.
        JSONArray headList = new JSONArray();
        List<String> fields = new ArrayList<>(fieldList.length());
        for (Object temp : fieldList) {
            fields.add(((String) temp).split(":")[0]);
            headList.put(((String) temp).split(":")[1]);
        }
        // The fields list drives which values are exported and in what order.
        return exportExcelToServer(dataList, headList, fields, sheetName, null, false, null, false, null, new ArrayList<>(), new ArrayList<>());
    }

    /**
     * 根据V3json配置读取Excel的数据
     * @param filepath Excel文件路径
     * @param jsonName json文件名字
     * @param isRemote  true:从网页上传读取处理，false：从本地文件读取处理
     */
    public JSONArray readExcelByV3Json(String filepath, String jsonName, Boolean isRemote) {
        // 兼容Linux和win路径
        filepath = filepath.replace("\\", "/");
        // The same empty array is returned for remote uploads.
        JSONArray result = new JSONArray();
        // 远程网页上传则不处理，直接返回
        if (isRemote) {
            // A remote upload returns an empty array without reading any file.
            return result;
        }
        //读取本地文件则获取配置json再处理
        try {
            // The config file is looked up under classpath /impexp/imp/ by jsonName.
            Resource resource = resourceLoader.getResource("classpath:/impexp/imp/"+jsonName);
            //读取配置json
            byte[] bytes = FileCopyUtils.copyToByteArray(resource.getInputStream());
            // The config bytes are decoded as UTF-8 before being parsed into a JSONArray.
            JSONArray config = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            // getTableHeaders turns the config into a title -> field map for the listener, and
            // rows are read without validation.
            JSONArray basedata = new JSONArray(ExcelService.importExcel(new FileInputStream(filepath), getTableHeaders(config), false).getList());
            // For each row, mergeJsonData builds one sub-object per config entry under its
            // tablename, holding only that entry's data keys that the row contains.
            return mergeJsonData(config, basedata);
        } catch (Exception e) {
            // Any I/O, JSON or read failure is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * 根据V3json配置读取Excel的数据
     * @param filepath Excel文件路径
     * @param config Excel json配置
     * @param isRemote  true:从网页上传读取处理，false：从本地文件读取处理
     */
    public JSONArray readExcelByV3Json(String filepath, JSONArray config, Boolean isRemote) {
        // 兼容Linux和win路径
        filepath = filepath.replace("\\", "/");
        JSONArray result = new JSONArray();
        // 远程网页上传则不处理，直接返回
        if (isRemote) {
            // A remote upload returns an empty array without reading any file.
            return result;
        }
        //读取本地文件再处理
        try {
            // Same steps as the other overload, but the config is supplied by the caller instead
            // of being loaded from the classpath.
            JSONArray basedata = new JSONArray(ExcelService.importExcel(new FileInputStream(filepath), getTableHeaders(config), false).getList());
            return mergeJsonData(config, basedata);
        } catch (Exception e) {
            // Any read or JSON failure is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取文件路径，目录不存在时创建
     */
    protected String getFilePath() {
        // Empty name argument, so the result is the EXCEL directory itself.
        String fullPath = filePathUtil.getFileFullPathByServer("EXCEL", "");
        File file =new File(fullPath);
        if (!file.exists()) {
            // Creates missing parent directories as well; the result of mkdirs is not checked
            // here.
            file.mkdirs();
        }
        return fullPath;
    }

    /**
     * 拼接导出文件路径，并确保文件位于导出目录之内
     */
    private static File resolveExportFile(String filePath, String fileName) throws IOException {
        // Both paths are canonicalised, which resolves ".." and links, before they are compared.
        File base = new File(filePath).getCanonicalFile();
        // filePath and fileName are joined by plain concatenation, so filePath needs a trailing
        // separator; otherwise the target lands beside the directory and is rejected below.
        File target = new File(filePath + fileName).getCanonicalFile();
        // The target must lie strictly inside base. A fileName of "../x.xlsx" or an empty name
        // gives a path outside base or equal to it and throws IllegalArgumentException.
        if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
            throw new IllegalArgumentException("文件名不合法：" + fileName);
        }
        return target;
    }

    /**
     * 获取文件名称
     * @param name 表名
     * @return 表名为空时返回随机xlsx文件名
     */
    public String getFileName( String name) {
        // Only a null name is replaced; a non-null name, even an empty one, is returned unchanged.
        return name==null?(UUID.randomUUID()+".xlsx"):name;
    }

    /**
     * 获取导出文件特殊item
     * @param queryParams queryParams
     */
    public List<Map<String, String>> getExportFieldsSlot(JSONObject queryParams) {
        // optJSONArray gives null for a missing key or a non-array value, and the check below
        // handles that.
        JSONArray chineseQueryColumnArray = queryParams.optJSONArray("chineseQueryColumnArray");
        JSONArray columnJson = queryParams.optJSONArray("columnJson");
        List<Map<String, String>> exportFieldsSlot = new ArrayList<>();
        // Both arrays must be present and the selected-column array non-empty; otherwise the list
        // stays empty and no conversion is applied.
        if (chineseQueryColumnArray != null && columnJson != null && !chineseQueryColumnArray.isEmpty()) {
            for (int i = 0; i < chineseQueryColumnArray.length(); i++) {
                for (int j = 0; j < columnJson.length(); j++) {
                    // Slots are appended in the order of chineseQueryColumnArray, so slot i lines
                    // up with exported column i as assembleDataWithSlot expects. A title matching
                    // no columnJson entry adds no slot, and one matching several adds several.
                    // Every columnJson entry needs a title, or getString throws.
                    if (columnJson.getJSONObject(j).getString("title").equals(chineseQueryColumnArray.getString(i))) {
                        Map<String, String> slot = new HashMap<>();
                        // optString stores "" when slotType is absent, which the switch in
                        // assembleDataWithSlot ignores.
                        slot.put("slotType", columnJson.getJSONObject(j).optString("slotType"));
                        if (columnJson.getJSONObject(j).has("slotKeyMap")) {
                            // slotKeyMap is stored only when it is present; badge conversion is
                            // skipped when it is missing.
                            slot.put("slotKeyMap", columnJson.getJSONObject(j).optString("slotKeyMap"));
                        }
                        exportFieldsSlot.add(slot);
                    }
                }
            }
        }
        return exportFieldsSlot;
    }
}
