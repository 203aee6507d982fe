/*
 * Contract for dictionary (enumeration) data in two generations. Methods without a version suffix
 * mostly work with the Dictionary type and the custom Pagination. The V2 and V3 variants lean on
 * StandardDictionaryPO or StandardDictionaryVO and MyBatis-Plus IPage.
 */
package com.drarenor.athena.service.dictionary;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarenor.athena.domain.datastandard.DictionaryAddOrUpdateParam;
import com.drarenor.athena.domain.datastandard.StandardDictionaryVO;
import com.drarenor.athena.domain.dictionary.Dictionary;
import com.drarenor.athena.dto.Pagination;
import com.drarenor.athena.dto.dictionary.ConditionPageableQueryDto;
import com.drarenor.athena.dto.dictionary.KeyValueDto;
import com.drarenor.athena.dto.dictionary.RuntimeDictionaryDto;
import com.drarenor.athena.http.dataCenter.dto.SystemInfoDto;
import com.drarenor.athena.mysql.domain.datastandard.StandardDictionaryPO;
import com.fasterxml.jackson.core.JsonProcessingException;
import java.util.List;
import java.util.Map;

public interface DictionaryService {

    /**
     * Runtime lookups take a locale and a token. getDictByKeyV2 and getDictByEnumKeyV2 mirror
     * this, one looked up by dictionary key and one by enum key.
     */
    List<RuntimeDictionaryDto> getDictByKey(String key, String locale,String token);
    void addDictionary(Dictionary dictionary);
    void modifyDictionary(Dictionary dictionary);
    List<Dictionary> queryDictionary();
    List<Dictionary> queryDictionaryByKey(String key);
    StandardDictionaryPO queryDictionaryById(Long dictionaryId);
    List<StandardDictionaryPO> queryDictionaryByIds(List<Long> dictionaryIds);
    Pagination queryDictionaryPageable(ConditionPageableQueryDto conditionPageableQueryDto);
    void deleteDictionary(String key);
    List<KeyValueDto> getSimpleDictionaryInfo(String locale);
    /**
     * Maps one dictionary to a list of runtime entries; tileDictionaryToRuntimeV2 does the same
     * from a StandardDictionaryPO.
     */
    List<RuntimeDictionaryDto> tileDictionaryToRuntime(Dictionary dictionary);
    List<StandardDictionaryPO> addDictionaryV2(List<DictionaryAddOrUpdateParam> dictionaryAddList, String token);
    void changeToStandard(List<String> keys);
    void audit(String type,List<String> keys);
    void modifyDictionaryV2(DictionaryAddOrUpdateParam dictionaryAddOrUpdateParam,String token);
    List<StandardDictionaryVO> queryDictionaryV2();
    StandardDictionaryPO getStandardDictionaryPOByKey(String key);
    /**
     * The V3 page returns view objects, while queryDictionaryPageableV2 returns persistence
     * objects and also takes a token.
     */
    IPage<StandardDictionaryVO> queryDictionaryPageableV3(ConditionPageableQueryDto conditionPageableQueryDto);
    List<StandardDictionaryPO> queryByIds(List<Long> dictIds);
    List<StandardDictionaryPO> queryByDictKey(String dictKey);
    StandardDictionaryPO queryByIdOreKey(Long dictId, String enumKey);
    List<SystemInfoDto> querySystemInfos();
    List<StandardDictionaryPO> getCloudStandard();
    /**
     * This is the only method declaring the checked JsonProcessingException, so callers must
     * handle or rethrow it.
     */
    String cloudDownGround() throws JsonProcessingException;
    IPage<StandardDictionaryPO> queryDictionaryPageableV2(ConditionPageableQueryDto conditionPageableQueryDto, String token);
    void deleteDictionaryV2(List<String> keys, String token);
    List<RuntimeDictionaryDto> getDictByKeyV2(String key, String locale,String token);
    List<RuntimeDictionaryDto> getDictByEnumKeyV2(String enumKey, String locale, String token);
    StandardDictionaryPO getDictInfoByEnumKeyV2(String enumKey);
    List<KeyValueDto> getSimpleDictionaryInfoV2(String locale, String token);
    StandardDictionaryPO getSimpleDictionaryInfoById(Long dictionaryId);
    List<RuntimeDictionaryDto> tileDictionaryToRuntimeV2(StandardDictionaryPO standardDictionaryPO);
    /**
     * Keys come as a list of generic maps rather than strings, with standard as a separate string
     * argument.
     */
    void updateStandardDictionaryV2(List<Map<String,Object>> keys,String standard,String token);
    void migrate(String token);
    /**
     * The check takes a list of string maps and returns an untyped result map.
     */
    Map<String, Object> disableCheck(List<Map<String, String>> dictionaryKeysMap,String token);
}
