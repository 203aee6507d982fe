package com.drarenor.athena.utils.model;

import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.domain.pagedesign.ModelIndex;
import com.drarenor.athena.utils.SnowFlake;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The unique (business key) index of a model and its sub tables.
 */
public class PageModelUtils {
    private static final String UNIQUE = "unique";
    private static final String UNIQUE_INDEX_ID = "B001";

    /**
     * A new numeric id of a model document.
     */
    public static Long getRandomId() {
        return SnowFlake.getInstance().newId();
    }

    /**
     * The members of the model's unique index; the primary key alone where it has none.
     */
    public static List<String> getPkMembers(Model model) {
        ModelIndex unique = uniqueIndex(model);
        if (unique != null && unique.getMember() != null && !unique.getMember().isEmpty()) {
            return new ArrayList<>(unique.getMember());
        }
        return model.getPk() == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(model.getPk()));
    }

    /**
     * Sets the model's unique index (made where missing) to the business-key fields followed by
     * the system fields, each once; other indexes stay.
     */
    public static void createIndexByModel(Model model, List<String> businessKeyFields, List<String> systemFields) {
        Set<String> members = new LinkedHashSet<>(businessKeyFields);
        members.addAll(systemFields);
        ModelIndex unique = uniqueIndex(model);
        if (unique == null) {
            unique = new ModelIndex();
            unique.setId(UNIQUE_INDEX_ID);
            unique.setType(UNIQUE);
            if (model.getIndex() == null) {
                model.setIndex(new ArrayList<>());
            }
            model.getIndex().add(unique);
        }
        unique.setMember(new ArrayList<>(members));
    }

    /**
     * Rebuilds the unique index of the model and of every sub table from their fields: the
     * business keys and the required system fields.
     */
    public static void indexProcess(Model model) {
        List<String> businessKeys = new ArrayList<>();
        List<String> systemFields = new ArrayList<>();
        if (model.getFields() != null) {
            for (ModelField field : model.getFields()) {
                if (Boolean.TRUE.equals(field.getIsBusinessKey())) {
                    businessKeys.add(field.getFieldId());
                } else if (Boolean.TRUE.equals(field.getIsSystem()) && Boolean.TRUE.equals(field.getNotNull()) && !Boolean.TRUE.equals(field.getIsPk())) {
                    systemFields.add(field.getFieldId());
                }
            }
        }
        createIndexByModel(model, businessKeys, systemFields);
        if (model.getChildren() != null) {
            model.getChildren().forEach(PageModelUtils::indexProcess);
        }
    }

    private static ModelIndex uniqueIndex(Model model) {
        if (model.getIndex() == null) {
            return null;
        }
        return model.getIndex().stream().filter(index -> UNIQUE.equalsIgnoreCase(index.getType())).findFirst().orElse(null);
    }
}
