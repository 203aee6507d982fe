/*
 * Wraps one plugin's controls for an application's control choice. The two public create overloads
 * take the code, name and controls from a system config or an application config, and pass them
 * with a type label to one private builder.
 */
package com.drarenor.athena.dto.appCustomConfig;

import com.drarenor.athena.mongodb.domain.appCustomConfig.ApplicationCustomConfig;
import com.drarenor.athena.mongodb.domain.appCustomConfig.CustomControlRes;
import com.drarenor.athena.mongodb.domain.appCustomConfig.SysApplicationCustomConfig;

import java.util.List;

import lombok.Data;

/**
 * The controls of one plugin as offered to an application: public (system plugin of or shared to
 * the tenant), private (the application's own) or standard (the standard application's, for an
 * individual case).
 */
@Data
public class PublicPrivateCustomControlResDto {
    /**
     * These are the values for type. The caller picks the label, and create does not check it
     * against these three.
     */
    public static final String PUBLIC_TYPE = "public";
    public static final String PRIVATE_TYPE = "private";
    public static final String STANDARD_TYPE = "standard";

    private String adpCode;
    private String name;
    private String type;
    private List<CustomControlRes> customControl;

    public static PublicPrivateCustomControlResDto create(SysApplicationCustomConfig sysApplicationCustomConfig, String type) {
        return create(sysApplicationCustomConfig.getAdpCode(), sysApplicationCustomConfig.getName(), sysApplicationCustomConfig.getCustomControl(), type);
    }

    public static PublicPrivateCustomControlResDto create(ApplicationCustomConfig applicationCustomConfig, String type) {
        return create(applicationCustomConfig.getAdpCode(), applicationCustomConfig.getName(), applicationCustomConfig.getCustomControl(), type);
    }

    /**
     * The controls list is stored as given rather than copied, so changes to it show in the source
     * config, and a null list stays null.
     */
    private static PublicPrivateCustomControlResDto create(String adpCode, String name, List<CustomControlRes> customControl, String type) {
        PublicPrivateCustomControlResDto dto = new PublicPrivateCustomControlResDto();
        dto.setAdpCode(adpCode);
        dto.setName(name);
        dto.setCustomControl(customControl);
        dto.setType(type);
        return dto;
    }
}
