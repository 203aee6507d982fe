package com.alibaba.arthas.channel.proto;

import com.google.protobuf.Any;
import com.google.protobuf.AnyOrBuilder;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.StringValue;
import com.google.protobuf.StringValueOrBuilder;

import java.util.List;

/**
 * results may hold any packed message type. resultsJson is a message wrapper, so hasResultsJson
 * can tell an unset value from an empty string, which a plain proto3 string cannot do.
 */
public interface ExecuteResultOrBuilder extends
    MessageOrBuilder {

  /**
   * <code>repeated .google.protobuf.Any results = 1;</code>
   */
  List<Any>
      getResultsList();
  /**
   * <code>repeated .google.protobuf.Any results = 1;</code>
   */
  Any getResults(int index);
  /**
   * <code>repeated .google.protobuf.Any results = 1;</code>
   */
  int getResultsCount();
  /**
   * <code>repeated .google.protobuf.Any results = 1;</code>
   */
  List<? extends AnyOrBuilder>
      getResultsOrBuilderList();
  /**
   * <code>repeated .google.protobuf.Any results = 1;</code>
   */
  AnyOrBuilder getResultsOrBuilder(
      int index);

  /**
   * <code>.google.protobuf.StringValue resultsJson = 2;</code>
   */
  boolean hasResultsJson();
  /**
   * <code>.google.protobuf.StringValue resultsJson = 2;</code>
   */
  StringValue getResultsJson();
  /**
   * <code>.google.protobuf.StringValue resultsJson = 2;</code>
   */
  StringValueOrBuilder getResultsJsonOrBuilder();
}
