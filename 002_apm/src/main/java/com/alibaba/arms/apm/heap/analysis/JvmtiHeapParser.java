/*
 * Parses a heap dump from a memory-mapped file and analyses the object graph with flat arrays.
 * scan() reads the top-level records (strings, loaded classes, stack frames and traces). Inside
 * heap-dump records it notes each GC root, each object's file position and each class layout.
 * parse() then indexes objects by id and visits each one for its size and references, building an
 * edge list. From a synthetic root tied to every GC root it computes immediate dominators, sums
 * retained sizes up the dominator tree, and fills TotalInfo.
 */
package com.alibaba.arms.apm.heap.analysis;

import com.alibaba.arms.apm.heap.model.ClassInfo;
import com.alibaba.arms.apm.heap.model.HistogramItem;
import com.alibaba.arms.apm.heap.model.ObjectRefInfo;
import com.alibaba.arms.apm.heap.model.StackInfo;
import com.alibaba.arms.apm.heap.model.ThreadInfo;
import com.alibaba.arms.apm.heap.model.TotalInfo;
import com.alibaba.arms.apm.heap.utils.TypeUtil;

import java.io.File;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an HPROF heap dump ("JAVA PROFILE 1.0.2", as jmap, jcmd GC.heap_dump and HotSpotDiagnosticMXBean write
 * it) into a TotalInfo: the class histogram, the dominator tree of the objects that retain the most, and the
 * thread stacks with the objects their frames hold. Sizes are those the dump records (references of the dump's
 * id size) plus a two-id header, rounded up to 8 bytes.
 */
public class JvmtiHeapParser {
    /**
     * Number of the synthetic root's dominator-tree children listed, by retained size.
     */
    private static final int TOP = 20;
    /**
     * Below each listed object, at most CHILDREN of its biggest dominated objects are shown, for
     * up to DEPTH levels.
     */
    private static final int CHILDREN = 3;
    private static final int DEPTH = 3;
    /**
     * Byte width of each basic type code, indexed by that code. Code 2, an object reference, is
     * left to size(), which uses idSize.
     */
    private static final int[] SIZES = {0, 0, 0, 0, 1, 2, 4, 8, 1, 2, 4, 8};
    /**
     * Descriptor of the primitive array for each element type code, used when an object's kind is
     * that code negated.
     */
    private static final String[] PRIMITIVE_ARRAYS = {"", "", "", "", "[Z", "[C", "[F", "[D", "[B", "[S", "[I", "[J"};

    private final TotalInfo totalInfo = new TotalInfo();
    /**
     * The file is mapped in 1 GiB read-only windows because a single MappedByteBuffer is indexed
     * by int. u() picks the window from the top bits of a position.
     */
    private MappedByteBuffer[] maps;
    /**
     * Width of every id in the dump, read from the header. Ids, references and object-typed values
     * all use it.
     */
    private int idSize;
    /**
     * String-record id to text, used for class, method, field and static names.
     */
    private final Map<Long, String> strings = new HashMap<Long, String>();
    /**
     * Class object id to class name, from the load-class records.
     */
    private final Map<Long, String> classNames = new HashMap<Long, String>();
    /**
     * Class serial to class name, used by stack frames.
     */
    private final Map<Integer, String> classBySerial = new HashMap<Integer, String>();
    /**
     * Class id to superclass id and instance field layout, from the class dumps.
     */
    private final Map<Long, ClassInfo> classes = new HashMap<Long, ClassInfo>();
    /** class id to shallow size, then name id and value of each static reference */
    private final Map<Long, long[]> statics = new HashMap<Long, long[]>();
    /** frame id to method name id and class serial */
    private final Map<Long, long[]> frames = new HashMap<Long, long[]>();
    /**
     * Stack trace serial to its frame ids, in record order.
     */
    private final Map<Integer, long[]> traces = new HashMap<Integer, long[]>();
    /** object id, thread serial, and frame number or stack trace serial */
    private final List<long[]> javaFrames = new ArrayList<long[]>();
    /**
     * Thread-object roots: object id, thread serial and stack trace serial.
     */
    private final List<long[]> threads = new ArrayList<long[]>();
    /**
     * Ids of every GC root of every kind, duplicates included. They become the synthetic root's
     * edges.
     */
    private long[] roots = new long[1024];
    private int rootCount;
    /** file position of each object record: the object's index */
    private long[] pos = new long[1 << 16];
    /**
     * Number of objects found. In parse, index n itself is the synthetic root.
     */
    private int n;
    /**
     * Open-addressing table built by index(). keys holds object ids, with 0 marking an empty slot,
     * and slots holds the matching object index.
     */
    private long[] keys;
    private int[] slots;
    /** filled by visit: the references of one object, their labels and the object's type */
    private long[] refs = new long[64];
    private long[] labels = new long[64];
    private int refCount;
    /**
     * Type key set by visit. It is the class id for instances, the array class id for object
     * arrays, -1 for class objects and the negated element type for primitive arrays.
     */
    private long kind;

