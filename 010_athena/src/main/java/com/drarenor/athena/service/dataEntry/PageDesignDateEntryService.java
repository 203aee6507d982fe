/*
 * Single entry point that turns a PageDesignAddRequest into a PageDesignAddResponse.
 */
package com.drarenor.athena.service.dataEntry;

import com.drarenor.athena.domain.pagedesign.PageDesignAddRequest;
import com.drarenor.athena.domain.pagedesign.PageDesignAddResponse;

public interface PageDesignDateEntryService {
    PageDesignAddResponse pageDesignAdd(PageDesignAddRequest pageDesignAddRequest);
}

