/*
 * Stores and queries automatic release tasks in MongoDB through the primary repository decorator,
 * and looks up an application by its code. The UNFINISHED status list is shared by the open-task
 * queries. Changing it therefore changes both what is listed as pending and what blocks creating a
 * new task. Paging counts the matching tasks before sorting and slicing, so the total covers every
 * match rather than one page.
 */
package com.drarenor.athena.agiledata.dao;

import com.drarenor.athena.agiledata.dto.autoSwitch.AutoSwichPageReq;
import com.drarenor.athena.agiledata.dto.autoSwitch.AutoSwitch;
import com.drarenor.athena.agiledata.enums.SwitchExecuteStatus;
import com.drarenor.athena.agiledata.synonym.domain.po.PageVo;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Automatic release tasks.
 */
@Repository
public class AutoSwitchDao {

    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    public void delete(AutoSwitch entity) {
        mongoPrimaryRepositoryDecorator.delete(entity);
    }

    public void insert(AutoSwitch entity) {
        mongoPrimaryRepositoryDecorator.insert(entity);
    }

    /**
     * save writes the whole entity, replacing the stored document with the same id or inserting it
     * when none exists.
     */
    public void update(AutoSwitch entity) {
        mongoPrimaryRepositoryDecorator.save(entity);
    }

    /**
     * Status codes that count as waiting or running; tasks in SUCCESS or FAILED are treated as
     * finished.
     */
    private static final List<String> UNFINISHED = Arrays.asList(SwitchExecuteStatus.ON_EXECUTE.getCode(), SwitchExecuteStatus.EXECUTE.getCode());

    public AutoSwitch get(String id) {
        return mongoPrimaryRepositoryDecorator.findById(id, AutoSwitch.class);
    }

    public Application getApplication(String code) {
        return mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("code").is(code)), Application.class);
    }

    /**
     * The tasks waiting or running.
     */
    public List<AutoSwitch> findUnEndList() {
        return mongoPrimaryRepositoryDecorator.find(new Query(Criteria.where("status").in(UNFINISHED)), AutoSwitch.class);
    }

    /**
     * Whether the application has no task waiting or running (so a new one may be created).
     */
    public boolean countUnableList(String application) {
        return mongoPrimaryRepositoryDecorator.count(new Query(Criteria.where("application").is(application).and("status").in(UNFINISHED)), AutoSwitch.class) == 0;
    }

    /**
     * Tasks of an application (all when none is given), newest first; pageNo counts from 1.
     */
    public PageVo<AutoSwitch> page(AutoSwichPageReq req) {
        Query query = new Query();
        if (StringUtils.isNotBlank(req.getApplication())) {
            query.addCriteria(Criteria.where("application").is(req.getApplication()));
        }
        long total = mongoPrimaryRepositoryDecorator.count(query, AutoSwitch.class);
        // A pageSize of 0 or below falls back to 10.
        int pageSize = req.getPageSize() > 0 ? req.getPageSize() : 10;
        // A pageNo below 1 is read as 1. For example, pageNo 3 with pageSize 10 skips 20 tasks and
        // takes the next 10. The long cast keeps the product from overflowing int.
        query.with(Sort.by(Sort.Direction.DESC, "createDate")).skip((long) (Math.max(req.getPageNo(), 1) - 1) * pageSize).limit(pageSize);
        PageVo<AutoSwitch> page = new PageVo<>();
        page.setList(mongoPrimaryRepositoryDecorator.find(query, AutoSwitch.class));
        page.setTotal(total);
        // Echoes the pageNo as requested, even when 0 or a negative number was read as page 1.
        page.setPageNo(req.getPageNo());
        page.setPageSize(pageSize);
        return page;
    }
}
