/*
 * Attaches the rules, components and operations the AI proposed to model fields by matching each
 * item's schema. It walks the main model, then its child tables recursively. A field takes every
 * matching rule and component but only the first matching operation, and since items are never
 * consumed, one item can land on several fields.
 */
package com.drarenor.athena.domain.ai;

import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;

import java.util.List;

/**
 * Puts the rules, components and operations the AI proposed on the fields they name (schema), in the model and
 * its child tables.
 */
public final class GptPageDesign {

    private GptPageDesign() {
    }

    public static Model setPageAttr(Model model, List<GptRule> rules, List<GptComponent> components, List<GptOperation> operations) {
        return setPageAttr(model, rules, components, operations, true);
    }

    /**
     * main is true only for the top model; every child, at any depth, is visited with false.
     */
    private static Model setPageAttr(Model model, List<GptRule> rules, List<GptComponent> components, List<GptOperation> operations, boolean main) {
        if (model.getFields() != null) {
            for (ModelField field : model.getFields()) {
                rules.stream().filter(rule -> names(model, field, rule.getSchema(), main)).forEach(field::addRule);
                components.stream().filter(component -> names(model, field, component.getSchema(), main)).forEach(field::addComponent);
                operations.stream().filter(operation -> names(model, field, operation.getSchema(), main)).findFirst().ifPresent(field::setOperation);
            }
        }
        if (model.getChildren() != null) {
            model.getChildren().forEach(child -> setPageAttr(child, rules, components, operations, false));
        }
        return model;
    }

    private static boolean names(Model model, ModelField field, String schema, boolean main) {
        // In child tables a bare field id is rejected. With a child named "detail", schema "qty"
        // fits only a main-table field qty, while "detail.qty" fits the child's qty.
        return names(model, field, schema) && (main || !field.getFieldId().equals(schema));
    }

    private static boolean names(Model model, ModelField field, String schema) {
        // A field without an id never matches.
        return field.getFieldId() != null && (field.getFieldId().equals(schema) || (model.getName() + "." + field.getFieldId()).equals(schema));
    }
}
