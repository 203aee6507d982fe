package com.drarenor.athena.validate;

/**
 * Bean-validation groups of the request objects.
 */
public class ValidateGroup {

    public interface Save {
    }

    public interface Delete {
    }

    public interface modify {
    }
}
