/*
 * Pairs declared API argument types with the values passed to a call and wraps each pair as
 * BaseData.
 */
package com.navercorp.pinpoint.yittrace.util;

import com.navercorp.pinpoint.yittrace.record.result.BaseData;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordEventUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecordEventUtils.class.getName());

    /**
     * The result length follows argTypes, not args. For argTypes of length 3 with args {"a"}, it
     * yields create(t0,"a"), create(t1,null), create(t2,null), and extra args are dropped. Empty
     * argTypes give null, not an empty list, and the list from Arrays.asList is fixed-size.
     */
    public static List<BaseData> createApiArgs(Class<?>[] argTypes, Object... args) {
        if (ArrayUtils.isEmpty(argTypes)) {
            return null;
        }
        BaseData[] baseDataArgs = new BaseData[argTypes.length];

        for (int i = 0; i < argTypes.length; i++) {
            baseDataArgs[i] = BaseData.create(argTypes[i], getArg(args, i));
        }

        return Arrays.asList(baseDataArgs);
    }

    private static Object getArg(Object[] args, int index) {
        if (args != null && args.length > index) {
            return args[index];
        }
        return null;
    }

}
