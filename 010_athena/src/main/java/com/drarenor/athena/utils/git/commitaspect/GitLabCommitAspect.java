package com.drarenor.athena.utils.git.commitaspect;

import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.utils.git.CommitWrapper;

import java.util.List;
import java.util.UUID;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stores the changes of a @GitLabCommit method as one commit (a shared commitId) in the branch's
 * gitCommit collection once the method has returned; a method that throws commits nothing.
 */
@Aspect
@Component
public class GitLabCommitAspect {

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    @Around("@annotation(com.drarenor.athena.utils.git.commitaspect.GitLabCommit)")
    public Object commit(ProceedingJoinPoint joinPoint) throws Throwable {
        List<CommitWrapper> outer = CommitLocal.begin();
        List<CommitWrapper> commits;
        Object result;
        try {
            result = joinPoint.proceed();
        } finally {
            commits = CommitLocal.end(outer);
        }
        if (!commits.isEmpty()) {
            String commitId = UUID.randomUUID().toString();
            commits.forEach(commit -> commit.setCommitId(commitId));
            mongoMultiVersionsRepositoryDecorator.insertAll(CommitWrapper.class, commits);
        }
        return result;
    }
}
