package com.drarenor.athena.utils.git.commitaspect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The design changes added to CommitLocal during the method are stored as one commit when it
 * returns normally.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GitLabCommit {
}
