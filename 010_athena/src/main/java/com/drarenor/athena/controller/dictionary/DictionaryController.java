/*
 * Exposes REST endpoints under /dictionary for dropdown vocabularies, and each handler passes its
 * input to DictionaryService and wraps the outcome in ResultBean.success. Many handlers take the
 * locale and digi-middleware-auth-user headers and forward them unchanged, so the service decides
 * tenant scoping from that token. V1 and V2 routes live side by side, and several of them land on
 * the same service method. Only the first pageable query also reads PresetDataService, to choose
 * between two service query paths. The controller holds no state of its own beyond the two
 * injected services.
 */
package com.drarenor.athena.controller.dictionary;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarenor.athena.auth.annotation.FuncAuth;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.domain.datastandard.DictionaryAddOrUpdateParam;
import com.drarenor.athena.domain.datastandard.DictionaryAddOrUpdateRequest;
import com.drarenor.athena.domain.datastandard.DictionaryBatchDeleteRequest;
import com.drarenor.athena.domain.datastandard.DictionaryBatchUpdateStandardRequest;
import com.drarenor.athena.domain.datastandard.StandardDictionaryVO;
import com.drarenor.athena.domain.dictionary.Dictionary;
import com.drarenor.athena.dto.dictionary.ConditionPageableQueryDto;
import com.drarenor.athena.dto.dictionary.KeyValueDto;
import com.drarenor.athena.dto.dictionary.RuntimeDictionaryDto;
import com.drarenor.athena.http.dataCenter.dto.SystemInfoDto;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mysql.domain.datastandard.StandardDictionaryPO;
import com.drarenor.athena.service.dictionary.DictionaryService;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.StandardValeUtils;
import com.fasterxml.jackson.core.JsonProcessingException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.constraints.Size;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/dictionary")
@Tag(name = "下拉辞汇相关接口",
        description = "3a20f328-55ed-43ac-a973-fa0222ee32be")
public class DictionaryController {

    /**
     * Injected straight into the field; every handler uses this service, so it must be present
     * before any request is served.
     */
    @Autowired
    private DictionaryService dictionaryService;

    /**
     * Set through the setter below rather than the field; only queryDictionaryPageable reads it.
     */
    private PresetDataService presetDataService;

    @Autowired
    public void setPresetDataService(PresetDataService presetDataService) {
        this.presetDataService = presetDataService;
    }

    /**
     * 根据key获取下拉辞汇编码 有解析token作为租户id条件
     *
     * @param key 字典的唯一key
     * @return 符合条件的list
     */
    @GetMapping("/getDictByKey")
    @Operation(summary = "根据key获取下拉辞汇编码，有解析token作为租户id条件",
            description = "根据key获取下拉辞汇编码，有解析token作为租户id条件")
    public ResultBean<List<RuntimeDictionaryDto>> getDictByKey(@RequestParam String key, @RequestHeader("locale") String locale, @RequestHeader("digi-middleware-auth-user") String token) {
        // Both the locale header and the raw token go to the service, which applies the token as
        // the tenant condition.
        List<RuntimeDictionaryDto> dictionary = dictionaryService.getDictByKey(key,locale, token);
        return ResultBean.success(dictionary);
    }

    /**
     * 新增下拉辞汇V1方法
     */
    @PostMapping("/add")
    @Operation(summary = "新增下拉辞汇",
            description = "新增下拉辞汇")
    public ResultBean addDictionary(@RequestBody Dictionary dictionary) {
        // V1 add takes a single Dictionary and no token header, unlike the V2 add, which takes a
        // batch plus the token.
        dictionaryService.addDictionary(dictionary);
        return ResultBean.success();
    }


    @GetMapping("/queryDictionaryByKey")
    @Operation(summary = "根据key获取下拉辞汇编码，没解析token，有重复风险",
            description = "根据key获取下拉辞汇编码，没解析token，有重复风险")
    public ResultBean queryDictionaryByKey(@RequestParam String key) {

        // Only the key is passed, with no token or locale, so the result list may hold entries
        // from more than one tenant.
        List<Dictionary> dictionaries = dictionaryService.queryDictionaryByKey(key);

        return ResultBean.success(dictionaries);
    }

    @PostMapping("/modify")
    @Operation(summary = "修改下拉辞汇编码",
            description = "修改下拉辞汇编码")
    public ResultBean modifyDictionary(@RequestBody Dictionary dictionary) {

        // No token is forwarded here, while the V2 modify route also passes the auth header to the
        // service.
        dictionaryService.modifyDictionary(dictionary);

        return ResultBean.success();
    }

