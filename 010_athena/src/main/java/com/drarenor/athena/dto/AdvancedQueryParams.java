package com.drarenor.athena.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.mongodb.core.query.Criteria;

/**
 * The advanced search of a page request: field conditions joined by "and" (the default) or "or".
 */
@Data
public class AdvancedQueryParams {
    private String logic;
    private List<QueryItem> items;

    /**
     * The Mongo criteria of the conditions with a field; null when there is none.
     */
    public Criteria buildCriteria() {
        List<Criteria> criteriaList = new ArrayList<>();
        if (items != null) {
            for (QueryItem item : items) {
                if (item != null && StringUtils.isNotBlank(item.getField())) {
                    criteriaList.add(item.toCriteria());
                }
            }
        }
        if (criteriaList.isEmpty()) {
            return null;
        }
        return "or".equalsIgnoreCase(logic) ? new Criteria().orOperator(criteriaList) : new Criteria().andOperator(criteriaList);
    }

    /**
     * One condition: field, operator (eq, ne, like, in, nin, gt, gte, lt, lte; eq when empty) and value.
     */
    @Data
    public static class QueryItem {
        private String field;
        private String operator;
        private Object value;

        Criteria toCriteria() {
            Criteria criteria = Criteria.where(field);
            switch (StringUtils.defaultIfEmpty(operator, "eq")) {
                case "ne":
                    return criteria.ne(value);
                case "like":
                    return criteria.regex(Pattern.compile(".*" + Pattern.quote(String.valueOf(value)) + ".*", Pattern.CASE_INSENSITIVE));
                case "in":
                    return value instanceof Collection ? criteria.in((Collection<?>) value) : criteria.in(value);
                case "nin":
                    return value instanceof Collection ? criteria.nin((Collection<?>) value) : criteria.nin(value);
                case "gt":
                    return criteria.gt(value);
                case "gte":
                    return criteria.gte(value);
                case "lt":
                    return criteria.lt(value);
                case "lte":
                    return criteria.lte(value);
                default:
                    return criteria.is(value);
            }
        }
    }
}
