/*
 * Builds Spring Data MongoDB Query objects, each an equality or $in match on one to four fields
 * joined by and. It also has one sorted, limited query and a regex-escaping helper. Each builder
 * returns a new Query, and only findMaxSort adds a sort or limit, so a caller may add paging or a
 * projection without affecting other calls. A null passed to an is condition matches documents
 * whose field is null or missing, not every document.
 */
package com.drarenor.athena.utils;

import java.util.Collection;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Queries on one or a few fields, shared by the DAOs: findByAAndB(a, b) matches field a and field b; a
 * collection argument (findInX, findByXs) matches any of its values. escapeRegex makes user text literal in a
 * regex condition.
 */
public class QueryUtils {

    /**
     * Exact match on code alone, across every application and tenant; findByCode("A01") renders as
     * {code: "A01"}.
     */
    public static Query findByCode(String code) {
        return new Query(Criteria.where("code").is(code));
    }

    public static Query findByApplication(String application) {
        return new Query(Criteria.where("application").is(application));
    }

    /**
     * appType is matched as an Integer, so a document that stores the number as a string does not
     * match.
     */
    public static Query findByAppType(Integer appType) {
        return new Query(Criteria.where("appType").is(appType));
    }

    public static Query findByKey(String key) {
        return new Query(Criteria.where("key").is(key));
    }

    /**
     * Both conditions must hold: the synonyms of one assistant, filtered to one type.
     */
    public static Query findAllSynonymByAssistantCode(String assistantCode, String type) {
        return new Query(Criteria.where("assistantCode").is(assistantCode).and("type").is(type));
    }

    /**
     * abilityType matches any value in the collection and abilityCode matches exactly; an empty
     * collection produces $in [] and so matches nothing.
     */
    public static Query findByAbilityTypeAndAbilityCode(Collection<String> abilityType, String abilityCode) {
        return new Query(Criteria.where("abilityType").in(abilityType).and("abilityCode").is(abilityCode));
    }

    public static Query findByActionId(String actionId) {
        return new Query(Criteria.where("actionId").is(actionId));
    }

    public static Query findByAppCode(String appCode) {
        return new Query(Criteria.where("appCode").is(appCode));
    }

    public static Query findByAppCodeAndCode(String appCode, String code) {
        return new Query(Criteria.where("appCode").is(appCode).and("code").is(code));
    }

    /**
     * Adds type to the appCode and code pair, so documents with the same code but another type are
     * left out.
     */
    public static Query findByAppCodeAndCodeAndType(String appCode, String code, String type) {
        return new Query(Criteria.where("appCode").is(appCode).and("code").is(code).and("type").is(type));
    }

    public static Query findByAppCodeAndParamCode(String appCode, String paramCode) {
        return new Query(Criteria.where("appCode").is(appCode).and("paramCode").is(paramCode));
    }

    public static Query findByAppCodeAndType(String appCode, String type) {
        return new Query(Criteria.where("appCode").is(appCode).and("type").is(type));
    }

    public static Query findByAppCodeAndTypeAndProperNoun(String appCode, String type, String properNoun) {
        return new Query(Criteria.where("appCode").is(appCode).and("type").is(type).and("properNoun").is(properNoun));
    }

    public static Query findByApplicationAndActionId(String application, String actionId) {
        return new Query(Criteria.where("application").is(application).and("actionId").is(actionId));
    }

    public static Query findByApplicationAndCode(String application, String code) {
        return new Query(Criteria.where("application").is(application).and("code").is(code));
    }

    public static Query findByApplicationAndDataCodeAndName(String application, String dataCode, String name) {
        return new Query(Criteria.where("application").is(application).and("dataCode").is(dataCode).and("name").is(name));
    }

    /**
     * The code argument is matched against the domainId field.
     */
    public static Query findByApplicationAndDomainAndCode(String application, String domain, String code) {
        return new Query(Criteria.where("application").is(application).and("domain").is(domain).and("domainId").is(code));
    }

    public static Query findByApplicationAndExecuteType(String application, String executeType) {
        return new Query(Criteria.where("application").is(application).and("executeType").is(executeType));
    }