    @GetMapping("/queryDictionary")
    @Operation(summary = "查询所有下拉辞汇，不需要入参，全部",
            description = "查询所有下拉辞汇，不需要入参，全部")
    public ResultBean<List<Dictionary>> queryDictionary() {
        // Takes no filter at all; the service alone decides what counts as all dictionaries.
        List<Dictionary> dictionary = dictionaryService.queryDictionary();

        return ResultBean.success(dictionary);
    }

    @PostMapping("/queryDictionaryPageable")
    @Operation(summary = "查询所有下拉辞汇，分页查询",
            description = "查询所有下拉辞汇，分页查询")
    public ResultBean<IPage<StandardDictionaryPO>> queryDictionaryPageable(@RequestBody ConditionPageableQueryDto conditionPageableQueryDto) {
        // Reads the preset entry named isPrivatization to pick the query path, and this is the
        // only place the preset service is used.
        PresetData presetDataObject = presetDataService.getPresetDataObject("isPrivatization");
        // Boolean.valueOf gives true only for "true", in any letter case; a null or any other
        // value, such as "yes" or "1", falls to the else branch.
        if(Boolean.valueOf(presetDataObject.getValue())){
            // The privatized path reuses the V2 pageable query, but takes the token from the
            // current thread via CurThreadInfoUtils rather than from a request header.
            IPage<StandardDictionaryPO> result = dictionaryService.queryDictionaryPageableV2(conditionPageableQueryDto, CurThreadInfoUtils.getIamToken());
            return ResultBean.success(result);
        }else {
            // The non-privatized path calls the V3 query without any token and returns its page as
            // a raw IPage.
            IPage res = dictionaryService.queryDictionaryPageableV3(conditionPageableQueryDto);
            return ResultBean.success(res);
        }
    }


    /**
     * dictId and enumKey carry no annotations, so Spring binds them from query parameters of the
     * same names, and either may be absent and null.
     */
    @GetMapping("/queryByIdOreKey")
    @Operation(summary = "查询指定的词汇")
    public ResultBean<StandardDictionaryVO> queryByIdOreKey(Long dictId,String enumKey) {
        // The service receives both values and picks the record; a null result means nothing
        // matched.
        StandardDictionaryPO standardDictionaryPO = dictionaryService.queryByIdOreKey(dictId,enumKey);
        if(standardDictionaryPO != null){
            // 转VO
            List<StandardDictionaryVO> standardDictionaryVORes = StandardValeUtils.queryResultConvert(Arrays.asList(standardDictionaryPO));
            return ResultBean.success(standardDictionaryVORes.get(0));
        }else{
            // No match still returns success, just without a data payload, so callers must check
            // for empty data rather than an error.
            return ResultBean.success();
        }
    }

    @GetMapping("/querySystemInfos")
    @Operation(summary = "查询体系列表")
    public ResultBean<List<SystemInfoDto>> querySystemInfos() {
        // Takes no parameters and returns whatever system list the service supplies.
        List<SystemInfoDto> res = dictionaryService.querySystemInfos();
        return ResultBean.success(res);
    }

    /**
     * The keys to delete come from the request body, not from the {key} path segment, which no
     * parameter reads.
     */
    @DeleteMapping("/{key}")
    @Operation(summary = "删除下拉辞汇，会解析token，确认唯一值",
            description = "删除下拉辞汇，会解析token，确认唯一值")
    public ResultBean deleteDictionary(@Validated @Size(min = 1) @RequestBody List<String> keys, @RequestHeader("digi-middleware-auth-user") String token) {
        // Shares deleteDictionaryV2 with /V2/batchDelete; the two routes differ only in how the
        // key list arrives.
        dictionaryService.deleteDictionaryV2(keys, token);
        return ResultBean.success();
    }


    @GetMapping("/simpleDictionary")
    @Operation(summary = "下拉辞汇字典的全量查询，返回的样式不一样",
            description = "下拉辞汇字典的全量查询，返回的样式不一样")
    public ResultBean<List<KeyValueDto>> getSimpleDictionary(@RequestHeader("locale") String locale,  @RequestHeader("digi-middleware-auth-user") String token) {
        // Calls the same service method as /V2/simpleDictionary, so the two routes return
        // identical results for the same headers.
        List<KeyValueDto> keyValueDtos = dictionaryService.getSimpleDictionaryInfoV2(locale, token);

        return ResultBean.success(keyValueDtos);
    }

