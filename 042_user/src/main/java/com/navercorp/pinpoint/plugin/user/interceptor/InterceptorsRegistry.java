package com.navercorp.pinpoint.plugin.user.interceptor;

import com.navercorp.pinpoint.bootstrap.instrument.matcher.pointcuts.ClassPointcut;
import com.navercorp.pinpoint.bootstrap.instrument.matcher.pointcuts.MethodPointcut;
import com.navercorp.pinpoint.bootstrap.instrument.matcher.pointcuts.TransformationDescriptor;
import com.navercorp.pinpoint.bootstrap.interceptor.DynamicAroundInterceptor;
import com.navercorp.pinpoint.bootstrap.interceptor.registry.IInterceptorsRegistry;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Indexes interceptors by class pointcut, then by method pointcut. register and lookup synchronize
 * on this instance; iterator does not.
 */
public class InterceptorsRegistry implements IInterceptorsRegistry<DynamicAroundInterceptor> {

  private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
  private Map<ClassPointcut, Map<MethodPointcut, Set<DynamicAroundInterceptor>>> pointcutsRegistry;

  public InterceptorsRegistry() {
    pointcutsRegistry = new HashMap<ClassPointcut, Map<MethodPointcut, Set<DynamicAroundInterceptor>>>();
  }

  @Override
  public final synchronized void register(DynamicAroundInterceptor interceptor) {
    TransformationDescriptor descriptor = interceptor.getTransformationDescriptor();

    // Keys match through the equals and hashCode of ClassPointcut and MethodPointcut. Inner maps
    // and sets are not removed here, even when empty.
    Map<MethodPointcut, Set<DynamicAroundInterceptor>> classInterceptors = pointcutsRegistry.get(descriptor.getClassPointcut());

    if (classInterceptors == null) {
      classInterceptors = new HashMap<MethodPointcut, Set<DynamicAroundInterceptor>>();
      pointcutsRegistry.put(descriptor.getClassPointcut(), classInterceptors);
    }

    MethodPointcut methodPointcut = descriptor.getMethodPointcut();

    Set<DynamicAroundInterceptor> existingInterceptors = classInterceptors.get(methodPointcut);

    // A fresh copy is built and swapped in, so a set handed out by lookup is never changed afterwards.
    Set<DynamicAroundInterceptor> pointcutInterceptors = existingInterceptors == null
        ? new HashSet<DynamicAroundInterceptor>()
        : new HashSet<DynamicAroundInterceptor>(existingInterceptors);
    classInterceptors.put(methodPointcut, pointcutInterceptors);

    // Retransformation for already transformed class and pointcut should not result in duplicate interceptors.
    // However, if previous versions of the class exist, there will be duplicate interceptors.
    // When such cases occur, remove the orphaned previous version.
    boolean previousVersionExists = pointcutInterceptors.remove(interceptor);

    if (previousVersionExists && logger.isInfoEnabled()) {
      logger.info("just replaced an existing (orphaned) interceptor due to class retransformation: " + descriptor, new Object[0]);
    }

    // HashSet.add keeps an equal element that is already present, so the remove above is what lets
    // this newer instance replace it.
    pointcutInterceptors.add(interceptor);
  }

  /**
   * A descriptor with an empty set counts as not instrumented, the same as one never registered.
   */
  public final boolean isMethodInstrumented(TransformationDescriptor td) {
    Set<DynamicAroundInterceptor> pointcutInterceptors = lookup(td);
    return pointcutInterceptors != null && !pointcutInterceptors.isEmpty();
  }

  /**
   * Returns null if either level is missing. The returned set is the current inner set; register
   * replaces it rather than changing it, so it may be read after the lock is released.
   */
  public final synchronized Set<DynamicAroundInterceptor> lookup(TransformationDescriptor td) {
    Map<MethodPointcut, Set<DynamicAroundInterceptor>> classInterceptors = pointcutsRegistry.get(td.getClassPointcut());

    if (classInterceptors == null) {
      return null;
    }

    return classInterceptors.get(td.getMethodPointcut());
  }

  /**
   * The view is live and unsynchronized, so a caller iterating while register runs must
   * synchronize on this registry.
   */
  public final Iterator<Map.Entry<ClassPointcut, Map<MethodPointcut, Set<DynamicAroundInterceptor>>>> iterator() {
    return pointcutsRegistry.entrySet().iterator();
  }

}
