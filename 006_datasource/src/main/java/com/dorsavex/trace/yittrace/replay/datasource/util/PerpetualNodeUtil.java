/*
 * Flattens a PerpetualNode into a PerpetualNodeView and groups nodes by the hash key of their
 * perpetual data. transform takes group and transaction from the node, span id, types, codec and
 * event view from its data, and status and tags from its optional index. mergeByHashKey puts nodes
 * sharing a key into one list, in input order.
 */
package com.dorsavex.trace.yittrace.replay.datasource.util;

import com.navercorp.pinpoint.yittrace.replay.specific.HashKey;
import com.dorsavex.trace.yittrace.replay.datasource.modle.PerpetualData;
import com.dorsavex.trace.yittrace.replay.datasource.modle.PerpetualDataStatus;
import com.dorsavex.trace.yittrace.replay.datasource.modle.PerpetualIndex;
import com.dorsavex.trace.yittrace.replay.datasource.modle.PerpetualNode;
import com.dorsavex.trace.yittrace.replay.datasource.modle.PerpetualNodeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PerpetualNodeUtil {

    public static PerpetualNodeView transform(PerpetualNode node) {
        PerpetualNodeView perpetualNodeView = new PerpetualNodeView();
        perpetualNodeView.setGroup(node.getGroup());
        perpetualNodeView.setTransaction(node.getTransaction());

        // The node's data and the data's value are used without null checks, so either one missing
        // throws a NullPointerException.
        PerpetualData perpetualData = node.getPerpetualData();
        perpetualNodeView.setSpanId(perpetualData.getSpanId());
        perpetualNodeView.setPerpetualDataType(perpetualData.getPerpetualDataType());
        perpetualNodeView.setDataType(perpetualData.getDataType());
        perpetualNodeView.setCodecType(perpetualData.getCodecType());
        perpetualNodeView.setEventView(perpetualData.getValue().getEventView());

        PerpetualIndex index = node.getPerpetualIndex();
        // Without an index the status is NONE and tags stay unset; with one, the status is decoded
        // from the index value's status code.
        if (index != null) {
            perpetualNodeView.setStatus(PerpetualDataStatus.findByCode(index.getValue().getStatus()));
            perpetualNodeView.setTags(index.getValue().getTags());
        } else {
            perpetualNodeView.setStatus(PerpetualDataStatus.NONE);
        }
        return perpetualNodeView;
    }

    public static Map<HashKey, List<PerpetualNode>> mergeByHashKey(List<PerpetualNode> perpetualNodes) {
        // HashMap gives no key order, and grouping relies on HashKey equals and hashCode. Nodes
        // A(k1), B(k2), C(k1) give k1 to [A, C] and k2 to [B], and empty input gives an empty map.
        Map<HashKey, List<PerpetualNode>> resultMap = new HashMap<>();
        for (PerpetualNode perpetualNode : perpetualNodes) {
            HashKey hashKey = perpetualNode.getPerpetualData().getHashKey();
            List<PerpetualNode> perpetualNodesList = resultMap.get(hashKey);
            if (perpetualNodesList == null) {
                perpetualNodesList = new ArrayList<>();
                resultMap.put(hashKey, perpetualNodesList);
            }
            perpetualNodesList.add(perpetualNode);
        }
        return resultMap;
    }
}
