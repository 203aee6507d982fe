/*
 * Wraps one RedisTemplate that it builds itself on the injected connection factory, so init must
 * run before any other method is called. The typed get converts through Jackson when the stored
 * class differs from the one asked for. hSet and lPush reset the expiry of the whole key on every
 * write.
 */
package com.drarenor.athena.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.stereotype.Service;

/**
 * Key-value, hash and list access to Redis. Values are kept as JSON carrying their class, so a value reads back as
 * what was stored (numbers as numbers, so INCR works on them); times are in seconds.
 */
@Service
public class RedisService {

    @Autowired
    private RedisConnectionFactory connectionFactory;

    private final RedisTemplate<String, Object> redis = new RedisTemplate<>();
    /**
     * Used only to convert a stored value to another class, for example a map read back into a
     * bean.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    @PostConstruct
    void init() {
        GenericJackson2JsonRedisSerializer json = new GenericJackson2JsonRedisSerializer();
        redis.setConnectionFactory(connectionFactory);
        redis.setKeySerializer(StringRedisSerializer.UTF_8);
        redis.setHashKeySerializer(StringRedisSerializer.UTF_8);
        redis.setValueSerializer(json);
        redis.setHashValueSerializer(json);
        // afterPropertiesSet must come after the setters; the template checks its setup here and
        // fails if the connection factory is missing.
        redis.afterPropertiesSet();
    }

    public Object get(String key) {
        return redis.opsForValue().get(key);
    }

    public <T> T get(String key, Class<T> type) {
        Object value = get(key);
        // A null value, or one already of the requested type, is cast as is; anything else goes
        // through Jackson. For example, a stored Integer 5 asked for as Long comes back as 5L.
        return value == null || type.isInstance(value) ? type.cast(value) : mapper.convertValue(value, type);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public void set(String key, Object value) {
        redis.opsForValue().set(key, value);
    }

    public void set(String key, Object value, long seconds) {
        redis.opsForValue().set(key, value, seconds, TimeUnit.SECONDS);
    }

    public long incr(String key, long delta) {
        // Redis starts a missing key at 0, so incr of an absent key by 3 returns 3; a stored value
        // that is not an integer makes Redis reject the call.
        return redis.opsForValue().increment(key, delta);
    }

    public boolean hasKey(String key) {
        // hasKey returns a Boolean, and comparing it with TRUE turns a null answer into false.
        return Boolean.TRUE.equals(redis.hasKey(key));
    }

    public void del(String key) {
        redis.delete(key);
    }

    public void hSet(String key, String item, Object value, long seconds) {
        redis.opsForHash().put(key, item, value);
        // The expiry applies to the whole hash, so each write restarts the timer for every item in
        // it.
        redis.expire(key, seconds, TimeUnit.SECONDS);
    }

    public Object hGet(String key, String item) {
        return redis.opsForHash().get(key, item);
    }

    public void lPush(String key, Object value, long seconds) {
        redis.opsForList().leftPush(key, value);
        // The expiry covers the whole list, so each push restarts the timer for every element.
        redis.expire(key, seconds, TimeUnit.SECONDS);
    }

    public List<Object> lRange(String key, long start, long end) {
        // start and end are inclusive, and negative values count from the tail, so 0 and -1 return
        // the whole list, most recent lPush first.
        return redis.opsForList().range(key, start, end);
    }
}
