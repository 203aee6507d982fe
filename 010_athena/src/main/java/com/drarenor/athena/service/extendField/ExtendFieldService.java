package com.drarenor.athena.service.extendField;

import com.drarenor.athena.mongodb.domain.extendField.ExtendField;

import java.util.List;

/**
 * The extend field values stored for a design object (its primary key) in one scene.
 */
public interface ExtendFieldService {

    List<ExtendField> getExtendFieldData(String primaryKey, String sceneCode);

    void deleteExtendFieldByPkAndSc(String primaryKey, String sceneCode);

    void deleteExtendFieldByPkAndSkAndSc(String primaryKey, String secondKey, String sceneCode);

    /**
     * Copies the values of one object to a new object of the same scene; each copy gets a fresh
     * EI code.
     */
    void copyExtendFields(String primaryKey, String sceneCode, String newPrimaryKey);
}
