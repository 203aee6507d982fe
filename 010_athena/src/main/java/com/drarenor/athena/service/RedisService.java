package com.drarenor.athena.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Key-value access to Redis; values are kept as strings.
 */
@Service
public class RedisService {

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    public Object get(String key) {
        return stringRedisTemplate.opsForValue().get(key);
    }
}
