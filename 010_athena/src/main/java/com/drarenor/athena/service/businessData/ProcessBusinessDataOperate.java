/*
 * Reads and writes a process together with the records that hang on its processId, so that it is
 * handled as one unit. collectRelated fills the DTO by querying each related kind within the given
 * application. writeRelated and deleteRelated then walk the same parts. Page views go through the
 * page-view operate rather than being written directly. deleteAllHistoryData also clears the saved
 * ProcessHistory versions.
 */
package com.drarenor.athena.service.businessData;

import com.drarenor.athena.domain.event.EventSubscribe;
import com.drarenor.athena.dto.businessData.PageViewBusinessDataDto;
import com.drarenor.athena.dto.businessData.ProcessDataBusinessDataDto;
import com.drarenor.athena.mongodb.domain.extendField.ExtendField;
import com.drarenor.athena.mongodb.domain.process.Process;
import com.drarenor.athena.mongodb.domain.process.ProcessHistory;
import com.drarenor.athena.mongodb.domain.process.WaitNodeSimpleInfo;
import com.drarenor.athena.mongodb.domain.task.PageView;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

/**
 * A process (flow), keyed by processId, with its extend fields (primaryKey = processId), its event
 * subscription, its page views and its wait nodes.
 */
@Component
public class ProcessBusinessDataOperate extends MongoBusinessDataOperate<ProcessDataBusinessDataDto, Process> {

    /**
     * Injected lazily: Spring sets a proxy here and resolves the page-view bean only on first use.
     */
    @Lazy
    @Autowired
    private PageViewBusinessDataOperate pageViewBusinessDataOperate;

    /**
     * A process is keyed by processId, not code, so findByCode on this bean expects a processId.
     */
    public ProcessBusinessDataOperate() {
        super(Process.class, "processId", "application", true, ProcessDataBusinessDataDto::new,
                ProcessDataBusinessDataDto::getProcess, ProcessDataBusinessDataDto::setProcess);
    }

    @Override
    protected void collectRelated(ProcessDataBusinessDataDto businessData, Process entity, String application) {
        // Extend fields point at the process through primaryKey rather than processId, so they
        // need their own query here instead of findRelated.
        String processId = entity.getProcessId();
        Criteria extendCriteria = Criteria.where("primaryKey").is(processId);
        // With a null application, no application filter is added, so extend fields for this
        // processId are gathered from every application.
        if (application != null) {
            extendCriteria.and("application").is(application);
        }
        businessData.setExtendFields(repository().find(new Query(extendCriteria), ExtendField.class));
        List<EventSubscribe> eventSubscribes = findRelated(EventSubscribe.class, "processId", processId, application);
        // Only the first subscription is kept. When there is none the DTO holds null, which makes
        // writeRelated and deleteRelated skip it.
        businessData.setEventSubscribe(eventSubscribes.isEmpty() ? null : eventSubscribes.get(0));
        // Each page view is wrapped in a DTO that holds only its PageView, so that writeRelated
        // can hand it to the page-view operate.
        businessData.setPageViewBusinessDataDtoList(findRelated(PageView.class, "processId", processId, application).stream()
                .map(pageView -> {
                    PageViewBusinessDataDto pageViewBusinessData = new PageViewBusinessDataDto();
                    pageViewBusinessData.setPageView(pageView);
                    return pageViewBusinessData;
                }).collect(Collectors.toList()));
        businessData.setWaitNodeSimpleInfos(findRelated(WaitNodeSimpleInfo.class, "processId", processId, application));
    }

    @Override
    protected void writeRelated(ProcessDataBusinessDataDto businessData, boolean insert) {
        Process process = businessData.getProcess();
        // Related records are written under the process's own application, not under the one they
        // were read with.
        String application = process.getApplication();
        writeRelated(ExtendField.class, "primaryKey", process.getProcessId(), application, businessData.getExtendFields(), insert);
        if (businessData.getEventSubscribe() != null) {
            writeRelated(EventSubscribe.class, "processId", process.getProcessId(), application, List.of(businessData.getEventSubscribe()), insert);
        }
        writeRelated(WaitNodeSimpleInfo.class, "processId", process.getProcessId(), application, businessData.getWaitNodeSimpleInfos(), insert);
        // Each page view goes through the page-view operate's write, so that operate's own
        // handling applies to it.
        if (businessData.getPageViewBusinessDataDtoList() != null) {
            businessData.getPageViewBusinessDataDtoList().forEach(p -> write(pageViewBusinessDataOperate, p, insert));
        }
    }

    @Override
    protected void deleteRelated(ProcessDataBusinessDataDto businessData) {
        // Only the records the DTO holds are deleted. Related rows that were never collected into
        // it stay in place.
        deleteAll(businessData.getExtendFields());
        if (businessData.getEventSubscribe() != null) {
            deleteAll(List.of(businessData.getEventSubscribe()));
        }
        deleteAll(businessData.getWaitNodeSimpleInfos());
        if (businessData.getPageViewBusinessDataDtoList() != null) {
            businessData.getPageViewBusinessDataDtoList().forEach(pageViewBusinessDataOperate::deleteBusinessData);
        }
    }

    /**
     * Also removes every history version of the process.
     */
    @Override
    public void deleteAllHistoryData(ProcessDataBusinessDataDto businessDataDto) {
        // The current data goes first, then every history version with the same processId. A null
        // application widens that delete to all applications.
        deleteBusinessData(businessDataDto);
        if (businessDataDto != null && businessDataDto.getProcess() != null) {
            Criteria historyCriteria = Criteria.where("processId").is(businessDataDto.getProcess().getProcessId());
            if (businessDataDto.getProcess().getApplication() != null) {
                historyCriteria.and("application").is(businessDataDto.getProcess().getApplication());
            }
            repository().delete(new Query(historyCriteria), ProcessHistory.class);
        }
    }
}
