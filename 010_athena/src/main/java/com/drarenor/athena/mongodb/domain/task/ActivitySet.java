/*
 * A labelled set of activities with an id; activities is an untyped list.
 */
package com.drarenor.athena.mongodb.domain.task;

import java.util.List;

import lombok.Data;

@Data
public class ActivitySet {
    private List activities;
    private String id;
    private List<String> labels;
}
