package com.drarenor.athena.service.individualApp.impl;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.base.ValidateException;
import com.drarenor.athena.constant.modelDriven.BusinessDirEnum;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.BusinessMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.dao.mongodao.SysAppBranchLogMongoDao;
import com.drarenor.athena.domain.modeldesign.BusinessDirModel;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.dto.businessData.BusinessDataDto;
import com.drarenor.athena.dto.businessData.BusinessObjectDataDto;
import com.drarenor.athena.dto.individualApp.AddBusinessResDto;
import com.drarenor.athena.dto.individualApp.ApplicationBusinessDto;
import com.drarenor.athena.dto.individualApp.BusinessInfoDto;
import com.drarenor.athena.dto.individualApp.BusinessObjectRollBackFailedInfo;
import com.drarenor.athena.dto.individualApp.BusinessObjectRollBackRespDto;
import com.drarenor.athena.dto.individualApp.UpdateBusinessReqDto;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.system.SysAppBranchLog;
import com.drarenor.athena.service.businessData.individualApp.BusinessObjectDataReplace;
import com.drarenor.athena.service.individualApp.IndividualAppService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import static com.drarenor.athena.utils.SwitchDatabaseUtils.switchBranchDatabase;
import static com.drarenor.athena.utils.SwitchDatabaseUtils.switchStandardDatabase;

@Service
@Slf4j
@AllArgsConstructor
public class IndividualAppServiceImpl implements IndividualAppService {


    private ApplicationMongoDao applicationMongoDao;

    private BusinessObjectDataReplace businessObjectDataReplace;

    private ThreadPoolExecutor businessTaskProcessPool;

    private BusinessMongoDao businessMongoDao;

    private PageDesignModelDao pageDesignModelDao;

    private SysAppBranchLogMongoDao sysAppBranchLogMongoDao;

