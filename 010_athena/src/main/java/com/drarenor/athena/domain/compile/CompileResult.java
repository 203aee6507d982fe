/*
 * Output of a compile: the produced files and a tree of file counts. Each setter returns the
 * object, so calls can be chained.
 */
package com.drarenor.athena.domain.compile;

import java.io.File;
import java.util.List;
import lombok.Data;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Data
public class CompileResult {
    private List<File> files;
    private List<FileNum> fileNumList;
}

