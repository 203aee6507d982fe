/*
 * Contract for business directories and the objects under them. It covers adding and updating
 * entries, reading directory trees, refreshing parts of a tree, deleting, and processing the data
 * views, page designs, processes and events tied to a business code.
 */
package com.drarenor.athena.service.dataView;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.domain.modeldesign.BusinessDirModel;
import com.drarenor.athena.domain.modeldesign.BusinessDirTreeInfo;
import com.drarenor.athena.domain.modeldesign.IntegrationAutomationInfo;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.BusinessAddRequest;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.BusinessAddResponse;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.BusinessDeleteRequest;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.BusinessPartRefreshRequest;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.BusinessQueryRequest;
import com.drarenor.athena.domain.modeldesign.dateview.requestandresponse.BusinessUpdateRequest;
import com.drarenor.athena.listener.businessListener.BusinessDirEvent;
import com.drarenor.athena.mongodb.domain.api.ApiModelInfo;
import java.util.List;

public interface BusinessAssignService {
    /**
     * Only the creation methods take a token string: this one, initBusinessDir and createModel.
     */
    BusinessAddResponse businessAssignAdd(BusinessAddRequest businessAddRequest, String token);

    String initBusinessDir(BusinessAddRequest businessAddRequest, String businessCode, String token);

    void businessAssignUpdate(BusinessUpdateRequest businessUpdateRequest);

    List<BusinessDirModel> queryList(String application, String businessCode);

    void businessDealDataView(String businessCode);

    /**
     * The other deal methods take a business code, but page-design processing receives a
     * BusinessDirEvent from the listener package.
     */
    void businessDealPageDesign(BusinessDirEvent businessDirEvent);

    void businessDelete(BusinessDeleteRequest businessDeleteRequest);

    BusinessDirTreeInfo businessPartRefresh(BusinessPartRefreshRequest businessPartRefreshRequest);

    BusinessDirModel queryPageDesign(BusinessQueryRequest businessQueryRequest);

    void businessDealProcess(String businessCode);

    void businessRefreshAll(String businessCode);

    void businessDealEvents(String businessCode);

    /**
     * Automation info is exchanged as an untyped fastjson JSONObject for both update and query, so
     * the signature fixes no keys.
     */
    void autoInfoUpdate(JSONObject jsonObject);

    IntegrationAutomationInfo autoInfoQuery(JSONObject jsonObject);

    BusinessAddResponse createModel(ApiModelInfo apiModelInfo, String token);

    List<BusinessDirModel> queryBusinessList(String application, String businessCode);

    /**
     * Both refresh variants take a BusinessPartRefreshRequest and return a BusinessDirTreeInfo.
     */
    BusinessDirTreeInfo businessTreePartRefresh(BusinessPartRefreshRequest businessPartRefreshRequest);

    void businessObjectDelete(BusinessDeleteRequest businessDeleteRequest);

    boolean judgeBusinessDirEmpty(String businessCode);
}
