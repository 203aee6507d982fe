/*
 * Supplies configuration lines for a given file name.
 */
package com.navercorp.pinpoint.yittrace.config;

import java.util.List;

public interface ConfigContent {

    List<String> contentList(String fileName);
}
