/*
 * Reads, pages, updates and removes process documents through three injected repository
 * decorators. Most calls use MongoMultiVersionsRepositoryDecorator; findByBusinessCode,
 * findByBusinessCodes and findMultiByProcessId use MongoMultiRepositoryDecorator; the
 * tenant-filtered lookups use MongoTenantRepositoryDecorator. Search goes through
 * generateSearchQuery, which turns the non-blank fields of a Process into equality or regex
 * criteria, and searchProcess then counts the matches before fetching one page. Several methods
 * fetch only processId or _id through a projection and return those values as strings.
 */
package com.drarenor.athena.dao.mongodao.process;

import com.drarenor.athena.dto.fusion.AddProcessAndProjectDto;
import com.drarenor.athena.mongodb.domain.process.Process;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoTenantRepositoryDecorator;
import com.drarenor.athena.utils.QueryUtils;
import com.drarenor.athena.utils.UpdateUtils;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Field;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
public class ProcessMongoDao {
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    private MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;

    private MongoTenantRepositoryDecorator mongoTenantRepositoryDecorator;

    @Autowired
    @Lazy
    public void setMongoMultiVersionsRepositoryDecorator(MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator) {
        this.mongoMultiVersionsRepositoryDecorator = mongoMultiVersionsRepositoryDecorator;
    }

    @Autowired
    public void setMongoMultiRepositoryDecorator(MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator) {
        this.mongoMultiRepositoryDecorator = mongoMultiRepositoryDecorator;
    }

    @Autowired
    public void setMongoTenantRepositoryDecorator(MongoTenantRepositoryDecorator mongoTenantRepositoryDecorator) {
        this.mongoTenantRepositoryDecorator = mongoTenantRepositoryDecorator;
    }

    public List<Process> find(Query query) {
        return mongoMultiVersionsRepositoryDecorator.find(query, Process.class);
    }

    /**
     * Returns one page of matching processes, newest createDate first; pageNum counts from 1.
     */
    public Page<Process> searchProcess(Process process, Integer pageNum, Integer pageSize) {
        List<Process> processes = Collections.emptyList();
        Query query = generateSearchQuery(process);
        // The count runs before sort and paging are added to the same query, so it is the full
        // match total and becomes the page's total.
        long count = mongoMultiVersionsRepositoryDecorator.count(query, Process.class);
        // PageRequest takes a zero-based index, so pageNum 1 becomes page 0, and with pageSize 10,
        // pageNum 3 skips 20 documents. A pageNum or pageSize below 1 makes PageRequest.of throw
        // IllegalArgumentException, and a null value fails on unboxing.
        Pageable pageable = PageRequest.of(pageNum - 1, pageSize);
        // When nothing matches, the find is skipped and the page holds the empty list with a total
        // of 0.
        if (count > 0) {
            query.with(Sort.by(Sort.Direction.DESC, "createDate"));
            query.with(pageable);
            processes = mongoMultiVersionsRepositoryDecorator.find(query, Process.class);
        }
        return new PageImpl<>(processes, pageable, count);
    }

    public List<Process> findByBusinessCode(String businessCode) {
        Query query = new Query(Criteria.where("businessCode").is(businessCode));
        return mongoMultiRepositoryDecorator.find(query, Process.class);
    }

    public Process findByProcessId(String processId) {
        Query query = new Query(Criteria.where("processId").is(processId));
        return mongoMultiVersionsRepositoryDecorator.findOne(query, Process.class);
    }

    /**
     * A blank atdpUniqueId drops that condition, so this overload then behaves like the
     * single-argument findByProcessId.
     */
    public Process findByProcessId(String processId, String atdpUniqueId) {
        Criteria criteria = Criteria.where("processId").is(processId);
        if (StringUtils.isNotBlank(atdpUniqueId))
            criteria.and("atdpUniqueId").is(atdpUniqueId);
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.findOne(query, Process.class);
    }

