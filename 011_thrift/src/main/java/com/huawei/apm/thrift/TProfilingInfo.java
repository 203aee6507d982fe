/*
 * Holds five values (a pointcut string, a request count, an elapsed time in milliseconds, a status
 * code and an exclusion string) and converts them to and from Apache Thrift protocols. Callers
 * fill it through the constructors or setters, then call write or read. Both look up a scheme by
 * the protocol's scheme class. The standard scheme emits tagged fields ending with a stop marker.
 * The tuple scheme emits a five-bit presence mask followed by only the present values. The two
 * strings count as set when non-null, the three numbers share a one-byte bitfield of set flags,
 * and Java serialization goes through the same Thrift code using the compact protocol.
 */
package com.huawei.apm.thrift;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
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
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.apache.thrift.transport.TIOStreamTransport;

public class TProfilingInfo implements TBase<TProfilingInfo, TProfilingInfo._Fields>, Serializable, Cloneable, Comparable<TProfilingInfo> {
  /**
   * Struct name used by the standard scheme's writeStructBegin; the ids and type codes below must
   * agree with the cases in the standard scheme's read switch and with the _Fields ids.
   */
  private static final TStruct STRUCT_DESC = new TStruct("TProfilingInfo");

  /**
   * Each descriptor pairs a field name with its Thrift type code (11 string, 8 i32, 10 i64) and a
   * field id from 1 to 5; because the reader matches by id and type, data written under a
   * different id or type would be skipped.
   */
  private static final TField POINTCUT_FIELD_DESC = new TField("pointcut", (byte)11, (short)1);
  private static final TField REQUESTS_FIELD_DESC = new TField("requests", (byte)8, (short)2);
  private static final TField ELAPSED_MS_FIELD_DESC = new TField("elapsedMs", (byte)10, (short)3);
  private static final TField STATUS_FIELD_DESC = new TField("status", (byte)8, (short)4);
  private static final TField EXCLUSION_FIELD_DESC = new TField("exclusion", (byte)11, (short)5);

  /**
   * Filled once in the static block with one factory per scheme class; read and write index it by
   * the protocol's getScheme(), so a protocol reporting any other scheme class gets null here and
   * fails with NullPointerException.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<>();
  private String pointcut;
  private int requests;
  private long elapsedMs;
  private int status;
  private String exclusion;
  /**
   * Bit positions inside __isset_bitfield; the accessors below use the same indices 0, 1 and 2
   * written as literals.
   */
  private static final int __REQUESTS_ISSET_ID = 0;
  private static final int __ELAPSEDMS_ISSET_ID = 1;
  private static final int __STATUS_ISSET_ID = 2;
  /**
   * Set flags for requests, elapsedMs and status; a primitive cannot be null, so this byte is the
   * only way to tell an explicit 0 from a value never assigned.
   */
  private byte __isset_bitfield = 0;
  /**
   * Per-field name, requirement and type, built in the static block and also registered with
   * FieldMetaData so generic Thrift code can look it up by class.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;

  /**
   * Leaves both strings null and all three numeric flags clear, so isSet reports every field
   * unset.
   */
  public TProfilingInfo() {
  }

  /**
   * Marks all three numeric fields set even when they are passed 0, while each string counts as
   * set only if the argument is non-null.
   */
  public TProfilingInfo(String pointcut, int requests, long elapsedMs, int status, String exclusion)
  {
    this();
    this.pointcut = pointcut;
    this.requests = requests;
    setRequestsIsSet(true);
    this.elapsedMs = elapsedMs;
    setElapsedMsIsSet(true);
    this.status = status;
    setStatusIsSet(true);
    this.exclusion = exclusion;
  }

  /**
   * Copies the set flags together with the values; the numeric fields are copied even when unset,
   * so raw values stay equal. Strings are shared by reference, which is enough since String is
   * immutable.
   */
  public TProfilingInfo(TProfilingInfo other)
  {
    this.__isset_bitfield = other.__isset_bitfield;
    if (other.isSetPointcut()) {
      this.pointcut = other.pointcut;
    }
    this.requests = other.requests;
    this.elapsedMs = other.elapsedMs;
    this.status = other.status;
    if (other.isSetExclusion())
      this.exclusion = other.exclusion;
  }

