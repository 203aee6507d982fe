/*
 * Declares the operations on individual-case applications: creating one from a request, which
 * returns the new Application, turning project task customisation off or on or updating it,
 * syncing updates, and editing basic info. It also returns a Boolean code check for each of five
 * kinds of object, looks up tenants, and reads, adds, updates and rolls back business objects of
 * standard and individual-case applications.
 */
package com.drarenor.athena.service.individualApp;

import com.drarenor.athena.domain.pagedesign.TenantInfo;
import com.drarenor.athena.dto.individualApp.AddBusinessReqDto;
import com.drarenor.athena.dto.individualApp.AddBusinessResDto;
import com.drarenor.athena.dto.individualApp.AllUseTenantInfoResDto;
import com.drarenor.athena.dto.individualApp.ApplicationBusinessDto;
import com.drarenor.athena.dto.individualApp.BusinessInfoDto;
import com.drarenor.athena.dto.individualApp.BusinessObjectRollBackRespDto;
import com.drarenor.athena.dto.individualApp.CreateIndividualAppReqDto;
import com.drarenor.athena.dto.individualApp.ModifyBasicInfoReqDto;
import com.drarenor.athena.dto.individualApp.ModifyProjectTaskCustomReqDto;
import com.drarenor.athena.dto.individualApp.QueryEnvParamResDto;
import com.drarenor.athena.dto.individualApp.SearchTenantInfoReqDto;
import com.drarenor.athena.dto.individualApp.StandardProjectsInfoDto;
import com.drarenor.athena.dto.individualApp.UpdateBusinessReqDto;
import com.drarenor.athena.dto.individualApp.UpdateIndividualReqDto;
import com.drarenor.athena.dto.individualApp.ValidTenantOnlyReqDto;
import com.drarenor.athena.dto.individualApp.ValidTenantOnlyResDto;
import com.drarenor.athena.mongodb.domain.application.Application;

import java.util.List;

public interface IndividualAppService {

    Application createIndividualCaseApp(CreateIndividualAppReqDto createIndividualAppReqDto);

    /**
     * Cancel, open and update all take the same request type, ModifyProjectTaskCustomReqDto.
     */
    void cancelProjectTaskCustom(ModifyProjectTaskCustomReqDto modifyProjectTaskCustomReqDto);

    void openProjectTaskCustom(ModifyProjectTaskCustomReqDto modifyProjectTaskCustomReqDto);

    void updateProjectTaskCustom(ModifyProjectTaskCustomReqDto modifyProjectTaskCustomReqDto);

    void syncUpdateIndividual(UpdateIndividualReqDto updateIndividualReqDto);

    List<TenantInfo> buyAppTenants(SearchTenantInfoReqDto tenantInfoReqDto);

    /**
     * Each of the five validate methods takes one code and returns a Boolean; they differ only in
     * the kind of object named: Neo4j, application, monitor rule, project and test.
     */
    Boolean individualValidateNeo4jCode(String code);

    Boolean individualValidateApplicationCode(String code);

    Boolean individualValidateMonitorRuleCode(String code);

    Boolean individualValidateProjectCode(String code);

    Boolean individualValidateTestCode(String code);

    void modifyBasicInfo(ModifyBasicInfoReqDto modifyBasicInfoReqDto);

    ValidTenantOnlyResDto tenantOnlyValid(ValidTenantOnlyReqDto tenantInfoReqDto);

    /**
     * Tenants are looked up here by a service id and a code.
     */
    List<TenantInfo> queryTenantsByArea(String serviceId, String code);

    List<AllUseTenantInfoResDto> queryAllUseTenantInfos();

    List<QueryEnvParamResDto> queryEnvParam();

    StandardProjectsInfoDto getStandardProjectsInfo(String application);

    /**
     * The business info queries take an application and a business code; separate methods read the
     * standard application, the individual-case application, its backup and its source.
     */
    List<BusinessInfoDto> getStandardAppBusinessInfo(String application, String businessCode);

    List<BusinessInfoDto> geIndividualCaseAppBusinessInfo(String application, String businessCode);

    List<AddBusinessResDto> addBusiness(AddBusinessReqDto addBusinessReqDto);

    AddBusinessResDto businessObjectUpdate(UpdateBusinessReqDto params);

    BusinessObjectRollBackRespDto businessObjectRollback(ApplicationBusinessDto params);

    List<BusinessInfoDto> geIndividualCaseAppBakBusinessInfo(String application, String businessCode);

    List<BusinessInfoDto> getIndividualCaseAppSourceBusinessInfo(String application, String businessCode);
}
