package com.drarenor.athena.dto.process;

import java.util.List;

import lombok.Data;

/**
 * An application process and the current tenant's copies of it.
 */
@Data
public class TenantProcessResDto {
    private ProcessResDto appProcess;
    private List<ProcessResDto> tenantProcess;
}
