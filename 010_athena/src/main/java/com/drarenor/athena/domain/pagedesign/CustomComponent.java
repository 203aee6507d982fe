/*
 * Describes a custom component by name, type, category and page name.
 */
package com.drarenor.athena.domain.pagedesign;

import lombok.Data;

@Data
public class CustomComponent {
    private String category;
    private String name;
    private String pageName;
    private String type;
}
