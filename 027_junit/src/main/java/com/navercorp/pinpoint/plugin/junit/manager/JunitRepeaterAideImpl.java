/*
 * Collects TraceIndex annotations from a test method, given either directly or grouped inside a
 * RepeaterGetter, and hands them to a fresh ReplayDataInfuser, which loads and publishes the data.
 * clearReplayContext removes the published span datum afterwards. A single shared instance is
 * used.
 */
package com.navercorp.pinpoint.plugin.junit.manager;

import com.navercorp.pinpoint.bootstrap.context.replay.ReplayCallContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDatasource;
import com.navercorp.pinpoint.yittrace.junit.repeater.aide.TraceContext;
import com.navercorp.pinpoint.yittrace.junit.repeater.aide.annotation.RepeaterGetter;
import com.navercorp.pinpoint.yittrace.junit.repeater.aide.annotation.TraceIndex;

import java.lang.annotation.Annotation;

import org.junit.runners.model.FrameworkMethod;

public class JunitRepeaterAideImpl implements JunitRepeaterAide {
	private static final JunitRepeaterAide INSTANCE = new JunitRepeaterAideImpl();

	private JunitRepeaterAideImpl() {
	}

	public static JunitRepeaterAide getINSTANCE() { return INSTANCE;
	}

	@Override
    public void injectReplayContext(ReplayDatasource datasource, Object target, ReplayCallContext replayCallContext) {
	    // Targets that are not a FrameworkMethod are ignored, so nothing is loaded for them.
	    if (!(target instanceof FrameworkMethod)) {
	    	return;
	    }

	    ReplayDataInfuser replayDataInfuser = new ReplayDataInfuser(datasource, replayCallContext);

	    FrameworkMethod frameworkMethod = (FrameworkMethod) target;
	    // Indexes are gathered in the order getAnnotations returns them; each is validated when
	    // added, so a bad txId throws out of this method before anything is injected.
	    for (Annotation annotation : frameworkMethod.getAnnotations()) {
			if (annotation instanceof RepeaterGetter) {
				for (TraceIndex traceIndex : ((RepeaterGetter) annotation).value()) {
					replayDataInfuser.addTraceIndex(traceIndex);
				}
			} else if (annotation instanceof TraceIndex) {
				replayDataInfuser.addTraceIndex((TraceIndex) annotation);
			}
		}

	    replayDataInfuser.inject();
    }

	/**
	 * after method invoke need clear replay context
	 */
	@Override
	public void clearReplayContext() {
		// Setting the span datum to null drops what ReplayDataInfuser.inject published, so a later
		// test cannot see another test's data.
		TraceContext.setSpanDatum(null);
	}
}
