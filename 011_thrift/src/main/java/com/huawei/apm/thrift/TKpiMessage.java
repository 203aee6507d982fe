/*
 * Holds one record of string identifiers and names, five byte-buffer values, an int throughput, a
 * SpanType, an integer list and a boolean list, and moves it to and from Apache Thrift protocols.
 * Reference fields count as set when non-null; throughput, being a primitive, keeps its set flag
 * in a private bit field. read and write find the codec through the protocol's scheme class: the
 * standard scheme writes tagged fields, and the tuple scheme writes a 17-bit presence mask and
 * then only the present values in a fixed order. Java serialization is routed through the compact
 * protocol, which uses the standard scheme. Copying, equality, hashing and ordering all go field
 * by field in the same declared order.
 */
package com.huawei.apm.thrift;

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
import org.apache.thrift.meta_data.EnumMetaData;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.ListMetaData;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;

/**
 * Implements TBase so Thrift protocols, TBaseHelper and generic tools can drive the struct through
 * _Fields and metaDataMap. It is Comparable so instances can be sorted field by field, and
 * Serializable through the private writeObject and readObject hooks near the end.
 */
public class TKpiMessage implements org.apache.thrift.TBase<TKpiMessage, TKpiMessage._Fields>, java.io.Serializable, Cloneable, Comparable<TKpiMessage> {
  /**
   * Struct header passed to writeStructBegin by the standard scheme. Only the field descriptors
   * below carry the ids that readers match on.
   */
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("TKpiMessage");

  /**
   * Each descriptor pairs a field name, a wire type and a field id. The standard scheme writes one
   * before each present value, and its read switch matches on the same ids, so an id changed here
   * must also change in _Fields, findByThriftId and that switch. The ByteBuffer fields are
   * described with TType.STRING because Thrift sends binary data as a length-prefixed string.
   */
  private static final org.apache.thrift.protocol.TField SOURCE_RESOUCE_ID_FIELD_DESC = new org.apache.thrift.protocol.TField("sourceResouceId", org.apache.thrift.protocol.TType.STRING, (short)10);
  private static final org.apache.thrift.protocol.TField DEST_RESOUCE_ID_FIELD_DESC = new org.apache.thrift.protocol.TField("destResouceId", org.apache.thrift.protocol.TType.STRING, (short)20);
  private static final org.apache.thrift.protocol.TField TRANSACTION_TYPE_FIELD_DESC = new org.apache.thrift.protocol.TField("transactionType", org.apache.thrift.protocol.TType.STRING, (short)30);
  private static final org.apache.thrift.protocol.TField APP_ID_FIELD_DESC = new org.apache.thrift.protocol.TField("appId", org.apache.thrift.protocol.TType.STRING, (short)40);
  private static final org.apache.thrift.protocol.TField SELF_ERROR_LATENCY_FIELD_DESC = new org.apache.thrift.protocol.TField("selfErrorLatency", org.apache.thrift.protocol.TType.STRING, (short)50);
  /**
   * throughput is the only primitive field with its own descriptor; the standard write always
   * emits it.
   */
  private static final org.apache.thrift.protocol.TField THROUGHPUT_FIELD_DESC = new org.apache.thrift.protocol.TField("throughput", org.apache.thrift.protocol.TType.I32, (short)60);
  private static final org.apache.thrift.protocol.TField SELF_LATENCY_FIELD_DESC = new org.apache.thrift.protocol.TField("selfLatency", org.apache.thrift.protocol.TType.STRING, (short)70);
  private static final org.apache.thrift.protocol.TField SELF_ACTIVE_LATENCY_FIELD_DESC = new org.apache.thrift.protocol.TField("selfActiveLatency", org.apache.thrift.protocol.TType.STRING, (short)71);
  private static final org.apache.thrift.protocol.TField TOTAL_LATENCY_FIELD_DESC = new org.apache.thrift.protocol.TField("totalLatency", org.apache.thrift.protocol.TType.STRING, (short)80);
  private static final org.apache.thrift.protocol.TField TOTAL_ACTIVE_LATENCY_FIELD_DESC = new org.apache.thrift.protocol.TField("totalActiveLatency", org.apache.thrift.protocol.TType.STRING, (short)81);
  /**
   * spanType travels as I32: write sends spanType.getValue() and read maps the integer back
   * through SpanType.findByValue.
   */
  private static final org.apache.thrift.protocol.TField SPAN_TYPE_FIELD_DESC = new org.apache.thrift.protocol.TField("spanType", org.apache.thrift.protocol.TType.I32, (short)90);
  /**
   * The LIST descriptor holds no element type. write states the element type (I32 here, BOOL for
   * the indicator list) in the TList header it passes to writeListBegin.
   */
  private static final org.apache.thrift.protocol.TField TOTAL_LATENCY_LIST_FIELD_DESC = new org.apache.thrift.protocol.TField("totalLatencyList", org.apache.thrift.protocol.TType.LIST, (short)110);
  private static final org.apache.thrift.protocol.TField TOTAL_ERROR_INDICATOR_LIST_FIELD_DESC = new org.apache.thrift.protocol.TField("totalErrorIndicatorList", org.apache.thrift.protocol.TType.LIST, (short)120);
  private static final org.apache.thrift.protocol.TField TOTAL_ERROR_LATENCY_FIELD_DESC = new org.apache.thrift.protocol.TField("totalErrorLatency", org.apache.thrift.protocol.TType.STRING, (short)121);
  private static final org.apache.thrift.protocol.TField NAMESPACE_NAME_FIELD_DESC = new org.apache.thrift.protocol.TField("namespaceName", org.apache.thrift.protocol.TType.STRING, (short)130);
  private static final org.apache.thrift.protocol.TField SRC_TIER_NAME_FIELD_DESC = new org.apache.thrift.protocol.TField("srcTierName", org.apache.thrift.protocol.TType.STRING, (short)140);
  private static final org.apache.thrift.protocol.TField DEST_TIER_NAME_FIELD_DESC = new org.apache.thrift.protocol.TField("destTierName", org.apache.thrift.protocol.TType.STRING, (short)150);

  /**
   * Maps a scheme class to a factory. read and write look up the protocol's getScheme() result
   * here. A protocol reporting any class other than StandardScheme or TupleScheme finds no entry,
   * so the call fails before any data moves.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    // Both factories build a new scheme object on every getScheme call. The schemes keep no state
    // of their own; everything they read or write goes straight into the struct passed to them.
    schemes.put(StandardScheme.class, new TKpiMessageStandardSchemeFactory());
    schemes.put(TupleScheme.class, new TKpiMessageTupleSchemeFactory());
  }

  /**
   * For this and every other reference field, null means unset. isSetX, equals, hashCode,
   * compareTo and both schemes all test presence that way.
   */
  private String sourceResouceId;
  private String destResouceId;
  private String transactionType;
  private String appId;
  /**
   * Each ByteBuffer field holds a private copy made by TBaseHelper.copyBinary in the constructors
   * and ByteBuffer setters. Buffers filled by read come straight from the protocol's readBinary.
   */
  private ByteBuffer selfErrorLatency;
  /**
   * throughput cannot be null, so its presence is bit __THROUGHPUT_ISSET_ID of __isset_bitfield
   * rather than a null check.
   */
  private int throughput;
  private ByteBuffer selfLatency;
  private ByteBuffer selfActiveLatency;
  private ByteBuffer totalLatency;
  private ByteBuffer totalActiveLatency;
  /**
   * 
   * @see SpanType
   */
  private SpanType spanType;
  /**
   * The two lists are kept by reference: the full constructor and the list setters store the
   * caller's list itself, so later changes by the caller show through. Only the copy constructor
   * makes new lists.
   */
  private List<Integer> totalLatencyList;
  private List<Boolean> totalErrorIndicatorList;
  private ByteBuffer totalErrorLatency;
  private String namespaceName;
  /**
   * srcTierName and destTierName start as empty strings in the no-argument constructor and in
   * clear, so they count as set and are serialized unless unset explicitly.
   */
  private String srcTierName; // optional
  private String destTierName; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    SOURCE_RESOUCE_ID((short)10, "sourceResouceId"),
    DEST_RESOUCE_ID((short)20, "destResouceId"),
    TRANSACTION_TYPE((short)30, "transactionType"),
    APP_ID((short)40, "appId"),
    SELF_ERROR_LATENCY((short)50, "selfErrorLatency"),
    THROUGHPUT((short)60, "throughput"),
    SELF_LATENCY((short)70, "selfLatency"),
    SELF_ACTIVE_LATENCY((short)71, "selfActiveLatency"),
    TOTAL_LATENCY((short)80, "totalLatency"),
    TOTAL_ACTIVE_LATENCY((short)81, "totalActiveLatency"),
    SPAN_TYPE((short)90, "spanType"),
    TOTAL_LATENCY_LIST((short)110, "totalLatencyList"),
    TOTAL_ERROR_INDICATOR_LIST((short)120, "totalErrorIndicatorList"),
    TOTAL_ERROR_LATENCY((short)121, "totalErrorLatency"),
    NAMESPACE_NAME((short)130, "namespaceName"),
    SRC_TIER_NAME((short)140, "srcTierName"),
    DEST_TIER_NAME((short)150, "destTierName");

