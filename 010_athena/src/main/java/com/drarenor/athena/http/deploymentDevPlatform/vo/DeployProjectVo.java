package com.drarenor.athena.http.deploymentDevPlatform.vo;

import lombok.Data;

@Data
public class DeployProjectVo {

}
