/*
 * Builds the control-usage relations of one saved designer object. notify converts the object to
 * fastjson, reads its code (through EvenType) and its application, and gathers every string "type"
 * value in it. It then keeps those types that a plugin offered to the application provides, and
 * turns each into a relation. The plugin's adpCode is taken from the plugin itself or, failing
 * that, from the application's and the tenant's control-type lists. The object's stored relations
 * are deleted before the new ones are inserted. Any failure inside that work is logged and not
 * passed to the caller.
 */
package com.drarenor.athena.service.appCustomConfig.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.drarenor.athena.dao.mongodao.appCustomConfig.ApplicationCustomConfigMongoDao;
import com.drarenor.athena.dao.mongodao.appCustomConfig.CustomControlRelationMongoDao;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.appCustomConfig.PublicPrivateCustomControlResDto;
import com.drarenor.athena.mongodb.domain.appCustomConfig.CustomControlRelation;
import com.drarenor.athena.mongodb.domain.appCustomConfig.CustomControlRes;
import com.drarenor.athena.service.appCustomConfig.ApplicationCustomConfigService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Told when a designer object (data entry, project, task, report, process) is saved: records which
 * custom control types of the plugins offered to its application the object uses, replacing the
 * object's earlier relations.
 */
@Slf4j
@Component
public class CustomControlEventManager {

    /**
     * Each kind of designer object, with the JSON field that holds its code (codeField).
     */
    public enum EvenType {
        DATA_ENTRY("DATA_ENTRY", "code"),
        PROJECT("PROJECT", "taskCode"),
        TASK("TASK", "taskCode"),
        REPORT("REPORT", "code"),
        PROCESS("PROCESS", "processId");

        private final String code;
        private final String codeField;

        EvenType(String code, String codeField) {
            this.code = code;
            this.codeField = codeField;
        }

        public String getCode() {
            return code;
        }

        /**
         * Reads codeField and, when it is empty, falls back to "code". For example, a PROCESS
         * object without "processId" but with "code":"p1" yields "p1". For DATA_ENTRY and REPORT
         * both reads are of "code".
         */
        String targetCode(JSONObject target) {
            String targetCode = target.getString(codeField);
            return StringUtils.isEmpty(targetCode) ? target.getString("code") : targetCode;
        }
    }

    @Autowired
    private CustomControlRelationMongoDao customControlRelationMongoDao;

    @Autowired
    private ApplicationCustomConfigService applicationCustomConfigService;

    @Autowired
    private ApplicationCustomConfigMongoDao applicationCustomConfigMongoDao;

    @Autowired
    private TenantService tenantService;

    /**
     * Nothing is recorded, and earlier relations are kept, when the target is null or has no code
     * or no application.
     */
    public void notify(EvenType type, Object target) {
        if (target == null) {
            return;
        }
        // The target must convert to a JSON object. This cast happens before the try, so any other
        // shape throws to the caller.
        JSONObject json = (JSONObject) JSON.toJSON(target);
        String targetCode = type.targetCode(json);
        String application = json.getString("application");
        if (StringUtils.isEmpty(targetCode) || StringUtils.isEmpty(application)) {
            return;
        }
        try {
            Set<String> usedTypes = new HashSet<>();
            collectTypes(json, usedTypes);
            // The tenant comes from the IAM token of the current thread, so this must run on the
            // request's thread.
            String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
            // the plugin lists leave adpCode out of the application's and the tenant's own plugins
            Map<String, String> adpCodes = new HashMap<>();
            applicationCustomConfigMongoDao.selectAppControlType(application).forEach(c -> c.getCustomControl().forEach(r -> adpCodes.put(r.getType(), c.getAdpCode())));
            // The tenant list is read after the application list, so for a type present in both,
            // the tenant's adpCode overwrites the application's.
            applicationCustomConfigMongoDao.selectSysControlType(tenantId).forEach(c -> c.getCustomControl().forEach(r -> adpCodes.put(r.getType(), c.getAdpCode())));
            List<CustomControlRelation> relations = new ArrayList<>();
            for (PublicPrivateCustomControlResDto plugin : applicationCustomConfigService.getCustomControlList(application)) {
                for (CustomControlRes control : plugin.getCustomControl()) {
                    // remove records each used type at most once: the first plugin in list order
                    // that offers it wins. Types that no plugin offers never produce a relation.
                    if (usedTypes.remove(control.getType())) {
                        CustomControlRelation relation = new CustomControlRelation();
                        // This stays null when the type is missing from both lookup maps.
                        relation.setSourceCode(plugin.getAdpCode() != null ? plugin.getAdpCode() : adpCodes.get(control.getType()));
                        relation.setCustomControlType(control.getType());
                        relation.setTargetCode(targetCode);
                        relation.setTargetType(type.getCode());
                        relation.setAdpApplication(application);
                        relation.setAdpTenantId(tenantId);
                        // The object's name and translations are copied, so relation lists can
                        // show it without loading it.
                        relation.setName(json.getString("name"));
                        relation.setLang(lang(json.get("lang")));
                        relations.add(relation);
                    }
                }
            }
            // The delete runs even when no relation was built, so an object that no longer uses
            // any control is left with none. It precedes the insert so the new rows are not
            // removed.
            customControlRelationMongoDao.deleteByTargetCode(targetCode);
            if (!relations.isEmpty()) {
                customControlRelationMongoDao.insertAll(relations);
            }
        } catch (Exception e) {
            log.error("custom control relation of {} {} not recorded", type.getCode(), targetCode, e);
        }
    }

    /**
     * Every "type" string anywhere in the object.
     */
    private static void collectTypes(Object node, Set<String> types) {
        // fastjson objects are Maps and arrays are Lists, so this walks the whole tree. A "type"
        // key with a string value is collected and not descended into; a "type" key holding an
        // object is searched like any other value. For example,
        // {"a":[{"type":"x"},{"b":{"type":"y"}}]} yields {x, y}.
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                if ("type".equals(entry.getKey()) && entry.getValue() instanceof String) {
                    types.add((String) entry.getValue());
                } else {
                    collectTypes(entry.getValue(), types);
                }
            }
        } else if (node instanceof Iterable) {
            for (Object item : (Iterable<?>) node) {
                collectTypes(item, types);
            }
        }
    }

    /**
     * A value that is not a map, or that fails to convert to language entries, gives null. Bad
     * translations therefore never stop the relation from being saved.
     */
    private static Map<String, MultiLanguageDTO> lang(Object lang) {
        if (!(lang instanceof Map)) {
            return null;
        }
        try {
            return JSON.parseObject(JSON.toJSONString(lang), new TypeReference<Map<String, MultiLanguageDTO>>() {});
        } catch (Exception e) {
            return null;
        }
    }
}
