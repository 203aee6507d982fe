package com.drarenor.athena.service.application;

import com.drarenor.athena.mongodb.domain.application.ApplicationConfig;
import com.drarenor.athena.service.application.addApplication.AbstractApplicationService;

import java.util.List;
import java.util.Map;

public interface ApplicationConfigService {

    /**
     * The solution cards in sort order; only the popular ones when popular is 1.
     */
    List<ApplicationConfig> querySolutionCards(Integer popular);

    /**
     * The designer of each application type that has one, by appType.
     */
    Map<Integer, Object> querySolutionDesigner();

    /**
     * The navigation bar of the application's type; null when the type has none.
     */
    Object queryNavigationBar(String appCode);

    /**
     * The bean doing the extra actions of the application type; null when none is configured.
     */
    AbstractApplicationService getAppCreateExtraActionBean(Integer appType);
}
