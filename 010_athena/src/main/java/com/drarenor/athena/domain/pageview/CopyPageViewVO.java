/*
 * Asks to copy a page view of an application from oldKey to newKey.
 */
package com.drarenor.athena.domain.pageview;

import lombok.Data;

@Data
public class CopyPageViewVO {
    private String application;
    private String newKey;
    private String oldKey;
}
