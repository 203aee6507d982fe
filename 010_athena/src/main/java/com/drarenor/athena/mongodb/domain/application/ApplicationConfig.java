package com.drarenor.athena.mongodb.domain.application;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Configuration of an application type (appType) of the solution catalogue: its card
 * (name, popular, sort, the preconditions to show it), its designer and navigation bar, the bean
 * doing its extra compile/collect actions and the Groovy script run before a model is created.
 */
@Data
@Document(collection = "applicationConfig")
public class ApplicationConfig {
    @Id
    private String objectId;
    private Integer appType;
    private String name;
    private Map<String, MultiLanguageDTO> lang;
    private Integer popular;
    private Integer sort;
    private List<Precondition> precondition;
    private Object designer;
    private Object navigationBar;
    private String extraActionBean;
    private String apiGenerateBeforeModelCreateScript;

    /**
     * A check to run before showing the card: a public method (taking a Map) of a class.
     */
    @Data
    public static class Precondition {
        private String beanName;
        private String method;
        private List<String> params;
    }
}
