/*
 * Builds the Mongo query that selects the data views for a page design request. Explicit view
 * codes win, the model and service pair is the fallback, and when neither is given an empty list
 * comes back without touching the database. The result is whatever DataViewMongoDao.find returns
 * for that criteria.
 */
package com.drarenor.athena.service.dataEntry;

import cn.hutool.core.collection.CollUtil;
import com.drarenor.athena.dao.mongodao.dataview.DataViewMongoDao;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.pagedesign.PageDesignAddRequest;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Finds the data views a new page design is generated from.
 */
@Service
public class PageDesignGenerateService {

    @Autowired
    private DataViewMongoDao dataViewMongoDao;

    /**
     * The data views the request names (dataViewCodes, dataViewCode); when it names none, the views of its
     * model (simpleModelCode in the service simpleModelServiceCode).
     */
    public List<DataView> getDataViewQuerys(PageDesignAddRequest pageDesignAddRequest) {
        // Codes from the list come first. The single code is then appended only if it is not blank
        // and not already present, so a code given in both places is queried once.
        List<String> codes = new ArrayList<>();
        if (CollUtil.isNotEmpty(pageDesignAddRequest.getDataViewCodes())) {
            codes.addAll(pageDesignAddRequest.getDataViewCodes());
        }
        if (StringUtils.isNotBlank(pageDesignAddRequest.getDataViewCode()) && !codes.contains(pageDesignAddRequest.getDataViewCode())) {
            codes.add(pageDesignAddRequest.getDataViewCode());
        }
        Criteria criteria;
        // Example: dataViewCodes [a, b] plus dataViewCode b gives codes [a, b], and the model
        // fields are ignored entirely.
        if (!codes.isEmpty()) {
            criteria = Criteria.where("code").in(codes);
        } else if (StringUtils.isNotBlank(pageDesignAddRequest.getSimpleModelCode())) {
            criteria = Criteria.where("modelId").is(pageDesignAddRequest.getSimpleModelCode())
                    .and("productCode").is(pageDesignAddRequest.getSimpleModelServiceCode());
        } else {
            // No codes and no model code were given, so no query is run.
            return new ArrayList<>();
        }
        return dataViewMongoDao.find(new Query(criteria));
    }
}
