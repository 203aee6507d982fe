package com.drarenor.athena.agiledata.domain.target;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * EXCEL 作業 - 設定錯誤時的錯誤訊息
 */
@Data
@Accessors(chain = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "agiledata_error_synonym")
public class ErrorExcelVo<T> {

    /**
     * parent - id
     */
    @Id
    String id;

    /**
     * error excelVo
     */
    List<T> excelVos;
}
