package com.drarenor.athena.mongodb.domain.appCustomConfig;

import lombok.Data;

@Data
public class CustomControlRes {
    private String type;
}
