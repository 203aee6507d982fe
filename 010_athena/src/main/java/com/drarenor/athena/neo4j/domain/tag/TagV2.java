/*
 * Chainable bean for one tag: graph id, code, name, type, category and extended-info JSON.
 */
package com.drarenor.athena.neo4j.domain.tag;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TagV2 {
    private String category;
    private String code;
    private JSONObject extendedInfo;
    private Long tagId;
    private String tagName;
    private String tagType;
}
