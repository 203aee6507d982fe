/*
 * MyBatis-Plus mapper that gives only BaseMapper's inherited CRUD methods for AppBranchPO rows.
 */
package com.drarenor.athena.mysql.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.athena.mysql.domain.archive.AppBranchPO;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AppBranchMapper extends BaseMapper<AppBranchPO> {
}
