/*
 * Brackets the JUnit core run that drives the test methods, but only when JUnit replay is enabled
 * and the trace context is replaying. before() initializes JunitReporter with the replay context
 * and starts a command; FrameworkMethodInterceptor then registers tasks and updates the shared
 * command info as each test runs. after() marks the command's tasks as created, pauses briefly,
 * and either fails the command when its task count is zero or finishes it, first attaching any
 * exception the run threw.
 */
package com.navercorp.pinpoint.plugin.junit.interceptor;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.ReplayConfig;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.logging.PLogger;
import com.navercorp.pinpoint.bootstrap.logging.PLoggerFactory;
import com.navercorp.pinpoint.bootstrap.repeater.YitRepeater;
import com.navercorp.pinpoint.plugin.junit.control.JunitReporter;
import com.navercorp.pinpoint.plugin.junit.info.JunitCommandInfo;

public class JUnitCoreInterceptor implements AroundInterceptor {
    private static final PLogger LOGGER = PLoggerFactory.getLogger(JUnitCoreInterceptor.class.getName());
    private static final boolean IS_DEBUG = LOGGER.isDebugEnabled();

	private final TraceContext traceContext;
	private final ReplayConfig replayConfig;

	public JUnitCoreInterceptor(TraceContext traceContext) {
		this.traceContext = traceContext;
		ProfilerConfig profilerConfig = traceContext.getProfilerConfig();
		this.replayConfig = ReplayConfig.getOrCreate(profilerConfig);
	}

	@Override
	public void before(Object target, Object[] args) {
		if (!isJunitReplay()) {
			return;
		}

		// before junit replay job
		JunitReporter.init(this.traceContext.getReplayContext());
		JunitReporter.startCommand();
	}

	@Override
	public void after(Object target, Object[] args, Object result, Throwable throwable) {
		if (!isJunitReplay()) {
			return;
		}

		// after junit replay job

		// running task
		JunitReporter.commandCreatedTasks();

		// short pause before reading the command info
		this.sleepToWait();

		JunitCommandInfo junitCommandInfo = JunitReporter.getCommandInfo();
		// A zero task count ends the command as failed with the run's throwable, and commandFinish
		// is not called.
		if (junitCommandInfo.getTaskCount() == 0) {
			JunitReporter.commandFail("taskCount(0) fail", throwable);
			return;
		}

		// The run's exception is stored on the completion info so that commandFinish reports it.
		if (throwable != null) {
			JunitReporter.getCommandCompleteInfo().setEx(throwable);
		}
		JunitReporter.commandFinish();
	}

	private void sleepToWait() {
		try {
	        // Sleeps 5 ms; an interrupt is logged and the method returns normally.
	        Thread.sleep(5);
        } catch (InterruptedException e) {
        	LOGGER.error("", e);
        }
    }

	private boolean isJunitReplay() {
		return this.replayConfig.isProfilerReplayJunitEnable() && YitRepeater.replaying(this.traceContext);
	}
}
