/*
 * Holds one record of five values (a string fiveTuple and the longs request, totalLatency,
 * rpcLatency and ts) as an Apache Thrift struct, and converts it to and from any Thrift protocol.
 * A one-byte bitfield tracks whether each long has been assigned, while fiveTuple counts as set
 * whenever it is non-null. The read and write methods look up the protocol's scheme class in a
 * static map, which picks either a field-tagged standard scheme or a compact tuple scheme driven
 * by a presence bitset. Java serialization is routed through the same Thrift code using the
 * compact protocol, and equality, hashing and ordering are computed field by field.
 */
package com.navercorp.pinpoint.thrift.dto;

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

/**
 * Field ids 1 to 5 and their wire types are fixed by the descriptors below; changing an id or type
 * breaks compatibility with data already written.
 */
public class TRpcKpisMetric implements TBase<TRpcKpisMetric, TRpcKpisMetric._Fields>, Serializable, Cloneable, Comparable<TRpcKpisMetric> {
  private static final TStruct STRUCT_DESC = new TStruct("TRpcKpisMetric");

  /**
   * Wire type 11 is Thrift's STRING and 10 is I64, so fiveTuple travels as a string and the other
   * four fields as 64-bit integers.
   */
  private static final TField FIVE_TUPLE_FIELD_DESC = new TField("fiveTuple", (byte)11, (short)1);
  private static final TField REQUEST_FIELD_DESC = new TField("request", (byte)10, (short)2);
  private static final TField TOTAL_LATENCY_FIELD_DESC = new TField("totalLatency", (byte)10, (short)3);
  private static final TField RPC_LATENCY_FIELD_DESC = new TField("rpcLatency", (byte)10, (short)4);
  private static final TField TS_FIELD_DESC = new TField("ts", (byte)10, (short)5);

  /**
   * Keyed by the scheme class that a protocol reports from getScheme(); filled in the static
   * initializer near the end of the class, before any read or write can run.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  private String fiveTuple;
  private long request;
  private long totalLatency;
  private long rpcLatency;
  private long ts;

  /**
   * Maps between field ids, field names and the constants used by the generic get/set/isSet
   * methods.
   */
  public enum _Fields implements TFieldIdEnum {
    FIVE_TUPLE((short)1, "fiveTuple"),
    REQUEST((short)2, "request"),
    TOTAL_LATENCY((short)3, "totalLatency"),
    RPC_LATENCY((short)4, "rpcLatency"),
    TS((short)5, "ts");

    /**
     * Filled once from every constant in the static block below, so findByName only knows the five
     * names listed above.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();
    private final short _thriftId;
    private final String _fieldName;

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Returns null rather than throwing for an unknown id, for example 6, so callers decoding data
     * from a newer schema can ignore such ids.
     */
    public static _Fields findByThriftId(int fieldId)
    {
      switch (fieldId) {
      case 1:
        return FIVE_TUPLE;
      case 2:
        return REQUEST;
      case 3:
        return TOTAL_LATENCY;
      case 4:
        return RPC_LATENCY;
      case 5:
        return TS;
      default:
        return null;
      }
    }

    public static _Fields findByThriftIdOrThrow(int fieldId)
    {
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Lookup is exact and case-sensitive; a name not among the five returns null.
     */
    public static _Fields findByName(String name)
    {
      return (_Fields)byName.get(name);
    }

    private _Fields(short thriftId, String fieldName) {
      this._thriftId = thriftId;
      this._fieldName = fieldName;
    }

    public short getThriftFieldId()
    {
      return this._thriftId;
    }

    public String getFieldName()
    {
      return this._fieldName;
    }
  }

  /**
   * Bit positions inside __isset_bitfield; the accessors below use the same literals 0 to 3, so
   * the two must stay in step.
   */
  private static final int __REQUEST_ISSET_ID = 0;
  private static final int __TOTALLATENCY_ISSET_ID = 1;
  private static final int __RPCLATENCY_ISSET_ID = 2;
  private static final int __TS_ISSET_ID = 3;
  /**
   * Only the low four bits are used; a primitive long cannot be null, so this byte records whether
   * each long was assigned.
   */
  private byte __isset_bitfield = 0;
  public static final Map<_Fields, FieldMetaData> metaDataMap;

