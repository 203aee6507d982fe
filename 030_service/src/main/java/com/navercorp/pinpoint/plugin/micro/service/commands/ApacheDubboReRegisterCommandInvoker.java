/*
 * Re-registers Dubbo providers when the re-register command arrives. After MetadataStore.online it
 * runs both the Apache and the Alibaba registry helper for each recorded Dubbo version's class
 * loader, logs any failures, and answers with a fixed reply.
 */
package com.navercorp.pinpoint.plugin.micro.service.commands;

import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.metadata.MetadataStore;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.micro.service.commands.httpserver.CommandContext;
import com.navercorp.pinpoint.plugin.micro.service.commands.registry.AlibabaDubboRegistry;
import com.navercorp.pinpoint.plugin.micro.service.commands.registry.ApacheDubboRegistry;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class ApacheDubboReRegisterCommandInvoker implements CommandInvoker{
	private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

	@Override
	public String invoke(CommandContext commandContext) {
		StringBuffer result = new StringBuffer();

		// The command name is the receiver here, so a null name throws NullPointerException. Any
		// other name returns an empty string.
		if (commandContext.getCommandName().equalsIgnoreCase(MicroServiceConfig.MICRO_SERVICE_QOS_COMMAND_RE_REGISTER)) {
			MetadataStore.online();
			for (Map.Entry<String, WeakReference> entry : MicroServiceUtil.DUBBO_VERSION.entrySet()) {
				// A key without a colon makes versions[1] throw outside the try blocks, ending the
				// command.
				String[] versions = entry.getKey().split(":");
				String pre = versions[0];
				String version = versions[1];
				ClassLoader classLoader = (ClassLoader) entry.getValue().get();

				// Each helper runs in its own try, so a failure in the Apache one still lets the
				// Alibaba one run for the same loader.
				try {
					new ApacheDubboRegistry().registry(classLoader);
					result.append("\t").append("SUCCESS").append("\t").append(", version:").append(version);
				} catch (Throwable throwable) {
					logInvocationError("Dubbo Online fail,", throwable);
					result.append("\t").append("FAIL").append(", version:").append(version);
				}
				try {
					new AlibabaDubboRegistry().registry(classLoader);
					result.append("\t").append("SUCCESS").append("\t").append(", version:").append(version);
				} catch (Throwable throwable) {
					logInvocationError("Dubbo Online fail,", throwable);
					result.append("\t").append("FAIL").append(", version:").append(version);
				}
			}

			// Always SUCCESS once the loop ends, even when helpers failed or no version was
			// recorded. Failures show only in the warn log.
			return "SUCCESS";
		} else {
			return "";
		}
	}

	@Override
	public String getName() {
		return "Dubbo";
	}

	@Override
	public boolean skipShowRes() {
		return false;
	}


	/**
	 * Logs the exception raised inside a reflected call rather than its InvocationTargetException
	 * wrapper.
	 */
	private void logInvocationError(String format, Throwable t) {
		if (t == null) {
			LOGGER.warn("throwable is null, format: " + format);
			return;
		}
		if (t instanceof InvocationTargetException) {
			InvocationTargetException exception = (InvocationTargetException) t;
			LOGGER.warn(format, exception.getTargetException());
		} else {
			LOGGER.warn(format, t);
		}
	}
}