    /**
     * Name index for findByName, filled once when the enum class loads.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // EnumSet.allOf walks every constant, so each field name maps to exactly one constant. Names
      // are distinct, so no entry overwrites another.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // The ids are not contiguous, so a switch maps them directly. For example 71 yields
      // SELF_ACTIVE_LATENCY, while 72, or any id not listed, falls to default and gives null. The
      // standard scheme skips such ids instead of asking here.
      switch(fieldId) {
        case 10: // SOURCE_RESOUCE_ID
          return SOURCE_RESOUCE_ID;
        case 20: // DEST_RESOUCE_ID
          return DEST_RESOUCE_ID;
        case 30: // TRANSACTION_TYPE
          return TRANSACTION_TYPE;
        case 40: // APP_ID
          return APP_ID;
        case 50: // SELF_ERROR_LATENCY
          return SELF_ERROR_LATENCY;
        case 60: // THROUGHPUT
          return THROUGHPUT;
        case 70: // SELF_LATENCY
          return SELF_LATENCY;
        case 71: // SELF_ACTIVE_LATENCY
          return SELF_ACTIVE_LATENCY;
        case 80: // TOTAL_LATENCY
          return TOTAL_LATENCY;
        case 81: // TOTAL_ACTIVE_LATENCY
          return TOTAL_ACTIVE_LATENCY;
        case 90: // SPAN_TYPE
          return SPAN_TYPE;
        case 110: // TOTAL_LATENCY_LIST
          return TOTAL_LATENCY_LIST;
        case 120: // TOTAL_ERROR_INDICATOR_LIST
          return TOTAL_ERROR_INDICATOR_LIST;
        case 121: // TOTAL_ERROR_LATENCY
          return TOTAL_ERROR_LATENCY;
        case 130: // NAMESPACE_NAME
          return NAMESPACE_NAME;
        case 140: // SRC_TIER_NAME
          return SRC_TIER_NAME;
        case 150: // DEST_TIER_NAME
          return DEST_TIER_NAME;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Wraps the lookup for callers that treat an unknown id as a programming error: fieldId 100
      // yields IllegalArgumentException "Field 100 doesn't exist!".
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // Lookup is by the exact, case-sensitive Thrift field name such as "sourceResouceId"; an
      // unknown or null name returns null from the HashMap.
      return byName.get(name);
    }

    /**
     * The wire id and name are fixed per constant; getThriftFieldId and getFieldName expose them
     * to Thrift's generic code.
     */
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
   * One byte of set flags for primitive fields; only bit 0, for throughput, is used. A new struct
   * starts at 0, so throughput reads 0 and counts as unset until a setter, the full constructor or
   * read turns the bit on. For example setBit(0, 0, true) gives 1.
   */
  private byte __isset_bitfield = 0;
  private static final _Fields optionals[] = {_Fields.SRC_TIER_NAME,_Fields.DEST_TIER_NAME};
  /**
   * Static, read-only field metadata indexed by _Fields. It is built once in the static block
   * below and registered with FieldMetaData.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // EnumMap keeps entries in _Fields declaration order, so anyone iterating metaDataMap sees the
    // same order as the wire ids.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.SOURCE_RESOUCE_ID, new FieldMetaData("sourceResouceId", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.DEST_RESOUCE_ID, new FieldMetaData("destResouceId", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.TRANSACTION_TYPE, new FieldMetaData("transactionType", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.APP_ID, new FieldMetaData("appId", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    // The second argument true marks this STRING-typed value as binary, which tells metadata users
    // it holds a ByteBuffer rather than a String.
    tmpMap.put(_Fields.SELF_ERROR_LATENCY, new FieldMetaData("selfErrorLatency", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING , true)));
    tmpMap.put(_Fields.THROUGHPUT, new FieldMetaData("throughput", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.SELF_LATENCY, new FieldMetaData("selfLatency", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING , true)));
    tmpMap.put(_Fields.SELF_ACTIVE_LATENCY, new FieldMetaData("selfActiveLatency", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING , true)));
    tmpMap.put(_Fields.TOTAL_LATENCY, new FieldMetaData("totalLatency", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING , true)));
    tmpMap.put(_Fields.TOTAL_ACTIVE_LATENCY, new FieldMetaData("totalActiveLatency", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING , true)));
    // EnumMetaData records SpanType as the enum class, so metadata users know the I32 on the wire
    // maps to that enum.
    tmpMap.put(_Fields.SPAN_TYPE, new FieldMetaData("spanType", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new EnumMetaData(org.apache.thrift.protocol.TType.ENUM, SpanType.class)));
    // Nested metadata gives both the container kind (LIST) and the element type (I32); the
    // indicator list below uses BOOL elements.
    tmpMap.put(_Fields.TOTAL_LATENCY_LIST, new FieldMetaData("totalLatencyList", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new ListMetaData(org.apache.thrift.protocol.TType.LIST, 
            new FieldValueMetaData(org.apache.thrift.protocol.TType.I32))));
    tmpMap.put(_Fields.TOTAL_ERROR_INDICATOR_LIST, new FieldMetaData("totalErrorIndicatorList", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new ListMetaData(org.apache.thrift.protocol.TType.LIST, 
            new FieldValueMetaData(org.apache.thrift.protocol.TType.BOOL))));
    tmpMap.put(_Fields.TOTAL_ERROR_LATENCY, new FieldMetaData("totalErrorLatency", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING , true)));
    tmpMap.put(_Fields.NAMESPACE_NAME, new FieldMetaData("namespaceName", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    // Only the two tier names are OPTIONAL; every other field uses DEFAULT. In this class the
    // difference shows in toString, which prints the tier names only when they are set.
    tmpMap.put(_Fields.SRC_TIER_NAME, new FieldMetaData("srcTierName", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.DEST_TIER_NAME, new FieldMetaData("destTierName", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    // The map is wrapped read-only before publishing and then registered under TKpiMessage.class,
    // so FieldMetaData.getStructMetaDataMap can find it by class.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(TKpiMessage.class, metaDataMap);
  }

  /**
   * Leaves every field null and throughput unset, apart from the two tier names, which start as
   * empty strings and therefore count as set.
   */
  public TKpiMessage() {
    this.srcTierName = "";

    this.destTierName = "";

  }

