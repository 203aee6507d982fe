/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a JUnit 4 runner that starts the agent
 * in-process before JUnit reads the test class, so library classes the test names are loaded woven.
 * Use: @RunWith(AgentRunner.class).
 */
package com.navercorp.pinpoint.profiler.stub;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

public class AgentRunner extends BlockJUnit4ClassRunner {

    public AgentRunner(Class<?> testClass) throws InitializationError {
        super(start(testClass));
    }

    private static Class<?> start(Class<?> testClass) {
        Agent.start();
        return testClass;
    }
}
