/*
 * Wraps the run of each JUnit test method (the target is a FrameworkMethod) in a trace block that
 * records the API and the JUnit service type. If no trace is active, before() starts its own root
 * trace, tags it with a scope and names it after the test, and after() deletes only traces
 * carrying that scope. When JUnit replay is enabled and the trace context is replaying, before()
 * registers a task with JunitReporter and injects replay data through the aide, and after() clears
 * that data and reports the test's success or failure. Both hooks work on the trace context's
 * current raw trace, so after() relies on the state before() left there.
 */
package com.navercorp.pinpoint.plugin.junit.interceptor;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.ReplayConfig;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayCallContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.logging.PLogger;
import com.navercorp.pinpoint.bootstrap.logging.PLoggerFactory;
import com.navercorp.pinpoint.bootstrap.repeater.YitRepeater;
import com.navercorp.pinpoint.common.replay.ReplayResultConstants;
import com.navercorp.pinpoint.common.replay.TaskResult;
import com.navercorp.pinpoint.plugin.junit.JunitConstants;
import com.navercorp.pinpoint.plugin.junit.control.JunitReporter;
import com.navercorp.pinpoint.plugin.junit.info.JunitCommandCompleteInfo;
import com.navercorp.pinpoint.plugin.junit.info.JunitCommandInfo;
import com.navercorp.pinpoint.plugin.junit.info.JunitTaskContext;
import com.navercorp.pinpoint.plugin.junit.manager.JunitRepeaterAide;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;

public class FrameworkMethodInterceptor implements AroundInterceptor {
	/**
	 * Marks traces this interceptor created, so after() can tell them apart from a trace opened by
	 * an enclosing caller and delete only its own.
	 */
	private static final String SCOPE_NAME = "##JUNIT_TEST_REPLAY_TRACE";
	private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
	private final boolean isDebug = logger.isDebugEnabled();

	private final TraceContext traceContext;
	private final MethodDescriptor descriptor;
	private final ReplayConfig replayConfig;

	private final JunitRepeaterAide junitRepeaterAide;

	/**
	 * Replay config and the aide are resolved once here; the aide is either the real
	 * implementation or the no-op one.
	 */
	public FrameworkMethodInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
		this.traceContext = traceContext;
		this.descriptor = descriptor;
		ProfilerConfig profilerConfig = traceContext.getProfilerConfig();
		this.replayConfig = ReplayConfig.getOrCreate(profilerConfig);

		this.junitRepeaterAide = JunitRepeaterAide.get();
	}

	@Override
	public void before(Object target, Object[] args) {
		// DO NOT ADAPT INCLUDE TRACE, EXCLUDE TRACE TO JUNIT PLUGIN

		Trace trace = traceContext.currentRawTraceObject();
		// No enclosing trace: start a root trace for this test, or give up entirely if none can be
		// created, in which case no block is begun and no replay task is registered.
		if (trace == null) {
			trace = traceContext.newTraceObject();
			if (trace == null) {
				return;
			}
			// DO NOT ADAPT EXCLUDE TRACE TO JUNIT PLUGIN

			trace.addScope(SCOPE_NAME);
			// An unsampled new trace is removed and closed at once, so no block is begun and
			// junitReplayBefore is skipped; after() then finds no current trace and does nothing.
			if (!trace.canSampled()) {
				deleteTrace(trace);
				return;
			}

			SpanRecorder recorder = trace.getSpanRecorder();
			recorder.recordServiceType(JunitConstants.JUNIT_TEST_TYPE);
			recorder.recordApi(descriptor);
			recorder.recordRpcName(this.getRpcName(target));
		}

		// Runs for both a reused and a newly created trace; it is paired with traceBlockEnd in
		// after().
		SpanEventRecorder recorder = trace.traceBlockBegin();
		recorder.recordApi(descriptor);
		recorder.recordServiceType(JunitConstants.JUNIT_TEST_TYPE);

		junitReplayBefore(target);
	}

	/**
	 * Example: a method testAdd declared in CalcTest gives "CalcTest:testAdd"; any other target
	 * gives the fixed fallback text.
	 */
	private String getRpcName(Object target) {
		if (target instanceof FrameworkMethod) {
			FrameworkMethod frameworkMethod = (FrameworkMethod) target;
			Method method = frameworkMethod.getMethod();
			return method.getDeclaringClass().getSimpleName() + ":" + method.getName();
		}

		return "target not instanceof org.junit.runners.model.FrameworkMethod";
	}

	private void deleteTrace(Trace trace) {
		if (isDebug) {
			logger.debug("Delete replay include trace={}, sampled={}", trace, trace.canSampled());
		}
		// The trace is removed from the context first, so nothing can pick it up as current after
		// it is closed.
		this.traceContext.removeTraceObject();
		trace.close();
	}

	@Override
	public void after(Object target, Object[] args, Object result, Throwable throwable) {
		Trace trace = traceContext.currentRawTraceObject();
		// No current trace means before() did nothing, so replay bookkeeping is skipped here as
		// well and the counters stay matched.
		if (trace == null) {
			return;
		}

		if (throwable != null) {
			trace.getSpanRecorder().recordException(throwable);
		}

		// Replay results are reported while the block is still open and the trace is still
		// current.
		junitReplayAfter(target, throwable);

		trace.traceBlockEnd();

		// Only a trace created in before() carries this scope; an enclosing caller's trace stays
		// open.
		if (trace.getScope(SCOPE_NAME) != null) {
			deleteTrace(trace);
		}

	}

