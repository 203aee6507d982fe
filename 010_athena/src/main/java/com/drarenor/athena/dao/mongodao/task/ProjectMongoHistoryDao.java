/*
 * Stores ProjectHistory documents, one per project code and adpVersion, through the multi-version
 * repository decorator. It inserts and saves entries, looks them up by application, by code or by
 * code with version, and deletes them by code together with an application or a version. Status
 * changes either set any given adpStatus on the document that QueryUtils.findById selects, or move
 * an entry with a given code from the run state back to the design state.
 */
package com.drarenor.athena.dao.mongodao.task;

import com.drarenor.athena.enums.VersionStatusEnum;
import com.drarenor.athena.mongodb.domain.task.ProjectHistory;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.utils.QueryUtils;

import jakarta.annotation.Resource;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class ProjectMongoHistoryDao {

    @Resource
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * 修改状态
     *
     * @param adpStatus
     * @param code
     */
    public void updateAdpStatus(String adpStatus,String code) {
        // Sets whatever adpStatus the caller passes on the document that QueryUtils.findById(code)
        // selects, without checking its current status.
        mongoMultiVersionsRepositoryDecorator.updateFirst(QueryUtils.findById(code),
                new Update().set("adpStatus", adpStatus), ProjectHistory.class);
    }

    public void updateAdpStatus(String code) {
        // Changes only an entry with this code that is currently in the run state, setting it to
        // the design state; entries in other states do not match the filter and stay as they are.
        mongoMultiVersionsRepositoryDecorator.updateFirst(
                new Query(Criteria.where("adpStatus").is(VersionStatusEnum.RUN_STATE.getCode()).and("code").is(code)),
                new Update().set("adpStatus", VersionStatusEnum.DESIGN_STATE.getCode()), ProjectHistory.class);
    }
    /**
     * 修改状态为草稿
     *
     * @param code
     */
    public void updateAdpStatusToDraft(String code) {
        // Applies the same filter and update as the one-argument updateAdpStatus.
        mongoMultiVersionsRepositoryDecorator.updateFirst(
                new Query(Criteria.where("adpStatus").is(VersionStatusEnum.RUN_STATE.getCode()).and("code").is(code)),
                new Update().set("adpStatus", VersionStatusEnum.DESIGN_STATE.getCode()), ProjectHistory.class);
    }

    public void insert(ProjectHistory projectHistory) {
        mongoMultiVersionsRepositoryDecorator.insert(projectHistory);
    }

    public ProjectHistory findByAppAndVersionAndCode(String application, String adpVersion, String code) {
        // 创建一个Criteria对象来构建查询条件
        Criteria criteria = new Criteria();
        // All three fields must match, which picks one version's history entry out of the entries
        // that share a code.
        criteria.and("code").is(code)
                .and("application").is(application)
                .and("adpVersion").is(adpVersion);
        // 创建一个Query对象
        Query query = new Query(criteria);
        // 执行查询并返回结果
        return mongoMultiVersionsRepositoryDecorator.findOne(query, ProjectHistory.class);
    }

    public ProjectHistory save(ProjectHistory projectHistory) {
        return mongoMultiVersionsRepositoryDecorator.save(projectHistory);
    }

    public List<ProjectHistory> findByApplication(String application) {
        Query query = new Query(Criteria.where("application").is(application));
        return mongoMultiVersionsRepositoryDecorator.find(query, ProjectHistory.class);
    }

    public List<ProjectHistory> findCombinationProjectHistoryByApplication(String application) {
        Query query = new Query(Criteria.where("application").is(application)
                .and("projectFrom").is("combination"));
        return mongoMultiVersionsRepositoryDecorator.find(query, ProjectHistory.class);
    }

    public void deleteByCodeAndApplication(String code,String application) {
        // Removes the history entries for this code within one application, across all their
        // versions.
        Query query = new Query(Criteria.where("code").is(code).and("application").is(application));
        mongoMultiVersionsRepositoryDecorator.delete(query, ProjectHistory.class);
    }

    public void deleteByCodeAndAdpVersion(String code, String adpVersion) {
        // Removes only the entries for one version of the code and leaves the history of its other
        // versions in place.
        Query query = new Query(Criteria.where("code").is(code).and("adpVersion").is(adpVersion));
        mongoMultiVersionsRepositoryDecorator.delete(query, ProjectHistory.class);
    }

    /**
     * 根据项目code查询项目列表
     * @param projectCode
     * @return
     */
    public List<ProjectHistory> findByProjectCode(String projectCode) {
        // Returns every history entry with this code, from all applications and versions.
        Query query = new Query(Criteria.where("code").is(projectCode));
        return mongoMultiVersionsRepositoryDecorator.find(query,ProjectHistory.class);
    }


    /**
     * 检查数据库ProjectHistory表中的数据,特别是存量,检查是否有需要升级的项目:(单元的projectFrom为single,
     * 并且请求的进程引擎不是coze的可以执行的单元)
     *
     * @param application 应用code
     * @return
     */
    public List<ProjectHistory> findNotUpgradeSingleProjectHistory(String application){
        // 创建一个Criteria对象来构建查询条件
        Criteria criteria = Criteria.where("application").is(application)
                .and("projectFrom").is("single")
                .and("engine").ne("coze");
        // 创建一个Query对象
        Query query = new Query(criteria);
        // 执行查询并返回结果
        List<ProjectHistory> projectHistoryList = mongoMultiVersionsRepositoryDecorator.find(query, ProjectHistory.class);
        // As in the Project check, ne matches documents without an engine field, so entries that
        // lack one are returned as well.
        return projectHistoryList;
    }
}
