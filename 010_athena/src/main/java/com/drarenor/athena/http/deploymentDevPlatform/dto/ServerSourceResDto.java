package com.drarenor.athena.http.deploymentDevPlatform.dto;

import lombok.Data;

@Data
public class ServerSourceResDto {

}
