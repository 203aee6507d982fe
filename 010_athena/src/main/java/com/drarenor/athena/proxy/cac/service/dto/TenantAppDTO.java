package com.drarenor.athena.proxy.cac.service.dto;

import lombok.Data;

@Data
public class TenantAppDTO {

}
