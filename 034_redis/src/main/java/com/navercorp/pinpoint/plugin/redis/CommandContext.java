package com.navercorp.pinpoint.plugin.redis;

/**
 * The attachment of a Jedis command's scope (see CommandContextFactory); the replies read in it add their size.
 */
public class CommandContext extends com.navercorp.pinpoint.plugin.redis.jedis.CommandContext {
}