    @GetMapping("/V2/getDictByKey")
    @Operation(summary = "根据key获取下拉辞汇编码，没解析token，V2无重复风险",
            description = "根据key获取下拉辞汇编码，V2无重复风险")
    public ResultBean<List<RuntimeDictionaryDto>> getDictByKeyV2(@RequestParam String key, @RequestHeader("locale") String locale, @RequestHeader("digi-middleware-auth-user") String token) {
        // Same inputs as the V1 getDictByKey, but routed to the V2 service method.
        List<RuntimeDictionaryDto> dictionary = dictionaryService.getDictByKeyV2(key,locale, token);
        return ResultBean.success(dictionary);
    }

    @GetMapping("/V2/getDictByEnumKey")
    @Operation(summary = "根据key获取下拉辞汇的内容",
            description = "根据key获取下拉辞汇的内容")
    public ResultBean<List<RuntimeDictionaryDto>> getDictByEnumKeyV2(@RequestParam String enumKey, @RequestHeader("locale") String locale, @RequestHeader("digi-middleware-auth-user") String token) {
        // Looks up by enumKey rather than key, and still forwards locale and token.
        List<RuntimeDictionaryDto> dictionary = dictionaryService.getDictByEnumKeyV2(enumKey,locale, token);
        return ResultBean.success(dictionary);
    }

    @GetMapping("/V2/getDictInfoByEnumKey")
    @Operation(summary = "根据EnumKey获取下拉辞汇的内容, 给外部使用, 内部不使用",
            description = "根据key获取下拉辞汇的内容, 给外部使用, 内部不使用")
    public ResultBean<StandardDictionaryPO> getDictInfoByEnumKeyV2(@RequestParam String enumKey) {
        // Takes no locale or token and returns the stored PO as it is rather than a localized
        // runtime list.
        StandardDictionaryPO standardDictionaryPO = dictionaryService.getDictInfoByEnumKeyV2(enumKey);
        return ResultBean.success(standardDictionaryPO);
    }

    @PostMapping("/V2/add")
    @Operation(summary = "新增下拉辞汇V2方法,支持批量",
            description = "新增下拉辞汇V2方法,支持批量")
    public ResultBean<List<StandardDictionaryPO>> addDictionaryV2(@RequestBody DictionaryAddOrUpdateRequest dictionaryAddOrUpdateRequest,@RequestHeader("digi-middleware-auth-user") String token) {
        // Only the add list is unpacked from the request wrapper; any other fields of the request
        // are not passed on.
        List<StandardDictionaryPO> standardDictionaryPOS = dictionaryService.addDictionaryV2(dictionaryAddOrUpdateRequest.getDictionaryAddList(),token);
        return ResultBean.success(standardDictionaryPOS);
    }

    @PostMapping("/changeToStandard")
    @Operation(summary = "下拉辞汇转换成标准数据，有权限控制的接口",
            description = "下拉辞汇转换成标准数据，有权限控制的接口")
    @FuncAuth(resourceType = "dataStandard",resourceId = "Var:$tenantId",actions = ":*")
    public ResultBean changeToStandard(@RequestBody List<String> keys){
        // Only the key list is passed; no token reaches the service from this handler.
        dictionaryService.changeToStandard(keys);
        return ResultBean.success();
    }

    @PostMapping("/audit")
    @Operation(summary = "下拉辞汇转审核，type=pass审核通过，其余不通过",
            description = "下拉辞汇转审核，type=pass审核通过，其余不通过")
    @FuncAuth(resourceType = "dataStandard",resourceId = "Var:$tenantId",actions = ":*")
    public ResultBean audit(@RequestParam @Schema(description = "下拉辞汇转审核，type=pass审核通过，其余不通过") String type, @RequestBody List<String> keys){
        // The type string goes to the service unchanged, so its matching against pass happens
        // there.
        dictionaryService.audit(type, keys);
        return ResultBean.success();
    }

    @PostMapping("/V2/modify")
    @Operation(summary = "下拉辞汇修改v2接口，建议用v2",
            description = "下拉辞汇修改v2接口，建议用v2")
    public ResultBean modifyDictionaryV2(@RequestBody DictionaryAddOrUpdateParam dictionaryAddOrUpdateParam,@RequestHeader("digi-middleware-auth-user") String token) {

        // The whole param object and the token go through together; the controller performs no
        // checks of its own.
        dictionaryService.modifyDictionaryV2(dictionaryAddOrUpdateParam,token);

        return ResultBean.success();
    }

