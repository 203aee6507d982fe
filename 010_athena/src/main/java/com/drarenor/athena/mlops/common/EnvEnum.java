package com.drarenor.athena.mlops.common;

import lombok.Data;

@Data
public class EnvEnum {

}
