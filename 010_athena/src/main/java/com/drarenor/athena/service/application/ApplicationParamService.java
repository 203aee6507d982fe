/*
 * Declares the application-parameter operations. These read parameter configurations by parameter
 * and scene category, by table category or by parameter code, with text chosen by locale. They
 * also list, save, update and delete an application's parameters, check whether a parameter code
 * exists, and fetch parameters for a batch of codes.
 */
package com.drarenor.athena.service.application;

import com.drarenor.athena.dto.application.ApplicationParamByCodesDto;
import com.drarenor.athena.dto.application.ApplicationParamConfigDto;
import com.drarenor.athena.dto.application.GetApplicationParamByCodesDto;
import com.drarenor.athena.mongodb.domain.application.ApplicationParam;
import java.util.List;
import java.util.Map;

public interface ApplicationParamService {
    /**
     * Like the other configuration readers, this declares NoSuchFieldException and
     * IllegalAccessException. Callers must therefore handle failures of Java reflective field
     * access.
     */
    List<ApplicationParamConfigDto> getAppParamConfigsByCatg(String paramCatg, String sceneCatg, String locale, Boolean isNew, String type) throws NoSuchFieldException, IllegalAccessException;

    List<ApplicationParamConfigDto> getAppTableParamConfigsByCatg(String tableCatg, String locale) throws NoSuchFieldException, IllegalAccessException;

    Object getAppParamByAppCode(ApplicationParam appParam, String locale) throws NoSuchFieldException, IllegalAccessException;

    List<ApplicationParamConfigDto> getAppParamInfoByParamCode(ApplicationParam appParam, String locale) throws NoSuchFieldException, IllegalAccessException;

    List<Map<String, String>> queryParamApplication(String appCode, String locale);

    /**
     * Saving, updating and deleting declare plain Exception, so callers cannot narrow what may
     * fail.
     */
    void saveAppParam(ApplicationParam appParam) throws Exception;

    void updateAppParam(ApplicationParam appParam) throws Exception;

    String paramCodeExistOrNot(ApplicationParam appParam);

    Boolean deleteAppParam(ApplicationParam appParam) throws Exception;

    /**
     * Existing parameters come back grouped in a map of lists, one list per key.
     */
    Map<String, List<ApplicationParam>> getExistAppParam(String appCode, String locale);

    Map<String, List<ApplicationParam>> getExistMechanismParam(String appCode, String locale);

    List<ApplicationParam> getBaseApplicationParams(String appCode, String locale);

    /**
     * Takes several codes in one request object and returns one result DTO per matched entry.
     */
    List<ApplicationParamByCodesDto> getApplicationParamByCodes(GetApplicationParamByCodesDto getApplicationParamByCodesDto);
}
