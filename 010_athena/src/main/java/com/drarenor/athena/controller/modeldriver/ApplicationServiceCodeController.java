/*
 * Backs the /modelDriverTarget endpoints that manage application service codes, list server
 * resources along with the applications using each database, register, edit and deploy backend
 * services, and stream an application's renamed source bundle. Service-code records go through
 * ModelDrivenTargetService. Server and deployment work goes through ServerSourceService,
 * BackendService and ServiceDeployRecordService, and PresetDataService supplies the values that
 * gate the server listing and locate the source archive. Class-level @Validated makes the
 * @NotBlank checks on bare query parameters run, while ServiceCodeSaveVo bodies are checked
 * against the Save, modify or Delete groups.
 */
package com.drarenor.athena.controller.modeldriver;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;

import com.drarenor.athena.base.BaseController;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.config.AppBaseDpbasConfig;
import com.drarenor.athena.domain.modeldesign.ApplicationServiceCode;
import com.drarenor.athena.domain.modeldesign.ApplicationServiceCodeBatchAdd;
import com.drarenor.athena.domain.modeldesign.ApplicationServiceCodeDeleteRequest;
import com.drarenor.athena.domain.modeldesign.ApplicationServiceCodeQueryRequest;
import com.drarenor.athena.domain.modeldesign.ApplicationServiceCodeRequest;
import com.drarenor.athena.domain.modeldesign.BackendServicePO;
import com.drarenor.athena.dto.serverSource.BackendServiceInfoResVo;
import com.drarenor.athena.dto.serverSource.ServerSourceInfoResVo;
import com.drarenor.athena.dto.serverSource.ServiceCodeSaveVo;
import com.drarenor.athena.dto.serverSource.ServiceExecuteLogResVo;
import com.drarenor.athena.dto.serverSource.ServiceExecuteLogV2ResVo;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.service.ServerSource.BackendService;
import com.drarenor.athena.service.ServerSource.ServerSourceService;
import com.drarenor.athena.service.ServerSource.ServiceDeployRecordService;
import com.drarenor.athena.service.dmc.DmcService;
import com.drarenor.athena.service.modelDesign.ModelDrivenTargetService;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.DownloadUtils;
import com.drarenor.athena.validate.ValidateGroup;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.constraints.NotBlank;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@Validated
@RequestMapping("/modelDriverTarget")
public class ApplicationServiceCodeController extends BaseController {

    @Autowired
    private ModelDrivenTargetService modelDrivenTargetService;

    @Autowired
    private ServerSourceService serverSourceService;

    @Autowired
    private BackendService backendService;

    @Autowired
    private ServiceDeployRecordService serviceDeployRecordService;

    @Autowired
    private DmcService dmcService;

    @Autowired
    private PresetDataService presetDataService;

    @Resource
    private TenantService tenantService;

    /**
     * Compared against the semicolon-separated query_server_source_env preset to decide whether
     * this deployment may list server sources.
     */
    @Value("${env}")
    private String env;

    /**
     * Root for the temporary source folders and zips; downloadFile deletes only paths that resolve
     * strictly beneath it.
     */
    @Value("${appBaseBackendTempPath}")
    private String baseDir;

    @Autowired
    private AppBaseDpbasConfig appBaseDpbasConfig;

    @PostMapping("/servicecode/add")
    public ResultBean<?> serviceCodeAdd(@RequestBody @Validated ApplicationServiceCodeRequest applicationServiceCodeRequest) {
        ApplicationServiceCode applicationServiceCode = modelDrivenTargetService.serviceCodeAdd(applicationServiceCodeRequest);
        return ResultBean.success(applicationServiceCode);
    }

    @PostMapping("/servicecode/batchAdd")
    public ResultBean<?> serviceCodeBatchAddd(@RequestBody @Validated ApplicationServiceCodeBatchAdd applicationServiceCodeBatchAdd) {
        modelDrivenTargetService.serviceCodeBatchAdd(applicationServiceCodeBatchAdd);
        return ResultBean.success();
    }

    @PostMapping("/servicecode/update")
    public ResultBean<?> serviceCodeUpdate(@RequestBody @Validated ApplicationServiceCodeRequest applicationServiceCodeRequest) {
        modelDrivenTargetService.serviceCodeUpdate(applicationServiceCodeRequest);
        return ResultBean.success();
    }

    @PostMapping("/servicecode/delete")
    public ResultBean<?> serviceCodeDelete(@RequestBody @Validated ApplicationServiceCodeDeleteRequest applicationServiceCodeDeleteRequest) {
        // Only the object id list is read from the validated body and handed to the service.
        modelDrivenTargetService.serviceCodeDelete(applicationServiceCodeDeleteRequest.getObjectIds());
        return ResultBean.success();
    }

