package com.drarenor.athena.mongodb.domain.action;

import lombok.Data;

@Data
public class SysActionMetaData {

}
