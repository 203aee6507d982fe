package com.drarenor.athena.mysql.domain.archive;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A design branch: its name and the simple name of the database that holds it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BranchPO {
    private String name;
    private String simpleName;
}
