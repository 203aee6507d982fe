/*
 * Reads, writes and updates Project documents in MongoDB, and every call goes through one
 * multi-version repository decorator. Most methods turn keys such as code, application,
 * projectFrom, primaryProjectCode or tenant data into Spring Data criteria. The list page pairs
 * buildQuery with queryProjectByCondition for one page and countProjectByCondition for the total,
 * so both see the same filter. A project's primaryProjectCode holds the code of another project;
 * the children and main-project lookups rely on this link. Status and version changes are made
 * with targeted field updates rather than full saves.
 */
package com.drarenor.athena.dao.mongodao.task;

import com.drarenor.athena.dto.fusion.QueryProjectListDto;
import com.drarenor.athena.enums.VersionStatusEnum;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.utils.QueryUtils;
import com.mongodb.client.result.DeleteResult;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Field;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class ProjectMongoDao {

    /**
     * Every method in this class delegates to this decorator.
     */
    @Resource
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    public Long count(Query query) {
        return mongoMultiVersionsRepositoryDecorator.count(query, Project.class);
    }

    public List<Project> find(Query query) {
        return mongoMultiVersionsRepositoryDecorator.find(query, Project.class);
    }

    /**
     * findByProjectId, findBy and selectProjectByCode build the same exact-code query and return
     * the first match through findOne.
     */
    public Project findByProjectId(String projectId) {
        Query query = new Query(Criteria.where("code").is(projectId));
        return mongoMultiVersionsRepositoryDecorator.findOne(query, Project.class);
    }

    public Project findBy(String projectId) {
        Query query = new Query(Criteria.where("code").is(projectId));
        return mongoMultiVersionsRepositoryDecorator.findOne(query, Project.class);
    }

    /**
     * Uses the same code filter as findByProjectId, but resolves it through the decorator's
     * findMain instead of findOne; selectMainProjectByCode below is identical.
     */
    public Project findMainByProjectId(String projectId) {
        Query query = new Query(Criteria.where("code").is(projectId));
        return mongoMultiVersionsRepositoryDecorator.findMain(query, Project.class);
    }

    public void save(Project project) {
        mongoMultiVersionsRepositoryDecorator.save(project);
    }

    public Project selectProjectByCode(String projectCode) {
        Query query = new Query(Criteria.where("code").is(projectCode));
        return mongoMultiVersionsRepositoryDecorator.findOne(query, Project.class);
    }

    public List<Project> selectProjectAndChildrenByCode(String projectCode) {
        // 创建一个 Criteria 来查询 projectCode 匹配或 primaryProjectCode 匹配的项目
        Criteria criteria = new Criteria();
        // Returns in one query the project with this code together with every project whose
        // primaryProjectCode points at it; with no children, only the project's own document (if
        // it exists) comes back.
        criteria.orOperator(
                Criteria.where("code").is(projectCode),
                Criteria.where("primaryProjectCode").is(projectCode)
        );
        // 创建查询对象
        Query query = new Query(criteria);
        // 查询符合条件的项目列表
        return mongoMultiVersionsRepositoryDecorator.find(query, Project.class);
    }

    public void saveByCode(Project project) {
        // Matches on code rather than on the document id, so the upsert targets the stored project
        // with the same code; project.getCode() must be set, because a null code would build a
        // filter that matches documents with a null or missing code.
        Query query = new Query(Criteria.where("code").is(project.getCode()));
        mongoMultiVersionsRepositoryDecorator.upsert(query,project, Project.class);
    }
    public void insert(Project project) {
        mongoMultiVersionsRepositoryDecorator.insert(project);
    }

    public void deleteByProjectCode(String projectCode) {
        Query query = new Query(Criteria.where("code").is(projectCode));
        mongoMultiVersionsRepositoryDecorator.delete(query, Project.class);
    }


    public List<Project> queryProjectByCondition(QueryProjectListDto queryProjectListDto, Pageable pageable){
        // buildQuery supplies the filter, and the pageable contributes only its offset and page
        // size; its own sort is not applied, and results come newest createDate first. For page
        // index 3 with size 20, the query skips 60 documents and returns at most 20.
        Query query = this.buildQuery(queryProjectListDto);
        query.skip(pageable.getOffset());
        query.limit(pageable.getPageSize());
        query.with(Sort.by(Sort.Order.desc("createDate")));

        return  mongoMultiVersionsRepositoryDecorator.find(query, Project.class);
    }

    public long countProjectByCondition(QueryProjectListDto queryProjectListDto){
        Query query = this.buildQuery(queryProjectListDto);
        // Counts by loading every document that buildQuery matches, without paging, and taking the
        // list size, so the total matches what queryProjectByCondition pages over.
        List<Project> projects = mongoMultiVersionsRepositoryDecorator.find(query, Project.class);
        return projects.size();
    }


    /**
     * Collects conditions in a list that is and-combined at the end; the application condition is
     * always added, so the list is never empty, and a null application becomes an is(null) test
     * that matches documents with a null or missing application.
     */
    public Query buildQuery(QueryProjectListDto queryProjectListDto){
        List<Criteria> criteriaList = new ArrayList<>();
        
        // application (必须条件)
        criteriaList.add(Criteria.where("application").is(queryProjectListDto.getApplication()));
        
        // 可选条件
        if (queryProjectListDto.getProjectFrom() != null && !queryProjectListDto.getProjectFrom().isEmpty()) {
            criteriaList.add(Criteria.where("projectFrom").is(queryProjectListDto.getProjectFrom()));
        }
        
        // A triggerType of "all" is handled like an absent one, so no triggerType filter is added.
        if (queryProjectListDto.getTriggerType() != null && 
            !queryProjectListDto.getTriggerType().isEmpty() &&
            !queryProjectListDto.getTriggerType().equals("all")) {
            criteriaList.add(Criteria.where("triggerType").is(queryProjectListDto.getTriggerType()));
        }
        
        if (queryProjectListDto.getSearchValue() != null && !queryProjectListDto.getSearchValue().isEmpty()) {
            // 对搜索值进行正则转义，防止出现非法正则表达式
            String searchValue = Pattern.quote(queryProjectListDto.getSearchValue());
            criteriaList.add(new Criteria().orOperator(
                    Criteria.where("name").regex(searchValue, "i"),
                    Criteria.where("code").regex(searchValue, "i")
            ));
        }
        
        // Keeps only projects without a primaryProjectCode, whether the field is null or absent,
        // so child projects are left out of the list.
        if (queryProjectListDto.getNeedFilterProjectChildren() != null && queryProjectListDto.getNeedFilterProjectChildren()) {
            criteriaList.add(new Criteria().orOperator(
                Criteria.where("primaryProjectCode").is(null),
                Criteria.where("primaryProjectCode").exists(false)
            ));
        }

        return new Query(new Criteria().andOperator(criteriaList.toArray(new Criteria[0])));
    }

    public List<Project> findAllProjectByCondition(String application,Query query){
        Criteria criteria = new Criteria();
        // nin excludes both combination and single, so projects with any other projectFrom value
        // are returned, including documents where projectFrom is missing.
        criteria.and("projectFrom").nin("combination", "single");
        if (application!=null){
            criteria.and("application").is(application);
        }
        // The criteria and the _id-descending sort are added to the caller's Query object in
        // place, so the caller sees them afterwards; a null application leaves the search spanning
        // all applications.
        query.addCriteria(criteria);
        query.with(Sort.by(Sort.Order.desc("_id")));
        return mongoMultiVersionsRepositoryDecorator.find(query, Project.class);
    }

    public void saveWithOutEditInfo(Project project) {
        // Uses the decorator's saveEntity instead of the save call that save(Project) makes.
        mongoMultiVersionsRepositoryDecorator.saveEntity(project);
    }

    public List<Project> findAllProjectTypeByCondition(String application,Query query){
        Criteria criteria = new Criteria();
        // Counterpart of findAllProjectByCondition that keeps only combination projects, with the
        // same in-place change to the passed query and the same newest-_id-first order.
        criteria.and("projectFrom").is("combination");
        if (application!=null){
            criteria.and("application").is(application);
        }
        query.addCriteria(criteria);
        query.with(Sort.by(Sort.Order.desc("_id")));
        return mongoMultiVersionsRepositoryDecorator.find(query, Project.class);
    }

    public List<Project> selectProjectByApplication(String application) {
        Query query = new Query(Criteria.where("application").is(application));
        return mongoMultiVersionsRepositoryDecorator.find(query,Project.class);
    }


    public List<Project> selectProjectByApplications(List<String> applications) {
        // The in operator over the list means an empty application list matches no project.
        Query query = new Query(Criteria.where("application").in(applications));
        return mongoMultiVersionsRepositoryDecorator.find(query, Project.class);
    }

    public List<Project> findByApplicationAndExecuteType(String application,String executeType) {
        return mongoMultiVersionsRepositoryDecorator.find(QueryUtils.findByApplicationAndExecuteType(application, executeType), Project.class);
    }
    public List<String> selectMainProjectCodeByApplicationPageAble(String application, Pageable pageable) {
        // The application match is and-joined with the or, so the result holds projects of that
        // application whose primaryProjectCode is null, missing (is(null) matches both) or an
        // empty string.
        Criteria criteria = Criteria.where("application").is(application).orOperator(
                Criteria.where("primaryProjectCode").is(null),Criteria.where("primaryProjectCode").is(""));
        Query query = new Query(criteria);
        // Only code (plus _id, which MongoDB returns by default) is loaded; sorting by _id before
        // the pageable keeps page boundaries stable, so page index 1 with size 100 covers the
        // 101st to 200th main project in _id order.
        Field fields = query.fields();
        fields.include("code");
        query.with(Sort.by(Sort.Direction.ASC, "_id"));
        query.with(pageable);
        return mongoMultiVersionsRepositoryDecorator.find(query, Project.class)
                .stream().map(Project::getCode).collect(Collectors.toList());
    }

    public Project selectByCodeAndApplication(String code, String application) {
        Criteria criteria = Criteria.where("application").is(application)
                .and("code").is(code);
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(criteria), Project.class);
    }

    public List<Project> selectByPrimaryProjectCodeAndApplication(String projectCode, String application) {
        // Lists the projects within one application whose primaryProjectCode equals the given
        // code.
        Criteria criteria = Criteria.where("application").is(application)
                .and("primaryProjectCode").is(projectCode);
        return mongoMultiVersionsRepositoryDecorator.find(new Query(criteria), Project.class);
    }

    public void delete(Project project) {
        mongoMultiVersionsRepositoryDecorator.delete(project);
    }

    /**
     * 判断当前code的项目是否存在
     * @param code
     * @return
     */
    public Boolean existByCode(String code) {
        Criteria criteria = Criteria.where("code").is(code);
        Query query = new Query(criteria);
        // Only the comparison with zero is used, so capping the query at one document cannot
        // change the answer.
        query.limit(1);
        return mongoMultiVersionsRepositoryDecorator.count(query, Project.class) > 0;
    }

    /**
     * 判断当前code的项目是否存在且是可执行的项目
     * @param code
     * @return
     */
    public Boolean existManualAbleByCode(String code) {
        // Adds manualAble = true to the existence check, so a project that exists but is not
        // marked manualAble yields false.
        Criteria criteria = Criteria.where("code").is(code).and("manualAble").is(true);
        Query query = new Query(criteria);
        query.limit(1);
        return mongoMultiVersionsRepositoryDecorator.count(query, Project.class) > 0;
    }

    public Project findOne(Query query) {
        return mongoMultiVersionsRepositoryDecorator.findOne(query,Project.class);
    }

   public DeleteResult delete(Query query) {
       return mongoMultiVersionsRepositoryDecorator.delete(query,Project.class);
    }

    public void upsert(Query code,Update update) {
        // Calls updateAll, so every document matching the query receives the update.
        mongoMultiVersionsRepositoryDecorator.updateAll(code,update,Project.class);
    }

    public void removeMain(String code) {
        // Builds an exact-code query and hands it to the same decorator removeMain call as the
        // Query overload below.
        Query query = new Query(Criteria.where("code").is(code));
        mongoMultiVersionsRepositoryDecorator.removeMain(query,Project.class);
    }

    public void removeMain(Query byId) {
        mongoMultiVersionsRepositoryDecorator.removeMain(byId,Project.class);
    }
    public List<Project> findByApplicationAndProjectFrom(String application) {
        Criteria criteria = new Criteria();
        // Filters on projectFrom single only; with a null application the search spans all
        // applications.
        criteria.and("projectFrom").is("single");
        if (application!=null){
            criteria.and("application").is(application);
        }
        return mongoMultiVersionsRepositoryDecorator.find(new Query(criteria), Project.class);
    }

    /**
     * 查询主版本
     *
     */
    public Project selectMainProjectByCode(String projectCode) {
        Query query = new Query(Criteria.where("code").is(projectCode));
        return mongoMultiVersionsRepositoryDecorator.findMain(query, Project.class);
    }

    /**
     * 根据租户ID和项目code查询项目ID
     * @param tenantId
     * @param projectCode
     * @return
     */
    public List<String> selectExistByTenantIdAndProcessId(String tenantId, String projectCode) {
        // elemMatch requires one element of the adpTenantList array to have this tenantId, and
        // code must also match; only _id is projected and each hit is mapped to its object id, so
        // an empty list means no such project exists for that tenant.
        final Criteria criteria = Criteria.where("adpTenantList").elemMatch(Criteria.where("tenantId")
                .is(tenantId)).and("code").is(projectCode);
        final Query query = new Query(criteria);
        Field fields = query.fields();
        fields.include("_id");
        return mongoMultiVersionsRepositoryDecorator.find(query, Project.class).stream().map(Project::getObjectId).collect(Collectors.toList());
    }

    /**
     * 根据项目code+租户ID 查询项目
     * @param ProjectCodes
     * @param tenantId
     * @return
     */
    public List<Project> findTenantProjectByProjectCodes(List<String> ProjectCodes, String tenantId) {
        // Unlike the elemMatch lookup above, this matches a top-level tenantId field; an empty
        // code list matches no project.
        final Criteria criteria = Criteria.where("code").in(ProjectCodes);
        criteria.and("tenantId").is(tenantId);
        final Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.find(query, Project.class);
    }


    public List<Project> findByWithOutTenant(Query query) {
        return mongoMultiVersionsRepositoryDecorator.find(query,Project.class);
    }

    public Project findByAppAndVersionAndCode(String application, String adpVersion, String code) {
        Criteria criteria = new Criteria();
        // Code, application and adpVersion must all match, which picks one stored version of the
        // project.
        criteria.and("code").is(code)
                .and("application").is(application)
                .and("adpVersion").is(adpVersion);
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.findOne(query, Project.class);
    }

    /**
     * 修改状态为草稿
     *
     * @param code
     */
    public void updateAdpStatusToDraft(String code) {
        // The filter includes the run-state status, so only a project with this code that is
        // currently running is set to the design state; a project in any other state is left
        // unchanged.
        mongoMultiVersionsRepositoryDecorator.updateFirst(
                new Query(Criteria.where("adpStatus").is(VersionStatusEnum.RUN_STATE.getCode()).and("code").is(code)),
                new Update().set("adpStatus", VersionStatusEnum.DESIGN_STATE.getCode()), Project.class);
    }

    /**
     * 修改adpVersion版本
     *
     * @param adpVersion
     * @param code
     */
    public void updateAdpVersion(String adpVersion, String code) {
        // The target comes from QueryUtils.findById with the code, and only the adpVersion field
        // is set, so the rest of the document keeps its stored values.
        mongoMultiVersionsRepositoryDecorator.updateFirst(
                QueryUtils.findById(code),
                new Update().set("adpVersion", adpVersion), Project.class);
    }

    /**
     * 根据应用查询projectFrom为single的项目
     *
     * @param application
     * @return
     */
    public List<Project> selectSingleProjectByApplication(String application) {
        // Same result as selectByApplicationAndProjectFrom with projectFrom set to single.
        Query query = new Query(Criteria.where("application").is(application).and("projectFrom").is("single"));
        return mongoMultiVersionsRepositoryDecorator.find(query, Project.class);
    }

    /**
     * 根据应用和projectFrom查询项目
     *
     * @param application
     * @return
     */
    public List<Project> selectByApplicationAndProjectFrom(String application, String projectFrom) {
        Query query = new Query(Criteria.where("application").is(application).and("projectFrom").is(projectFrom));
        return mongoMultiVersionsRepositoryDecorator.find(query, Project.class);
    }

    /**
     * 检查数据库Project表中的数据,特别是存量,检查是否有需要升级的项目:(单元的projectFrom为single,
     * 并且请求的进程引擎不是coze的可以执行的单元)
     *
     * @param application 应用code
     * @return
     */
    public List<Project> findNotUpgradeSingleProject(String application) {
        // 创建一个Criteria对象来构建查询条件
        Criteria criteria = Criteria.where("application").is(application)
                .and("projectFrom").is("single")
                .and("engine").ne("coze");
        // 创建一个Query对象
        Query query = new Query(criteria);
        // 执行查询并返回结果
        List<Project> projectList = mongoMultiVersionsRepositoryDecorator.find(query, Project.class);
        // The list also includes single projects that have no engine field, because ne in MongoDB
        // matches documents where the field is missing.
        return projectList;
    }
}
