/*
 * MyBatis-Plus mapper for t_business_type_manage rows; the tenant and audit columns come from
 * BasePO.
 */
package com.drarenor.athena.mysql.repository;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.athena.mysql.domain.datastandard.BusinessTypeManagePO;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BusinessTypeManageMapper extends BaseMapper<BusinessTypeManagePO> {
}
