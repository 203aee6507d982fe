/*
 * Pairs one part's upload request with a status that starts at INIT and is moved through START to
 * END_SUCCESS or END_FAIL by the part's progress listener as the SDK reports events.
 * withProgressListener attaches a listener straight to the wrapped request. toString renders part
 * number and status, for example "[3][START]".
 */
package com.alibaba.arms.apm.jvmdump.oss;

import com.aliyun.oss.event.ProgressListener;
import com.aliyun.oss.model.UploadPartRequest;

public class UploadPartRequestContext {

    public static enum UploadPartStatus {
        INIT,//初始化
        START,//开始上传
        END_SUCCESS,//结束，且成功
        END_FAIL;//结束，但是失败

    }


    private UploadPartRequest uploadPartRequest;
    /**
     * Written from upload threads by the listener and read when counting finished parts.
     */
    private UploadPartStatus status;
    public UploadPartRequestContext(UploadPartRequest uploadPartRequest){
        this.uploadPartRequest = uploadPartRequest;
        this.status = UploadPartStatus.INIT;
    }

    public void withProgressListener(ProgressListener listener){
        uploadPartRequest.withProgressListener(listener);
    }

    public void setStatus(UploadPartStatus status) {
        this.status = status;
    }

    public void setUploadPartRequest(UploadPartRequest uploadPartRequest) {
        this.uploadPartRequest = uploadPartRequest;
    }

    public UploadPartStatus getStatus() {
        return status;
    }

    public UploadPartRequest getUploadPartRequest() {
        return uploadPartRequest;
    }

    @Override
    public String toString() {
       StringBuilder sb = new StringBuilder();
        sb.append("["+uploadPartRequest.getPartNumber()+"]");
        sb.append("["+status+"]");
       return sb.toString();
    }
}
