/*
 * Runs the Dubbo "offline" graceful-shutdown command through each registered Dubbo QoS command
 * executor, using reflection. Each MicroServiceUtil.DUBBO_VERSION entry supplies a key whose part
 * before ':' prefixes the QoS class names, and a weak reference to the class loader that loads
 * them. invoke sets the global shutdown flag and runs the command once per entry. It builds a
 * tab-delimited outcome for each entry, uploads the combined text as an asynchronous shutdown
 * event and returns it.
 */
package com.navercorp.pinpoint.plugin.micro.service.commands;

import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceEventUploadUtil;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.micro.service.commands.httpserver.CommandContext;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

public class DubboCommandInvoker implements CommandInvoker {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    @Override
    public String invoke(CommandContext commandContext) {
        StringBuffer result = new StringBuffer();
        // This check runs before the command name is read, so when no entries are registered every
        // command, offline or not, gets this success text and an uploaded event.
        if (MicroServiceUtil.DUBBO_VERSION.size() <= 0) {
            result.append("SUCCESS, no dubbo service found");
            MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("DUBBO", "ACTIVE_TRACE_Graceful_Shutdown", result.toString());
            MicroServiceEventUploadUtil.uploadEventAsync(event);
            return "SUCCESS, no dubbo service found";
        }
        if (commandContext.getCommandName().equalsIgnoreCase("offline")) {
            // The flag is set before any entry is tried, so it stays set even if every executor
            // call fails.
            MicroServiceConfig.setShutDown(true);
            for (Map.Entry<String, WeakReference> entry : MicroServiceUtil.DUBBO_VERSION.entrySet()) {
                // the part before ':' is the package prefix of the dubbo QoS classes
                String[] versions = entry.getKey().split(":");
                String pre = versions[0];

                ClassLoader classLoader = (ClassLoader) entry.getValue().get();
                // The caller's context loader is saved, and the entry's loader is installed so
                // Dubbo code that resolves classes through the context loader finds them; finally
                // restores the saved one even on failure.
                ClassLoader tccl = Thread.currentThread().getContextClassLoader();
                Thread.currentThread().setContextClassLoader(classLoader);
                try {

                    Class DefaultCommandExecutorClass = classLoader.loadClass(pre + "dubbo.qos.command.DefaultCommandExecutor");
                    Class CommandContextClass = classLoader.loadClass(pre + "dubbo.qos.command.CommandContext");
                    Constructor commandContextConstructor = CommandContextClass.getConstructor(String.class, String[].class, boolean.class);
                    // Only the argument values are passed, in the map's iteration order.
                    String[] args = commandContext.getArgsMap().values().toArray(new String[0]);
                    Object command = commandContextConstructor.newInstance(commandContext.getCommandName(), args, true);
                    Object executor = DefaultCommandExecutorClass.getConstructor().newInstance();
                    Method execute = DefaultCommandExecutorClass.getMethod("execute", CommandContextClass);
                    Object res = execute.invoke(executor, command);

                    // Outcomes are concatenated without keys: two entries returning "OK" and
                    // "service not found" give "\tSUCCESS\t\tSUCCESS, no dubbo service found\t".
                    if ("OK".equals(res)) {
                        result.append("\t").append("SUCCESS").append("\t");
                    } else if ("service not found".equals(res)) {
                        result.append("\t").append("SUCCESS, no dubbo service found").append("\t");
                    } else {
                        result.append("\t").append(res).append("\t");
                    }
                } catch (Exception e) {
                    // A failing entry is recorded as its full key plus "\tFAIL", and the loop goes
                    // on with the remaining entries.
                    LOGGER.error("Dubbo Offline fail,", e);
                    result.append(entry.getKey()).append("\t").append("FAIL");
                } finally {
                    Thread.currentThread().setContextClassLoader(tccl);
                }
            }
            MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("DUBBO", "ACTIVE_TRACE_Graceful_Shutdown", result.toString());
            MicroServiceEventUploadUtil.uploadEventAsync(event);
            return result.toString();
        }
        // Reached only when entries exist and the command is not offline; no event is uploaded.
        return "Can not find " + commandContext.getCommandName() + " command!" + "\t";
    }

    @Override
    public String getName() {
        return "Dubbo";
    }

    @Override
    public boolean skipShowRes() {
        return false;
    }


}
