/*
 * Serves preset lookups by building a Criteria on the "key" field and running it through the
 * primary repository decorator. The two init lookups use findOne on fixed keys. selectData adds a
 * condition on the title and reshapes each PresetData into a ButtonConfigData.
 */
package com.drarenor.athena.service.button.impl;

import com.drarenor.athena.mongodb.domain.ButtonConfigData;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.service.button.DataEnterButtonService;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Presets live in the primary database. Button presets of a page are stored under the key "BUTTON_" + pattern with
 * the category as title (no title: every category of the pattern); the value holds the button's configuration.
 */
@Service
public class DataEnterButtonServiceImpl implements DataEnterButtonService {
    /**
     * These keys are package-visible. The two init presets are looked up by exact key, while the
     * prefix is joined to a pattern, e.g. pattern "P" gives key "BUTTON_P".
     */
    static final String MANUALLY_INIT_KEY = "MANUALLY_INIT";
    static final String PROJECT_INIT_KEY = "PROJECT_INIT";
    static final String BUTTON_KEY_PREFIX = "BUTTON_";

    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Override
    public List<PresetData> queryButtonsByKey(String key) {
        return mongoPrimaryRepositoryDecorator.find(new Query(Criteria.where("key").is(key)), PresetData.class);
    }

    @Override
    public PresetData queryManuallyInitData() {
        return mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("key").is(MANUALLY_INIT_KEY)), PresetData.class);
    }

    @Override
    public PresetData queryProjectInitData() {
        return mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("key").is(PROJECT_INIT_KEY)), PresetData.class);
    }

    @Override
    public List<ButtonConfigData> selectData(String pattern, String category, boolean withCommon) {
        Criteria criteria = Criteria.where("key").is(BUTTON_KEY_PREFIX + pattern);
        // With withCommon the query is key AND (title = category OR title null), and in Mongo a
        // null match also finds presets that have no title at all. Without it the query is key AND
        // title = category only.
        criteria = withCommon ? criteria.orOperator(Criteria.where("title").is(category), Criteria.where("title").is(null))
                : criteria.and("title").is(category);
        // Each preset's object id, title and value are passed to the ButtonConfigData constructor
        // in that order.
        return mongoPrimaryRepositoryDecorator.find(new Query(criteria), PresetData.class).stream()
                .map(p -> new ButtonConfigData(p.getObjectId(), p.getTitle(), p.getValue()))
                .collect(Collectors.toList());
    }
}
