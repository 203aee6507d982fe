/*
 * Holds one record of two string identifiers, a 32-bit throughput count and four binary fields,
 * and reads or writes it through Apache Thrift protocols. The protocol's scheme class picks one of
 * two nested encoders. The standard encoder tags every field with its id and type and ends with a
 * STOP marker. The tuple encoder writes a 7-bit presence bitset and then only the present values,
 * in id order. Reference fields count as unset when null, and throughput uses a bit in
 * __isset_bitfield; accessors, equals, hashCode, compareTo and both encoders all read these
 * markers. Binary values are copied on the way in, and Java serialization runs through the compact
 * protocol.
 */
package com.huawei.apm.thrift;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * TBase lets Thrift protocols drive reading and writing, Comparable orders instances field by
 * field, and Serializable is met by writeObject/readObject further down rather than by default
 * field serialization.
 */
public class TKpiOverall implements TBase<TKpiOverall, TKpiOverall._Fields>, Serializable, Cloneable, Comparable<TKpiOverall> {
  /**
   * Passed to writeStructBegin by the standard encoder; the reader does not check the name on
   * input.
   */
  private static final TStruct STRUCT_DESC = new TStruct("TKpiOverall");

  /**
   * Each descriptor pairs a name with a wire type and numeric id. Ids 1 to 7 must match the
   * _Fields constants and the case labels in the standard reader's switch. Binary fields carry
   * TType.STRING because Thrift encodes binary under the string wire type.
   */
  private static final TField DEST_RESOUCE_ID_FIELD_DESC = new TField("destResouceId", TType.STRING, (short)1);
  private static final TField APP_ID_FIELD_DESC = new TField("appId", TType.STRING, (short)2);
  private static final TField SELF_ERROR_LATENCY_FIELD_DESC = new TField("selfErrorLatency", TType.STRING, (short)3);
  private static final TField THROUGHPUT_FIELD_DESC = new TField("throughput", TType.I32, (short)4);
  private static final TField SELF_LATENCY_FIELD_DESC = new TField("selfLatency", TType.STRING, (short)5);
  private static final TField TOTAL_LATENCY_FIELD_DESC = new TField("totalLatency", TType.STRING, (short)6);
  private static final TField TOTAL_ERROR_LATENCY_FIELD_DESC = new TField("totalErrorLatency", TType.STRING, (short)7);

  /**
   * Maps a scheme class to the factory that builds its encoder. read and write look this map up
   * with the protocol's getScheme(), so a TTupleProtocol gets the tuple encoder and other
   * protocols get the standard one.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new TKpiOverallStandardSchemeFactory());
    schemes.put(TupleScheme.class, new TKpiOverallTupleSchemeFactory());
  }

  /**
   * For the six reference fields, null is the "unset" marker: isSetX tests for null, and both
   * encoders leave null fields out.
   */
  private String destResouceId;
  private String appId;
  /**
   * Binary values are held as ByteBuffers. The constructors and setters store copies, so a
   * caller's buffer is never the stored one.
   */
  private ByteBuffer selfErrorLatency;
  /**
   * An int can't be null, so whether throughput is set is tracked separately by bit
   * __THROUGHPUT_ISSET_ID of __isset_bitfield.
   */
  private int throughput;
  private ByteBuffer selfLatency;
  private ByteBuffer totalLatency;
  private ByteBuffer totalErrorLatency;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * The short ids must equal the TField ids above, and the names must equal the descriptor
     * names, because findByName and findByThriftId both resolve through these values.
     */
    DEST_RESOUCE_ID((short)1, "destResouceId"),
    APP_ID((short)2, "appId"),
    SELF_ERROR_LATENCY((short)3, "selfErrorLatency"),
    THROUGHPUT((short)4, "throughput"),
    SELF_LATENCY((short)5, "selfLatency"),
    TOTAL_LATENCY((short)6, "totalLatency"),
    TOTAL_ERROR_LATENCY((short)7, "totalErrorLatency");

