package com.drarenor.athena.service.modelDesign;

/**
 * Gives a new model-driven application the content of the example application.
 */
public interface ModelDriverExampleService {

    /**
     * Copies the business objects of the source application with their models and data views into the
     * target application, the source code replaced by the target code.
     */
    void copyExample(String sourceAppCode, String targetAppCode);
}
