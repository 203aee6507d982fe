/*
 * Asks for one page of an application's events, filtered by a keyword.
 */
package com.drarenor.athena.domain.event;

import lombok.Data;

@Data
public class EventPageSelectRequest {
    private String application;
    private String keyWord;
    private Integer pageNum;
    private Integer pageSize;
}
