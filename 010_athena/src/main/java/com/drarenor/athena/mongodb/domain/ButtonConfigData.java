package com.drarenor.athena.mongodb.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A button offered on a design page: the preset it comes from (id), its title and its
 * configuration (the preset's value, JSON text).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ButtonConfigData {
    private String id;
    private String title;
    private String value;
}
