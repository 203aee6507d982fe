package com.alibaba.arthas.channel.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/**
 * A status of 0 or an empty message is the proto3 default and looks the same as an unset field.
 */
public interface GeneralResultOrBuilder extends
    MessageOrBuilder {

  /**
   * <code>int32 status = 1;</code>
   */
  int getStatus();

  /**
   * <code>string message = 2;</code>
   */
  String getMessage();
  /**
   * <code>string message = 2;</code>
   */
  ByteString
      getMessageBytes();
}
