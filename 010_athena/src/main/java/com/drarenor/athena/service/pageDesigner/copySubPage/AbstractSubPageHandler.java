package com.drarenor.athena.service.pageDesigner.copySubPage;

import com.drarenor.athena.domain.pagedesign.SubPage;
import com.drarenor.athena.service.pageDesigner.SubPageService;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Sub pages of one kind of parent page (T): the kind is the comeFrom the sub pages are stored with.
 */
public abstract class AbstractSubPageHandler<T> {

    @Autowired
    protected SubPageService subPageService;

    protected abstract String comeFrom();

    /**
     * The application the copies of the sub pages belong to.
     */
    protected abstract String application(T parent);

    public List<SubPage> querySubpageList(String parentPageCode) {
        return subPageService.queryByParentCode(parentPageCode, comeFrom());
    }

    public void deleteSubpageByParentCode(String parentPageCode) {
        subPageService.deleteByParentCode(parentPageCode, comeFrom(), null);
    }

    /**
     * Copies the sub pages of one parent page to a new parent page; the copies keep their own codes.
     */
    public void copySubPage(String sourceParentPageCode, T targetParent, String targetParentPageCode) {
        for (SubPage subPage : querySubpageList(sourceParentPageCode)) {
            subPage.setParentPageCode(targetParentPageCode);
            subPage.setApplication(application(targetParent));
            subPageService.insertSubpage(subPage);
        }
    }
}
