package com.drarenor.athena.domain.publish;

import lombok.Data;

/**
 * What to publish; the branch it comes from.
 */
@Data
public class CustomPublishParam {
    private String branch;
}
