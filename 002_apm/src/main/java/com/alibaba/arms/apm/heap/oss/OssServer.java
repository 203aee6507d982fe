/*
 * Wraps one object-store client bound to one bucket. One of the start overloads must run before
 * any transfer call, since every transfer uses the client and bucket that start sets. The
 * file-based overload also remembers the key file, so stop can delete it, while stopNoCleanKey
 * only shuts the client down.
 */
package com.alibaba.arms.apm.heap.oss;

import com.alibaba.arms.apm.heap.utils.SimpleLogger;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.GetObjectRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Object-store access of the heap flows: one client on one bucket. The key file read by start(String) is a
 * properties file with endpoint, accessKeyId, accessKeySecret, bucket and, for temporary keys, token.
 */
public class OssServer {
    private OSS client;
    private String bucket;
    private String keyFile;

    public void start(String keyFilePath) throws IOException {
        Properties key = new Properties();
        try (InputStream in = new FileInputStream(keyFilePath)) {
            key.load(in);
        }
        // Set only after the file has loaded, so an unreadable key file throws before this point
        // and leaves stop with nothing to delete.
        keyFile = keyFilePath;
        start(key.getProperty("endpoint"), key.getProperty("accessKeyId"), key.getProperty("accessKeySecret"),
                key.getProperty("bucket"), key.getProperty("token"));
    }

    public void start(String endpoint, String accessKeyId, String secret, String bucket, String token) {
        this.bucket = bucket;
        // A null or empty token picks a client on long-term keys; any other value builds a
        // temporary-credential client with it as the security token.
        client = token == null || token.isEmpty() ? new OSSClientBuilder().build(endpoint, accessKeyId, secret)
                : new OSSClientBuilder().build(endpoint, accessKeyId, secret, token);
    }

    public void fileUpload(String key, String localPath) {
        client.putObject(bucket, key, new File(localPath));
    }

    public void putObject(String key, InputStream in) {
        client.putObject(bucket, key, in);
    }

    public boolean isExsitFile(String key) {
        return client.doesObjectExist(bucket, key);
    }

    public boolean fileDownload(String key, String localPath) {
        try {
            client.getObject(new GetObjectRequest(bucket, key), new File(localPath));
            return true;
        } catch (OSSException e) {
            // Only OSSException is turned into a logged false; any other exception still
            // propagates to the caller.
            SimpleLogger.writeLog("fail download " + key, e);
            return false;
        }
    }

    /** Shuts the client down and deletes the key file it was started from. */
    public void stop() {
        stopNoCleanKey();
        if (keyFile != null) {
            new File(keyFile).delete();
        }
    }

    public void stopNoCleanKey() {
        if (client != null) {
            client.shutdown();
        }
    }
}
