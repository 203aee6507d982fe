package com.drarenor.athena.utils.git;

import com.drarenor.athena.mongodb.MongoBaseDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One design change of a commit: the document as written, its application and collection, the
 * store it lives in, what was done to it and (where given) its key field. The changes of one
 * @GitLabCommit call share a commitId.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false)
@Document(collection = "gitCommit")
public class CommitWrapper extends MongoBaseDto {
    @Id
    private String objectId;
    private String commitId;
    private Object data;
    private String application;
    private String collection;
    private DBType dbType;
    private ActionType actionType;
    /**
     * The field that identifies the document in its collection (code, where none is given).
     */
    private String keyField;

    public CommitWrapper(Object data, String application, String collection, DBType dbType, ActionType actionType) {
        this.data = data;
        this.application = application;
        this.collection = collection;
        this.dbType = dbType;
        this.actionType = actionType;
    }

    public CommitWrapper(Object data, String application, String collection, DBType dbType, ActionType actionType, String keyField) {
        this(data, application, collection, dbType, actionType);
        this.keyField = keyField;
    }
}
