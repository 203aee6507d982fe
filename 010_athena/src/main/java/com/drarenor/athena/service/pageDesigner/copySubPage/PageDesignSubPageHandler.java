package com.drarenor.athena.service.pageDesigner.copySubPage;

import com.drarenor.athena.domain.pagedesign.PageDesign;
import org.springframework.stereotype.Component;

/**
 * Sub pages of the page designs of data entries (comeFrom DATA_ENTRY).
 */
@Component
public class PageDesignSubPageHandler extends AbstractSubPageHandler<PageDesign> {

    private static final String DATA_ENTRY = "DATA_ENTRY";

    @Override
    protected String comeFrom() {
        return DATA_ENTRY;
    }

    @Override
    protected String application(PageDesign parent) {
        return parent.getApplication();
    }
}
