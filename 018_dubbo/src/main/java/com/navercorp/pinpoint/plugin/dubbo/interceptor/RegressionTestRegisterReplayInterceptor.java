/*
 * Registers replay command listeners for Dubbo providers after a container "start" or an "export"
 * call while replay is on, and removes them when "stop" or "unexport" runs. Each listener splits a
 * comma-separated command and builds a lazy iterator of replay tasks from the replay datasource:
 * every recorded entry for the application, a time range, or one txId/spanId pair. A task finds
 * the recorded API in a shared registry keyed by "interface:method" plus argument type names,
 * marks the call through Dubbo context attachments, decodes the recorded arguments and invokes the
 * provider method by reflection, reporting a TaskResult. The registry is filled from service beans
 * on export or start, and the static runing flag gates registration and stops pending iterators
 * after deregistration.
 */
package com.navercorp.pinpoint.plugin.dubbo.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayCallContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayData;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDatasource;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDecoder;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayEvent;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor0;
import com.navercorp.pinpoint.bootstrap.logging.PLogger;
import com.navercorp.pinpoint.bootstrap.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.replay.CommandConstants;
import com.navercorp.pinpoint.common.replay.CommandListener;
import com.navercorp.pinpoint.common.replay.CommandType;
import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.common.replay.ReplayResultConstants;
import com.navercorp.pinpoint.common.replay.Task;
import com.navercorp.pinpoint.common.replay.TaskContext;
import com.navercorp.pinpoint.common.replay.TaskResult;
import com.navercorp.pinpoint.common.util.ArrayUtils;
import com.navercorp.pinpoint.common.util.TimeUnitUtil;
import com.navercorp.pinpoint.plugin.dubbo.model.RecordResult;
import com.navercorp.pinpoint.plugin.dubbo.version.DubboClassService;
import com.navercorp.pinpoint.plugin.dubbo.version.PackagePrefix;
import com.navercorp.pinpoint.plugin.dubbo.version.PackageUtils;
import com.navercorp.pinpoint.plugin.dubbo.version.repeater.DubboProviderRepeater;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public class RegressionTestRegisterReplayInterceptor implements AroundInterceptor0 {
    private static final PLogger logger = PLoggerFactory.getLogger(RegressionTestRegisterReplayInterceptor.class.getName());

    /**
     * Positions in the comma-split command, so "name,abc,7" yields txId "abc" and spanId 7; the
     * max index is used to check that both fields are present with one bounds test.
     */
    private static final int TXID_INDEX = 1;
    private static final int SPANID_INDEX = 2;
    private static final int TXID_SPANID_MAX_INDEX = Math.max(TXID_INDEX, SPANID_INDEX);

    /**
     * Listener fields are static, so every interceptor instance shares them; deregistration
     * removes whichever instances the last registration created.
     */
    private static volatile RegressionTestAllCommandListener regressionTestAllCommandListener;

    private static volatile RegressionTestRealTimeCommandListener regressionTestRealTimeCommandListener;

    private static volatile RegressionTestPerpetualCommandListener regressionTestPerpetualCommandListener;

    private static volatile RegressionTestTxidSpanidCommandListener regressionTestTxidSpanidCommandListener;

    private static volatile RegressionTestTxidSpanidNoCacheCommandListener regressionTestTxidSpanidNoCacheCommandListener;

    /**
     * True from listener registration until deregistration; task iterators also read it in
     * hasNext, so clearing it ends any replay still being iterated.
     */
    private static AtomicBoolean runing = new AtomicBoolean();

    /**
     * One registry shared by all interceptor instances and all tasks, created lazily by
     * initDubboProviderApi.
     */
    private static volatile DubboProviderApi dubboProviderApi;

    protected final MethodDescriptor methodDescriptor;
    protected final TraceContext traceContext;

    /**
     * Resolved per interceptor from the intercepted class name's package prefix; used to walk
     * service beans and to set context attachments, so it must be set before either happens.
     */
    private volatile DubboClassService dubboClassService ;

    public RegressionTestRegisterReplayInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        this.traceContext = traceContext;
        this.methodDescriptor = descriptor;
    }

    /**
     * Resolves only while the field is null; after() calls it before registering listeners or
     * filling the registry, which both dereference it.
     */
    private void inidDubboClassService(){
        if (dubboClassService == null){
            synchronized (this){
                PackagePrefix packagePrefix = PackageUtils.findPackagePrefixByClassName(methodDescriptor.getClassName());
                dubboClassService = PackageUtils.findDubboClassService(packagePrefix);
            }
        }
    }

    @Override
    public void before(Object target) {
        // Deregistration runs before the stop/unexport body; requiring runing means a second stop
        // or unexport after the first does nothing.
        ReplayContext replayContext = getReplayContext();
        // if is deregister method
        if (isDeregisterMethod(methodDescriptor.getMethodName()) && runing.get()) {
            deregisterCommandListener(replayContext);
            // Clearing the flag after deregistering lets a later start or export register fresh
            // listeners, and makes open task iterators report no more elements.
            runing.set(false);
        }
    }

    @Override
    public void after(Object target, Object result, Throwable throwable) {
        // Runs only after start/export returns, and only when the replay context reports
        // replaying.
        String methodName = methodDescriptor.getMethodName();
        if (!isRegisterMethod(methodName)) {
            return;
        }

        ReplayContext replayContext = getReplayContext();
        if (!replayContext.isReplaying()) {
            return;
        }

        inidDubboClassService();

        // compareAndSet lets exactly one caller per running period register listeners; other
        // start/export calls skip to filling the registry.
        if (runing.compareAndSet(false, true)) {
            registerCommandListener(replayContext);
        }
        // if is register method
        if (isExport(methodName)) {
            // Export scans just the exported target's service; container start scans every service
            // bean known to the class service.
            trySetDubboProviderApi(target);
        } else if (isContainerStart(methodName)) {
            fillAllApi();
        }
    }

    private boolean isRegisterMethod(String methodName) {
        return isContainerStart(methodName) || isExport(methodName);
    }

    private boolean isContainerStart(String methodName) {
        return methodName.equals("start");
    }

    private boolean isExport(String methodName) {
        return methodName.equals("export");
    }

    private boolean isDeregisterMethod(String methodName) {
        return methodName.equals("stop")
            || methodName.equals("unexport");
    }

    /**
     * These helpers go through traceContext on each call instead of caching, so listeners and
     * tasks always reach the context's current datasource and decoder.
     */
    private ReplayContext getReplayContext() {
        return traceContext.getReplayContext();
    }

    private ReplayDatasource getReplayDatasource() {
        return getReplayContext().getReplayDatasource();
    }

    private ReplayDecoder getReplayDecoder() {
        return getReplayDatasource().getReplayDecoder();
    }

    /**
     * Removes the five listeners created in registerCommandListener plus those owned by
     * DubboProviderRepeater.
     */
    private void deregisterCommandListener(ReplayContext replayContext) {
        replayContext.deregister(regressionTestAllCommandListener);
        replayContext.deregister(regressionTestRealTimeCommandListener);
        replayContext.deregister(regressionTestPerpetualCommandListener);
        replayContext.deregister(regressionTestTxidSpanidCommandListener);
        replayContext.deregister(regressionTestTxidSpanidNoCacheCommandListener);
        DubboProviderRepeater.deregisterCommandListener(replayContext);
    }

    /**
     * The registry is created before listeners become reachable, so a task built from a command
     * can always look up APIs; new listener objects are created on each registration.
     */
    private void registerCommandListener(ReplayContext replayContext) {
        logger.info("init dubbo provider replay api.");
        initDubboProviderApi();
        regressionTestAllCommandListener = new RegressionTestAllCommandListener();
        regressionTestRealTimeCommandListener = new RegressionTestRealTimeCommandListener();
        regressionTestPerpetualCommandListener = new RegressionTestPerpetualCommandListener();
        regressionTestTxidSpanidCommandListener = new RegressionTestTxidSpanidCommandListener();
        regressionTestTxidSpanidNoCacheCommandListener = new RegressionTestTxidSpanidNoCacheCommandListener();

        replayContext.register(regressionTestAllCommandListener);
        replayContext.register(regressionTestRealTimeCommandListener);
        replayContext.register(regressionTestPerpetualCommandListener);
        replayContext.register(regressionTestTxidSpanidCommandListener);
        replayContext.register(regressionTestTxidSpanidNoCacheCommandListener);
        DubboProviderRepeater.registerCommandListener(replayContext);
        logger.info("inited dubbo provider replay api.");
    }


    /**
     * Base listener: rejects a null command with a format exception, otherwise hands the full
     * command string to the subclass parser, and tags all commands as Dubbo replay commands.
     */
    abstract class DubboCommandListener implements CommandListener {
        protected final String name;

        public DubboCommandListener(String name) {
            this.name = name;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public Iterator<Task> taskIterator(String command) {
            logger.info("replayManagementMbean get command : " + (command == null ? "null" : command));
            if (command == null) {
                throw CommandListener.createFormatException("command(null) must not be null");
            }
            return buildIterator(command);
        }

        @Override
        public CommandType commandType() {
            return CommandType.DUBBO_REPLAY_COMMAND;
        }

        // success return Iterator<Task>
        // error return Collections.emptyIterator() && throw new CommandFormatException()
        abstract Iterator<Task> buildIterator(String command);
    }

    /**
     * Replays every recorded entry for this application from the current datasource; only the
     * command text is passed on to the tasks.
     */
    class RegressionTestAllCommandListener extends DubboCommandListener {

        public RegressionTestAllCommandListener() {
            super("REPLAY_DUBBO_REGRESSION_TEST_ALL");
        }

        @Override
        Iterator<Task> buildIterator(String command) {
            TaskIteratorBuilder taskIteratorBuilder = new TaskIteratorBuilder(command);
            return taskIteratorBuilder.buildAllAppDataIterator();
        }
    }

    /**
     * Accepts "name,last,<duration>", "name,<start>,<end>" with times as yyyy-MM-dd-HH-mm-ss, or
     * "name,<txId>,<spanId>", all against the real-time datasource.
     */
    class RegressionTestRealTimeCommandListener extends DubboCommandListener {
        private static final int ATTR1_INDEX = 1;
        private static final int ATTR2_INDEX = 2;
        private static final String LAST_STR = "last";

        /**
         * Only attr1 is tested against this pattern: four-digit year, then five hyphen-separated
         * one- or two-digit fields; a match selects the time range branch.
         */
        private final Pattern timeFormat = Pattern.compile("^\\d{4,4}-\\d{1,2}-\\d{1,2}-\\d{1,2}-\\d{1,2}-\\d{1,2}$");

        /**
         * Parses in the JVM default time zone; the listener instance owns this formatter.
         */
        private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

        public RegressionTestRealTimeCommandListener() {
            super("REPLAY_DUBBO_REAL_TIME_REGRESSION_TEST");
        }

        @Override
        Iterator<Task> buildIterator(String command) {
            String[] messages = command.split(",");
            if (!CommandConstants.indexAvailable(messages, ATTR1_INDEX) || !CommandConstants.indexAvailable(messages, ATTR2_INDEX)) {
                throw CommandListener.createFormatException(String.format("command(%s) can not found attr1 or attr2", command));
            }
            // attr1/attr2: "last,<duration>", a start/end time range, or txId/spanId
            String attr1 = messages[ATTR1_INDEX].trim();
            String attr2 = messages[ATTR2_INDEX].trim();

            // The datasource is switched to real time before any form is chosen, so the switch
            // happens even when parsing later fails.
            getReplayDatasource().checkout(DatasourceInfo.realTime());

            TaskIteratorBuilder taskIteratorBuilder = new TaskIteratorBuilder(command);
            if (LAST_STR.equals(attr1)) {
                // The duration is subtracted from the current millisecond clock, so a value of
                // 60000 at time T replays entries in [T-60000, T].
                long range = TimeUnitUtil.transformToLong(attr2);
                long endTime = System.currentTimeMillis();
                long startTime = endTime - range;
                return taskIteratorBuilder.buildIteratorByRange(startTime, endTime);
            }

            if (timeFormat.matcher(attr1).matches()) {
                try {
                    long startTime = dateFormat.parse(attr1).getTime();
                    // attr2 is not pattern-checked; if it cannot be parsed the ParseException
                    // becomes a format exception naming both values.
                    long endTime = dateFormat.parse(attr2).getTime();
                    return taskIteratorBuilder.buildIteratorByRange(startTime, endTime);
                } catch (ParseException e) {
                    throw CommandListener.createFormatException(String.format("parse startTime(%s) or endTime(%s) error, format: %s", attr1, attr2, "yyyy-MM-dd-HH-mm-ss"));
                }
            }

            // Anything that is neither "last" nor a time is treated as txId and spanId, with a
            // spanId parse error reported against index 2.
            return new TransactionTaskIteratorBuilder(command).buildIterator(attr1, attr2, ATTR2_INDEX);
        }
    }

    /**
     * Accepts "name,<group>,all" or "name,<group>,<txId>,<spanId>", using the perpetual datasource
     * for that group.
     */
    class RegressionTestPerpetualCommandListener extends DubboCommandListener {
        private static final int GROUP_INDEX = 1;
        private static final int ATTR1_INDEX = 2;
        private static final int ATTR2_INDEX = 3;

        private static final String REPLAY_ALL_ATTR1_VALUE = "all";

        public RegressionTestPerpetualCommandListener() {
            super("REPLAY_DUBBO_PERPETUAL_REGRESSION_TEST");
        }

        @Override
        Iterator<Task> buildIterator(String command) {
            String[] messages = command.split(",");
            if (!CommandConstants.indexAvailable(messages, GROUP_INDEX)) {
                throw CommandListener.createFormatException(String.format("command(%s) can not found group", command));
            }
            String group = messages[GROUP_INDEX].trim();
            // The group is checked out before attr1 is validated, so a command missing attr1 still
            // switches the datasource.
            getReplayDatasource().checkout(DatasourceInfo.perpetual(group));

            if (!CommandConstants.indexAvailable(messages, ATTR1_INDEX)) {
                throw CommandListener.createFormatException(String.format("command(%s) can not found attr1", command));
            }

            String attr1 = messages[ATTR1_INDEX].trim();
            // "all" replays every entry for the application in the chosen group, without needing
            // attr2.
            if (REPLAY_ALL_ATTR1_VALUE.equals(attr1)) {
                TaskIteratorBuilder taskIteratorBuilder = new TaskIteratorBuilder(command);
                return taskIteratorBuilder.buildAllAppDataIterator();
            }

            if (!CommandConstants.indexAvailable(messages, ATTR2_INDEX)) {
                throw CommandListener.createFormatException(String.format("command(%s) can not found attr2", command));
            }
            String attr2 = messages[ATTR2_INDEX].trim();
            return new TransactionTaskIteratorBuilder(command).buildIterator(attr1, attr2, ATTR2_INDEX);
        }

    }


    /**
     * txId/spanId replay that stores the recorded data on the replay call context.
     */
    class RegressionTestTxidSpanidCommandListener extends DubboCommandListener {

        public RegressionTestTxidSpanidCommandListener() {
            super("REPLAY_DUBBO_REGRESSION_TEST_TXID_SPANID");
        }

        @Override
        Iterator<Task> buildIterator(String command) {
            TransactionTaskIteratorBuilder builder = new TransactionTaskIteratorBuilder(command);
            builder.setCacheReplayData(true);
            return builder.buildIterator();
        }
    }

    /**
     * Same txId/spanId replay, but the recorded data is not stored on the call context.
     */
    class RegressionTestTxidSpanidNoCacheCommandListener extends DubboCommandListener {

        public RegressionTestTxidSpanidNoCacheCommandListener() {
            super("REPLAY_DUBBO_REGRESSION_TEST_TXID_SPANID_NO_CACHE");
        }

        @Override
        Iterator<Task> buildIterator(String command) {
            TransactionTaskIteratorBuilder builder = new TransactionTaskIteratorBuilder(command);
            builder.setCacheReplayData(false);
            return builder.buildIterator();
        }
    }


    /**
     * cacheReplayData defaults to true, so the "all" and time range iterators always store
     * recorded data on the call context.
     */
    class TaskIteratorBuilder {
        protected String command;
        protected boolean cacheReplayData = true;

        public TaskIteratorBuilder(String command) {
            this.command = command;
        }

        public void setCacheReplayData(boolean cacheReplayData) {
            this.cacheReplayData = cacheReplayData;
        }

        Iterator<Task> buildAllAppDataIterator() {
            Iterator<ReplayData> replayDataIterator = getReplayDatasource().replayDataIterator(traceContext.getApplicationName());
            return buildIterator(replayDataIterator);
        }

        private Iterator<Task> buildIteratorByRange(long startTime, long endTime) {
            Iterator<ReplayData> replayDataIterator = getReplayDatasource().replayDataIterator(traceContext.getApplicationName(), startTime, endTime);
            return buildIterator(replayDataIterator);
        }

        /**
         * Tasks are created lazily, one per recorded entry; hasNext also requires runing, so after
         * deregistration no further tasks are produced even if data remains.
         */
        Iterator<Task> buildIterator(final Iterator<ReplayData> replayDataIterator) {
            return new Iterator<Task>() {
                @Override
                public boolean hasNext() {
                    return replayDataIterator.hasNext() && runing.get();
                }

                @Override
                public Task next() {
                    ReplayData replayData = replayDataIterator.next();
                    return new DubboReplayTask(replayData, command, cacheReplayData);
                }
            };
        }
    }

    class TransactionTaskIteratorBuilder extends TaskIteratorBuilder {
        public TransactionTaskIteratorBuilder(String command) {
            super(command);
        }

        /**
         * Unlike the three-argument overload, a command with fewer than three fields is logged and
         * yields an empty iterator instead of a format exception.
         */
        public Iterator<Task> buildIterator() {
            String[] commands = command.split(",");
            if (!CommandConstants.indexAvailable(commands, TXID_SPANID_MAX_INDEX)) {
                logger.error(CommandConstants.indexErrorFormat(command, TXID_SPANID_MAX_INDEX));
                return Collections.emptyIterator();
            }
            return buildIterator(commands[TXID_INDEX], commands[SPANID_INDEX], SPANID_INDEX);
        }

        /**
         * Example: spanIdStr "x" at index 2 throws a format exception with message
         * "Long.valueOf(messages[2]=x) error" wrapping the NumberFormatException.
         */
        public Iterator<Task> buildIterator(String txId, String spanIdStr, final int spanIdIndex) {
            long spanId = 0L;
            try {
                spanId = Long.valueOf(spanIdStr);
            } catch (Exception e) {
                throw CommandListener.createFormatException(String.format("Long.valueOf(messages[%s]=%s) error", spanIdIndex, spanIdStr), e);
            }
            final ReplayDatasource replayDatasource = getReplayDatasource();
            final ReplayData replayData = replayDatasource.getReplayData(txId, spanId);
            // An unknown txId/spanId pair produces no task rather than a failed one.
            if (replayData == null) {
                return Collections.emptyIterator();
            }
            return CommandListener.singleTaskIterator(new DubboReplayTask(replayData, command, cacheReplayData));
        }

    }


    /**
     * One replay of a recorded provider request; the task context received through setContext is
     * handed to the replay call context when it runs.
     */
    class DubboReplayTask implements Task {

        private TaskContext taskContext;

        final ReplayData replayData;
        final String command;
        final boolean cacheReplayData;


        public DubboReplayTask(ReplayData replayData, String command, boolean cacheReplayData) {
            this.replayData = replayData;
            this.command = command;
            this.cacheReplayData = cacheReplayData;
        }

        @Override
        public void setContext(TaskContext context) {
            this.taskContext = context;
        }

        @Override
        public void rejectedExecution(Throwable e) {
            logger.error("run DubboReplayTask error ", e);
        }

        @Override
        public TaskResult run() {
            return replay();
        }

        private TaskResult createErrorResult(String msg) {
            return TaskResult.newFail(ReplayResultConstants.MsgType.FAIL_DUBBO_REPLAY_TASK_ERROR, msg);
        }

        /**
         * Checks run in order: missing data, missing request, wrong record type, unknown API;
         * every failure after the first carries the datasource txId and spanId.
         */
        private TaskResult replay() {

            if (replayData == null) {
                return createErrorResult("replayData was null ");
            }
            ReplayEvent replayEvent = replayData.getRequestData();
            String txId = replayData.getTxId();
            long spanId = replayData.getSpanId();
            if (replayEvent == null) {
                return createErrorResult("requestData is null").setDatasourceTxId(txId).setDatasourceSpanId(spanId);
            }
            if (replayEvent.getDataType() != RecordDataType.DUBBO_PROVIDER.getCode()) {
                return createErrorResult(String.format("requestData.dataType(%s) is not DUBBO_PROVIDER.code(%s)", replayEvent.getDataType(), RecordDataType.DUBBO_PROVIDER.getCode())).setDatasourceTxId(txId).setDatasourceSpanId(spanId);
            }
            // The recorded API name and argument type names must match the key format built in
            // fillApi, or the lookup returns null.
            ApiKey apiKey = new ApiKey(replayEvent.getApi(), replayEvent.getArgTypes());
            ApiMethod apiMethod = dubboProviderApi.get(apiKey);
            if (apiMethod == null) {
                return createErrorResult(String.format("can not found dubbo provider api method %s for %s", apiKey.toString(), command)).setDatasourceTxId(txId).setDatasourceSpanId(spanId);
            }

            // The replay marker goes on the Dubbo context first; then a new replay call context is
            // created so its id can be attached too.
            dubboClassService.setAttachmentToContext("_##PINPOINT_REPLAY_CONTROLLER_CALL", "true");
            ReplayCallContext replayCallContext = getReplayContext().newReplayCallContext();
            replayCallContext.setTaskContext(taskContext);
            dubboClassService.setAttachmentToContext("_##PINPOINT_REPLAY_ID", Long.toString(replayCallContext.getId()));

            // Only the cached variant gives the call context the recorded data; the no-cache
            // listener leaves it unset.
            if (cacheReplayData) {
                // cache
                replayCallContext.setReplayData(replayData);
            }

            return apiMethod.invoke(replayData);
        }
    }

    /**
     * Registry of reflective entry points; the interface set records interfaces already scanned so
     * each is processed once.
     */
    private class DubboProviderApi {
        private final Set<Class> interfaces;
        // save key
        private final Map<ApiKey, ApiMethod> apis;

        /**
         * Passes classes not yet scanned, letting bean walks skip interfaces already in the
         * registry.
         */
        private final Predicate<Class> filter = (aClass) -> !hasInterface(aClass);

        public DubboProviderApi(Set<Class> interfaces, Map<ApiKey, ApiMethod> apis) {
            this.interfaces = interfaces;
            this.apis = apis;
        }

        ApiMethod get(ApiKey key) {
            return apis.get(key);
        }


        public boolean hasInterface(Class i) {
            return interfaces.contains(i);
        }


        protected void put(ApiKey key, ApiMethod value) {
            this.apis.put(key, value);
        }

        protected void addInterface(Class clzss) {
            this.interfaces.add(clzss);
        }

        public Predicate<Class> getFilter() {
            return filter;
        }
    }

    /**
     * Double-checked creation under the class lock; the volatile field publishes the registry with
     * its concurrent map and set to all threads.
     */
    private void initDubboProviderApi() {
        if (dubboProviderApi == null) {
            synchronized (RegressionTestRegisterReplayInterceptor.class) {
                if (dubboProviderApi == null) {
                    Map<ApiKey, ApiMethod> apis = new ConcurrentHashMap<>();
                    Set<Class> interfaces = ConcurrentHashMap.newKeySet();
                    dubboProviderApi = new DubboProviderApi(interfaces, apis);
                }
            }
        }
    }

    /**
     * Passes fillApi as the callback, the export target and the not-yet-scanned filter to the
     * class service.
     */
    private synchronized void trySetDubboProviderApi(Object target) {
        dubboClassService.consumerServiceBean((o, interfaceClass
        ) -> fillApi(o, interfaceClass)
            , target, dubboProviderApi.getFilter());
    }

    private synchronized void fillAllApi() {
        dubboClassService.serviceBeanForEach((o, interfaceClass) -> {
            fillApi(o, interfaceClass);
        }, dubboProviderApi.getFilter());
    }

    /**
     * Example: interface com.a.Foo with bar(String, int) gets key "com.a.Foo:bar" with
     * ["java.lang.String", "int"]; a no-arg method gets null argTypes, which Arrays.equals does
     * not equate with an empty array, and overloads differ only by their type lists.
     */
    private synchronized void fillApi(Object o, Class interfaceClass) {
        if (dubboProviderApi.hasInterface(interfaceClass)) {
            return;
        }
        // getDeclaredMethods lists only methods declared on this interface itself, not those
        // inherited from superinterfaces.
        for (Method method : interfaceClass.getDeclaredMethods()) {
            String[] argTypes = null;
            if (method.getParameterCount() > 0) {
                argTypes = new String[method.getParameterCount()];
                Class<?>[] types = method.getParameterTypes();
                for (int i = 0; i < types.length; i++) {
                    argTypes[i] = types[i].getName();
                }
            }
            ApiKey apiKey = new ApiKey(interfaceClass.getName() + ":" + method.getName(), argTypes);
            dubboProviderApi.put(apiKey, new ApiMethod(method, o, apiKey));
        }
        // The interface is marked scanned after all its methods are added, so hasInterface never
        // reports it before its keys exist.
        dubboProviderApi.addInterface(interfaceClass);
    }


    /**
     * Registry key; equality and hash compare argTypes element by element, so separately built
     * arrays with equal names match.
     */
    private class ApiKey {

        private final String apiName;

        private final String[] argTypes;

        public ApiKey(String apiName, String[] argTypes) {
            this.apiName = apiName;
            this.argTypes = argTypes;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ApiKey)) return false;
            ApiKey apiKey = (ApiKey) o;
            return Objects.equals(apiName, apiKey.apiName) &&
                Arrays.equals(argTypes, apiKey.argTypes);
        }

        @Override
        public int hashCode() {

            int result = Objects.hash(apiName);
            result = 31 * result + Arrays.hashCode(argTypes);
            return result;
        }

        @Override
        public String toString() {
            return "ApiKey{" +
                "apiName='" + apiName + '\'' +
                ", argTypes=" + Arrays.toString(argTypes) +
                '}';
        }
    }


    /**
     * A provider method bound to the service bean instance it was discovered on.
     */
    class ApiMethod {
        private final Method method;

        private final Object instance;

        private final ApiKey apiKey;

        public ApiMethod(Method method, Object instance, ApiKey apiKey) {
            this.method = method;
            this.instance = instance;
            this.apiKey = apiKey;
        }


        private TaskResult newInvokeErrorResult(String msg, Throwable throwable) {
            return TaskResult.newFail(ReplayResultConstants.MsgType.FAIL_DUBBO_REPLAY_TASK_INVOKE_ERROR,
                msg, throwable);
        }

        /**
         * The method's return value is discarded: success means no exception; any failure becomes
         * a fail result tagged with the record's txId and spanId.
         */
        public TaskResult invoke(ReplayData replayData) {
            String txId = replayData.getTxId();
            long spanId = replayData.getSpanId();
            ReplayEvent replayEvent = replayData.getRequestData();
            Object[] args = buildArgs(replayEvent);
            try {
                method.invoke(instance, args);
                return TaskResult.newNormalResult(String.format("invoke method(%s) succeed", method.getName())).setDatasourceTxId(txId).setDatasourceSpanId(spanId);
            } catch (IllegalAccessException e) {
                return newInvokeErrorResult(String.format("invoke method(%s) args(%s) error ", apiKey.toString(), Arrays.toString(args)), e).setDatasourceTxId(txId).setDatasourceSpanId(spanId);
            } catch (InvocationTargetException e) {
                // Unwraps the provider's own exception so the result reports it instead of the
                // reflection wrapper.
                return buildTargetExceptionResult(replayData, args, e);
            } catch (Throwable throwable) {
                return newInvokeErrorResult(String.format(" invoke method(%s) args(%s) error ", apiKey.toString(), Arrays.toString(args)), throwable).setDatasourceTxId(txId).setDatasourceSpanId(spanId);
            }
        }

        private TaskResult buildTargetExceptionResult(ReplayData replayData, Object[] args, InvocationTargetException e) {
            String txId = replayData.getTxId();
            long spanId = replayData.getSpanId();
            final Throwable targetException = e.getTargetException();
            return newInvokeErrorResult(String.format("invoke method(%s) args(%s) error ", apiKey.toString(), Arrays.toString(args)), targetException).setDatasourceTxId(txId).setDatasourceSpanId(spanId);
        }

        /**
         * Decodes the recorded API result as a RecordResult and compares its recorded exception
         * class with the given throwable; a missing result or exception gives false.
         */
        private boolean isResultThrowableClassEquals(ReplayEvent replayEvent, Throwable throwable) {
            if (replayEvent.getApiResult() == null) {
                return false;
            } else {
                final ReplayDecoder replayDecoder = getReplayDecoder();
                RecordResult recordResult = (RecordResult) replayDecoder.convertBodyValue(replayEvent.getApiResult(), null);
                if (recordResult.getException() == null) {
                    return false;
                }
                Throwable resultThrowable = (Throwable) replayDecoder.convertBodyValue(recordResult.getException(), null);
                return resultThrowable.getClass().equals(throwable.getClass());
            }
        }

        /**
         * Each recorded argument is decoded against the parameter's generic type; with two
         * parameters and one recorded argument, the second stays null, and null recorded values
         * stay null.
         */
        public Object[] buildArgs(ReplayEvent replayEvent) {
            Type[] types = method.getGenericParameterTypes();
            if (ArrayUtils.isEmpty(types)) {
                return new Object[0];
            }
            List argList = replayEvent.getArgBaseDatas();
            // No recorded arguments yields an empty array even when the method takes parameters;
            // the reflective call then fails and invoke reports it through its Throwable branch.
            if (argList == null || argList.isEmpty()) {
                return new Object[0];
            }
            Object[] argArray = new Object[types.length];
            for (int i = 0; i < types.length && i < argList.size(); i++) {
                Object arg = argList.get(i);
                if (arg != null) {
                    argArray[i] = getReplayDecoder().convertMetaValue(arg, types[i]);
                }
            }
            return argArray;
        }

    }
}
