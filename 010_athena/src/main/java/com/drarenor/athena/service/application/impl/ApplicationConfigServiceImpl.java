/*
 * Reads the per-application-type configuration documents from Mongo. From them it gives solution
 * cards sorted by their sort field, designers keyed by appType, the navigation bar for an
 * application's type, and a Spring bean looked up by the name stored in a type's extraActionBean.
 */
package com.drarenor.athena.service.application.impl;

import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dao.mongodao.ApplicationConfigMongoDao;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.ApplicationConfig;
import com.drarenor.athena.service.application.ApplicationConfigService;
import com.drarenor.athena.service.application.addApplication.AbstractApplicationService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class ApplicationConfigServiceImpl implements ApplicationConfigService {

    @Autowired
    private ApplicationConfigMongoDao applicationConfigMongoDao;

    @Autowired
    private ApplicationMongoDao applicationMongoDao;

    @Autowired
    private ApplicationContext applicationContext;

    @Override
    public List<ApplicationConfig> querySolutionCards(Integer popular) {
        Query query = new Query();
        // A null popular leaves the query unfiltered and returns every card. Any other value, not
        // only 1, filters by equality.
        if (popular != null) {
            query.addCriteria(Criteria.where("popular").is(popular));
        }
        query.with(Sort.by(Sort.Direction.ASC, "sort"));
        return applicationConfigMongoDao.findByQuery(query);
    }

    @Override
    public Map<Integer, Object> querySolutionDesigner() {
        // LinkedHashMap keeps the order the query returned. When two configs share an appType, the
        // later one overwrites the earlier.
        Map<Integer, Object> designers = new LinkedHashMap<>();
        // Mongo's not-equal-null also excludes documents where designer is missing, so only
        // configs with a designer are read.
        for (ApplicationConfig config : applicationConfigMongoDao.findByQuery(new Query(Criteria.where("designer").ne(null)))) {
            designers.put(config.getAppType(), config.getDesigner());
        }
        return designers;
    }

    @Override
    public Object queryNavigationBar(String appCode) {
        Application application = applicationMongoDao.getApplication(appCode);
        if (application == null) {
            // An unknown application code is an error, while a known application whose type has no
            // config gives null.
            throw new BusinessException("应用不存在！");
        }
        ApplicationConfig config = applicationConfigMongoDao.findByAppType(application.getAppType());
        return config == null ? null : config.getNavigationBar();
    }

    @Override
    public AbstractApplicationService getAppCreateExtraActionBean(Integer appType) {
        ApplicationConfig config = applicationConfigMongoDao.findByAppType(appType);
        if (config == null || StringUtils.isEmpty(config.getExtraActionBean())) {
            return null;
        }
        // Spring's getBean by name and type throws when no bean has that name or the bean is not
        // an AbstractApplicationService. A misconfigured name therefore fails here instead of
        // returning null.
        return applicationContext.getBean(config.getExtraActionBean(), AbstractApplicationService.class);
    }
}