    public boolean parse(File file) throws IOException {
        try (FileChannel channel = FileChannel.open(file.toPath())) {
            long length = channel.size();
            // One window per started GiB, with the last covering only the remainder. For example,
            // a 2.5 GiB file gives three windows, the last 0.5 GiB.
            maps = new MappedByteBuffer[(int) (length >>> 30) + 1];
            for (int k = 0; k < maps.length; k++) {
                maps[k] = channel.map(FileChannel.MapMode.READ_ONLY, (long) k << 30, Math.min(1L << 30, length - ((long) k << 30)));
            }
            // scan fills every table and the object positions. index() needs the final n, so it
            // runs after the channel is done.
            scan(length);
        }
        index();
        // The synthetic root takes index n, one past the last object, and its size stays 0.
        int root = n;
        int nodes = n + 1;
        long[] size = new long[nodes];
        int[] from = new int[1024];
        int[] to = new int[1024];
        int edges = 0;
        Map<Long, HistogramItem> histogram = new HashMap<Long, HistogramItem>();
        // One pass over all objects plus the root. Each contributes its references as edges from i
        // to j, kept in parallel arrays that double when full.
        for (int i = 0; i <= n; i++) {
            if (i < n) {
                // visit leaves the object's type in kind and its references in refs. Both are used
                // right below, before the next visit overwrites them.
                size[i] = visit(i);
                HistogramItem item = histogram.get(kind);
                if (item == null) {
                    histogram.put(kind, item = new HistogramItem(typeName(kind)));
                }
                item.add(size[i]);
                // Total size counts every object in the dump, reachable or not. The live size
                // below counts only objects reachable from a root.
                totalInfo.setTotalSize(totalInfo.getTotalSize() + size[i]);
            } else {
                refCount = 0;
                for (int r = 0; r < rootCount; r++) {
                    ref(roots[r], 0);
                }
            }
            for (int k = 0; k < refCount; k++) {
                // A reference to an id with no object record in the dump produces no edge.
                int j = indexOf(refs[k]);
                if (j >= 0) {
                    if (edges == from.length) {
                        from = Arrays.copyOf(from, edges * 2);
                        to = Arrays.copyOf(to, edges * 2);
                    }
                    from[edges] = i;
                    to[edges++] = j;
                }
            }
        }
        totalInfo.setTotalInstance(n);
        List<HistogramItem> items = new ArrayList<HistogramItem>(histogram.values());
        // Biggest byte totals first.
        items.sort((a, b) -> Long.compare(b.getBytes(), a.getBytes()));
        totalInfo.setHistogramItemList(items);

        // depth-first postorder from the root, then the dominators (Cooper, Harvey, Kennedy)
        int[][] succ = csr(from, to, edges, nodes);
        int[][] pred = csr(to, from, edges, nodes);
        int[] po = new int[nodes];
        Arrays.fill(po, -1);
        int[] order = new int[nodes];
        int[] stack = new int[nodes];
        // cursor[v] counts the successors of v already tried, so the explicit stack resumes v
        // where it left off without recursion.
        int[] cursor = new int[nodes];
        boolean[] seen = new boolean[nodes];
        int count = 0;
        int sp = 0;
        stack[sp++] = root;
        seen[root] = true;
        while (sp > 0) {
            int v = stack[sp - 1];
            // While v has untried successors, the next unseen one is pushed; otherwise v is
            // finished and gets its postorder number. Objects never reached keep po at -1 and
            // never enter order.
            if (succ[0][v] + cursor[v] < succ[0][v + 1]) {
                int w = succ[1][succ[0][v] + cursor[v]++];
                if (!seen[w]) {
                    seen[w] = true;
                    stack[sp++] = w;
                }
            } else {
                sp--;
                po[v] = count;
                order[count++] = v;
            }
        }
        int[] idom = new int[nodes];
        Arrays.fill(idom, -1);
        idom[root] = root;
        // Iterates in reverse postorder, skipping the root at order[count-1], until no immediate
        // dominator changes. Only predecessors that already have a dominator take part, so
        // unreached objects are ignored.
        for (boolean changed = true; changed; ) {
            changed = false;
            for (int k = count - 2; k >= 0; k--) {
                int v = order[k];
                int d = -1;
                for (int e = pred[0][v]; e < pred[0][v + 1]; e++) {
                    int u = pred[1][e];
                    if (idom[u] != -1) {
                        // The first usable predecessor starts d, and each further one is merged
                        // into d with intersect.
                        d = d == -1 ? u : intersect(u, d, idom, po);
                    }
                }
                if (idom[v] != d) {
                    idom[v] = d;
                    changed = true;
                }
            }
        }
        // order is a postorder, so every node comes before its immediate dominator and its
        // retained size is complete when it is added. For example, with root -> A -> B, A 16 bytes
        // and B 24: B adds 24 to A, then A adds 40 to the root.
        long[] retained = size.clone();
        // count - 1 slots: one dominator-tree edge for each reached node except the root.
        int[] parent = new int[count - 1];
        int[] child = new int[count - 1];
        for (int k = 0; k < count - 1; k++) {
            retained[idom[order[k]]] += retained[order[k]];
            parent[k] = idom[order[k]];
            child[k] = order[k];
        }
        // The synthetic root's retained size, which is the sum over all reachable objects.
        totalInfo.setTotalLiveSize(retained[root]);
        int[][] kids = csr(parent, child, count - 1, nodes);
        List<Integer> top = biggest(kids, root, TOP, retained);
        for (int r = 0; r < top.size(); r++) {
            // Top-level entries have depth 0 and their rank r. dominated() appends each entry's
            // subtree right after it.
            totalInfo.getObjectRefInfoList().add(new ObjectRefInfo(0, r, retained[top.get(r)], name(top.get(r)), ""));
            dominated(top.get(r), 1, kids, retained);
        }

        Map<Integer, ThreadInfo> bySerial = new HashMap<Integer, ThreadInfo>();
        for (long[] t : threads) {
            // t holds the thread object id, thread serial and stack trace serial. The name is read
            // from the thread object's fields.
            ThreadInfo thread = new ThreadInfo(threadName(t[0]), (int) t[1]);
            long[] trace = traces.get((int) t[2]);
            for (long f : trace == null ? new long[0] : trace) {
                long[] frame = frames.get(f);
                // Each frame becomes the class name of its serial and the text of its method name
                // id.
                thread.getStackInfoList().add(new StackInfo(classBySerial.get((int) frame[1]), strings.get(frame[0])));
            }
            totalInfo.getThreadInfoList().add(thread);
            bySerial.put((int) t[1], thread);
        }
        // One running number shared by all frame locals; each attached local takes the next
        // number, starting at 1.
        int local = 0;
        for (long[] f : javaFrames) {
            ThreadInfo thread = bySerial.get((int) f[1]);
            int j = indexOf(f[0]);
            // A local is attached only when its thread is known, its object was dumped and its
            // frame number fits the thread's stack. Other locals are dropped and take no number.
            if (thread != null && j >= 0 && f[2] < thread.getStackInfoList().size()) {
                thread.getStackInfoList().get((int) f[2]).getLocalVarList().add(++local);
                totalInfo.getLocalRefList().add(new ObjectRefInfo(0, local, retained[j], name(j), ""));
            }
        }
        return true;
    }

