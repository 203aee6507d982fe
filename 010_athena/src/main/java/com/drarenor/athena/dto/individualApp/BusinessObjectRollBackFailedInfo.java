package com.drarenor.athena.dto.individualApp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A business object that could not be rolled back, and why.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BusinessObjectRollBackFailedInfo {
    private String businessCode;
    private String businessName;
    private String failedReason;
}
