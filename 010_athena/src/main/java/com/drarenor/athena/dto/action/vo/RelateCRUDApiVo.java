package com.drarenor.athena.dto.action.vo;

import com.drarenor.athena.domain.modeldesign.model.ActionApi;

import java.util.List;

import lombok.Data;

/**
 * The CRUD APIs related to one API: the model they work on and the APIs bound to it.
 */
@Data
public class RelateCRUDApiVo {
    private ModelInfo apiInfo;
    private List<ActionApi> bindApiList;
}
