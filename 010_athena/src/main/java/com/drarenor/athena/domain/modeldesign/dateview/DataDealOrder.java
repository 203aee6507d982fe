/*
 * One sort rule: field, sequence and sort type, all as strings.
 */
package com.drarenor.athena.domain.modeldesign.dateview;

import lombok.Data;

@Data
public class DataDealOrder {
    private String sort_field;
    private String sort_seq;
    private String sort_type;
}