  public TRpcKpisMetric()
  {
  }

  /**
   * Every long passed here is marked set, even a zero, so a later tuple write will send all four.
   */
  public TRpcKpisMetric(String fiveTuple, long request, long totalLatency, long rpcLatency, long ts)
  {
    this();
    this.fiveTuple = fiveTuple;
    this.request = request;
    setRequestIsSet(true);
    this.totalLatency = totalLatency;
    setTotalLatencyIsSet(true);
    this.rpcLatency = rpcLatency;
    setRpcLatencyIsSet(true);
    this.ts = ts;
    setTsIsSet(true);
  }

  /**
   * Copying the bitfield first keeps the isset state identical to the source; the longs are copied
   * unconditionally because unset ones just hold their stored value.
   */
  public TRpcKpisMetric(TRpcKpisMetric other)
  {
    this.__isset_bitfield = other.__isset_bitfield;
    if (other.isSetFiveTuple()) {
      // Sharing the String reference is enough because Java strings are immutable.
      this.fiveTuple = other.fiveTuple;
    }
    this.request = other.request;

    this.totalLatency = other.totalLatency;

    this.rpcLatency = other.rpcLatency;

    this.ts = other.ts;
  }

  public TRpcKpisMetric deepCopy()
  {
    return new TRpcKpisMetric(this);
  }

  /**
   * Leaves the object as if newly constructed: fiveTuple null, every long zero and every isset bit
   * cleared.
   */
  public void clear()
  {
    this.fiveTuple = null;

    setRequestIsSet(false);
    this.request = 0L;

    setTotalLatencyIsSet(false);
    this.totalLatency = 0L;

    setRpcLatencyIsSet(false);
    this.rpcLatency = 0L;

    setTsIsSet(false);
    this.ts = 0L;
  }

  public String getFiveTuple()
  {
    return this.fiveTuple;
  }

  public void setFiveTuple(String fiveTuple)
  {
    this.fiveTuple = fiveTuple;
  }

  /**
   * For fiveTuple, unsetting means storing null, since its set state is derived from nullness.
   */
  public void unsetFiveTuple() {
    this.fiveTuple = null;
  }

  public boolean isSetFiveTuple()
  {
    return this.fiveTuple != null;
  }

  /**
   * Passing true does nothing here; fiveTuple only becomes set when a non-null string is stored.
   */
  public void setFiveTupleIsSet(boolean value) {
    if (!value)
      this.fiveTuple = null;
  }

  public long getRequest()
  {
    return this.request;
  }

  public void setRequest(long request)
  {
    this.request = request;
    setRequestIsSet(true);
  }

  /**
   * Clears the bit but leaves the old value in the field, so getRequest still returns it; the same
   * holds for the other unset methods below.
   */
  public void unsetRequest() {
    this.__isset_bitfield = EncodingUtils.clearBit(this.__isset_bitfield, 0);
  }

  public boolean isSetRequest()
  {
    return EncodingUtils.testBit(this.__isset_bitfield, 0);
  }

  /**
   * EncodingUtils.setBit sets or clears bit 0 according to value and returns the updated byte.
   */
  public void setRequestIsSet(boolean value) {
    this.__isset_bitfield = EncodingUtils.setBit(this.__isset_bitfield, 0, value);
  }

  public long getTotalLatency()
  {
    return this.totalLatency;
  }

  public void setTotalLatency(long totalLatency)
  {
    this.totalLatency = totalLatency;
    setTotalLatencyIsSet(true);
  }

  public void unsetTotalLatency() {
    this.__isset_bitfield = EncodingUtils.clearBit(this.__isset_bitfield, 1);
  }

  public boolean isSetTotalLatency()
  {
    return EncodingUtils.testBit(this.__isset_bitfield, 1);
  }

  public void setTotalLatencyIsSet(boolean value) {
    this.__isset_bitfield = EncodingUtils.setBit(this.__isset_bitfield, 1, value);
  }

  public long getRpcLatency()
  {
    return this.rpcLatency;
  }

  public void setRpcLatency(long rpcLatency)
  {
    this.rpcLatency = rpcLatency;
    setRpcLatencyIsSet(true);
  }

