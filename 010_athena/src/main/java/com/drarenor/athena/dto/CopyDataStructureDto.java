package com.drarenor.athena.dto;

import java.util.List;

import lombok.Data;

/**
 * Which records are copied together (a preset's value): the primary tables and, for each, how
 * its records are searched and which associated records follow them.
 */
@Data
public class CopyDataStructureDto {
    private List<Node> primaryTables;
    private List<Link> links;

    @Data
    public static class Node {
        private String tableName;
    }

    @Data
    public static class Link {
        private String sourceTable;
        private String clazzName;
        private String uniqueFieldMethod;
        private SearchOperation sourceOperation;
        private List<AssociationSearch> associateSearchCondition;
    }

    @Data
    public static class AssociationSearch {
        private String clazzName;
        private String uniqueFieldMethod;
        private SearchOperation searchOperation;
        private List<AssociationSearch> associationSearchCondition;
    }

    /**
     * searchType "and" or "or" over the operation items, or "sourcePath=targetField" expressions.
     */
    @Data
    public static class SearchOperation {
        private String searchType;
        private List<String> express;
        private List<Operation> operationItems;
        private SearchOperation sourceTableOperation;
    }

    /**
     * fieldName op (equals, in, ne...) value; a value in braces is a constant, any other is a field
     * of the source record.
     */
    @Data
    public static class Operation {
        private String fieldName;
        private String op;
        private String value;
    }
}
