/*
 * Compiles each "principle" record parsed from the cloned git repository's mongo data into a JSON
 * file under a "compiled" folder. init loads the collection's metadata row once. doCompile then
 * passes each record, once per tenant or once in all, to executeCompile, which merges it with
 * extension-field data for the PRINCIPLE scene and writes it. Both detail-list methods return
 * empty lists, so this compiler adds no compile-detail entries.
 */
package com.drarenor.athena.compile.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.compile.AbstractDataCompile;
import com.drarenor.athena.compile.DesignerDataCompile;
import com.drarenor.athena.compile.ExtendFieldDataService;
import com.drarenor.athena.constant.SceneCodeEnum;
import com.drarenor.athena.domain.compile.CompileDetail;
import com.drarenor.athena.domain.compile.CompileDto;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.mysql.domain.archive.CollectionPKPO;
import com.drarenor.athena.mysql.repository.CollectionPKMapper;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Service
@Order(250)
public class PrincipleCompile extends AbstractDataCompile implements DesignerDataCompile {

    @Autowired
    private ExtendFieldDataService extendFieldDataService;

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    @Autowired
    @Qualifier("mongoPrimaryRepositoryDecorator")
    private MongoUserRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Autowired
    private CollectionPKMapper collectionPKMapper;

    /**
     * Metadata row for "principle", read once in init; executeCompile takes the output database
     * name from it, so the row must exist before any compile runs.
     */
    private CollectionPKPO collectionPK;

    private static final String COLLECTION_NAME = "principle";

    @PostConstruct
    public void init() {
        this.collectionPK = collectionPKMapper.selectOne(new QueryWrapper<CollectionPKPO>().eq("collection", COLLECTION_NAME));
    }


    @Override
    public void doCompile(CompileDto compileDto) {
        String gitFilePath = compileDto.getGitClonePath();

        String applicationCode = compileDto.getApplication();

        //解析MONGO业务编译资料经由GIT存储的文件信息或存在的schema与数据
        List<JSONObject> jsonObjectList = super.parseMongoData(gitFilePath,
                applicationCode, "mongo", "knowledgegraphSystem", COLLECTION_NAME);
        // The tenant list picks the file names: with code "P01" and tenants "t1" and "t2", files
        // "P01_t1" and "P01_t2" are written; with no tenants, one file "P01".
        for(JSONObject jsonObject: jsonObjectList){
            List<String> tenantIds = this.getTenantIdList(jsonObject);
            if (!tenantIds.isEmpty()) {
                // 若存在租户创建文件时需带入个案信息；文件名改为{code}_{tenantId}
                for (String tenantId : tenantIds) {
                    // jsonObject is reassigned, so each tenant's pushIndividualCaseInfo call gets
                    // the object returned for the previous tenant, not the parsed record.
                    jsonObject = super.pushIndividualCaseInfo(jsonObject, tenantId);
                    this.executeCompile(compileDto, jsonObject, String.format("%s_%s", jsonObject.getString("code"), tenantId));
                }
            } else {
                this.executeCompile(compileDto, jsonObject, jsonObject.getString("code"));
            }
        }
    }

    private void executeCompile(CompileDto compileDto, JSONObject jsonObject, String fileName) {

        String gitFilePath = compileDto.getGitClonePath();

        String applicationCode = compileDto.getApplication();

        String branch = compileDto.getBranch();

        // Output goes to "compiled" inside the clone path, under the database named by the
        // metadata row, although the input was read from the fixed "knowledgegraphSystem"
        // database.
        String compiledFilePath = gitFilePath + File.separator + "compiled";

        Object composeData = extendFieldDataService.combineWithExtendFieldData(
                jsonObject.getString("code"), null,
                SceneCodeEnum.PRINCIPLE.getValue(), jsonObject, applicationCode, gitFilePath, branch);

        super.writeJSON(composeData, compiledFilePath,
                applicationCode, "mongo", collectionPK.getDatabaseName(), COLLECTION_NAME, fileName);
    }

    @Override
    public List<CompileDetail> generateCompileDetailList(CompileDto compileDto){
        // A new empty list is returned on each call, so callers collect nothing from this
        // compiler.
        return new ArrayList<CompileDetail>();
    }

    @Override
    public List<CompileDetail> generateRelatedDetail(CompileDto compileDto, String compileType, Object pkValue) {
        return new ArrayList<CompileDetail>();
    }


}
