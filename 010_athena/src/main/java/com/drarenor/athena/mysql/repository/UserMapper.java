/*
 * BaseMapper CRUD for t_user; currentBranch and accessToken are never read or written here.
 */
package com.drarenor.athena.mysql.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.athena.mysql.domain.user.UserPO;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface UserMapper extends BaseMapper<UserPO> {
}
