/*
 * Decides whether an HTTP request satisfies a Spring Cloud mock rule. The rule's path pattern must
 * match first. Each argument item is then tested against query or path parameters, cookies,
 * headers or a JSON body through MockUtil.paramMatch. The number of matching items is compared
 * with the rule's AND or OR condition. The two check methods differ in header type (Spring
 * HttpHeaders or a plain map) and in how cookies are counted, and decode URL-decodes parameter
 * values before matching.
 */
package com.navercorp.pinpoint.plugin.micro.service.mock;

import com.alibaba.middleware.common.fastjson.JSONObject;
import com.navercorp.pinpoint.bootstrap.microservice.mock.MockUtil;
import com.navercorp.pinpoint.bootstrap.microservice.mock.SpringCloudArgumentMockItem;
import com.navercorp.pinpoint.bootstrap.microservice.mock.SpringCloudMockItem;
import com.navercorp.pinpoint.bootstrap.util.spring.AntPathMatcher;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.util.CollectionUtils;

public class HttpRuleChecker {

  private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

  public boolean check(String path, HttpHeaders httpHeaders, Map<String, List<String>> queryParams, String bodyContent, SpringCloudMockItem item) {
    // An empty matching pattern means the request path does not fit the rule's path, so no item is
    // tested.
    String match = MockUtil.getMatchingPattern(item.getPath(), path);
    if (StringUtils.isEmpty(match)) {
      return false;
    }

    AntPathMatcher antPathMatcher = new AntPathMatcher();
    // Path template variables are written into the caller's queryParams map. A path variable
    // therefore replaces a same-named query parameter, and the map stays changed after the call.
    // For example, pattern /user/{id} with path /user/7 adds id=[7].
    for (Map.Entry<String, String> entry : antPathMatcher.extractUriTemplateVariables(item.getPath(), path).entrySet()) {
      List<String> list = new ArrayList<String>();
      list.add(entry.getValue());
      queryParams.put(entry.getKey(), list);
    }
    boolean matchSuccess = false;
    int matchCount = 0;
    for (SpringCloudArgumentMockItem argumentMockItem : item.getArgumentMockItems()) {
      // Item types are compared in lower case, so Param and PARAM both select this branch.
      if ("param".equals(argumentMockItem.getType().toLowerCase())) {
        if (!CollectionUtils.isEmpty(queryParams)) {
          for (String key : queryParams.keySet()) {
            if (StringUtils.equals(argumentMockItem.getName(), key)) {
              // The whole decoded value list of that key is passed, not a single value; map keys
              // are unique, so an item matches here at most once.
              if (MockUtil.paramMatch(argumentMockItem, decode(queryParams.get(key)))) {
                matchCount++;
              }
            }
          }
        }
      } else if ("cookie".equals(argumentMockItem.getType().toLowerCase())) {
        if (!CollectionUtils.isEmpty(httpHeaders.get(HttpHeaders.COOKIE))) {
          // The first Cookie header value holding a matching cookie adds one. matchCount therefore
          // counts items, not matches.
          for (String cookieContent : httpHeaders.get(HttpHeaders.COOKIE)) {
            String cookieResult = MockUtil.parseCookie(cookieContent, argumentMockItem.getName());
            if (!StringUtils.isEmpty(cookieResult)) {
              if (MockUtil.paramMatch(argumentMockItem, cookieResult)) {
                matchCount++;
                break;
              }
            }
          }
        }

      } else if ("header".equals(argumentMockItem.getType().toLowerCase())) {
        if (!CollectionUtils.isEmpty(httpHeaders.get(argumentMockItem.getName()))) {
          // Only the first header value is tested; Spring HttpHeaders looks up names ignoring
          // case.
          if (MockUtil.paramMatch(argumentMockItem, httpHeaders.get(argumentMockItem.getName()).get(0))) {
            matchCount++;
          }
        }
      } else if ("body".equalsIgnoreCase(argumentMockItem.getType().toLowerCase())) {
        if (!StringUtils.isEmpty(bodyContent)) {
          String indicator = argumentMockItem.getName();
          if (indicator != null) {
            JSONObject jsonObjectBodyContent = null;
            try {
              jsonObjectBodyContent = JSONObject
                  .parseObject(bodyContent);
            } catch (Exception e) {
              // A body that is not valid JSON ends the whole item loop, so items after this one
              // add nothing.
              break;
            }
            String value = MockUtil
                .getBodyValueByIndicator(jsonObjectBodyContent, indicator);
            if (value != null) {
              if (MockUtil.paramMatch(argumentMockItem, value)) {
                matchCount++;
              }
            }
          }
        }
      }
    }
    // The condition is compared case-sensitively. For example, with three items and two matched,
    // AND fails and OR succeeds. AND with no items passes because 0 equals 0, and any other
    // condition word returns false.
    if ((item.getCondition().equals("AND") && matchCount == item.getArgumentMockItems().size()) || (
        item
            .getCondition().equals("OR") && matchCount > 0)) {
      matchSuccess = true;
    }
    return matchSuccess;
  }

