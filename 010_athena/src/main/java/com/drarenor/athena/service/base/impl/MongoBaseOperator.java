package com.drarenor.athena.service.base.impl;

public interface MongoBaseOperator {

}

