/*
 * Stores and queries WaitNodeSimpleInfo documents through a MongoMultiVersionsRepositoryDecorator
 * that is injected lazily. Most methods build a one-field or two-field filter on processId,
 * nodeId, application or adpVersion and delegate to the decorator. The paged search is the
 * exception. It first counts the matches without paging. If there are none it returns at once;
 * otherwise it adds the page window and a newest-first sort, then fetches that page and computes
 * the total page count.
 */
package com.drarenor.athena.dao.mongodao.process;

import com.drarenor.athena.dto.Pagination;
import com.drarenor.athena.mongodb.domain.process.WaitNodeSimpleInfo;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import static org.springframework.data.mongodb.core.query.Criteria.where;

@Repository
@Slf4j
public class WaitNodeSimpleInfoMongoDao {

    /**
     * Set only through the setter below, so the field stays null until Spring calls that setter.
     */
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    @Autowired
    @Lazy
    public void setMongoMultiVersionsRepositoryDecorator(MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator) {
        this.mongoMultiVersionsRepositoryDecorator = mongoMultiVersionsRepositoryDecorator;
    }

    public List<WaitNodeSimpleInfo> findByProcessId(String processId) {
        Criteria criteria = Criteria.where("processId").is(processId);
        Query query = new Query(criteria);
        return  this.mongoMultiVersionsRepositoryDecorator.find(query, WaitNodeSimpleInfo.class);
    }

    public void insert(WaitNodeSimpleInfo waitNodeSimpleInfo) {
        this.mongoMultiVersionsRepositoryDecorator.insert(waitNodeSimpleInfo);
    }

    public void save(WaitNodeSimpleInfo waitNodeSimpleInfo){
        this.mongoMultiVersionsRepositoryDecorator.save(waitNodeSimpleInfo);
    }

    public void delete(WaitNodeSimpleInfo waitNodeSimpleInfo){
        this.mongoMultiVersionsRepositoryDecorator.delete(waitNodeSimpleInfo);
    }

    /**
     * 分页查询等待节点
     * @param application 应用名称 可为null
     * @param content 查询内容 可为null 匹配nodeId 或 processName
     * @param tenantId 租户ID
     * @param pageNum 页码
     * @param pageSize 每页大小
     * @return 分页的等待节点列表
     */
	public Pagination<WaitNodeSimpleInfo> findWaitingNodesPage(String application, String content, String tenantId, int pageNum, int pageSize) {
        // Only documents with nodeType "Wait" qualify. When application is null or empty, results
        // are scoped by tenantId; otherwise application alone scopes them and tenantId is ignored.
        Criteria criteria = Criteria.where("nodeType").is("Wait");
        if(StringUtils.isEmpty(application)){
            criteria.and("tenantId").is(tenantId);
        }else {
            criteria.and("application").is(application);
        }
        if(StringUtils.isNotEmpty(content)){
            // Pattern.quote makes the content a literal, unanchored, case-sensitive substring, so
            // characters such as '.' or '*' typed by the user have no regex meaning. A document
            // matches if either nodeId or processName contains the text.
            String literal = Pattern.quote(content);
            criteria.orOperator(Criteria.where("nodeId").regex(literal),Criteria.where("processName").regex(literal));
        }
        // 创建查询并统计总数
        Query query = Query.query(criteria);
        // The count runs before paging is attached, so total is the full number of matches. It
        // later drives totalPageNum through ceiling division: 25 matches at pageSize 10 gives (25
        // + 9) / 10 = 3 pages.
        long total = mongoMultiVersionsRepositoryDecorator.count(query, WaitNodeSimpleInfo.class);

        // 总数为0时直接返回空结果
        if (total == 0) {
            // Skips the second query entirely; curPageNum echoes the caller's value even though no
            // page exists.
            return Pagination.<WaitNodeSimpleInfo>builder()
                    .curPageNum(pageNum)
                    .totalPageNum(0)
                    .limit(pageSize)
                    .total(0L)
                    .data(Collections.emptyList())
                    .build();
        }

        // 设置分页和排序
        Pageable pageable = PageRequest.of(pageNum - 1, pageSize);
        // pageNum is 1-based and PageRequest is 0-based, hence the minus one. PageRequest.of
        // throws IllegalArgumentException when pageNum is below 1 or pageSize is below 1. For
        // pageNum 3 and pageSize 10, the query skips 20 documents and returns at most 10.
        query.with(pageable);
        // Sorting descending by _id gives a fixed order, so consecutive pages neither repeat nor
        // skip documents.
        query.with(Sort.by(Sort.Order.desc("_id")));

        // 执行查询
        List<WaitNodeSimpleInfo> list = mongoMultiVersionsRepositoryDecorator.find(query, WaitNodeSimpleInfo.class);

        // 计算总页数
        long totalPages = (total + pageSize - 1) / pageSize;

        // 构建并返回分页结果
        return Pagination.<WaitNodeSimpleInfo>builder()
                .curPageNum(pageNum)
                .totalPageNum((int) totalPages)
                .limit(pageSize)
                .total(total)
                .data(list)
                .build();
	}

    /**
     * Runs the caller's query unchanged.
     */
    public List<WaitNodeSimpleInfo> findWaitingNodes(Query query) {
        return mongoMultiVersionsRepositoryDecorator.find(query, WaitNodeSimpleInfo.class);
    }

    /**
     * Only documents whose adpVersion is missing or null match. The application filter is added
     * only when application is non-null, so unlike the paged search, an empty string is still used
     * as a filter here.
     */
    public List<WaitNodeSimpleInfo> findWaitingNodesByCondition(String application) {
        Query query = new Query();
        if (Objects.nonNull(application)) {
            query.addCriteria(where("application").is(application).and("adpVersion").isNull());
        } else {
            query.addCriteria(where("adpVersion").isNull());
        }
        return mongoMultiVersionsRepositoryDecorator.find(query, WaitNodeSimpleInfo.class);

    }

    /**
     * Removes every document with this processId, whatever its application.
     */
    public void removeByProcessId(String processId) {
        Query query = new Query(where("processId").is(processId));
        mongoMultiVersionsRepositoryDecorator.remove(query, WaitNodeSimpleInfo.class);
    }

    /**
     * Accepts any query despite the parameter name; it is passed straight to removeMain.
     */
    public void removeMain(Query byId) {
        this.mongoMultiVersionsRepositoryDecorator.removeMain(byId,WaitNodeSimpleInfo.class);
    }

	/**
	 * 删除等待节点
	 * @param processId 流程ID
	 * @param application 应用名称
	 */
	public void removeWaitNodes(String processId, String application) {
        // A document is deleted only when both processId and application match.
        mongoMultiVersionsRepositoryDecorator.delete(Query.query(Criteria.where("processId").is(processId).and("application").is(application)), WaitNodeSimpleInfo.class);
	}

	public void insertAllWaitNodes(List<WaitNodeSimpleInfo> waitNodes) {
        mongoMultiVersionsRepositoryDecorator.insertAll(waitNodes);
	}

    /**
     * Matches on nodeId alone, without application, and uses deleteMain rather than delete.
     */
    public void deleteMain(String nodeId) {
        Criteria criteria = where("nodeId").is(nodeId);
        Query query = new Query(criteria);
        this.mongoMultiVersionsRepositoryDecorator.deleteMain(query,WaitNodeSimpleInfo.class);
    }
}
