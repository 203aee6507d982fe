package com.drarenor.athena.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.ReflectionUtils;

/**
 * A Mongo update that sets every non-null field of a document object (its own and inherited
 * fields); the id (the @Id field, else a field named id), static and transient fields are left
 * out, so null fields keep their stored value.
 */
public class UpdateUtils {

    public static Update getUpdate(Object document) {
        Update update = new Update();
        boolean[] annotatedId = {false};
        ReflectionUtils.doWithFields(document.getClass(), field -> annotatedId[0] = true, field -> field.isAnnotationPresent(Id.class));
        ReflectionUtils.doWithFields(document.getClass(), field -> {
            ReflectionUtils.makeAccessible(field);
            Object value = field.get(document);
            if (value != null) {
                update.set(field.getName(), value);
            }
        }, field -> isStored(field) && !(!annotatedId[0] && "id".equals(field.getName())));
        return update;
    }

    private static boolean isStored(Field field) {
        int modifiers = field.getModifiers();
        return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
                && !field.isAnnotationPresent(Id.class) && !field.isAnnotationPresent(Transient.class)
                && !"_id".equals(field.getName());
    }
}
