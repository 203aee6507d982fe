/*
 * Queries and updates process version history documents through one lazily injected
 * MongoMultiVersionsRepositoryDecorator. Lookups key on processId, optionally narrowed by version,
 * status or remark text, or on application with code, business codes or the adpType and engine
 * fields. Status and remark changes are updateFirst calls that touch at most one document. Removal
 * uses removeMain when scoped to a process and delete when scoped to a code and application.
 */
package com.drarenor.athena.dao.mongodao.process;

import com.drarenor.athena.enums.VersionStatusEnum;
import com.drarenor.athena.mongodb.domain.process.ProcessHistory;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.utils.QueryUtils;

import java.util.List;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
public class ProcessHistoryMongoDao {

    @Autowired
    @Lazy
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;


    /**
     * Lists the versions of one process with optional filters; a blank adpStatus, adpRemark or
     * timeType leaves out that filter or the sort.
     */
    public List<ProcessHistory> findByProcessId(String processId, String adpStatus, String timeType, String adpRemark) {
        Criteria criteria = Criteria.where("processId").is(processId);
        if(StringUtils.isNotBlank(adpStatus)) {
            criteria.and("adpStatus").is(adpStatus);
        }
        if(StringUtils.isNotBlank(adpRemark)) {
            // The remark text is quoted so characters such as . or * match literally, and is
            // wrapped in ^.* and .*$ for a contains test; for example adpRemark "v1.2" matches a
            // remark "Fix V1.2 bug" regardless of case.
            Pattern patternDesc = Pattern.compile("^.*" + Pattern.quote(adpRemark) + ".*$", Pattern.CASE_INSENSITIVE);
            // orOperator turns the two regex tests into an $or that is ANDed with processId and
            // any adpStatus, so a hit in either the remark or the version string is enough.
            criteria.orOperator(Criteria.where("adpRemark").regex(patternDesc),Criteria.where("adpVersion").regex(patternDesc));
        }
        Query query = new Query(criteria);
        if(StringUtils.isNotBlank(timeType)) {
            // Only the exact values createDate and editDate sort newest first; any other non-blank
            // value leaves the result unsorted.
            if ("createDate".equals(timeType)) {
                query.with(Sort.by(Sort.Direction.DESC, "createDate"));
            } else if ("editDate".equals(timeType)) {
                query.with(Sort.by(Sort.Direction.DESC, "editDate"));
            }
        }
        // The projection limits each document to these fields plus _id, so other fields of the
        // returned ProcessHistory objects stay unset.
        query.fields().include("processId").include("adpVersion").include("adpRemark").include("adpStatus").include("publishFlag").include("createDate").include("editDate").include("editBy").include("createBy").include("adpRemarkNumber").include("atdpUniqueId");

        return mongoMultiVersionsRepositoryDecorator.find(query, ProcessHistory.class);
    }

    /**
     * Unlike the filtered overload, this returns full documents with no projection and no sort.
     */
    public List<ProcessHistory> findByProcessId(String processId){
        Criteria criteria = Criteria.where("processId").is(processId);
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.find(query, ProcessHistory.class);
    }

    public ProcessHistory queryProcessVersionDetail(String processId, String adpVersion) {
        //查询流程版本详情
        Criteria criteria = Criteria.where("processId").is(processId).and("adpVersion").is(adpVersion);
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.findOne(query, ProcessHistory.class);
    }

    public ProcessHistory insert(ProcessHistory processVersion) {
        return mongoMultiVersionsRepositoryDecorator.insert(processVersion);
    }

    public void removeProcessVersion(String processId, String adpVersion) {
        Query query = new Query();
        Criteria criteria = new Criteria();
        criteria.and("processId").is(processId);
        // With a null adpVersion the criteria keep only processId, so every version of the process
        // matches; an empty string is not null and still filters on adpVersion.
        if(null != adpVersion){
            criteria.and("adpVersion").is(adpVersion);
        }
        query.addCriteria(criteria);
        mongoMultiVersionsRepositoryDecorator.removeMain(query, ProcessHistory.class);
    }

    public void updateProcessVersionRemark(String processId, String adpVersion, String adpRemark) {
        //更新流程版本备注
        mongoMultiVersionsRepositoryDecorator.updateFirst(new Query(Criteria.where("adpVersion").is(adpVersion).and("processId").is(processId)),
                new Update().set("adpRemark",adpRemark),ProcessHistory.class);
    }

    public ProcessHistory save(ProcessHistory processHistory) {
        return mongoMultiVersionsRepositoryDecorator.save(processHistory);
    }

    public void updateAdpStatus(String processId) {
        // Moves at most one version of the process from the run state back to the design state; if
        // no version is in RUN_STATE, nothing changes.
        mongoMultiVersionsRepositoryDecorator.updateFirst(
                new Query(Criteria.where("adpStatus").is(VersionStatusEnum.RUN_STATE.getCode()).and("processId").is(processId)),
                new Update().set("adpStatus", VersionStatusEnum.DESIGN_STATE.getCode()),ProcessHistory.class);
    }

    public ProcessHistory selectByApplicationAndVersion(String application, String code, String adpVersion) {
        Criteria criteria = Criteria.where("application").is(application).and("code").is(code).and("adpVersion").is(adpVersion);
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(criteria), ProcessHistory.class);
    }

    public void updateAdpStatus(String adpStatus, String code) {
        // Here the code argument is not matched against the code field but passed to
        // QueryUtils.findById, and only the first match receives the new status.
        mongoMultiVersionsRepositoryDecorator.updateFirst(QueryUtils.findById(code),new Update().set("adpStatus",adpStatus),ProcessHistory.class);
    }

    public List<ProcessHistory> findByApplicationCode(String applicationCode){
        Criteria criteria = Criteria.where("application").is(applicationCode);
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.find(query, ProcessHistory.class);
    }

    public List<ProcessHistory> findNotUpgradeSingleProcessHistory(String application){
        // $ne also matches documents where adpType or engine is missing, so those are counted as
        // single processes not on the coze engine.
        Criteria criteria = Criteria.where("application").is(application).and("adpType").ne("workflowTask").and("engine").ne("coze");
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.find(query, ProcessHistory.class);
    }

    public List<ProcessHistory> findByApplicationCodes(List<String> applicationCodes) {
        // An empty list makes the $in match no documents.
        Criteria criteria = Criteria.where("application").in(applicationCodes);
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.find(query, ProcessHistory.class);
    }

    public List<ProcessHistory> findByApplicationCodeAndBusinessCodes(String applicationCode, List<String> businessCodes) {
        Criteria criteria = Criteria.where("application").is(applicationCode).and("businessCode").in(businessCodes);
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.find(query, ProcessHistory.class);
    }

    public void deleteByCodeAndApplication(String code, String application) {
        Query query = new Query(Criteria.where("code").is(code).and("application").is(application));
        // Deletes through delete rather than removeMain, matching on code and application
        // together.
        mongoMultiVersionsRepositoryDecorator.delete(query,ProcessHistory.class);
    }

    public List<ProcessHistory> findNotUpgradeCombinationProcessHistory(String application) {
        // The same filter as findNotUpgradeSingleProcessHistory except that adpType must equal
        // workflowTask, so the two methods split an application's non-coze history with no
        // overlap.
        Criteria criteria = Criteria.where("application").is(application).and("adpType").is("workflowTask").and("engine").ne("coze");
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.find(query, ProcessHistory.class);
    }
}
