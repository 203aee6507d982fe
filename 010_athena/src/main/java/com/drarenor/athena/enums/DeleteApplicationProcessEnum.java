package com.drarenor.athena.enums;

/**
 * The steps of an application deletion, in the order they run; the order gives the progress.
 */
public enum DeleteApplicationProcessEnum {
    AUTO_BACKUP("自动备份"),
    DELETE_CAC_IAM("删除CAC与IAM数据"),
    DELETE_DEPLOY_SPECIAL("删除部署专案"),
    DELETE_API("删除API"),
    DELETE_ABI_REPORT("删除ABI报表"),
    MESSAGE_CENTER("删除消息中心数据"),
    DELETE_KM("删除知识中台数据"),
    DELETE_DB_TB("删除数据库表"),
    DELETE_DESIGN("删除设计数据");

    private final String content;

    DeleteApplicationProcessEnum(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
