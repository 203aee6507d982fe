/*
 * Decides which Jedis methods are not replayed from recorded data, and what each returns instead.
 * The constructor registers connection and session methods such as connect, auth, ping, select and
 * close by name. Each name gets a ReturnFactory, looked up through getReturnObj. Most factories
 * hand back one fixed object. The multi factory instead builds a ReplayTransaction on the calling
 * Jedis client's connection, and its exec, execGetResponse and discard never return real command
 * results.
 */
package com.navercorp.pinpoint.plugin.redis.response;

import com.navercorp.pinpoint.bootstrap.repeater.SkipMethodFilter;
import com.navercorp.pinpoint.bootstrap.repeater.YitRepeater;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.BinaryJedis;
import redis.clients.jedis.Builder;
import redis.clients.jedis.Client;
import redis.clients.jedis.Response;
import redis.clients.jedis.Transaction;

public class ReplaySkipMethod implements SkipMethodFilter {
    public static final ReplaySkipMethod SKIP_METHOD = new ReplaySkipMethod();
    /**
     * Fixed reply given for quit and select, which have no real server answer during replay.
     */
    public static final String STATIC_STRING_RESULT = "Static Replay Result";

    Set<String> skip = new HashSet<String>();
    Map<String, ReturnFactory> skipReturnObj = new HashMap<String, ReturnFactory>();

    public ReplaySkipMethod() {
        // void.class itself is stored, so create hands back that Class object for sync, connect
        // and disconnect.
        add("sync", void.class);
        add("close", YitRepeater.getNotReplayResult());
        // multi cannot return a fixed object, because the transaction must wrap the client of the
        // instance the call was made on.
        addMulti("multi");
        /**
         * login request response
         */
        add("auth", "OK");
        add("ping", "PONG");
        add("connect", void.class);
        add("quit",STATIC_STRING_RESULT);
        add("disconnect", void.class);
        /**
         * db index result
         */
        add("select",STATIC_STRING_RESULT);
        /**
         * check client isConnected
         */
        add("isConnected", true);

    }

    private void add(String key, Object returnObj) {
        add(key, new StaticReturnFactory(returnObj));
    }

    private void addMulti(String key) {
        add(key, new MultiReturnFactory());
    }

    /**
     * A second add with the same name replaces the earlier factory in the map.
     */
    private void add(String key, ReturnFactory returnFactory) {
        skip.add(key);
        skipReturnObj.put(key, returnFactory);
    }

    /**
     * Returns null for any name that was never registered.
     */
    public ReturnFactory getReturnObj(String key) {
        return skipReturnObj.get(key);
    }

    @Override
    public boolean skip(Method method) {
        return skip(method.getName());
    }

    @Override
    public boolean skip(String name) {
        // Matching uses the method name only, so every overload of a registered name is skipped
        // whatever its parameters.
        return skipReturnObj.containsKey(name);
    }


    public interface ReturnFactory {
        Object create(Object self);
    }

    static class StaticReturnFactory implements ReturnFactory {
        private final Object result;

        StaticReturnFactory(Object result) {
            this.result = result;
        }


        @Override
        public Object create(Object self) {
            return result;
        }
    }

    static class MultiReturnFactory implements ReturnFactory {

        @Override
        public Object create(Object self) {
            // Any other receiver, including null, gets the not-replay marker instead of a
            // transaction.
            if (!(self instanceof BinaryJedis)) {
                return YitRepeater.getNotReplayResult();
            }
            BinaryJedis binaryJedis = (BinaryJedis) self;
            return new ReplayTransaction(binaryJedis.getClient());
        }

    }


    static class ReplayTransaction extends Transaction {
        public ReplayTransaction(Client client) {
            super(client);
        }

        @Override
        public List<Object> exec() {
            // The exception is returned as the single list element rather than thrown, so a caller
            // of exec gets a one-item result and no error.
            return Collections.singletonList(new UnsupportedOperationException("Unsupported replay Transaction.exec() get result"));
        }

        @Override
        public List<Response<?>> execGetResponse() {
            // The builder throws when Jedis asks it to build the value, so reading this response
            // fails instead of yielding data.
            final Response<Object> pong = new Response<Object>(new Builder<Object>() {
                        @Override
                        public Object build(Object data) {
                            throw new UnsupportedOperationException("Unsupported replay Transaction.execGetResponse() get result");
                        }
                    }
            );
            return Collections.<Response<?>>singletonList(pong);
        }

        @Override
        public String discard() {
            // Returns a message string without calling super, so no DISCARD is sent through the
            // client.
            return "Unsupported replay Transaction.discard()";
        }
    }

}
