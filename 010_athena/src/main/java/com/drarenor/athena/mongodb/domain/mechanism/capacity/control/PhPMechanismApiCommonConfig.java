/*
 * Holds common API settings; @Data generates accessors for every field, and the public fields can
 * also be read or set directly.
 */
package com.drarenor.athena.mongodb.domain.mechanism.capacity.control;

import java.util.List;

import lombok.Data;

/**
 * @描述 API通用config
 */
@Data
public class PhPMechanismApiCommonConfig {

    private String code ;
    public String action_id_prefix;
    public String php_task_preproject_completion_rate;
    public String php_task_start_before_warning;

    public String php_task_overdue_warning;
    public String php_task_overdue_warning_param_code;
    public String php_task_overdue_warning_time;
    /**
     * Kept as text like the other settings, with no parsing or checking done here.
     */
    public String before_task_day;

    /**
     * 基础配置的actionIds
     */
    private List<String> actionIds;

    /**
     * action前缀控制
     */
    private boolean isEnablePrefix;


}
