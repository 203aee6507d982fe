/*
 * One business field of an ESP reply and whether it is a data key.
 */
package com.drarenor.athena.domain.esp;

import lombok.Data;

@Data
public class EspResponseField {
    private String data_name;
    private Boolean is_datakey;
}
