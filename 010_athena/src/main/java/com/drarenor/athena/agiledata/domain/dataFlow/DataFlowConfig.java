/*
 * Groups a data flow's nodes and the links between them.
 */
package com.drarenor.athena.agiledata.domain.dataFlow;

import java.util.List;

import lombok.Data;

@Data
public class DataFlowConfig {

    private List<DataFlowNode> nodes;
    private List<DataFlowLink> links;

}
