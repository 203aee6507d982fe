package com.drarenor.athena.config;

import lombok.Data;

@Data
public class RedisLock {

}
