/*
 * Builds one list layout per requested data source name. It looks up the model by model code and
 * service code. Each layout then comes from the page design element service, given the name, that
 * source's entry from the request's data sources, the model and the request category.
 */
package com.drarenor.athena.service.pagedesign.impl;

import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.dto.activity.GenerateLayoutRespVo;
import com.drarenor.athena.dto.activity.PageDesignGenerateLayoutRequest;
import com.drarenor.athena.service.dataEntry.PageDesignElementService;
import com.drarenor.athena.service.pagedesign.PageUIElementService;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PageUIElementServiceImpl implements PageUIElementService {

    @Autowired
    private PageDesignModelDao pageDesignModelDao;

    @Autowired
    private PageDesignElementService pageDesignElementService;

    @Override
    public List<GenerateLayoutRespVo> generateLayoutByDataSource(PageDesignGenerateLayoutRequest request) {
        PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeAndServiceCode(request.getModelCode(), request.getServiceCode());
        if (pageDesignModel == null) {
            // A missing model fails the whole request, even when no data source names were sent.
            throw new BusinessException("模型不存在!");
        }
        List<GenerateLayoutRespVo> layouts = new ArrayList<>();
        if (request.getDataSourceNames() == null) {
            // Null names give an empty list, not null, once the model is found.
            return layouts;
        }
        for (String dataSourceName : request.getDataSourceNames()) {
            GenerateLayoutRespVo layout = new GenerateLayoutRespVo();
            layout.setDataSourceName(dataSourceName);
            layout.setLayout(pageDesignElementService.getPageDslLayout(dataSourceName,
                    request.getDataSources() == null ? null : request.getDataSources().get(dataSourceName), null,
                    pageDesignModel, null, null, request.getCategory()));
            // The output keeps the order of the requested names, and a duplicate name yields a
            // duplicate layout.
            layouts.add(layout);
        }
        return layouts;
    }
}
