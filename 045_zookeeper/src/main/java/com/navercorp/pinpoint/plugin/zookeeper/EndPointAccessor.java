/*
 * Accessor pair that ZookeeperPlugin attaches to instrumented clients to hold their address list.
 */
package com.navercorp.pinpoint.plugin.zookeeper;

import java.util.List;

public interface EndPointAccessor {
	
	public void _$PINPOINT$_setEndPoint(List<String> addresses);
	
	public List<String> _$PINPOINT$_getEndPoint();
}
