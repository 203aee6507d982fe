/*
 * Contract for building a new page design's data sources and UI elements. The inputs are the add
 * request, the model, the data view queries, the page design code and an API map.
 */
package com.drarenor.athena.service.dataEntry;

import com.drarenor.athena.domain.form.StateManagement;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.pagedesign.PageDesignAddRequest;
import com.drarenor.athena.domain.pagedesign.PageDesignDataSourceVO;
import com.drarenor.athena.domain.pagedesign.PageUIElement;
import java.util.List;
import java.util.Map;

public interface GenerateDataSourceSubmitService {
    PageDesignDataSourceVO generateDataSource(PageDesignAddRequest pageDesignAddRequest, PageDesignModel pageDesignModel, List<DataView> dataViewQuerys, String pageDesignCode, Map<String, String> apiMap);
    /**
     * Elements take a PageDesignDataSourceVO, the type that generateDataSource returns, plus a
     * navigate model, a status flag and a business code.
     */
    List<PageUIElement> generateElements(PageDesignDataSourceVO pageDesignDataSourceVO, PageDesignAddRequest pageDesignAddRequest, PageDesignModel pageDesignModel, List<DataView> dataViewQuerys, String pageDesignCode, Map<String, String> apiMap, PageDesignModel navigateModel, boolean manageStatusFlag, String businessCode);
    StateManagement generateExtendedFields(boolean manageStatusFlag);
    /**
     * The index variant yields a single PageUIElement rather than a list, and takes an
     * indexDataSourceKey.
     */
    PageUIElement generateIndexElements(PageDesignDataSourceVO pageDesignDataSourceVO, PageDesignAddRequest pageDesignAddRequest, PageDesignModel pageDesignModel, List<DataView> dataViewQueries, String pageDesignCode, Map<String, String> apiMap, String indexDataSourceKey);
}

