/*
 * String and numeric constants for mock rules: operation keywords, markers, HTTP method names,
 * framework marks and a pair of timeout bounds.
 */
package com.navercorp.pinpoint.plugin.micro.service.mock;

public class Constants {

  /**
   * The plus sign is part of each keyword's literal text, so comparisons have to use it exactly as
   * written.
   */
  public static final String OPER_RETURN_NULL = "return+null";
  public static final String OPER_RETURN_JSON = "return+json";
  public static final String OPER_RETURN_CALLBACK = "return+callback";
  public static final String OPER_THROW = "throw";

  /**
   * The text null, as a four-letter string rather than a null reference.
   */
  public static final String NULL_VALUE = "null";
  public static final String FORCE_MARK = "force";

  public static final String ON_EXCEPTION_MARK = "exception";

  public static final String METHOD_GET = "get";
  public static final String METHOD_POST = "post";
  public static final String METHOD_PUT = "put";
  public static final String METHOD_DELETE = "delete";
  public static final String METHOD_ALL = "all";

  public static final String SC_MARK = "springcloud";
  public static final String DUBBO_MARK = "dubbo";

  /**
   * The timeout bounds are 0 and 30000; no unit is given here.
   */
  public static final int TIMEOUT_UPPER_LIMIT = 30000;
  public static final int TIMEOUT_LOWER_LIMIT = 0;
}
