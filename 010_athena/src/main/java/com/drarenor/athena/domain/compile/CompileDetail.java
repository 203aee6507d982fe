package com.drarenor.athena.domain.compile;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CompileDetail {
    private String compileCode;
    private String code;
}