    @Override
    public AddBusinessResDto businessObjectUpdate(UpdateBusinessReqDto params) {
        log.info("开始业务对象更新，请求参数: {}", JSON.toJSONString(params));
        AddBusinessResDto resultDto = new AddBusinessResDto();
        resultDto.setBusinessCode(params.getBusinessCode());
        String application = params.getApplication();
        String businessCode = params.getBusinessCode();
        if(StringUtils.isAnyBlank(application, businessCode)){
            throw new ValidateException("The individual application and businessCode ara all mandatory!");
        }

        Application app = applicationMongoDao.selectByCode(application);
        if(!Objects.isNull(app) && Boolean.TRUE.equals(app.getIndividual())){

            Boolean individualAll = app.getIndividualAll();
            CurThreadInfoUtils.setIndividualAll(individualAll);
            //备份
            String branch = CurThreadInfoUtils.getBranchKey();
            // The backup branch name is the current branch key with "_bak" appended, so "develop"
            // is backed up into "develop_bak" and "test" into "test_bak".
            String bakBranch = branch + "_bak";
            log.info("个案业务对象更新-开始备份-application:{}, businessCode:{}, 备份库的branch:{}", application, businessCode, bakBranch);
            try {
                // The backup must be written before the delete below. If a later step fails, the
                // previous copy still sits in the backup branch and businessObjectRollback can
                // restore it from there.
                businessObjectDataBak(businessCode, branch, bakBranch, application);
            } catch (Exception e) {
                log.error("个案业务对象更新-备份个案业务对象数据异常, application:{}, businessCode:{}, errors:{}", application, businessCode, Throwables.getStackTraceAsString(e));
                throw e;
            }

            //删除当前的业务对象
            try {
                BusinessDataDto businessObjectDataDto = businessObjectDataReplace.getAbstractBusinessDataOperate().doCollectOne(businessCode, application);
                if(Objects.nonNull(businessObjectDataDto)){
                    businessObjectDataReplace.getAbstractBusinessDataOperate().deleteBusinessData(businessObjectDataDto);
                }
            } catch (Exception e) {
                log.error("个案业务对象更新-删除个案业务对象数据异常, application:{}, businessCode:{}, errors:{}", application, businessCode, Throwables.getStackTraceAsString(e));
                throw e;
            }

            BusinessDataDto businessObjectDataDtoNew = null;
            Map<String,Object> paramMap = new HashMap<>();
            paramMap.put("targetApplication", application);
            paramMap.put("projectVersionInfoList", params.getProjects());

            //查询最新的业务对象，最新的来源分支的对象数据
            if("develop".equalsIgnoreCase(branch)){
                //查询标准应用的业务对象
                String sourceApplicationCode = app.getSourceApplicationCode();
                try {
                    String individualComeFromBranch = app.getIndividualComeFromBranch();
                    // For develop the new data is read from the standard side. The code switches
                    // to the standard database, then to the branch this individual app came from,
                    // and uses the source application code instead of the individual one.
                    businessObjectDataDtoNew = switchStandardDatabase(() ->
                            switchBranchDatabase(individualComeFromBranch, () ->
                            (BusinessObjectDataDto) businessObjectDataReplace.dealOneBusinessData(businessCode, sourceApplicationCode, paramMap)));
                } catch (Exception e) {
                    log.error("个案业务对象更新-从标准应用获取业务对象数据异常, application:{}, businessCode:{}, errors:{}", sourceApplicationCode, businessCode, Throwables.getStackTraceAsString(e));
                    throw e;
                }
            }
            else{
                //跨分支获取来源应用的业务对象，这里目前可能是test到develop应用的数据，也可能是master分支获取test分支的数据,或者bak分支获取来源分支的数据对象
                String sourceBranch = getSourceBranch(branch, application);
                try {
                    // Other branches read the same application code from the branch that
                    // getSourceBranch picks for the current branch.
                    businessObjectDataDtoNew = switchBranchDatabase(sourceBranch, () -> (BusinessObjectDataDto) businessObjectDataReplace.dealOneBusinessData(businessCode, application, paramMap));
                } catch (Exception e) {
                    log.error("个案业务对象更新-从来源分支获取业务对象数据异常, application:{}, businessCode:{}, errors:{}", application, businessCode, Throwables.getStackTraceAsString(e));
                    throw e;
                }
            }

            // If the source has nothing for this code, nothing is inserted. The object then stays
            // deleted, and the result carries only the business code.
            if(Objects.nonNull(businessObjectDataDtoNew)){
                try {
                    businessObjectDataReplace.getAbstractBusinessDataOperate().insertBusinessData(businessObjectDataDtoNew);
                } catch (Exception e) {
                    log.error("个案业务对象更新-在个案库插入新的业务对象数据异常, application:{}, businessCode:{}, errors:{}", application, businessCode, Throwables.getStackTraceAsString(e));
                    throw e;
                }
            }

            List<PageDesignModel> pageDesignModels = pageDesignModelDao.findByBusinessCode(businessCode);
            if (!CollectionUtils.isEmpty(pageDesignModels)) {
                // Only the first page design model is used. For example, code "B1" with model code
                // "m1" and service "s1" gives the MODEL path followed by "B1/m1/s1".
                PageDesignModel pageDesignModel = pageDesignModels.get(0);
                resultDto.setModelPath(BusinessDirEnum.MODEL.getPath() + businessCode + "/" + pageDesignModel.getCode() + "/" + pageDesignModel.getServiceCode());
            }
            return resultDto;
        }
        throw new ValidateException("No individual application!");
    }