    public Process findMultiByProcessId(String processId) {
        Query query = new Query(Criteria.where("processId").is(processId));
        // Same filter as findByProcessId, but the call goes to MongoMultiRepositoryDecorator
        // instead of the versioned decorator.
        return mongoMultiRepositoryDecorator.findOne(query, Process.class);
    }

    public Process insert(Process process) {
        return mongoMultiVersionsRepositoryDecorator.insert(process);
    }

    public Process save(Process process) {
        return mongoMultiVersionsRepositoryDecorator.save(process);
    }

    public Long count(Query query) {
        return mongoMultiVersionsRepositoryDecorator.count(query, Process.class);
    }

    public Long removeByProcessId(String processId) {
        Query query = new Query(Criteria.where("processId").is(processId));
        // removeByProcessId calls the decorator's remove while remove below calls removeMain; both
        // match on processId and return the decorator's Long result.
        return mongoMultiVersionsRepositoryDecorator.remove(query, Process.class);
    }

    public Long remove(String processId) {
        Query query = new Query(Criteria.where("processId").is(processId));
        return mongoMultiVersionsRepositoryDecorator.removeMain(query, Process.class);
    }

    public void updateById(Process process) {
        // Selects the document by the process's object id and applies the update that UpdateUtils
        // builds from the process; only the first match is updated.
        mongoMultiVersionsRepositoryDecorator.updateFirst(QueryUtils.findById(process.getObjectId()), UpdateUtils.getUpdate(process), Process.class);
    }

    public List<Process> findTenantProcessByProcessIdList(List<String> processIdList, String tenantId) {
        // An empty processIdList makes the $in match nothing, whatever the tenant.
        Criteria criteria = Criteria.where("processId").in(processIdList);
        criteria.and("tenantId").is(tenantId);//根据操作租户进行筛选
        return mongoTenantRepositoryDecorator.find(new Query(criteria),Process.class);
    }

    public Process selectTenantProcessByObjId(String objectId) {
        return mongoTenantRepositoryDecorator.findOne(new Query(Criteria.where("_id").is(objectId)),Process.class);
    }

    public List<String> selectExistByTenantIdAndProcessId(String tenantId, String processId) {
        // elemMatch requires at least one element of the adpTenantList array to carry the given
        // tenantId, in addition to the processId match.
        Criteria criteria = Criteria.where("adpTenantList").elemMatch(Criteria.where("tenantId").is(tenantId)).and("processId").is(processId);
        Query query = new Query(criteria);
        Field fields = query.fields();
        // Only _id is fetched, and each result is reduced to its object id; no match gives an
        // empty list.
        fields.include("_id");
        List<Process> processList = mongoMultiVersionsRepositoryDecorator.find(query, Process.class);
        return processList.stream().map(Process::getObjectId).collect(Collectors.toList());
    }

    public List<String> selectProcessIdByApplicationPageable(String application, Pageable pageable) {
        Criteria criteria = Criteria.where("application").is(application);
        Query query = new Query(criteria);
        // Sorting by the unique _id gives a fixed order, so consecutive pages neither repeat nor
        // skip documents while the collection stays unchanged.
        query.with(Sort.by(Sort.Direction.ASC, "_id"));
        query.with(pageable);
        Field fields = query.fields();
        fields.include("processId");
        List<Process> processList = mongoMultiVersionsRepositoryDecorator.find(query, Process.class);
        return processList.stream().map(Process::getProcessId).collect(Collectors.toList());
    }

    public List<String> selectProcessId() {
        // There are no criteria, so every process document is read, projected down to processId.
        Query query = new Query();
        query.fields().include("processId");
        List<Process> processList = mongoMultiVersionsRepositoryDecorator.find(query, Process.class);
        return processList.stream().map(Process::getProcessId).collect(Collectors.toList());
    }

    public List<Process> selectByCodes(List<String> codes) {
        Criteria criteria = Criteria.where("code").in(codes);
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.find(query, Process.class);
    }

