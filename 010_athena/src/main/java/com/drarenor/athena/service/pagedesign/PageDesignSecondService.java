/*
 * Declares one operation: it takes a page design, its application and a new-creation flag, and
 * returns a page design.
 */
package com.drarenor.athena.service.pagedesign;

import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.mongodb.domain.application.Application;

public interface PageDesignSecondService {
    PageDesign dealIndexPageUIElement(PageDesign pageDesign, Application application, boolean newCreateFlag);
}

