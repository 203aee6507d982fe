package com.drarenor.athena.service.businessData.businessDir;

import com.drarenor.athena.dto.businessData.BusinessDataDto;
import com.drarenor.athena.service.businessData.MongoBusinessDataOperate;
import com.drarenor.athena.service.businessData.individualApp.AbstractApplicationReplace;
import com.drarenor.athena.utils.SwitchDatabaseUtils;

import java.util.List;
import java.util.Map;

/**
 * Copies the data of one kind that belongs to a business object (businessCodeField = the business
 * code) from the source application, read in the standard database of the source branch, into the
 * target application (params.targetApplication), written in the current database.
 * The target application argument is the one params names.
 */
public abstract class AbstractDealBusinessDirHandle<V extends BusinessDataDto> {

    private final AbstractApplicationReplace<V> replace;
    private final String businessCodeField;
    private final String applicationField;

    protected AbstractDealBusinessDirHandle(AbstractApplicationReplace<V> replace, String businessCodeField, String applicationField) {
        this.replace = replace;
        this.businessCodeField = businessCodeField;
        this.applicationField = applicationField;
    }

    public void replaceData(String businessCode, String application, Map<String, Object> params, String sourceApplication, String sourceBranch) {
        MongoBusinessDataOperate<V, ?> operate = (MongoBusinessDataOperate<V, ?>) replace.getAbstractBusinessDataOperate();
        List<V> sourceData = SwitchDatabaseUtils.switchBranchDatabase(sourceBranch, () -> SwitchDatabaseUtils.switchStandardDatabase(
                () -> operate.findByField(businessCodeField, businessCode, applicationField, sourceApplication)));
        for (V businessData : sourceData) {
            operate.insertBusinessData(replace.businessDataHandle(businessData, params));
        }
    }

    /**
     * Copies the one record under code the same way.
     */
    public void replaceBusinessData(String code, String application, Map<String, Object> params, String sourceApplication, String sourceBranch) {
        V businessData = SwitchDatabaseUtils.switchBranchDatabase(sourceBranch, () -> SwitchDatabaseUtils.switchStandardDatabase(
                () -> replace.dealOneBusinessData(code, sourceApplication, params)));
        if (businessData != null) {
            replace.getAbstractBusinessDataOperate().insertBusinessData(businessData);
        }
    }
}
