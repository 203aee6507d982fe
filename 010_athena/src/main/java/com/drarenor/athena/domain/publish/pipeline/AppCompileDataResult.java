package com.drarenor.athena.domain.publish.pipeline;

import com.drarenor.athena.domain.compile.CompileData;

import java.util.List;

import lombok.Data;

/**
 * The compile codes of an application in a deploy environment, as the deploy service returns them
 * ("all" alone: every compile), with the compile data they name.
 */
@Data
public class AppCompileDataResult {
    private String application;
    private List<String> compileCodeList;
    private List<CompileData> compileDataList;
}
