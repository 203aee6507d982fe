/*
 * A product given by code, name, application and category; Lombok adds no-arg and all-args
 * constructors.
 */
package com.drarenor.athena.mongodb.domain.task;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Product {
    private String code;
    private String name;
    private String application;
    private String category;
}
