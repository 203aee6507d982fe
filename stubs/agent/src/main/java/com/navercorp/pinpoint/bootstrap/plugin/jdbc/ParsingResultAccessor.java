/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the field a JDBC plug-in adds to prepared statements
 * to keep their parsed SQL.
 */
package com.navercorp.pinpoint.bootstrap.plugin.jdbc;

import com.navercorp.pinpoint.bootstrap.context.ParsingResult;

public interface ParsingResultAccessor {

    void _$PINPOINT$_setParsingResult(ParsingResult parsingResult);

    ParsingResult _$PINPOINT$_getParsingResult();
}