    public static Query findByApplicationAndGroupCode(String application, String groupCode) {
        return new Query(Criteria.where("application").is(application).and("groupCode").is(groupCode));
    }

    public static Query findByApplicationAndGroupCodeAndDataCode(String application, String groupCode, String dataCode) {
        return new Query(Criteria.where("application").is(application).and("groupCode").is(groupCode).and("dataCode").is(dataCode));
    }

    public static Query findByApplicationAndSkillCode(String application, String skillCode) {
        return new Query(Criteria.where("application").is(application).and("skillCode").is(skillCode));
    }

    public static Query findByApplicationAndSkillCodeAndDataCode(String application, String skillCode, String dataCode) {
        return new Query(Criteria.where("application").is(application).and("skillCode").is(skillCode).and("dataCode").is(dataCode));
    }

    public static Query findByApplicationAndStartActionIdAndEndActionId(String application, String startActionId, String endActionId) {
        return new Query(Criteria.where("application").is(application).and("startActionId").is(startActionId).and("endActionId").is(endActionId));
    }

    /**
     * Matches the applicationCode field, which is a different field from the application field
     * used by findByApplication and its compound forms.
     */
    public static Query findByApplicationCode(String applicationCode) {
        return new Query(Criteria.where("applicationCode").is(applicationCode));
    }

    /**
     * Here id is used as the field name, while findById names _id directly.
     */
    public static Query findByApplicationCodeAndId(String applicationCode, String id) {
        return new Query(Criteria.where("applicationCode").is(applicationCode).and("id").is(id));
    }

    public static Query findByCodeAndTenantId(String code, String tenantId) {
        return new Query(Criteria.where("code").is(code).and("tenantId").is(tenantId));
    }

    /**
     * A three-field match that finds a compiled document by its path within one application and
     * scene.
     */
    public static Query findByCompiledDocmentPathAndApplicationAndSceneCode(String compiledDocmentPath, String application, String sceneCode) {
        return new Query(Criteria.where("compiledDocmentPath").is(compiledDocmentPath).and("application").is(application).and("sceneCode").is(sceneCode));
    }

    public static Query findByCorpusCode(String corpusCode) {
        return new Query(Criteria.where("corpusCode").is(corpusCode));
    }

    /**
     * Matches any of the given corpus codes, limited to one corpusType given as a String.
     * findByProjectCodeAndModelCodeAndCorpusType takes corpusType as an Integer, and each matches
     * only documents that store that BSON type.
     */
    public static Query findByCorpusCodesAndCorpusType(Collection<String> corpusCodes, String corpusType) {
        return new Query(Criteria.where("corpusCode").in(corpusCodes).and("corpusType").is(corpusType));
    }

    public static Query findByDataCode(String dataCode) {
        return new Query(Criteria.where("dataCode").is(dataCode));
    }

    public static Query findByGroupCode(String groupCode) {
        return new Query(Criteria.where("groupCode").is(groupCode));
    }

    /**
     * Queries the document key by its stored name _id.
     */
    public static Query findById(String id) {
        return new Query(Criteria.where("_id").is(id));
    }

    /**
     * Matches any of several keys; a key repeated in the collection does not repeat results.
     */
    public static Query findByKeys(Collection<String> keys) {
        return new Query(Criteria.where("key").in(keys));
    }

    public static Query findByModelCode(String modelCode) {
        return new Query(Criteria.where("modelCode").is(modelCode));
    }

    public static Query findByModelCodeAndIntent(String modelCode, String intent) {
        return new Query(Criteria.where("modelCode").is(modelCode).and("intent").is(intent));
    }

    public static Query findByModelCodeAndStatus(String modelCode, String status) {
        return new Query(Criteria.where("modelCode").is(modelCode).and("status").is(status));
    }

    public static Query findByModelIdAndProductCode(String modelId, String productCode) {
        return new Query(Criteria.where("modelId").is(modelId).and("productCode").is(productCode));
    }

