package com.drarenor.athena.service.process.fusion;

import lombok.Data;

@Data
public class AbstractProcessConvertProject {

}
