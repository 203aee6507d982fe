/*
 * Plugs application parameters into the shared Mongo business-data operate; findAllPrimaryKey
 * lists the paramCode values of every record whose appCode is the application.
 */
package com.drarenor.athena.service.businessData;

import com.drarenor.athena.dto.businessData.ApplicationParamBusinessDataDto;
import com.drarenor.athena.mongodb.domain.application.ApplicationParam;

import org.springframework.stereotype.Component;

/**
 * An application parameter, keyed by paramCode, in appCode.
 */
@Component
public class ApplicationParamBusinessDataOperate extends MongoBusinessDataOperate<ApplicationParamBusinessDataDto, ApplicationParam> {

    public ApplicationParamBusinessDataOperate() {
        // False picks the branch repository, and no related records are kept.
        super(ApplicationParam.class, "paramCode", "appCode", false, ApplicationParamBusinessDataDto::new, ApplicationParamBusinessDataDto::getApplicationParam, ApplicationParamBusinessDataDto::setApplicationParam);
    }
}
