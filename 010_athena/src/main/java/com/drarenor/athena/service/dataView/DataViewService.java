package com.drarenor.athena.service.dataView;

import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.QueryDataViewFieldsRequest;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.QueryDataViewFieldsResponse;
import com.drarenor.athena.dto.application.ApplicationCopyMappingDto;

public interface DataViewService {

    /**
     * The fields a data view of the model (modelId of service productCode) can show: the main table's and,
     * per sub table, the sub table with its fields.
     */
    QueryDataViewFieldsResponse queryDataViewFields(QueryDataViewFieldsRequest request);

    /**
     * Copies the data views of the business object being copied (the DTO's businessCode) with the codes
     * mapped to the new application's.
     */
    void copyDataView(ApplicationCopyMappingDto applicationCopyMappingDto);

    void deleteDataView(String code);
}
