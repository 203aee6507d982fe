package com.alibaba.arthas.channel.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/**
 * Read accessors shared by ExecuteParams and its Builder, so callers can read either one without
 * building a message first.
 */
public interface ExecuteParamsOrBuilder extends
    MessageOrBuilder {

  /**
   * <code>string commandLine = 1;</code>
   */
  String getCommandLine();
  /**
   * <code>string commandLine = 1;</code>
   */
  ByteString
      getCommandLineBytes();

  /**
   * <code>int32 execTimeout = 2;</code>
   */
  int getExecTimeout();

  /**
   * <code>.com.alibaba.arthas.channel.proto.ResultFormat resultFormat = 3;</code>
   */
  int getResultFormatValue();
  /**
   * <code>.com.alibaba.arthas.channel.proto.ResultFormat resultFormat = 3;</code>
   */
  ResultFormat getResultFormat();
}
