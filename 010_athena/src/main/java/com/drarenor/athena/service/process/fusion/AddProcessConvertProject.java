package com.drarenor.athena.service.process.fusion;

import com.drarenor.athena.dao.mongodao.task.ProjectMongoDao;
import com.drarenor.athena.dto.fusion.AddProcessAndProjectDto;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.utils.user.UserHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The project of a saved process: created on the first save, brought up to date on later ones. Code and process id
 * are the process id; name, description, translations, tenant, organisation and version follow the process.
 */
@Component
public class AddProcessConvertProject extends AbstractProcessConvertProject {

    @Autowired
    private ProjectMongoDao projectMongoDao;

    @Override
    public void doProcessConvertProject(AddProcessAndProjectDto dto) {
        Project project = projectMongoDao.findByProjectId(dto.getProjectCode());
        if (project == null) {
            project = new Project();
            project.setCode(dto.getProjectCode());
            UserHelper.fillCreateInfo(project);
        }
        project.setProcessId(dto.getProcessId());
        project.setApplication(dto.getApplication());
        project.setTenantId(dto.getTenantId());
        project.setName(dto.getProjectName());
        project.setDescription(dto.getProjectDescription());
        project.setLang(dto.getProjectLang());
        project.setEocInfo(dto.getEocInfo());
        project.setAdpStatus(dto.getAdpStatus());
        project.setAdpVersion(dto.getAdpVersion());
        UserHelper.fillEditInfo(project);
        projectMongoDao.save(project);
    }

    @Override
    public void deleteProject(String projectCode) {
        projectMongoDao.deleteByProjectCode(projectCode);
    }
}
