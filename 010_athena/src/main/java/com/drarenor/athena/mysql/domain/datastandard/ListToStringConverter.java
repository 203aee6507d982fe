package com.drarenor.athena.mysql.domain.datastandard;

import com.baomidou.mybatisplus.extension.handlers.FastjsonTypeHandler;

import java.lang.reflect.Field;

/**
 * Stores a list as JSON text in a VARCHAR column and reads it back as the field's (generic) type.
 */
public class ListToStringConverter extends FastjsonTypeHandler {

    public ListToStringConverter(Class<?> type) {
        super(type);
    }

    public ListToStringConverter(Class<?> type, Field field) {
        super(type, field);
    }
}
