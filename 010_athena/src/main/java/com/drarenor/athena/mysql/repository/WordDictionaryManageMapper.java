/*
 * MyBatis-Plus mapper that gives only BaseMapper's inherited CRUD methods for
 * WordDictionaryManagePO rows.
 */
package com.drarenor.athena.mysql.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.athena.mysql.domain.datastandard.WordDictionaryManagePO;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface WordDictionaryManageMapper extends BaseMapper<WordDictionaryManagePO> {
}
