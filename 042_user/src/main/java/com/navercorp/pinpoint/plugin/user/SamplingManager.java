/*
 * Keeps one Metadata per registered TransformationDescriptor in a concurrent map and answers
 * sampling queries from it. A descriptor that was never registered is never sampled. For a
 * registered one, the answer is read at call time from the enabled flag of the descriptor's method
 * pointcut, so no sampling state is stored per entry. Lookups depend on the descriptor's equals
 * and hashCode.
 */
package com.navercorp.pinpoint.plugin.user;

import com.navercorp.pinpoint.bootstrap.config.IConfig;
import com.navercorp.pinpoint.bootstrap.instrument.matcher.pointcuts.MethodPointcut;
import com.navercorp.pinpoint.bootstrap.instrument.matcher.pointcuts.TransformationDescriptor;
import com.navercorp.pinpoint.bootstrap.util.ISamplingManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SamplingManager implements ISamplingManager
{
	private Map<TransformationDescriptor, Metadata> _registry;

	public SamplingManager(IConfig config)
	{
		_registry = new ConcurrentHashMap<TransformationDescriptor, Metadata>();

		new Metadata();
	}

	@Override
	public final ISamplingManager register(TransformationDescriptor context)
	{
		// A second register call with an equal descriptor keeps the existing entry and still
		// returns this, so calls can be chained.
		if (!_registry.containsKey(context))
		{
			_registry.put(context, new Metadata());
		}
		return this;
	}

	@Override
	public final boolean shouldSample(TransformationDescriptor context)
	{
	  Metadata metadata = _registry.get(context);
	  
		if (metadata == null)
			return false;
		
		return metadata.shouldSample(context);
	}

	final Metadata lookup(TransformationDescriptor context)
	{
		return _registry.get(context);
	}
  
  static final class Metadata
  {
    final boolean shouldSample(TransformationDescriptor descriptor)
    {
      final MethodPointcut methodPointcut = descriptor.getMethodPointcut();

      return methodPointcut.isEnabled();
    }
  }
}
