package com.drarenor.athena.domain.word;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Words scored for a search target: the level (M, D, SD), the target and the scored fields.
 * Setters return this, so fields can be set in one chained expression.
 */
@Data
@Accessors(chain = true)
public class CustomWord {
    private String type;
    private String target;
    private List<CustomField> fields = new ArrayList<>();

    public void addField(CustomField customField) {
        fields.add(customField);
    }
}
