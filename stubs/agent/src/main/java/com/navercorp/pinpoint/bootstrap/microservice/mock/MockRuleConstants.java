/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the mock rules in force. The real agent has them pushed; here
 * they are the JSON lists of MseMockRule in the settings profiler.micro.service.mock.rules and
 * profiler.micro.service.mock.test.rules, read when this class loads and each time the agent settings change.
 */
package com.navercorp.pinpoint.bootstrap.microservice.mock;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.microservice.JsonText;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceSettings;
import com.navercorp.pinpoint.profiler.stub.Agent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MockRuleConstants {

    public static volatile List<MseMockRule> MOCK_RULES = rules("profiler.micro.service.mock.rules");
    public static volatile List<MseMockRule> TEST_MOCK_RULES = rules("profiler.micro.service.mock.test.rules");

    static {
        ProfilerConfig config = Agent.getTraceContext() == null ? null : Agent.getTraceContext().getProfilerConfig();
        if (config != null) {
            config.addListener((properties, changes) -> {
                MOCK_RULES = rules("profiler.micro.service.mock.rules");
                TEST_MOCK_RULES = rules("profiler.micro.service.mock.test.rules");
            });
        }
    }

    private MockRuleConstants() {
    }

    private static List<MseMockRule> rules(String key) {
        return new CopyOnWriteArrayList<MseMockRule>(JsonText.parseList(MicroServiceSettings.get(key, ""), MseMockRule.class));
    }
}
