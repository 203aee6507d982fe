/*
 * Wraps hutool HTTP calls to the document centre. Each public method builds a URL through url(),
 * attaches headers() or caller headers, and passes the request to send(). send() turns any non-2xx
 * status into a BusinessException carrying the status and body. Uploads and covers return the id
 * field of the JSON reply, share returns its url field, and downloads buffer the whole body in
 * memory.
 */
package com.drarenor.athena.service.dmc;

import cn.hutool.core.io.FileUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.config.DMCConfig;
import com.drarenor.athena.domain.dmc.DMCTokenBean;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.stereotype.Service;

/**
 * Files kept in the document centre (DMC): {dmc.url}/api/dmc/v2/file/{bucket}/{upload|download|cover|delete|share}.
 * Calls carry the caller's IAM token (else the dmc account's) and the app token.
 */
@Service
public class DmcService {

    @Autowired
    private DMCConfig dmcConfig;
    @Autowired
    private DMCTokenBean dmcTokenBean;

    public String uploadFile2Dmc(File file) {
        return upload(FileUtil.getName(file), FileUtil.readBytes(file), null);
    }

    public String uploadFile2Dmc(File file, Date expireDate) {
        return upload(FileUtil.getName(file), FileUtil.readBytes(file), expireDate);
    }

    public String uploadFile2Dmc(String fileName, byte[] bytes) {
        return upload(fileName, bytes, null);
    }

    /**
     * The file is read fully into memory and posted as the raw body. Its name is URL-encoded as
     * UTF-8, so a b.txt goes out as a+b.txt.
     */
    public String coverFile(File file, String fileId) {
        return JSON.parseObject(send(request("cover/" + fileId + "?name=" + URLEncoder.encode(FileUtil.getName(file), StandardCharsets.UTF_8))
                .body(FileUtil.readBytes(file))).body()).getString("id");
    }

    public InputStream download(String fileId) {
        return new ByteArrayInputStream(send(HttpRequest.get(url("download/" + fileId)).headerMap(headers(), true)).bodyBytes());
    }

    /**
     * Headers come only from the given entity, with each multi-valued header joined by commas; the
     * auth headers from headers() are not added here.
     */
    public InputStream download(String fileId, HttpEntity<byte[]> httpEntity) {
        HttpRequest get = HttpRequest.get(url("download/" + fileId));
        httpEntity.getHeaders().forEach((k, v) -> get.header(k, String.join(",", v)));
        return new ByteArrayInputStream(send(get).bodyBytes());
    }

    public void deleteCompiledData(String fileId) {
        send(HttpRequest.delete(url("delete/" + fileId)).headerMap(headers(), true));
    }

    public String shareFile(String fileId) {
        return JSON.parseObject(send(request("share/" + fileId)).body()).getString("url");
    }

    /**
     * Now plus the configured number of expire days, usable as the expireDate for uploadFile2Dmc.
     */
    public Date getExpireDate() {
        return DateUtils.addDays(new Date(), dmcConfig.getExpireDays());
    }

    private String upload(String name, byte[] bytes, Date expireDate) {
        // expireDate is sent as epoch milliseconds and omitted entirely when null.
        String query = "?name=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + (expireDate == null ? "" : "&expireDate=" + expireDate.getTime());
        return JSON.parseObject(send(request("upload" + query).body(bytes)).body()).getString("id");
    }

    private HttpRequest request(String action) {
        // headerMap's true argument makes these headers override any already set on the request.
        return HttpRequest.post(url(action)).headerMap(headers(), true);
    }

    private String url(String action) {
        return dmcConfig.getUrl() + "/api/dmc/v2/file/" + dmcConfig.getBucket() + "/" + action;
    }

    private Map<String, String> headers() {
        String token = CurThreadInfoUtils.getIamToken();
        // The thread's IAM token wins, and the DMCTokenBean token applies only when it is null. A
        // null app token is sent as an empty string, since Map.of accepts no null values.
        return Map.of("digi-middleware-auth-user", token != null ? token : dmcTokenBean.getToken(),
                "digi-middleware-auth-app", dmcConfig.getAppToken() == null ? "" : dmcConfig.getAppToken());
    }

    private static HttpResponse send(HttpRequest request) {
        HttpResponse res = request.execute();
        // The body is read into the message so the exception shows the server's error text.
        if (!res.isOk()) {
            throw new BusinessException("dmc: " + res.getStatus() + " " + res.body());
        }
        return res;
    }
}