  /**
   * Sets every field except the two tier names, which keep the empty strings set by this().
   * throughput is marked set even when 0 is passed, so it is treated as present by compareTo and
   * the tuple scheme.
   */
  public TKpiMessage(
    String sourceResouceId,
    String destResouceId,
    String transactionType,
    String appId,
    ByteBuffer selfErrorLatency,
    int throughput,
    ByteBuffer selfLatency,
    ByteBuffer selfActiveLatency,
    ByteBuffer totalLatency,
    ByteBuffer totalActiveLatency,
    SpanType spanType,
    List<Integer> totalLatencyList,
    List<Boolean> totalErrorIndicatorList,
    ByteBuffer totalErrorLatency,
    String namespaceName)
  {
    // Must run first so the tier-name defaults are in place; the assignments below never touch
    // those two fields.
    this();
    this.sourceResouceId = sourceResouceId;
    this.destResouceId = destResouceId;
    this.transactionType = transactionType;
    this.appId = appId;
    // copyBinary copies the caller's bytes, so later changes to the argument buffer do not affect
    // this struct. A null argument stays null (unset).
    this.selfErrorLatency = org.apache.thrift.TBaseHelper.copyBinary(selfErrorLatency);
    this.throughput = throughput;
    setThroughputIsSet(true);
    this.selfLatency = org.apache.thrift.TBaseHelper.copyBinary(selfLatency);
    this.selfActiveLatency = org.apache.thrift.TBaseHelper.copyBinary(selfActiveLatency);
    this.totalLatency = org.apache.thrift.TBaseHelper.copyBinary(totalLatency);
    this.totalActiveLatency = org.apache.thrift.TBaseHelper.copyBinary(totalActiveLatency);
    this.spanType = spanType;
    // Unlike the buffers, both lists are stored as given, without a copy.
    this.totalLatencyList = totalLatencyList;
    this.totalErrorIndicatorList = totalErrorIndicatorList;
    this.totalErrorLatency = org.apache.thrift.TBaseHelper.copyBinary(totalErrorLatency);
    this.namespaceName = namespaceName;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public TKpiMessage(TKpiMessage other) {
    // Copying the whole byte brings over throughput's set flag, so the copy reports
    // isSetThroughput exactly as the source does.
    __isset_bitfield = other.__isset_bitfield;
    if (other.isSetSourceResouceId()) {
      this.sourceResouceId = other.sourceResouceId;
    }
    if (other.isSetDestResouceId()) {
      this.destResouceId = other.destResouceId;
    }
    if (other.isSetTransactionType()) {
      this.transactionType = other.transactionType;
    }
    if (other.isSetAppId()) {
      this.appId = other.appId;
    }
    if (other.isSetSelfErrorLatency()) {
      this.selfErrorLatency = org.apache.thrift.TBaseHelper.copyBinary(other.selfErrorLatency);
    }
    // Copied without a check because a primitive has no null state; its set flag already came with
    // __isset_bitfield.
    this.throughput = other.throughput;
    if (other.isSetSelfLatency()) {
      this.selfLatency = org.apache.thrift.TBaseHelper.copyBinary(other.selfLatency);
    }
    if (other.isSetSelfActiveLatency()) {
      this.selfActiveLatency = org.apache.thrift.TBaseHelper.copyBinary(other.selfActiveLatency);
    }
    if (other.isSetTotalLatency()) {
      this.totalLatency = org.apache.thrift.TBaseHelper.copyBinary(other.totalLatency);
    }
    if (other.isSetTotalActiveLatency()) {
      this.totalActiveLatency = org.apache.thrift.TBaseHelper.copyBinary(other.totalActiveLatency);
    }
    if (other.isSetSpanType()) {
      this.spanType = other.spanType;
    }
    if (other.isSetTotalLatencyList()) {
      // A new ArrayList breaks the link to other's list. Integer and Boolean elements are
      // immutable, so copying the references is enough to make the copy independent.
      List<Integer> __this__totalLatencyList = new ArrayList<Integer>(other.totalLatencyList);
      this.totalLatencyList = __this__totalLatencyList;
    }
    if (other.isSetTotalErrorIndicatorList()) {
      List<Boolean> __this__totalErrorIndicatorList = new ArrayList<Boolean>(other.totalErrorIndicatorList);
      this.totalErrorIndicatorList = __this__totalErrorIndicatorList;
    }
    if (other.isSetTotalErrorLatency()) {
      this.totalErrorLatency = org.apache.thrift.TBaseHelper.copyBinary(other.totalErrorLatency);
    }
    if (other.isSetNamespaceName()) {
      this.namespaceName = other.namespaceName;
    }
    if (other.isSetSrcTierName()) {
      this.srcTierName = other.srcTierName;
    }
    if (other.isSetDestTierName()) {
      this.destTierName = other.destTierName;
    }
  }

  /**
   * Returns a full copy through the copy constructor: new buffers and lists, with the immutable
   * strings and enum shared.
   */
  public TKpiMessage deepCopy() {
    return new TKpiMessage(this);
  }

  @Override
  public void clear() {
    this.sourceResouceId = null;
    this.destResouceId = null;
    this.transactionType = null;
    this.appId = null;
    this.selfErrorLatency = null;
    // The set flag is cleared before the value is zeroed; both steps are needed, since unset does
    // not change the stored int.
    setThroughputIsSet(false);
    this.throughput = 0;
    this.selfLatency = null;
    this.selfActiveLatency = null;
    this.totalLatency = null;
    this.totalActiveLatency = null;
    this.spanType = null;
    this.totalLatencyList = null;
    this.totalErrorIndicatorList = null;
    this.totalErrorLatency = null;
    this.namespaceName = null;
    this.srcTierName = "";

    this.destTierName = "";

  }

  /**
   * Returns the stored reference; null means unset.
   */
  public String getSourceResouceId() {
    return this.sourceResouceId;
  }

  public void setSourceResouceId(String sourceResouceId) {
    this.sourceResouceId = sourceResouceId;
  }

  /**
   * Unsetting is the same as assigning null; the standard write then leaves the field out and the
   * tuple write clears its bit.
   */
  public void unsetSourceResouceId() {
    this.sourceResouceId = null;
  }

  /** Returns true if field sourceResouceId is set (has been assigned a value) and false otherwise */
  public boolean isSetSourceResouceId() {
    return this.sourceResouceId != null;
  }

  /**
   * Only false has an effect, nulling the field. true changes nothing, because presence for
   * reference fields comes from the value being non-null; the read schemes call it with true after
   * assigning.
   */
  public void setSourceResouceIdIsSet(boolean value) {
    if (!value) {
      this.sourceResouceId = null;
    }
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
    return this.destResouceId != null;
  }

  public void setDestResouceIdIsSet(boolean value) {
    if (!value) {
      this.destResouceId = null;
    }
  }

  public String getTransactionType() {
    return this.transactionType;
  }

  public void setTransactionType(String transactionType) {
    this.transactionType = transactionType;
  }

  public void unsetTransactionType() {
    this.transactionType = null;
  }

  /** Returns true if field transactionType is set (has been assigned a value) and false otherwise */
  public boolean isSetTransactionType() {
    return this.transactionType != null;
  }

  public void setTransactionTypeIsSet(boolean value) {
    if (!value) {
      this.transactionType = null;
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
   * TBaseHelper.rightSize first replaces the field with a buffer whose backing array holds exactly
   * its remaining bytes, copying when the buffer is a slice or has an offset. array() then returns
   * that backing array itself, so writing into the returned bytes changes the stored value. Unset
   * gives null.
   */
  public byte[] getSelfErrorLatency() {
    setSelfErrorLatency(org.apache.thrift.TBaseHelper.rightSize(selfErrorLatency));
    return selfErrorLatency == null ? null : selfErrorLatency.array();
  }

  /**
   * Returns a new buffer over copied bytes, so the caller may move its position or change its
   * contents without affecting this struct; unset gives null.
   */
  public ByteBuffer bufferForSelfErrorLatency() {
    return org.apache.thrift.TBaseHelper.copyBinary(selfErrorLatency);
  }

  /**
   * Arrays.copyOf detaches the stored bytes from the caller's array; for example a 4-byte input
   * yields a new 4-byte array wrapped with position 0 and limit 4. null unsets the field.
   */
  public void setSelfErrorLatency(byte[] selfErrorLatency) {
    this.selfErrorLatency = selfErrorLatency == null ? (ByteBuffer)null : ByteBuffer.wrap(Arrays.copyOf(selfErrorLatency, selfErrorLatency.length));
  }

  /**
   * The ByteBuffer overload copies the remaining bytes through copyBinary. setFieldValue uses this
   * overload.
   */
  public void setSelfErrorLatency(ByteBuffer selfErrorLatency) {
    this.selfErrorLatency = org.apache.thrift.TBaseHelper.copyBinary(selfErrorLatency);
  }

  public void unsetSelfErrorLatency() {
    this.selfErrorLatency = null;
  }

  /** Returns true if field selfErrorLatency is set (has been assigned a value) and false otherwise */
  public boolean isSetSelfErrorLatency() {
    return this.selfErrorLatency != null;
  }

  /**
   * As with the string fields, only false acts; presence follows from the buffer being non-null.
   */
  public void setSelfErrorLatencyIsSet(boolean value) {
    if (!value) {
      this.selfErrorLatency = null;
    }
  }

  /**
   * Returns the stored int whether or not the set bit is on, so after clear or unsetThroughput a
   * caller cannot tell 0 from unset without isSetThroughput.
   */
  public int getThroughput() {
    return this.throughput;
  }

  /**
   * Storing the value always turns the bit on, even for 0.
   */
  public void setThroughput(int throughput) {
    this.throughput = throughput;
    setThroughputIsSet(true);
  }

  /**
   * Clears only the flag and keeps the stored number. equals, hashCode, toString and the standard
   * write still use that number, while compareTo and the tuple write follow the flag.
   */
  public void unsetThroughput() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __THROUGHPUT_ISSET_ID);
  }

  /** Returns true if field throughput is set (has been assigned a value) and false otherwise */
  public boolean isSetThroughput() {
    // testBit reads bit 0 of __isset_bitfield; for example a bit field of 1 returns true and 0
    // returns false.
    return EncodingUtils.testBit(__isset_bitfield, __THROUGHPUT_ISSET_ID);
  }

  public void setThroughputIsSet(boolean value) {
    // Sets or clears bit 0 and leaves the other bits alone. The full constructor, setThroughput,
    // clear and both read schemes go through here.
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __THROUGHPUT_ISSET_ID, value);
  }

  /**
   * Same rightSize-then-array behavior as getSelfErrorLatency: the returned array is the field's
   * own backing storage.
   */
  public byte[] getSelfLatency() {
    setSelfLatency(org.apache.thrift.TBaseHelper.rightSize(selfLatency));
    return selfLatency == null ? null : selfLatency.array();
  }

  /**
   * Independent copy; unset gives null.
   */
  public ByteBuffer bufferForSelfLatency() {
    return org.apache.thrift.TBaseHelper.copyBinary(selfLatency);
  }

  /**
   * Defensive copy of the caller's array; null unsets.
   */
  public void setSelfLatency(byte[] selfLatency) {
    this.selfLatency = selfLatency == null ? (ByteBuffer)null : ByteBuffer.wrap(Arrays.copyOf(selfLatency, selfLatency.length));
  }

