/*
 * Spring bean that fulfils ApplicationPoBakService purely by inheriting MyBatis-Plus ServiceImpl.
 * ServiceImpl runs the generic CRUD and batch operations through ApplicationPoBakMapper. No
 * methods of its own are added.
 */
package com.drarenor.athena.service.applicationHandler.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarenor.athena.mysql.domain.archive.ApplicationPoBak;
import com.drarenor.athena.mysql.repository.ApplicationPoBakMapper;
import com.drarenor.athena.service.applicationHandler.service.ApplicationPoBakService;

import org.springframework.stereotype.Service;

@Service
public class ApplicationPoBakServiceImpl extends ServiceImpl<ApplicationPoBakMapper, ApplicationPoBak> implements ApplicationPoBakService {
}
