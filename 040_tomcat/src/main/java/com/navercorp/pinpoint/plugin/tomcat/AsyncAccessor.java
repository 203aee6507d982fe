/*
 * Exposes a getter and setter pair for a boolean async flag.
 */
package com.navercorp.pinpoint.plugin.tomcat;

public interface AsyncAccessor {
    public void _$PINPOINT$_setAsync(boolean async);
    public boolean _$PINPOINT$_isAsync();
}
