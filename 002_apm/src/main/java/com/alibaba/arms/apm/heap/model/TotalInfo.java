/*
 * Collects the totals and lists produced by a heap analysis and renders them as three text
 * reports: a class histogram, an indented dominator tree, and per-thread stacks showing the
 * retained size of local variables. The percent columns divide by totalSize, and the dominator
 * report also divides by totalLiveSize, so both totals must be set before rendering. Each report
 * writes into one StringBuilder wrapped by a Formatter, so direct appends and formatted lines
 * appear in call order.
 */
package com.alibaba.arms.apm.heap.model;

import com.alibaba.arms.apm.heap.utils.TypeUtil;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

public class TotalInfo {
    private long totalLiveSize;
    private long totalSize;
    private int totalInstance;
    /**
     * Lists start empty rather than null, so a report built before any setter call prints only its
     * headers. Passing null to a setter would make the report loops throw.
     */
    private List<ObjectRefInfo> objectRefInfoList = new ArrayList<ObjectRefInfo>();
    private List<HistogramItem> histogramItemList = new ArrayList<HistogramItem>();
    private List<ThreadInfo> threadInfoList = new ArrayList<ThreadInfo>();

    //localVar refInfo
    private List<ObjectRefInfo> localRefList = new ArrayList<ObjectRefInfo>();

    public long getTotalLiveSize() {
        return totalLiveSize;
    }

    public void setTotalLiveSize(long totalLiveSize) {
        this.totalLiveSize = totalLiveSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public int getTotalInstance() {
        return totalInstance;
    }

    public void setTotalInstance(int totalInstance) {
        this.totalInstance = totalInstance;
    }

    public List<ObjectRefInfo> getObjectRefInfoList() {
        return objectRefInfoList;
    }

    public void setObjectRefInfoList(List<ObjectRefInfo> objectRefInfoList) {
        this.objectRefInfoList = objectRefInfoList;
    }

    public List<HistogramItem> getHistogramItemList() {
        return histogramItemList;
    }

    public void setHistogramItemList(List<HistogramItem> histogramItemList) {
        this.histogramItemList = histogramItemList;
    }

    public List<ThreadInfo> getThreadInfoList() {
        return threadInfoList;
    }

    public void setThreadInfoList(List<ThreadInfo> threadInfoList) {
        this.threadInfoList = threadInfoList;
    }

    public List<ObjectRefInfo> getLocalRefList() {
        return localRefList;
    }

    public void setLocalRefList(List<ObjectRefInfo> localRefList) {
        this.localRefList = localRefList;
    }

    public String getHistogram() {
        StringBuilder sb = new StringBuilder();
        sb.append("========histogram====================\n");
        sb.append("num     instances      #bytes      percent  class Name\n");
        sb.append("----------------------------------------\n");
        Formatter formatter = new Formatter(sb);
        for (int i = 0; i < histogramItemList.size(); i++) {
            HistogramItem item = histogramItemList.get(i);
            // Rows are numbered from 0 in list order, and percent is bytes*100f/totalSize. For
            // example, 2,500 of 10,000 bytes prints 25.00%. A totalSize of 0 prints Infinity or
            // NaN rather than throwing.
            formatter.format("%,2d  %,14d  %,14d  %4.2f%%  %s\n", i, item.getInstance(), item.getBytes(), item.getBytes() * 100f / totalSize, item.getClassName());
        }
        // The total row prints the stored totals, not a sum of the rows above it.
        formatter.format("total  %,10d  %,14d  \n", totalInstance, totalSize);
        return sb.toString();
    }

    public String getDominator() {
        StringBuilder sb = new StringBuilder();
        sb.append("========Dominator Tree====================\n");
        sb.append("num  retain size(bytes)  percent  percent(live) class Name\n");
        Formatter formatter = new Formatter(sb);
        for (int i = 0; i < objectRefInfoList.size(); i++) {
            ObjectRefInfo refInfo = objectRefInfoList.get(i);
            // A depth-0 entry opens a new block with a separator, its number and its class. List
            // order alone decides which deeper entries appear beneath it.
            if (refInfo.getDepth() == 0) {
                formatter.format("----------------------------------------\n");
                formatter.format("%-2s  %,18d   %4.2f%%   %4.2f%%   %s\n", refInfo.getNum(), refInfo.getRetainSize(),
                        refInfo.getRetainSize() * 100f / totalSize, refInfo.getRetainSize() * 100f / totalLiveSize, refInfo.getClassName());
            } else {

                // Each depth level adds two spaces, so depth 2 indents by four. Each entry is
                // preceded by a line ending in a | connector.
                StringBuilder skipString = new StringBuilder();
                for (int j = 0; j < refInfo.getDepth(); j++) {
                    skipString.append("  ");
                }
                formatter.format("                                        %s|\n", skipString.toString());
                formatter.format("   %,18d   %4.2f%%   %4.2f%%   %s\n", refInfo.getRetainSize(),
                        refInfo.getRetainSize() * 100f / totalSize, refInfo.getRetainSize() * 100f / totalLiveSize, skipString.toString() + "--" + refInfo.getFieldName() + refInfo.getClassName());
            }
        }
        return sb.toString();
    }

    public String getThreadStack() {
        StringBuilder sb = new StringBuilder();
        sb.append("========thread stack====================\n");
        Formatter formatter = new Formatter(sb);

        for (ThreadInfo threadInfo : threadInfoList) {
            sb.append("\n----------------------------------------\n");
            formatter.format("%s [no.%s]  \n", TypeUtil.rename(threadInfo.getName()), threadInfo.getId());
            int j = 0;
            // Frames are read from the last list index to the first. The last entry prints as
            // number 1 with one space of indent, and each following frame gets one more space.
            for (int i = threadInfo.getStackInfoList().size() - 1; i >= 0; i--) {
                j++;
                StringBuilder stringBuilder = new StringBuilder();
                for (int k = 0; k < j; k++) {
                    stringBuilder.append(" ");
                }

                StackInfo stackInfo = threadInfo.getStackInfoList().get(i);
                formatter.format("%d  %s.%s(...) \n", j, stringBuilder.toString() + TypeUtil.rename(stackInfo.getClassSignature()), stackInfo.getMethodName());

                if (stackInfo.getLocalVarList() != null) {
                    // For each local id, every entry of localRefList is scanned, and each entry
                    // whose num matches prints a holds line with its retained size. An id with no
                    // match prints nothing.
                    for (Integer localId : stackInfo.getLocalVarList()) {
                        for (ObjectRefInfo objectRefInfo : localRefList) {
                            if (objectRefInfo.getNum() == localId) {
                                formatter.format("%s holds %,d B \n", stringBuilder.toString()
                                        + "   [local variable " + localId + "] " + objectRefInfo.getClassName(), objectRefInfo.getRetainSize());
                            }
                        }

                    }
                }
            }

        }

        return sb.toString();
    }
}
