/*
 * Contract of a designer data compiler. DesignerDataService injects every bean implementing it and
 * calls doCompile on each in list order.
 */
package com.drarenor.athena.compile;

import com.drarenor.athena.domain.compile.CompileDetail;
import com.drarenor.athena.domain.compile.CompileDto;
import java.util.List;

public interface DesignerDataCompile {
    void doCompile(CompileDto compileDto);
    List<CompileDetail> generateCompileDetailList(CompileDto compileDto);
    List<CompileDetail> generateRelatedDetail(CompileDto compileDto, String compileType, Object relationId);
}

