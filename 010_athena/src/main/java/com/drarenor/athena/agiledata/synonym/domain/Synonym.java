package com.drarenor.athena.agiledata.synonym.domain;

import lombok.Data;

@Data
public class Synonym {
    private String description;
    private String objectId;
    private String properNoun;
    private String zh_CN_Str;
    private String appCode;
}
