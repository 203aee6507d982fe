package com.drarenor.athena.service.task.projectSchedule;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The projects whose schedule must be worked out again after their tasks changed: each entry holds the project
 * "code" and the caller's "token". A project waits in the queue at most once; it can be queued again once taken.
 */
public class LinkedBlockingQueueService {
    private static final LinkedBlockingQueue<Map<String, String>> UNIQUE_PROJECT_CODE_QUEUE = new LinkedBlockingQueue<>();
    private static final Set<String> QUEUED_CODES = ConcurrentHashMap.newKeySet();

    private LinkedBlockingQueueService() {
    }

    public static void saveToUniqueProjectCodeQueue(Map<String, String> project) {
        if (QUEUED_CODES.add(project.get("code"))) {
            UNIQUE_PROJECT_CODE_QUEUE.add(project);
        }
    }

    /**
     * The next queued project, waiting until there is one.
     */
    public static Map<String, String> takeFromUniqueProjectCodeQueue() throws InterruptedException {
        Map<String, String> project = UNIQUE_PROJECT_CODE_QUEUE.take();
        QUEUED_CODES.remove(project.get("code"));
        return project;
    }
}
