package com.drarenor.athena.service.ServerSource;

import com.drarenor.athena.dto.serverSource.ServerSourceInfoResVo;

import java.util.List;

public interface ServerSourceService {

    /**
     * The tenant's databases per cloud area, as the developer platform lists them.
     */
    List<ServerSourceInfoResVo> getServerSourceList();

    /**
     * The same for an application type (asked with the caller's own token).
     */
    List<ServerSourceInfoResVo> getServerSourceList(String appType);
}
