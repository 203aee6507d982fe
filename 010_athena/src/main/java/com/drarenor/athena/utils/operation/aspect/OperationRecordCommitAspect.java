/*
 * Wraps each @OperationRecordCommit method. It opens a fresh record list for the thread in
 * RecordCommitLocal, runs the method, restores the enclosing list, and then stores the collected
 * records with one insertAll call.
 */
package com.drarenor.athena.utils.operation.aspect;

import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;

import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stores the records of an @OperationRecordCommit method in the branch's operationRecord
 * collection once the method has returned; a method that throws stores none.
 */
@Aspect
@Component
public class OperationRecordCommitAspect {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    @Around("@annotation(com.drarenor.athena.utils.operation.aspect.OperationRecordCommit)")
    public Object commit(ProceedingJoinPoint joinPoint) throws Throwable {
        // Saving the enclosing list lets nested annotated methods keep separate lists, so each
        // inner method stores its own records when it returns.
        List<OperationRecordWrapper> outer = RecordCommitLocal.begin();
        List<OperationRecordWrapper> records;
        Object result;
        try {
            result = joinPoint.proceed();
        } finally {
            // This is in finally so that the thread's list is restored even when the method
            // throws; the exception then skips the insert below.
            records = RecordCommitLocal.end(outer);
        }
        if (!records.isEmpty()) {
            mongoMultiVersionsRepositoryDecorator.insertAll(OperationRecordWrapper.class, records);
        }
        return result;
    }
}
