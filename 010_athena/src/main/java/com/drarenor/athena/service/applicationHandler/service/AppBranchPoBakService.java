/*
 * MyBatis-Plus service contract for AppBranchPoBak rows, with only the inherited IService methods.
 */
package com.drarenor.athena.service.applicationHandler.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.drarenor.athena.mysql.domain.archive.AppBranchPoBak;

public interface AppBranchPoBakService extends IService<AppBranchPoBak> {
}
