/*
 * A labelled count that forms a tree through its children, so counts can be grouped under nested
 * labels; setters return the object for chaining.
 */
package com.drarenor.athena.domain.compile;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Data
public class FileNum {
    private String label;
    private List<FileNum> children;
    private Integer num;

    /**
     * Creates the list on the first add, so a node that never gets a child keeps children null and
     * callers must handle null.
     */
    public void addChild(FileNum child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }
}
