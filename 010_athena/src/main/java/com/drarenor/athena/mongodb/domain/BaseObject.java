package com.drarenor.athena.mongodb.domain;

import lombok.Data;

@Data
public class BaseObject {
    private String application;
}
