/*
 * Binds AbstractApplicationReplace to action metadata business data as a Spring bean. Its only
 * code is the constructor, which hands ActionBusinessDataOperate to the superclass.
 */
package com.drarenor.athena.service.businessData.individualApp;

import com.drarenor.athena.dto.businessData.ActionMetaDataBusinessDataDto;
import com.drarenor.athena.service.businessData.ActionBusinessDataOperate;

import org.springframework.stereotype.Component;

@Component
public class ActionApplicationReplace extends AbstractApplicationReplace<ActionMetaDataBusinessDataDto> {

    public ActionApplicationReplace(ActionBusinessDataOperate operate) {
        super(operate);
    }
}
