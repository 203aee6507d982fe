package com.drarenor.athena.utils;

import com.drarenor.athena.domain.pagedesign.PageDesignData;

import java.util.List;

import lombok.Data;

@Data
public class SinglePublishHelper {
    private List<PageDesignData> mongoData;
    private List<PageDesignData> neo4jData;
    private String nodeCypher;
}
