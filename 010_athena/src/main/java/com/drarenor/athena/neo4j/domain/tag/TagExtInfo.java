/*
 * Pairs a tag's graph id with its extended-info JSON; the setters return this, so calls can be
 * chained.
 */
package com.drarenor.athena.neo4j.domain.tag;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TagExtInfo {
    private JSONObject extendedInfo;
    private Long tagId;
}
