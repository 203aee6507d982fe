package com.drarenor.athena.mysql.domain.datastandard;

import com.baomidou.mybatisplus.extension.handlers.FastjsonTypeHandler;

import java.lang.reflect.Field;

/**
 * Stores an associated-model description as JSON text in a VARCHAR column and reads it back as the field's (generic) type.
 */
public class AssociatedInfoToStringConverter extends FastjsonTypeHandler {

    public AssociatedInfoToStringConverter(Class<?> type) {
        super(type);
    }

    public AssociatedInfoToStringConverter(Class<?> type, Field field) {
        super(type, field);
    }
}
