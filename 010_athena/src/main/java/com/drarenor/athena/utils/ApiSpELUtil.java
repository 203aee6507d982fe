package com.drarenor.athena.utils;

import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.expression.BeanFactoryResolver;
import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;

/**
 * Evaluates a SpEL expression with the given values as variables (#request, #body, #tenant ...)
 * and the application's beans reachable as @name.
 */
@Component
public class ApiSpELUtil {
    private static final SpelExpressionParser PARSER = new SpelExpressionParser();

    @Autowired
    private ApplicationContext applicationContext;

    public Optional<Object> evalFromSpring(String expression, Map<String, Object> variables) {
        StandardEvaluationContext context = new StandardEvaluationContext();
        context.setBeanResolver(new BeanFactoryResolver(applicationContext));
        context.addPropertyAccessor(new MapAccessor());
        context.setVariables(variables);
        return Optional.ofNullable(PARSER.parseExpression(expression).getValue(context));
    }

    /**
     * The full name of an API: its prefix, the part between (may be empty) and its suffix, joined as given.
     */
    public String getApiFullName(String prefix, String middle, String suffix) {
        return prefix + middle + suffix;
    }
}