    public String getDominator() {
        return totalInfo.getDominator();
    }

    public String getThreadStack() {
        return totalInfo.getThreadStack();
    }

    public String getHisto() {
        return totalInfo.getHistogram();
    }

    private void scan(long length) throws IOException {
        long p = 0;
        // The header is a NUL-terminated format name, and p stops on the NUL.
        while (u(p, 1) != 0) {
            p++;
        }
        if (!new String(bytes(0, p), StandardCharsets.ISO_8859_1).startsWith("JAVA PROFILE")) {
            throw new IOException("not an HPROF file");
        }
        // A 4-byte id size and an 8-byte timestamp follow the NUL, so records start 13 bytes past
        // it.
        idSize = (int) u(p + 1, 4);
        // Each record is a 1-byte tag, a 4-byte time and a 4-byte body length, with the body at b.
        // The loop stops when a record's 9-byte head would pass the end.
        for (p += 13; p + 9 <= length; ) {
            int tag = (int) u(p, 1);
            long len = u(p + 5, 4);
            long b = p + 9;
            if (tag == 0x01) {
                // A string record is the string's id followed by its UTF-8 bytes, so the text is
                // len minus idSize bytes long.
                strings.put(id(b), new String(bytes(b + idSize, len - idSize), StandardCharsets.UTF_8));
            } else if (tag == 0x02) {
                // The load-class body holds the class serial, class object id and stack trace
                // serial, then the name's string id at 8 + idSize. The name is found only if its
                // string record came earlier.
                String name = strings.get(id(b + 8 + idSize));
                classBySerial.put((int) u(b, 4), name);
                classNames.put(id(b + 4), name);
            } else if (tag == 0x04) {
                // The frame body holds the frame id and the method name, signature and source ids,
                // then the class serial at 4 ids in.
                frames.put(id(b), new long[]{id(b + idSize), u(b + 4L * idSize, 4)});
            } else if (tag == 0x05) {
                // The stack trace body holds the serial, the thread serial and the frame count at
                // offset 8, then that many frame ids from offset 12.
                long[] trace = new long[(int) u(b + 8, 4)];
                for (int k = 0; k < trace.length; k++) {
                    trace[k] = id(b + 12 + (long) k * idSize);
                }
                traces.put((int) u(b, 4), trace);
            } else if (tag == 0x0C || tag == 0x1C) {
                heap(b, b + len);
            }
            // Skipping by the declared length passes over top-level tags that are not handled.
            p = b + len;
        }
    }

