package com.drarenor.athena.dto;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A record found for copying and the records associated with it, by "class_uniqueMethod" key.
 */
@Data
@NoArgsConstructor
public class CopyDataResDto {
    private Object primaryTable;
    private HashMap<String, Set<CopyDataResDto>> associateTable;
    /**
     * "class_uniqueMethod" of the link a top-level record was found by.
     */
    private String uniqueFieldInfo;

    public CopyDataResDto(Object primaryTable) {
        this.primaryTable = primaryTable;
    }

    /**
     * Orders (and de-duplicates) results by the value the unique method gives for their record.
     */
    public static Comparator<CopyDataResDto> getComparator(Method uniqueFieldMethod) {
        return Comparator.comparing(dto -> {
            try {
                return String.valueOf(uniqueFieldMethod.invoke(dto.getPrimaryTable()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
