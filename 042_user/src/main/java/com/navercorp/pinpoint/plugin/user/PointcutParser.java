/*
 * Turns a pointcut definition string, whose fields are separated by "@@", into a class regex and a
 * MethodPointcut, writes both into a caller-supplied TransformationDescriptor and returns it.
 * setConfig must run first: it loads the sampling defaults and builds the exclusion list that
 * parse checks for every pointcut, and until then excludeList is null. Field positions are fixed:
 * 0 id, 1 class wildcard, 2 method wildcard, 3 expression, 7 to 10 the collection and enable
 * flags; parse never reads fields 4 to 6. A missing required field throws
 * IllegalArgumentException, while a bad optional field falls back to its default.
 */
package com.navercorp.pinpoint.plugin.user;

import com.navercorp.pinpoint.bootstrap.config.IConfig;
import com.navercorp.pinpoint.bootstrap.instrument.matcher.pointcuts.ClassPointcut;
import com.navercorp.pinpoint.bootstrap.instrument.matcher.pointcuts.MethodPointcut;
import com.navercorp.pinpoint.bootstrap.instrument.matcher.pointcuts.TransformationDescriptor;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PointcutParser {

  private final PLogger logger = PLoggerFactory.getLogger(getClass());

  /**
   * Ten minutes in milliseconds (600000).
   */
  private static final long DEFAULT_SAMPLING_MILLIS = 10 * 60 * 1000;
  private static final int DEFAULT_SAMPLING_MAX_REQUESTS = 1000;
  private static final String DELIMITER = "@@";
  @Deprecated
  private long defaultMaxSamplingPeriod;
  @Deprecated
  private int defaultMaxSamplingRequests;
  private List<Pattern> excludeList;

  public final void setConfig(IConfig config) {
    defaultMaxSamplingPeriod = ConfigUtils.readLong("sampling.max.period.ms", DEFAULT_SAMPLING_MILLIS, config);
    defaultMaxSamplingRequests = ConfigUtils.readInt("sampling.max.requests", DEFAULT_SAMPLING_MAX_REQUESTS, config);

    parseExcludeList(config);
  }

  public final TransformationDescriptor parse(String pointcutPattern, TransformationDescriptor reuseable) {
    // String.split drops trailing empty fields, so "id@@a.B@@run@@" yields three elements and the
    // expression becomes null.
    final String[] metadata = pointcutPattern.split(DELIMITER);

    final String id = parseId(metadata, pointcutPattern);
    final ClassPointcut classPointcut = parseClassPointcut(metadata, pointcutPattern);
    final String methodPointcutPattern = parseMethodPattern(metadata, pointcutPattern);
    final String expressionStr = parseExpression(metadata, pointcutPattern);
    final boolean enableArgsCollection = parseEnableArgsCollection(metadata, pointcutPattern);
    final boolean enableStackCollection = parseEnableStackCollection(metadata, pointcutPattern);
    final boolean enableForceCollection = parseEnableForceCollection(metadata, pointcutPattern);
    final boolean enable = parseEnable(metadata, pointcutPattern);

    // An excluded pointcut is not dropped here: the matching pattern is passed into
    // MethodPointcut, and null means no exclusion matched.
    final Pattern exclusionPattern = shouldExclude(classPointcut.pattern());
    if (exclusionPattern != null && logger.isInfoEnabled()) {
      logger.info("pointcut " + classPointcut + " was excluded due to exclusion pattern " + exclusionPattern, new Object[0]);
    }

    // More than seven fields means index 7 exists, so the constructor taking the four flags is
    // used; with seven or fewer, the parsed flags are ignored.
    if (metadata.length > 7) {
      return reuseable.set(classPointcut, new MethodPointcut(id, methodPointcutPattern, expressionStr, exclusionPattern, enableArgsCollection,
                                                             enableStackCollection, enableForceCollection, enable));
    } else {
      return reuseable.set(classPointcut, new MethodPointcut(id, methodPointcutPattern, expressionStr, exclusionPattern));
    }
  }

  /**
   * An input made only of delimiters, such as "@@", splits to an empty array and throws here.
   */
  private String parseId(String[] metadata, String origPattern) {
    if (metadata.length < 1) {
      throw new IllegalArgumentException("invalid full qualified method name(" + origPattern + "). not found class");
    }
    return metadata[0];
  }

  /**
   * Returns the first matching exclusion in list order. It runs against the lowercased class regex
   * text with its escapes dropped, and find() accepts a match anywhere in that text.
   */
  private final Pattern shouldExclude(String classPointcutPattern) {
    if (classPointcutPattern == null) {
      return null;
    }
    for (Pattern pattern : excludeList) {
      // A class pattern "com\.acme\.web\..*" becomes "com.acme.web..*" before matching, so the
      // exclusion "com\.acme\..*" finds a match at its start.
      Matcher matcher = pattern.matcher(classPointcutPattern.replace("\\", ""));
      if (matcher.find()) {
        return pattern;
      }
    }
    return null;
  }

  private final void parseExcludeList(IConfig config) {
    // A new list is created on each call, so calling setConfig again replaces earlier exclusions
    // rather than adding to them.
    this.excludeList = new ArrayList<Pattern>();
    String excludesionStr = ConfigUtils.readString("exclude", null, config);
    if (excludesionStr == null) {
      return;
    }
    // Entries are comma separated, and whitespace around each is trimmed below.
    final String[] exclusions = excludesionStr.split(",");

    for (String exclusion : exclusions) {
      try {
        // Lowercased like the class pattern, and only "." and "*" are translated, so "com.Acme.*"
        // becomes "com\.acme\..*". An empty entry
        // compiles to a pattern that find() matches in any text. An invalid entry is logged and
        // skipped.
        this.excludeList.add(Pattern.compile(exclusion.trim().toLowerCase().replace(".", "\\.").replace("*", ".*")));
      } catch (Throwable t) {
        if (logger.isWarnEnabled()) {
          logger.warn("failed to parse exclude pattern " + exclusion, new Object[0]);
        }
      }
    }
  }

  private final ClassPointcut parseClassPointcut(String[] metadata, String origPattern) {
    if (metadata.length < 2) {
      throw new IllegalArgumentException("invalid full qualified method name(" + origPattern + "). not found class");
    }

    String classPattern = metadata[1];

    // Escapes "." and "$" and expands "*" before lowercasing, so "com.Foo.Bar$Inner*" becomes
    // "com\.foo\.bar\$inner.*".
    classPattern = classPattern.replace(".", "\\.").replace("$", "\\$").replace("*", ".*").toLowerCase();

    return new ClassPointcut(classPattern, true);
  }

  private final String parseMethodPattern(String[] metadata, String origPattern) {
    if (metadata.length < 3) {
      throw new IllegalArgumentException("invalid full qualified method name(" + origPattern + "). not found class");
    }
    String methodWildcard = metadata[2];
    // The method pattern keeps its case; "." is escaped before "*" is expanded so the added "." is
    // not escaped again, and commas allow surrounding whitespace: "get*(int,java.lang.String)"
    // becomes "get.*\(int\s*,\s*java\.lang\.String\)".
    return methodWildcard.replace(".", "\\.").replace("*", ".*").replace("(", "\\(").replace(")", "\\)").replace("$", "\\$").replace(",", "\\s*,\\s*");
  }

  private final String parseExpression(String[] metadata, String origPattern) {
    // A definition with only three fields gets a null expression.
    return metadata.length < 4 ? null : metadata[3];
  }

  @Deprecated
  private final long parsePointcutVersion(String[] metadata, String origPattern) {
    return parseLong(metadata, 4, 0L, origPattern, "version");
  }

  @Deprecated
  private long parseMaxSamplingPeriod(String[] metadata, String origPattern) {
    return parseLong(metadata, 5, defaultMaxSamplingPeriod, origPattern, "maxSamplingPeriod");
  }

  @Deprecated
  private int parseMaxSamplingRequests(String[] metadata, String origPattern) {
    return (int) parseLong(metadata, 6, defaultMaxSamplingRequests, origPattern, "maxSamplingRequests");
  }

  private boolean parseEnableArgsCollection(String[] metadata, String origPattern) {
    return parseBoolean(metadata, 7, false, origPattern, "enableArgsCollection");
  }

  private boolean parseEnableStackCollection(String[] metadata, String origPattern) {
    return parseBoolean(metadata, 8, false, origPattern, "enableStackCollection");
  }

  private boolean parseEnableForceCollection(String[] metadata, String origPattern) {
    return parseBoolean(metadata, 9, false, origPattern, "enableForceCollection");
  }

  private boolean parseEnable(String[] metadata, String origPattern) {
    return parseBoolean(metadata, 10, true, origPattern, "enable");
  }

  /**
   * An out-of-range index or a blank field keeps the default; a non-numeric field such as "10s"
   * makes Long.parseLong throw, which is logged and also keeps the default.
   */
  private final long parseLong(String[] metadata, int index, long defaultValue, String origPattern, String valueType) {
    long value = defaultValue;
    try {
      if (metadata.length >= index + 1) {
        String valueStr = metadata[index].trim();

        if (!valueStr.isEmpty()) {
          value = Long.parseLong(valueStr);
        }
      }
    } catch (Throwable t) {
      if (logger.isWarnEnabled()) {
        logger.warn("Failed to parse " + valueType + " for pointcut " + origPattern, new Object[0]);
      }
    }

    return value;
  }


  /**
   * Follows the same rules as parseLong, but Boolean.parseBoolean does not throw: any text other
   * than "true" in any case, such as "yes", gives false.
   */
  public final boolean parseBoolean(String[] metadata, int index, boolean defaultValue, String origPattern, String valueType) {
    boolean value = defaultValue;
    try {
      if (metadata.length >= index + 1) {
        String valueStr = metadata[index].trim();

        if (!valueStr.isEmpty()) {
          value = Boolean.parseBoolean(valueStr);
        }
      }
    } catch (Throwable t) {
      if (logger.isWarnEnabled()) {
        logger.warn("Failed to parse " + valueType + " for pointcut " + origPattern, new Object[0]);
      }
    }

    return value;
  }

}
