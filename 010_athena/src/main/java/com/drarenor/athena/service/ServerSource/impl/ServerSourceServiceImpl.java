/*
 * Fetches the tenant's database sources of type RDS from the deployment platform helper and groups
 * them by cloud and area, one result entry per pair, each listing the sid and name of its
 * databases. Both interface variants share this path; the no-argument one passes an empty
 * application type.
 */
package com.drarenor.athena.service.ServerSource.impl;

import com.drarenor.athena.dto.serverSource.ServerSourceInfoResVo;
import com.drarenor.athena.http.deploymentDevPlatform.DeploymentDevPlatformApiHelper;
import com.drarenor.athena.http.deploymentDevPlatform.dto.ServerSourceResDto;
import com.drarenor.athena.service.ServerSource.ServerSourceService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ServerSourceServiceImpl implements ServerSourceService {

    private static final String SOURCE_TYPE_DB = "RDS";

    @Autowired
    private DeploymentDevPlatformApiHelper deploymentDevPlatformApiHelper;

    @Override
    public List<ServerSourceInfoResVo> getServerSourceList() {
        return getServerSourceList("");
    }

    @Override
    public List<ServerSourceInfoResVo> getServerSourceList(String appType) {
        List<ServerSourceResDto> sources = deploymentDevPlatformApiHelper.getServerSource(SOURCE_TYPE_DB, appType);
        // Insertion-ordered, so groups come out in the order their first database appears in the
        // helper's reply.
        Map<String, ServerSourceInfoResVo> byCloudArea = new LinkedHashMap<>();
        // A null reply yields an empty list rather than null.
        if (sources != null) {
            for (ServerSourceResDto source : sources) {
                // The key joins cloud and area with an underscore: sources (c1, a1, db1), (c1, a1,
                // db2) and (c2, a1, db3) give two groups, the first holding two databases.
                ServerSourceInfoResVo vo = byCloudArea.computeIfAbsent(source.getCloud() + "_" + source.getArea(), k -> {
                    ServerSourceInfoResVo v = new ServerSourceInfoResVo();
                    v.setCloud(source.getCloud());
                    v.setArea(source.getArea());
                    v.setRdsList(new ArrayList<>());
                    return v;
                });
                ServerSourceInfoResVo.SourceInfoVo db = new ServerSourceInfoResVo.SourceInfoVo();
                db.setSid(source.getSid());
                db.setName(source.getName());
                vo.getRdsList().add(db);
            }
        }
        return new ArrayList<>(byCloudArea.values());
    }
}
