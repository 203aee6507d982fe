/*
 * Filter and paging values for listing compile logs of one application between a start and an end
 * time; pageNum and pageSize are primitive ints, so they read 0 when not sent.
 */
package com.drarenor.athena.domain.compile;

import java.util.Date;

import lombok.Data;

@Data
public class CompileLogParam {
    private String application;
    private Date endTime;
    private int pageNum;
    private int pageSize;
    private Date startTime;
}
