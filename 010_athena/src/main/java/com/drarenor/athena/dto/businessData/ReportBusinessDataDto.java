package com.drarenor.athena.dto.businessData;

import lombok.Data;

@Data
public class ReportBusinessDataDto {

}
