package com.drarenor.athena.dto.task;

import lombok.Data;

@Data
public class FlowGraphResDTO {

}
