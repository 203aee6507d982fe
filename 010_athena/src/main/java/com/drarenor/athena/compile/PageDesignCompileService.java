/*
 * Contract for three tasks: compiling one page design together with a map of data views, building
 * the approve-submit actions, and making a multi-language text from its cn, tw and en strings.
 */
package com.drarenor.athena.compile;

import com.drarenor.athena.domain.compile.CompileDto;
import com.drarenor.athena.domain.dsl.TmAction;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import java.util.List;
import java.util.Map;

public interface PageDesignCompileService {
    void pageDesignDataCompile(CompileDto compileDto, PageDesign pageDesign, Map<String, DataView> dataViewMap);
    List<TmAction> generateApproveSubmitAction();
    MultiLanguageDTO generateLang(String cn, String tw, String en);
}

