/*
 * Inputs of a compile request: the target application, branch and module, the version given whole
 * and in parts, a description and the caller's token.
 */
package com.drarenor.athena.domain.compile;

import java.util.List;

import lombok.Data;

@Data
public class CompileParam {
    private String application;
    private String branch;
    private String description;
    private String module;
    private String token;
    private String version;
    private String versionLetter;
    private List<String> versionNum;
}
