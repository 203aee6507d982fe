/*
 * Bundles an application with its creation type, service codes and server resource views into one
 * Lombok data carrier.
 */
package com.drarenor.athena.dto.application;

import com.drarenor.athena.dto.serverSource.ApplicationResourceVo;
import com.drarenor.athena.mongodb.domain.application.Application;

import java.util.List;

import lombok.Data;

@Data
public class ApplicationBackServiceDetailVO {
    private Application application;
    private Integer createType;
    private List<String> serviceCode;
    /**
     * Package-private rather than private, yet Lombok still generates its getter and setter.
     */
    List<ApplicationResourceVo> serverResources;
}