    @NotNull
    private Query generateSearchQuery(Process process) {
        // An empty Criteria matches all documents, so a Process with none of these fields set
        // returns everything.
        Criteria criteria = new Criteria();
        if (StringUtils.isNotBlank(process.getBusinessCode())) {
            criteria.and("businessCode").is(process.getBusinessCode());
        }
        // The value all means no trigger filter at all.
        if (StringUtils.isNotBlank(process.getTriggerType()) && !"all".equals(process.getTriggerType())) {
            criteria.and("triggerType").is(process.getTriggerType());
        }
        // status is checked only for null, so any non-null value is used as a filter.
        if (null != process.getStatus()) {
            criteria.and("status").is(process.getStatus());
        }
        if (StringUtils.isNotBlank(process.getProcessName())) {
            // This is a contains match on the literal name; the i option makes it
            // case-insensitive, and the s and x options are passed as well.
            criteria.and("processName").regex(".*" + Pattern.quote(process.getProcessName()) + ".*", "six");
        }
        if (StringUtils.isNotBlank(process.getApplication())) {
            criteria.and("application").is(process.getApplication());
        }
        return new Query(criteria);
    }

    public List<Process> findAllProcess(Query query, AddProcessAndProjectDto addProcessAndProjectDto) {
        Criteria criteria = new Criteria();
        if (StringUtils.isNotBlank(addProcessAndProjectDto.getApplication())) {
            criteria.and("application").is(addProcessAndProjectDto.getApplication());
        }
        if (StringUtils.isNotBlank(addProcessAndProjectDto.getProcessId())) {
            criteria.and("processId").is(addProcessAndProjectDto.getProcessId());
        }
        // The criteria are added to the caller's own query object, so that query still carries
        // them after the call; a blank application or processId adds no condition.
        query.addCriteria(criteria);
        return mongoMultiVersionsRepositoryDecorator.find(query, Process.class);
    }

    public Process selectByProcessIdAndApplication(String processId, String application) {
        Criteria criteria = Criteria.where("application").is(application).and("processId").is(processId);
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.findOne(query, Process.class);
    }

    public void delete(Process process) {
        // $in with a single object id matches exactly that _id.
        Criteria criteria = Criteria.where("_id").in(process.getObjectId());
        mongoMultiVersionsRepositoryDecorator.delete(new Query(criteria),Process.class);
    }

    public Process findOne(Query query) {
        return mongoMultiVersionsRepositoryDecorator.findOne(query,Process.class);
    }

    public void removeMain(Query byId) {
        mongoMultiVersionsRepositoryDecorator.removeMain(byId,Process.class);
    }

    public List<Process> findByBusinessCodes(List<String> businessCodes) {
        // An empty businessCodes list matches nothing.
        Query query = new Query(Criteria.where("businessCode").in(businessCodes));
        return mongoMultiRepositoryDecorator.find(query, Process.class);
    }

    public List<Process> findNotUpgradeSingleProcess(String application) {
        // $ne also matches documents that lack adpType or engine.
        Criteria criteria = Criteria.where("application").is(application).and("adpType").ne("workflowTask").and("engine").ne("coze");
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.find(query, Process.class);
    }

    public List<Process> findNotUpgradeCombinationProcess(String application) {
        // Same as findNotUpgradeSingleProcess except that adpType must equal workflowTask;
        // together the two methods return exactly the documents of findNotUpgradeProcess, with no
        // overlap.
        Criteria criteria = Criteria.where("application").is(application).and("adpType").is("workflowTask").and("engine").ne("coze");
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.find(query, Process.class);
    }

    public List<Process> findNotUpgradeProcess(String application) {
        Criteria criteria = Criteria.where("application").is(application).and("engine").ne("coze");
        Query query = new Query(criteria);
        return mongoMultiVersionsRepositoryDecorator.find(query, Process.class);
    }
}
