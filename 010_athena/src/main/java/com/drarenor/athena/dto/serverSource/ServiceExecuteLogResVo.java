package com.drarenor.athena.dto.serverSource;

import com.drarenor.athena.http.deploymentDevPlatform.dto.ExecuteInfoResDto;

import java.util.List;

import lombok.Data;

/**
 * The steps logged for opening the server sources of one cloud area, and its state.
 */
@Data
public class ServiceExecuteLogResVo {
    private String status;
    private List<ExecuteInfoResDto.ExecuteInfo> log;
}
