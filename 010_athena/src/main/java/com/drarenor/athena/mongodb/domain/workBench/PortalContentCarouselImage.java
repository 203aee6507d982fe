package com.drarenor.athena.mongodb.domain.workBench;

import lombok.Data;

/**
 * One image of a portal carousel and where a click on it leads (jumpType: application, job,
 * business to-do or web link; jumpValue: the target).
 */
@Data
public class PortalContentCarouselImage {
    private String jumpType;
    private String jumpValue;
}
