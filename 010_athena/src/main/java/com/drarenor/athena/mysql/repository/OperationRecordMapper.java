package com.drarenor.athena.mysql.repository;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.athena.mysql.domain.record.OperationRecordPO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface OperationRecordMapper extends BaseMapper<OperationRecordPO> {

    /**
     * The recorded changes of one object (by code) of a collection in an application's branch, newest first.
     */
    default List<OperationRecordPO> getListByCode(String application, String code, String collection, String branch) {
        return selectList(new QueryWrapper<OperationRecordPO>().eq("application", application).eq("code", code)
                .eq("collection", collection).eq("branch", branch).orderByDesc("create_time"));
    }
}
