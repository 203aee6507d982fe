/*
 * Tracks one part's upload status from SDK progress events and logs the overall progress of the
 * multipart upload. Each listener holds its own part's context plus the collection of all part
 * contexts. After every start, completion or failure event it updates its part's status and counts
 * the parts that ended successfully across the whole upload. Other event types change nothing and
 * are not logged.
 */
package com.alibaba.arms.apm.jvmdump.oss;

import com.aliyun.oss.event.ProgressEvent;
import com.aliyun.oss.event.ProgressListener;

import java.io.File;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadPartRequestProgressListener implements ProgressListener {

    private static final Logger log = LoggerFactory.getLogger(UploadPartRequestProgressListener.class);

    private String uploadId;
    private File file;
    private UploadPartRequestContext uploadPartRequestContext;
    private Collection<UploadPartRequestContext> uploadPartRequestContextCollection;

    public UploadPartRequestProgressListener(String uploadId, File file, UploadPartRequestContext uploadPartRequestContext, Collection<UploadPartRequestContext> uploadPartRequestContextCollection) {
        this.uploadId = uploadId;
        this.file = file;
        this.uploadPartRequestContext = uploadPartRequestContext;
        this.uploadPartRequestContextCollection = uploadPartRequestContextCollection;
    }

    @Override
    public void progressChanged(ProgressEvent progressEvent) {
        switch (progressEvent.getEventType()) {
            case TRANSFER_PART_STARTED_EVENT:
                uploadPartRequestContext.setStatus(UploadPartRequestContext.UploadPartStatus.START);
                break;
            case TRANSFER_PART_COMPLETED_EVENT:
                uploadPartRequestContext.setStatus(UploadPartRequestContext.UploadPartStatus.END_SUCCESS);
                break;
            case TRANSFER_PART_FAILED_EVENT:
                uploadPartRequestContext.setStatus(UploadPartRequestContext.UploadPartStatus.END_FAIL);
                break;
            default:
                return;
        }
        // Example: with 3 parts, when part 2 completes after part 1 the line reads
        // "id:[2/3]:[2(END_SUCCESS)]", where id is the upload id.
        log.info(uploadId + ":[" + count() + "/" + uploadPartRequestContextCollection.size() + "]" + ":[" + uploadPartRequestContext.getUploadPartRequest().getPartNumber() + "(" + uploadPartRequestContext.getStatus() + ")]");
    }


    /**
     * Scans every context on each event, so the cost grows with the number of parts; failed and
     * in-progress parts are not counted.
     */
    private int count() {
        int result = 0;
        for (UploadPartRequestContext context : uploadPartRequestContextCollection) {
            if (context.getStatus() == UploadPartRequestContext.UploadPartStatus.END_SUCCESS) {
                result++;
            }
        }
        return result;
    }
}
