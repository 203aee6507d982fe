/*
 * PointcutParser turns "@@"-separated lines into TransformationDescriptors, using a config built
 * from key/value pairs. The tests check the resulting class and method pointcuts, sampling after
 * registration, replacement of equal interceptors in InterceptorsRegistry, and per-method settings
 * from UserMethodBeanFilter. Two tests set the static ConfigUtils.TIER_NAME_SUFFIX, which stays
 * set after them and is shared by every test.
 */
package com.navercorp.pinpoint.plugin.user;

import com.navercorp.pinpoint.bootstrap.config.DefaultProfilerConfig;
import com.navercorp.pinpoint.bootstrap.instrument.matcher.pointcuts.ClassPointcut;
import com.navercorp.pinpoint.bootstrap.instrument.matcher.pointcuts.MethodPointcut;
import com.navercorp.pinpoint.bootstrap.instrument.matcher.pointcuts.TransformationDescriptor;
import com.navercorp.pinpoint.bootstrap.interceptor.DynamicAroundInterceptor;
import com.navercorp.pinpoint.plugin.user.interceptor.InterceptorsRegistry;
import com.navercorp.pinpoint.plugin.user.interceptor.UserMethodBeanFilter;
import org.junit.Test;

import java.util.Properties;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class UserPointcutTest {

    /**
     * Arguments come in key/value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
     * missing value.
     */
    private static DefaultProfilerConfig config(String... keyValues) {
        Properties properties = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            properties.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return new DefaultProfilerConfig(properties);
    }

    private static TransformationDescriptor parse(String line, DefaultProfilerConfig config) {
        PointcutParser parser = new PointcutParser();
        // The config must be set before parse, because the expected exclusion pattern comes from
        // its tier-specific entry.
        parser.setConfig(config);
        return parser.parse(line, new TransformationDescriptor());
    }

    @Test
    public void lineBecomesPointcutsWithTheTierExclusion() {
        // With suffix "web", the expected exclude pattern comes from "profiler.user.exclude.web":
        // "com.Acme.Internal*" becomes lower case, with dots escaped and * turned into .*. The
        // plain "profiler.user.exclude" value "Other" does not appear in it.
        ConfigUtils.TIER_NAME_SUFFIX = "web";
        DefaultProfilerConfig config = config("profiler.user.exclude", "Other", "profiler.user.exclude.web", "com.Acme.Internal*");
        // Empty fields between "@@" separators stay in place. The class name is expected lower
        // case with dots escaped, and "get*(String,int)" becomes a regex that allows spaces around
        // the comma.
        TransformationDescriptor td = parse("m1@@com.acme.InternalService@@get*(String,int)@@@@@@@@@@true@@@@@@false", config);
        assertEquals(new ClassPointcut("com\\.acme\\.internalservice", true), td.getClassPointcut());
        assertEquals(new MethodPointcut("m1", "get.*\\(String\\s*,\\s*int\\)", "", Pattern.compile("com\\.acme\\.internal.*"),
                true, false, false, false), td.getMethodPointcut());

        // A line with only three fields leaves the optional pattern arguments null.
        td = parse("m2@@com.acme.Shop@@order", config);
        assertEquals(new MethodPointcut("m2", "order", null, null), td.getMethodPointcut());
    }

    @Test
    public void samplingFollowsTheRegisteredPointcut() {
        // The manager is built before the suffix is set; sampling depends only on what is
        // registered later.
        SamplingManager sampling = new SamplingManager(config());
        ConfigUtils.TIER_NAME_SUFFIX = "web";
        TransformationDescriptor enabled = parse("a@@com.acme.A@@run", config());
        TransformationDescriptor disabled = parse("b@@com.acme.B@@run@@@@@@@@@@false@@false@@false@@false", config());
        // A descriptor is not sampled until it is registered.
        assertFalse(sampling.shouldSample(enabled));
        // register returns the manager, so calls can be chained.
        sampling.register(enabled).register(disabled);
        assertTrue(sampling.shouldSample(enabled));
        // Registering alone is not enough: the trailing false fields on line b keep it unsampled.
        assertFalse(sampling.shouldSample(disabled));
    }

    @Test
    public void registryReplacesAnEqualInterceptor() {
        TransformationDescriptor td = parse("a@@com.acme.A@@run", config());
        InterceptorsRegistry registry = new InterceptorsRegistry();
        assertFalse(registry.isMethodInstrumented(td));
        Dynamic first = new Dynamic(td);
        Dynamic second = new Dynamic(td);
        registry.register(first);
        registry.register(second);
        // A freshly parsed, equal line counts as instrumented, so descriptors compare by value.
        assertTrue(registry.isMethodInstrumented(parse("a@@com.acme.A@@run", config())));
        // Equal interceptors share one slot, and the later registration is the one kept.
        assertEquals(1, registry.lookup(td).size());
        assertSame(second, registry.lookup(td).iterator().next());
    }

    @Test
    public void methodSettingsComeFromTheConfig() {
        // The value "true,true,team=a" yields enable, entry and tags for the method named by the
        // key's suffix.
        UserMethodBeanFilter filter = UserMethodBeanFilter.of(config("profiler.user.method.com.acme.Shop.order", "true,true,team=a"));
        assertTrue(filter.isEnable("com.acme.Shop.order"));
        assertTrue(filter.isEntry("com.acme.Shop.order"));
        assertEquals("team=a", filter.getTags("com.acme.Shop.order"));
        assertFalse(filter.isEnable("com.acme.Shop.cancel"));
        // An unknown or empty name gives empty tags, not null.
        assertEquals("", filter.getTags(""));
    }

    /** equal by descriptor, so a second registration replaces the first */
    private static final class Dynamic implements DynamicAroundInterceptor {
        private final TransformationDescriptor td;

        Dynamic(TransformationDescriptor td) {
            this.td = td;
        }

        @Override
        public TransformationDescriptor getTransformationDescriptor() {
            return td;
        }

        @Override
        public void before(Object target, Object[] args) {
        }

        @Override
        public void after(Object target, Object[] args, Object result, Throwable throwable) {
        }

        @Override
        public boolean equals(Object o) {
            // Only the descriptor decides equality, so two instances built from one descriptor are
            // equal.
            return o instanceof Dynamic && ((Dynamic) o).td.equals(td);
        }

        @Override
        public int hashCode() {
            return td.hashCode();
        }
    }
}
