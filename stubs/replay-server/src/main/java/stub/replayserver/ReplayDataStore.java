/*
 * Stand-in: part of the small local replacement of the replay data server (stubs/replay-server).
 * The recorded spans it serves, as RecordResultViews: one real-time store and one perpetual store
 * per group. A real-time record keeps the time it was added, which the iterator's range filters
 * on; perpetual reads ignore the range.
 */
package stub.replayserver;

import com.navercorp.pinpoint.yittrace.codec.jackson.JacksonUtils;
import com.navercorp.pinpoint.yittrace.view.RecordEventView;
import com.navercorp.pinpoint.yittrace.view.RecordResultView;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReplayDataStore {

    static final class Entry {
        final RecordResultView view;
        final long time;

        Entry(RecordResultView view, long time) {
            this.view = view;
            this.time = time;
        }
    }

    private final List<Entry> realTime = new CopyOnWriteArrayList<>();
    private final Map<String, List<Entry>> perpetual = new ConcurrentHashMap<>();

    public void addRealTime(RecordResultView view) {
        realTime.add(new Entry(view, System.currentTimeMillis()));
    }

    public void addPerpetual(String group, RecordResultView view) {
        perpetual.computeIfAbsent(group, g -> new CopyOnWriteArrayList<>()).add(new Entry(view, System.currentTimeMillis()));
    }

    /**
     * Reads a file of RecordResultView JSON documents, one a line, into the real-time store
     * (group null) or a perpetual group.
     */
    public int load(String group, Path file) throws IOException {
        int count = 0;
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                RecordResultView view = JacksonUtils.getObjectMapper().readValue(line, RecordResultView.class);
                if (group == null) {
                    addRealTime(view);
                } else {
                    addPerpetual(group, view);
                }
                count++;
            }
        }
        return count;
    }

    List<Entry> entries(String group) {
        if (group == null) {
            return realTime;
        }
        List<Entry> entries = perpetual.get(group);
        return entries == null ? new ArrayList<>() : entries;
    }

    RecordResultView findById(String group, String transactionId, long spanId) {
        for (Entry entry : entries(group)) {
            if (entry.view.getRecordTraceMeta() != null
                    && Objects.equals(transactionId, entry.view.getRecordTraceMeta().getTransactionId())
                    && spanId == entry.view.getRecordTraceMeta().getSpanId()) {
                return entry.view;
            }
        }
        return null;
    }

    RecordResultView findByRequestMeta(String group, Map meta) {
        for (Entry entry : entries(group)) {
            RecordEventView request = entry.view.getRequestRecordEvent();
            if (request != null && meta.equals(request.getMeta())) {
                return entry.view;
            }
        }
        return null;
    }

    RecordEventView findEvent(String group, Map meta) {
        for (Entry entry : entries(group)) {
            if (entry.view.getSpanRecordEvents() == null) {
                continue;
            }
            for (RecordEventView event : entry.view.getSpanRecordEvents()) {
                if (meta.equals(event.getMeta())) {
                    return event;
                }
            }
        }
        return null;
    }

    /**
     * The spans of an application in the order they were added; real-time ones only within
     * [start, end].
     */
    List<RecordResultView> byApplication(String group, String appName, long start, long end) {
        List<RecordResultView> views = new ArrayList<>();
        for (Entry entry : entries(group)) {
            if (entry.view.getRecordTraceMeta() == null || !Objects.equals(appName, entry.view.getRecordTraceMeta().getApplicationName())) {
                continue;
            }
            if (group == null && (entry.time < start || entry.time > end)) {
                continue;
            }
            views.add(entry.view);
        }
        return views;
    }
}
