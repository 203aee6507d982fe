/*
 * Checks a DTD selection. Every task code must load from Mongo, and every data state in each
 * task's from and to lists must be among the chosen state codes. The first failure throws a
 * BusinessException and stops the check.
 */
package com.drarenor.athena.service.dtd.impl;

import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dao.mongodao.task.TaskMongoDao;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.service.dtd.DTDService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DTDServiceImpl implements DTDService {

    @Autowired
    private TaskMongoDao taskMongoDao;

    @Override
    public void completeDTDValidate(List<String> taskCodes, List<String> dataStateCodes) {
        if (taskCodes == null || taskCodes.isEmpty()) {
            throw new BusinessException("任务不能为空");
        }
        // A null state list counts as empty, so any task that reads or writes a state fails.
        List<String> stateCodes = dataStateCodes == null ? new ArrayList<>() : dataStateCodes;
        for (String taskCode : taskCodes) {
            Task task = taskMongoDao.selectByCode(taskCode);
            if (task == null) {
                throw new BusinessException("任务不存在：" + taskCode);
            }
            // Example: task T with from [S1], to [S2] and chosen states [S1] fails on S2.
            List<String> used = new ArrayList<>();
            if (task.getFrom() != null) {
                used.addAll(task.getFrom());
            }
            if (task.getTo() != null) {
                used.addAll(task.getTo());
            }
            for (String stateCode : used) {
                if (!stateCodes.contains(stateCode)) {
                    throw new BusinessException("任务" + taskCode + "的数据状态" + stateCode + "未选择");
                }
            }
        }
    }
}