  /**
   * Same steps as the method above, for a plain header map, where header lookup follows the map's
   * own key rules.
   */
  public boolean check(String path, Map<String, List<String>> httpHeaders, Map<String, List<String>> queryParams,
      String bodyContent, SpringCloudMockItem item) {

    String match = MockUtil.getMatchingPattern(item.getPath(), path);
    if (StringUtils.isEmpty(match)) {
      return false;
    }

    AntPathMatcher antPathMatcher = new AntPathMatcher();
    for (Map.Entry<String, String> entry : antPathMatcher.extractUriTemplateVariables(item.getPath(), path).entrySet()) {
      List<String> list = new ArrayList<String>();
      list.add(entry.getValue());
      queryParams.put(entry.getKey(), list);
    }
    boolean matchSuccess = false;
    int matchCount = 0;
    for (SpringCloudArgumentMockItem argumentMockItem : item.getArgumentMockItems()) {
      if ("param".equals(argumentMockItem.getType().toLowerCase())) {
        if (!CollectionUtils.isEmpty(queryParams)) {
          for (String key : queryParams.keySet()) {
            if (argumentMockItem.getName().equals(key)) {
              if (MockUtil.paramMatch(argumentMockItem, decode(queryParams.get(key)))) {
                matchCount++;
              }
            }
          }
        }
      } else if ("cookie".equals(argumentMockItem.getType().toLowerCase())) {
        if (!CollectionUtils.isEmpty(httpHeaders.get(HttpHeaders.COOKIE))) {
          // This loop has no break: each Cookie value holding a matching cookie adds one, so a
          // single item can count more than once.
          for (String cookieContent : httpHeaders.get(HttpHeaders.COOKIE)) {
            String cookieResult = MockUtil.parseCookie(cookieContent, argumentMockItem.getName());
            if (!StringUtils.isEmpty(cookieResult)) {
              if (MockUtil.paramMatch(argumentMockItem, cookieResult)) {
                matchCount++;
              }
            }
          }
        }
      } else if ("header".equals(argumentMockItem.getType().toLowerCase())) {
        if (!CollectionUtils.isEmpty(httpHeaders.get(argumentMockItem.getName()))) {
          // iterator().next() takes the first value, as get(0) does in the HttpHeaders version.
          if (MockUtil.paramMatch(argumentMockItem, httpHeaders.get(argumentMockItem.getName()).iterator().next())) {
            matchCount++;
          }
        }
      } else if ("body".equalsIgnoreCase(argumentMockItem.getType().toLowerCase())) {
        if (!StringUtils.isEmpty(bodyContent)) {
          String indicator = argumentMockItem.getName();
          if (indicator != null) {
            JSONObject jsonObjectBodyContent = null;
            try {
              jsonObjectBodyContent = JSONObject
                  .parseObject(bodyContent);
            } catch (Exception e) {
              break;
            }
            String value = MockUtil
                .getBodyValueByIndicator(jsonObjectBodyContent, indicator);
            if (value != null) {
              if (MockUtil.paramMatch(argumentMockItem, value)) {
                matchCount++;
              }
            }
          }
        }
      }
    }
    if ((item.getCondition().equals("AND") && matchCount == item.getArgumentMockItems().size()) || (
        item
            .getCondition().equals("OR") && matchCount > 0)) {
      matchSuccess = true;
    }
    return matchSuccess;
  }

  /**
   * Returns null for a null or empty list. Otherwise it returns a new list with each value
   * URL-decoded as UTF-8, so a%20b and a+b both become a b.
   */
  private static List<String> decode(List<String> queryParams) {
    List<String> decodeQueryParams = new ArrayList<String>();
    if (CollectionUtils.isEmpty(queryParams)) {
      return null;
    }
    for (String queryParam : queryParams) {
      try {
        decodeQueryParams.add(URLDecoder.decode(queryParam, "utf-8"));
      } catch (UnsupportedEncodingException e) {
        decodeQueryParams.add(queryParam);
      }
    }
    return decodeQueryParams;
  }
}
