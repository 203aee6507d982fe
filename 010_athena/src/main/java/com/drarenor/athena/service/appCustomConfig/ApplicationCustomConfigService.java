/*
 * Declares the management of custom configurations at two levels: per application
 * (ApplicationCustomConfig) and system-wide (SysApplicationCustomConfig). Both can be added,
 * updated, deleted and queried, and system configs can be listed together with their shares. The
 * interface also finds the activities and applications that refer to a config, and lists the
 * custom controls and components open to an application. Details of a config are addressed by an
 * adp code.
 */
package com.drarenor.athena.service.appCustomConfig;

import com.drarenor.athena.domain.pagedesign.CustomComponent;
import com.drarenor.athena.dto.activity.ActivityDto;
import com.drarenor.athena.dto.appCustomConfig.AppCustomConfigDetailResDto;
import com.drarenor.athena.dto.appCustomConfig.AppCustomConfigDto;
import com.drarenor.athena.dto.appCustomConfig.CustomControlResDto;
import com.drarenor.athena.dto.appCustomConfig.PublicPrivateCustomControlResDto;
import com.drarenor.athena.dto.appCustomConfig.SysAppCustomConfigDetailResDto;
import com.drarenor.athena.dto.appCustomConfig.SysAppCustomConfigDto;
import com.drarenor.athena.dto.appCustomConfig.SysApplicationCustomConfigShareDto;
import com.drarenor.athena.mongodb.domain.appCustomConfig.ApplicationCustomConfig;
import com.drarenor.athena.mongodb.domain.appCustomConfig.SysApplicationCustomConfig;
import com.drarenor.athena.mongodb.domain.application.Application;
import java.util.List;

public interface ApplicationCustomConfigService {
    AppCustomConfigDetailResDto addCustomConfig(ApplicationCustomConfig applicationCustomConfig);

    SysAppCustomConfigDetailResDto addSysCustomConfig(SysAppCustomConfigDto appCustomConfigDto);

    AppCustomConfigDetailResDto updateCustomConfig(ApplicationCustomConfig applicationCustomConfig);

    /**
     * Returns nothing, so its result can show only in the passed list or in side effects.
     */
    void searchReferences(List<CustomControlResDto> customControl);

    /**
     * System updates carry the share list next to the config, while application updates take the
     * config alone.
     */
    SysAppCustomConfigDetailResDto updateSysCustomConfig(SysApplicationCustomConfig sysApplicationCustomConfig, List<SysApplicationCustomConfigShareDto> shareList);

    List<ApplicationCustomConfig> queryCustomConfig(String application);

    void deleteCustomConfig(AppCustomConfigDto appCustomConfigDto);

    void deleteSysCustomConfig(SysAppCustomConfigDto appCustomConfigDto);

    List<SysApplicationCustomConfig> queryUsedSysCustomConfig(String application);

    List<String> queryRelateConfigActivity(String application, String pluginName);

    void checkPackageCode(ActivityDto activityDto);

    AppCustomConfigDetailResDto queryCustomConfigDetail(String adpCode);

    List<SysAppCustomConfigDto> querySysCustomConfigList();

    List<SysAppCustomConfigDto> querySysCustomConfigShare();

    SysAppCustomConfigDetailResDto querySysCustomConfigDetail(String adpCode);

    List<PublicPrivateCustomControlResDto> getCustomControlList(String application);

    List<CustomComponent> queryCustomComponents(String application);

    /**
     * isAssetCenter is a boxed Boolean, so null is possible besides true and false.
     */
    List<Application> queryRefAppInfo(String adpCode, Boolean isAssetCenter);
}
