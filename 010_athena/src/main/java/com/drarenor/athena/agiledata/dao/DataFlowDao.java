package com.drarenor.athena.agiledata.dao;

import cn.hutool.core.collection.CollUtil;

import com.drarenor.athena.agiledata.domain.dataFlow.DataFlow;
import com.drarenor.athena.agiledata.enums.LockStatusEnum;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import jakarta.annotation.Resource;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * 数据流数据Dao
 */
@Slf4j
@Repository
public class DataFlowDao {

    @Resource
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;


    public void insert(DataFlow dataFlow) {
        mongoMultiVersionsRepositoryDecorator.insert(dataFlow);
    }

    public void insertWithLog(DataFlow dataFlow) {
        mongoMultiVersionsRepositoryDecorator.insertNotEdit(dataFlow);
    }

    public DataFlow getDataFlow(String code) {
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("code").is(code)), DataFlow.class);
    }

    public List<DataFlow> getDataFlows(List<String> codes) {
        // No application filter, so matching codes from every application are returned.
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("code").in(codes)), DataFlow.class);
    }
    /**
     * 根据appcode和code批量查询dataflow
     * 集合为空时查询该应用下所有
     * @param appCode 应用Code
     * @param codes 数据集合
     * @return
     */
    public List<DataFlow> getDataFlows(String appCode, List<String> codes) {
        // The application code is stored in the field named application.
        Criteria criteria=Criteria.where("application").is(appCode);
        if(CollUtil.isNotEmpty(codes)){
            criteria.and("code").in(codes);
        }
        return mongoMultiVersionsRepositoryDecorator.find(new Query(criteria), DataFlow.class);
    }

    public void save(DataFlow dataFlow) {
        mongoMultiVersionsRepositoryDecorator.saveNotSetEdit(dataFlow);
    }

    /**
     * 统计数量
     * @param query
     */
    public long count(Query query){
        return mongoMultiVersionsRepositoryDecorator.count(query,DataFlow.class);
    }

    /**
     * 查询
     * @param query
     * @return
     */
    public List<DataFlow> find(Query query){
        return mongoMultiVersionsRepositoryDecorator.find(query,DataFlow.class);
    }

    public void delete(String code) {
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("code").is(code)),DataFlow.class);
    }

    public void deleteWithLog(String code) {
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("code").is(code)),DataFlow.class);
    }

    public void delete(List<String> codes) {
        mongoMultiVersionsRepositoryDecorator.remove(new Query(Criteria.where("code").in(codes)),DataFlow.class);
    }

    /**
     * Returns flows whose nodes array has at least one element with a nodeId in nodeIds.
     */
    public List<DataFlow> querySameNodeIds(List<String> nodeIds) {
        return mongoMultiVersionsRepositoryDecorator.find(
                new Query(Criteria.where("dataFlowConfig.nodes").elemMatch(Criteria.where("nodeId").in(nodeIds))),DataFlow.class);
    }

    /**
     * Removes every flow of the given application.
     */
    public void deleteAppData(String newAppCode) {
        mongoMultiVersionsRepositoryDecorator.remove(
                new Query(Criteria.where("application").is(newAppCode)),DataFlow.class);
    }

    public void initLockStatus() {
        // isNull matches both a null and a missing lockStatus, so only flows without a status are
        // set to UNLOCK. Running it again leaves existing statuses alone.
        Query query = new Query(Criteria.where("lockStatus").isNull());
        Update update = new Update().set("lockStatus", LockStatusEnum.UNLOCK.getCode());
        mongoMultiVersionsRepositoryDecorator.updateMulti(query,update, DataFlow.class);
    }

    public List<DataFlow> queryAppData(String appCode) {
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("application").is(appCode)),DataFlow.class);
    }

    public DataFlow getById(String id) {
        // Looks up by _id; getDataFlow looks up by code.
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("_id").is(id)), DataFlow.class);
    }
    public List<DataFlow> getByIds(List<String> id) {
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("_id").in(id)), DataFlow.class);
    }
    /**
     * 使用nodeId作为code查询dataflow的数据
     * @param nodeIds nodeIds
     * @return
     */
    public List<DataFlow> getDataFlowsByNodeIds(List<String> nodeIds) {
        // Null or empty input returns null, not an empty list, so callers must check for null.
        if(CollectionUtils.isEmpty(nodeIds)) {
            return null;
        }
        // The node ids are matched against the code field.
        return mongoMultiVersionsRepositoryDecorator.find(new Query(Criteria.where("code").in(nodeIds)), DataFlow.class);
    }


    /**
     * 查询过滤条件中引用了指定公共变量的数据流
     * @param dataName 公共变量名称
     * @param application 应用code
     * @return
     */
    public List<DataFlow> getCommonVarCount(String dataName, String application) {
        Criteria criteria= Criteria.where("application").is(application);
        // elemMatch requires the MICRO_TRANS type and the variable reference to hold on the same
        // node. A MICRO_TRANS node beside a different node that uses the variable does not match.
        // Inside, a filter item must carry its own items list with a commonvar entry whose right
        // is dataName.
        criteria.andOperator(
           Criteria.where("dataFlowConfig.nodes").elemMatch(Criteria.where("nodeConfig.type").is("MICRO_TRANS")
                   .and("nodeConfig.operationConfig.filter.items").elemMatch(Criteria.where("items").elemMatch(
                           Criteria.where("type").is("commonvar").and("right").is(dataName)
                   ))
           )
                );
        return mongoMultiVersionsRepositoryDecorator.find(new Query(criteria), DataFlow.class);
    }

    /**
     * 查询数值区间规则中引用了指定公共变量的数据流
     * @param dataName 公共变量名称
     * @param application 应用code
     * @return
     */
    public List<DataFlow> getCommonVarCountRange(String dataName, String application) {
        Criteria criteria= Criteria.where("application").is(application);
        // The same node must be MICRO_TRANS and hold a numberRange rule whose valueType is
        // commonvar and whose value is dataName.
        criteria.andOperator(
                Criteria.where("dataFlowConfig.nodes").elemMatch(Criteria.where("nodeConfig.type").is("MICRO_TRANS")
                        .and("nodeConfig.operationConfig.numberRange.rule").elemMatch(
                                Criteria.where("valueType").is("commonvar").and("value").is(dataName)
                        )
                )
        );
        return mongoMultiVersionsRepositoryDecorator.find(new Query(criteria), DataFlow.class);
    }

    /**
     * Like getCommonVarCountRange, but looks inside each rule's conditions list for a commonvar
     * entry whose right is dataName.
     */
    public List<DataFlow> getCommonVarCountRangeEq(String dataName, String application) {
        Criteria criteria= Criteria.where("application").is(application);
        criteria.andOperator(
                Criteria.where("dataFlowConfig.nodes").elemMatch(Criteria.where("nodeConfig.type").is("MICRO_TRANS")
                        .and("nodeConfig.operationConfig.numberRange.rule").elemMatch(Criteria.where("conditions").elemMatch(
                                Criteria.where("type").is("commonvar").and("right").is(dataName)
                        ))
                )
        );
        return mongoMultiVersionsRepositoryDecorator.find(new Query(criteria), DataFlow.class);
    }

    /**
     * Matches BIZ_PARAM nodes by the business variable's code, not its name.
     */
    public List<DataFlow> getCommonVarBizParam(String code, String application) {
        Criteria criteria= Criteria.where("application").is(application);
        criteria.andOperator(
                Criteria.where("dataFlowConfig.nodes").elemMatch(Criteria.where("nodeConfig.type").is("BIZ_PARAM")
                        .and("nodeConfig.businessVariablesConfig.businessVariable.code").is(code))
        );
        return mongoMultiVersionsRepositoryDecorator.find(new Query(criteria), DataFlow.class);
    }

}
