/*
 * Pairs one project view with a list of tenant-level project views, and turns Project lists into
 * view objects.
 */
package com.drarenor.athena.dto.fusion;

import com.drarenor.athena.domain.user.OperationUnit;
import com.drarenor.athena.mongodb.domain.task.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Data;

import org.springframework.beans.BeanUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Data
public class TenantProjectRestDto {

    private QueryProjectListVo projectVo;
    /**
     * Defaults to an immutable empty list, so replace it through the setter instead of adding to
     * it.
     */
    private List<QueryProjectListVo> tenantProjectList = Collections.emptyList();


    /**
     * Returns a new list that is never null: null or empty input gives an empty list, otherwise
     * one vo per project in input order.
     */
    public static List<QueryProjectListVo> convertToVo(List<Project> projects){

        List<QueryProjectListVo> vos = new ArrayList<>();
        if (!CollectionUtils.isEmpty(projects)) {


            projects.stream().forEach(project -> {
                QueryProjectListVo vo = new QueryProjectListVo();
                BeanUtils.copyProperties(project, vo);
                // A null eocInfo is skipped. Otherwise a fresh OperationUnit is filled by
                // name-matched copying and replaces what the first copy set.
                if (!ObjectUtils.isEmpty(project.getEocInfo())) {
                    OperationUnit operationUnit = new OperationUnit();
                    BeanUtils.copyProperties(project.getEocInfo(),operationUnit);
                    vo.setEocInfo(operationUnit);
                }
                vos.add(vo);

            });
        }

        return vos;
    }
}