    public static Query findByModelIdAndServiceCode(String modelId, String serviceCode) {
        return new Query(Criteria.where("modelId").is(modelId).and("serviceCode").is(serviceCode));
    }

    public static Query findByNameSpace(String nameSpace) {
        return new Query(Criteria.where("nameSpace").is(nameSpace));
    }

    public static Query findByNameSpaceAndCode(String nameSpace, String code) {
        return new Query(Criteria.where("nameSpace").is(nameSpace).and("code").is(code));
    }

    public static Query findByProcessId(String processId) {
        return new Query(Criteria.where("processId").is(processId));
    }

    public static Query findByProjectCode(String projectCode) {
        return new Query(Criteria.where("projectCode").is(projectCode));
    }

    public static Query findByProjectCodeAndModelCode(String projectCode, String modelCode) {
        return new Query(Criteria.where("projectCode").is(projectCode).and("modelCode").is(modelCode));
    }

    public static Query findByProjectCodeAndModelCodeAndCorpusType(String projectCode, String modelCode, Integer corpusType) {
        return new Query(Criteria.where("projectCode").is(projectCode).and("modelCode").is(modelCode).and("corpusType").is(corpusType));
    }

    public static Query findBySimpleModelCodeAndServiceCode(String simpleModelCode, String serviceCode) {
        return new Query(Criteria.where("simpleModelCode").is(simpleModelCode).and("serviceCode").is(serviceCode));
    }

    public static Query findBySkillCode(String skillCode) {
        return new Query(Criteria.where("skillCode").is(skillCode));
    }

    /**
     * Takes a collection and matches documents whose status is any listed value.
     */
    public static Query findByStatus(Collection<String> status) {
        return new Query(Criteria.where("status").in(status));
    }

    public static Query findBySynonymCode(String synonymCode) {
        return new Query(Criteria.where("synonymCode").is(synonymCode));
    }

    /**
     * Takes one string compared with is. On an array field, MongoDB equality matches documents
     * whose array contains that string.
     */
    public static Query findBySynonymCodes(String synonymCodes) {
        return new Query(Criteria.where("synonymCodes").is(synonymCodes));
    }

    public static Query findByTaskCode(String taskCode) {
        return new Query(Criteria.where("taskCode").is(taskCode));
    }

    public static Query findByTaskCodeAndDomain(String taskCode, String domain) {
        return new Query(Criteria.where("taskCode").is(taskCode).and("domain").is(domain));
    }

    /**
     * Matches documents in any listed application; an empty collection matches none.
     */
    public static Query findInApplication(Collection<String> application) {
        return new Query(Criteria.where("application").in(application));
    }

    public static Query findInCode(Collection<String> code) {
        return new Query(Criteria.where("code").in(code));
    }

    /**
     * Sorts one application's documents by sort, descending, and keeps one. The result is the
     * document with the largest sort, or nothing when the application has no documents. MongoDB
     * orders null and missing values below numbers, so documents without sort come last.
     */
    public static Query findMaxSort(String application) {
        return new Query(Criteria.where("application").is(application)).with(Sort.by(Sort.Direction.DESC, "sort")).limit(1);
    }

    /**
     * Escapes every ASCII character that is not a letter or digit, so user text matches literally
     * inside the surrounding ".*" patterns. For example, "a.b c" becomes "a\.b\ c". Non-ASCII
     * characters such as CJK letters pass unchanged.
     */
    public static String escapeRegex(String text) {
        // A null text throws NullPointerException here. At most one backslash is added per
        // character, so twice the length is enough capacity to avoid growing the buffer.
        StringBuilder sb = new StringBuilder(text.length() * 2);
        for (char c : text.toCharArray()) {
            // Letters and digits are left alone because a backslash before them forms an escape
            // such as \d or \1. All other ASCII characters are escaped, which does no harm to
            // those that are not metacharacters. For example, "1+1 (x)" becomes "1\+1\ \(x\)". No
            // metacharacter lies outside ASCII, so the c < 128 test leaves other characters
            // unchanged.
            if (c < 128 && !Character.isLetterOrDigit(c)) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
