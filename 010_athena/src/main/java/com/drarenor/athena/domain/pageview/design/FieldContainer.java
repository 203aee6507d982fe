/*
 * Forms a tree node for one field of a page view design: child containers sit in fields, next to
 * the field's data definition, tag info, rules and operations.
 */
package com.drarenor.athena.domain.pageview.design;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.domain.pageview.design.datasource.Field;
import com.drarenor.athena.mongodb.domain.rules.Rule;
import com.drarenor.athena.mongodb.domain.tag.BuiltInData;
import com.drarenor.athena.neo4j.domain.tag.TagInfoV2;
import java.util.List;
import lombok.Data;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Data
public class FieldContainer {
    private List<JSONObject> operations;
    private String fieldId;
    private TagInfoV2 tagInfo;
    private List<FieldContainer> fields;
    private String target;
    private String category;
    private Field data;
    private List<Rule> rules;
    /**
     * Request and response each get their own custom path and built-in data list, kept as separate
     * pairs.
     */
    private String requestCustomPath;
    private List<BuiltInData> requestBuiltInDatas;
    private String responseCustomPath;
    private List<BuiltInData> responseBuiltInDatas;
}