    @GetMapping("/V2/queryDictionary")
    @Operation(summary = "下拉辞汇查询全量，不需要入参",
            description = "下拉辞汇查询全量，不需要入参")
    public ResultBean<List<StandardDictionaryVO>> queryDictionaryV2() {
        // Unlike the V1 queryDictionary, this returns VOs rather than Dictionary entities.
        List<StandardDictionaryVO> standardDictionaryVOs = dictionaryService.queryDictionaryV2();

        return ResultBean.success(standardDictionaryVOs);
    }

    @PostMapping("/V2/queryDictionaryPageable")
    @Operation(summary = "下拉辞汇分页查询",
            description = "下拉辞汇分页查询")
    public ResultBean<IPage<StandardDictionaryPO>> queryDictionaryPageableV2(@RequestBody ConditionPageableQueryDto conditionPageableQueryDto,
                                                                             @RequestHeader("digi-middleware-auth-user") String token) {
        // The same service call as the privatized branch of queryDictionaryPageable, but here the
        // token comes from the request header.
        IPage<StandardDictionaryPO> result = dictionaryService.queryDictionaryPageableV2(conditionPageableQueryDto, token);

        return ResultBean.success(result);
    }

    @PostMapping("/V2/batchDelete")
    @Operation(summary = "下拉辞汇批量删除",
            description = "下拉辞汇批量删除")
    public ResultBean deleteDictionaryV2(@RequestBody DictionaryBatchDeleteRequest dictionaryBatchDeleteRequest, @RequestHeader("digi-middleware-auth-user") String token) {
        // The keys are unpacked from the request wrapper before the shared delete call.
        dictionaryService.deleteDictionaryV2(dictionaryBatchDeleteRequest.getKeys(), token);
        return ResultBean.success();
    }

    @GetMapping("/V2/simpleDictionary")
    @Operation(summary = "下拉辞汇查询基础信息",
            description = "下拉辞汇查询基础信息")
    public ResultBean<List<KeyValueDto>> getSimpleDictionaryV2(@RequestHeader("locale") String locale, @RequestHeader("digi-middleware-auth-user") String token) {
        List<KeyValueDto> keyValueDtos = dictionaryService.getSimpleDictionaryInfoV2(locale, token);

        return ResultBean.success(keyValueDtos);
    }

    @PostMapping("/V2/batchUpdateStandard")
    @Operation(summary = "下拉辞汇批量转标准,Y标准,N非标",
            description = "下拉辞汇批量转标准,Y标准,N非标")
    public ResultBean updateStandardDictionaryV2(@RequestBody DictionaryBatchUpdateStandardRequest dictionaryBatchUpdateStandardRequest, @RequestHeader("digi-middleware-auth-user") String token) {
        // The keys and the standard flag are sent as separate arguments; the Y and N values are
        // interpreted in the service.
        dictionaryService.updateStandardDictionaryV2(dictionaryBatchUpdateStandardRequest.getKeys(), dictionaryBatchUpdateStandardRequest.getStandard(), token);
        return ResultBean.success();
    }

    @GetMapping("/migrate")
    public ResultBean migrate(@RequestHeader("digi-middleware-auth-user") String token) {
        // A GET with no body, whose only input is the token header.
        dictionaryService.migrate(token);
        return ResultBean.success();
    }

    @PostMapping("/disable/check")
    public ResultBean<?> disableCheck(@Validated @Size(min = 1) @RequestBody List<Map<String,String>> keys, @RequestHeader("digi-middleware-auth-user") String token) {
        // Whatever the check returns is passed back unchanged as the data, hence the wildcard
        // result type.
        return ResultBean.success(dictionaryService.disableCheck(keys,token));
    }


    @PostMapping("/get/cloud/standard")
    public ResultBean<List<StandardDictionaryPO>> getCloudStandard() {
        // Takes no header or body and returns the service's list as it is.
        return ResultBean.success(dictionaryService.getCloudStandard());
    }


    @PostMapping("/cloud/down/ground")
    public ResultBean<String> cloudDownGround() throws JsonProcessingException {
        return ResultBean.success(dictionaryService.cloudDownGround());
    }
}
