/*
 * Logs OSS SDK progress events for the request it was built around, using a supplied logger or
 * this class's own. For an InitiateMultipartUploadRequest every event is logged. For an
 * UploadPartRequest only part start and completion events are logged, prefixed with the upload id
 * and part number. Other request types and events produce no output.
 */
package com.alibaba.arms.apm.jvmdump.oss;

import com.aliyun.oss.event.ProgressEvent;
import com.aliyun.oss.event.ProgressListener;
import com.aliyun.oss.model.GenericRequest;
import com.aliyun.oss.model.InitiateMultipartUploadRequest;
import com.aliyun.oss.model.UploadPartRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericRequestProgressListener<Request extends GenericRequest> implements ProgressListener {

    private static final Logger log = LoggerFactory.getLogger(GenericRequestProgressListener.class);

    private Request request;
    private Logger logger;

    public GenericRequestProgressListener(Request request, Logger logger) {
        this.request = request;
        this.logger = logger;
    }

    /**
     * Without a supplied logger, messages go to this class's own logger.
     */
    public GenericRequestProgressListener(Request request) {
        this.request = request;
        this.logger = log;
    }


    @Override
    public void progressChanged(ProgressEvent progressEvent) {
        if (request instanceof  InitiateMultipartUploadRequest ) {
            InitiateMultipartUploadRequest initiateMultipartUploadRequest = (InitiateMultipartUploadRequest) request;
            logger.info(progressEvent.toString());
        }
        if (request instanceof UploadPartRequest) {
            UploadPartRequest uploadPartRequest = (UploadPartRequest) request;
            switch (progressEvent.getEventType()) {
                case TRANSFER_PART_STARTED_EVENT:
                case TRANSFER_PART_COMPLETED_EVENT:
                    // The message joins the upload id, the part number and the event's text with
                    // colons.
                    logger.info(uploadPartRequest.getUploadId() + ":" + uploadPartRequest.getPartNumber() + ":" + progressEvent.toString());
                    break;
                case TRANSFER_PART_FAILED_EVENT:
                    break;
                default:
                    break;
            }
        }
    }
}
