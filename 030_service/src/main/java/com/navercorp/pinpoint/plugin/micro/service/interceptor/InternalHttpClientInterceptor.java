/*
 * Redirects outgoing Apache HttpClient requests whose host's first label contains "-svc" to one
 * endpoint picked from a Nacos-fed endpoint cache, honoring a canary tag from the trace baggage or
 * the environment. after() runs once a route has been computed. It subscribes the host for
 * endpoint notifications, adds the app id header, and derives the service name from the host.
 * route() narrows that service's cached endpoints by tag, loadBalance() picks one at random, and
 * the pick is written by reflection into the route's final targetHost. Only NacosNotifyListener
 * fills the cache, so requests made before any notification keep their original route.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceCommonUtil;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryConstants;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryUtil;
import com.navercorp.pinpoint.bootstrap.microservice.canary.EnvInfo;
import com.navercorp.pinpoint.bootstrap.microservice.canary.EnvUtils;
import com.navercorp.pinpoint.bootstrap.microservice.canary.Tag;
import com.navercorp.pinpoint.bootstrap.microservice.registry.NotifyListener;
import com.navercorp.pinpoint.bootstrap.microservice.registry.SpringBootRegistry;
import com.navercorp.pinpoint.bootstrap.microservice.xds.Endpoint;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.StringUtils;
import com.navercorp.pinpoint.plugin.micro.service.gray.sc.Endpoint2HttpHost;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.conn.routing.HttpRoute;
import org.springframework.util.CollectionUtils;

public class InternalHttpClientInterceptor implements AroundInterceptor {

  static {
    // Asks the JVM to cache DNS lookups for only one second; these are process-wide properties,
    // set once when the class loads.
    System.setProperty("networkaddress.cache.ttl", "1");
    System.setProperty("sun.net.inetaddr.ttl", "1");
  }

  private final TraceContext traceContext;
  /**
   * Maps the service name reported by each Endpoint to its deduplicated endpoints. Each
   * notification replaces the lists of the services it names, and entries are never removed;
   * after() reads it by the name derived from the host.
   */
  private volatile ConcurrentHashMap<String, List<Endpoint2HttpHost>> serviceName2HttpHost
          = new ConcurrentHashMap<>();
  private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

  public InternalHttpClientInterceptor(TraceContext traceContext) {
    this.traceContext = traceContext;
  }

  @Override
  public void before(Object target, Object[] args) {

  }

  @Override
  public void after(Object target, Object[] args, Object result, Throwable throwable) {
    // result is the route the intercepted method returned, and args[0] and args[1] are its target
    // host and request; the casts depend on that signature.
    HttpRoute route = (HttpRoute)result;
    HttpHost targetHost = (HttpHost)args[0];
    // Subscribes under the full host name on every call, while the cache is looked up by the
    // shorter service name below; the listener stores whatever service names the endpoints carry.
    SpringBootRegistry.subscribe(targetHost.getHostName(), "nacos", new NacosNotifyListener());
    HttpRequestWrapper wrapper = (HttpRequestWrapper)args[1];
    // The header is added before the "-svc" check, so requests to outside hosts carry it too.
    wrapper.addHeader("__micro.service.app.id__", MicroServiceCommonUtil.getAppId());
    String hostName = targetHost.getHostName();
    // A host whose first label has no "-svc" (an outside host, an IP address) keeps its route. Example:
    // "order-svc.default" gives head "order-svc" and targetSvc "order".
    String hostNameHead = hostName.split("\\.")[0];
    if (hostNameHead.indexOf("-svc") < 0) {
      return;
    }
    String targetSvc = hostNameHead.substring(0,hostNameHead.indexOf("-svc"));

    // An unknown service yields an empty list, which route() returns as is and loadBalance() turns
    // into null, leaving the route unchanged.
    List<Endpoint2HttpHost> list = serviceName2HttpHost.get(targetSvc);
    if (list == null) {
      list = new ArrayList<>();
    }
    List<Endpoint2HttpHost> routerRes = route(wrapper, list);
    HttpHost selectedHost = loadBalance(routerRes);
    if (selectedHost == null) {
      return;
    }
    try {
      // HttpRoute.targetHost is final; make it writable so the selected host can be written
      Field targetHostField = ClassLoadUtils.getField(HttpRoute.class, "targetHost");
      // With no such field the route stays as it was; any reflection failure is only logged, and
      // the request goes to the original host.
      if (targetHostField != null) {
        ClassLoadUtils.updateFinalModifierField(targetHostField);
        targetHostField.set(route, selectedHost);
      }
    } catch (Exception e) {
      LOGGER.error("http set target http host enhance error:" + e.getMessage());
    }
  }

  /**
   * Keeps the endpoints whose tag matches the request's tag. The request tag is the name of the
   * first Tag in the baggage item "__microservice_tag__". An endpoint's tag is the tag value of
   * the first entry parsed from its tag string. With no request tag only untagged endpoints match,
   * and with a tag only equal tags match. Example: request tag "gray" against endpoints tagged
   * "gray", untagged and "blue" keeps only the first. If nothing matches, the whole list is
   * returned so traffic still flows.
   */
  private List<Endpoint2HttpHost> route(HttpRequestWrapper request, List<Endpoint2HttpHost> list) {
    List<Endpoint2HttpHost> resultList = new ArrayList<>();
    Trace trace = traceContext.currentRawTraceObject();
    LOGGER.warn("[Http] current raw trace: " + trace);
    if (trace != null) {
      LOGGER.warn("[Http] traceId: " + trace.getTraceId());
      LOGGER.warn("[Http] trace baggageItems: " + trace.getTraceId().baggageItems());
    }
    List<Tag> tagsList = null;
    if (trace != null
            && !StringUtils.isEmpty(trace.getTraceId().baggageItems().get("__microservice_tag__"))) {
      tagsList = CanaryUtil.parseArray(trace.getTraceId().baggageItems().get("__microservice_tag__"),
              Tag.class);
      LOGGER.warn("[Http] get tagsList: " + tagsList);
    }
    String tag = null;
    if (tagsList != null && tagsList.size() > 0) {
      tag = tagsList.get(0).getName();
    }

    // The fallback runs when the baggage gave a null or empty tag list; only the first parsed env
    // entry's tag is used, and only when tag tracing is enabled.
    if (CollectionUtils.isEmpty(tagsList)) {
      if (MicroServiceConfig.isMseTagTraceEnable()) {
        List<EnvInfo> envs = EnvUtils.parseEnv(CanaryConstants.DYNAMIC_ROUTER_ENVS);
        if (envs.size() != 0) {
          EnvInfo envInfo = envs.get(0);
          tag = envInfo.getTag();
        }
      }
      LOGGER.debug("[Http] get tagsList from env: " + tagsList);
    }

    for (Endpoint2HttpHost endpoint2HttpHost : list) {
      String targetTag = null;
      List<Tag> targetTagsList = CanaryUtil.parseArray(endpoint2HttpHost.getEndpoint().getTag(),
              Tag.class);
      if (targetTagsList != null && targetTagsList.size() > 0) {
        targetTag = targetTagsList.get(0).getTag();
      }
      if (tag == null && targetTag == null) {
        resultList.add(endpoint2HttpHost);
        LOGGER.warn("[Http] endpoint2HttpHost uri: " + endpoint2HttpHost.getHttpHost().toURI());
      } else if (tag != null && tag.equals(targetTag)) {
        resultList.add(endpoint2HttpHost);
        LOGGER.warn("[Http] endpoint2HttpHost uri: " + endpoint2HttpHost.getHttpHost().toURI());
      }
    }

    if (resultList.size() <= 0) {
      return list;
    }
    return resultList;
  }

  /**
   * Returns null for a null or empty list and the only host for one entry; otherwise any index is
   * equally likely, e.g. three hosts give index 0, 1 or 2.
   */
  private HttpHost loadBalance(List<Endpoint2HttpHost> endpoint2HttpHosts) {
    if (endpoint2HttpHosts == null || endpoint2HttpHosts.size() <= 0) {
      return null;
    } else if (endpoint2HttpHosts.size() == 1) {
      return endpoint2HttpHosts.get(0).getHttpHost();
    } else {
      return endpoint2HttpHosts.get(new Random().nextInt(endpoint2HttpHosts.size())).getHttpHost();
    }
  }
  /**
   * Groups the notified endpoints by service name in a fresh map, skipping duplicates through
   * List.contains, which relies on Endpoint2HttpHost.equals. Building each list before publishing
   * it means after() sees either the old list or the complete new one. Services absent from a
   * notification keep their old lists. Returns the list of the last endpoint's service, or an
   * empty list for null input.
   */
  private List<Endpoint2HttpHost> endpoints2HttpHosts(List<Endpoint> endpoints) {
    List<Endpoint2HttpHost> endpoint2HttpHosts = Collections.emptyList();
    if (endpoints == null) {
      return endpoint2HttpHosts;
    }
    ConcurrentHashMap<String, List<Endpoint2HttpHost>> tmpServiceName2HttpHost = new ConcurrentHashMap<>();
    for (Endpoint endpoint : endpoints) {
      String serviceName = endpoint.getServiceName();
      tmpServiceName2HttpHost.putIfAbsent(serviceName, new ArrayList<>());
      endpoint2HttpHosts = tmpServiceName2HttpHost.get(serviceName);
      HttpHost httpHost = new HttpHost(endpoint.getHost(), endpoint.getPort());
      Endpoint2HttpHost endpoint2HttpHost = new Endpoint2HttpHost(httpHost, endpoint);
      if (!endpoint2HttpHosts.contains(endpoint2HttpHost)) {
        endpoint2HttpHosts.add(endpoint2HttpHost);
      }
    }
    for (String serviceName : tmpServiceName2HttpHost.keySet()) {
      serviceName2HttpHost.put(serviceName, tmpServiceName2HttpHost.get(serviceName));
    }
    return endpoint2HttpHosts;
  }

  /**
   * Receives endpoint lists from the registry subscription made in after() and refreshes the
   * shared cache with them.
   */
  private class NacosNotifyListener implements NotifyListener {
    @Override
    public void notify(List<Endpoint> urls) {
      InternalHttpClientInterceptor.this.endpoints2HttpHosts(urls);
    }
  }

}
