/*
 * MyBatis-Plus mapper that gives only BaseMapper's inherited CRUD methods for ModelFieldPO rows.
 */
package com.drarenor.athena.mysql.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.athena.mysql.domain.model.ModelFieldPO;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ModelFieldMapper extends BaseMapper<ModelFieldPO> {
}
