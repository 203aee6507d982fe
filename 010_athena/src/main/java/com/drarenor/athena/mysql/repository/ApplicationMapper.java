/*
 * MyBatis-Plus mapper for application rows that adds lookups by code on top of BaseMapper's CRUD.
 */
package com.drarenor.athena.mysql.repository;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.athena.mysql.domain.archive.ApplicationPO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ApplicationMapper extends BaseMapper<ApplicationPO> {

    /**
     * Returns null when no row has the code.
     */
    default ApplicationPO selectByCode(String code) {
        return selectOne(new QueryWrapper<ApplicationPO>().eq("code", code));
    }

    /**
     * Codes with no row are simply missing from the result, and rows come back in whatever order
     * the database returns.
     */
    default List<ApplicationPO> selectByCodes(List<String> codes) {
        return selectList(new QueryWrapper<ApplicationPO>().in("code", codes));
    }
}