  public void unsetRpcLatency() {
    this.__isset_bitfield = EncodingUtils.clearBit(this.__isset_bitfield, 2);
  }

  public boolean isSetRpcLatency()
  {
    return EncodingUtils.testBit(this.__isset_bitfield, 2);
  }

  public void setRpcLatencyIsSet(boolean value) {
    this.__isset_bitfield = EncodingUtils.setBit(this.__isset_bitfield, 2, value);
  }

  public long getTs()
  {
    return this.ts;
  }

  public void setTs(long ts)
  {
    this.ts = ts;
    setTsIsSet(true);
  }

  public void unsetTs() {
    this.__isset_bitfield = EncodingUtils.clearBit(this.__isset_bitfield, 3);
  }

  public boolean isSetTs()
  {
    return EncodingUtils.testBit(this.__isset_bitfield, 3);
  }

  public void setTsIsSet(boolean value) {
    this.__isset_bitfield = EncodingUtils.setBit(this.__isset_bitfield, 3, value);
  }

  /**
   * A null value unsets the field; any non-null value must be a String for FIVE_TUPLE or a Long
   * for the other fields, or the cast throws ClassCastException.
   */
  public void setFieldValue(_Fields field, Object value)
  {
    switch (field)
    {
    case FIVE_TUPLE:
      if (value == null)
        unsetFiveTuple();
      else {
        setFiveTuple((String)value);
      }

      break;
    case REQUEST:
      if (value == null)
        unsetRequest();
      else {
        setRequest(((Long)value).longValue());
      }

      break;
    case TOTAL_LATENCY:
      if (value == null)
        unsetTotalLatency();
      else {
        setTotalLatency(((Long)value).longValue());
      }

      break;
    case RPC_LATENCY:
      if (value == null)
        unsetRpcLatency();
      else {
        setRpcLatency(((Long)value).longValue());
      }

      break;
    case TS:
      if (value == null)
        unsetTs();
      else
        setTs(((Long)value).longValue());
    }
  }

  /**
   * Longs are boxed, and an unset long is returned as its stored value (zero after construction or
   * clear) rather than null.
   */
  public Object getFieldValue(_Fields field)
  {
    switch (field) {
    case FIVE_TUPLE:
      return getFiveTuple();
    case REQUEST:
      return Long.valueOf(getRequest());
    case TOTAL_LATENCY:
      return Long.valueOf(getTotalLatency());
    case RPC_LATENCY:
      return Long.valueOf(getRpcLatency());
    case TS:
      return Long.valueOf(getTs()); }
    throw new IllegalStateException();
  }

  /**
   * Rejects a null field explicitly; a non-null constant always matches one of the cases.
   */
  public boolean isSet(_Fields field)
  {
    if (field == null) {
      throw new IllegalArgumentException();
    }
    switch (field) {
    case FIVE_TUPLE:
      return isSetFiveTuple();
    case REQUEST:
      return isSetRequest();
    case TOTAL_LATENCY:
      return isSetTotalLatency();
    case RPC_LATENCY:
      return isSetRpcLatency();
    case TS:
      return isSetTs();
    }
    throw new IllegalStateException();
  }

  public boolean equals(Object that)
  {
    if (that == null)
      return false;
    if ((that instanceof TRpcKpisMetric))
      return equals((TRpcKpisMetric)that);
    return false;
  }

