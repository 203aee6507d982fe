/*
 * Writes the operation templates bound on a page design or a page view as compiled
 * activityTemplateRel documents. Both public entry points pass the page code and its two relate
 * lists to writeRelates. writeRelates walks the standard relates first and then the custom ones,
 * writing one document per template of each relate. Callers pass the compiled directory themselves
 * instead of a CompileDto.
 */
package com.drarenor.athena.compile.utils;

import com.drarenor.athena.compile.AbstractDataCompile;
import com.drarenor.athena.domain.pagedesign.OperateTemplateRelate;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.mongodb.domain.task.PageView;
import com.drarenor.athena.mongodb.knowledgegraphSystem.domain.ActivityTemplateRel;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Component;

/**
 * Compiles the operation templates bound on a page (operateTemplateRelates and operateCustomTemplateRelates)
 * into the knowledgegraphSystem activityTemplateRel data, one document per page, bound target and template.
 */
@Component
public class OperateTemplateCompileUtil extends AbstractDataCompile {

    private static final String COLLECTION = "activityTemplateRel";

    public void generateTemplateAndRelateData4KM(PageDesign pageDesign, String applicationCode, String compiledFilePath) {
        writeRelates(pageDesign.getCode(), pageDesign.getOperateTemplateRelates(), pageDesign.getOperateCustomTemplateRelates(),
                applicationCode, compiledFilePath);
    }

    public void generateTemplateAndRelateData4KM(PageView pageView, String applicationCode, String compiledFilePath) {
        writeRelates(pageView.getCode(), pageView.getOperateTemplateRelates(), pageView.getOperateCustomTemplateRelates(),
                applicationCode, compiledFilePath);
    }

    private void writeRelates(String pageCode, List<OperateTemplateRelate> relates, List<OperateTemplateRelate> customRelates,
                              String applicationCode, String compiledFilePath) {
        // Null lists count as empty. Both lists are merged so that standard and custom relates
        // share one loop, with the standard ones first.
        List<OperateTemplateRelate> allRelates = new ArrayList<>();
        if (relates != null) {
            allRelates.addAll(relates);
        }
        if (customRelates != null) {
            allRelates.addAll(customRelates);
        }
        for (OperateTemplateRelate relate : allRelates) {
            // A relate without templates writes nothing.
            if (relate.getTemplates() == null) {
                continue;
            }
            for (OperateTemplateRelate.RelateTemplate template : relate.getTemplates()) {
                // The template id fills both activityId and code. Pattern, target, client and data
                // source come from the relate, and the action params come from the template.
                ActivityTemplateRel templateRel = ActivityTemplateRel.builder()
                        .activityId(template.getTemplateId())
                        .code(template.getTemplateId())
                        .pageCode(pageCode)
                        .pattern(relate.getPattern())
                        .application(applicationCode)
                        .targetId(relate.getTargetId())
                        .client(relate.getClient())
                        .actionParams(template.getActionParams())
                        .adpDataSourceType(relate.getAdpDataSourceType())
                        .adpDataSourceId(relate.getAdpDataSourceId())
                        .build();
                // The file is named pageCode_targetId_templateId, e.g. P1_T1_TPL1.json, and a null
                // part shows as "null". A second template with the same three parts overwrites the
                // first. writeJSON leaves the application out of the path, so files land in
                // <compiledFilePath>/mongo/knowledgegraphSystem/activityTemplateRel.
                super.writeJSON(templateRel, compiledFilePath, applicationCode, "mongo", "knowledgegraphSystem", COLLECTION,
                        String.join("_", pageCode, relate.getTargetId(), template.getTemplateId()));
            }
        }
    }
}
