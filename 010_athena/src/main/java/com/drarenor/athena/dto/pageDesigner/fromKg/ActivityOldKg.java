/*
 * Neo4j OGM node entity that holds one activity of a flow chart, with its text, data-action and
 * assignment settings stored as node properties and Lombok generating the accessors, equality and
 * toString. Translations come from outgoing TRANSLATION relationships. The approves and messages
 * lists are marked @Transient, so OGM neither saves nor loads them and they only carry values
 * while in memory. Activities sort by their sequence string, read as a whole number.
 */
package com.drarenor.athena.dto.pageDesigner.fromKg;

import com.drarenor.athena.runtime.neo4j.domain.DomainEntity;

import java.util.List;

import lombok.Data;

import org.neo4j.ogm.annotation.NodeEntity;
import org.neo4j.ogm.annotation.Relationship;
import org.neo4j.ogm.annotation.Transient;

/**
 * 流程图Activity
 *
 */
@NodeEntity
@Data
public class ActivityOldKg extends DomainEntity implements Comparable<ActivityOldKg>{

    /**
     * 节点名称
     */
    private String name;

    /**
     * 节点代码
     */
    private String code;

    /**
     * 是否紧急
     */
    private Integer emergency;

    /**
     * 排序标号(节点位置)
     */
    private String sequence = "1";

    /**
     * 执行类型:
     *   1. HUMAN 人工:
     *   2. SERVICE 接口:
     *   3. AUTO 自动:
     */
    private String executeType;

    /**
     * 节点类别：
     *   1. APPROVAL人工审核
     *   2. EXECUTE执行
     *   3. DECISION判断决策
     */
    private String category;

    /**
     * 页面元件Type:
     *   1. list清單:
     *   2. datatable表格:
     *   3. widgetList元件清單:
     *   4. templateText樣板文字:
     *   5. parallel平行:
     *   6. chart圖表:
     *   7. messageText消息文字:
     *   8. action作業操作:
     *   9. statement說明
     */
    private String pattern;

    /**
     * 是否为里程碑
     */
    private Boolean milestone;

    /**
     * 预期耗时(分钟)
     */
    private String expectedDuration;

    /**
     * 是否显示流程图
     */
    private Boolean showFlow;

    /**
     * 是否纯消息渲染
     */
    private Boolean dispatchWF;
    /**
     * 前台是否多选携带主键或其它关键数据向后端查询所有详细资料
     */
    private Boolean multipleSelect;

    /**
     * 获取主要资料集
     */
    private String getDataAction;

    /**
     * 获取资料者的关联查询条件
     */
    private String relationQueries;

    /**
     * 活动中的操作
     */
    private String submitActions;

    /**
     * 记录活动使用到的数据汇总
     */
    private String summaryFields;

    /**
     * 记录关联操作的资料集(fields)
     */
    private String filters;

    /**
     * 页面元件按钮关联的服务(可查询资料，执行操作)
     */
    private String operations;

    /**
     * 检核项目
     */
    private String checkItems;

    /**
     * 未来使用默认参数
     */
    private String reason;

    /**
     * 分组栏位
     */
    private String groupFields;

    /**
     * 执行时获取资料的服务
     */
    private String getTaskData;

    /**
     * 页面描述表头信息
     */
    private String title;
    /**
     * 副标题
     */
    private String subTitle;
    /**
     * 步骤详细
     */
    private String description;
    /**
     * 预期说明
     */
    private String subDescription;
    /**
     * strategy plans、single execution、tasks
     * 查询关联单号明细-直到查到第一个datatable
     */
    private String getFormulaAction;

    /**
     * 明细可追踪项目
     */
    private String countItems;

    // 多语言翻译
    @Relationship(type = "TRANSLATION", direction = "OUTGOING")
    private List<LanguageKg> languages;


    /**
     * 规则
     */
    private List<String> factors;

    /// 分流属性
    /**
     * 子流程审批模式: 0：不审批，1：跟主流程审批人，2：指定审批人
     */
    private Integer approveType;

    /**
     * 分组节点负责人指派类型：0：直接指派，1：活动中指派，2：排程负责人中指派，3：按组织指派主管，4：按组织树指派节点负责人
     */
    private Integer groupDispatchType;

    /**
     * 流程中分流发起的节点code集合，仅针对分流排程负责人和分流的子流程类型任务
     * 子流程类型任务需要记录由分流的哪个节点派生
     */
    private List<String> startApproveActivity;


    private String startApproveActivityName;

    /**
     * 审批节点
     */
    @Transient
    private List<ActivityApproveKg> approves;

    private String decisionRule;
    /**
     * 通讯代码
     * */
    @Transient
    private List<MessageKg> messages;

    /**
     * Sorts activities in ascending numeric order of sequence, not in text order. Both sequences
     * must hold whole-number text. The field starts as "1", but a null or non-numeric value set
     * later makes Integer.parseInt throw NumberFormatException, which stops any sort in progress.
     */
    @Override
    public int compareTo(ActivityOldKg o) {
        // For example, sequences "3" and "10" give 3 - 10 = -7, so "3" sorts first, whereas
        // comparing the strings would put "10" first.
        return Integer.parseInt(this.getSequence()) - Integer.parseInt(o.getSequence());
    }
}
