/*
 * Maps activities and projects into RelatedAppWork entries. Activity mapping converts each nested
 * language map into a MultiLanguageDTO through convertLang and toMultiLanguage, while a project's
 * language value is assigned directly.
 */
package com.drarenor.athena.service.workbench.util;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.activity.ActivityDto;
import com.drarenor.athena.dto.workbench.response.RelatedAppWorkRespDto;
import com.drarenor.athena.enums.workbench.WorkTypeEnum;
import com.drarenor.athena.mongodb.domain.task.Project;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public abstract class WorkbenchConverter {

    private WorkbenchConverter() {

    }

    public static RelatedAppWorkRespDto.RelatedAppWork toRelatedAppWork(ActivityDto activity){
        RelatedAppWorkRespDto.RelatedAppWork work = new RelatedAppWorkRespDto.RelatedAppWork();
        work.setCode(activity.getCode());
        work.setAppCode(activity.getApplication());
        work.setName(activity.getName());
        work.setCategory(activity.getCategory());
        // Only a pattern exactly equal to "STATEMENT" gives the statement work type; any other
        // pattern, including null, becomes base data.
        work.setType("STATEMENT".equals(activity.getPattern()) ? WorkTypeEnum.STATEMENT.getWorkType() : WorkTypeEnum.BASE_DATA.getWorkType());
        work.setLang(convertLang(activity.getLang()));
        return work;
    }

    /**
     * Always returns a new map, which is empty when the input is null or empty, with one converted
     * entry for each outer key.
     */
    private static Map<String, MultiLanguageDTO> convertLang(Map<String, Map<String, String>> lang) {
        Map<String, MultiLanguageDTO> newLang = new HashMap<>();
        if(MapUtils.isNotEmpty(lang)) {
            lang.entrySet().forEach(entry->{
                newLang.put(entry.getKey(), toMultiLanguage(entry.getValue()));
            });
        }
        return newLang;
    }

    private static MultiLanguageDTO toMultiLanguage(Map<String, String> map){
        // A null inner map leaves a null value under its key instead of an empty DTO.
        if(null != map){
            MultiLanguageDTO lang = new MultiLanguageDTO();
            // Only the zh_CN, zh_TW and en_US keys are read; any other locale in the map is
            // dropped.
            lang.setZh_CN(map.get("zh_CN"));
            lang.setZh_TW(map.get("zh_TW"));
            lang.setEn_US(map.get("en_US"));
            return lang;
        }
        return null;
    }

    public static RelatedAppWorkRespDto.RelatedAppWork toRelatedAppWork(Project project){
        RelatedAppWorkRespDto.RelatedAppWork work = new RelatedAppWorkRespDto.RelatedAppWork();
        work.setCode(project.getCode());
        work.setAppCode(project.getApplication());
        work.setName(project.getName());
        // Projects always get the start-project work type and, unlike activities, no category.
        work.setType(WorkTypeEnum.START_PROJECT.getWorkType());
        // The project's language value is assigned without conversion, unlike the activity path.
        work.setLang(project.getLang());
        return work;
    }

}
