package com.drarenor.athena.service.task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Finds the chains of tasks that lead from one data state to another: each task turns its input
 * state into an output state.
 */
public class TaskFinder {

    /**
     * The task codes of every chain from startState to endState (a state is passed at most once per
     * chain).
     */
    public List<List<String>> findTaskIds(String startState, String endState, List<Node> nodes) {
        List<List<String>> chains = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        visited.add(startState);
        walk(startState, endState, nodes, new LinkedList<>(), visited, chains);
        return chains;
    }

    private void walk(String state, String endState, List<Node> nodes, LinkedList<String> chain,
                      Set<String> visited, List<List<String>> chains) {
        for (Node node : nodes) {
            if (!state.equals(node.getInput()) || node.getOutput() == null || visited.contains(node.getOutput())) {
                continue;
            }
            chain.addLast(node.getTaskCode());
            if (endState.equals(node.getOutput())) {
                chains.add(new ArrayList<>(chain));
            } else {
                visited.add(node.getOutput());
                walk(node.getOutput(), endState, nodes, chain, visited, chains);
                visited.remove(node.getOutput());
            }
            chain.removeLast();
        }
    }

    /**
     * A task with one of its input-to-output state transitions.
     */
    @Data
    @AllArgsConstructor
    public static class Node {
        private String taskCode;
        private String input;
        private String output;
    }
}
