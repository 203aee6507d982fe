/*
 * Extends the process copy fields with a project name; equality includes the inherited
 * ProcessCopyVO fields.
 */
package com.drarenor.athena.dto.fusion;

import com.drarenor.athena.domain.process.ProcessCopyVO;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class CopySingleProjectDto extends ProcessCopyVO {
    private String projectName;
}
