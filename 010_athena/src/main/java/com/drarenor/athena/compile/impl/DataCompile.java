/*
 * Turns the data codes a project or task refers to into compile detail records. At startup it
 * loads from MySQL the key row of the dataDescription collection, which supplies the database
 * folder and the key field. generateRelatedDetail then reads every dataDescription document of the
 * application from the clone directory and keeps those whose key value is among the given codes.
 */
package com.drarenor.athena.compile.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.IdUtil;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.compile.AbstractDataCompile;
import com.drarenor.athena.compile.CompileCodeCache;
import com.drarenor.athena.domain.compile.CompileDetail;
import com.drarenor.athena.domain.compile.CompileDto;
import com.drarenor.athena.mysql.domain.archive.CollectionPKPO;
import com.drarenor.athena.mysql.repository.CollectionPKMapper;
import jakarta.annotation.PostConstruct;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Builds the compile details of the data descriptions a project or task refers to by data code.
 */
@Service
public class DataCompile extends AbstractDataCompile {

    /**
     * Serves as the collection folder, the lookup value in MySQL and the type of each detail.
     */
    private static final String COLLECTION_NAME = "dataDescription";

    @Autowired
    private CollectionPKMapper collectionPKMapper;

    private CollectionPKPO collectionPK;

    @PostConstruct
    public void init() {
        // Loaded once after injection. Every later call reads databaseName and primaryKey from
        // this row, so the row must exist when the bean starts.
        this.collectionPK = collectionPKMapper.selectOne(new QueryWrapper<CollectionPKPO>().eq("collection", COLLECTION_NAME));
    }

    /**
     * One detail per data description of the application whose key is among the data codes.
     */
    public List<CompileDetail> generateRelatedDetail(CompileDto compileDto, String compileType, List<String> dataCodes) {
        List<CompileDetail> result = new ArrayList<>();
        // Null or empty codes return an empty list at once, without reading any file.
        if (CollUtil.isEmpty(dataCodes)) {
            return result;
        }
        // Reads <gitClonePath>/<application>/mongo/<databaseName>/dataDescription with files
        // sorted by name, so the details come out in that order.
        List<JSONObject> dataList = super.parseMongoData(compileDto.getGitClonePath(), compileDto.getApplication(), "mongo",
                collectionPK.getDatabaseName(), COLLECTION_NAME);
        for (JSONObject data : dataList) {
            String pkValue = data.getString(collectionPK.getPrimaryKey());
            // A document missing the key field gives a null pkValue, which is kept only if
            // dataCodes contains null.
            if (!dataCodes.contains(pkValue)) {
                continue;
            }
            CompileDetail compileDetail = new CompileDetail();
            // The compile code comes from the thread-local of the running compile, and each detail
            // gets a fresh random id.
            compileDetail.setCompileCode(CompileCodeCache.get())
                    .setCode(IdUtil.fastSimpleUUID())
                    .setType(COLLECTION_NAME)
                    .setPk(collectionPK.getPrimaryKey())
                    .setPkValue(pkValue)
                    .setName(data.getString("name"));
            result.add(compileDetail);
        }
        return result;
    }
}
