/*
 * Holds one record of nine optional values (five text fields, two raw byte blobs, a set of trace
 * ids and one more text field) and converts it to and from Thrift protocols. A field counts as
 * present only when it is non-null, and every accessor, the equality, hashing and ordering
 * methods, and both wire formats decide presence that way. read and write look up a scheme factory
 * by the protocol's scheme class. The standard scheme then writes each present field tagged with
 * its id, while the tuple scheme writes a presence bitmap followed by bare values. Java
 * serialization is routed through the compact protocol.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;

/**
 * Equality, hashing and ordering all walk the nine fields in the same id order, so two messages
 * that are equal also compare as 0.
 */
public class TSQLKPIMessage implements org.apache.thrift.TBase<TSQLKPIMessage, TSQLKPIMessage._Fields>, java.io.Serializable, Cloneable, Comparable<TSQLKPIMessage> {
  /**
   * Struct descriptor that the standard scheme passes to writeStructBegin before any field.
   */
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("TSQLKPIMessage");

  /**
   * Each descriptor pairs a wire name with a type and an id. The standard scheme writes these ids,
   * so they must match the cases in findByThriftId and in the standard read switch, or a round
   * trip would drop the field.
   */
  private static final org.apache.thrift.protocol.TField SQL_ID_FIELD_DESC = new org.apache.thrift.protocol.TField("sqlId", org.apache.thrift.protocol.TType.STRING, (short)10);
  private static final org.apache.thrift.protocol.TField TXTYPE_FIELD_DESC = new org.apache.thrift.protocol.TField("txtype", org.apache.thrift.protocol.TType.STRING, (short)20);
  private static final org.apache.thrift.protocol.TField RESOUCE_ID_FIELD_DESC = new org.apache.thrift.protocol.TField("resouceId", org.apache.thrift.protocol.TType.STRING, (short)30);
  private static final org.apache.thrift.protocol.TField DEST_RESOURCE_ID_FIELD_DESC = new org.apache.thrift.protocol.TField("destResourceId", org.apache.thrift.protocol.TType.STRING, (short)40);
  private static final org.apache.thrift.protocol.TField APP_ID_FIELD_DESC = new org.apache.thrift.protocol.TField("appId", org.apache.thrift.protocol.TType.STRING, (short)50);
  /**
   * Latency is declared as a STRING type, but the data is read and written through
   * readBinary/writeBinary as raw bytes.
   */
  private static final org.apache.thrift.protocol.TField LATENCY_FIELD_DESC = new org.apache.thrift.protocol.TField("latency", org.apache.thrift.protocol.TType.STRING, (short)60);
  private static final org.apache.thrift.protocol.TField ERROR_LATENCY_FIELD_DESC = new org.apache.thrift.protocol.TField("errorLatency", org.apache.thrift.protocol.TType.STRING, (short)70);
  /**
   * Declared as SET. The standard scheme writes the element type and count after this header.
   */
  private static final org.apache.thrift.protocol.TField TRACE_IDS4_SLOW_SQL_FIELD_DESC = new org.apache.thrift.protocol.TField("traceIds4SlowSQL", org.apache.thrift.protocol.TType.SET, (short)80);
  private static final org.apache.thrift.protocol.TField TRACE_ID4_SQLERROR_FIELD_DESC = new org.apache.thrift.protocol.TField("traceId4SQLError", org.apache.thrift.protocol.TType.STRING, (short)90);

  /**
   * Maps a scheme class to its factory. read and write look up iprot/oprot.getScheme() here, and a
   * protocol reporting any other scheme class gets null back, which causes a NullPointerException
   * on the following call.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new TSQLKPIMessageStandardSchemeFactory());
    schemes.put(TupleScheme.class, new TSQLKPIMessageTupleSchemeFactory());
  }

  /**
   * Presence is tracked only by null-ness: there is no separate isset bit vector, so assigning
   * null to any field is the same as unsetting it.
   */
  private String sqlId;
  private String txtype;
  private String resouceId;
  private String destResourceId;
  private String appId;
  /**
   * Both binary fields are kept as ByteBuffers. Setters and the constructors store copies, but the
   * read schemes store whatever buffer the protocol returns.
   */
  private ByteBuffer latency;
  private ByteBuffer errorLatency;
  /**
   * When assigned through the all-args constructor or setTraceIds4SlowSQL, this is the caller's
   * own set object, so later changes by the caller show up here.
   */
  private Set<String> traceIds4SlowSQL;
  private String traceId4SQLError;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    SQL_ID((short)10, "sqlId"),
    TXTYPE((short)20, "txtype"),
    RESOUCE_ID((short)30, "resouceId"),
    DEST_RESOURCE_ID((short)40, "destResourceId"),
    APP_ID((short)50, "appId"),
    LATENCY((short)60, "latency"),
    ERROR_LATENCY((short)70, "errorLatency"),
    TRACE_IDS4_SLOW_SQL((short)80, "traceIds4SlowSQL"),
    TRACE_ID4_SQLERROR((short)90, "traceId4SQLError");