  /**
   * fiveTuple is compared with its presence taken into account, but each long is treated as always
   * present, so two objects with equal long values are equal even if their isset bits differ.
   */
  public boolean equals(TRpcKpisMetric that)
  {
    if (that == null) {
      return false;
    }
    boolean this_present_fiveTuple = isSetFiveTuple();
    boolean that_present_fiveTuple = that.isSetFiveTuple();
    if ((this_present_fiveTuple) || (that_present_fiveTuple)) {
      if ((!this_present_fiveTuple) || (!that_present_fiveTuple))
        return false;
      if (!this.fiveTuple.equals(that.fiveTuple)) {
        return false;
      }
    }
    boolean this_present_request = true;
    boolean that_present_request = true;
    if ((this_present_request) || (that_present_request)) {
      if ((!this_present_request) || (!that_present_request))
        return false;
      if (this.request != that.request) {
        return false;
      }
    }
    boolean this_present_totalLatency = true;
    boolean that_present_totalLatency = true;
    if ((this_present_totalLatency) || (that_present_totalLatency)) {
      if ((!this_present_totalLatency) || (!that_present_totalLatency))
        return false;
      if (this.totalLatency != that.totalLatency) {
        return false;
      }
    }
    boolean this_present_rpcLatency = true;
    boolean that_present_rpcLatency = true;
    if ((this_present_rpcLatency) || (that_present_rpcLatency)) {
      if ((!this_present_rpcLatency) || (!that_present_rpcLatency))
        return false;
      if (this.rpcLatency != that.rpcLatency) {
        return false;
      }
    }
    boolean this_present_ts = true;
    boolean that_present_ts = true;
    if ((this_present_ts) || (that_present_ts)) {
      if ((!this_present_ts) || (!that_present_ts))
        return false;
      if (this.ts != that.ts) {
        return false;
      }
    }
    return true;
  }

  /**
   * Mirrors equals: a presence flag and value for each field go into a list whose hashCode is
   * returned, and the longs are always flagged present, so isset bits do not affect the hash.
   */
  public int hashCode() {
    List<Object> list = new ArrayList<Object>();

    boolean present_fiveTuple = isSetFiveTuple();
    list.add(Boolean.valueOf(present_fiveTuple));
    if (present_fiveTuple) {
      list.add(this.fiveTuple);
    }
    boolean present_request = true;
    list.add(Boolean.valueOf(present_request));
    if (present_request) {
      list.add(Long.valueOf(this.request));
    }
    boolean present_totalLatency = true;
    list.add(Boolean.valueOf(present_totalLatency));
    if (present_totalLatency) {
      list.add(Long.valueOf(this.totalLatency));
    }
    boolean present_rpcLatency = true;
    list.add(Boolean.valueOf(present_rpcLatency));
    if (present_rpcLatency) {
      list.add(Long.valueOf(this.rpcLatency));
    }
    boolean present_ts = true;
    list.add(Boolean.valueOf(present_ts));
    if (present_ts) {
      list.add(Long.valueOf(this.ts));
    }
    return list.hashCode();
  }

