/*
 * Tag response: a string-to-string resource map together with a list of tags.
 */
package com.drarenor.athena.dto.pageDesigner.fromKg.resp;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class TagDataResp {
    private Map<String,String> resourceContent;
    private List<TagSimpleDataDto> tags;
}
