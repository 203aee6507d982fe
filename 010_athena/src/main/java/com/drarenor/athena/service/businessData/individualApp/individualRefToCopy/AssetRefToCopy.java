package com.drarenor.athena.service.businessData.individualApp.individualRefToCopy;

import com.drarenor.athena.dto.businessData.TaskBusinessDataDto;
import com.drarenor.athena.mongodb.domain.application.Asset;
import com.drarenor.athena.service.businessData.appDataImportExport.TaskImportExportDataDeal;
import com.drarenor.athena.service.codeStandard.BuildGeneratorCodeUtil;
import com.drarenor.athena.utils.SwitchAdpVersionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Turns a referenced DTD asset into the target application's own copy: each task the asset holds
 * (content.task[].code) is read from the asset's application and version, copied under a new code
 * into the target application and written under adpVersion. Returns the old code to new code map,
 * with which the caller rewrites what referred to the asset.
 */
@Component
public class AssetRefToCopy {

    @Autowired
    private TaskImportExportDataDeal taskImportExportDataDeal;
    @Autowired
    private BuildGeneratorCodeUtil buildGeneratorCodeUtil;

    public Map<String, String> refToDtdAsset(Asset asset, String targetApplication, String adpVersion) {
        Map<String, String> codeMap = new HashMap<>();
        List<Map<String, Object>> tasks = asset.getContent() == null ? null : asset.getContent().get("task");
        if (tasks == null) {
            return codeMap;
        }
        for (Map<String, Object> taskRef : tasks) {
            String code = taskRef == null ? null : (String) taskRef.get("code");
            if (code == null || codeMap.containsKey(code)) {
                continue;
            }
            TaskBusinessDataDto taskBusinessData = SwitchAdpVersionUtils.switchAdpVersion(asset.getAdpVersion(),
                    () -> taskImportExportDataDeal.getAbstractBusinessDataOperate().findByCode(code, asset.getApplication()));
            if (taskBusinessData == null) {
                continue;
            }
            String newCode = buildGeneratorCodeUtil.createStandardCode(targetApplication, "TK");
            Map<String, Object> params = new HashMap<>();
            params.put("targetApplication", targetApplication);
            params.put("newCode", newCode);
            taskImportExportDataDeal.businessDataHandle(taskBusinessData, params);
            SwitchAdpVersionUtils.switchAdpVersion(adpVersion,
                    () -> taskImportExportDataDeal.getAbstractBusinessDataOperate().insertBusinessData(taskBusinessData));
            codeMap.put(code, newCode);
        }
        return codeMap;
    }
}
