package com.drarenor.athena.utils.pageDesignModel;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.constant.modelDriven.BusinessDirEnum;
import com.drarenor.athena.domain.modeldesign.BusinessDirTreeInfo;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Helpers of the business resource tree.
 */
public class BusinessResourceTreeUtil {

    private static final List<String> DIR_TYPE_ORDER = Arrays.stream(BusinessDirEnum.values()).map(BusinessDirEnum::getType).toList();

    private BusinessResourceTreeUtil() {
    }

    /**
     * Sorts the sub directories of a business object in the order of the directory kinds; unknown kinds last.
     */
    public static void sortBusinessDirTree(List<BusinessDirTreeInfo> businessDirTree) {
        businessDirTree.sort(Comparator.comparingInt(BusinessResourceTreeUtil::dirTypeOrder));
    }

    /**
     * The documents whose field has the value, leaving out abandoned ones.
     */
    public static Query buildQuery(String field, String value) {
        return new Query(Criteria.where(field).is(value).and("abandon").ne(1));
    }

    /**
     * A model's lang ({key: {zh_CN, zh_TW, en_US}}) as a map of language DTOs.
     */
    public static Map<String, MultiLanguageDTO> handleModelMultiLang(JSONObject lang) {
        Map<String, MultiLanguageDTO> result = new HashMap<>();
        if (lang == null) {
            return result;
        }
        for (String key : lang.keySet()) {
            JSONObject value = lang.getJSONObject(key);
            if (value != null) {
                result.put(key, new MultiLanguageDTO<>(value.getString("zh_CN"), value.getString("zh_TW"), value.getString("en_US")));
            }
        }
        return result;
    }

    private static int dirTypeOrder(BusinessDirTreeInfo info) {
        int index = DIR_TYPE_ORDER.indexOf(info.getType());
        return index < 0 ? DIR_TYPE_ORDER.size() : index;
    }
}
