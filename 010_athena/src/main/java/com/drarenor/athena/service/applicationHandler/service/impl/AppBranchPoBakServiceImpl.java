/*
 * Spring bean that fulfils AppBranchPoBakService purely by inheriting MyBatis-Plus ServiceImpl.
 * ServiceImpl runs the generic CRUD and batch operations through AppBranchPoBakMapper. No methods
 * of its own are added.
 */
package com.drarenor.athena.service.applicationHandler.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarenor.athena.mysql.domain.archive.AppBranchPoBak;
import com.drarenor.athena.mysql.repository.AppBranchPoBakMapper;
import com.drarenor.athena.service.applicationHandler.service.AppBranchPoBakService;

import org.springframework.stereotype.Service;

@Service
public class AppBranchPoBakServiceImpl extends ServiceImpl<AppBranchPoBakMapper, AppBranchPoBak> implements AppBranchPoBakService {
}
