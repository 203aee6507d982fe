/*
 * A Function that maps a file name to the data lines read for it.
 */
package com.navercorp.pinpoint.yittrace.supplier;

import java.util.List;
import java.util.function.Function;

public interface PathDataSupplier extends Function<String, List<String>> {
}
