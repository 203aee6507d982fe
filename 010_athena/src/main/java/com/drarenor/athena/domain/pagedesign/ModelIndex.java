/*
 * Holds a model index with a type, an id and the field ids it covers; addMember appends to that
 * list of field ids.
 */
package com.drarenor.athena.domain.pagedesign;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;

@Data
public class ModelIndex {
    private String type;
    private List<String> member;
    private String id;
    /**
     * Creates the list on the first call, so a null member list becomes a one-element list;
     * duplicate ids are kept.
     */
    public void addMember(String fieldId) {
        if (member == null) {
            member = new ArrayList<>();
        }
        member.add(fieldId);
    }
}