  /**
   * There are no nested structs or containers, so the field-by-field copy constructor already
   * yields a complete independent copy.
   */
  public TProfilingInfo deepCopy()
  {
    return new TProfilingInfo(this);
  }

  public void clear()
  {
    this.pointcut = null;

    // Flags are cleared with the values, so isSetRequests returns false after clear even though
    // getRequests also gives 0 for an explicit zero.
    setRequestsIsSet(false);
    this.requests = 0;
    setElapsedMsIsSet(false);
    this.elapsedMs = 0L;
    setStatusIsSet(false);
    this.status = 0;

    this.exclusion = null;
  }

  public String getPointcut() {
    return this.pointcut;
  }

  public void setPointcut(String pointcut) {
    this.pointcut = pointcut;
  }

  public void unsetPointcut() {
    this.pointcut = null;
  }

  public boolean isSetPointcut()
  {
    return this.pointcut != null;
  }

  /**
   * Passing true does nothing, because a string field is set exactly when it is non-null; the
   * readers assign the string first and then call this.
   */
  public void setPointcutIsSet(boolean value) {
    if (!value)
      this.pointcut = null;
  }

  public int getRequests()
  {
    return this.requests;
  }

  public void setRequests(int requests) {
    this.requests = requests;
    setRequestsIsSet(true);
  }

  /**
   * Clears only the flag; the stored number stays, is still returned by getRequests and is still
   * written by the standard scheme.
   */
  public void unsetRequests()
  {
    this.__isset_bitfield = EncodingUtils.clearBit(this.__isset_bitfield, 0);
  }

  public boolean isSetRequests()
  {
    return EncodingUtils.testBit(this.__isset_bitfield, 0);
  }

  public void setRequestsIsSet(boolean value) {
    // EncodingUtils.setBit returns a new byte with bit 0 forced to the given value, leaving the
    // elapsedMs and status bits unchanged.
    this.__isset_bitfield = EncodingUtils.setBit(this.__isset_bitfield, 0, value);
  }

  public long getElapsedMs()
  {
    return this.elapsedMs;
  }

  public void setElapsedMs(long elapsedMs) {
    this.elapsedMs = elapsedMs;
    setElapsedMsIsSet(true);
  }

  public void unsetElapsedMs() {
    this.__isset_bitfield = EncodingUtils.clearBit(this.__isset_bitfield, 1);
  }

  public boolean isSetElapsedMs()
  {
    return EncodingUtils.testBit(this.__isset_bitfield, 1);
  }

  public void setElapsedMsIsSet(boolean value) {
    this.__isset_bitfield = EncodingUtils.setBit(this.__isset_bitfield, 1, value);
  }

  public int getStatus()
  {
    return this.status;
  }

  public void setStatus(int status) {
    this.status = status;
    setStatusIsSet(true);
  }

  public void unsetStatus()
  {
    this.__isset_bitfield = EncodingUtils.clearBit(this.__isset_bitfield, 2);
  }

  public boolean isSetStatus()
  {
    return EncodingUtils.testBit(this.__isset_bitfield, 2);
  }

  public void setStatusIsSet(boolean value) {
    this.__isset_bitfield = EncodingUtils.setBit(this.__isset_bitfield, 2, value);
  }

  public String getExclusion() {
    return this.exclusion;
  }

  public void setExclusion(String exclusion) {
    this.exclusion = exclusion;
  }

  public void unsetExclusion() {
    this.exclusion = null;
  }

  public boolean isSetExclusion()
  {
    return this.exclusion != null;
  }

  public void setExclusionIsSet(boolean value) {
    if (!value)
      this.exclusion = null;
  }