  /**
   * Unlike equals, ordering checks each field's isset state before its value, so an unset field
   * sorts before a set one; for example an object with request unset compares below one with
   * request set to 0.
   */
  public int compareTo(TRpcKpisMetric other)
  {
    // Instances of a different runtime class are ordered by class name.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(isSetFiveTuple()).compareTo(Boolean.valueOf(other.isSetFiveTuple()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetFiveTuple()) {
      lastComparison = TBaseHelper.compareTo(this.fiveTuple, other.fiveTuple);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRequest()).compareTo(Boolean.valueOf(other.isSetRequest()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRequest()) {
      lastComparison = TBaseHelper.compareTo(this.request, other.request);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTotalLatency()).compareTo(Boolean.valueOf(other.isSetTotalLatency()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTotalLatency()) {
      lastComparison = TBaseHelper.compareTo(this.totalLatency, other.totalLatency);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRpcLatency()).compareTo(Boolean.valueOf(other.isSetRpcLatency()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRpcLatency()) {
      lastComparison = TBaseHelper.compareTo(this.rpcLatency, other.rpcLatency);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTs()).compareTo(Boolean.valueOf(other.isSetTs()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTs()) {
      lastComparison = TBaseHelper.compareTo(this.ts, other.ts);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Returns null for ids outside 1 to 5, as findByThriftId does.
   */
  public _Fields fieldForId(int fieldId)
  {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * The protocol's scheme class picks the factory, and a fresh scheme object is made on each call;
   * a protocol whose scheme has no entry in the map makes get return null and this call throw
   * NullPointerException.
   */
  public void read(TProtocol iprot)
    throws TException
  {
    ((SchemeFactory)schemes.get(iprot.getScheme())).getScheme().read(iprot, this);
  }

  public void write(TProtocol oprot) throws TException {
    ((SchemeFactory)schemes.get(oprot.getScheme())).getScheme().write(oprot, this);
  }

  /**
   * Prints every long's stored value whether or not it is marked set; only fiveTuple shows "null"
   * when absent.
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder("TRpcKpisMetric(");
    boolean first = true;

    sb.append("fiveTuple:");
    if (this.fiveTuple == null)
      sb.append("null");
    else {
      sb.append(this.fiveTuple);
    }
    // After the first field is appended, first is always false, so every later field is preceded
    // by a comma.
    first = false;
    if (!first) sb.append(", ");
    sb.append("request:");
    sb.append(this.request);
    first = false;
    if (!first) sb.append(", ");
    sb.append("totalLatency:");
    sb.append(this.totalLatency);
    first = false;
    if (!first) sb.append(", ");
    sb.append("rpcLatency:");
    sb.append(this.rpcLatency);
    first = false;
    if (!first) sb.append(", ");
    sb.append("ts:");
    sb.append(this.ts);
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * Empty because none of the fields is declared required, so both schemes accept any combination
   * of set and unset values.
   */
  public void validate()
    throws TException
  {
  }

  /**
   * Java serialization writes the struct in Thrift compact form, and any TException is wrapped in
   * an IOException as the stream API expects.
   */
  private void writeObject(ObjectOutputStream out)
    throws IOException
  {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
  {
    try
    {
      // Clearing the bits first means that after the read only the fields actually present in the
      // stream are marked set.
      this.__isset_bitfield = 0;
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Registers both schemes and the field metadata once, when the class loads.
   */
  static
  {
    schemes.put(StandardScheme.class, new TRpcKpisMetricStandardSchemeFactory());
    schemes.put(TupleScheme.class, new TRpcKpisMetricTupleSchemeFactory());

    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    // Requirement type 3 is Thrift's DEFAULT requirement, neither required nor optional, which
    // matches validate checking nothing.
    tmpMap.put(_Fields.FIVE_TUPLE, new FieldMetaData("fiveTuple", (byte)3, new FieldValueMetaData((byte)11)));

    tmpMap.put(_Fields.REQUEST, new FieldMetaData("request", (byte)3, new FieldValueMetaData((byte)10)));

    tmpMap.put(_Fields.TOTAL_LATENCY, new FieldMetaData("totalLatency", (byte)3, new FieldValueMetaData((byte)10)));

    tmpMap.put(_Fields.RPC_LATENCY, new FieldMetaData("rpcLatency", (byte)3, new FieldValueMetaData((byte)10)));

    tmpMap.put(_Fields.TS, new FieldMetaData("ts", (byte)3, new FieldValueMetaData((byte)10)));

    // The map is wrapped as unmodifiable before it is published, and it is also registered with
    // FieldMetaData so generic Thrift code can look it up by class.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(TRpcKpisMetric.class, metaDataMap);
  }

  /**
   * Writes a 5-bit presence bitset followed only by the values that are set, in field order, with
   * no field ids or type tags, so both sides must agree on field order.
   */
  private static class TRpcKpisMetricTupleScheme extends TupleScheme<TRpcKpisMetric>
  {
    public void write(TProtocol prot, TRpcKpisMetric struct)
      throws TException
    {
      TTupleProtocol oprot = (TTupleProtocol)prot;
      // Bit i stands for field i+1; for example, if only fiveTuple and ts are set, bits 0 and 4
      // are set and just a string and one long follow.
      BitSet optionals = new BitSet();
      if (struct.isSetFiveTuple()) {
        optionals.set(0);
      }
      if (struct.isSetRequest()) {
        optionals.set(1);
      }
      if (struct.isSetTotalLatency()) {
        optionals.set(2);
      }
      if (struct.isSetRpcLatency()) {
        optionals.set(3);
      }
      if (struct.isSetTs()) {
        optionals.set(4);
      }
      oprot.writeBitSet(optionals, 5);
      if (struct.isSetFiveTuple()) {
        oprot.writeString(struct.fiveTuple);
      }
      if (struct.isSetRequest()) {
        oprot.writeI64(struct.request);
      }
      if (struct.isSetTotalLatency()) {
        oprot.writeI64(struct.totalLatency);
      }
      if (struct.isSetRpcLatency()) {
        oprot.writeI64(struct.rpcLatency);
      }
      if (struct.isSetTs())
        oprot.writeI64(struct.ts);
    }

    /**
     * Reads the same 5-bit prefix and then only the flagged values in the same order; fields not
     * flagged keep whatever the struct held before.
     */
    public void read(TProtocol prot, TRpcKpisMetric struct)
      throws TException
    {
      TTupleProtocol iprot = (TTupleProtocol)prot;
      BitSet incoming = iprot.readBitSet(5);
      if (incoming.get(0)) {
        struct.fiveTuple = iprot.readString();
        struct.setFiveTupleIsSet(true);
      }
      if (incoming.get(1)) {
        struct.request = iprot.readI64();
        struct.setRequestIsSet(true);
      }
      if (incoming.get(2)) {
        struct.totalLatency = iprot.readI64();
        struct.setTotalLatencyIsSet(true);
      }
      if (incoming.get(3)) {
        struct.rpcLatency = iprot.readI64();
        struct.setRpcLatencyIsSet(true);
      }
      if (incoming.get(4)) {
        struct.ts = iprot.readI64();
        struct.setTsIsSet(true);
      }
    }
  }

  private static class TRpcKpisMetricTupleSchemeFactory implements SchemeFactory
  {
    public TRpcKpisMetric.TRpcKpisMetricTupleScheme getScheme()
    {
      return new TRpcKpisMetric.TRpcKpisMetricTupleScheme();
    }
  }

  /**
   * Tagged encoding in which each field carries its id and type, so readers can skip fields they
   * do not recognise.
   */
  private static class TRpcKpisMetricStandardScheme extends StandardScheme<TRpcKpisMetric>
  {
    public void read(TProtocol iprot, TRpcKpisMetric struct)
      throws TException
    {
      iprot.readStructBegin();
      // Loops until the STOP marker (type 0) ends the struct.
      while (true) {
        TField schemeField = iprot.readFieldBegin();
        if (schemeField.type == 0) {
          break;
        }
        // An unknown id, or a known id with an unexpected wire type, is skipped instead of raising
        // an error, so decoding goes on with the remaining fields.
        switch (schemeField.id) {
        case 1:
          if (schemeField.type == 11) {
            struct.fiveTuple = iprot.readString();
            struct.setFiveTupleIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type); }
          break;
        case 2:
          if (schemeField.type == 10) {
            struct.request = iprot.readI64();
            struct.setRequestIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type); }
          break;
        case 3:
          if (schemeField.type == 10) {
            struct.totalLatency = iprot.readI64();
            struct.setTotalLatencyIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type); }
          break;
        case 4:
          if (schemeField.type == 10) {
            struct.rpcLatency = iprot.readI64();
            struct.setRpcLatencyIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type); }
          break;
        case 5:
          if (schemeField.type == 10) {
            struct.ts = iprot.readI64();
            struct.setTsIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type); }
          break;
        default:
          TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
      // Runs after all fields are read; it currently accepts any state.
      struct.validate();
    }

    /**
     * fiveTuple is written only when non-null, but all four longs are always written even if
     * unset, so a struct read back from this form has every long marked set.
     */
    public void write(TProtocol oprot, TRpcKpisMetric struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(TRpcKpisMetric.STRUCT_DESC);
      if (struct.fiveTuple != null) {
        oprot.writeFieldBegin(TRpcKpisMetric.FIVE_TUPLE_FIELD_DESC);
        oprot.writeString(struct.fiveTuple);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldBegin(TRpcKpisMetric.REQUEST_FIELD_DESC);
      oprot.writeI64(struct.request);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(TRpcKpisMetric.TOTAL_LATENCY_FIELD_DESC);
      oprot.writeI64(struct.totalLatency);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(TRpcKpisMetric.RPC_LATENCY_FIELD_DESC);
      oprot.writeI64(struct.rpcLatency);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(TRpcKpisMetric.TS_FIELD_DESC);
      oprot.writeI64(struct.ts);
      oprot.writeFieldEnd();
      // The STOP marker tells the reader's loop that no more fields follow.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }

  private static class TRpcKpisMetricStandardSchemeFactory implements SchemeFactory {
    public TRpcKpisMetric.TRpcKpisMetricStandardScheme getScheme() {
      return new TRpcKpisMetric.TRpcKpisMetricStandardScheme();
    }
  }
}
