/*
 * Carries keyword, application, type and code-list values, plus whatever BaseDto contributes.
 */
package com.drarenor.athena.agiledatainquiry.domain.knowledge;

import com.drarenor.athena.agiledata.dto.BaseDto;

import java.util.List;

import lombok.Data;

@Data
public class KnowledgeBaseReq  extends BaseDto {
    private String keyWord;
    private String application;
    private String type;
    private List<String> codeList;
}
