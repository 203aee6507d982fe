/*
 * Builds an ApiKey from a meta's api and the type names of its arguments, ignoring the argument
 * values.
 */
package com.navercorp.pinpoint.yittrace.replay.fuzzy;

import com.navercorp.pinpoint.yittrace.record.result.BaseData;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;
import com.navercorp.pinpoint.yittrace.replay.value.KeyBuilder;

import java.util.List;

public class ApiKeyBuilder implements KeyBuilder<ApiKey, RecordEventMeta> {

    @Override
    public ApiKey buildKey(RecordEventMeta meta) {
        final List<BaseData> apiArgs = meta.getApiArgs();
        String[] argTypes = null;
        // A null argument list and an empty one both leave argTypes null, so they give equal keys.
        if (apiArgs != null && !apiArgs.isEmpty()) {
            argTypes = new String[apiArgs.size()];
            for (int i = 0; i < argTypes.length; i++) {
                // A null argument gives a null type name in its slot.
                argTypes[i] = apiArgs.get(i) == null ? null : apiArgs.get(i).getType();
            }
        }
        return new ApiKey(meta.getApi(), argTypes);
    }
}
