/*
 * Extends the filter list returned by an intercepted Dubbo ExtensionLoader call, choosing what to
 * add from the key in args[1]. For "reference.filter", on a loader whose type is not the cluster
 * filter interface, it turns on the Dubbo 2.7 flag in Dubbo27xMetricsCenter and appends the
 * outlier-metrics and consumer auth filters. For "service.filter" it puts the provider auth filter
 * at the front.
 */
package com.navercorp.pinpoint.plugin.reactive.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.outlier.Dubbo27xMetricsCenter;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.reactive.auth.dubbo.apache.AuthConsumerFilter;
import com.navercorp.pinpoint.plugin.reactive.auth.dubbo.apache.AuthProviderFilter;
import com.navercorp.pinpoint.plugin.reactive.outlier.dubbo.apache.OutlierMetricsFilter;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.dubbo.common.extension.ExtensionLoader;

public class ApacheDubboFilterInterceptor implements AroundInterceptor {


	private final String REFERENCE_FILTER = "reference.filter";
	private final String SERVICE_FILTER = "service.filter";
	private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

	@SuppressWarnings("unchecked")
	public void before(Object target, Object[] args) {
	}

	@SuppressWarnings("unchecked")
	public void after(Object target, Object[] args, Object result, Throwable throwable) {
		String key = (String) args[1];

 
		boolean isCluster = false;
		ExtensionLoader loader = (ExtensionLoader) target;
		try {
			// The loader's private type field is read by reflection to learn which extension
			// interface it serves; if this or any later step throws, the outer catch ends the call
			// and the list keeps whatever was added so far.
			Field type = ExtensionLoader.class.getDeclaredField("type");
			type.setAccessible(true);
			Class typeValue = (Class) type.get(loader);
			isCluster = "org.apache.dubbo.rpc.cluster.filter.ClusterFilter".equals(typeValue.getName());

            if (key.equals(REFERENCE_FILTER) && !isCluster) {
				Dubbo27xMetricsCenter.setDubbo27(true);
				((List) result).add(new OutlierMetricsFilter());
				LOGGER.info("add OutlierMetricsFilter to reference filters");

				((List) result).add(new AuthConsumerFilter());
				LOGGER.info("add AuthConsumerFilter to reference filters");
			} else if (key.equals(SERVICE_FILTER)) {
				AuthProviderFilter authProviderFilter = new AuthProviderFilter();
				// Index 0 makes the provider auth filter run first; if the list refuses a
				// positional insert, the filter is appended once instead.
				try {
					((List)result).add(0,authProviderFilter);
					LOGGER.info("add AuthProviderFilter to service filters");
				} catch (Exception e) {
					if (!((List)result).contains(authProviderFilter)) {
						((List)result).add((authProviderFilter));
						LOGGER.info("add AuthProviderFilter to service filters");
					}
				}
			}
		} catch (Exception e) {
		}
	}

}
