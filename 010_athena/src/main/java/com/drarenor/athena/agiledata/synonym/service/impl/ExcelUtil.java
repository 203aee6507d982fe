package com.drarenor.athena.agiledata.synonym.service.impl;

import com.alibaba.excel.EasyExcel;
import com.drarenor.athena.base.BusinessException;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes rows to an Excel sheet with EasyExcel; the columns come from the row class.
 */
public class ExcelUtil {

    private ExcelUtil() {
    }

    /**
     * Sends the rows to the response as an attachment named fileName.
     */
    public static <T> void downloadExcel(List<T> rows, HttpServletResponse response, String fileName, Class<T> clazz) {
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20"));
        try {
            EasyExcel.write(response.getOutputStream(), clazz).sheet().doWrite(rows);
        } catch (IOException e) {
            throw new BusinessException("导出Excel失败", e);
        }
    }
}