    @Override
    public BusinessObjectRollBackRespDto businessObjectRollback(ApplicationBusinessDto params) {

        BusinessObjectRollBackRespDto respDto = new BusinessObjectRollBackRespDto();

        //定义一个线程安全的列表，列表里面放回退失败的信息
        List<BusinessObjectRollBackFailedInfo> failedInfos = Collections.synchronizedList(new LinkedList<>());

        String application = params.getApplication();
        List<String> businessCodes = params.getBusinessCodes();

        if(StringUtils.isBlank(application) || CollectionUtils.isEmpty(businessCodes)){
            throw new ValidateException("The individual application and businessCodes ara all mandatory!");
        }

        Application app = applicationMongoDao.selectByCode(application);
        if(!Objects.isNull(app) && Boolean.TRUE.equals(app.getIndividual())){

            String branch = CurThreadInfoUtils.getBranchKey();
            String bakBranch = branch + "_bak";

            // Business dir models are read from the backup branch. The sizes must match, so every
            // requested code needs a backup entry; otherwise nothing is rolled back and a
            // ValidateException is thrown.
            List<BusinessDirModel> businessDirModelList = switchBranchDatabase(bakBranch, () -> businessMongoDao.findByCodes(businessCodes));
            if(!CollectionUtils.isEmpty(businessDirModelList) && businessCodes.size() == businessDirModelList.size()) {

                //组装 businessCode  和 businessName的映射;
                Map<String, String> businessCodeNameMap = businessDirModelList.stream().collect(Collectors.toMap(k -> k.getBusinessCode(), v -> v.getBusinessName()));

                Boolean individualAll = app.getIndividualAll();
                CurThreadInfoUtils.setIndividualAll(individualAll);

                // The latch starts at one count per requested code. Each task counts down in its
                // finally block, so a failing rollback still releases await.
                CountDownLatch latch = new CountDownLatch(businessCodes.size());
                // Thread-local values and the security context are captured on the request thread.
                // Pool threads do not inherit them, yet businessObjectDataRollback and the
                // database switching read them.
                Boolean individualCase = CurThreadInfoUtils.getIndividualCase();
                String individualCaseAppCode = CurThreadInfoUtils.getIndividualCaseAppCode();
                String iamToken = CurThreadInfoUtils.getIamToken();
                SecurityContext context = SecurityContextHolder.getContext();
                for (String businessCode : businessCodes) {
                    try{
                        businessTaskProcessPool.execute(() -> {
                            try {
                                CurThreadInfoUtils.setBranchKey(branch);
                                CurThreadInfoUtils.setIndividualCase(individualCase);
                                CurThreadInfoUtils.setIndividualAll(individualAll);
                                CurThreadInfoUtils.setIndividualCaseAppCode(individualCaseAppCode);
                                CurThreadInfoUtils.setIamToken(iamToken);
                                SecurityContextHolder.setContext(context);
                                // The branch key set just above decides which database the delete
                                // and insert hit, and which "_bak" branch is read.
                                businessObjectDataRollback(application, businessCode, businessCodeNameMap.get(businessCode), failedInfos);
                            }
                            finally {
                                // Every value set at the start of the task is removed here, so a
                                // reused pool thread does not carry this request's branch, token
                                // or context into its next task.
                                latch.countDown();
                                CurThreadInfoUtils.removeBranchKey();
                                CurThreadInfoUtils.removeIndividualCase();
                                CurThreadInfoUtils.removeIndividualAll();
                                CurThreadInfoUtils.removeIndividualCaseAppCode();
                                CurThreadInfoUtils.removeIamToken();
                                SecurityContextHolder.clearContext();
                            }
                        });
                    }
                    catch (Exception e){
                        log.error("Business object rollback call businessTaskProcessPool.execute errors:{}", Throwables.getStackTraceAsString(e));
                    }
                }
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, and the response is still built from
                    // whatever failures were recorded so far.
                    Thread.currentThread().interrupt();
                    log.error("Business object rollback call CountDownLatch.await errors:{}", Throwables.getStackTraceAsString(e));
                }

                List<String> failedBusinessCodes = new ArrayList<>();
                if(!CollectionUtils.isEmpty(failedInfos)){
                    respDto.setFailedReasons(failedInfos);
                    failedBusinessCodes = failedInfos.stream().map(BusinessObjectRollBackFailedInfo::getBusinessCode).collect(Collectors.toList());
                    String failedInfo = JSON.toJSONString(failedInfos);
                    log.error("Business object roll back failed, failed infos:{}", failedInfo);
                }
                //移除失败的businessCode，得到成功的 businessCode 列表
                businessCodes.removeAll(failedBusinessCodes);

                //获取业务对象路径
                if(!CollectionUtils.isEmpty(businessCodes)){
                    List<PageDesignModel> pageDesignModels = pageDesignModelDao.findByBusinessCodes(businessCodes);
                    if (!CollectionUtils.isEmpty(pageDesignModels)) {
                        respDto.setModelPaths(pageDesignModels.stream().map(m -> {
                            AddBusinessResDto dto = new AddBusinessResDto();
                            dto.setBusinessCode(m.getRelateBusinessCode());
                            dto.setModelPath(BusinessDirEnum.MODEL.getPath() + m.getRelateBusinessCode() + "/" + m.getCode() + "/" + m.getServiceCode());
                            return dto;
                        }).collect(Collectors.toList()));
                    }
                }
                return respDto;
            }
            throw new ValidateException("存在不能回退的业务对象!");
        }
        throw new ValidateException("No individual application!");
    }

    /**
     * The target copy is deleted first, so the target ends up holding exactly the source's current
     * copy. If the source has none, the target ends up empty for this code.
     */
    private void businessObjectDataBak(String businessCode, String sourceBranch, String targetBranch, String application){

        //删除目标库的该业务对象
        switchBranchDatabase(targetBranch, () -> {
            BusinessDataDto bakBusinessObjectDataDto = businessObjectDataReplace.getAbstractBusinessDataOperate().doCollectOne(businessCode, application);
            if(Objects.nonNull(bakBusinessObjectDataDto)){
                businessObjectDataReplace.getAbstractBusinessDataOperate().deleteBusinessData(bakBusinessObjectDataDto);
            }
        });

        //查询源库该业务对象
        BusinessDataDto businessObjectDataDto = switchBranchDatabase(sourceBranch, () -> businessObjectDataReplace.getAbstractBusinessDataOperate().doCollectOne(businessCode, application));

        //将该数据插入目标库
        if(Objects.nonNull(businessObjectDataDto)){
            switchBranchDatabase(targetBranch, () -> {
                businessObjectDataReplace.getAbstractBusinessDataOperate().insertBusinessData(businessObjectDataDto);
            });
        }
    }

    /**
     * The steps are: delete the current copy, read the backup, then insert the backup. The first
     * step that throws records its reason and stops the rest, so each code gets at most one
     * failure entry.
     */
    private void businessObjectDataRollback(String application, String businessCode, String businessName, List<BusinessObjectRollBackFailedInfo> failedInfos){

        String branch = CurThreadInfoUtils.getBranchKey();
        String bakBranch = branch + "_bak";

        log.info("个案业务对象回退开始, application:{}, businessCode:{}, 备份库的branch:{}", application, businessCode, bakBranch);
        try {
            // This runs on whatever branch the thread-local branch key selects, which is the
            // request's branch copied in by the pool task.
            BusinessDataDto businessObjectDataDto = businessObjectDataReplace.getAbstractBusinessDataOperate().doCollectOne(businessCode, application);
            if(null != businessObjectDataDto){
                businessObjectDataReplace.getAbstractBusinessDataOperate().deleteBusinessData(businessObjectDataDto);
            }
        } catch (Exception e) {
            log.error("个案业务对象回退-application:{}, businessCode:{}, 删除个案业务对象数据异常, errors:{}", application, businessCode, Throwables.getStackTraceAsString(e));
            failedInfos.add(BusinessObjectRollBackFailedInfo.builder()
                    .businessCode(businessCode)
                    .businessName(businessName)
                    .failedReason("删除个案业务对象数据异常")
                    .build());
            return;
        }

        //查询备份的业务对象数据
        BusinessDataDto bakBusinessObjectDataDto = null;
        try {
            bakBusinessObjectDataDto = switchBranchDatabase(bakBranch,() -> businessObjectDataReplace.getAbstractBusinessDataOperate().doCollectOne(businessCode, application));
        } catch (Exception e) {
            log.error("个案业务对象回退-查询备份业务对象数据异常, application:{}, businessCode:{}, errors:{}", application, businessCode, Throwables.getStackTraceAsString(e));
            failedInfos.add(BusinessObjectRollBackFailedInfo.builder()
                    .businessCode(businessCode)
                    .businessName(businessName)
                    .failedReason("查询个案备份业务对象数据异常")
                    .build());
            return;
        }

        try {
            // If no backup data exists, the object stays deleted and no failure is recorded.
            if(Objects.nonNull(bakBusinessObjectDataDto)){
                businessObjectDataReplace.getAbstractBusinessDataOperate().insertBusinessData(bakBusinessObjectDataDto);
            }
        } catch (Exception e) {
            log.error("个案业务对象回退-将备份的业务对象数据插入个案库异常, application:{}, businessCode:{}, errors:{}", application, businessCode, Throwables.getStackTraceAsString(e));
            failedInfos.add(BusinessObjectRollBackFailedInfo.builder()
                    .businessCode(businessCode)
                    .businessName(businessName)
                    .failedReason("拷贝个案备份业务对象数据异常")
                    .build());
        }
    }

    @Override
    public List<BusinessInfoDto> geIndividualCaseAppBakBusinessInfo(String application, String businessCode) {
        List<BusinessInfoDto> businessInfoDtos = null;

        String branch = CurThreadInfoUtils.getBranchKey();
        String bakBranch = branch + "_bak";

        // This returns the same info as the current branch would, but read from the "_bak" branch.
        businessInfoDtos = switchBranchDatabase(bakBranch,() -> {
            return geIndividualCaseAppBusinessInfo(application, businessCode);
        });
        return businessInfoDtos;
    }

    @Override
    public List<BusinessInfoDto> getIndividualCaseAppSourceBusinessInfo(String application, String businessCode) {
        List<BusinessInfoDto> businessInfoDtos = null;

        String branch = CurThreadInfoUtils.getBranchKey();
        // On develop the source is the standard application. Any other branch reads the branch
        // chosen by getSourceBranch.
        if("develop".equalsIgnoreCase(branch)){
            //如果是 develop 分支，直接获取标准应用的业务对象
            businessInfoDtos = getStandardAppBusinessInfo(application, businessCode);
        }
        else{
            //如果不是 develop 分支，则获取个案源应用的业务对象
            String sourceBranch = getSourceBranch(branch, application);
            businessInfoDtos = switchBranchDatabase(sourceBranch,() -> {
                return geIndividualCaseAppBusinessInfo(application, businessCode);
            });
        }
        return businessInfoDtos;
    }

    private String getSourceBranch(String branch, String application) {
        String sourceBranch = null;
        // The mapping is test→develop and master→test. "bak" maps to the source branch of the
        // latest successful branch log for the application, or develop if there is none or it is
        // blank. Anything else, including "develop_bak", maps to develop. A null branch makes the
        // switch throw NullPointerException.
        switch (branch){
            case "test": sourceBranch = "develop"; break;
            case "master": sourceBranch = "test"; break;
            case "bak": SysAppBranchLog sysAppBranchLog = sysAppBranchLogMongoDao.findLatestSuccessOneByApplication(application);
                sourceBranch = (Objects.isNull(sysAppBranchLog) || StringUtils.isBlank(sysAppBranchLog.getSourceBranch())) ? "develop" : sysAppBranchLog.getSourceBranch();
                break;
            default: sourceBranch = "develop"; break;
        }
        return sourceBranch;
    }

}
