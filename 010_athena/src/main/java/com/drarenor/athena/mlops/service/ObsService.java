/*
 * Stores, fetches, deletes and signs objects in a single OBS bucket through one static client, and
 * builds the object keys that callers pass back in. The path builders produce keys and the
 * transfer methods take them, so they are usually called in that order. Any SDK failure is logged
 * and rethrown as a BusinessException, except when a silent delete swallows it.
 */
package com.drarenor.athena.mlops.service;

import cn.hutool.core.util.IdUtil;

import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.mlops.common.util.CommonUtil;
import com.obs.services.ObsClient;
import com.obs.services.exception.ObsException;
import com.obs.services.model.HttpMethodEnum;
import com.obs.services.model.ObsObject;
import com.obs.services.model.PutObjectRequest;
import com.obs.services.model.TemporarySignatureRequest;
import com.obs.services.model.TemporarySignatureResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ObsService {
    /**
     * The client is built once when the class loads and is shared by every instance and every
     * call.
     */
    private static final ObsClient OBS_CLIENT = new ObsClient(
            "YOUR_ACCESS_KEY",
            "YOUR_SECRET_KEY",
            "https://obs.cn-east-3.myhuaweicloud.com"
    );
    private static final String BUCKET_NAME = "aiops-dataset-model";
    private final String DATASET_PREFIX = "dataset";
    private final String MODEL_PREFIX = "model";
    private final String DATA_TEMP_PREFIX = "dataProcess";

    /**
     * The caller owns the stream and its position; whatever remains in it becomes the object body
     * under filePath.
     */
    public void upload(String filePath, InputStream inputStream) {
        try {
            PutObjectRequest request = new PutObjectRequest();
            request.setBucketName(BUCKET_NAME);
            request.setObjectKey(filePath);
            request.setInput(inputStream);
            OBS_CLIENT.putObject(request);
            log.info("obs upload success!");
        } catch (ObsException e) {
            log.error("obs upload error: {}", e.getErrorMessage());
            throw new BusinessException("OBS文件上传出现异常！");
        }
    }

    /**
     * The request sets no input, so this writes a zero-byte object, replacing any object already
     * stored under that key.
     */
    public void create(String filePath) {
        try {
            PutObjectRequest request = new PutObjectRequest();
            request.setBucketName(BUCKET_NAME);
            request.setObjectKey(filePath);
            //空白文件
            OBS_CLIENT.putObject(request);
            log.info("obs upload success!");
        } catch (ObsException e) {
            log.error("obs upload error: {}", e.getErrorMessage());
            throw new BusinessException("OBS文件上传出现异常！");
        }
    }

    /**
     * Copies the body in 1024-byte chunks into memory, so the whole object must fit in the heap.
     * Any failure during get or read, IOException included, becomes a BusinessException; only an
     * error while closing escapes as IOException.
     */
    public byte[] download(String filePath) throws IOException {
        ByteArrayOutputStream bos = null;
        InputStream input = null;
        try {
            ObsObject obsObject = OBS_CLIENT.getObject(BUCKET_NAME, filePath);
            input = obsObject.getObjectContent();
            byte[] b = new byte[1024];
            bos = new ByteArrayOutputStream();
            int len;
            while ((len = input.read(b)) != -1) {
                bos.write(b, 0, len);
            }
            return bos.toByteArray();
        } catch (Exception e) {
            log.error("obs download failed! msg: {}", e.getMessage());
            throw new BusinessException("文件下载失败！");
        } finally {
            if (bos != null) {
                bos.close();
            }
            if (input != null) {
                input.close();
            }
        }
    }

    public String share(String filePath) {
        // 3650 days times 86400 gives 315,360,000 seconds of validity.
        return share(filePath, Duration.ofDays(3650).getSeconds());
    }

    /**
     * The signed URL only allows a GET of this one key.
     */
    public String share(String filePath, Long expireSeconds) {
        try {
            TemporarySignatureRequest request = new TemporarySignatureRequest(HttpMethodEnum.GET,
                    BUCKET_NAME, filePath, null, expireSeconds);
            TemporarySignatureResponse response = OBS_CLIENT.createTemporarySignature(request);
            return response.getSignedUrl();
        } catch (ObsException e) {
            log.error("obs share error: {}, bucket_name: {}, object_key: {}", e.getErrorMessage(), BUCKET_NAME, filePath);
            throw new BusinessException("OBS文件分享出现异常！");
        }
    }

    public void delete(String filePath) {
        // Defaults to silent, so a failed delete is logged and not thrown.
        delete(filePath, true);
    }

    public void delete(String filePath, Boolean silence) {
        try {
            OBS_CLIENT.deleteObject(BUCKET_NAME, filePath);
        } catch (ObsException e) {
            // When not silent, the exception is thrown before the log line runs, so that failure
            // is not logged here.
            if (!silence) {
                throw new BusinessException("OBS文件删除出现异常！");
            }
            log.error("obs delete error: {}, bucket_name: {}, object_key: {}", e.getErrorMessage(), BUCKET_NAME, filePath);
        }
    }


    /**
     * Each call adds a new 32-character UUID segment, so uploading the same file name twice yields
     * two separate keys, for example dataset/t1/s1/<env>/<uuid>/a.csv.
     */
    public String generateDatasetPath(String tenantId, String fileName, String sceneId) {
        return String.join("/", DATASET_PREFIX, tenantId, sceneId, CommonUtil.getEnvType(), IdUtil.fastSimpleUUID(), fileName);
    }

    /**
     * With no random segment, the same tenant, scene, version, environment and name always give
     * the same key, so a new upload overwrites, for example model/t1/s1/v2/<env>/m.pkl.
     */
    public String generateModelPath(String tenantId, String fileName, String sceneId, String verison) {
        return String.join("/", MODEL_PREFIX, tenantId, sceneId, verison, CommonUtil.getEnvType(), fileName);
    }

    public String generateTempDataPath(String tenantId, String fileName,String operate) {
        // A null argument is written into the key as the text "null", since String.join renders
        // null that way.
        return String.join("/", DATA_TEMP_PREFIX,"dataAccess", tenantId, CommonUtil.getEnvType(),operate,IdUtil.fastSimpleUUID(), fileName);
    }
}
