package com.drarenor.athena.service.task.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A directed graph of nodes and links.
 */
@Data
@AllArgsConstructor
public class Graph {
    private List<Node> nodes;
    private List<Link> links;

    /**
     * The ids of the nodes that lie on some path from start to end (both included), in the order of
     * the graph's node list; empty when end cannot be reached from start.
     */
    public List<String> queryNodes(String start, String end) {
        Set<String> fromStart = reach(start, Link::getSource, Link::getTarget);
        if (!fromStart.contains(end)) {
            return List.of();
        }
        Set<String> toEnd = reach(end, Link::getTarget, Link::getSource);
        return nodes.stream().map(Node::getId).filter(id -> fromStart.contains(id) && toEnd.contains(id))
                .collect(Collectors.toList());
    }

    private Set<String> reach(String first, Function<Link, String> from, Function<Link, String> to) {
        Map<String, List<String>> next = new HashMap<>();
        for (Link link : links) {
            next.computeIfAbsent(from.apply(link), k -> new ArrayList<>()).add(to.apply(link));
        }
        Set<String> seen = new HashSet<>();
        Deque<String> queue = new ArrayDeque<>();
        seen.add(first);
        queue.add(first);
        while (!queue.isEmpty()) {
            for (String id : next.getOrDefault(queue.poll(), List.of())) {
                if (seen.add(id)) {
                    queue.add(id);
                }
            }
        }
        return seen;
    }
}