    private void heap(long p, long end) throws IOException {
        while (p < end) {
            int tag = (int) u(p++, 1);
            // Each root sub-record starts with the root object's id, so java frame and thread
            // roots are counted as roots too.
            if (tag >= 0x01 && tag <= 0x08 || tag == 0xFF) {
                root(id(p));
            } else if (tag >= 0x20 && tag <= 0x23) {
                if (n == pos.length) {
                    pos = Arrays.copyOf(pos, n * 2);
                }
                pos[n++] = p - 1;
            }
            // Each case moves p past the sub-record body. An unknown tag throws, since its length
            // cannot be known.
            switch (tag) {
                case 0xFF: case 0x05: case 0x07: p += idSize; break;
                case 0x01: p += 2 * idSize; break;
                case 0x04: case 0x06: p += idSize + 4; break;
                case 0x02: p += idSize + 8; break;
                // Java frame root: object id, thread serial, frame number.
                case 0x03: javaFrames.add(new long[]{id(p), u(p + idSize, 4), u(p + idSize + 4, 4)}); p += idSize + 8; break;
                // Thread root: thread object id, thread serial, stack trace serial.
                case 0x08: threads.add(new long[]{id(p), u(p + idSize, 4), u(p + idSize + 4, 4)}); p += idSize + 8; break;
                case 0x20: p = classDump(p); break;
                // Instance dump: id, serial and class id, then a 4-byte length of the field
                // values.
                case 0x21: p += 2 * idSize + 8 + u(p + 2 * idSize + 4, 4); break;
                // Object array: id, serial, element count and array class id, then count ids.
                case 0x22: p += 2 * idSize + 8 + u(p + idSize + 4, 4) * idSize; break;
                // Primitive array: id, serial, count and element type byte, then count elements of
                // that type's width.
                case 0x23: p += idSize + 9 + u(p + idSize + 4, 4) * size((int) u(p + idSize + 8, 1)); break;
                default: throw new IOException("unknown heap dump record " + tag + " at " + (p - 1));
            }
        }
    }

