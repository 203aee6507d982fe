/*
 * A RecordEvent that also serves as a ReplayEvent. Its getters read the recorded meta and give
 * back the API name, argument types, argument values, return type, result and throwable in the
 * form ReplayEvent asks for. Without a meta these return null, or 0 for the data type. The static
 * factory lets code that creates events through RecordEventFactory produce this subclass.
 */
package com.dorsavex.trace.yittrace.replay.datasource;

import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDataFrom;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayEvent;
import com.navercorp.pinpoint.common.util.CollectionUtils;
import com.navercorp.pinpoint.yittrace.record.result.BaseData;
import com.navercorp.pinpoint.yittrace.record.result.RecordEvent;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventFactory;

import java.util.List;

public class ReplayEventData extends RecordEvent implements ReplayEvent {

    public final static RecordEventFactory<ReplayEventData> REPLAY_RECORD_EVENT_FACTORY = new RecordEventFactory() {
        @Override
        public RecordEvent newInstance() {
            return new ReplayEventData();
        }

        // Reports the same class that newInstance builds.
        public Class getType() {
            return ReplayEventData.class;
        }
    };

    /**
     * Package-private and not set anywhere in this class; it stays null until setReplayDataFrom is
     * called.
     */
    ReplayDataFrom replayDataFrom;


    public void setReplayDataFrom(ReplayDataFrom replayDataFrom) {
        this.replayDataFrom = replayDataFrom;
    }

    public ReplayDataFrom getReplayDataFrom() {
        return replayDataFrom;
    }

    public short getDataType() {
        return getMeta() == null ? 0 : getMeta().getDataType();
    }

    public String getApi() {
        return getMeta() == null ? null : getMeta().getApi();
    }

    /**
     * Builds the types from the meta's arguments in order, so two arguments give a two-element
     * array of their recorded type names. An empty or absent argument list yields null, not an
     * empty array.
     */
    public String[] getArgTypes() {
        if (getMeta() == null) {
            return null;
        }
        final List<BaseData> args = getMeta().getApiArgs();
        if (CollectionUtils.isEmpty(args)) {
            return null;
        }
        String[] argTypes = new String[args.size()];
        int indext = 0;
        for (BaseData arg : args) {
            argTypes[indext++] = arg.getType();
        }
        return argTypes;
    }

    /**
     * Uses the same order as getArgTypes, so index i in both arrays refers to the same argument;
     * the values are the raw recorded data, with no type conversion.
     */
    public Object[] getArgs() {
        if (getMeta() == null) {
            return null;
        }
        final List<BaseData> args = getMeta().getApiArgs();
        if (CollectionUtils.isEmpty(args)) {
            return null;
        }
        Object[] argTypes = new Object[args.size()];
        int indext = 0;
        for (BaseData arg : args) {
            argTypes[indext++] = arg.getData();
        }
        return argTypes;
    }

    public List getArgBaseDatas() {
        return getMeta() == null ? null : getMeta().getApiArgs();
    }

    public Object getApiResult() {
        return super.getResult();
    }

    public String getReturnType() {
        return getMeta() == null ? null : getMeta().getReturnType();
    }

    /**
     * Unwraps the recorded throwable holder to its data, or returns null when no throwable was
     * recorded.
     */
    public Object getThrowableObj() {
        return super.getThrowable() == null ? null : super.getThrowable().getData();
    }

}
