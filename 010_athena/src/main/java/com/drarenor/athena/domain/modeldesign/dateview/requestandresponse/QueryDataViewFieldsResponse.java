package com.drarenor.athena.domain.modeldesign.dateview.requestandresponse;

import java.util.List;

import lombok.Data;

/**
 * The fields a data view of a model can show: data_code is the main table, mainField its fields and
 * relateSubField the sub tables (each with its fields as relateSubField).
 */
@Data
public class QueryDataViewFieldsResponse {
    private String data_code;
    private List<ResponseField> mainField;
    private List<ResponseField> relateSubField;
}
