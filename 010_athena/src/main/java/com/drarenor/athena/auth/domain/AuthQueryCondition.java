package com.drarenor.athena.auth.domain;

import com.drarenor.athena.auth.metadata.enums.CombineTypeEnum;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Permission questions answered together: all of them (AND, the default) or any (OR).
 */
@Data
@Accessors(chain = true)
public class AuthQueryCondition {
    private CombineTypeEnum combineType;
    private List<AuthSingleQuery> authSingleQueryList;
}