    private long classDump(long p) {
        long id = id(p);
        ClassInfo info = new ClassInfo();
        // Superclass id, read past the class id and stack trace serial. Class walks stop when it
        // is 0 or has no dump.
        info.setParentId(id(p + idSize + 4));
        // Skips super, loader, signers, protection domain and two reserved ids to reach the
        // instance size.
        long q = p + 7 * idSize + 4;
        info.setInstanceSize((int) u(q, 4));
        q += 4;
        int count = (int) u(q, 2);
        q += 2;
        // Constant pool entries (2-byte index, type byte, value) are skipped.
        for (int i = 0; i < count; i++) {
            q += 3 + size((int) u(q + 2, 1));
        }
        count = (int) u(q, 2);
        q += 2;
        List<Long> refs = new ArrayList<Long>();
        long bytes = 0;
        for (int i = 0; i < count; i++) {
            int type = (int) u(q + idSize, 1);
            // Only object-typed statics are kept, each as a name id then a value id.
            if (type == 2) {
                refs.add(id(q));
                refs.add(id(q + idSize + 1));
            }
            // Static bytes add to the class object's shallow size. For example, with 8-byte ids,
            // one int and one reference static give align(16 + 4 + 8) = 32.
            bytes += size(type);
            q += idSize + 1 + size(type);
        }
        long[] stat = new long[refs.size() + 1];
        stat[0] = align(2 * idSize + bytes);
        for (int i = 0; i < refs.size(); i++) {
            stat[i + 1] = refs.get(i);
        }
        statics.put(id, stat);
        count = (int) u(q, 2);
        q += 2;
        long[] names = new long[count];
        byte[] types = new byte[count];
        // Instance fields are a name id and a type byte each, with no value. q ends past them,
        // where the next sub-record starts.
        for (int i = 0; i < count; i++, q += idSize + 1) {
            names[i] = id(q);
            types[i] = (byte) u(q + idSize, 1);
        }
        info.setFieldName(names);
        info.setFieldType(types);
        classes.put(id, info);
        return q;
    }

    /** Returns the shallow size of object i and leaves its references in refs, their labels and its type in kind. */
    private long visit(int i) {
        // Clears the reference buffer, so each call replaces the previous object's results.
        refCount = 0;
        long p = pos[i] + 1;
        switch ((int) u(pos[i], 1)) {
            case 0x20: {
                long[] stat = statics.get(id(p));
                // A class object refers to its superclass and class loader, unlabeled, then to
                // each object static, labeled with its name id.
                ref(id(p + idSize + 4), 0);
                ref(id(p + 2 * idSize + 4), 0);
                for (int k = 1; k < stat.length; k += 2) {
                    ref(stat[k + 1], stat[k]);
                }
                kind = -1;
                return stat[0];
            }
            case 0x21: {
                kind = id(p + idSize + 4);
                ref(kind, 0);
                long q = p + 2 * idSize + 8;
                // Field values are laid out for the object's class first, then for each superclass
                // in turn. q walks them in that order, advancing by each field's width.
                for (long c = kind; classes.containsKey(c); c = classes.get(c).getParentId()) {
                    ClassInfo info = classes.get(c);
                    for (int k = 0; k < info.getFieldType().length; k++) {
                        if (info.getFieldType()[k] == 2) {
                            ref(id(q), info.getFieldName()[k]);
                        }
                        q += size(info.getFieldType()[k]);
                    }
                }
                // Shallow size is the header plus the dumped value bytes. For example, 8-byte ids
                // and 12 value bytes give align(16 + 12) = 32.
                return align(2 * idSize + u(p + 2 * idSize + 4, 4));
            }
            case 0x22: {
                long count = u(p + idSize + 4, 4);
                kind = id(p + idSize + 8);
                ref(kind, 0);
                for (int k = 0; k < count; k++) {
                    // Element k is labeled -k-1 so that index 0 stays distinct from 0, the
                    // no-label value.
                    ref(id(p + 2 * idSize + 8 + (long) k * idSize), -k - 1);
                }
                // Header, 4-byte length and the ids. For example, 3 elements with 8-byte ids give
                // align(16 + 4 + 24) = 48.
                return align(2 * idSize + 4 + count * idSize);
            }
            default: {
                int type = (int) u(p + idSize + 8, 1);
                // Primitive arrays have no references, and the negated element type picks their
                // name in PRIMITIVE_ARRAYS.
                kind = -type;
                return align(2 * idSize + 4 + u(p + idSize + 4, 4) * size(type));
            }
        }
    }

