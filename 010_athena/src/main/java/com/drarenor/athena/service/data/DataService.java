/*
 * Contract over an application's data model objects: data states, descriptions, groups, feature
 * sets and decisions. They are looked up by code, data code, group code or application, with
 * saves, deletes and combined description-and-state operations alongside.
 */
package com.drarenor.athena.service.data;

import com.drarenor.athena.dto.TreeDto;
import com.drarenor.athena.dto.data.ApiModelDataDescVO;
import com.drarenor.athena.dto.data.DataDescriptionAndStateDto;
import com.drarenor.athena.dto.data.QueryApiModelFieldDto;
import com.drarenor.athena.dto.data.QueryDataStateDto;
import com.drarenor.athena.dto.data.QueryDataStateVo;
import com.drarenor.athena.dto.data.SaveBigTVariableToDataDto;
import com.drarenor.athena.dto.data.SaveVariableToProcessDto;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.data.DataDescription;
import com.drarenor.athena.mongodb.domain.data.DataFeatureSet;
import com.drarenor.athena.mongodb.domain.data.DataGroup;
import com.drarenor.athena.mongodb.domain.data.DataState;
import com.drarenor.athena.mongodb.domain.data.Decision;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DataService {
    DataState findDataStateByCode(String code);

    List<DataState> findDataStateByDataCode(String dataCode);

    /**
     * The delete methods report an int and take Boolean objects, so null is a possible flag value;
     * what null means is left to the implementation.
     */
    int deleteDataStateByCode(String code, Boolean needJudgeRelaTask);

    DataState saveDataState(DataState dataState);

    List<DataState> findDataStatesByApplication(String application);

    DataDescription findDataDescriptionByCode(String code);

    List<DataDescription> findDataDescriptionByGroupCode(String groupCode);

    /**
     * This delete follows the same pattern with a second flag. All three delete methods return an
     * int rather than the removed object.
     */
    int deleteDataDescriptionByCode(String code, Boolean needJudgeRelaTask, Boolean flag);

    DataDescription saveDataDescription(DataDescription dataDescription);

    DataGroup findDataGroupByCode(String code);

    List<DataGroup> findAllDataGroupByApplication(String application);

    int deleteDataGroupByCode(String code);

    /**
     * Takes the state codes as a map of strings to strings plus an application code, and answers a
     * set of strings, so duplicates collapse.
     */
    Set<String> existDataStateRelatedTask(Map<String, String> stateCodeList, String appCode);

    DataGroup saveDataGroup(DataGroup dataGroup);

    List<TreeDto> getDataTree(String application);

    List<DataState> findDataStatesByApplicationAndGroupCode(String application, String groupCode);

    List<DataState> findDataStatesByApplicationAndDataCode(String application, String dataCode);

    List<DataFeatureSet> findDataFeatureSetsByApplicationAndDataCode(String application, String dataCode);

    List<Decision> findDecisionsByApplicationAndDataCode(String application, String dataCode);

    /**
     * The three save variants all take DataDescriptionAndStateDto as input and answer a loosely
     * typed map instead of a DTO.
     */
    Map<String, Object> saveDataDescriptionAndState(DataDescriptionAndStateDto dataDescriptionAndStateDto);

    Map<String, Object> saveSkillDataDescriptionAndSingleState(DataDescriptionAndStateDto dataDescriptionAndStateDto);

    Map<String, Object> saveDataDescriptionAndSingleState(DataDescriptionAndStateDto dataDescriptionAndStateDto);

    List<Decision> findDecisionByApplication(String application);

    String getDataGroupByApplication(String appCode);

    List<DataFeatureSet> getDataFeatures(String taskCode);

    void saveDataFeature(DataFeatureSet dataFeatureSet);

    DataDescriptionAndStateDto getDataDescriptionAndState(String application, String dataCode);

    DataDescription getDataDescriptionByDataState(String application, String code);

    /**
     * Takes a whole Application, unlike the other methods, which take the application's code as a
     * string.
     */
    DataGroup addDataGroupByApplication(Application application);

    List<DataDescriptionAndStateDto> getDdAndDsTree(String application);

    /**
     * Query-style methods pair a request DTO with a result object: QueryDataStateDto with
     * QueryDataStateVo, and QueryApiModelFieldDto with ApiModelDataDescVO.
     */
    QueryDataStateVo getQueryDataStateList(QueryDataStateDto queryDataStateDto);

    /**
     * Returns the same DTO type it receives, while saveVariableToProcess returns nothing.
     */
    SaveBigTVariableToDataDto saveBigTVariableToData(SaveBigTVariableToDataDto saveBigTVariableToDataDto);

    void saveVariableToProcess(SaveVariableToProcessDto saveVariableToProcessDto);

    ApiModelDataDescVO getApiModelDataStruct(QueryApiModelFieldDto query);
}
