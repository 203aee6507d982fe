/*
 * Bundles the result of an Excel check: a flag, the Apache POI workbook and sheet, and a list of
 * strings.
 */
package com.drarenor.athena.agiledata.domain.sceneTrigger.excelVo;

import java.util.List;

import lombok.Data;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 *  ExcelCheckRtn 参数传递封装类
 */
@Data
public class ExcelCheckRtn {

    /**
     * Boxed Boolean, so it stays null until set.
     */
    private Boolean flag;
    private Sheet sheet;
    private List<String> list;
    private Workbook workbook;

}
