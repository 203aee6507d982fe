package com.drarenor.athena.service.process.fusion;

import com.drarenor.athena.dto.fusion.AddProcessAndProjectDto;

/**
 * Carries a process into the project of the same code (a process-driven project) and removes it with the process.
 */
public abstract class AbstractProcessConvertProject {

    public abstract void doProcessConvertProject(AddProcessAndProjectDto addProcessAndProjectDto);

    public abstract void deleteProject(String projectCode);
}
