/*
 * Describes one API as a serializable value: its id, description, invoke mode, request and
 * response parameter lists, request and response bodies as lists of MBean trees, and an error
 * message.
 */
package com.drarenor.athena.ai.assist.api.pojo;

import com.drarenor.athena.ai.assist.api.enums.InvokeMode;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Lombok generates accessors, equality, toString and both constructors; chain accessors make each
 * setter return this, so setters can be chained.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class APIBean implements Serializable {
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;
    /**
     * api的id
     */
    private String apiId;
    /**
     * api的描述
     */
    private String apiDescription;
    /**
     * api的调用方式
     */
    private InvokeMode invokeMode;
    /**
     * 请求参数列表
     */
    private List<FieldBean> reqParamList;
    /**
     * 请求body列表
     */
    private List<MBean> request;
    /**
     * 响应参数列表
     */
    private List<FieldBean> respParamList;
    /**
     * 响应body列表
     */
    private List<MBean> response;
    /**
     * 错误消息
     */
    private String errorMessage;
}