  /**
   * A null value unsets the field; otherwise the value is cast to the field's boxed type, so
   * passing an Integer for ELAPSED_MS throws ClassCastException.
   */
  public void setFieldValue(_Fields field, Object value)
  {
    switch (field) {
    case POINTCUT:
      if (value == null)
        unsetPointcut();
      else {
        setPointcut((String)value);
      }
      break;
    case REQUESTS:
      if (value == null)
        unsetRequests();
      else {
        setRequests(((Integer)value).intValue());
      }

      break;
    case ELAPSED_MS:
      if (value == null)
        unsetElapsedMs();
      else {
        setElapsedMs(((Long)value).longValue());
      }

      break;
    case STATUS:
      if (value == null)
        unsetStatus();
      else {
        setStatus(((Integer)value).intValue());
      }

      break;
    case EXCLUSION:
      if (value == null)
        unsetExclusion();
      else
        setExclusion((String)value);
    }
  }

  /**
   * Numeric fields are boxed and returned even when unset, giving 0 rather than null; a null field
   * makes the enum switch throw NullPointerException.
   */
  public Object getFieldValue(_Fields field)
  {
    switch (field) {
    case POINTCUT:
      return getPointcut();
    case REQUESTS:
      return Integer.valueOf(getRequests());
    case ELAPSED_MS:
      return Long.valueOf(getElapsedMs());
    case STATUS:
      return Integer.valueOf(getStatus());
    case EXCLUSION:
      return getExclusion();
    }
    // Reached only if _Fields gains a constant that the switch above does not handle.
    throw new IllegalStateException();
  }

