package com.drarenor.athena.mongodb.domain.flow.flow;

import com.drarenor.athena.mongodb.MongoBaseDto;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.utils.user.UserHelper;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Id;

@Data
@EqualsAndHashCode(callSuper = false)
public class FlowGraph extends MongoBaseDto {
    private String adpStatus;
    private String application;
    private String code;
    private String groupCode;
    private String id;
    private List<Object> inputVariables;
    private List<FlowLink> links;
    private String name;
    private List<FlowNode> nodes;
    @Id
    private String objectId;
    private List<Object> outputVariables;
    private String skillCode;
    private String templateId;
    private String tenantId;

    /**
     * Turns the flow graph of a copied task into the copy's own: no id (a save inserts it), the new task's flow code
     * and tenant; create and edit info are stamped anew.
     */
    public void formatNew(Task newTask) {
        this.objectId = null;
        this.code = newTask.getFlowCode();
        this.tenantId = newTask.getTenantId();
        UserHelper.fillCreateInfo(this);
        UserHelper.fillEditInfo(this);
    }
}
