/*
 * MyBatis-Plus mapper that gives only BaseMapper's inherited CRUD methods for AppBranchPoBak rows.
 */
package com.drarenor.athena.mysql.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.athena.mysql.domain.archive.AppBranchPoBak;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AppBranchPoBakMapper extends BaseMapper<AppBranchPoBak> {
}
