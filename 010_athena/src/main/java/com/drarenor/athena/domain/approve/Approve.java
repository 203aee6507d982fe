package com.drarenor.athena.domain.approve;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
* TM定義的審批流程對象 {@link TmSequence}
* type = "1" = 普通的審核流
* type = "2" = 決策分流點
*/
@Data
@Accessors(chain = true)
public class Approve {

    /** Id ,UUID */
    private String templateId;

    /** 名稱，string */
    private String templateName;

    /** 是否啟用 x==1開啟*/
    private String enableApprove;

    /** 是否允許修改，x==1開啟 */
    private String enableModify;

    /** 是否為決策分流 "1" = general; "2" = decision */
    private String type;

    /** 流程提交權限配置*/
    private TmInitiator initiator;

    /** 決策分流權限配置*/
    private TmDecision decision;

    /** sequence 為依照順序 由左到右的審批陣列*/
    private List<TmSequence> sequence;

    /** 重複對象跳過規則 */
    private String sequenceRepeatActSkip;



}
