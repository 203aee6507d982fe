package com.drarenor.athena.domain.dsl;

import cn.hutool.core.util.StrUtil;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class TmAction extends TmActionBase {

    private List<Object> backFills;

    /**
     * This older flag may be null, while dispatch below defaults to false.
     */
    @Deprecated
    private Boolean dispatchBPM; // 是否派工给BPM
    private boolean dispatch; // 是否派工给bpm
    private boolean terminateProcess; // 是否终止流程
    private List<TmAction> attachActions;
    private List<Map<String, String>> addShowFileds;
    private TmQueryAction checkCompleteAction;
    private Boolean executeAfterCheckCompleted;
    private String returnText;
    private Object submitType;
    private String actionScript;
    private boolean defaultAction;
    private Boolean submitAll;
    private String targetDataState; //目标状态
    private Object confirm;
    private List<TmAction> combineActions;
    private Boolean ignoreRule;
    private String trackCode;
    private Object condition;
    private List<String> trigger;
    private TmActionBase action;    // 公共动作

    private Boolean assignAble;    // 能否分派

    private Boolean debounce;

    private Object hidden;

    private String authKey;

    /**
     * Stores the value unchanged; the default applies only on read.
     */
    public void setTrackCode(String trackCode) {
        this.trackCode = trackCode;
    }

    // 未配置时默认为 SUBMIT
    public String getTrackCode() {
        // Whitespace-only codes also read as "SUBMIT", same as null; the field itself keeps the
        // raw value.
        return StrUtil.isNotBlank(trackCode)? trackCode : "SUBMIT";
    }

}
