/*
 * Maps one t_collection_pk row for MyBatis-Plus; abandon is kept as an integer flag rather than a
 * boolean.
 */
package com.drarenor.athena.mysql.domain.archive;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * The field of a Mongo collection that names the owning application.
 */
@Data
@TableName("t_collection_pk")
public class CollectionPKPO {
    /**
     * IdType.AUTO leaves id to the table's auto-increment, so leave it null before an insert.
     */
    @TableId(type = IdType.AUTO)
    private Long id;
    private String collection;
    private String applicationKey;
    private String primaryKey;
    private String classPackage;
    private String databaseName;
    private Integer abandon;
}
