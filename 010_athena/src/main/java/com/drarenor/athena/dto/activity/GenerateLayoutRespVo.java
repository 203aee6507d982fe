/*
 * Components of a generated layout and the name of their data source.
 */
package com.drarenor.athena.dto.activity;

import com.drarenor.athena.domain.dsl.component.AbstractComponent;
import java.util.List;
import lombok.Data;

@Data
public class GenerateLayoutRespVo {
    private String dataSourceName;
    private List<AbstractComponent> layout;

}