  /**
   * Copies through copyBinary; null stays null.
   */
  public void setSelfLatency(ByteBuffer selfLatency) {
    this.selfLatency = org.apache.thrift.TBaseHelper.copyBinary(selfLatency);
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
   * Rightsizes the stored buffer and returns its backing array; null when unset.
   */
  public byte[] getSelfActiveLatency() {
    setSelfActiveLatency(org.apache.thrift.TBaseHelper.rightSize(selfActiveLatency));
    return selfActiveLatency == null ? null : selfActiveLatency.array();
  }

  public ByteBuffer bufferForSelfActiveLatency() {
    return org.apache.thrift.TBaseHelper.copyBinary(selfActiveLatency);
  }

  /**
   * Arrays.copyOf keeps later edits to the caller's array from reaching this struct.
   */
  public void setSelfActiveLatency(byte[] selfActiveLatency) {
    this.selfActiveLatency = selfActiveLatency == null ? (ByteBuffer)null : ByteBuffer.wrap(Arrays.copyOf(selfActiveLatency, selfActiveLatency.length));
  }

  public void setSelfActiveLatency(ByteBuffer selfActiveLatency) {
    this.selfActiveLatency = org.apache.thrift.TBaseHelper.copyBinary(selfActiveLatency);
  }

  public void unsetSelfActiveLatency() {
    this.selfActiveLatency = null;
  }

  /** Returns true if field selfActiveLatency is set (has been assigned a value) and false otherwise */
  public boolean isSetSelfActiveLatency() {
    return this.selfActiveLatency != null;
  }

  public void setSelfActiveLatencyIsSet(boolean value) {
    if (!value) {
      this.selfActiveLatency = null;
    }
  }

  /**
   * Rightsizes and returns the backing array, which is shared with the stored buffer; null when
   * unset.
   */
  public byte[] getTotalLatency() {
    setTotalLatency(org.apache.thrift.TBaseHelper.rightSize(totalLatency));
    return totalLatency == null ? null : totalLatency.array();
  }

  public ByteBuffer bufferForTotalLatency() {
    return org.apache.thrift.TBaseHelper.copyBinary(totalLatency);
  }

  /**
   * Wraps a private copy of the given bytes; null unsets.
   */
  public void setTotalLatency(byte[] totalLatency) {
    this.totalLatency = totalLatency == null ? (ByteBuffer)null : ByteBuffer.wrap(Arrays.copyOf(totalLatency, totalLatency.length));
  }

  public void setTotalLatency(ByteBuffer totalLatency) {
    this.totalLatency = org.apache.thrift.TBaseHelper.copyBinary(totalLatency);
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
   * Same rightSize contract: after this call the field's buffer spans its whole backing array, and
   * that array is returned.
   */
  public byte[] getTotalActiveLatency() {
    setTotalActiveLatency(org.apache.thrift.TBaseHelper.rightSize(totalActiveLatency));
    return totalActiveLatency == null ? null : totalActiveLatency.array();
  }

  public ByteBuffer bufferForTotalActiveLatency() {
    return org.apache.thrift.TBaseHelper.copyBinary(totalActiveLatency);
  }

  /**
   * Private copy of the input array; null unsets.
   */
  public void setTotalActiveLatency(byte[] totalActiveLatency) {
    this.totalActiveLatency = totalActiveLatency == null ? (ByteBuffer)null : ByteBuffer.wrap(Arrays.copyOf(totalActiveLatency, totalActiveLatency.length));
  }

  public void setTotalActiveLatency(ByteBuffer totalActiveLatency) {
    this.totalActiveLatency = org.apache.thrift.TBaseHelper.copyBinary(totalActiveLatency);
  }

  public void unsetTotalActiveLatency() {
    this.totalActiveLatency = null;
  }

  /** Returns true if field totalActiveLatency is set (has been assigned a value) and false otherwise */
  public boolean isSetTotalActiveLatency() {
    return this.totalActiveLatency != null;
  }

  public void setTotalActiveLatencyIsSet(boolean value) {
    if (!value) {
      this.totalActiveLatency = null;
    }
  }

  /**
   * 
   * @see SpanType
   */
  public SpanType getSpanType() {
    // Returns the enum, or null when unset. A value read from the wire is whatever
    // SpanType.findByValue returned for the received integer.
    return this.spanType;
  }

  /**
   * 
   * @see SpanType
   */
  public void setSpanType(SpanType spanType) {
    // Stored as given; null unsets it.
    this.spanType = spanType;
  }

  public void unsetSpanType() {
    this.spanType = null;
  }

  /** Returns true if field spanType is set (has been assigned a value) and false otherwise */
  public boolean isSetSpanType() {
    return this.spanType != null;
  }

  public void setSpanTypeIsSet(boolean value) {
    if (!value) {
      this.spanType = null;
    }
  }

  /**
   * Reports 0 both for an unset list and for an empty one; use isSetTotalLatencyList to tell them
   * apart.
   */
  public int getTotalLatencyListSize() {
    return (this.totalLatencyList == null) ? 0 : this.totalLatencyList.size();
  }

  /**
   * Returns null, not an empty iterator, when the list is unset, so callers must check before
   * looping.
   */
  public java.util.Iterator<Integer> getTotalLatencyListIterator() {
    return (this.totalLatencyList == null) ? null : this.totalLatencyList.iterator();
  }

  /**
   * Creates the list on the first add, so adding to an unset list makes the field set. For example
   * two adds of 5 and 7 on a fresh struct give [5, 7].
   */
  public void addToTotalLatencyList(int elem) {
    if (this.totalLatencyList == null) {
      this.totalLatencyList = new ArrayList<Integer>();
    }
    this.totalLatencyList.add(elem);
  }

  /**
   * Returns the live list; changes made by the caller modify this struct directly.
   */
  public List<Integer> getTotalLatencyList() {
    return this.totalLatencyList;
  }

  /**
   * Keeps the caller's list itself, so later caller changes show through.
   */
  public void setTotalLatencyList(List<Integer> totalLatencyList) {
    this.totalLatencyList = totalLatencyList;
  }

  public void unsetTotalLatencyList() {
    this.totalLatencyList = null;
  }

  /** Returns true if field totalLatencyList is set (has been assigned a value) and false otherwise */
  public boolean isSetTotalLatencyList() {
    return this.totalLatencyList != null;
  }

  public void setTotalLatencyListIsSet(boolean value) {
    if (!value) {
      this.totalLatencyList = null;
    }
  }

  /**
   * 0 for both unset and empty.
   */
  public int getTotalErrorIndicatorListSize() {
    return (this.totalErrorIndicatorList == null) ? 0 : this.totalErrorIndicatorList.size();
  }

  /**
   * null when unset, not an empty iterator.
   */
  public java.util.Iterator<Boolean> getTotalErrorIndicatorListIterator() {
    return (this.totalErrorIndicatorList == null) ? null : this.totalErrorIndicatorList.iterator();
  }

  /**
   * Creates the list lazily on first add; each call appends one autoboxed Boolean.
   */
  public void addToTotalErrorIndicatorList(boolean elem) {
    if (this.totalErrorIndicatorList == null) {
      this.totalErrorIndicatorList = new ArrayList<Boolean>();
    }
    this.totalErrorIndicatorList.add(elem);
  }

  /**
   * Live list reference; mutations by the caller affect this struct.
   */
  public List<Boolean> getTotalErrorIndicatorList() {
    return this.totalErrorIndicatorList;
  }

  /**
   * Stored by reference without a copy.
   */
  public void setTotalErrorIndicatorList(List<Boolean> totalErrorIndicatorList) {
    this.totalErrorIndicatorList = totalErrorIndicatorList;
  }

  public void unsetTotalErrorIndicatorList() {
    this.totalErrorIndicatorList = null;
  }

  /** Returns true if field totalErrorIndicatorList is set (has been assigned a value) and false otherwise */
  public boolean isSetTotalErrorIndicatorList() {
    return this.totalErrorIndicatorList != null;
  }

  public void setTotalErrorIndicatorListIsSet(boolean value) {
    if (!value) {
      this.totalErrorIndicatorList = null;
    }
  }

  /**
   * Rightsizes the stored buffer and returns its backing array, shared with the field.
   */
  public byte[] getTotalErrorLatency() {
    setTotalErrorLatency(org.apache.thrift.TBaseHelper.rightSize(totalErrorLatency));
    return totalErrorLatency == null ? null : totalErrorLatency.array();
  }

  public ByteBuffer bufferForTotalErrorLatency() {
    return org.apache.thrift.TBaseHelper.copyBinary(totalErrorLatency);
  }

  /**
   * Copies the caller's bytes; null unsets.
   */
  public void setTotalErrorLatency(byte[] totalErrorLatency) {
    this.totalErrorLatency = totalErrorLatency == null ? (ByteBuffer)null : ByteBuffer.wrap(Arrays.copyOf(totalErrorLatency, totalErrorLatency.length));
  }

  public void setTotalErrorLatency(ByteBuffer totalErrorLatency) {
    this.totalErrorLatency = org.apache.thrift.TBaseHelper.copyBinary(totalErrorLatency);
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

  /**
   * null means unset; read assigns it only when field 130 arrives with STRING type.
   */
  public String getNamespaceName() {
    return this.namespaceName;
  }

  public void setNamespaceName(String namespaceName) {
    this.namespaceName = namespaceName;
  }

  public void unsetNamespaceName() {
    this.namespaceName = null;
  }

  /** Returns true if field namespaceName is set (has been assigned a value) and false otherwise */
  public boolean isSetNamespaceName() {
    return this.namespaceName != null;
  }

  public void setNamespaceNameIsSet(boolean value) {
    if (!value) {
      this.namespaceName = null;
    }
  }

  /**
   * Empty string by default, not null, so a fresh struct reports this field as set.
   */
  public String getSrcTierName() {
    return this.srcTierName;
  }

  public void setSrcTierName(String srcTierName) {
    this.srcTierName = srcTierName;
  }

  /**
   * Only unsetting (or setting null) turns the field off; after that the standard write omits it,
   * toString hides it and the tuple write clears its bit.
   */
  public void unsetSrcTierName() {
    this.srcTierName = null;
  }

  /** Returns true if field srcTierName is set (has been assigned a value) and false otherwise */
  public boolean isSetSrcTierName() {
    return this.srcTierName != null;
  }

  public void setSrcTierNameIsSet(boolean value) {
    if (!value) {
      this.srcTierName = null;
    }
  }

  /**
   * Same default as srcTierName: an empty string, which counts as set.
   */
  public String getDestTierName() {
    return this.destTierName;
  }

  public void setDestTierName(String destTierName) {
    this.destTierName = destTierName;
  }

  /**
   * Nulls the field so it is left out of both encodings and of toString.
   */
  public void unsetDestTierName() {
    this.destTierName = null;
  }

  /** Returns true if field destTierName is set (has been assigned a value) and false otherwise */
  public boolean isSetDestTierName() {
    return this.destTierName != null;
  }

  public void setDestTierNameIsSet(boolean value) {
    if (!value) {
      this.destTierName = null;
    }
  }

  /**
   * Generic setter keyed by _Fields: a null value unsets the field, anything else is cast to the
   * field's Java type and passed to the matching setter. A value of the wrong type fails with
   * ClassCastException.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case SOURCE_RESOUCE_ID:
      if (value == null) {
        unsetSourceResouceId();
      } else {
        setSourceResouceId((String)value);
      }
      break;

    case DEST_RESOUCE_ID:
      if (value == null) {
        unsetDestResouceId();
      } else {
        setDestResouceId((String)value);
      }
      break;

    case TRANSACTION_TYPE:
      if (value == null) {
        unsetTransactionType();
      } else {
        setTransactionType((String)value);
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

    // A null value clears only the set bit, leaving the previous number stored.
    case THROUGHPUT:
      if (value == null) {
        unsetThroughput();
      } else {
        // The value is cast to Integer and unboxed; a non-null Integer always marks throughput
        // set.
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

    case SELF_ACTIVE_LATENCY:
      if (value == null) {
        unsetSelfActiveLatency();
      } else {
        setSelfActiveLatency((ByteBuffer)value);
      }
      break;

    case TOTAL_LATENCY:
      if (value == null) {
        unsetTotalLatency();
      } else {
        setTotalLatency((ByteBuffer)value);
      }
      break;

    case TOTAL_ACTIVE_LATENCY:
      if (value == null) {
        unsetTotalActiveLatency();
      } else {
        setTotalActiveLatency((ByteBuffer)value);
      }
      break;

    case SPAN_TYPE:
      if (value == null) {
        unsetSpanType();
      } else {
        setSpanType((SpanType)value);
      }
      break;

    case TOTAL_LATENCY_LIST:
      if (value == null) {
        unsetTotalLatencyList();
      } else {
        // Unchecked cast: element types are not verified here, so a list of other objects would
        // only fail later, when write casts an element to int.
        setTotalLatencyList((List<Integer>)value);
      }
      break;

    case TOTAL_ERROR_INDICATOR_LIST:
      if (value == null) {
        unsetTotalErrorIndicatorList();
      } else {
        setTotalErrorIndicatorList((List<Boolean>)value);
      }
      break;

    case TOTAL_ERROR_LATENCY:
      if (value == null) {
        unsetTotalErrorLatency();
      } else {
        setTotalErrorLatency((ByteBuffer)value);
      }
      break;

    case NAMESPACE_NAME:
      if (value == null) {
        unsetNamespaceName();
      } else {
        setNamespaceName((String)value);
      }
      break;

    case SRC_TIER_NAME:
      if (value == null) {
        unsetSrcTierName();
      } else {
        setSrcTierName((String)value);
      }
      break;

    case DEST_TIER_NAME:
      if (value == null) {
        unsetDestTierName();
      } else {
        setDestTierName((String)value);
      }
      break;

    }
  }

  /**
   * Generic getter keyed by _Fields. Buffer fields come back as byte arrays through their getters,
   * which rightsize the stored buffer as a side effect.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case SOURCE_RESOUCE_ID:
      return getSourceResouceId();

    case DEST_RESOUCE_ID:
      return getDestResouceId();

    case TRANSACTION_TYPE:
      return getTransactionType();

    case APP_ID:
      return getAppId();

    case SELF_ERROR_LATENCY:
      return getSelfErrorLatency();

    // Autoboxes the int; returns the stored number even when the set bit is off.
    case THROUGHPUT:
      return getThroughput();

    case SELF_LATENCY:
      return getSelfLatency();

    case SELF_ACTIVE_LATENCY:
      return getSelfActiveLatency();

    case TOTAL_LATENCY:
      return getTotalLatency();

    case TOTAL_ACTIVE_LATENCY:
      return getTotalActiveLatency();

    case SPAN_TYPE:
      return getSpanType();

    case TOTAL_LATENCY_LIST:
      return getTotalLatencyList();

    case TOTAL_ERROR_INDICATOR_LIST:
      return getTotalErrorIndicatorList();

    case TOTAL_ERROR_LATENCY:
      return getTotalErrorLatency();

    case NAMESPACE_NAME:
      return getNamespaceName();

    case SRC_TIER_NAME:
      return getSrcTierName();

    case DEST_TIER_NAME:
      return getDestTierName();

    }
    // Reached only if the switch has no case for the constant, that is, if a field is added to
    // _Fields without a case here.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // A null field is rejected up front with IllegalArgumentException rather than failing inside
    // the switch.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case SOURCE_RESOUCE_ID:
      return isSetSourceResouceId();
    case DEST_RESOUCE_ID:
      return isSetDestResouceId();
    case TRANSACTION_TYPE:
      return isSetTransactionType();
    case APP_ID:
      return isSetAppId();
    case SELF_ERROR_LATENCY:
      return isSetSelfErrorLatency();
    case THROUGHPUT:
      return isSetThroughput();
    case SELF_LATENCY:
      return isSetSelfLatency();
    case SELF_ACTIVE_LATENCY:
      return isSetSelfActiveLatency();
    case TOTAL_LATENCY:
      return isSetTotalLatency();
    case TOTAL_ACTIVE_LATENCY:
      return isSetTotalActiveLatency();
    case SPAN_TYPE:
      return isSetSpanType();
    case TOTAL_LATENCY_LIST:
      return isSetTotalLatencyList();
    case TOTAL_ERROR_INDICATOR_LIST:
      return isSetTotalErrorIndicatorList();
    case TOTAL_ERROR_LATENCY:
      return isSetTotalErrorLatency();
    case NAMESPACE_NAME:
      return isSetNamespaceName();
    case SRC_TIER_NAME:
      return isSetSrcTierName();
    case DEST_TIER_NAME:
      return isSetDestTierName();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof TKpiMessage)
      return this.equals((TKpiMessage)that);
    return false;
  }

  /**
   * Compares all 17 fields in declared order and returns false at the first difference. For each
   * field, set in both means the values are compared, set in neither means it matches, and set in
   * only one means the objects differ.
   */
  public boolean equals(TKpiMessage that) {
    if (that == null)
      return false;

    // The leading true does not change the result; presence is just isSetSourceResouceId.
    boolean this_present_sourceResouceId = true && this.isSetSourceResouceId();
    boolean that_present_sourceResouceId = true && that.isSetSourceResouceId();
    if (this_present_sourceResouceId || that_present_sourceResouceId) {
      if (!(this_present_sourceResouceId && that_present_sourceResouceId))
        return false;
      if (!this.sourceResouceId.equals(that.sourceResouceId))
        return false;
    }

    boolean this_present_destResouceId = true && this.isSetDestResouceId();
    boolean that_present_destResouceId = true && that.isSetDestResouceId();
    if (this_present_destResouceId || that_present_destResouceId) {
      if (!(this_present_destResouceId && that_present_destResouceId))
        return false;
      if (!this.destResouceId.equals(that.destResouceId))
        return false;
    }

    boolean this_present_transactionType = true && this.isSetTransactionType();
    boolean that_present_transactionType = true && that.isSetTransactionType();
    if (this_present_transactionType || that_present_transactionType) {
      if (!(this_present_transactionType && that_present_transactionType))
        return false;
      if (!this.transactionType.equals(that.transactionType))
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
      // ByteBuffer.equals compares the remaining bytes, so two buffers with the same content but
      // different positions in different backing arrays are equal.
      if (!this.selfErrorLatency.equals(that.selfErrorLatency))
        return false;
    }

    // throughput is treated as present on both sides, so only the stored numbers are compared and
    // the set bit is ignored. A struct with throughput unset and 0 equals one with throughput set
    // to 0.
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

    boolean this_present_selfActiveLatency = true && this.isSetSelfActiveLatency();
    boolean that_present_selfActiveLatency = true && that.isSetSelfActiveLatency();
    if (this_present_selfActiveLatency || that_present_selfActiveLatency) {
      if (!(this_present_selfActiveLatency && that_present_selfActiveLatency))
        return false;
      if (!this.selfActiveLatency.equals(that.selfActiveLatency))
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

    boolean this_present_totalActiveLatency = true && this.isSetTotalActiveLatency();
    boolean that_present_totalActiveLatency = true && that.isSetTotalActiveLatency();
    if (this_present_totalActiveLatency || that_present_totalActiveLatency) {
      if (!(this_present_totalActiveLatency && that_present_totalActiveLatency))
        return false;
      if (!this.totalActiveLatency.equals(that.totalActiveLatency))
        return false;
    }

    boolean this_present_spanType = true && this.isSetSpanType();
    boolean that_present_spanType = true && that.isSetSpanType();
    if (this_present_spanType || that_present_spanType) {
      if (!(this_present_spanType && that_present_spanType))
        return false;
      if (!this.spanType.equals(that.spanType))
        return false;
    }

    boolean this_present_totalLatencyList = true && this.isSetTotalLatencyList();
    boolean that_present_totalLatencyList = true && that.isSetTotalLatencyList();
    if (this_present_totalLatencyList || that_present_totalLatencyList) {
      if (!(this_present_totalLatencyList && that_present_totalLatencyList))
        return false;
      // List.equals compares element by element in order, so [1, 2] and [2, 1] differ.
      if (!this.totalLatencyList.equals(that.totalLatencyList))
        return false;
    }

    boolean this_present_totalErrorIndicatorList = true && this.isSetTotalErrorIndicatorList();
    boolean that_present_totalErrorIndicatorList = true && that.isSetTotalErrorIndicatorList();
    if (this_present_totalErrorIndicatorList || that_present_totalErrorIndicatorList) {
      if (!(this_present_totalErrorIndicatorList && that_present_totalErrorIndicatorList))
        return false;
      if (!this.totalErrorIndicatorList.equals(that.totalErrorIndicatorList))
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

    boolean this_present_namespaceName = true && this.isSetNamespaceName();
    boolean that_present_namespaceName = true && that.isSetNamespaceName();
    if (this_present_namespaceName || that_present_namespaceName) {
      if (!(this_present_namespaceName && that_present_namespaceName))
        return false;
      if (!this.namespaceName.equals(that.namespaceName))
        return false;
    }

    boolean this_present_srcTierName = true && this.isSetSrcTierName();
    boolean that_present_srcTierName = true && that.isSetSrcTierName();
    if (this_present_srcTierName || that_present_srcTierName) {
      if (!(this_present_srcTierName && that_present_srcTierName))
        return false;
      if (!this.srcTierName.equals(that.srcTierName))
        return false;
    }

    boolean this_present_destTierName = true && this.isSetDestTierName();
    boolean that_present_destTierName = true && that.isSetDestTierName();
    if (this_present_destTierName || that_present_destTierName) {
      if (!(this_present_destTierName && that_present_destTierName))
        return false;
      if (!this.destTierName.equals(that.destTierName))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    List<Object> list = new ArrayList<Object>();

    boolean present_sourceResouceId = true && (isSetSourceResouceId());
    // The presence flag goes in even when the value does not, so an unset field and a set field
    // add different entries to the list.
    list.add(present_sourceResouceId);
    if (present_sourceResouceId)
      list.add(sourceResouceId);

    boolean present_destResouceId = true && (isSetDestResouceId());
    list.add(present_destResouceId);
    if (present_destResouceId)
      list.add(destResouceId);

    boolean present_transactionType = true && (isSetTransactionType());
    list.add(present_transactionType);
    if (present_transactionType)
      list.add(transactionType);

    boolean present_appId = true && (isSetAppId());
    list.add(present_appId);
    if (present_appId)
      list.add(appId);

    boolean present_selfErrorLatency = true && (isSetSelfErrorLatency());
    list.add(present_selfErrorLatency);
    if (present_selfErrorLatency)
      list.add(selfErrorLatency);

    // Always counted as present, matching equals, so the stored number is hashed whatever the set
    // bit says.
    boolean present_throughput = true;
    list.add(present_throughput);
    if (present_throughput)
      list.add(throughput);

    boolean present_selfLatency = true && (isSetSelfLatency());
    list.add(present_selfLatency);
    if (present_selfLatency)
      list.add(selfLatency);

    boolean present_selfActiveLatency = true && (isSetSelfActiveLatency());
    list.add(present_selfActiveLatency);
    if (present_selfActiveLatency)
      list.add(selfActiveLatency);

    boolean present_totalLatency = true && (isSetTotalLatency());
    list.add(present_totalLatency);
    if (present_totalLatency)
      list.add(totalLatency);

    boolean present_totalActiveLatency = true && (isSetTotalActiveLatency());
    list.add(present_totalActiveLatency);
    if (present_totalActiveLatency)
      list.add(totalActiveLatency);

    boolean present_spanType = true && (isSetSpanType());
    list.add(present_spanType);
    // The enum is hashed through getValue(), its integer form, rather than through its own
    // identity hash, so the result is the same across JVM runs.
    if (present_spanType)
      list.add(spanType.getValue());

    boolean present_totalLatencyList = true && (isSetTotalLatencyList());
    list.add(present_totalLatencyList);
    if (present_totalLatencyList)
      list.add(totalLatencyList);

    boolean present_totalErrorIndicatorList = true && (isSetTotalErrorIndicatorList());
    list.add(present_totalErrorIndicatorList);
    if (present_totalErrorIndicatorList)
      list.add(totalErrorIndicatorList);

    boolean present_totalErrorLatency = true && (isSetTotalErrorLatency());
    list.add(present_totalErrorLatency);
    if (present_totalErrorLatency)
      list.add(totalErrorLatency);

    boolean present_namespaceName = true && (isSetNamespaceName());
    list.add(present_namespaceName);
    if (present_namespaceName)
      list.add(namespaceName);

    boolean present_srcTierName = true && (isSetSrcTierName());
    list.add(present_srcTierName);
    if (present_srcTierName)
      list.add(srcTierName);

    boolean present_destTierName = true && (isSetDestTierName());
    list.add(present_destTierName);
    if (present_destTierName)
      list.add(destTierName);

    // List.hashCode combines the entries as 31 * h + element hash, starting from 1, so both order
    // and content affect the result.
    return list.hashCode();
  }

  @Override
  public int compareTo(TKpiMessage other) {
    // Only relevant for subclasses: instances of different classes are ordered by class name
    // before any field is looked at.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Boolean ordering puts false before true. For example, this unset and other set gives
    // false.compareTo(true) = -1, so this struct sorts first without looking at the value.
    lastComparison = Boolean.valueOf(isSetSourceResouceId()).compareTo(other.isSetSourceResouceId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSourceResouceId()) {
      // The value is compared only when both are set, since the presence check above has already
      // returned otherwise; TBaseHelper.compareTo on strings uses String.compareTo.
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.sourceResouceId, other.sourceResouceId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDestResouceId()).compareTo(other.isSetDestResouceId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDestResouceId()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.destResouceId, other.destResouceId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTransactionType()).compareTo(other.isSetTransactionType());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTransactionType()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.transactionType, other.transactionType);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetAppId()).compareTo(other.isSetAppId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAppId()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.appId, other.appId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSelfErrorLatency()).compareTo(other.isSetSelfErrorLatency());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSelfErrorLatency()) {
      // TBaseHelper compares the two buffers byte by byte over their remaining bytes.
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.selfErrorLatency, other.selfErrorLatency);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Unlike equals, ordering uses throughput's set bit, so two structs with equal numbers still
    // differ here when only one has the bit on.
    lastComparison = Boolean.valueOf(isSetThroughput()).compareTo(other.isSetThroughput());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetThroughput()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.throughput, other.throughput);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSelfLatency()).compareTo(other.isSetSelfLatency());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSelfLatency()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.selfLatency, other.selfLatency);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSelfActiveLatency()).compareTo(other.isSetSelfActiveLatency());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSelfActiveLatency()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.selfActiveLatency, other.selfActiveLatency);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTotalLatency()).compareTo(other.isSetTotalLatency());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTotalLatency()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.totalLatency, other.totalLatency);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTotalActiveLatency()).compareTo(other.isSetTotalActiveLatency());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTotalActiveLatency()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.totalActiveLatency, other.totalActiveLatency);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSpanType()).compareTo(other.isSetSpanType());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSpanType()) {
      // The enums are compared as Comparable values, which for Java enums means their declaration
      // order in SpanType.
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.spanType, other.spanType);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTotalLatencyList()).compareTo(other.isSetTotalLatencyList());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTotalLatencyList()) {
      // Lists are compared by size first and then element by element through TBaseHelper.
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.totalLatencyList, other.totalLatencyList);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTotalErrorIndicatorList()).compareTo(other.isSetTotalErrorIndicatorList());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTotalErrorIndicatorList()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.totalErrorIndicatorList, other.totalErrorIndicatorList);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTotalErrorLatency()).compareTo(other.isSetTotalErrorLatency());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTotalErrorLatency()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.totalErrorLatency, other.totalErrorLatency);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetNamespaceName()).compareTo(other.isSetNamespaceName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetNamespaceName()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.namespaceName, other.namespaceName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSrcTierName()).compareTo(other.isSetSrcTierName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSrcTierName()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.srcTierName, other.srcTierName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDestTierName()).compareTo(other.isSetDestTierName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDestTierName()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.destTierName, other.destTierName);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Delegates to _Fields.findByThriftId; an unknown id gives null.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Reads into this existing object without clearing it first, so fields missing from the input
   * keep their current values (for example the empty tier-name defaults).
   */
  public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  /**
   * Picks the standard or tuple codec from the protocol's scheme class and writes this struct
   * through it.
   */
  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("TKpiMessage(");
    boolean first = true;

    sb.append("sourceResouceId:");
    if (this.sourceResouceId == null) {
      sb.append("null");
    } else {
      sb.append(this.sourceResouceId);
    }
    first = false;
    // first is set to false before each check, so a separator is always appended; it is only
    // consulted again for the two optional tier names.
    if (!first) sb.append(", ");
    sb.append("destResouceId:");
    if (this.destResouceId == null) {
      sb.append("null");
    } else {
      sb.append(this.destResouceId);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("transactionType:");
    if (this.transactionType == null) {
      sb.append("null");
    } else {
      sb.append(this.transactionType);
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
      org.apache.thrift.TBaseHelper.toString(this.selfErrorLatency, sb);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("throughput:");
    // The stored number is printed whether or not its set bit is on.
    sb.append(this.throughput);
    first = false;
    if (!first) sb.append(", ");
    sb.append("selfLatency:");
    if (this.selfLatency == null) {
      sb.append("null");
    } else {
      org.apache.thrift.TBaseHelper.toString(this.selfLatency, sb);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("selfActiveLatency:");
    if (this.selfActiveLatency == null) {
      sb.append("null");
    } else {
      org.apache.thrift.TBaseHelper.toString(this.selfActiveLatency, sb);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("totalLatency:");
    if (this.totalLatency == null) {
      sb.append("null");
    } else {
      org.apache.thrift.TBaseHelper.toString(this.totalLatency, sb);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("totalActiveLatency:");
    if (this.totalActiveLatency == null) {
      sb.append("null");
    } else {
      org.apache.thrift.TBaseHelper.toString(this.totalActiveLatency, sb);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("spanType:");
    if (this.spanType == null) {
      sb.append("null");
    } else {
      sb.append(this.spanType);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("totalLatencyList:");
    if (this.totalLatencyList == null) {
      sb.append("null");
    } else {
      sb.append(this.totalLatencyList);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("totalErrorIndicatorList:");
    if (this.totalErrorIndicatorList == null) {
      sb.append("null");
    } else {
      sb.append(this.totalErrorIndicatorList);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("totalErrorLatency:");
    if (this.totalErrorLatency == null) {
      sb.append("null");
    } else {
      org.apache.thrift.TBaseHelper.toString(this.totalErrorLatency, sb);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("namespaceName:");
    if (this.namespaceName == null) {
      sb.append("null");
    } else {
      sb.append(this.namespaceName);
    }
    first = false;
    // The OPTIONAL tier names appear only when set; after unsetSrcTierName the "srcTierName:"
    // entry is left out entirely.
    if (isSetSrcTierName()) {
      if (!first) sb.append(", ");
      sb.append("srcTierName:");
      if (this.srcTierName == null) {
        sb.append("null");
      } else {
        sb.append(this.srcTierName);
      }
      first = false;
    }
    if (isSetDestTierName()) {
      if (!first) sb.append(", ");
      sb.append("destTierName:");
      if (this.destTierName == null) {
        sb.append("null");
      } else {
        sb.append(this.destTierName);
      }
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Performs no checks, so both schemes accept any mix of set and unset fields without raising
   * TException here.
   */
  public void validate() throws org.apache.thrift.TException {
  }

  /**
   * Java serialization writes the struct in Thrift compact encoding instead of default field
   * serialization. Any TException is rethrown as IOException, as ObjectOutputStream requires.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * Reads the compact encoding written by writeObject. TCompactProtocol uses the standard scheme,
   * so fields absent from the stream stay at their Java defaults, and the tier names come back
   * null unless they were written.
   */
  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // deserialization bypasses the constructors, so reset the isset flags here
      __isset_bitfield = 0;
      // Must follow the bit-field reset so throughput's flag reflects only what the stream
      // contained.
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * Supplies a new standard scheme for each read or write call.
   */
  private static class TKpiMessageStandardSchemeFactory implements SchemeFactory {
    public TKpiMessageStandardScheme getScheme() {
      return new TKpiMessageStandardScheme();
    }
  }

  /**
   * Tagged encoding: each present value travels with its id and type, so readers can skip fields
   * they do not know and fields may arrive in any order.
   */
  private static class TKpiMessageStandardScheme extends StandardScheme<TKpiMessage> {

    /**
     * Reads field headers until STOP, dispatching on the id. A known id whose wire type does not
     * match the expected one is skipped rather than failing, so that field keeps its previous
     * value.
     */
    public void read(org.apache.thrift.protocol.TProtocol iprot, TKpiMessage struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        // Each iteration consumes one header and, after the switch, its matching readFieldEnd; the
        // loop ends on the STOP marker.
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        // Dispatch is on the numeric id only; the field name in the header is not used.
        switch (schemeField.id) {
          case 10: // SOURCE_RESOUCE_ID
            // The type check protects against a peer that uses id 10 for another type; on mismatch
            // the value is skipped with TProtocolUtil.skip so the stream stays aligned.
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.sourceResouceId = iprot.readString();
              struct.setSourceResouceIdIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 20: // DEST_RESOUCE_ID
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.destResouceId = iprot.readString();
              struct.setDestResouceIdIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 30: // TRANSACTION_TYPE
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.transactionType = iprot.readString();
              struct.setTransactionTypeIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 40: // APP_ID
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.appId = iprot.readString();
              struct.setAppIdIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 50: // SELF_ERROR_LATENCY
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              // Binary fields are read as ByteBuffers straight from the protocol without
              // copyBinary.
              struct.selfErrorLatency = iprot.readBinary();
              struct.setSelfErrorLatencyIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 60: // THROUGHPUT
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              // The only field with a real set flag: the bit goes on after the value is read.
              struct.throughput = iprot.readI32();
              struct.setThroughputIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 70: // SELF_LATENCY
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.selfLatency = iprot.readBinary();
              struct.setSelfLatencyIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 71: // SELF_ACTIVE_LATENCY
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.selfActiveLatency = iprot.readBinary();
              struct.setSelfActiveLatencyIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 80: // TOTAL_LATENCY
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.totalLatency = iprot.readBinary();
              struct.setTotalLatencyIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 81: // TOTAL_ACTIVE_LATENCY
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.totalActiveLatency = iprot.readBinary();
              struct.setTotalActiveLatencyIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 90: // SPAN_TYPE
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              // The integer is mapped through SpanType.findByValue; the field holds whatever that
              // returns for the received number.
              struct.spanType = com.huawei.apm.thrift.SpanType.findByValue(iprot.readI32());
              struct.setSpanTypeIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 110: // TOTAL_LATENCY_LIST
            if (schemeField.type == org.apache.thrift.protocol.TType.LIST) {
              {
                // The list header gives the element count; the element type inside it is not
                // checked against I32 before the elements are read.
                org.apache.thrift.protocol.TList _list0 = iprot.readListBegin();
                // The count sizes the new ArrayList, which replaces any list already held; then
                // exactly that many I32 values are read.
                struct.totalLatencyList = new ArrayList<Integer>(_list0.size);
                int _elem1;
                for (int _i2 = 0; _i2 < _list0.size; ++_i2)
                {
                  _elem1 = iprot.readI32();
                  struct.totalLatencyList.add(_elem1);
                }
                iprot.readListEnd();
              }
              struct.setTotalLatencyListIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 120: // TOTAL_ERROR_INDICATOR_LIST
            if (schemeField.type == org.apache.thrift.protocol.TType.LIST) {
              {
                org.apache.thrift.protocol.TList _list3 = iprot.readListBegin();
                // Same pattern for the BOOL list: a new list sized from the header, then one
                // readBool per element.
                struct.totalErrorIndicatorList = new ArrayList<Boolean>(_list3.size);
                boolean _elem4;
                for (int _i5 = 0; _i5 < _list3.size; ++_i5)
                {
                  _elem4 = iprot.readBool();
                  struct.totalErrorIndicatorList.add(_elem4);
                }
                iprot.readListEnd();
              }
              struct.setTotalErrorIndicatorListIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 121: // TOTAL_ERROR_LATENCY
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.totalErrorLatency = iprot.readBinary();
              struct.setTotalErrorLatencyIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 130: // NAMESPACE_NAME
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.namespaceName = iprot.readString();
              struct.setNamespaceNameIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 140: // SRC_TIER_NAME
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.srcTierName = iprot.readString();
              struct.setSrcTierNameIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 150: // DEST_TIER_NAME
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.destTierName = iprot.readString();
              struct.setDestTierNameIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            // Unknown ids are skipped by wire type, so input from a peer with extra fields still
            // reads.
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        // Closes the field on every path, including skips, so readers of nested protocols stay
        // balanced.
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
      // Runs after the whole struct is consumed; validate currently accepts anything.
      struct.validate();
    }

    /**
     * Writes the header, then each present field in ascending id order, then STOP. Null references
     * are left out entirely, so a reader keeps its own values for them.
     */
    public void write(org.apache.thrift.protocol.TProtocol oprot, TKpiMessage struct) throws org.apache.thrift.TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      // The test is on the reference itself, matching isSetSourceResouceId.
      if (struct.sourceResouceId != null) {
        oprot.writeFieldBegin(SOURCE_RESOUCE_ID_FIELD_DESC);
        oprot.writeString(struct.sourceResouceId);
        oprot.writeFieldEnd();
      }
      if (struct.destResouceId != null) {
        oprot.writeFieldBegin(DEST_RESOUCE_ID_FIELD_DESC);
        oprot.writeString(struct.destResouceId);
        oprot.writeFieldEnd();
      }
      if (struct.transactionType != null) {
        oprot.writeFieldBegin(TRANSACTION_TYPE_FIELD_DESC);
        oprot.writeString(struct.transactionType);
        oprot.writeFieldEnd();
      }
      if (struct.appId != null) {
        oprot.writeFieldBegin(APP_ID_FIELD_DESC);
        oprot.writeString(struct.appId);
        oprot.writeFieldEnd();
      }
      if (struct.selfErrorLatency != null) {
        oprot.writeFieldBegin(SELF_ERROR_LATENCY_FIELD_DESC);
        // writeBinary sends the buffer's remaining bytes; for a 6-byte buffer with position 0 that
        // is a length of 6 followed by the bytes.
        oprot.writeBinary(struct.selfErrorLatency);
        oprot.writeFieldEnd();
      }
      // throughput is written unconditionally, even when its set bit is off, so a reader always
      // receives it and marks it set.
      oprot.writeFieldBegin(THROUGHPUT_FIELD_DESC);
      oprot.writeI32(struct.throughput);
      oprot.writeFieldEnd();
      if (struct.selfLatency != null) {
        oprot.writeFieldBegin(SELF_LATENCY_FIELD_DESC);
        oprot.writeBinary(struct.selfLatency);
        oprot.writeFieldEnd();
      }
      if (struct.selfActiveLatency != null) {
        oprot.writeFieldBegin(SELF_ACTIVE_LATENCY_FIELD_DESC);
        oprot.writeBinary(struct.selfActiveLatency);
        oprot.writeFieldEnd();
      }
      if (struct.totalLatency != null) {
        oprot.writeFieldBegin(TOTAL_LATENCY_FIELD_DESC);
        oprot.writeBinary(struct.totalLatency);
        oprot.writeFieldEnd();
      }
      if (struct.totalActiveLatency != null) {
        oprot.writeFieldBegin(TOTAL_ACTIVE_LATENCY_FIELD_DESC);
        oprot.writeBinary(struct.totalActiveLatency);
        oprot.writeFieldEnd();
      }
      if (struct.spanType != null) {
        oprot.writeFieldBegin(SPAN_TYPE_FIELD_DESC);
        // The enum is written as its integer value from getValue().
        oprot.writeI32(struct.spanType.getValue());
        oprot.writeFieldEnd();
      }
      if (struct.totalLatencyList != null) {
        oprot.writeFieldBegin(TOTAL_LATENCY_LIST_FIELD_DESC);
        {
          // The header carries the element type and the current size; for [5, 7] that is I32 with
          // size 2, followed by two writeI32 calls.
          oprot.writeListBegin(new org.apache.thrift.protocol.TList(org.apache.thrift.protocol.TType.I32, struct.totalLatencyList.size()));
          // Each Integer is unboxed as it is written, so a null element throws
          // NullPointerException in the middle of the write.
          for (int _iter6 : struct.totalLatencyList)
          {
            oprot.writeI32(_iter6);
          }
          oprot.writeListEnd();
        }
        oprot.writeFieldEnd();
      }
      if (struct.totalErrorIndicatorList != null) {
        oprot.writeFieldBegin(TOTAL_ERROR_INDICATOR_LIST_FIELD_DESC);
        {
          oprot.writeListBegin(new org.apache.thrift.protocol.TList(org.apache.thrift.protocol.TType.BOOL, struct.totalErrorIndicatorList.size()));
          for (boolean _iter7 : struct.totalErrorIndicatorList)
          {
            oprot.writeBool(_iter7);
          }
          oprot.writeListEnd();
        }
        oprot.writeFieldEnd();
      }
      if (struct.totalErrorLatency != null) {
        oprot.writeFieldBegin(TOTAL_ERROR_LATENCY_FIELD_DESC);
        oprot.writeBinary(struct.totalErrorLatency);
        oprot.writeFieldEnd();
      }
      if (struct.namespaceName != null) {
        oprot.writeFieldBegin(NAMESPACE_NAME_FIELD_DESC);
        oprot.writeString(struct.namespaceName);
        oprot.writeFieldEnd();
      }
      // The optional tier names are written only when non-null; the inner isSet check tests the
      // same thing.
      if (struct.srcTierName != null) {
        if (struct.isSetSrcTierName()) {
          oprot.writeFieldBegin(SRC_TIER_NAME_FIELD_DESC);
          oprot.writeString(struct.srcTierName);
          oprot.writeFieldEnd();
        }
      }
      if (struct.destTierName != null) {
        if (struct.isSetDestTierName()) {
          oprot.writeFieldBegin(DEST_TIER_NAME_FIELD_DESC);
          oprot.writeString(struct.destTierName);
          oprot.writeFieldEnd();
        }
      }
      // STOP ends the field list; the reader's loop stops on it.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * Supplies a new tuple scheme for each read or write call.
   */
  private static class TKpiMessageTupleSchemeFactory implements SchemeFactory {
    public TKpiMessageTupleScheme getScheme() {
      return new TKpiMessageTupleScheme();
    }
  }

  /**
   * Compact positional encoding: no ids or types are sent, so the reader must be this same class
   * with the same field order. It works only with TTupleProtocol, which the casts in read and
   * write require.
   */
  private static class TKpiMessageTupleScheme extends TupleScheme<TKpiMessage> {

    @Override
    public void write(org.apache.thrift.protocol.TProtocol prot, TKpiMessage struct) throws org.apache.thrift.TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Bit i stands for the i-th field in declared order. For example, with only sourceResouceId
      // and throughput set, bits 0 and 5 are on.
      BitSet optionals = new BitSet();
      if (struct.isSetSourceResouceId()) {
        optionals.set(0);
      }
      if (struct.isSetDestResouceId()) {
        optionals.set(1);
      }
      if (struct.isSetTransactionType()) {
        optionals.set(2);
      }
      if (struct.isSetAppId()) {
        optionals.set(3);
      }
      if (struct.isSetSelfErrorLatency()) {
        optionals.set(4);
      }
      if (struct.isSetThroughput()) {
        optionals.set(5);
      }
      if (struct.isSetSelfLatency()) {
        optionals.set(6);
      }
      if (struct.isSetSelfActiveLatency()) {
        optionals.set(7);
      }
      if (struct.isSetTotalLatency()) {
        optionals.set(8);
      }
      if (struct.isSetTotalActiveLatency()) {
        optionals.set(9);
      }
      if (struct.isSetSpanType()) {
        optionals.set(10);
      }
      if (struct.isSetTotalLatencyList()) {
        optionals.set(11);
      }
      if (struct.isSetTotalErrorIndicatorList()) {
        optionals.set(12);
      }
      if (struct.isSetTotalErrorLatency()) {
        optionals.set(13);
      }
      if (struct.isSetNamespaceName()) {
        optionals.set(14);
      }
      if (struct.isSetSrcTierName()) {
        optionals.set(15);
      }
      if (struct.isSetDestTierName()) {
        optionals.set(16);
      }
      // Writes exactly 17 bits packed into 3 bytes; read must ask for the same width.
      oprot.writeBitSet(optionals, 17);
      // Values follow in the same order as the bits; any reordering here without the same change
      // in read would shift every later value.
      if (struct.isSetSourceResouceId()) {
        oprot.writeString(struct.sourceResouceId);
      }
      if (struct.isSetDestResouceId()) {
        oprot.writeString(struct.destResouceId);
      }
      if (struct.isSetTransactionType()) {
        oprot.writeString(struct.transactionType);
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
      if (struct.isSetSelfActiveLatency()) {
        oprot.writeBinary(struct.selfActiveLatency);
      }
      if (struct.isSetTotalLatency()) {
        oprot.writeBinary(struct.totalLatency);
      }
      if (struct.isSetTotalActiveLatency()) {
        oprot.writeBinary(struct.totalActiveLatency);
      }
      if (struct.isSetSpanType()) {
        oprot.writeI32(struct.spanType.getValue());
      }
      if (struct.isSetTotalLatencyList()) {
        {
          // Lists are written as a bare I32 count followed by the elements; no element-type byte
          // is sent because the reader already knows it.
          oprot.writeI32(struct.totalLatencyList.size());
          for (int _iter8 : struct.totalLatencyList)
          {
            oprot.writeI32(_iter8);
          }
        }
      }
      if (struct.isSetTotalErrorIndicatorList()) {
        {
          oprot.writeI32(struct.totalErrorIndicatorList.size());
          for (boolean _iter9 : struct.totalErrorIndicatorList)
          {
            oprot.writeBool(_iter9);
          }
        }
      }
      if (struct.isSetTotalErrorLatency()) {
        oprot.writeBinary(struct.totalErrorLatency);
      }
      if (struct.isSetNamespaceName()) {
        oprot.writeString(struct.namespaceName);
      }
      if (struct.isSetSrcTierName()) {
        oprot.writeString(struct.srcTierName);
      }
      if (struct.isSetDestTierName()) {
        oprot.writeString(struct.destTierName);
      }
    }

    @Override
    public void read(org.apache.thrift.protocol.TProtocol prot, TKpiMessage struct) throws org.apache.thrift.TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // The width 17 must match the writer's; a mismatch misreads every value that follows.
      BitSet incoming = iprot.readBitSet(17);
      if (incoming.get(0)) {
        struct.sourceResouceId = iprot.readString();
        struct.setSourceResouceIdIsSet(true);
      }
      if (incoming.get(1)) {
        struct.destResouceId = iprot.readString();
        struct.setDestResouceIdIsSet(true);
      }
      if (incoming.get(2)) {
        struct.transactionType = iprot.readString();
        struct.setTransactionTypeIsSet(true);
      }
      if (incoming.get(3)) {
        struct.appId = iprot.readString();
        struct.setAppIdIsSet(true);
      }
      if (incoming.get(4)) {
        struct.selfErrorLatency = iprot.readBinary();
        struct.setSelfErrorLatencyIsSet(true);
      }
      if (incoming.get(5)) {
        struct.throughput = iprot.readI32();
        struct.setThroughputIsSet(true);
      }
      if (incoming.get(6)) {
        struct.selfLatency = iprot.readBinary();
        struct.setSelfLatencyIsSet(true);
      }
      if (incoming.get(7)) {
        struct.selfActiveLatency = iprot.readBinary();
        struct.setSelfActiveLatencyIsSet(true);
      }
      if (incoming.get(8)) {
        struct.totalLatency = iprot.readBinary();
        struct.setTotalLatencyIsSet(true);
      }
      if (incoming.get(9)) {
        struct.totalActiveLatency = iprot.readBinary();
        struct.setTotalActiveLatencyIsSet(true);
      }
      if (incoming.get(10)) {
        // Same enum mapping as the standard scheme, through SpanType.findByValue.
        struct.spanType = com.huawei.apm.thrift.SpanType.findByValue(iprot.readI32());
        struct.setSpanTypeIsSet(true);
      }
      if (incoming.get(11)) {
        {
          // A TList is built locally just to hold the count read as I32, since the tuple encoding
          // has no list header; the element type is known in advance.
          org.apache.thrift.protocol.TList _list10 = new org.apache.thrift.protocol.TList(org.apache.thrift.protocol.TType.I32, iprot.readI32());
          // The new list replaces any list already held and is sized to the count; for a count of
          // 0 it becomes empty but set.
          struct.totalLatencyList = new ArrayList<Integer>(_list10.size);
          int _elem11;
          for (int _i12 = 0; _i12 < _list10.size; ++_i12)
          {
            _elem11 = iprot.readI32();
            struct.totalLatencyList.add(_elem11);
          }
        }
        struct.setTotalLatencyListIsSet(true);
      }
      if (incoming.get(12)) {
        {
          // Same count-then-elements reading for the boolean list, one readBool per element.
          org.apache.thrift.protocol.TList _list13 = new org.apache.thrift.protocol.TList(org.apache.thrift.protocol.TType.BOOL, iprot.readI32());
          struct.totalErrorIndicatorList = new ArrayList<Boolean>(_list13.size);
          boolean _elem14;
          for (int _i15 = 0; _i15 < _list13.size; ++_i15)
          {
            _elem14 = iprot.readBool();
            struct.totalErrorIndicatorList.add(_elem14);
          }
        }
        struct.setTotalErrorIndicatorListIsSet(true);
      }
      if (incoming.get(13)) {
        struct.totalErrorLatency = iprot.readBinary();
        struct.setTotalErrorLatencyIsSet(true);
      }
      if (incoming.get(14)) {
        struct.namespaceName = iprot.readString();
        struct.setNamespaceNameIsSet(true);
      }
      if (incoming.get(15)) {
        // The tier name is assigned only when bit 15 is on; otherwise the target keeps its current
        // value, such as the empty-string default.
        struct.srcTierName = iprot.readString();
        struct.setSrcTierNameIsSet(true);
      }
      if (incoming.get(16)) {
        struct.destTierName = iprot.readString();
        struct.setDestTierNameIsSet(true);
      }
    }
  }

}