  public boolean isSet(_Fields field)
  {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case POINTCUT:
      return isSetPointcut();
    case REQUESTS:
      return isSetRequests();
    case ELAPSED_MS:
      return isSetElapsedMs();
    case STATUS:
      return isSetStatus();
    case EXCLUSION:
      return isSetExclusion();
    }
    throw new IllegalStateException();
  }

  public boolean equals(Object that)
  {
    if (that == null) {
      return false;
    }
    if ((that instanceof TProfilingInfo))
      return equals((TProfilingInfo)that);
    return false;
  }

  /**
   * Strings must be absent on both sides or present and equal. The three numbers are treated as
   * always present, so their values are compared whatever their set flags, and two objects
   * differing only in a numeric set flag are equal here.
   */
  public boolean equals(TProfilingInfo that) {
    if (that == null) {
      return false;
    }

    boolean this_present_pointcut = isSetPointcut();
    boolean that_present_pointcut = that.isSetPointcut();
    if ((this_present_pointcut) || (that_present_pointcut))
    {
      if ((!this_present_pointcut) || (!that_present_pointcut)) {
        return false;
      }
      if (!this.pointcut.equals(that.pointcut)) {
        return false;
      }
    }

    boolean this_present_requests = true;
    boolean that_present_requests = true;
    if ((this_present_requests) || (that_present_requests))
    {
      if ((!this_present_requests) || (!that_present_requests)) {
        return false;
      }
      if (this.requests != that.requests) {
        return false;
      }
    }

    boolean this_present_elapsedMs = true;
    boolean that_present_elapsedMs = true;
    if ((this_present_elapsedMs) || (that_present_elapsedMs))
    {
      if ((!this_present_elapsedMs) || (!that_present_elapsedMs)) {
        return false;
      }
      if (this.elapsedMs != that.elapsedMs) {
        return false;
      }
    }

    boolean this_present_status = true;
    boolean that_present_status = true;
    if ((this_present_status) || (that_present_status))
    {
      if ((!this_present_status) || (!that_present_status)) {
        return false;
      }
      if (this.status != that.status) {
        return false;
      }
    }

    boolean this_present_exclusion = isSetExclusion();
    boolean that_present_exclusion = that.isSetExclusion();
    if ((this_present_exclusion) || (that_present_exclusion))
    {
      if ((!this_present_exclusion) || (!that_present_exclusion)) {
        return false;
      }
      if (!this.exclusion.equals(that.exclusion)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Builds a list of presence flags and values in the same order and with the same always-present
   * rule for numbers as equals, so equal objects give equal lists and therefore equal hash codes.
   */
  public int hashCode()
  {
    List<Object> list = new ArrayList<Object>();

    boolean present_pointcut = isSetPointcut();
    list.add(Boolean.valueOf(present_pointcut));
    if (present_pointcut) {
      list.add(this.pointcut);
    }
    boolean present_requests = true;
    list.add(Boolean.valueOf(present_requests));
    if (present_requests) {
      list.add(Integer.valueOf(this.requests));
    }
    boolean present_elapsedMs = true;
    list.add(Boolean.valueOf(present_elapsedMs));
    if (present_elapsedMs) {
      list.add(Long.valueOf(this.elapsedMs));
    }
    boolean present_status = true;
    list.add(Boolean.valueOf(present_status));
    if (present_status) {
      list.add(Integer.valueOf(this.status));
    }
    boolean present_exclusion = isSetExclusion();
    list.add(Boolean.valueOf(present_exclusion));
    if (present_exclusion) {
      list.add(this.exclusion);
    }
    return list.hashCode();
  }

  /**
   * Compares field by field in id order, checking each field's set flag before its value; Boolean
   * ordering puts unset before set, so an object with a null pointcut sorts before one with
   * pointcut "a" whatever the other fields hold. Unlike equals, the numeric set flags count here.
   */
  public int compareTo(TProfilingInfo other)
  {
    // An instance of a subclass is ordered by class name before any field is examined.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(isSetPointcut()).compareTo(Boolean.valueOf(other.isSetPointcut()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetPointcut()) {
      lastComparison = TBaseHelper.compareTo(this.pointcut, other.pointcut);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRequests()).compareTo(Boolean.valueOf(other.isSetRequests()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRequests()) {
      lastComparison = TBaseHelper.compareTo(this.requests, other.requests);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetElapsedMs()).compareTo(Boolean.valueOf(other.isSetElapsedMs()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetElapsedMs()) {
      lastComparison = TBaseHelper.compareTo(this.elapsedMs, other.elapsedMs);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetStatus()).compareTo(Boolean.valueOf(other.isSetStatus()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetStatus()) {
      lastComparison = TBaseHelper.compareTo(this.status, other.status);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetExclusion()).compareTo(Boolean.valueOf(other.isSetExclusion()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetExclusion()) {
      lastComparison = TBaseHelper.compareTo(this.exclusion, other.exclusion);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Returns null for any id outside 1 to 5.
   */
  public _Fields fieldForId(int fieldId)
  {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * The protocol's scheme class selects the standard or tuple implementation; both fill this
   * object in place and only assign fields found in the input, so a reused object keeps earlier
   * values for the rest unless cleared first.
   */
  public void read(TProtocol iprot) throws TException
  {
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  public void write(TProtocol oprot) throws TException {
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  /**
   * Prints all five fields in id order whatever their set flags, with absent strings shown as
   * null; a fresh object gives TProfilingInfo(pointcut:null, requests:0, elapsedMs:0, status:0,
   * exclusion:null).
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder("TProfilingInfo(");
    boolean first = true;

    sb.append("pointcut:");
    if (this.pointcut == null)
      sb.append("null");
    else {
      sb.append(this.pointcut);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("requests:");
    sb.append(this.requests);
    first = false;
    if (!first) sb.append(", ");
    sb.append("elapsedMs:");
    sb.append(this.elapsedMs);
    first = false;
    if (!first) sb.append(", ");
    sb.append("status:");
    sb.append(this.status);
    first = false;
    if (!first) sb.append(", ");
    sb.append("exclusion:");
    if (this.exclusion == null)
      sb.append("null");
    else {
      sb.append(this.exclusion);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * Contains no checks because no field is required, so every combination of set and unset fields
   * passes; the standard scheme still calls it before writing and after reading.
   */
  public void validate()
    throws TException
  {
  }

  /**
   * Java serialization stores the struct as compact-protocol bytes instead of the default field
   * layout; TException is wrapped in IOException to fit the serialization signature.
   */
  private void writeObject(ObjectOutputStream out)
    throws IOException
  {
    try
    {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // Deserialization does not run this class's constructor or field initializers, so the set
      // flags are cleared explicitly before the read marks the fields it finds.
      this.__isset_bitfield = 0;
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Runs once when the class loads, registering the two scheme factories and the read-only
   * metadata map; requirement code 3 in each FieldMetaData is Thrift's default requirement level,
   * consistent with validate checking nothing.
   */
  static
  {
    schemes.put(StandardScheme.class, new TProfilingInfoStandardSchemeFactory());
    schemes.put(TupleScheme.class, new TProfilingInfoTupleSchemeFactory());

    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.POINTCUT, new FieldMetaData("pointcut", (byte)3, new FieldValueMetaData((byte)11)));

    tmpMap.put(_Fields.REQUESTS, new FieldMetaData("requests", (byte)3, new FieldValueMetaData((byte)8)));

    tmpMap.put(_Fields.ELAPSED_MS, new FieldMetaData("elapsedMs", (byte)3, new FieldValueMetaData((byte)10)));

    tmpMap.put(_Fields.STATUS, new FieldMetaData("status", (byte)3, new FieldValueMetaData((byte)8)));

    tmpMap.put(_Fields.EXCLUSION, new FieldMetaData("exclusion", (byte)3, new FieldValueMetaData((byte)11)));

    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(TProfilingInfo.class, metaDataMap);
  }

  /**
   * Compact positional encoding with no field ids on the wire, so both sides must agree on field
   * order and count.
   */
  private static class TProfilingInfoTupleScheme extends TupleScheme<TProfilingInfo>
  {
    public void write(TProtocol prot, TProfilingInfo struct)
      throws TException
    {
      TTupleProtocol oprot = (TTupleProtocol)prot;
      // Bits 0 to 4 correspond to field ids 1 to 5; with only pointcut and status set, the mask
      // has bits 0 and 3 and just those two values follow it, in that order.
      BitSet optionals = new BitSet();
      if (struct.isSetPointcut()) {
        optionals.set(0);
      }
      if (struct.isSetRequests()) {
        optionals.set(1);
      }
      if (struct.isSetElapsedMs()) {
        optionals.set(2);
      }
      if (struct.isSetStatus()) {
        optionals.set(3);
      }
      if (struct.isSetExclusion()) {
        optionals.set(4);
      }
      // Exactly five bits are written and read asks for the same count, so adding a field changes
      // the layout for both writer and reader.
      oprot.writeBitSet(optionals, 5);
      if (struct.isSetPointcut()) {
        oprot.writeString(struct.pointcut);
      }
      if (struct.isSetRequests()) {
        oprot.writeI32(struct.requests);
      }
      if (struct.isSetElapsedMs()) {
        oprot.writeI64(struct.elapsedMs);
      }
      if (struct.isSetStatus()) {
        oprot.writeI32(struct.status);
      }
      if (struct.isSetExclusion())
        oprot.writeString(struct.exclusion);
    }

    /**
     * Expects values in the same order write produced them; fields whose bit is clear keep
     * whatever value this object already holds.
     */
    public void read(TProtocol prot, TProfilingInfo struct) throws TException
    {
      TTupleProtocol iprot = (TTupleProtocol)prot;
      BitSet incoming = iprot.readBitSet(5);
      if (incoming.get(0)) {
        struct.pointcut = iprot.readString();
        struct.setPointcutIsSet(true);
      }
      if (incoming.get(1)) {
        struct.requests = iprot.readI32();
        struct.setRequestsIsSet(true);
      }
      if (incoming.get(2)) {
        struct.elapsedMs = iprot.readI64();
        struct.setElapsedMsIsSet(true);
      }
      if (incoming.get(3)) {
        struct.status = iprot.readI32();
        struct.setStatusIsSet(true);
      }
      if (incoming.get(4)) {
        struct.exclusion = iprot.readString();
        struct.setExclusionIsSet(true);
      }
    }
  }

  private static class TProfilingInfoTupleSchemeFactory
    implements SchemeFactory
  {
    public TProfilingInfo.TProfilingInfoTupleScheme getScheme()
    {
      return new TProfilingInfo.TProfilingInfoTupleScheme();
    }
  }

  private static class TProfilingInfoStandardScheme extends StandardScheme<TProfilingInfo>
  {
    /**
     * Reads fields in any order until the stop marker. An unknown id, or a known id carrying an
     * unexpected type code, is skipped with TProtocolUtil.skip, so input with extra or retyped
     * fields still parses.
     */
    public void read(TProtocol iprot, TProfilingInfo struct) throws TException
    {
      iprot.readStructBegin();
      while (true) {
        TField schemeField = iprot.readFieldBegin();
        // Type 0 is Thrift's stop marker, produced by writeFieldStop in write.
        if (schemeField.type == 0) {
          break;
        }
        switch (schemeField.id) {
        case 1:
          if (schemeField.type == 11) {
            struct.pointcut = iprot.readString();
            struct.setPointcutIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 2:
          if (schemeField.type == 8) {
            struct.requests = iprot.readI32();
            struct.setRequestsIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 3:
          if (schemeField.type == 10) {
            struct.elapsedMs = iprot.readI64();
            struct.setElapsedMsIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 4:
          if (schemeField.type == 8) {
            struct.status = iprot.readI32();
            struct.setStatusIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 5:
          if (schemeField.type == 11) {
            struct.exclusion = iprot.readString();
            struct.setExclusionIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        default:
          TProtocolUtil.skip(iprot, schemeField.type);
        }

        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // Runs after every field is read; since validate is empty it never rejects input.
      struct.validate();
    }

    /**
     * Strings are written only when non-null, but requests, elapsedMs and status are written
     * unconditionally. An unset number therefore goes out as its stored value, normally 0, and
     * reading it back marks it set.
     */
    public void write(TProtocol oprot, TProfilingInfo struct) throws TException
    {
      struct.validate();

      oprot.writeStructBegin(TProfilingInfo.STRUCT_DESC);
      if (struct.pointcut != null) {
        oprot.writeFieldBegin(TProfilingInfo.POINTCUT_FIELD_DESC);
        oprot.writeString(struct.pointcut);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldBegin(TProfilingInfo.REQUESTS_FIELD_DESC);
      oprot.writeI32(struct.requests);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(TProfilingInfo.ELAPSED_MS_FIELD_DESC);
      oprot.writeI64(struct.elapsedMs);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(TProfilingInfo.STATUS_FIELD_DESC);
      oprot.writeI32(struct.status);
      oprot.writeFieldEnd();
      if (struct.exclusion != null) {
        oprot.writeFieldBegin(TProfilingInfo.EXCLUSION_FIELD_DESC);
        oprot.writeString(struct.exclusion);
        oprot.writeFieldEnd();
      }
      // The stop marker ends the field list and lets the reader's loop exit.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }

  private static class TProfilingInfoStandardSchemeFactory
    implements SchemeFactory
  {
    public TProfilingInfo.TProfilingInfoStandardScheme getScheme()
    {
      return new TProfilingInfo.TProfilingInfoStandardScheme();
    }
  }

  /**
   * Maps Thrift field ids and names to constants; the ids here must match the TField descriptors
   * and the cases in the standard scheme's read.
   */
  public static enum _Fields
    implements TFieldIdEnum
  {
    POINTCUT(
    (short)1
    , "pointcut"), REQUESTS((short)2, "requests"), ELAPSED_MS((short)3, "elapsedMs"), STATUS((short)4, "status"), EXCLUSION((short)5, "exclusion");

    /**
     * Filled by the static block at the end of the enum, which runs only after all constants
     * exist.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();
    private final short _thriftId;
    private final String _fieldName;

    /**
     * Returns null for any id other than 1 to 5; findByThriftIdOrThrow turns that null into
     * IllegalArgumentException.
     */
    public static _Fields findByThriftId(int fieldId)
    {
      switch (fieldId) {
      case 1:
        return POINTCUT;
      case 2:
        return REQUESTS;
      case 3:
        return ELAPSED_MS;
      case 4:
        return STATUS;
      case 5:
        return EXCLUSION;
      }
      return null;
    }

    public static _Fields findByThriftIdOrThrow(int fieldId)
    {
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Looks up by the Thrift field name, such as "elapsedMs", not by the constant name ELAPSED_MS;
     * unknown names give null.
     */
    public static _Fields findByName(String name)
    {
      return byName.get(name);
    }

    private _Fields(short thriftId, String fieldName) {
      this._thriftId = thriftId;
      this._fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return this._thriftId;
    }

    public String getFieldName() {
      return this._fieldName;
    }

    static
    {
      for (_Fields field : EnumSet.allOf(_Fields.class))
        byName.put(field.getFieldName(), field);
    }
  }
}
