/*
 * Collects equality conditions, order-by columns and an optional row limit for Selecter.build to
 * turn into SQL. The add methods return this so calls can chain.
 */
package com.dorsavex.trace.yittrace.replay.datasource.h2.modle;

import java.util.ArrayList;
import java.util.List;

public class Query {
    private List<QueryValue> where;
    private List<String> orderBy;
    /**
     * Null means Selecter adds no limit clause.
     */
    private Integer limit = null;

    /**
     * Creates the list on first use, so getWhere returns null until a condition is added; Selecter
     * checks for both null and empty.
     */
    public Query addWhere(String name, QueryArg queryArg) {
        if (where == null) {
            where = new ArrayList<>();
        }
        where.add(new QueryValue(name, queryArg));
        return this;
    }

    /**
     * Columns are kept in call order, which becomes the order of the order-by list.
     */
    public Query addOrderBy(String name) {
        if (orderBy == null) {
            orderBy = new ArrayList<>();
        }
        orderBy.add(name);
        return this;
    }


    public List<QueryValue> getWhere() {
        return where;
    }

    public List<String> getOrderBy() {
        return orderBy;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }


    /**
     * A non-static inner class, so each instance is tied to the Query that created it.
     */
    public class QueryValue {
        private final String name;
        private final QueryArg queryArg;

        public QueryValue(String name, QueryArg queryArg) {
            this.name = name;
            this.queryArg = queryArg;
        }

        public String getName() {
            return name;
        }

        public QueryArg getQueryArg() {
            return queryArg;
        }
    }
}
