/*
 * Holds the three request fields of an execute call (a command line string, an int32 timeout and a
 * result format enum) as an immutable protobuf message, plus a mutable Builder that produces it.
 * Data comes in through the Builder's setters and build(), which copy the builder fields into a
 * new instance, or through PARSER, which reads a stream tag by tag in the private stream
 * constructor. Going out, writeTo and getSerializedSize skip the command line when empty, the
 * timeout when zero and the format when it equals the number of ResultFormat.IGNORED4. The command
 * line is held as either a String or a UTF-8 ByteString, converted on demand and cached in
 * whichever form was last asked for.
 */
package com.alibaba.arthas.channel.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code com.alibaba.arthas.channel.proto.ExecuteParams}
 */
public final class ExecuteParams extends
        GeneratedMessageV3 implements
        ExecuteParamsOrBuilder {
private static final long serialVersionUID = 0L;
  // Use ExecuteParams.newBuilder() to construct.
  private ExecuteParams(GeneratedMessageV3.Builder<?> builder) {
    // Only Builder.buildPartial calls this, and it assigns all three fields right afterwards; this
    // constructor alone leaves commandLine_ null.
    super(builder);
  }
  /**
   * Sets the proto3 defaults; used for DEFAULT_INSTANCE and as the first step of the stream
   * constructor, so any field absent from the input keeps these values.
   */
  private ExecuteParams() {
    commandLine_ = "";
    execTimeout_ = 0;
    resultFormat_ = 0;
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  private ExecuteParams(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // A null registry is rejected before any bytes are consumed.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    int mutable_bitField0_ = 0;
    // Collects fields whose tags this message does not know, so writeTo can emit them again
    // unchanged.
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at the end of input, which ends the loop through case 0.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // A tag is (fieldNumber << 3) | wireType, so field 1 as length-delimited (type 2) gives
          // (1 << 3) | 2 = 10. The UTF-8 check makes invalid bytes fail the parse instead of
          // producing a garbled string.
          case 10: {
            String s = input.readStringRequireUtf8();

            commandLine_ = s;
            break;
          }
          // Field 2 as a varint: (2 << 3) | 0 = 16.
          case 16: {

            execTimeout_ = input.readInt32();
            break;
          }
          // Field 3 as a varint: (3 << 3) | 0 = 24. The raw number is stored even when
          // ResultFormat has no constant for it, so getResultFormatValue still returns it.
          case 24: {
            int rawValue = input.readEnum();

            resultFormat_ = rawValue;
            break;
          }
          default: {
            // Every other tag goes to the unknown set; a false return signals an end-group tag,
            // which stops parsing.
            if (!parseUnknownFieldProto3(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaching the partly filled message lets Builder.mergeFrom keep what was read before the
      // error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(e)
          .setUnfinishedMessage(this);
    } finally {
      // Runs on success and failure alike, so even an unfinished message has its unknown fields
      // set.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return ArthasServiceOuterClass.internal_static_com_alibaba_arthas_channel_proto_ExecuteParams_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return ArthasServiceOuterClass.internal_static_com_alibaba_arthas_channel_proto_ExecuteParams_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ExecuteParams.class, ExecuteParams.Builder.class);
  }

  public static final int COMMANDLINE_FIELD_NUMBER = 1;
  /**
   * Holds either a String or a ByteString; volatile so a cached conversion written by one thread
   * is seen by others.
   */
  private volatile Object commandLine_;
  /**
   * <code>string commandLine = 1;</code>
   */
  public String getCommandLine() {
    // Reads the field once into a local so the type check and the cast see the same object.
    Object ref = commandLine_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      // Decodes once and caches the String, so later calls take the first branch.
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      commandLine_ = s;
      return s;
    }
  }
  /**
   * <code>string commandLine = 1;</code>
   */
  public ByteString
      getCommandLineBytes() {
    Object ref = commandLine_;
    if (ref instanceof String) {
      // Encodes once and caches the bytes; writeTo and getSerializedSize call this on every use,
      // so caching avoids repeated encoding.
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      commandLine_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int EXECTIMEOUT_FIELD_NUMBER = 2;
  private int execTimeout_;
  /**
   * <code>int32 execTimeout = 2;</code>
   */
  public int getExecTimeout() {
    return execTimeout_;
  }

  public static final int RESULTFORMAT_FIELD_NUMBER = 3;
  private int resultFormat_;
  /**
   * <code>.com.alibaba.arthas.channel.proto.ResultFormat resultFormat = 3;</code>
   */
  public int getResultFormatValue() {
    return resultFormat_;
  }
  /**
   * <code>.com.alibaba.arthas.channel.proto.ResultFormat resultFormat = 3;</code>
   */
  public ResultFormat getResultFormat() {
    // valueOf returns null for a number with no constant; such a value reads as UNRECOGNIZED here,
    // while getResultFormatValue keeps the raw number.
    @SuppressWarnings("deprecation")
    ResultFormat result = ResultFormat.valueOf(resultFormat_);
    return result == null ? ResultFormat.UNRECOGNIZED : result;
  }

  /**
   * -1 means not yet computed; with no required fields the check always ends true and is cached as
   * 1.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // An empty command line is not written; readers that find no field 1 fall back to "" anyway.
    if (!getCommandLineBytes().isEmpty()) {
      GeneratedMessageV3.writeString(output, 1, commandLine_);
    }
    if (execTimeout_ != 0) {
      output.writeInt32(2, execTimeout_);
    }
    // The format is skipped only when it equals the number of ResultFormat.IGNORED4.
    if (resultFormat_ != ResultFormat.IGNORED4.getNumber()) {
      output.writeEnum(3, resultFormat_);
    }
    // Unknown fields gathered during parsing are appended, so they survive a read-write round
    // trip.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // -1 means not yet computed; since the message is immutable the stored size stays valid.
    int size = memoizedSize;
    if (size != -1) return size;

    // These conditions must match writeTo exactly, or the declared size and the bytes actually
    // written disagree.
    size = 0;
    if (!getCommandLineBytes().isEmpty()) {
      size += GeneratedMessageV3.computeStringSize(1, commandLine_);
    }
    if (execTimeout_ != 0) {
      size += CodedOutputStream
        .computeInt32Size(2, execTimeout_);
    }
    if (resultFormat_ != ResultFormat.IGNORED4.getNumber()) {
      size += CodedOutputStream
        .computeEnumSize(3, resultFormat_);
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof ExecuteParams)) {
      // Other types fall back to the superclass comparison.
      return super.equals(obj);
    }
    ExecuteParams other = (ExecuteParams) obj;

    boolean result = true;
    // Compares decoded text, so a value held as a String and one held as a ByteString with the
    // same text are equal.
    result = result && getCommandLine()
        .equals(other.getCommandLine());
    result = result && (getExecTimeout()
        == other.getExecTimeout());
    // Compares raw numbers, so two unrecognized formats differ when their numbers differ.
    result = result && resultFormat_ == other.resultFormat_;
    result = result && unknownFields.equals(other.unknownFields);
    return result;
  }

  @Override
  public int hashCode() {
    // 0 means not yet computed; a hash that genuinely comes out as 0 is just recomputed on each
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes the descriptor, then each field number with its value, so equal values in different
    // fields give different hashes; it covers the same fields as equals, keeping the two
    // consistent.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + COMMANDLINE_FIELD_NUMBER;
    hash = (53 * hash) + getCommandLine().hashCode();
    hash = (37 * hash) + EXECTIMEOUT_FIELD_NUMBER;
    hash = (53 * hash) + getExecTimeout();
    hash = (37 * hash) + RESULTFORMAT_FIELD_NUMBER;
    hash = (53 * hash) + resultFormat_;
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static ExecuteParams parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Every parseFrom overload delegates to PARSER and so ends in the stream constructor.
    return PARSER.parseFrom(data);
  }
  public static ExecuteParams parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ExecuteParams parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ExecuteParams parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ExecuteParams parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ExecuteParams parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ExecuteParams parseFrom(InputStream input)
      throws IOException {
    // The InputStream and CodedInputStream forms go through parseWithIOException, so a plain I/O
    // failure is rethrown as an IOException rather than a protocol error.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static ExecuteParams parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static ExecuteParams parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix and then only that many bytes, so several messages can follow
    // one another on one stream; returns null if the stream is already at its end.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static ExecuteParams parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static ExecuteParams parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static ExecuteParams parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starting from DEFAULT_INSTANCE takes the first branch of toBuilder and gives an empty
    // Builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(ExecuteParams prototype) {
    // Only the prototype's non-default fields are copied in, following Builder.mergeFrom.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance needs no merge because every field already holds its default.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent is told of changes through onChanged, so an enclosing builder can mark itself
    // changed.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code com.alibaba.arthas.channel.proto.ExecuteParams}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      ExecuteParamsOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return ArthasServiceOuterClass.internal_static_com_alibaba_arthas_channel_proto_ExecuteParams_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return ArthasServiceOuterClass.internal_static_com_alibaba_arthas_channel_proto_ExecuteParams_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ExecuteParams.class, ExecuteParams.Builder.class);
    }

    // Construct using com.alibaba.arthas.channel.proto.ExecuteParams.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // All three fields are scalars, so there are no nested field builders to create.
      if (ExecuteParams.alwaysUseFieldBuilders) {
      }
    }
    @Override
    public Builder clear() {
      // super.clear also drops any unknown fields held by the builder.
      super.clear();
      commandLine_ = "";

      execTimeout_ = 0;

      resultFormat_ = 0;

      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return ArthasServiceOuterClass.internal_static_com_alibaba_arthas_channel_proto_ExecuteParams_descriptor;
    }

    @Override
    public ExecuteParams getDefaultInstanceForType() {
      return ExecuteParams.getDefaultInstance();
    }

    @Override
    public ExecuteParams build() {
      // Differs from buildPartial only by the isInitialized check, which for this message always
      // passes.
      ExecuteParams result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public ExecuteParams buildPartial() {
      // The copied values are a String or ByteString and two ints, none of them mutable, so later
      // builder changes never reach the built message.
      ExecuteParams result = new ExecuteParams(this);
      result.commandLine_ = commandLine_;
      result.execTimeout_ = execTimeout_;
      result.resultFormat_ = resultFormat_;
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    @Override
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(Message other) {
      // The same type takes the direct field merge; any other Message goes through the
      // superclass's descriptor-based merge.
      if (other instanceof ExecuteParams) {
        return mergeFrom((ExecuteParams)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ExecuteParams other) {
      // Merging the default instance would change nothing, so it returns at once.
      if (other == ExecuteParams.getDefaultInstance()) return this;
      // Only non-default values overwrite: merging a message whose execTimeout is 0 leaves an
      // existing 30 in place, while one with 45 replaces it.
      if (!other.getCommandLine().isEmpty()) {
        // Copies the raw holder, String or ByteString, so no conversion happens here.
        commandLine_ = other.commandLine_;
        onChanged();
      }
      if (other.getExecTimeout() != 0) {
        setExecTimeout(other.getExecTimeout());
      }
      // Unlike writeTo, this treats 0 as the value to skip.
      if (other.resultFormat_ != 0) {
        setResultFormatValue(other.getResultFormatValue());
      }
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      ExecuteParams parsedMessage = null;
      try {
        // Parsing goes through the full stream constructor, then the result is merged field by
        // field in finally.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On error the partial message is still merged in finally before the underlying
        // IOException is rethrown, so fields read before the failure stay in the builder.
        parsedMessage = (ExecuteParams) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }

    /**
     * Same String-or-ByteString scheme as the message field, but not volatile.
     */
    private Object commandLine_ = "";
    /**
     * <code>string commandLine = 1;</code>
     */
    public String getCommandLine() {
      Object ref = commandLine_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        commandLine_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string commandLine = 1;</code>
     */
    public ByteString
        getCommandLineBytes() {
      Object ref = commandLine_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        commandLine_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string commandLine = 1;</code>
     */
    public Builder setCommandLine(
        String value) {
      // Null is rejected; clearCommandLine is the way to reset the value.
      if (value == null) {
    throw new NullPointerException();
  }

      commandLine_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>string commandLine = 1;</code>
     */
    public Builder clearCommandLine() {

      // The default instance holds "", so this resets to the empty string.
      commandLine_ = getDefaultInstance().getCommandLine();
      onChanged();
      return this;
    }
    /**
     * <code>string commandLine = 1;</code>
     */
    public Builder setCommandLineBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  // Invalid UTF-8 is rejected here, so a bad value fails at the setter rather than on a later
  // decode.
  checkByteStringIsUtf8(value);

      commandLine_ = value;
      onChanged();
      return this;
    }

    private int execTimeout_ ;
    /**
     * <code>int32 execTimeout = 2;</code>
     */
    public int getExecTimeout() {
      return execTimeout_;
    }
    /**
     * <code>int32 execTimeout = 2;</code>
     */
    public Builder setExecTimeout(int value) {
      
      // Any int is accepted, negative values included; there is no range check.
      execTimeout_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>int32 execTimeout = 2;</code>
     */
    public Builder clearExecTimeout() {
      
      execTimeout_ = 0;
      onChanged();
      return this;
    }

    private int resultFormat_ = 0;
    /**
     * <code>.com.alibaba.arthas.channel.proto.ResultFormat resultFormat = 3;</code>
     */
    public int getResultFormatValue() {
      return resultFormat_;
    }
    /**
     * <code>.com.alibaba.arthas.channel.proto.ResultFormat resultFormat = 3;</code>
     */
    public Builder setResultFormatValue(int value) {
      // The raw number is stored unchecked; one with no ResultFormat constant is kept and reads
      // back as UNRECOGNIZED from getResultFormat.
      resultFormat_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>.com.alibaba.arthas.channel.proto.ResultFormat resultFormat = 3;</code>
     */
    public ResultFormat getResultFormat() {
      @SuppressWarnings("deprecation")
      ResultFormat result = ResultFormat.valueOf(resultFormat_);
      return result == null ? ResultFormat.UNRECOGNIZED : result;
    }
    /**
     * <code>.com.alibaba.arthas.channel.proto.ResultFormat resultFormat = 3;</code>
     */
    public Builder setResultFormat(ResultFormat value) {
      if (value == null) {
        throw new NullPointerException();
      }
      
      // Stores the enum's number, the same form the parser and writeTo use.
      resultFormat_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>.com.alibaba.arthas.channel.proto.ResultFormat resultFormat = 3;</code>
     */
    public Builder clearResultFormat() {
      
      // 0 is the cleared value, matching clear() and the no-arg constructor.
      resultFormat_ = 0;
      onChanged();
      return this;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Uses the proto3 variant of the superclass setter for unknown fields.
      return super.setUnknownFieldsProto3(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }
  }

  private static final ExecuteParams DEFAULT_INSTANCE;
  static {
    // Built with the no-arg constructor so all fields hold defaults; newBuilder, toBuilder and
    // Builder.mergeFrom compare against this exact object by identity.
    DEFAULT_INSTANCE = new ExecuteParams();
  }

  public static ExecuteParams getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<ExecuteParams>
      PARSER = new AbstractParser<ExecuteParams>() {
    @Override
    public ExecuteParams parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return new ExecuteParams(input, extensionRegistry);
    }
  };

  public static Parser<ExecuteParams> parser() {
    // Returns the same PARSER that every parseFrom overload uses.
    return PARSER;
  }

  @Override
  public Parser<ExecuteParams> getParserForType() {
    return PARSER;
  }

  @Override
  public ExecuteParams getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
