/*
 * Holds a process-wide map from Java methods to MethodApi descriptions and uses it to build
 * MicroServiceMetaData for Spring Cloud reports. setMethodApiMap replaces the map and sets
 * mapVisited, which getMapVisited exposes.
 */
package com.navercorp.pinpoint.plugin.micro.service.common;

import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.metadata.MicroServiceMetaData;
import com.navercorp.pinpoint.bootstrap.microservice.metadata.ServiceDefinitionBuilder;
import com.navercorp.pinpoint.common.util.MethodApi;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MetadataUtils {
  /**
   * Static and unsynchronized; once set to true it is never reset.
   */
  private static boolean mapVisited = false;
  private static Map<Method, MethodApi> methodApiMap = new HashMap<>();

  public static boolean getMapVisited() {
    return mapVisited;
  }

  public static void setMethodApiMap(Map<Method, MethodApi> methodApiMap) {
    MetadataUtils.methodApiMap = methodApiMap;
    mapVisited = true;
  }
  public static MicroServiceMetaData buildSpringCloudMetadata(Map<String, String> reportInfoMap) {
    MicroServiceMetaData metadata = new MicroServiceMetaData();
    // With reporting enabled, the empty instance created above is replaced by a full definition
    // built from the report info and the current method map, which stays empty until
    // setMethodApiMap is called. Otherwise the report info is only attached as parameters.
    if (MicroServiceConfig.isMetadataReportEnable()) {
      metadata =  ServiceDefinitionBuilder.buildFullDefinition(reportInfoMap, methodApiMap);
    } else {
      metadata.setParameters(reportInfoMap);
    }
    return metadata;
  }
}
