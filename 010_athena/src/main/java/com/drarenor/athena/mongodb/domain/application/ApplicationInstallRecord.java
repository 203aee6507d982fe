/*
 * Records one application install as a Mongo document: source application and newly generated
 * code, request and Redis identifiers, a nested code mapping, and a status with message, with
 * Lombok generating the accessors.
 */
package com.drarenor.athena.mongodb.domain.application;

import com.drarenor.athena.mongodb.MongoBaseDto;

import java.util.Map;

import lombok.Data;

import org.springframework.data.annotation.Id;

@Data
public class ApplicationInstallRecord extends MongoBaseDto {

    /**
     * Spring Data maps this field to the document's _id.
     */
    @Id
    private String objectId;

    //安装生成预览标识
    private String application;

    //要安装的source:application
    private String sourceApplication;

    //生成的新code
    private String code;

    //esp请求标识
    private String espRequestId;

    //redis key
    private String redisUuid;

    //code 映射
    private Map<String, Map<String, String>>   codeMapping;

    //状态
    private Integer status;

    //消息
    private String msg;
}
