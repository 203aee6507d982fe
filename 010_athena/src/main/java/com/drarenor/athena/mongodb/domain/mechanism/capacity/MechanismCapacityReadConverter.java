/*
 * Converts a raw BSON Document read from MongoDB into a MechanismCapacity by handing it to Jackson
 * instead of Spring Data's own field mapping.
 */
package com.drarenor.athena.mongodb.domain.mechanism.capacity;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.bson.Document;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;

/**
 * Reads a stored capacity through Jackson, as the capacity service builds it from JSON.
 */
@ReadingConverter
public class MechanismCapacityReadConverter implements Converter<Document, MechanismCapacity> {
    /**
     * One mapper is shared by all calls, and unknown properties are tolerated so extra stored keys
     * do not make conversion fail.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    public MechanismCapacity convert(Document source) {
        return MAPPER.convertValue(source, MechanismCapacity.class);
    }
}