    private void ref(long id, long label) {
        // Id 0 is a null reference and is not recorded.
        if (id == 0) {
            return;
        }
        if (refCount == refs.length) {
            refs = Arrays.copyOf(refs, refCount * 2);
            labels = Arrays.copyOf(labels, refCount * 2);
        }
        refs[refCount] = id;
        labels[refCount++] = label;
    }

    private void dominated(int v, int depth, int[][] kids, long[] retained) {
        if (depth > DEPTH) {
            return;
        }
        // visit(v) is redone for each child because name(c) and the recursion overwrite refs and
        // labels.
        for (int c : biggest(kids, v, CHILDREN, retained)) {
            visit(v);
            String field = "";
            for (int k = 0; k < refCount; k++) {
                if (refs[k] == id(pos[c] + 1)) {
                    // The last reference to c decides the label. It is a field or static name plus
                    // a space, an index such as "[3] " for array element 3, or none.
                    field = labels[k] > 0 ? strings.get(labels[k]) + " " : labels[k] < 0 ? "[" + (-labels[k] - 1) + "] " : "";
                }
            }
            // Nested entries carry their depth and rank 0 and are listed right after their
            // dominator, depth first.
            totalInfo.getObjectRefInfoList().add(new ObjectRefInfo(depth, 0, retained[c], name(c), field));
            dominated(c, depth + 1, kids, retained);
        }
    }

    private static List<Integer> biggest(int[][] kids, int v, int limit, long[] retained) {
        List<Integer> list = new ArrayList<Integer>();
        for (int e = kids[0][v]; e < kids[0][v + 1]; e++) {
            list.add(kids[1][e]);
        }
        // Largest retained size first; the returned sublist is a view of that list.
        list.sort((a, b) -> Long.compare(retained[b], retained[a]));
        return list.subList(0, Math.min(limit, list.size()));
    }

    private static int intersect(int a, int b, int[] idom, int[] po) {
        // Walks whichever node has the lower postorder number up its dominator chain until both
        // meet at their common dominator.
        while (a != b) {
            while (po[a] < po[b]) {
                a = idom[a];
            }
            while (po[b] < po[a]) {
                b = idom[b];
            }
        }
        return a;
    }

    /** Adjacency of the edges a[e] -> b[e]: start offsets per node, then the targets. */
    private static int[][] csr(int[] a, int[] b, int edges, int nodes) {
        // Counts out-edges per node one slot ahead, prefix sums turn the counts into start
        // offsets, and fill places each target. For example, 3 nodes and edges 0->2, 0->1, 1->2
        // give start [0,2,3,3] and targets [2,1,2].
        int[] start = new int[nodes + 1];
        for (int e = 0; e < edges; e++) {
            start[a[e] + 1]++;
        }
        for (int v = 0; v < nodes; v++) {
            start[v + 1] += start[v];
        }
        int[] fill = start.clone();
        int[] adj = new int[edges];
        for (int e = 0; e < edges; e++) {
            adj[fill[a[e]]++] = b[e];
        }
        return new int[][]{start, adj};
    }

    private String name(int i) {
        // Re-visits the object only to learn its kind, which overwrites refs and labels.
        visit(i);
        return typeName(kind);
    }

    private String typeName(long kind) {
        // -1 is a class object, other negatives are primitive arrays, and anything else is a class
        // id looked up by name. Unknown ids give "unknown".
        String name = kind == -1 ? "java/lang/Class" : kind < 0 ? PRIMITIVE_ARRAYS[(int) -kind] : classNames.get(kind);
        return name == null ? "unknown" : TypeUtil.rename(name);
    }