    @PostMapping("/servicecode/queryList")
    public ResultBean<?> serviceCodeQueryList(@RequestBody @Validated ApplicationServiceCodeQueryRequest applicationServiceCodeQueryRequest) {
        List<ApplicationServiceCode> list = modelDrivenTargetService.serviceCodeQueryList(applicationServiceCodeQueryRequest.getApplication());
        return ResultBean.success(list);
    }

    @GetMapping("/serverSource/query")
    public ResultBean<ServerSourceInfoResp> getServerSource(@RequestParam(defaultValue = "") String appType) {
        ServerSourceInfoResp resp = new ServerSourceInfoResp();
        PresetData presetData = presetDataService.getPresetDataObject("query_server_source_env");

        // The preset value is split on semicolons into the environments allowed to list sources.
        // For example, dev;prod with env prod gives [dev, prod], which contains prod, so the
        // listing runs; any other env skips to code 1001.
        List<String> envList = Arrays.asList(presetData.getValue().split(";"));
        if (envList.contains(env)) {
            List<ServerSourceInfoResVo> res;
            try {
                if (StringUtils.isNotBlank(appType)) {
                    res = serverSourceService.getServerSourceList(appType);
                } else {
                    res = serverSourceService.getServerSourceList();
                }
            } catch (Exception e) {
                // A service failure is reported as inner code 1000 with the exception message
                // inside a success wrapper, so clients must read the inner code rather than expect
                // an HTTP error.
                resp.setCode(1000);
                resp.setErrMsg(e.getMessage());
                return ResultBean.success(resp);
            }
            // The tenant is resolved once from the current IAM token and reused for every database
            // lookup, so only this tenant's services count as using a database.
            String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
            // 遍历res
            for (ServerSourceInfoResVo serverSourceInfoResVo : res) {
                // After each source's databases are annotated, the sort keys on a boolean, and
                // false orders before true, so entries with null or empty applications come first;
                // entries A (none), B ([app1]) and C ([]) end up with A and C ahead of B.
                List<ServerSourceInfoResVo.SourceInfoVo> rdsList = serverSourceInfoResVo.getRdsList();
                for (ServerSourceInfoResVo.SourceInfoVo db : rdsList) {
                    // Databases with no matching service keep the applications value they arrived
                    // with; otherwise their service codes are gathered and resolved to application
                    // names in one call for the whole list.
                    List<BackendServicePO> backendServicePOS = backendService.selectDBIdIsUsedByTenantId(db.getSid(), tenantId);
                    // 判空
                    if (CollectionUtil.isNotEmpty(backendServicePOS)) {
                        List<String> serviceCodeList = backendServicePOS.stream().map(BackendServicePO::getServiceCode).collect(Collectors.toList());
                        // 判断数据库是否有关联的服务
                        db.setApplications(backendService.getApplicationsByServiceCode(serviceCodeList, tenantId));
                    }
                }
                // 没有关联应用的数据库排在前面
                rdsList.sort(Comparator.comparing(db -> db.getApplications() != null && !db.getApplications().isEmpty()));
            }
            resp.setData(res);
            resp.setCode(200);
            return ResultBean.success(resp);
        }
        resp.setCode(1001);
        resp.setErrMsg("当前环境不可用");
        return ResultBean.success(resp);
    }


    @GetMapping("/serverSource/getBackendInfo")
    public ResultBean<BackendServiceInfoResVo> getBackendDomainInfo(@NotBlank(message = "serviceCode 不能为空") String serviceCode, @RequestParam(defaultValue = "") String cloud) {
        // serviceCode has no @RequestParam yet, as a simple type, is bound from the query string
        // by name, and its @NotBlank check runs before initDomain builds the response.
        return ResultBean.success(BackendServiceInfoResVo.initDomain(serviceCode, cloud));
    }

    @GetMapping("/serverSource/getCustomBackendInfoList")
    public ResultBean<List<BackendServiceInfoResVo>> getCustomBackendInfoList() {
        List<BackendServicePO> backendServicePOList = backendService.getCurTenantIdCustomServiceInfo();
        // Each custom service record can expand into several response entries, so create yields a
        // collection and flatMap joins them into one list.
        List<BackendServiceInfoResVo> res = backendServicePOList.stream().map(BackendServiceInfoResVo::create).flatMap(Collection::stream).collect(Collectors.toList());
        return ResultBean.success(res);
    }
    @PostMapping("/serverSource/createServiceCode")
    public ResultBean<ServiceCodeSaveVo> createServiceCode(@RequestBody @Validated(ValidateGroup.Save.class) ServiceCodeSaveVo serviceCodeSaveVo) {
        // The body is converted once so the registry check and the create call see the same
        // record. The check runs first, so if it throws nothing is created, and the reply echoes
        // the submitted object.
        BackendServicePO backendServicePO = serviceCodeSaveVo.convertBackendServicePO();
        backendService.validateServiceCodeIsRegistry(backendServicePO);
        backendService.createServiceCode(backendServicePO);
        return ResultBean.success(serviceCodeSaveVo);
    }
    @PostMapping("/serverSource/editServiceCode")
    public ResultBean<Boolean> editServiceCode(@RequestBody @Validated(ValidateGroup.modify.class) ServiceCodeSaveVo serviceCodeSaveVo) {
        backendService.editServiceCode(serviceCodeSaveVo);
        return ResultBean.success(true);
    }

