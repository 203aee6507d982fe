/*
 * Returns the query-condition variables needed by a preview screen, kept as untyped fastjson
 * JSONObjects, together with the list of returned fields.
 */
package com.drarenor.athena.domain.modeldesign.dateview.requestandresponse;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.domain.modeldesign.dateview.FieldInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@Schema(name ="获取预览界面变量入参等信息" )
public class PreviewQueryConfigResponse {

    private List<JSONObject> queryConditionVariables ;

    private List<FieldInfo> returnFields ;
}