//
// REPLAY START
//

	private boolean isJunitReplay() {
		// Both the config flag and the repeater's replaying state must hold; before() and after()
		// each check this on their own.
		return this.replayConfig.isProfilerReplayJunitEnable() && YitRepeater.replaying(this.traceContext);
	}

	private void junitReplayBefore(Object target) {
		if (!this.isJunitReplay()) {
			return;
		}

		// before junit replay job
		JunitCommandInfo junitCommandInfo = JunitReporter.getCommandInfo();
		// inc() returns the id the new task is started with; the started-run count goes up even if
		// no replay data is injected later.
		int id = junitCommandInfo.inc();
		JunitReporter.getCommandCompleteInfo().incStartedRunCount();
		JunitTaskContext junitTaskContext = JunitReporter.startTask(id);
		fillReplayData(target, junitTaskContext);
	}

	private void fillReplayData(Object target, JunitTaskContext junitTaskContext) {
		Trace trace = traceContext.currentRawTraceObject();
		// With no sampled trace the task stays registered but gets no replay call context or data.
		if (trace == null || !trace.canSampled()) {
			return;
		}

		// before junit replay job
		ReplayCallContext replayCallContext = this.getReplayContext().newReplayCallContext();
		replayCallContext.setTaskContext(junitTaskContext);

		YitRepeater.setReplayCallContext(this.traceContext, replayCallContext);

		this.junitRepeaterAide.injectReplayContext(this.traceContext.getReplayContext().getReplayDatasource(), target, replayCallContext);
	}

	private ReplayContext getReplayContext() {
		return this.traceContext.getReplayContext();
	}

	private void junitReplayAfter(Object target, Throwable throwable) {
		if (!this.isJunitReplay()) {
			return;
		}

	    // after junit replay job
		this.junitRepeaterAide.clearReplayContext();

		JunitCommandCompleteInfo junitCommandCompleteInfo = JunitReporter.getCommandCompleteInfo();
		junitCommandCompleteInfo.incCompleteCount();
		if (throwable != null) {
			junitCommandCompleteInfo.incFailCount();
			JunitReporter.taskFinish(TaskResult.newFail(ReplayResultConstants.MsgType.FAIL_JUNIT_TEST_ERROR, String.format("test method(%s) fail.", getRpcName(target)), throwable));
		} else {
			JunitReporter.taskFinish(TaskResult.newNormalResult(String.format("test method(%s) succeed.", getRpcName(target))));
		}
	}

//
// REPLAY FINISH
//
}