    /**
     * Filled once from every constant, so findByName is a single hash lookup; an unknown name
     * returns null.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Any id outside 1..7 gives null, and fieldForId passes that null on to its callers.
      switch(fieldId) {
        case 1: // DEST_RESOUCE_ID
          return DEST_RESOUCE_ID;
        case 2: // APP_ID
          return APP_ID;
        case 3: // SELF_ERROR_LATENCY
          return SELF_ERROR_LATENCY;
        case 4: // THROUGHPUT
          return THROUGHPUT;
        case 5: // SELF_LATENCY
          return SELF_LATENCY;
        case 6: // TOTAL_LATENCY
          return TOTAL_LATENCY;
        case 7: // TOTAL_ERROR_LATENCY
          return TOTAL_ERROR_LATENCY;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      // Turns the null result of findByThriftId into an exception for callers that treat an
      // unknown id as an error.
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      return byName.get(name);
    }

    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return _thriftId;
    }

    public String getFieldName() {
      return _fieldName;
    }
  }

  // isset id assignments
  private static final int __THROUGHPUT_ISSET_ID = 0;
  /**
   * Keeps one bit per primitive field. Only bit 0 (throughput) is used, so a byte is enough. It
   * starts at 0, so a new instance has throughput unset.
   */
  private byte __isset_bitfield = 0;
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // EnumMap keeps its entries in declaration order, which is also field-id order. The extra true
    // argument on the four binary entries marks those STRING fields as binary.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.DEST_RESOUCE_ID, new FieldMetaData("destResouceId", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.APP_ID, new FieldMetaData("appId", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SELF_ERROR_LATENCY, new FieldMetaData("selfErrorLatency", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING , true)));
    tmpMap.put(_Fields.THROUGHPUT, new FieldMetaData("throughput", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.SELF_LATENCY, new FieldMetaData("selfLatency", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING , true)));
    tmpMap.put(_Fields.TOTAL_LATENCY, new FieldMetaData("totalLatency", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING , true)));
    tmpMap.put(_Fields.TOTAL_ERROR_LATENCY, new FieldMetaData("totalErrorLatency", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING , true)));
    // The map is made unmodifiable before it is registered with FieldMetaData under this class, so
    // anyone who reads it through FieldMetaData sees a fixed layout.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(TKpiOverall.class, metaDataMap);
  }

  /**
   * Leaves every reference null and throughput 0 with its bit clear, so every field starts unset.
   */
  public TKpiOverall() {
  }

  public TKpiOverall(
      String destResouceId,
      String appId,
      ByteBuffer selfErrorLatency,
      int throughput,
      ByteBuffer selfLatency,
      ByteBuffer totalLatency,
      ByteBuffer totalErrorLatency)
  {
    this();
    this.destResouceId = destResouceId;
    this.appId = appId;
    // copyBinary leaves the caller's buffer untouched and stored separately; a null argument stays
    // null, which means unset.
    this.selfErrorLatency = TBaseHelper.copyBinary(selfErrorLatency);
    this.throughput = throughput;
    // Throughput is marked set even when 0 is passed, so isSetThroughput returns true and the
    // tuple encoder sends it.
    setThroughputIsSet(true);
    this.selfLatency = TBaseHelper.copyBinary(selfLatency);
    this.totalLatency = TBaseHelper.copyBinary(totalLatency);
    this.totalErrorLatency = TBaseHelper.copyBinary(totalErrorLatency);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public TKpiOverall(TKpiOverall other) {
    // Copying the whole bitfield carries over whether throughput was set. The int value itself is
    // copied on the later line without a check, because it has no null state.
    __isset_bitfield = other.__isset_bitfield;
    if (other.isSetDestResouceId()) {
      // Strings are immutable, so sharing the reference is enough for a deep copy; only the
      // ByteBuffers need fresh copies.
      this.destResouceId = other.destResouceId;
    }
    if (other.isSetAppId()) {
      this.appId = other.appId;
    }
    if (other.isSetSelfErrorLatency()) {
      this.selfErrorLatency = TBaseHelper.copyBinary(other.selfErrorLatency);
    }
    this.throughput = other.throughput;
    if (other.isSetSelfLatency()) {
      this.selfLatency = TBaseHelper.copyBinary(other.selfLatency);
    }
    if (other.isSetTotalLatency()) {
      this.totalLatency = TBaseHelper.copyBinary(other.totalLatency);
    }
    if (other.isSetTotalErrorLatency()) {
      this.totalErrorLatency = TBaseHelper.copyBinary(other.totalErrorLatency);
    }
  }

  public TKpiOverall deepCopy() {
    // Returns an independent copy made by the copy constructor: string references are shared and
    // buffer contents are copied.
    return new TKpiOverall(this);
  }

  /**
   * Brings the object back to the state the no-arg constructor gives: every reference null and
   * throughput 0 with its bit cleared.
   */
  @Override
  public void clear() {
    this.destResouceId = null;
    this.appId = null;
    this.selfErrorLatency = null;
    setThroughputIsSet(false);
    this.throughput = 0;
    this.selfLatency = null;
    this.totalLatency = null;
    this.totalErrorLatency = null;
  }

  public String getDestResouceId() {
    return this.destResouceId;
  }

  public void setDestResouceId(String destResouceId) {
    this.destResouceId = destResouceId;
  }

  public void unsetDestResouceId() {
    this.destResouceId = null;
  }

  /** Returns true if field destResouceId is set (has been assigned a value) and false otherwise */
  public boolean isSetDestResouceId() {
    // Presence and value are one thing here, so an empty string still counts as set.
    return this.destResouceId != null;
  }

  public void setDestResouceIdIsSet(boolean value) {
    if (!value) {
      this.destResouceId = null;
    }
  }

  public String getAppId() {
    return this.appId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public void unsetAppId() {
    this.appId = null;
  }

  /** Returns true if field appId is set (has been assigned a value) and false otherwise */
  public boolean isSetAppId() {
    return this.appId != null;
  }

  public void setAppIdIsSet(boolean value) {
    if (!value) {
      this.appId = null;
    }
  }

  /**
   * rightSize trims the buffer to an exact-size backing array when its remaining bytes don't fill
   * the whole array. The result goes back through the setter, which copies once more, so array()
   * returns exactly the value bytes. That array belongs to the stored buffer, so writing into it
   * changes this field. Returns null when unset.
   */
  public byte[] getSelfErrorLatency() {
    setSelfErrorLatency(TBaseHelper.rightSize(selfErrorLatency));
    return selfErrorLatency == null ? null : selfErrorLatency.array();
  }

  /**
   * Returns a fresh copy, so changing the returned buffer's position or bytes leaves the stored
   * value alone.
   */
  public ByteBuffer bufferForSelfErrorLatency() {
    return TBaseHelper.copyBinary(selfErrorLatency);
  }

  public void setSelfErrorLatency(byte[] selfErrorLatency) {
    // Arrays.copyOf separates the stored value from the caller's array, so later edits to that
    // array don't reach this field. A null array unsets the field.
    this.selfErrorLatency = selfErrorLatency == null ? (ByteBuffer)null : ByteBuffer.wrap(Arrays.copyOf(selfErrorLatency, selfErrorLatency.length));
  }

  public void setSelfErrorLatency(ByteBuffer selfErrorLatency) {
    this.selfErrorLatency = TBaseHelper.copyBinary(selfErrorLatency);
  }

  public void unsetSelfErrorLatency() {
    this.selfErrorLatency = null;
  }

  /** Returns true if field selfErrorLatency is set (has been assigned a value) and false otherwise */
  public boolean isSetSelfErrorLatency() {
    return this.selfErrorLatency != null;
  }

  /**
   * Passing true does nothing for reference fields, which count as set only once a non-null value
   * is assigned; passing false clears the value.
   */
  public void setSelfErrorLatencyIsSet(boolean value) {
    if (!value) {
      this.selfErrorLatency = null;
    }
  }

  /**
   * Returns the stored int whether or not the bit is set, so an unset field reads as 0 or as the
   * last value assigned.
   */
  public int getThroughput() {
    return this.throughput;
  }

  public void setThroughput(int throughput) {
    this.throughput = throughput;
    // Every assignment, including 0, marks the field set.
    setThroughputIsSet(true);
  }

  public void unsetThroughput() {
    // Clears only the bit. The old int stays in the field and is still seen by getThroughput,
    // equals, hashCode, toString and the standard encoder.
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __THROUGHPUT_ISSET_ID);
  }

  /** Returns true if field throughput is set (has been assigned a value) and false otherwise */
  public boolean isSetThroughput() {
    return EncodingUtils.testBit(__isset_bitfield, __THROUGHPUT_ISSET_ID);
  }

  public void setThroughputIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __THROUGHPUT_ISSET_ID, value);
  }

  /**
   * Trims and aliases like getSelfErrorLatency: the returned array is the stored buffer's own
   * backing array, or null when unset.
   */
  public byte[] getSelfLatency() {
    setSelfLatency(TBaseHelper.rightSize(selfLatency));
    return selfLatency == null ? null : selfLatency.array();
  }

  public ByteBuffer bufferForSelfLatency() {
    return TBaseHelper.copyBinary(selfLatency);
  }

  public void setSelfLatency(byte[] selfLatency) {
    // Copies the caller's array, as the other byte[] setters do, so the stored value is
    // independent of it.
    this.selfLatency = selfLatency == null ? (ByteBuffer)null : ByteBuffer.wrap(Arrays.copyOf(selfLatency, selfLatency.length));
  }

  public void setSelfLatency(ByteBuffer selfLatency) {
    this.selfLatency = TBaseHelper.copyBinary(selfLatency);
  }

  public void unsetSelfLatency() {
    this.selfLatency = null;
  }

  /** Returns true if field selfLatency is set (has been assigned a value) and false otherwise */
  public boolean isSetSelfLatency() {
    return this.selfLatency != null;
  }

  public void setSelfLatencyIsSet(boolean value) {
    if (!value) {
      this.selfLatency = null;
    }
  }

  /**
   * Trims through rightSize and stores the result like the other binary getters; writing into the
   * returned array changes the stored value.
   */
  public byte[] getTotalLatency() {
    setTotalLatency(TBaseHelper.rightSize(totalLatency));
    return totalLatency == null ? null : totalLatency.array();
  }

  public ByteBuffer bufferForTotalLatency() {
    return TBaseHelper.copyBinary(totalLatency);
  }

  public void setTotalLatency(byte[] totalLatency) {
    this.totalLatency = totalLatency == null ? (ByteBuffer)null : ByteBuffer.wrap(Arrays.copyOf(totalLatency, totalLatency.length));
  }

  public void setTotalLatency(ByteBuffer totalLatency) {
    this.totalLatency = TBaseHelper.copyBinary(totalLatency);
  }

  public void unsetTotalLatency() {
    this.totalLatency = null;
  }

  /** Returns true if field totalLatency is set (has been assigned a value) and false otherwise */
  public boolean isSetTotalLatency() {
    return this.totalLatency != null;
  }

  public void setTotalLatencyIsSet(boolean value) {
    if (!value) {
      this.totalLatency = null;
    }
  }

  /**
   * Same pattern as the other binary getters: trim, store back through the copying setter, and
   * return the backing array or null.
   */
  public byte[] getTotalErrorLatency() {
    setTotalErrorLatency(TBaseHelper.rightSize(totalErrorLatency));
    return totalErrorLatency == null ? null : totalErrorLatency.array();
  }

  public ByteBuffer bufferForTotalErrorLatency() {
    return TBaseHelper.copyBinary(totalErrorLatency);
  }

  public void setTotalErrorLatency(byte[] totalErrorLatency) {
    this.totalErrorLatency = totalErrorLatency == null ? (ByteBuffer)null : ByteBuffer.wrap(Arrays.copyOf(totalErrorLatency, totalErrorLatency.length));
  }

  public void setTotalErrorLatency(ByteBuffer totalErrorLatency) {
    this.totalErrorLatency = TBaseHelper.copyBinary(totalErrorLatency);
  }

  public void unsetTotalErrorLatency() {
    this.totalErrorLatency = null;
  }

  /** Returns true if field totalErrorLatency is set (has been assigned a value) and false otherwise */
  public boolean isSetTotalErrorLatency() {
    return this.totalErrorLatency != null;
  }

  public void setTotalErrorLatencyIsSet(boolean value) {
    if (!value) {
      this.totalErrorLatency = null;
    }
  }

  @SuppressWarnings("unchecked")
  public void setFieldValue(_Fields field, Object value) {
    // A null value unsets the field. Otherwise binary fields must be given a ByteBuffer, not a
    // byte[], and throughput an Integer; any other type fails the cast with ClassCastException. A
    // null Integer never reaches unboxing because null takes the unset branch.
    switch (field) {
    case DEST_RESOUCE_ID:
      if (value == null) {
        unsetDestResouceId();
      } else {
        setDestResouceId((String)value);
      }
      break;

    case APP_ID:
      if (value == null) {
        unsetAppId();
      } else {
        setAppId((String)value);
      }
      break;

    case SELF_ERROR_LATENCY:
      if (value == null) {
        unsetSelfErrorLatency();
      } else {
        setSelfErrorLatency((ByteBuffer)value);
      }
      break;

    case THROUGHPUT:
      if (value == null) {
        unsetThroughput();
      } else {
        setThroughput((Integer)value);
      }
      break;

    case SELF_LATENCY:
      if (value == null) {
        unsetSelfLatency();
      } else {
        setSelfLatency((ByteBuffer)value);
      }
      break;

    case TOTAL_LATENCY:
      if (value == null) {
        unsetTotalLatency();
      } else {
        setTotalLatency((ByteBuffer)value);
      }
      break;

    case TOTAL_ERROR_LATENCY:
      if (value == null) {
        unsetTotalErrorLatency();
      } else {
        setTotalErrorLatency((ByteBuffer)value);
      }
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    // Binary fields come back as byte[] through the getters, which may swap the stored buffer for
    // a trimmed copy. Throughput comes back as a boxed Integer, 0 when unset, never null. The
    // final throw is reached only by a constant that has no case here.
    switch (field) {
    case DEST_RESOUCE_ID:
      return getDestResouceId();

    case APP_ID:
      return getAppId();

    case SELF_ERROR_LATENCY:
      return getSelfErrorLatency();

    case THROUGHPUT:
      return getThroughput();

    case SELF_LATENCY:
      return getSelfLatency();

    case TOTAL_LATENCY:
      return getTotalLatency();

    case TOTAL_ERROR_LATENCY:
      return getTotalErrorLatency();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // A null field is rejected here with IllegalArgumentException, before the switch would fail on
    // the null enum.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case DEST_RESOUCE_ID:
      return isSetDestResouceId();
    case APP_ID:
      return isSetAppId();
    case SELF_ERROR_LATENCY:
      return isSetSelfErrorLatency();
    case THROUGHPUT:
      return isSetThroughput();
    case SELF_LATENCY:
      return isSetSelfLatency();
    case TOTAL_LATENCY:
      return isSetTotalLatency();
    case TOTAL_ERROR_LATENCY:
      return isSetTotalErrorLatency();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof TKpiOverall)
      return this.equals((TKpiOverall)that);
    return false;
  }

  /**
   * For each field, both sides must agree on presence, and when both are present the values must
   * be equal. Binary fields use ByteBuffer.equals, which compares the remaining bytes, not the
   * buffer objects.
   */
  public boolean equals(TKpiOverall that) {
    if (that == null)
      return false;

    boolean this_present_destResouceId = true && this.isSetDestResouceId();
    boolean that_present_destResouceId = true && that.isSetDestResouceId();
    if (this_present_destResouceId || that_present_destResouceId) {
      if (!(this_present_destResouceId && that_present_destResouceId))
        return false;
      if (!this.destResouceId.equals(that.destResouceId))
        return false;
    }

    boolean this_present_appId = true && this.isSetAppId();
    boolean that_present_appId = true && that.isSetAppId();
    if (this_present_appId || that_present_appId) {
      if (!(this_present_appId && that_present_appId))
        return false;
      if (!this.appId.equals(that.appId))
        return false;
    }

    boolean this_present_selfErrorLatency = true && this.isSetSelfErrorLatency();
    boolean that_present_selfErrorLatency = true && that.isSetSelfErrorLatency();
    if (this_present_selfErrorLatency || that_present_selfErrorLatency) {
      if (!(this_present_selfErrorLatency && that_present_selfErrorLatency))
        return false;
      if (!this.selfErrorLatency.equals(that.selfErrorLatency))
        return false;
    }

    // Throughput is treated as always present, so its bit is ignored here: an unset throughput
    // holding 0 equals a set throughput of 0.
    boolean this_present_throughput = true;
    boolean that_present_throughput = true;
    if (this_present_throughput || that_present_throughput) {
      if (!(this_present_throughput && that_present_throughput))
        return false;
      if (this.throughput != that.throughput)
        return false;
    }

    boolean this_present_selfLatency = true && this.isSetSelfLatency();
    boolean that_present_selfLatency = true && that.isSetSelfLatency();
    if (this_present_selfLatency || that_present_selfLatency) {
      if (!(this_present_selfLatency && that_present_selfLatency))
        return false;
      if (!this.selfLatency.equals(that.selfLatency))
        return false;
    }

    boolean this_present_totalLatency = true && this.isSetTotalLatency();
    boolean that_present_totalLatency = true && that.isSetTotalLatency();
    if (this_present_totalLatency || that_present_totalLatency) {
      if (!(this_present_totalLatency && that_present_totalLatency))
        return false;
      if (!this.totalLatency.equals(that.totalLatency))
        return false;
    }

    boolean this_present_totalErrorLatency = true && this.isSetTotalErrorLatency();
    boolean that_present_totalErrorLatency = true && that.isSetTotalErrorLatency();
    if (this_present_totalErrorLatency || that_present_totalErrorLatency) {
      if (!(this_present_totalErrorLatency && that_present_totalErrorLatency))
        return false;
      if (!this.totalErrorLatency.equals(that.totalErrorLatency))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Matches equals: each field adds a presence flag and, if present, its value, so objects that
    // are equal under equals hash the same. Throughput is always included, as it is in equals.
    List<Object> list = new ArrayList<Object>();

    boolean present_destResouceId = true && (isSetDestResouceId());
    list.add(present_destResouceId);
    if (present_destResouceId)
      list.add(destResouceId);

    boolean present_appId = true && (isSetAppId());
    list.add(present_appId);
    if (present_appId)
      list.add(appId);

    boolean present_selfErrorLatency = true && (isSetSelfErrorLatency());
    list.add(present_selfErrorLatency);
    if (present_selfErrorLatency)
      list.add(selfErrorLatency);

    boolean present_throughput = true;
    list.add(present_throughput);
    if (present_throughput)
      list.add(throughput);

    boolean present_selfLatency = true && (isSetSelfLatency());
    list.add(present_selfLatency);
    if (present_selfLatency)
      list.add(selfLatency);

    boolean present_totalLatency = true && (isSetTotalLatency());
    list.add(present_totalLatency);
    if (present_totalLatency)
      list.add(totalLatency);

    boolean present_totalErrorLatency = true && (isSetTotalErrorLatency());
    list.add(present_totalErrorLatency);
    if (present_totalErrorLatency)
      list.add(totalErrorLatency);

    return list.hashCode();
  }

  /**
   * Compares fields in id order. For each field, unset sorts before set (Boolean false < true),
   * and values are compared only when both sides are set. Example: if this object has a null
   * destResouceId and the other has "a", Boolean.FALSE.compareTo(TRUE) gives -1, so this sorts
   * first and later fields are not looked at.
   */
  @Override
  public int compareTo(TKpiOverall other) {
    // Objects of different runtime classes are ordered by class name before any field is looked
    // at.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(isSetDestResouceId()).compareTo(other.isSetDestResouceId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDestResouceId()) {
      lastComparison = TBaseHelper.compareTo(this.destResouceId, other.destResouceId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAppId()).compareTo(other.isSetAppId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAppId()) {
      lastComparison = TBaseHelper.compareTo(this.appId, other.appId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSelfErrorLatency()).compareTo(other.isSetSelfErrorLatency());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSelfErrorLatency()) {
      lastComparison = TBaseHelper.compareTo(this.selfErrorLatency, other.selfErrorLatency);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Unlike equals, this step uses the throughput bit, so an unset throughput sorts before a set
    // one even when both hold 0.
    lastComparison = Boolean.valueOf(isSetThroughput()).compareTo(other.isSetThroughput());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetThroughput()) {
      lastComparison = TBaseHelper.compareTo(this.throughput, other.throughput);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSelfLatency()).compareTo(other.isSetSelfLatency());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSelfLatency()) {
      lastComparison = TBaseHelper.compareTo(this.selfLatency, other.selfLatency);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTotalLatency()).compareTo(other.isSetTotalLatency());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTotalLatency()) {
      lastComparison = TBaseHelper.compareTo(this.totalLatency, other.totalLatency);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTotalErrorLatency()).compareTo(other.isSetTotalErrorLatency());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTotalErrorLatency()) {
      lastComparison = TBaseHelper.compareTo(this.totalErrorLatency, other.totalErrorLatency);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Returns null for an id this struct does not define.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Picks the encoder from the protocol's scheme class on every call; the factory builds a new
   * encoder object each time, so no state carries between calls.
   */
  public void read(TProtocol iprot) throws TException {
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  public void write(TProtocol oprot) throws TException {
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  /**
   * Prints every field, with null ones as "null". Throughput is printed as its int whether or not
   * its bit is set, and binary values are rendered by TBaseHelper.toString. first is set to false
   * after each field, so every later field is preceded by ", ".
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("TKpiOverall(");
    boolean first = true;

    sb.append("destResouceId:");
    if (this.destResouceId == null) {
      sb.append("null");
    } else {
      sb.append(this.destResouceId);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("appId:");
    if (this.appId == null) {
      sb.append("null");
    } else {
      sb.append(this.appId);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("selfErrorLatency:");
    if (this.selfErrorLatency == null) {
      sb.append("null");
    } else {
      TBaseHelper.toString(this.selfErrorLatency, sb);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("throughput:");
    sb.append(this.throughput);
    first = false;
    if (!first) sb.append(", ");
    sb.append("selfLatency:");
    if (this.selfLatency == null) {
      sb.append("null");
    } else {
      TBaseHelper.toString(this.selfLatency, sb);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("totalLatency:");
    if (this.totalLatency == null) {
      sb.append("null");
    } else {
      TBaseHelper.toString(this.totalLatency, sb);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("totalErrorLatency:");
    if (this.totalErrorLatency == null) {
      sb.append("null");
    } else {
      TBaseHelper.toString(this.totalErrorLatency, sb);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * Makes no checks: every field has DEFAULT requirement in metaDataMap, so none is required. The
   * standard encoder calls this before writing and after reading.
   */
  public void validate() throws TException {
  }

  /**
   * Java serialization goes through the compact protocol over the object stream. Any TException is
   * wrapped as the cause of an IOException, because this method may only throw IOException.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // Java serialization doesn't call the default constructor, so reset the isset bits here.
      __isset_bitfield = 0;
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Each call returns a new standard encoder; the encoder holds no state of its own.
   */
  private static class TKpiOverallStandardSchemeFactory implements SchemeFactory {
    public TKpiOverallStandardScheme getScheme() {
      return new TKpiOverallStandardScheme();
    }
  }

  private static class TKpiOverallStandardScheme extends StandardScheme<TKpiOverall> {

    /**
     * Reads tagged fields until a STOP marker and accepts them in any order. A known id with the
     * wrong wire type, or an unknown id, is skipped with TProtocolUtil.skip, so input written with
     * a different field set can still be read. Fields absent from the input keep whatever value
     * struct already held, because nothing is cleared first.
     */
    public void read(TProtocol iprot, TKpiOverall struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) {
          break;
        }
        switch (schemeField.id) {
          case 1: // DEST_RESOUCE_ID
            if (schemeField.type == TType.STRING) {
              // The value is assigned straight to the field, bypassing the setter, so the
              // IsSet(true) call that follows changes nothing for reference fields.
              struct.destResouceId = iprot.readString();
              struct.setDestResouceIdIsSet(true);
            } else {
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // APP_ID
            if (schemeField.type == TType.STRING) {
              struct.appId = iprot.readString();
              struct.setAppIdIsSet(true);
            } else {
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // SELF_ERROR_LATENCY
            if (schemeField.type == TType.STRING) {
              // The buffer from readBinary is stored as it is, without the copy the public setters
              // make.
              struct.selfErrorLatency = iprot.readBinary();
              struct.setSelfErrorLatencyIsSet(true);
            } else {
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // THROUGHPUT
            if (schemeField.type == TType.I32) {
              struct.throughput = iprot.readI32();
              // Sets the bit because throughput was actually present in the input; a missing field
              // 4 leaves the bit as it was.
              struct.setThroughputIsSet(true);
            } else {
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // SELF_LATENCY
            if (schemeField.type == TType.STRING) {
              struct.selfLatency = iprot.readBinary();
              struct.setSelfLatencyIsSet(true);
            } else {
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: // TOTAL_LATENCY
            if (schemeField.type == TType.STRING) {
              struct.totalLatency = iprot.readBinary();
              struct.setTotalLatencyIsSet(true);
            } else {
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 7: // TOTAL_ERROR_LATENCY
            if (schemeField.type == TType.STRING) {
              struct.totalErrorLatency = iprot.readBinary();
              struct.setTotalErrorLatencyIsSet(true);
            } else {
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            // Unknown ids are skipped whatever their type, which keeps the stream aligned on the
            // next field header.
            TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      struct.validate();
    }

    /**
     * Writes each non-null reference field with its descriptor's id and type, then a STOP marker
     * that the reader's loop stops on.
     */
    public void write(TProtocol oprot, TKpiOverall struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.destResouceId != null) {
        oprot.writeFieldBegin(DEST_RESOUCE_ID_FIELD_DESC);
        oprot.writeString(struct.destResouceId);
        oprot.writeFieldEnd();
      }
      if (struct.appId != null) {
        oprot.writeFieldBegin(APP_ID_FIELD_DESC);
        oprot.writeString(struct.appId);
        oprot.writeFieldEnd();
      }
      if (struct.selfErrorLatency != null) {
        oprot.writeFieldBegin(SELF_ERROR_LATENCY_FIELD_DESC);
        oprot.writeBinary(struct.selfErrorLatency);
        oprot.writeFieldEnd();
      }
      // Throughput is written regardless of its bit, so a reader of this encoding always marks it
      // set.
      oprot.writeFieldBegin(THROUGHPUT_FIELD_DESC);
      oprot.writeI32(struct.throughput);
      oprot.writeFieldEnd();
      if (struct.selfLatency != null) {
        oprot.writeFieldBegin(SELF_LATENCY_FIELD_DESC);
        oprot.writeBinary(struct.selfLatency);
        oprot.writeFieldEnd();
      }
      if (struct.totalLatency != null) {
        oprot.writeFieldBegin(TOTAL_LATENCY_FIELD_DESC);
        oprot.writeBinary(struct.totalLatency);
        oprot.writeFieldEnd();
      }
      if (struct.totalErrorLatency != null) {
        oprot.writeFieldBegin(TOTAL_ERROR_LATENCY_FIELD_DESC);
        oprot.writeBinary(struct.totalErrorLatency);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * Each call returns a new tuple encoder, which TTupleProtocol traffic is routed to through the
   * schemes map.
   */
  private static class TKpiOverallTupleSchemeFactory implements SchemeFactory {
    public TKpiOverallTupleScheme getScheme() {
      return new TKpiOverallTupleScheme();
    }
  }

  private static class TKpiOverallTupleScheme extends TupleScheme<TKpiOverall> {

    /**
     * Tuple encoding writes a 7-bit presence bitset in field-id order, then only the present
     * values in the same order, with no ids or types. Reader and writer must therefore agree on
     * the field count and order. Example: with only appId and throughput set, bits 1 and 3 are on,
     * and the stream holds the bitset, then the appId string, then the int.
     */
    @Override
    public void write(TProtocol prot, TKpiOverall struct) throws TException {
      // The cast assumes the schemes map routed only a TTupleProtocol here.
      TTupleProtocol oprot = (TTupleProtocol) prot;
      BitSet optionals = new BitSet();
      if (struct.isSetDestResouceId()) {
        optionals.set(0);
      }
      if (struct.isSetAppId()) {
        optionals.set(1);
      }
      if (struct.isSetSelfErrorLatency()) {
        optionals.set(2);
      }
      // Unlike the standard encoder, throughput is sent only when its bit is set.
      if (struct.isSetThroughput()) {
        optionals.set(3);
      }
      if (struct.isSetSelfLatency()) {
        optionals.set(4);
      }
      if (struct.isSetTotalLatency()) {
        optionals.set(5);
      }
      if (struct.isSetTotalErrorLatency()) {
        optionals.set(6);
      }
      oprot.writeBitSet(optionals, 7);
      if (struct.isSetDestResouceId()) {
        oprot.writeString(struct.destResouceId);
      }
      if (struct.isSetAppId()) {
        oprot.writeString(struct.appId);
      }
      if (struct.isSetSelfErrorLatency()) {
        oprot.writeBinary(struct.selfErrorLatency);
      }
      if (struct.isSetThroughput()) {
        oprot.writeI32(struct.throughput);
      }
      if (struct.isSetSelfLatency()) {
        oprot.writeBinary(struct.selfLatency);
      }
      if (struct.isSetTotalLatency()) {
        oprot.writeBinary(struct.totalLatency);
      }
      if (struct.isSetTotalErrorLatency()) {
        oprot.writeBinary(struct.totalErrorLatency);
      }
    }

    /**
     * Fields whose bit is clear keep their current value in struct.
     */
    @Override
    public void read(TProtocol prot, TKpiOverall struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // Reads the same 7 bits the writer produced. Each set bit consumes the next value from the
      // stream, so these blocks must stay in the writer's order.
      BitSet incoming = iprot.readBitSet(7);
      if (incoming.get(0)) {
        struct.destResouceId = iprot.readString();
        struct.setDestResouceIdIsSet(true);
      }
      if (incoming.get(1)) {
        struct.appId = iprot.readString();
        struct.setAppIdIsSet(true);
      }
      if (incoming.get(2)) {
        struct.selfErrorLatency = iprot.readBinary();
        struct.setSelfErrorLatencyIsSet(true);
      }
      if (incoming.get(3)) {
        struct.throughput = iprot.readI32();
        struct.setThroughputIsSet(true);
      }
      if (incoming.get(4)) {
        struct.selfLatency = iprot.readBinary();
        struct.setSelfLatencyIsSet(true);
      }
      if (incoming.get(5)) {
        struct.totalLatency = iprot.readBinary();
        struct.setTotalLatencyIsSet(true);
      }
      if (incoming.get(6)) {
        struct.totalErrorLatency = iprot.readBinary();
        struct.setTotalErrorLatencyIsSet(true);
      }
    }
  }

}
