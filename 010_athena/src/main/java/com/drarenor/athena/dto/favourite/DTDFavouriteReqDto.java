/*
 * Carries a request to save selected tasks and data states of an application as a DTD template,
 * and builds that template from search results. createFavourite walks each searched list. It
 * flattens every result and its associated results through the recursive collect into one map
 * keyed by class name. It then files that map under task data or other data and wraps the content
 * in a new Favourite stamped with the current user.
 */
package com.drarenor.athena.dto.favourite;

import cn.hutool.core.util.IdUtil;

import com.drarenor.athena.dto.CopyDataResDto;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.favourite.Favourite;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.utils.user.UserHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;

/**
 * Request to keep tasks and data states of an application (a DTD) as a template.
 */
@Data
public class DTDFavouriteReqDto {
    /**
     * Codes of the tasks to keep, in the order the caller lists them.
     */
    private List<String> taskCode;
    /**
     * Codes of the data states to keep.
     */
    private List<String> dataStatueCode;
    private String application;
    private String name;
    private String description;
    private Map<String, MultiLanguageDTO> lang;
    private String type;
    private String tenantId;

    /**
     * A new DTD template of the current user holding the searched data: each searched list
     * becomes one map of class name to objects, in taskAllData when it starts from tasks, else in
     * data.
     */
    public Favourite createFavourite(List<List<CopyDataResDto>> searched) {
        DTDFavouriteDto content = new DTDFavouriteDto();
        // A null search result gives a template with empty taskAllData and data lists.
        if (searched != null) {
            for (List<CopyDataResDto> list : searched) {
                // Null or empty lists add no map, so no empty entry lands in the content.
                if (list == null || list.isEmpty()) {
                    continue;
                }
                // LinkedHashMap keeps class keys in the order each class is first met during the
                // walk.
                Map<String, Collection<Object>> classData = new LinkedHashMap<>();
                boolean fromTasks = false;
                for (CopyDataResDto copyDataResDto : list) {
                    // A single Task primary table among the list's top-level results is enough to
                    // file the whole map under taskAllData. Associated results are not checked.
                    fromTasks |= copyDataResDto.getPrimaryTable() instanceof Task;
                    collect(copyDataResDto, classData);
                }
                (fromTasks ? content.getTaskAllData() : content.getData()).add(classData);
            }
        }
        // One Date is used for both create and update time, so the two match exactly.
        Date now = new Date();
        // A fresh UUID without dashes becomes the template code, so each call yields a new code
        // even for identical input.
        return new Favourite().setCode(IdUtil.fastSimpleUUID()).setCategory("DTD").setName(name).setDescription(description)
                .setLang(lang).setType(type).setApplication(application).setTenantId(tenantId)
                .setUserId(UserHelper.getCurrentUser().getId()).setCreateTime(now).setUpdateTime(now).setContent(content);
    }

    /**
     * Adds the primary table under its class name with dots turned into underscores, then recurses
     * depth-first into every associated set. For example, a Task lands under
     * com_drarenor_athena_mongodb_domain_task_Task. The same object reached twice is added twice,
     * and a cycle among associated results would recurse without end.
     */
    private static void collect(CopyDataResDto copyDataResDto, Map<String, Collection<Object>> classData) {
        Object primaryTable = copyDataResDto.getPrimaryTable();
        if (primaryTable != null) {
            classData.computeIfAbsent(primaryTable.getClass().getName().replace('.', '_'), k -> new ArrayList<>()).add(primaryTable);
        }
        if (copyDataResDto.getAssociateTable() != null) {
            for (Set<CopyDataResDto> associated : copyDataResDto.getAssociateTable().values()) {
                for (CopyDataResDto child : associated) {
                    collect(child, classData);
                }
            }
        }
    }
}
