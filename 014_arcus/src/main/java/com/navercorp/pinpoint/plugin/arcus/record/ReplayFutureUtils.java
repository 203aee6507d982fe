/*
 * Decides which memcached Future return types replay can fake and builds the matching completed
 * Future around a replayed result or exception.
 */
package com.navercorp.pinpoint.plugin.arcus.record;

import com.navercorp.pinpoint.bootstrap.repeater.RecordMethodMetaField;

import java.util.concurrent.Future;

import net.spy.memcached.internal.BulkFuture;
import net.spy.memcached.internal.GetFuture;
import net.spy.memcached.internal.OperationFuture;

public class ReplayFutureUtils {

    /**
     * Exact class matches for BulkFuture and Future, so their subtypes are not accepted this way;
     * any type assignable to RecordMethodMetaField also passes.
     */
    public static boolean isSupport(final Class returnType) {
        return RecordMethodMetaField.class.isAssignableFrom(returnType)
                || BulkFuture.class == returnType
                || Future.class == returnType;

    }

    /**
     * The checks compare exact classes, so only BulkFuture, Future, OperationFuture and GetFuture
     * are built; any other class ends in an exception.
     */
    public static Object createFuture(Class returnType, Object result, final RuntimeException exception) {
        try {

            // BulkFuture gets its own ReplayFuture subclass instead of a wrapper, so it is checked
            // before the shared ReplayFuture is made.
            if (returnType == BulkFuture.class) {
                return new ReplayBulkFuture(exception, result);
            }

            // This one instance is returned directly for Future and is the delegate for the
            // OperationFuture and GetFuture wrappers.
            final ReplayFuture replayFuture = new ReplayFuture(exception, result);

            if (Future.class == returnType) {
                return replayFuture;
            }

            if (returnType == OperationFuture.class) {
                return ReplayOperationFuture.createOne(replayFuture);
            }

            if (returnType == GetFuture.class) {
                return GetReplayFuture.createOne(replayFuture);
            }

            // Reached for a supported type without a matching branch, for example a
            // RecordMethodMetaField type; the outer catch then wraps it.
            throw new RuntimeException(String.format("can not supplier replay Future(%s)", returnType.getName()));
        } catch (Exception e) {
            // Also wraps InstantiationException from the constructor-less allocation in createOne.
            throw new RuntimeException("create ReplayFuture error, ", e);
        }
    }
}
