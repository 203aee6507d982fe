package com.drarenor.athena.domain.event;

import lombok.Data;

/**
 * Asks for one page of the processes subscribed under one id, filtered by a keyword.
 */
@Data
public class SubscribeProcessPageList {
    private String id;
    private String keyWord;
    private Integer pageNum;
    private Integer pageSize;
}
