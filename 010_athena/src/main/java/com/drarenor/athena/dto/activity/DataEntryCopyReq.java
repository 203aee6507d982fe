package com.drarenor.athena.dto.activity;

import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.form.Form;
import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * A request to copy a data entry: the entry to copy and its category, the new code and name, the application it goes
 * to, and for a designer (lcdp) entry the edited form and page DSLs with the ids the tables get in the copy.
 */
@Data
public class DataEntryCopyReq {
    private String code;
    private String category;
    private String customCode;
    private MultiLanguageDTO<String> customName;
    private String targetAppCode;
    private Form form;
    private Dsl pageDsl;
    private Dsl detailDsl;
    private MapIdDto mainTableId;
    private List<MapIdDto> childTableId;

    /**
     * A designer entry is copied from the edited form and DSLs: the request must hold them, the detail DSL only for
     * the non-sign document, and the main table's id mapping.
     */
    public void lcdpCheckExist(DataEntryCopyReq dataEntryCopyReq, String category) {
        uibotCheckExist(dataEntryCopyReq);
        if (dataEntryCopyReq.getForm() == null || dataEntryCopyReq.getPageDsl() == null
                || ("DESIGNER-DOCUMENT".equals(category) && dataEntryCopyReq.getDetailDsl() == null)) {
            throw new BusinessException("form and dsl cannot be empty");
        }
        if (dataEntryCopyReq.getMainTableId() == null) {
            throw new BusinessException("mainTableId cannot be empty");
        }
    }

    /**
     * Every copy needs the entry to copy, its new code and its new name.
     */
    public void uibotCheckExist(DataEntryCopyReq dataEntryCopyReq) {
        if (StringUtils.isEmpty(dataEntryCopyReq.getCode()) || StringUtils.isEmpty(dataEntryCopyReq.getCustomCode())) {
            throw new BusinessException("code and customCode cannot be empty");
        }
        if (dataEntryCopyReq.getCustomName() == null) {
            throw new BusinessException("customName cannot be empty");
        }
    }
}
