/*
 * Saves and reads Principle and PrincipleDetail documents by their code through the multi-version
 * Mongo repository decorator. Both save methods upsert by hand. They look the code up and insert
 * the incoming object when nothing is found. Otherwise they copy its properties onto the stored
 * document, except objectId, createBy and createDate, and save that. Each save then adds a CREATE
 * or UPDATE CommitWrapper to CommitLocal and an operation record to RecordCommitLocal. The getters
 * return the first document with the code, or null.
 */
package com.drarenor.athena.service.mechanism.impl;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.mongodb.domain.mechanism.Principle;
import com.drarenor.athena.mongodb.domain.mechanism.PrincipleDetail;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.service.mechanism.MechanismPrincipleService;
import com.drarenor.athena.utils.git.ActionType;
import com.drarenor.athena.utils.git.CommitWrapper;
import com.drarenor.athena.utils.git.DBType;
import com.drarenor.athena.utils.git.commitaspect.CommitLocal;
import com.drarenor.athena.utils.git.commitaspect.GitLabCommit;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.OperationRecordCommit;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class MechanismPrincipleServiceImpl implements MechanismPrincipleService {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    /**
     * save the Principle configuration
     *
     * @param principleBO the principle to save
     * @return Principle the principle saved
     */
    @Override
    @GitLabCommit
    @OperationRecordCommit
    public Principle savePrinciple(Principle principleBO) {
        // The code decides insert versus update; the lookup takes the first matching document.
        Principle principle = mongoMultiVersionsRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(principleBO.getCode())),Principle.class);
        // 更新数据：先查询，在插入
        if (principle == null) {
            Principle save = mongoMultiVersionsRepositoryDecorator.save(principleBO);
            // This branch records the application taken from the incoming object, while
            // savePrincipleDetail reads it from the saved result.
            CommitLocal.add(new CommitWrapper(save, principleBO.getApplication(), "principle", DBType.MONGO, ActionType.CREATE));
            RecordCommitLocal.add(new OperationRecordWrapper(principleBO.getApplication() , "principle" , JSON.parseObject(JSON.toJSONString(save)),"create"));
            return save;
        } else {
            //不复制主键和创建信息
            BeanUtils.copyProperties(principleBO, principle, new String[]{"objectId","createBy","createDate"});
            // Saving the loaded document keeps its objectId, so the stored principle is
            // overwritten and not duplicated.
            Principle save = mongoMultiVersionsRepositoryDecorator.save(principle);
            CommitLocal.add(new CommitWrapper(save, principleBO.getApplication(), "principle", DBType.MONGO, ActionType.UPDATE));
            RecordCommitLocal.add(new OperationRecordWrapper(principleBO.getApplication() , "principle" , JSON.parseObject(JSON.toJSONString(save)),"update"));
            return save;
        }

    }

    /**
     * get the principle by code
     * @param code the code of the principle
     * @return Principle the principle found
     */
    @Override
    public Principle getPrinciple(String code) {
        // Returns null when no principle has this code.
        return mongoMultiVersionsRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(code)),Principle.class);
    }

    /**
     * save the principle rule
     *
     * @param pd the principle detail
     */
    @Override
    @GitLabCommit
    @OperationRecordCommit
    public PrincipleDetail savePrincipleDetail(PrincipleDetail pd) {
        // Follows the same lookup-then-insert-or-update sequence as savePrinciple, but for detail
        // documents.
        PrincipleDetail principleDetail = mongoMultiVersionsRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(pd.getCode())),PrincipleDetail.class);
        // 更新数据：先查询，在插入
        if (principleDetail == null) {
            PrincipleDetail save = mongoMultiVersionsRepositoryDecorator.save(pd);
            CommitLocal.add(new CommitWrapper(save, save.getApplication(), "principleDetail", DBType.MONGO, ActionType.CREATE));
            RecordCommitLocal.add(new OperationRecordWrapper(save.getApplication() , "principleDetail" , JSON.parseObject(JSON.toJSONString(save)), "create"));
            return save;
        } else {
            // As with principles, null fields in pd overwrite stored values; only the key and
            // creation fields are kept.
            BeanUtils.copyProperties(pd, principleDetail, new String[]{"objectId","createBy","createDate"});
            PrincipleDetail save = mongoMultiVersionsRepositoryDecorator.save(principleDetail);
            // The commit and operation record both use the saved document and its application,
            // tagged "principleDetail".
            CommitLocal.add(new CommitWrapper(save, save.getApplication(), "principleDetail", DBType.MONGO, ActionType.UPDATE));
            RecordCommitLocal.add(new OperationRecordWrapper(save.getApplication() , "principleDetail" , JSON.parseObject(JSON.toJSONString(save)), "update"));
            return save;
        }

    }


    /**
     * get the principle rule
     *
     * @param code the code of the principle
     * @return PrincipleDetail the detail of the principle
     */
    @Override
    public PrincipleDetail getPrincipleDetail(String code) {
        // Returns the first matching detail, or null when none has this code.
        PrincipleDetail principleDetail = mongoMultiVersionsRepositoryDecorator.findOne(Query.query(Criteria.where("code").is(code)),PrincipleDetail.class);
        return principleDetail;

    }

}
