package com.drarenor.athena.service.pagedesign;

import com.drarenor.athena.dto.activity.GenerateLayoutRespVo;
import com.drarenor.athena.dto.activity.PageDesignGenerateLayoutRequest;
import java.util.List;

public interface PageUIElementService {

    /**
     * The list layout of each requested data source, generated from the requested model.
     */
    List<GenerateLayoutRespVo> generateLayoutByDataSource(PageDesignGenerateLayoutRequest request);
}
