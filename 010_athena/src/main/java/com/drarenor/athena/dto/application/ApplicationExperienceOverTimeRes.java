/*
 * An application's code with its effective and expired times, both held as strings.
 */
package com.drarenor.athena.dto.application;

import lombok.Data;

@Data
public class ApplicationExperienceOverTimeRes {
    private String code;
    private String effectiveTime;
    private String expiredTime;
}
