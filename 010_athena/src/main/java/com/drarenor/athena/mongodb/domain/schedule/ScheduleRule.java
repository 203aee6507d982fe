/*
 * Holds one schedule rule as a plain mutable bean; Lombok's @Data generates its getters, setters,
 * equals, hashCode and toString.
 */
package com.drarenor.athena.mongodb.domain.schedule;

import lombok.Data;

/**
 * @ClassName ScheduleRule
 */
@Data
public class ScheduleRule {

    /**
     * Boolean wrappers may be null, and Lombok names their getters getWaitThis, not isWaitThis.
     */
    private Boolean waitThis;
    private Boolean executeImmediately;
    private String stopCondition;
    /**
     * Lombok keeps underscores in accessor names, giving getSchedule_name.
     */
    private String schedule_name;
    private String exclude_date;
    private String exclude_time;
    private String schedule_type;
    /**
     * Typed as Object, so readers must check and cast the runtime type.
     */
    private Object delay_seconds;
    private String assign_time;
    private String month;
    private String day_of_week;
    private String day_of_month;
    private String week_of_month;
    private String time;
    private String start_time;
    private String end_time;
    private Object repeat_type;
    private Object repeat_count;
    private Object frequency;
    private Object minutely;
    private Object hourly;
    private Object daily;
    private Object weekly;
    private Object monthly;
    private Object byday;
    private Object bymonthday;
    private Object byWeeklyday;
    private String r_rule;

}
