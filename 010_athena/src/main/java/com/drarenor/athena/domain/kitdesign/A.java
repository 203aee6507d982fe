/*
 * Wraps a single assignment part; Lombok generates accessors, constructors and a builder.
 */
package com.drarenor.athena.domain.kitdesign;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分派配置
 */

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class A {

    private APart part;

}
