/*
 * One tag, given by id, code, name and category, with extra info held as a JSON object. It can be
 * built by builder, by the no-argument constructor or by the all-argument constructor.
 */
package com.drarenor.athena.dto.pageDesigner.fromKg.resp;

import com.alibaba.fastjson.JSONObject;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
public class TagSimpleDataDto {
    private JSONObject extendedInfo;
    private String name;
    private Long id;
    private String category;
    private String code;
}

