package com.drarenor.athena.dao.mongodao;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.dsl.DslMobile;
import com.drarenor.athena.domain.dsl.ElementsDsl;
import com.drarenor.athena.domain.dsl.component.AbstractComponent;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.PageUIElement;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * The UI elements (data components) of page designs and page views, kept in the branch's
 * pageUIElement collection and linked to their page by activityId.
 */
@Repository
public class PageUIElementDao {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public List<PageUIElement> queryPageUIElementsByActivityId(String activityId) {
        return queryByActivityId(Collections.singletonList(activityId));
    }

    public List<PageUIElement> queryByActivityId(List<String> activityIds) {
        return mongoMultiVersionsRepositoryDecorator.find(byActivityIds(activityIds), PageUIElement.class);
    }

    /**
     * The elements of the given pages (activity ids).
     */
    public List<PageUIElement> queryBy(List<String> activityIds) {
        return queryByActivityId(activityIds);
    }

    /**
     * The elements of one page (its code is their activityId).
     */
    public List<PageUIElement> findByCode(String code) {
        return queryPageUIElementsByActivityId(code);
    }

    public void deleteByActivityId(String activityId) {
        deleteByActivityId(Collections.singletonList(activityId));
    }

    public void deleteByActivityId(List<String> activityIds) {
        mongoMultiVersionsRepositoryDecorator.remove(byActivityIds(activityIds), PageUIElement.class);
    }

    public void insertPageUIElement(PageUIElement pageUIElement) {
        mongoMultiVersionsRepositoryDecorator.insert(pageUIElement);
    }

    public void savePageUIElement(PageUIElement pageUIElement) {
        mongoMultiVersionsRepositoryDecorator.save(pageUIElement);
    }

    /**
     * Replaces the stored elements of the pages the given elements belong to with these elements.
     */
    public void batchSavePageUIElement(List<PageUIElement> pageUIElements, String application) {
        if (CollectionUtils.isEmpty(pageUIElements)) {
            return;
        }
        deleteByActivityId(pageUIElements.stream().map(PageUIElement::getActivityId).distinct().collect(Collectors.toList()));
        pageUIElements.forEach(pageUIElement -> pageUIElement.setApplication(application));
        mongoMultiVersionsRepositoryDecorator.insertAll(PageUIElement.class, pageUIElements);
    }

    /**
     * A new element of the page holding the components, actions and settings of the DSL, stored at once.
     */
    public PageUIElement insertPageUIElement(PageDesign pageDesign, Dsl dsl, DataView dataView, String pageCode, String code) {
        PageUIElement pageUIElement = newElement(pageDesign, JSON.parseObject(JSON.toJSONString(dsl), ElementsDsl.class), pageCode, code);
        insertPageUIElement(pageUIElement);
        return pageUIElement;
    }

    /**
     * A new (not stored) element of the page from a mobile DSL, with the given mobile layout.
     */
    public PageUIElement getPageUIElement4Mobile(PageDesign pageDesign, DslMobile dsl, DataView dataView, String pageCode, String code,
                                                 List<Map<String, Object>> layout) {
        ElementsDsl elements = JSON.parseObject(JSON.toJSONString(dsl), ElementsDsl.class);
        elements.setLayout(JSON.parseArray(JSON.toJSONString(layout), AbstractComponent.class));
        return newElement(pageDesign, elements, pageCode, code);
    }

    private PageUIElement newElement(PageDesign pageDesign, ElementsDsl elements, String pageCode, String code) {
        PageUIElement pageUIElement = new PageUIElement();
        pageUIElement.setCode(code);
        pageUIElement.setPageCode(pageCode);
        pageUIElement.setActivityId(pageDesign.getCode());
        pageUIElement.setApplication(pageDesign.getApplication());
        pageUIElement.setTenantId(pageDesign.getTenantId());
        pageUIElement.setElements(elements);
        return pageUIElement;
    }

    private Query byActivityIds(List<String> activityIds) {
        return new Query(Criteria.where("activityId").in(activityIds));
    }
}
