/*
 * One compiled item with its type, primary key name and value; relation nests related items, and
 * the setters chain.
 */
package com.drarenor.athena.domain.compile;

import java.util.List;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CompileDetail {
    private String compileCode;
    private String code;
    private String type;
    private String pk;
    private String pkValue;
    private String name;
    private List<CompileDetail> relation;
}
