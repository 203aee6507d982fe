/*
 * Wraps a single DataView, the only payload of this publish info.
 */
package com.drarenor.athena.domain.modeldesign.dateview;

import lombok.Data;

@Data
public class PublishDataViewInfo {
    private DataView dataView;

}