    private String threadName(long thread) {
        // Follows the thread's name field to a String and its value field to an array. A missing
        // link or a non-primitive array gives "unknown".
        long name = field(thread, "name");
        int i = indexOf(field(name, "value"));
        if (i < 0 || u(pos[i], 1) != 0x23) {
            return "unknown";
        }
        long p = pos[i] + 1;
        int type = (int) u(p + idSize + 8, 1);
        byte[] data = bytes(p + idSize + 9, u(p + idSize + 4, 4) * size(type));
        // A char array is read as big-endian UTF-16. A byte array is read as UTF-16LE when the
        // String's coder field is 1, and as ISO-8859-1 otherwise.
        return new String(data, type == 5 ? StandardCharsets.UTF_16BE
                : field(name, "coder") == 1 ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
    }

    /** The value of the named instance field of an object, 0 when there is none. */
    private long field(long object, String name) {
        int i = indexOf(object);
        if (i < 0 || u(pos[i], 1) != 0x21) {
            return 0;
        }
        long p = pos[i] + 1;
        long q = p + 2 * idSize + 8;
        // Searches fields in the same class-then-superclass order visit uses, so the first match
        // wins and a subclass field hides a superclass field of the same name.
        for (long c = id(p + idSize + 4); classes.containsKey(c); c = classes.get(c).getParentId()) {
            ClassInfo info = classes.get(c);
            for (int k = 0; k < info.getFieldType().length; k++) {
                if (name.equals(strings.get(info.getFieldName()[k]))) {
                    // Returns the raw value at that field's width, so an object field yields the
                    // referenced id.
                    return u(q, size(info.getFieldType()[k]));
                }
                q += size(info.getFieldType()[k]);
            }
        }
        return 0;
    }

    private void root(long id) {
        if (rootCount == roots.length) {
            roots = Arrays.copyOf(roots, rootCount * 2);
        }
        roots[rootCount++] = id;
    }

    /** An open-addressing table from object id to index. */
    private void index() {
        // A power of two above 2n + 1, so the table is under half full. For example, n = 5 gives
        // 16 slots.
        keys = new long[Integer.highestOneBit(n * 2 + 1) << 1];
        slots = new int[keys.length];
        for (int i = 0; i < n; i++) {
            int h = slot(id(pos[i] + 1));
            // An id that appears twice keeps the later object's index.
            keys[h] = id(pos[i] + 1);
            slots[h] = i;
        }
    }

    private int slot(long id) {
        int mask = keys.length - 1;
        // Multiplies by a fixed odd constant, keeps the high bits and masks them to the table
        // size, then probes linearly to the id or to an empty slot.
        int h = (int) ((id * 0x9E3779B97F4A7C15L) >>> 33) & mask;
        while (keys[h] != 0 && keys[h] != id) {
            h = (h + 1) & mask;
        }
        return h;
    }

    private int indexOf(long id) {
        int h = slot(id);
        // Id 0 always lands on an empty slot, so it is reported as missing explicitly.
        return id != 0 && keys[h] == id ? slots[h] : -1;
    }

    private int size(int type) {
        return type == 2 ? idSize : SIZES[type];
    }

    private static long align(long size) {
        // Rounds up to a multiple of 8; for example, 44 becomes 48.
        return (size + 7) & ~7L;
    }

    private long id(long p) {
        return u(p, idSize);
    }

    /** Reads len bytes at p as a big-endian unsigned number. */
    private long u(long p, int len) {
        long v = 0;
        for (int i = 0; i < len; i++, p++) {
            // Each byte comes from window p >>> 30 at the offset given by p's low 30 bits, so a
            // value may straddle two windows.
            v = v << 8 | maps[(int) (p >>> 30)].get((int) (p & ((1 << 30) - 1))) & 0xff;
        }
        return v;
    }

    private byte[] bytes(long p, long len) {
        // Copies byte by byte through u(), which handles window boundaries; len must fit an int.
        byte[] b = new byte[(int) len];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) u(p + i, 1);
        }
        return b;
    }
}
