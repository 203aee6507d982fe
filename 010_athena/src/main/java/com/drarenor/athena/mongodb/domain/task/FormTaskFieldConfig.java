/*
 * Field permissions of a form task, kept apart for charge and performer.
 */
package com.drarenor.athena.mongodb.domain.task;

import com.drarenor.athena.domain.form.FormFieldAuth;

import java.util.List;

import lombok.Data;

@Data
public class FormTaskFieldConfig {
    private List<FormFieldAuth> charge;
    private List<FormFieldAuth> performer;
}
