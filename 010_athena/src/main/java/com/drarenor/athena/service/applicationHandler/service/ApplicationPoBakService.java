/*
 * MyBatis-Plus service contract for ApplicationPoBak rows, with only the inherited IService
 * methods.
 */
package com.drarenor.athena.service.applicationHandler.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.drarenor.athena.mysql.domain.archive.ApplicationPoBak;

public interface ApplicationPoBakService extends IService<ApplicationPoBak> {
}
