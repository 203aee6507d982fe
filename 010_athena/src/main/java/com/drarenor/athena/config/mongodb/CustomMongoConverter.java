/*
 * A Spring Data reading converter that turns a BSON Document into a fastjson JSONObject built from
 * its map entries.
 */
package com.drarenor.athena.config.mongodb;

import com.alibaba.fastjson.JSONObject;

import org.bson.Document;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;

/**
 * Reads an embedded document into a fastjson JSONObject field.
 */
@ReadingConverter
public class CustomMongoConverter implements Converter<Document, JSONObject> {
    @Override
    public JSONObject convert(Document source) {
        return new JSONObject(source);
    }
}