    /**
     * Lookup from wire name to constant, filled once in the static block below from every
     * constant.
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
      switch(fieldId) {
        case 10: // SQL_ID
          return SQL_ID;
        case 20: // TXTYPE
          return TXTYPE;
        case 30: // RESOUCE_ID
          return RESOUCE_ID;
        case 40: // DEST_RESOURCE_ID
          return DEST_RESOURCE_ID;
        case 50: // APP_ID
          return APP_ID;
        case 60: // LATENCY
          return LATENCY;
        case 70: // ERROR_LATENCY
          return ERROR_LATENCY;
        case 80: // TRACE_IDS4_SLOW_SQL
          return TRACE_IDS4_SLOW_SQL;
        case 90: // TRACE_ID4_SQLERROR
          return TRACE_ID4_SQLERROR;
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
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // Exact, case-sensitive match on the wire name, for example "appId". Any other spelling
      // returns null.
      return byName.get(name);
    }

    /**
     * Numeric id written on the wire for this field.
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

  /**
   * Per-field metadata (name, requirement, value type), made unmodifiable and registered globally
   * for this class in the static block.
   */
  public static final Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> metaDataMap;
  static {
    Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> tmpMap = new EnumMap<_Fields, org.apache.thrift.meta_data.FieldMetaData>(_Fields.class);
    // Every field is marked DEFAULT requirement, which is why validate has nothing to check.
    tmpMap.put(_Fields.SQL_ID, new org.apache.thrift.meta_data.FieldMetaData("sqlId", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.TXTYPE, new org.apache.thrift.meta_data.FieldMetaData("txtype", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.RESOUCE_ID, new org.apache.thrift.meta_data.FieldMetaData("resouceId", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.DEST_RESOURCE_ID, new org.apache.thrift.meta_data.FieldMetaData("destResourceId", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    tmpMap.put(_Fields.APP_ID, new org.apache.thrift.meta_data.FieldMetaData("appId", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    // The extra true argument marks this STRING-typed value as binary, matching the ByteBuffer
    // storage.
    tmpMap.put(_Fields.LATENCY, new org.apache.thrift.meta_data.FieldMetaData("latency", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING        , true)));
    tmpMap.put(_Fields.ERROR_LATENCY, new org.apache.thrift.meta_data.FieldMetaData("errorLatency", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING        , true)));
    // Set metadata nests the element type, STRING, inside the SET descriptor.
    tmpMap.put(_Fields.TRACE_IDS4_SLOW_SQL, new org.apache.thrift.meta_data.FieldMetaData("traceIds4SlowSQL", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.SetMetaData(org.apache.thrift.protocol.TType.SET, 
            new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING))));
    tmpMap.put(_Fields.TRACE_ID4_SQLERROR, new org.apache.thrift.meta_data.FieldMetaData("traceId4SQLError", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map under this class so that generic Thrift code can look up field metadata by
    // class.
    org.apache.thrift.meta_data.FieldMetaData.addStructMetaDataMap(TSQLKPIMessage.class, metaDataMap);
  }

  /**
   * Leaves all nine fields null, meaning unset. The all-args constructor chains here first.
   */
  public TSQLKPIMessage() {
  }

  /**
   * The string fields and the set are stored as given, while both byte buffers are copied through
   * copyBinary. Null arguments leave those fields unset.
   */
  public TSQLKPIMessage(
    String sqlId,
    String txtype,
    String resouceId,
    String destResourceId,
    String appId,
    ByteBuffer latency,
    ByteBuffer errorLatency,
    Set<String> traceIds4SlowSQL,
    String traceId4SQLError)
  {
    this();
    this.sqlId = sqlId;
    this.txtype = txtype;
    this.resouceId = resouceId;
    this.destResourceId = destResourceId;
    this.appId = appId;
    this.latency = org.apache.thrift.TBaseHelper.copyBinary(latency);
    this.errorLatency = org.apache.thrift.TBaseHelper.copyBinary(errorLatency);
    // No copy is made here, unlike the deep-copy constructor, so this message and the caller share
    // the set.
    this.traceIds4SlowSQL = traceIds4SlowSQL;
    this.traceId4SQLError = traceId4SQLError;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public TSQLKPIMessage(TSQLKPIMessage other) {
    if (other.isSetSqlId()) {
      this.sqlId = other.sqlId;
    }
    if (other.isSetTxtype()) {
      this.txtype = other.txtype;
    }
    if (other.isSetResouceId()) {
      this.resouceId = other.resouceId;
    }
    if (other.isSetDestResourceId()) {
      this.destResourceId = other.destResourceId;
    }
    if (other.isSetAppId()) {
      this.appId = other.appId;
    }
    if (other.isSetLatency()) {
      this.latency = org.apache.thrift.TBaseHelper.copyBinary(other.latency);
    }
    if (other.isSetErrorLatency()) {
      this.errorLatency = org.apache.thrift.TBaseHelper.copyBinary(other.errorLatency);
    }
    if (other.isSetTraceIds4SlowSQL()) {
      // A fresh HashSet, so adding to or removing from the copy's set does not affect other.
      Set<String> __this__traceIds4SlowSQL = new HashSet<String>(other.traceIds4SlowSQL);
      this.traceIds4SlowSQL = __this__traceIds4SlowSQL;
    }
    if (other.isSetTraceId4SQLError()) {
      this.traceId4SQLError = other.traceId4SQLError;
    }
  }

  public TSQLKPIMessage deepCopy() {
    // Delegates to the copy constructor, so the result shares no buffer or set with this message.
    return new TSQLKPIMessage(this);
  }

  @Override
  public void clear() {
    // Nulling every field resets the message to the state of the no-arg constructor, with
    // everything reported as unset.
    this.sqlId = null;
    this.txtype = null;
    this.resouceId = null;
    this.destResourceId = null;
    this.appId = null;
    this.latency = null;
    this.errorLatency = null;
    this.traceIds4SlowSQL = null;
    this.traceId4SQLError = null;
  }

  public String getSqlId() {
    return this.sqlId;
  }

  public void setSqlId(String sqlId) {
    this.sqlId = sqlId;
  }

  public void unsetSqlId() {
    this.sqlId = null;
  }

  /** Returns true if field sqlId is set (has been assigned a value) and false otherwise */
  public boolean isSetSqlId() {
    return this.sqlId != null;
  }

  /**
   * Because presence is the same as non-null, passing true does nothing. The read schemes call it
   * with true only after they have already assigned the value.
   */
  public void setSqlIdIsSet(boolean value) {
    if (!value) {
      this.sqlId = null;
    }
  }

  public String getTxtype() {
    return this.txtype;
  }

  public void setTxtype(String txtype) {
    this.txtype = txtype;
  }

  public void unsetTxtype() {
    this.txtype = null;
  }

  /** Returns true if field txtype is set (has been assigned a value) and false otherwise */
  public boolean isSetTxtype() {
    return this.txtype != null;
  }

  public void setTxtypeIsSet(boolean value) {
    if (!value) {
      this.txtype = null;
    }
  }

  public String getResouceId() {
    return this.resouceId;
  }

  public void setResouceId(String resouceId) {
    this.resouceId = resouceId;
  }

  public void unsetResouceId() {
    this.resouceId = null;
  }

  /** Returns true if field resouceId is set (has been assigned a value) and false otherwise */
  public boolean isSetResouceId() {
    return this.resouceId != null;
  }

  public void setResouceIdIsSet(boolean value) {
    if (!value) {
      this.resouceId = null;
    }
  }

  public String getDestResourceId() {
    return this.destResourceId;
  }

  public void setDestResourceId(String destResourceId) {
    this.destResourceId = destResourceId;
  }

  public void unsetDestResourceId() {
    this.destResourceId = null;
  }

  /** Returns true if field destResourceId is set (has been assigned a value) and false otherwise */
  public boolean isSetDestResourceId() {
    return this.destResourceId != null;
  }

  public void setDestResourceIdIsSet(boolean value) {
    if (!value) {
      this.destResourceId = null;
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
   * Replaces the stored buffer with a right-sized copy (via setLatency) before returning that
   * copy's backing array. The returned byte[] therefore holds exactly the stored bytes. Returns
   * null when unset.
   */
  public byte[] getLatency() {
    setLatency(org.apache.thrift.TBaseHelper.rightSize(latency));
    return latency == null ? null : latency.array();
  }

  /**
   * Returns a copy, so moving the returned buffer's position or limit does not affect the stored
   * value.
   */
  public ByteBuffer bufferForLatency() {
    return org.apache.thrift.TBaseHelper.copyBinary(latency);
  }

  public void setLatency(byte[] latency) {
    // Copies the array before wrapping it, so later changes to the caller's array do not reach
    // this message. A null argument unsets the field.
    this.latency = latency == null ? (ByteBuffer)null   : ByteBuffer.wrap(Arrays.copyOf(latency, latency.length));
  }

  public void setLatency(ByteBuffer latency) {
    // Stores a copy of the given buffer, so the caller may reuse its buffer afterwards.
    this.latency = org.apache.thrift.TBaseHelper.copyBinary(latency);
  }

  public void unsetLatency() {
    this.latency = null;
  }

  /** Returns true if field latency is set (has been assigned a value) and false otherwise */
  public boolean isSetLatency() {
    return this.latency != null;
  }

  /**
   * Only false has an effect, clearing the field. True does nothing, because presence comes from
   * the buffer being non-null.
   */
  public void setLatencyIsSet(boolean value) {
    if (!value) {
      this.latency = null;
    }
  }

  public byte[] getErrorLatency() {
    // Works the same way as getLatency: the field is replaced by a right-sized copy, whose backing
    // array is then returned.
    setErrorLatency(org.apache.thrift.TBaseHelper.rightSize(errorLatency));
    return errorLatency == null ? null : errorLatency.array();
  }

  public ByteBuffer bufferForErrorLatency() {
    return org.apache.thrift.TBaseHelper.copyBinary(errorLatency);
  }

  public void setErrorLatency(byte[] errorLatency) {
    // Copies the caller's array before wrapping it, and null unsets the field.
    this.errorLatency = errorLatency == null ? (ByteBuffer)null   : ByteBuffer.wrap(Arrays.copyOf(errorLatency, errorLatency.length));
  }

  public void setErrorLatency(ByteBuffer errorLatency) {
    this.errorLatency = org.apache.thrift.TBaseHelper.copyBinary(errorLatency);
  }

  public void unsetErrorLatency() {
    this.errorLatency = null;
  }

  /** Returns true if field errorLatency is set (has been assigned a value) and false otherwise */
  public boolean isSetErrorLatency() {
    return this.errorLatency != null;
  }

  public void setErrorLatencyIsSet(boolean value) {
    if (!value) {
      this.errorLatency = null;
    }
  }

  public int getTraceIds4SlowSQLSize() {
    // Returns 0 both when the set is unset and when it is empty, so this value alone cannot tell
    // those two states apart.
    return (this.traceIds4SlowSQL == null) ? 0 : this.traceIds4SlowSQL.size();
  }

  public java.util.Iterator<String> getTraceIds4SlowSQLIterator() {
    // Returns null rather than an empty iterator when the set is unset, so callers must check for
    // null before iterating.
    return (this.traceIds4SlowSQL == null) ? null : this.traceIds4SlowSQL.iterator();
  }

  /**
   * Creates a HashSet on the first add, so this marks the field as present. Adding a duplicate id
   * leaves the set unchanged.
   */
  public void addToTraceIds4SlowSQL(String elem) {
    if (this.traceIds4SlowSQL == null) {
      this.traceIds4SlowSQL = new HashSet<String>();
    }
    this.traceIds4SlowSQL.add(elem);
  }

  public Set<String> getTraceIds4SlowSQL() {
    // Returns the stored set itself, not a copy, so changes made through it alter this message.
    return this.traceIds4SlowSQL;
  }

  public void setTraceIds4SlowSQL(Set<String> traceIds4SlowSQL) {
    this.traceIds4SlowSQL = traceIds4SlowSQL;
  }

  public void unsetTraceIds4SlowSQL() {
    this.traceIds4SlowSQL = null;
  }

  /** Returns true if field traceIds4SlowSQL is set (has been assigned a value) and false otherwise */
  public boolean isSetTraceIds4SlowSQL() {
    return this.traceIds4SlowSQL != null;
  }

  public void setTraceIds4SlowSQLIsSet(boolean value) {
    if (!value) {
      this.traceIds4SlowSQL = null;
    }
  }

  public String getTraceId4SQLError() {
    return this.traceId4SQLError;
  }

  public void setTraceId4SQLError(String traceId4SQLError) {
    this.traceId4SQLError = traceId4SQLError;
  }

  public void unsetTraceId4SQLError() {
    this.traceId4SQLError = null;
  }

  /** Returns true if field traceId4SQLError is set (has been assigned a value) and false otherwise */
  public boolean isSetTraceId4SQLError() {
    return this.traceId4SQLError != null;
  }

  public void setTraceId4SQLErrorIsSet(boolean value) {
    if (!value) {
      this.traceId4SQLError = null;
    }
  }

  /**
   * A null value unsets the field. Any other value is cast to the field's Java type, so a wrong
   * type, such as a byte[] for LATENCY, fails with ClassCastException.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case SQL_ID:
      if (value == null) {
        unsetSqlId();
      } else {
        setSqlId((String)value);
      }
      break;

    case TXTYPE:
      if (value == null) {
        unsetTxtype();
      } else {
        setTxtype((String)value);
      }
      break;

    case RESOUCE_ID:
      if (value == null) {
        unsetResouceId();
      } else {
        setResouceId((String)value);
      }
      break;

    case DEST_RESOURCE_ID:
      if (value == null) {
        unsetDestResourceId();
      } else {
        setDestResourceId((String)value);
      }
      break;

    case APP_ID:
      if (value == null) {
        unsetAppId();
      } else {
        setAppId((String)value);
      }
      break;

    case LATENCY:
      if (value == null) {
        unsetLatency();
      } else {
        // For the binary fields a ByteBuffer is expected here, and the setter stores a copy of it.
        setLatency((ByteBuffer)value);
      }
      break;

    case ERROR_LATENCY:
      if (value == null) {
        unsetErrorLatency();
      } else {
        setErrorLatency((ByteBuffer)value);
      }
      break;

    case TRACE_IDS4_SLOW_SQL:
      if (value == null) {
        unsetTraceIds4SlowSQL();
      } else {
        // Unchecked cast: element types of the set are not verified, so a set holding non-strings
        // would only fail later, for example while writing.
        setTraceIds4SlowSQL((Set<String>)value);
      }
      break;

    case TRACE_ID4_SQLERROR:
      if (value == null) {
        unsetTraceId4SQLError();
      } else {
        setTraceId4SQLError((String)value);
      }
      break;

    }
  }

  /**
   * Returns the getter's value. For the binary fields that is a byte[] from
   * getLatency/getErrorLatency, which also right-sizes the stored buffer as a side effect.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case SQL_ID:
      return getSqlId();

    case TXTYPE:
      return getTxtype();

    case RESOUCE_ID:
      return getResouceId();

    case DEST_RESOURCE_ID:
      return getDestResourceId();

    case APP_ID:
      return getAppId();

    case LATENCY:
      return getLatency();

    case ERROR_LATENCY:
      return getErrorLatency();

    case TRACE_IDS4_SLOW_SQL:
      return getTraceIds4SlowSQL();

    case TRACE_ID4_SQLERROR:
      return getTraceId4SQLError();

    }
    // Reached only if the switch has no case for the given constant. A null field makes the switch
    // itself throw NullPointerException first.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case SQL_ID:
      return isSetSqlId();
    case TXTYPE:
      return isSetTxtype();
    case RESOUCE_ID:
      return isSetResouceId();
    case DEST_RESOURCE_ID:
      return isSetDestResourceId();
    case APP_ID:
      return isSetAppId();
    case LATENCY:
      return isSetLatency();
    case ERROR_LATENCY:
      return isSetErrorLatency();
    case TRACE_IDS4_SLOW_SQL:
      return isSetTraceIds4SlowSQL();
    case TRACE_ID4_SQLERROR:
      return isSetTraceId4SQLError();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof TSQLKPIMessage)
      return this.equals((TSQLKPIMessage)that);
    return false;
  }

  /**
   * For each field, in id order: two unset values match, a set and an unset value differ, and two
   * set values must be equal. The first mismatch returns false.
   */
  public boolean equals(TSQLKPIMessage that) {
    if (that == null)
      return false;

    boolean this_present_sqlId = true && this.isSetSqlId();
    boolean that_present_sqlId = true && that.isSetSqlId();
    if (this_present_sqlId || that_present_sqlId) {
      if (!(this_present_sqlId && that_present_sqlId))
        return false;
      if (!this.sqlId.equals(that.sqlId))
        return false;
    }

    boolean this_present_txtype = true && this.isSetTxtype();
    boolean that_present_txtype = true && that.isSetTxtype();
    if (this_present_txtype || that_present_txtype) {
      if (!(this_present_txtype && that_present_txtype))
        return false;
      if (!this.txtype.equals(that.txtype))
        return false;
    }

    boolean this_present_resouceId = true && this.isSetResouceId();
    boolean that_present_resouceId = true && that.isSetResouceId();
    if (this_present_resouceId || that_present_resouceId) {
      if (!(this_present_resouceId && that_present_resouceId))
        return false;
      if (!this.resouceId.equals(that.resouceId))
        return false;
    }

    boolean this_present_destResourceId = true && this.isSetDestResourceId();
    boolean that_present_destResourceId = true && that.isSetDestResourceId();
    if (this_present_destResourceId || that_present_destResourceId) {
      if (!(this_present_destResourceId && that_present_destResourceId))
        return false;
      if (!this.destResourceId.equals(that.destResourceId))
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

    boolean this_present_latency = true && this.isSetLatency();
    boolean that_present_latency = true && that.isSetLatency();
    if (this_present_latency || that_present_latency) {
      if (!(this_present_latency && that_present_latency))
        return false;
      // ByteBuffer equality compares the remaining bytes between position and limit, not the
      // backing arrays, so buffers with different capacities can still be equal.
      if (!this.latency.equals(that.latency))
        return false;
    }

    boolean this_present_errorLatency = true && this.isSetErrorLatency();
    boolean that_present_errorLatency = true && that.isSetErrorLatency();
    if (this_present_errorLatency || that_present_errorLatency) {
      if (!(this_present_errorLatency && that_present_errorLatency))
        return false;
      if (!this.errorLatency.equals(that.errorLatency))
        return false;
    }

    boolean this_present_traceIds4SlowSQL = true && this.isSetTraceIds4SlowSQL();
    boolean that_present_traceIds4SlowSQL = true && that.isSetTraceIds4SlowSQL();
    if (this_present_traceIds4SlowSQL || that_present_traceIds4SlowSQL) {
      if (!(this_present_traceIds4SlowSQL && that_present_traceIds4SlowSQL))
        return false;
      // Set equality ignores order, so {"a","b"} equals {"b","a"}.
      if (!this.traceIds4SlowSQL.equals(that.traceIds4SlowSQL))
        return false;
    }

    boolean this_present_traceId4SQLError = true && this.isSetTraceId4SQLError();
    boolean that_present_traceId4SQLError = true && that.isSetTraceId4SQLError();
    if (this_present_traceId4SQLError || that_present_traceId4SQLError) {
      if (!(this_present_traceId4SQLError && that_present_traceId4SQLError))
        return false;
      if (!this.traceId4SQLError.equals(that.traceId4SQLError))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    List<Object> list = new ArrayList<Object>();

    boolean present_sqlId = true && (isSetSqlId());
    list.add(present_sqlId);
    if (present_sqlId)
      list.add(sqlId);

    boolean present_txtype = true && (isSetTxtype());
    list.add(present_txtype);
    if (present_txtype)
      list.add(txtype);

    boolean present_resouceId = true && (isSetResouceId());
    list.add(present_resouceId);
    if (present_resouceId)
      list.add(resouceId);

    boolean present_destResourceId = true && (isSetDestResourceId());
    list.add(present_destResourceId);
    if (present_destResourceId)
      list.add(destResourceId);

    boolean present_appId = true && (isSetAppId());
    list.add(present_appId);
    if (present_appId)
      list.add(appId);

    boolean present_latency = true && (isSetLatency());
    list.add(present_latency);
    if (present_latency)
      list.add(latency);

    boolean present_errorLatency = true && (isSetErrorLatency());
    list.add(present_errorLatency);
    if (present_errorLatency)
      list.add(errorLatency);

    boolean present_traceIds4SlowSQL = true && (isSetTraceIds4SlowSQL());
    list.add(present_traceIds4SlowSQL);
    if (present_traceIds4SlowSQL)
      list.add(traceIds4SlowSQL);

    boolean present_traceId4SQLError = true && (isSetTraceId4SQLError());
    list.add(present_traceId4SQLError);
    if (present_traceId4SQLError)
      list.add(traceId4SQLError);

    return list.hashCode();
  }

  @Override
  public int compareTo(TSQLKPIMessage other) {
    // Only a subclass would reach this branch. Such messages are ordered by class name, not by
    // field values.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(isSetSqlId()).compareTo(other.isSetSqlId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSqlId()) {
      // When both sides have the field, TBaseHelper.compareTo decides. Strings compare
      // lexicographically, so "a" sorts before "b".
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.sqlId, other.sqlId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTxtype()).compareTo(other.isSetTxtype());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTxtype()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.txtype, other.txtype);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetResouceId()).compareTo(other.isSetResouceId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetResouceId()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.resouceId, other.resouceId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDestResourceId()).compareTo(other.isSetDestResourceId());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDestResourceId()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.destResourceId, other.destResourceId);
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
    lastComparison = Boolean.valueOf(isSetLatency()).compareTo(other.isSetLatency());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLatency()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.latency, other.latency);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetErrorLatency()).compareTo(other.isSetErrorLatency());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetErrorLatency()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.errorLatency, other.errorLatency);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTraceIds4SlowSQL()).compareTo(other.isSetTraceIds4SlowSQL());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTraceIds4SlowSQL()) {
      // Compares the two trace-id sets using TBaseHelper's set comparison. Only a non-zero result
      // stops the walk.
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.traceIds4SlowSQL, other.traceIds4SlowSQL);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTraceId4SQLError()).compareTo(other.isSetTraceId4SQLError());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTraceId4SQLError()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.traceId4SQLError, other.traceId4SQLError);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Returns null for unknown ids, because it delegates to findByThriftId.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Chooses the standard or the tuple scheme according to the class the protocol reports, then
   * fills this instance in place. Fields missing from the input keep their current values.
   */
  public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    // Writes through the scheme matching the protocol. Tuple-protocol output can only be read back
    // with the tuple scheme.
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    // Produces text such as TSQLKPIMessage(sqlId:q1, txtype:null, ...), listing every field in id
    // order. Unset fields print as null, and binary fields are rendered by TBaseHelper.toString
    // rather than as Java object text.
    StringBuilder sb = new StringBuilder("TSQLKPIMessage(");
    boolean first = true;

    sb.append("sqlId:");
    if (this.sqlId == null) {
      sb.append("null");
    } else {
      sb.append(this.sqlId);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("txtype:");
    if (this.txtype == null) {
      sb.append("null");
    } else {
      sb.append(this.txtype);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("resouceId:");
    if (this.resouceId == null) {
      sb.append("null");
    } else {
      sb.append(this.resouceId);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("destResourceId:");
    if (this.destResourceId == null) {
      sb.append("null");
    } else {
      sb.append(this.destResourceId);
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
    sb.append("latency:");
    if (this.latency == null) {
      sb.append("null");
    } else {
      org.apache.thrift.TBaseHelper.toString(this.latency, sb);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("errorLatency:");
    if (this.errorLatency == null) {
      sb.append("null");
    } else {
      org.apache.thrift.TBaseHelper.toString(this.errorLatency, sb);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("traceIds4SlowSQL:");
    if (this.traceIds4SlowSQL == null) {
      sb.append("null");
    } else {
      sb.append(this.traceIds4SlowSQL);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("traceId4SQLError:");
    if (this.traceId4SQLError == null) {
      sb.append("null");
    } else {
      sb.append(this.traceId4SQLError);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * Every field has DEFAULT requirement, so there is nothing to check and this never throws. Both
   * standard-scheme methods still call it.
   */
  public void validate() throws org.apache.thrift.TException {
  }

  /**
   * Java serialization writes the message in Thrift compact encoding, not in default
   * field-by-field form. A TException is wrapped in an IOException, as this method's signature
   * requires.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * Counterpart of writeObject: it must decode with the same compact protocol, or the stream would
   * be misread.
   */
  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * Returns a new scheme object on every call. The scheme holds no state between messages.
   */
  private static class TSQLKPIMessageStandardSchemeFactory implements SchemeFactory {
    public TSQLKPIMessageStandardScheme getScheme() {
      return new TSQLKPIMessageStandardScheme();
    }
  }

  private static class TSQLKPIMessageStandardScheme extends StandardScheme<TSQLKPIMessage> {

    /**
     * Reads tagged fields until STOP, dispatching on the field id. A known id carrying an
     * unexpected wire type is skipped rather than rejected, so the field stays as it was.
     */
    public void read(org.apache.thrift.protocol.TProtocol iprot, TSQLKPIMessage struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        // STOP marks the end of the struct. Without this check the loop would try to read past it.
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 10: // SQL_ID
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.sqlId = iprot.readString();
              struct.setSqlIdIsSet(true);
            } else { 
              // A type mismatch skips the value's bytes, so that the next field header is read
              // from the right position.
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 20: // TXTYPE
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.txtype = iprot.readString();
              struct.setTxtypeIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 30: // RESOUCE_ID
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.resouceId = iprot.readString();
              struct.setResouceIdIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 40: // DEST_RESOURCE_ID
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.destResourceId = iprot.readString();
              struct.setDestResourceIdIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 50: // APP_ID
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.appId = iprot.readString();
              struct.setAppIdIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 60: // LATENCY
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              // Stores the buffer returned by the protocol directly, without the copy the setters
              // make.
              struct.latency = iprot.readBinary();
              struct.setLatencyIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 70: // ERROR_LATENCY
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.errorLatency = iprot.readBinary();
              struct.setErrorLatencyIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 80: // TRACE_IDS4_SLOW_SQL
            if (schemeField.type == org.apache.thrift.protocol.TType.SET) {
              {
                // Reads the set header, then exactly size strings. A repeated id in the input
                // collapses into a single element.
                org.apache.thrift.protocol.TSet _set72 = iprot.readSetBegin();
                // Initial capacity is twice the element count, so a set of 5 starts with capacity
                // 10 and avoids rehashing while it fills.
                struct.traceIds4SlowSQL = new HashSet<String>(2*_set72.size);
                String _elem73;
                for (int _i74 = 0; _i74 < _set72.size; ++_i74)
                {
                  _elem73 = iprot.readString();
                  struct.traceIds4SlowSQL.add(_elem73);
                }
                iprot.readSetEnd();
              }
              struct.setTraceIds4SlowSQLIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 90: // TRACE_ID4_SQLERROR
            if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
              struct.traceId4SQLError = iprot.readString();
              struct.setTraceId4SQLErrorIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            // Unknown field ids are skipped, so input that contains extra fields still decodes
            // into the nine known ones.
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        // Field end must be consumed after each field, skipped fields included, to keep the
        // protocol in step.
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
      // Validation runs only after the whole struct has been consumed, so it sees the final field
      // values.
      struct.validate();
    }

    /**
     * Writes only the fields that are non-null, each preceded by its descriptor. A message with
     * everything unset produces only the struct begin, the stop marker and the struct end.
     */
    public void write(org.apache.thrift.protocol.TProtocol oprot, TSQLKPIMessage struct) throws org.apache.thrift.TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.sqlId != null) {
        oprot.writeFieldBegin(SQL_ID_FIELD_DESC);
        oprot.writeString(struct.sqlId);
        oprot.writeFieldEnd();
      }
      if (struct.txtype != null) {
        oprot.writeFieldBegin(TXTYPE_FIELD_DESC);
        oprot.writeString(struct.txtype);
        oprot.writeFieldEnd();
      }
      if (struct.resouceId != null) {
        oprot.writeFieldBegin(RESOUCE_ID_FIELD_DESC);
        oprot.writeString(struct.resouceId);
        oprot.writeFieldEnd();
      }
      if (struct.destResourceId != null) {
        oprot.writeFieldBegin(DEST_RESOURCE_ID_FIELD_DESC);
        oprot.writeString(struct.destResourceId);
        oprot.writeFieldEnd();
      }
      if (struct.appId != null) {
        oprot.writeFieldBegin(APP_ID_FIELD_DESC);
        oprot.writeString(struct.appId);
        oprot.writeFieldEnd();
      }
      if (struct.latency != null) {
        oprot.writeFieldBegin(LATENCY_FIELD_DESC);
        oprot.writeBinary(struct.latency);
        oprot.writeFieldEnd();
      }
      if (struct.errorLatency != null) {
        oprot.writeFieldBegin(ERROR_LATENCY_FIELD_DESC);
        oprot.writeBinary(struct.errorLatency);
        oprot.writeFieldEnd();
      }
      if (struct.traceIds4SlowSQL != null) {
        oprot.writeFieldBegin(TRACE_IDS4_SLOW_SQL_FIELD_DESC);
        {
          // The set header carries the element type STRING and the current size. Elements are
          // written in the set's iteration order, which HashSet does not fix.
          oprot.writeSetBegin(new org.apache.thrift.protocol.TSet(org.apache.thrift.protocol.TType.STRING, struct.traceIds4SlowSQL.size()));
          for (String _iter75 : struct.traceIds4SlowSQL)
          {
            oprot.writeString(_iter75);
          }
          oprot.writeSetEnd();
        }
        oprot.writeFieldEnd();
      }
      if (struct.traceId4SQLError != null) {
        oprot.writeFieldBegin(TRACE_ID4_SQLERROR_FIELD_DESC);
        oprot.writeString(struct.traceId4SQLError);
        oprot.writeFieldEnd();
      }
      // The stop marker tells the reader's loop where this struct ends.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class TSQLKPIMessageTupleSchemeFactory implements SchemeFactory {
    public TSQLKPIMessageTupleScheme getScheme() {
      return new TSQLKPIMessageTupleScheme();
    }
  }

  /**
   * A compact positional format: a presence bitmap followed by the present values in a fixed
   * order, with no field ids or types on the wire. Writer and reader must agree on the field order
   * exactly.
   */
  private static class TSQLKPIMessageTupleScheme extends TupleScheme<TSQLKPIMessage> {

    @Override
    public void write(org.apache.thrift.protocol.TProtocol prot, TSQLKPIMessage struct) throws org.apache.thrift.TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Bit i stands for the i-th field in id order, from bit 0 for sqlId to bit 8 for
      // traceId4SQLError.
      BitSet optionals = new BitSet();
      if (struct.isSetSqlId()) {
        optionals.set(0);
      }
      if (struct.isSetTxtype()) {
        optionals.set(1);
      }
      if (struct.isSetResouceId()) {
        optionals.set(2);
      }
      if (struct.isSetDestResourceId()) {
        optionals.set(3);
      }
      if (struct.isSetAppId()) {
        optionals.set(4);
      }
      if (struct.isSetLatency()) {
        optionals.set(5);
      }
      if (struct.isSetErrorLatency()) {
        optionals.set(6);
      }
      if (struct.isSetTraceIds4SlowSQL()) {
        optionals.set(7);
      }
      if (struct.isSetTraceId4SQLError()) {
        optionals.set(8);
      }
      // Always writes 9 bits. For example, with only sqlId and appId set, bits 0 and 4 are on and
      // the values follow in that order.
      oprot.writeBitSet(optionals, 9);
      // Values must follow the same order as the bits, because the reader relies only on position.
      if (struct.isSetSqlId()) {
        oprot.writeString(struct.sqlId);
      }
      if (struct.isSetTxtype()) {
        oprot.writeString(struct.txtype);
      }
      if (struct.isSetResouceId()) {
        oprot.writeString(struct.resouceId);
      }
      if (struct.isSetDestResourceId()) {
        oprot.writeString(struct.destResourceId);
      }
      if (struct.isSetAppId()) {
        oprot.writeString(struct.appId);
      }
      if (struct.isSetLatency()) {
        oprot.writeBinary(struct.latency);
      }
      if (struct.isSetErrorLatency()) {
        oprot.writeBinary(struct.errorLatency);
      }
      if (struct.isSetTraceIds4SlowSQL()) {
        {
          // The set is written as an i32 count followed by the strings, with no element-type byte,
          // unlike the standard scheme.
          oprot.writeI32(struct.traceIds4SlowSQL.size());
          for (String _iter76 : struct.traceIds4SlowSQL)
          {
            oprot.writeString(_iter76);
          }
        }
      }
      if (struct.isSetTraceId4SQLError()) {
        oprot.writeString(struct.traceId4SQLError);
      }
    }

    @Override
    public void read(org.apache.thrift.protocol.TProtocol prot, TSQLKPIMessage struct) throws org.apache.thrift.TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // Must read the same 9 bits that write produced. Each set bit then pulls one value in field
      // order, and cleared bits leave those fields untouched.
      BitSet incoming = iprot.readBitSet(9);
      if (incoming.get(0)) {
        struct.sqlId = iprot.readString();
        struct.setSqlIdIsSet(true);
      }
      if (incoming.get(1)) {
        struct.txtype = iprot.readString();
        struct.setTxtypeIsSet(true);
      }
      if (incoming.get(2)) {
        struct.resouceId = iprot.readString();
        struct.setResouceIdIsSet(true);
      }
      if (incoming.get(3)) {
        struct.destResourceId = iprot.readString();
        struct.setDestResourceIdIsSet(true);
      }
      if (incoming.get(4)) {
        struct.appId = iprot.readString();
        struct.setAppIdIsSet(true);
      }
      if (incoming.get(5)) {
        struct.latency = iprot.readBinary();
        struct.setLatencyIsSet(true);
      }
      if (incoming.get(6)) {
        struct.errorLatency = iprot.readBinary();
        struct.setErrorLatencyIsSet(true);
      }
      if (incoming.get(7)) {
        {
          // Builds the set header locally from the i32 count, since the tuple format does not
          // write an element type. STRING is assumed.
          org.apache.thrift.protocol.TSet _set77 = new org.apache.thrift.protocol.TSet(org.apache.thrift.protocol.TType.STRING, iprot.readI32());
          // Twice the count as initial capacity, the same as in the standard read. Duplicate
          // strings collapse into one element.
          struct.traceIds4SlowSQL = new HashSet<String>(2*_set77.size);
          String _elem78;
          for (int _i79 = 0; _i79 < _set77.size; ++_i79)
          {
            _elem78 = iprot.readString();
            struct.traceIds4SlowSQL.add(_elem78);
          }
        }
        struct.setTraceIds4SlowSQLIsSet(true);
      }
      if (incoming.get(8)) {
        struct.traceId4SQLError = iprot.readString();
        struct.setTraceId4SQLErrorIsSet(true);
      }
    }
  }

}
