package com.drarenor.athena.config;

import org.springframework.stereotype.Component;

/**
 * Injected by MultiBranchServiceImpl, which calls nothing of it.
 */
@Component
public class RedisLock {

}
