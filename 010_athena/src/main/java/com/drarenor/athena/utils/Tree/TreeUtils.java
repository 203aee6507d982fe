package com.drarenor.athena.utils.Tree;

import com.drarenor.athena.dto.TreeDto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Links flat tree nodes by parentId = id of the parent. The roots are the nodes whose parent is
 * not in the list; the order of the list is kept at every level.
 */
public class TreeUtils {

    public static List<TreeDto> generateTrees(List<TreeDto> nodes) {
        Map<String, TreeDto> byId = new LinkedHashMap<>();
        for (TreeDto node : nodes) {
            byId.putIfAbsent(node.getId(), node);
        }
        List<TreeDto> roots = new ArrayList<>();
        for (TreeDto node : nodes) {
            TreeDto parent = node.getParentId() == null ? null : byId.get(node.getParentId());
            if (parent == null || parent == node) {
                roots.add(node);
                continue;
            }
            if (parent.getChildren() == null) {
                parent.setChildren(new ArrayList<>());
            }
            parent.getChildren().add(node);
        }
        return roots;
    }
}
