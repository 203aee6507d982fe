/*
 * Declares mechanism operations for an application: the group tree and group-with-mechanism lists,
 * saving, deleting and looking up groups, mechanism definitions and mechanisms, principles, field
 * structures of tasks, pages, data and projects, existing parameters, and output templates by
 * locale.
 */
package com.drarenor.athena.service.mechanism;

import com.drarenor.athena.dto.TreeDto;
import com.drarenor.athena.dto.action.ApiDataFieldMetadataDTO;
import com.drarenor.athena.dto.mechanism.MechanismDTO;
import com.drarenor.athena.dto.mechanism.MechanismDefinitionDto;
import com.drarenor.athena.dto.mechanism.MechanismGroupAndMechanismDto;
import com.drarenor.athena.dto.mechanism.output.MechanismOutputTemplate;
import com.drarenor.athena.mongodb.domain.application.ApplicationParam;
import com.drarenor.athena.mongodb.domain.mechanism.Mechanism;
import com.drarenor.athena.mongodb.domain.mechanism.MechanismDefinition;
import com.drarenor.athena.mongodb.domain.mechanism.MechanismGroup;
import java.util.List;
import java.util.Map;

public interface MechanismGroupService {
    List<TreeDto> getDataAndMechanismGroup(String appCode);

    MechanismGroup saveMechanismGroup(MechanismGroup mechanismGroup);

    Integer deleteMechanismGroup(String code);

    List<MechanismGroupAndMechanismDto> getMechanismGroupAndMechanism(String appCode);

    MechanismDefinition getMechanismInfo(String code);

    /**
     * Overloaded by saveMechanismInfo(MechanismDTO) below: this form takes a definition DTO and
     * returns a MechanismDefinition, while the other returns nothing.
     */
    MechanismDefinition saveMechanismInfo(MechanismDefinitionDto mechanism);

    Integer deleteMechanism(String code);

    /**
     * These four return field metadata lists: the task and page structures by task code, then one
     * by data code and one by project code.
     */
    List<ApiDataFieldMetadataDTO> taskStruct(String taskCode);

    List<ApiDataFieldMetadataDTO> pageStruct(String taskCode);

    List<ApiDataFieldMetadataDTO> dataStruct(String dataCode);

    List<ApiDataFieldMetadataDTO> projectPageStruct(String projectCode);

    MechanismDTO getMechanism(String code);

    void saveMechanismInfo(MechanismDTO mechanismDTO);

    void savePrinciple(MechanismDTO mechanismDTO);

    Mechanism saveMechanism(Mechanism mechanism);

    /**
     * Existing parameters come back grouped in a map of ApplicationParam lists, read for one
     * application and locale.
     */
    Map<String, List<ApplicationParam>> getExistMechanismParam(String appCode, String locale);

    MechanismOutputTemplate getMechanismOutputTemplate(String code, String locale);

    MechanismOutputTemplate saveMechanismOutputTemplate(MechanismOutputTemplate mechanismOutputTemplate);

    String getMechanismGroupByApplication(String appCode);

    List<MechanismGroup> findMechanismGroupByApplication(String application);

    void insertMechanismGroup(MechanismGroup mechanismGroup);

    List<MechanismGroup> getMechanismGroup(String code);
}