    @PostMapping("/serverSource/deleteServiceCode")
    public ResultBean<Boolean> deleteServiceCode(@RequestBody @Validated(ValidateGroup.Delete.class) ServiceCodeSaveVo serviceCodeSaveVo) {
        // Answers true whenever the service call returns without throwing; the Delete group
        // selects which fields of the body must be present.
        backendService.deleteServiceCode(serviceCodeSaveVo);
        return ResultBean.success(true);
    }

    @GetMapping("/serverSource/getSaveServiceLog")
    public ResultBean<ServiceExecuteLogV2ResVo> getSaveServiceLog(@NotBlank(message = "application 不能为空")String application) {
        // The log and status endpoints both read from ServiceDeployRecordService and return the
        // same V2 type, differing only in which service method builds it.
        ServiceExecuteLogV2ResVo serviceExecuteLogResVo = serviceDeployRecordService.getServiceLogV2(application);
        return ResultBean.success(serviceExecuteLogResVo);
    }

    @GetMapping("/serverSource/getSaveServiceStatus")
    public ResultBean<ServiceExecuteLogV2ResVo> getSaveServiceStatus(@NotBlank(message = "application 不能为空")String application) {
        ServiceExecuteLogV2ResVo serviceExecuteLogResVo = serviceDeployRecordService.getSaveServiceStatus(application);
        return ResultBean.success(serviceExecuteLogResVo);
    }

    @GetMapping("/serverSource/tryCreateService")
    public ResultBean<Boolean> tryCreateService(@NotBlank(message = "application 不能为空")String application) {
        // Delegates to the V2 creation method on BackendService and answers true once it returns.
        backendService.tryCreateServiceV2(application);
        return ResultBean.success(true);
    }

    @GetMapping("/serverSource/tryDeployApp")
    public ResultBean<Boolean> tryDeployApp(@NotBlank(message = "application 不能为空")String application) {
        backendService.tryDeployApp(application);
        return ResultBean.success(true);
    }

    @GetMapping("/serverSource/getServiceCodeList")
    public ResultBean<List<String>> getServiceCodeList() {
        List<BackendServicePO> allBackendServiceList = backendService.getAllSuccessBackendServiceList();
        return ResultBean.success(allBackendServiceList.stream().map(BackendServicePO::getServiceCode).collect(Collectors.toList()));
    }

    @GetMapping("/downloadSourceCode")
    public void downloadFile(@RequestParam String application, HttpServletResponse response) throws IOException {
        // 获取预设数据里面的dapZipFileId，用来获取dap源码
        PresetData presetData = presetDataService.getPresetDataObject("dapZipFileId");
        // 从dmc上获取dap的源码
        InputStream inputStream = dmcService.download(presetData.getValue());
        // 根据application重命名包名
        InputStream renameFile = backendService.renameFile(application, inputStream);
        // 发送到web端
        DownloadUtils.download(response, renameFile, "dap.zip");
        // 删除本地的源码
        File sourceDir = new File(baseDir + File.separator + application);
        // Cleanup runs after DownloadUtils.download returns, and the guard skips any application
        // value that leaves baseDir: .. resolves to its parent and . to baseDir itself, so neither
        // is removed.
        if (isInsideBaseDir(sourceDir)) {
            FileUtil.del(sourceDir);
        }
        // The zip sits beside the folder with .zip appended, e.g. baseDir/app1.zip for application
        // app1, and gets the same containment check.
        File sourceZip = new File(sourceDir + ".zip");
        if (isInsideBaseDir(sourceZip)) {
            FileUtil.del(sourceZip);
        }
    }

    /**
     * Canonical paths resolve . and .. segments and symbolic links, so the test applies to the
     * real location. Path.startsWith matches whole name elements, so /tmp/base2 is not inside
     * /tmp/base, and equality with the base is rejected so only entries beneath it pass.
     */
    private boolean isInsideBaseDir(File file) throws IOException {
        Path base = new File(baseDir + File.separator).getCanonicalFile().toPath();
        Path target = file.getCanonicalFile().toPath();
        return target.startsWith(base) && !target.equals(base);
    }


    @GetMapping("/serverSource/validateIsRegistry")
    public ResultBean<ServiceExecuteLogResVo> validateIsRegistry(@NotBlank(message = "serviceCode 不能为空")String serviceCode) {
        // Only serviceCode is set on the probe record checked for registration; a normal return
        // yields an empty success result.
        BackendServicePO backendServicePO = new BackendServicePO();
        backendServicePO.setServiceCode(serviceCode);
        backendService.validateServiceCodeIsRegistry(backendServicePO);
        return ResultBean.success();
    }

}
