package com.drarenor.athena.domain.approve;

import com.drarenor.athena.domain.dsl.TmAction;
import com.drarenor.athena.dto.pageDesigner.fromKg.ApproveInformKg;

import java.util.List;

import lombok.Data;

/**
 * 審批方案 對象
 */
@Data
public class TmSequence {
    /** UUID*/
    private String key;

    /** 順序 int */
    private int sequence;

    /** 節點名稱 */
    private String nodeName;

    /** 執行者類型 */
    private String performerType;

    /** 執行者值(帳號) ，可以是其他審核人帳號*/
    private String performerValue;

    /** 審核節點
     * ALL 會簽(完全同意)
     * ANY 或簽(任一同意)
     * IGNORE : 反正都會各留意見，IGNORE直接留意見一起跑
     */
    private String approveType;

    /**是否發起人自身*/
    private  String ignoreInitiator;

    /** 業務執行 對象*/
    private List<TmAction> submits;

    /** 通知 對象*/
    private ApproveInformKg inform;

}
