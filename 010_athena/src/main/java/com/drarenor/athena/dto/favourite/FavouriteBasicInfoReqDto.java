package com.drarenor.athena.dto.favourite;

import cn.hutool.core.util.IdUtil;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.favourite.Favourite;
import com.drarenor.athena.utils.user.UserHelper;

import java.util.Date;
import java.util.Map;

import lombok.Data;

/**
 * Name, description and kind of a template, for creating, copying or editing it.
 */
@Data
public class FavouriteBasicInfoReqDto {
    private String code;
    private String name;
    private String description;
    private Map<String, MultiLanguageDTO> lang;
    private String type;
    private String category;
    private String application;
    private String attachment;
    private String skillCode;
    private String tenantId;

    /**
     * A new template of the current user with a new code and no content yet.
     */
    public Favourite createFavourite() {
        Date now = new Date();
        return new Favourite().setCode(IdUtil.fastSimpleUUID()).setName(name).setDescription(description).setLang(lang)
                .setType(type).setCategory(category).setApplication(application).setAttachment(attachment)
                .setTenantId(tenantId).setUserId(UserHelper.getCurrentUser().getId()).setCreateTime(now).setUpdateTime(now);
    }
}
