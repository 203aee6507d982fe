/*
 * Holds a snapshot of thread statistics and converts it to and from Apache Thrift protocols. The
 * snapshot is eight int counts plus optional sets of TThreadInfo structs and deadlock strings.
 * Each count has a presence bit in a shared byte, while each set counts as present whenever its
 * reference is non-null. read and write pick a nested scheme from the static schemes map by the
 * protocol's scheme class. The standard scheme writes tagged fields and skips unknown ones; the
 * tuple scheme writes a ten-bit presence mask and then only the present values. equals, hashCode,
 * compareTo and Java serialization all work from these same fields and presence rules.
 */
package com.navercorp.pinpoint.thrift.dto;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.SetMetaData;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;

public class TThreadSummary implements org.apache.thrift.TBase<TThreadSummary, com.navercorp.pinpoint.thrift.dto.TThreadSummary._Fields>, java.io.Serializable, Cloneable, Comparable<TThreadSummary> {
  /**
   * Struct name passed to writeStructBegin by the standard scheme; the tuple scheme writes no
   * struct header at all.
   */
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("TThreadSummary");

  /**
   * Each descriptor pairs a wire name, a Thrift type and a numeric id. The ids here (10 through 80
   * in steps of ten, then 100 and 110) must match the case labels in findByThriftId and in the
   * standard scheme's read switch, or fields written by one side are skipped by the other.
   */
  private static final org.apache.thrift.protocol.TField THREAD_COUNT_FIELD_DESC = new org.apache.thrift.protocol.TField("threadCount", org.apache.thrift.protocol.TType.I32, (short)10);
  private static final org.apache.thrift.protocol.TField DAEMON_THREAD_COUNT_FIELD_DESC = new org.apache.thrift.protocol.TField("daemonThreadCount", org.apache.thrift.protocol.TType.I32, (short)20);
  private static final org.apache.thrift.protocol.TField DEADLOCK_THREAD_COUNT_FIELD_DESC = new org.apache.thrift.protocol.TField("deadlockThreadCount", org.apache.thrift.protocol.TType.I32, (short)30);
  private static final org.apache.thrift.protocol.TField EXEC_THREAD_COUNT_FIELD_DESC = new org.apache.thrift.protocol.TField("execThreadCount", org.apache.thrift.protocol.TType.I32, (short)40);
  private static final org.apache.thrift.protocol.TField HOGGING_THREAD_COUNT_FIELD_DESC = new org.apache.thrift.protocol.TField("hoggingThreadCount", org.apache.thrift.protocol.TType.I32, (short)50);
  private static final org.apache.thrift.protocol.TField ACTIVE_THREAD_COUNT_FIELD_DESC = new org.apache.thrift.protocol.TField("activeThreadCount", org.apache.thrift.protocol.TType.I32, (short)60);
  private static final org.apache.thrift.protocol.TField IDLE_THREAD_COUNT_FIELD_DESC = new org.apache.thrift.protocol.TField("idleThreadCount", org.apache.thrift.protocol.TType.I32, (short)70);
  private static final org.apache.thrift.protocol.TField STUCK_THREAD_COUNT_FIELD_DESC = new org.apache.thrift.protocol.TField("stuckThreadCount", org.apache.thrift.protocol.TType.I32, (short)80);
  /**
   * The two set fields are tagged TType.SET. On read, the standard scheme accepts them only when
   * the incoming field type is SET and otherwise skips the value.
   */
  private static final org.apache.thrift.protocol.TField THREAD_INFOS_FIELD_DESC = new org.apache.thrift.protocol.TField("threadInfos", org.apache.thrift.protocol.TType.SET, (short)100);
  private static final org.apache.thrift.protocol.TField DEADLOCKS_FIELD_DESC = new org.apache.thrift.protocol.TField("deadlocks", org.apache.thrift.protocol.TType.SET, (short)110);

  /**
   * Maps each scheme class to a factory for the matching nested reader and writer. read and write
   * look up the entry with the protocol's getScheme() result. The static block below fills both
   * entries when the class initializes, before any instance can be read or written.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new TThreadSummaryStandardSchemeFactory());
    schemes.put(TupleScheme.class, new TThreadSummaryTupleSchemeFactory());
  }

  /**
   * The counts are public, so callers may assign them directly. A direct assignment does not touch
   * the presence bits, so the tuple scheme does not send such a value unless its bit is set
   * through a setter or setXxxIsSet.
   */
  public int threadCount;
  public int daemonThreadCount;
  public int deadlockThreadCount;
  public int execThreadCount;
  public int hoggingThreadCount;
  public int activeThreadCount;
  public int idleThreadCount;
  public int stuckThreadCount;
  /**
   * Presence for the two sets is the null check alone. An empty non-null set is present and is
   * written as a zero-length set.
   */
  public Set<TThreadInfo> threadInfos; // optional
  public Set<String> deadlocks; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * Each constant carries the wire id and the wire name. findByName relies on byName, while
     * findByThriftId relies on the explicit switch below, so a new field needs both a constant
     * here and a case there.
     */
    THREAD_COUNT((short)10, "threadCount"),
    DAEMON_THREAD_COUNT((short)20, "daemonThreadCount"),
    DEADLOCK_THREAD_COUNT((short)30, "deadlockThreadCount"),
    EXEC_THREAD_COUNT((short)40, "execThreadCount"),
    HOGGING_THREAD_COUNT((short)50, "hoggingThreadCount"),
    ACTIVE_THREAD_COUNT((short)60, "activeThreadCount"),
    IDLE_THREAD_COUNT((short)70, "idleThreadCount"),
    STUCK_THREAD_COUNT((short)80, "stuckThreadCount"),
    THREAD_INFOS((short)100, "threadInfos"),
    DEADLOCKS((short)110, "deadlocks");

    /**
     * Filled from every constant in the static block that follows, keyed by field name. A null or
     * unknown name finds no entry and yields null.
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
      // Maps a wire id to its constant. Any id outside the ten listed, such as 90, falls to
      // default and returns null, which fieldForId passes on unchanged.
      switch(fieldId) {
        case 10: // THREAD_COUNT
          return THREAD_COUNT;
        case 20: // DAEMON_THREAD_COUNT
          return DAEMON_THREAD_COUNT;
        case 30: // DEADLOCK_THREAD_COUNT
          return DEADLOCK_THREAD_COUNT;
        case 40: // EXEC_THREAD_COUNT
          return EXEC_THREAD_COUNT;
        case 50: // HOGGING_THREAD_COUNT
          return HOGGING_THREAD_COUNT;
        case 60: // ACTIVE_THREAD_COUNT
          return ACTIVE_THREAD_COUNT;
        case 70: // IDLE_THREAD_COUNT
          return IDLE_THREAD_COUNT;
        case 80: // STUCK_THREAD_COUNT
          return STUCK_THREAD_COUNT;
        case 100: // THREAD_INFOS
          return THREAD_INFOS;
        case 110: // DEADLOCKS
          return DEADLOCKS;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Turns the null result of findByThriftId into an exception; for example, id 90 gives the
      // message "Field 90 doesn't exist!".
      _Fields fields = findByThriftId(fieldId);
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
  private static final int __THREADCOUNT_ISSET_ID = 0;
  /**
   * Bit positions 0 through 7 in __isset_bitfield, one per count in declaration order. The tuple
   * scheme uses the same indices 0 to 7 in its presence mask and adds 8 and 9 for the sets.
   */
  private static final int __DAEMONTHREADCOUNT_ISSET_ID = 1;
  private static final int __DEADLOCKTHREADCOUNT_ISSET_ID = 2;
  private static final int __EXECTHREADCOUNT_ISSET_ID = 3;
  private static final int __HOGGINGTHREADCOUNT_ISSET_ID = 4;
  private static final int __ACTIVETHREADCOUNT_ISSET_ID = 5;
  private static final int __IDLETHREADCOUNT_ISSET_ID = 6;
  private static final int __STUCKTHREADCOUNT_ISSET_ID = 7;
  /**
   * Presence bits for the eight counts; all eight bits of the byte are in use. Zero means no count
   * is marked as set, which is the state after the no-arg constructor, after clear() and at the
   * start of readObject.
   */
  private byte __isset_bitfield = 0;
  /**
   * Lists the two fields whose metadata marks them OPTIONAL; the eight counts carry
   * TFieldRequirementType.DEFAULT instead.
   */
  private static final _Fields optionals[] = {_Fields.THREAD_INFOS,_Fields.DEADLOCKS};
  /**
   * Per-field metadata, kept in an EnumMap keyed by _Fields and wrapped as unmodifiable. It is
   * also registered under TThreadSummary.class through FieldMetaData.addStructMetaDataMap, so
   * FieldMetaData.getStructMetaDataMap can return it for this class.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.THREAD_COUNT, new FieldMetaData("threadCount", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.DAEMON_THREAD_COUNT, new FieldMetaData("daemonThreadCount", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.DEADLOCK_THREAD_COUNT, new FieldMetaData("deadlockThreadCount", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.EXEC_THREAD_COUNT, new FieldMetaData("execThreadCount", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.HOGGING_THREAD_COUNT, new FieldMetaData("hoggingThreadCount", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.ACTIVE_THREAD_COUNT, new FieldMetaData("activeThreadCount", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.IDLE_THREAD_COUNT, new FieldMetaData("idleThreadCount", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.STUCK_THREAD_COUNT, new FieldMetaData("stuckThreadCount", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    // Both set fields are OPTIONAL. Their element types are STRUCT for threadInfos and STRING for
    // deadlocks, matching what the two schemes write.
    tmpMap.put(_Fields.THREAD_INFOS, new FieldMetaData("threadInfos", TFieldRequirementType.OPTIONAL, 
        new SetMetaData(TType.SET, 
            new FieldValueMetaData(TType.STRUCT, "TThreadInfo"))));
    tmpMap.put(_Fields.DEADLOCKS, new FieldMetaData("deadlocks", TFieldRequirementType.OPTIONAL, 
        new SetMetaData(TType.SET, 
            new FieldValueMetaData(TType.STRING))));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(TThreadSummary.class, metaDataMap);
  }

  /**
   * Leaves every count at 0 with its bit clear and both sets null, so nothing is marked present
   * until a setter or a read runs.
   */
  public TThreadSummary() {
  }

  public TThreadSummary(
    int threadCount,
    int daemonThreadCount,
    int deadlockThreadCount,
    int execThreadCount,
    int hoggingThreadCount,
    int activeThreadCount,
    int idleThreadCount,
    int stuckThreadCount)
  {
    // Marks all eight counts present, so isSet checks, compareTo and the tuple scheme treat them
    // as present. The two sets stay null and are omitted from output until assigned.
    this();
    this.threadCount = threadCount;
    setThreadCountIsSet(true);
    this.daemonThreadCount = daemonThreadCount;
    setDaemonThreadCountIsSet(true);
    this.deadlockThreadCount = deadlockThreadCount;
    setDeadlockThreadCountIsSet(true);
    this.execThreadCount = execThreadCount;
    setExecThreadCountIsSet(true);
    this.hoggingThreadCount = hoggingThreadCount;
    setHoggingThreadCountIsSet(true);
    this.activeThreadCount = activeThreadCount;
    setActiveThreadCountIsSet(true);
    this.idleThreadCount = idleThreadCount;
    setIdleThreadCountIsSet(true);
    this.stuckThreadCount = stuckThreadCount;
    setStuckThreadCountIsSet(true);
  }

  /**
   * Copies <i>other</i>; the sets are new, the thread info elements are copied.
   */
  public TThreadSummary(TThreadSummary other) {
    // Copying the whole byte carries over all eight presence bits at once. This includes a bit
    // that is clear while its count still holds a non-zero value left by an unset call.
    __isset_bitfield = other.__isset_bitfield;
    this.threadCount = other.threadCount;
    this.daemonThreadCount = other.daemonThreadCount;
    this.deadlockThreadCount = other.deadlockThreadCount;
    this.execThreadCount = other.execThreadCount;
    this.hoggingThreadCount = other.hoggingThreadCount;
    this.activeThreadCount = other.activeThreadCount;
    this.idleThreadCount = other.idleThreadCount;
    this.stuckThreadCount = other.stuckThreadCount;
    // A null source set stays null here rather than becoming empty, so the presence of each set
    // carries over exactly.
    if (other.isSetThreadInfos()) {
      Set<TThreadInfo> __this__threadInfos = new HashSet<TThreadInfo>(other.threadInfos.size());
      for (TThreadInfo other_element : other.threadInfos) {
        // Each element is replaced by a new TThreadInfo built from it, so the two sets hold
        // distinct element objects. The new HashSet is sized to the source set's size.
        __this__threadInfos.add(new TThreadInfo(other_element));
      }
      this.threadInfos = __this__threadInfos;
    }
    if (other.isSetDeadlocks()) {
      // Strings are immutable, so a fresh HashSet holding the same string objects is enough.
      // Adding to or removing from either set afterward leaves the other unchanged.
      Set<String> __this__deadlocks = new HashSet<String>(other.deadlocks);
      this.deadlocks = __this__deadlocks;
    }
  }

  /**
   * Same as the copy constructor. The TThreadInfo elements are copied, not shared with this
   * object.
   */
  public TThreadSummary deepCopy() {
    return new TThreadSummary(this);
  }

  /**
   * Returns the object to its no-arg-constructor state. Every count goes to 0 with its bit
   * cleared, and both sets are dropped to null rather than emptied, so later writes omit the sets
   * entirely.
   */
  @Override
  public void clear() {
    setThreadCountIsSet(false);
    this.threadCount = 0;
    setDaemonThreadCountIsSet(false);
    this.daemonThreadCount = 0;
    setDeadlockThreadCountIsSet(false);
    this.deadlockThreadCount = 0;
    setExecThreadCountIsSet(false);
    this.execThreadCount = 0;
    setHoggingThreadCountIsSet(false);
    this.hoggingThreadCount = 0;
    setActiveThreadCountIsSet(false);
    this.activeThreadCount = 0;
    setIdleThreadCountIsSet(false);
    this.idleThreadCount = 0;
    setStuckThreadCountIsSet(false);
    this.stuckThreadCount = 0;
    this.threadInfos = null;
    this.deadlocks = null;
  }

  /**
   * Returns the stored number whether or not the presence bit is set; use isSetThreadCount to tell
   * an assigned 0 from an absent count.
   */
  public int getThreadCount() {
    return this.threadCount;
  }

  /**
   * The value and its presence bit change together. Returning this allows chaining, e.g. new
   * TThreadSummary().setThreadCount(5).setDaemonThreadCount(2) leaves bits 0 and 1 set.
   */
  public TThreadSummary setThreadCount(int threadCount) {
    this.threadCount = threadCount;
    setThreadCountIsSet(true);
    return this;
  }

  /**
   * Clears only the bit, so threadCount keeps its last value. getThreadCount still returns that
   * value and the standard scheme still writes it, while the tuple scheme, isSet and compareTo
   * treat the count as absent.
   */
  public void unsetThreadCount() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __THREADCOUNT_ISSET_ID);
  }

  /** Returns true if field threadCount is set (has been assigned a value) and false otherwise */
  public boolean isSetThreadCount() {
    return EncodingUtils.testBit(__isset_bitfield, __THREADCOUNT_ISSET_ID);
  }

  /**
   * Every setter calls this with true, and the read paths call it after assigning the field
   * directly; passing false has the same effect as unsetThreadCount.
   */
  public void setThreadCountIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __THREADCOUNT_ISSET_ID, value);
  }

  public int getDaemonThreadCount() {
    return this.daemonThreadCount;
  }

  public TThreadSummary setDaemonThreadCount(int daemonThreadCount) {
    this.daemonThreadCount = daemonThreadCount;
    setDaemonThreadCountIsSet(true);
    return this;
  }

  /**
   * Clears bit 1 only; daemonThreadCount keeps its stored value, as with the other counts.
   */
  public void unsetDaemonThreadCount() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __DAEMONTHREADCOUNT_ISSET_ID);
  }

  /** Returns true if field daemonThreadCount is set (has been assigned a value) and false otherwise */
  public boolean isSetDaemonThreadCount() {
    return EncodingUtils.testBit(__isset_bitfield, __DAEMONTHREADCOUNT_ISSET_ID);
  }

  public void setDaemonThreadCountIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __DAEMONTHREADCOUNT_ISSET_ID, value);
  }

  public int getDeadlockThreadCount() {
    return this.deadlockThreadCount;
  }

  public TThreadSummary setDeadlockThreadCount(int deadlockThreadCount) {
    this.deadlockThreadCount = deadlockThreadCount;
    setDeadlockThreadCountIsSet(true);
    return this;
  }

  /**
   * Clears bit 2 only. The next five counts follow the same pattern with bits 3 through 7.
   */
  public void unsetDeadlockThreadCount() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __DEADLOCKTHREADCOUNT_ISSET_ID);
  }

  /** Returns true if field deadlockThreadCount is set (has been assigned a value) and false otherwise */
  public boolean isSetDeadlockThreadCount() {
    return EncodingUtils.testBit(__isset_bitfield, __DEADLOCKTHREADCOUNT_ISSET_ID);
  }

  public void setDeadlockThreadCountIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __DEADLOCKTHREADCOUNT_ISSET_ID, value);
  }

  public int getExecThreadCount() {
    return this.execThreadCount;
  }

  public TThreadSummary setExecThreadCount(int execThreadCount) {
    this.execThreadCount = execThreadCount;
    setExecThreadCountIsSet(true);
    return this;
  }

  public void unsetExecThreadCount() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __EXECTHREADCOUNT_ISSET_ID);
  }

  /** Returns true if field execThreadCount is set (has been assigned a value) and false otherwise */
  public boolean isSetExecThreadCount() {
    return EncodingUtils.testBit(__isset_bitfield, __EXECTHREADCOUNT_ISSET_ID);
  }

  public void setExecThreadCountIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __EXECTHREADCOUNT_ISSET_ID, value);
  }

  public int getHoggingThreadCount() {
    return this.hoggingThreadCount;
  }

  public TThreadSummary setHoggingThreadCount(int hoggingThreadCount) {
    this.hoggingThreadCount = hoggingThreadCount;
    setHoggingThreadCountIsSet(true);
    return this;
  }

  public void unsetHoggingThreadCount() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __HOGGINGTHREADCOUNT_ISSET_ID);
  }

  /** Returns true if field hoggingThreadCount is set (has been assigned a value) and false otherwise */
  public boolean isSetHoggingThreadCount() {
    return EncodingUtils.testBit(__isset_bitfield, __HOGGINGTHREADCOUNT_ISSET_ID);
  }

  public void setHoggingThreadCountIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __HOGGINGTHREADCOUNT_ISSET_ID, value);
  }

  public int getActiveThreadCount() {
    return this.activeThreadCount;
  }

  public TThreadSummary setActiveThreadCount(int activeThreadCount) {
    this.activeThreadCount = activeThreadCount;
    setActiveThreadCountIsSet(true);
    return this;
  }

  public void unsetActiveThreadCount() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __ACTIVETHREADCOUNT_ISSET_ID);
  }

  /** Returns true if field activeThreadCount is set (has been assigned a value) and false otherwise */
  public boolean isSetActiveThreadCount() {
    return EncodingUtils.testBit(__isset_bitfield, __ACTIVETHREADCOUNT_ISSET_ID);
  }

  public void setActiveThreadCountIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __ACTIVETHREADCOUNT_ISSET_ID, value);
  }

  public int getIdleThreadCount() {
    return this.idleThreadCount;
  }

  public TThreadSummary setIdleThreadCount(int idleThreadCount) {
    this.idleThreadCount = idleThreadCount;
    setIdleThreadCountIsSet(true);
    return this;
  }

  public void unsetIdleThreadCount() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __IDLETHREADCOUNT_ISSET_ID);
  }

  /** Returns true if field idleThreadCount is set (has been assigned a value) and false otherwise */
  public boolean isSetIdleThreadCount() {
    return EncodingUtils.testBit(__isset_bitfield, __IDLETHREADCOUNT_ISSET_ID);
  }

  public void setIdleThreadCountIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __IDLETHREADCOUNT_ISSET_ID, value);
  }

  public int getStuckThreadCount() {
    return this.stuckThreadCount;
  }

  public TThreadSummary setStuckThreadCount(int stuckThreadCount) {
    this.stuckThreadCount = stuckThreadCount;
    setStuckThreadCountIsSet(true);
    return this;
  }

  /**
   * Clears bit 7, the highest bit in the byte; the stored stuckThreadCount remains.
   */
  public void unsetStuckThreadCount() {
    __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __STUCKTHREADCOUNT_ISSET_ID);
  }

  /** Returns true if field stuckThreadCount is set (has been assigned a value) and false otherwise */
  public boolean isSetStuckThreadCount() {
    return EncodingUtils.testBit(__isset_bitfield, __STUCKTHREADCOUNT_ISSET_ID);
  }

  public void setStuckThreadCountIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __STUCKTHREADCOUNT_ISSET_ID, value);
  }

  /**
   * Reports 0 both when the set is null and when it is empty, so it cannot tell an absent field
   * from a present empty one; isSetThreadInfos makes that distinction.
   */
  public int getThreadInfosSize() {
    return (this.threadInfos == null) ? 0 : this.threadInfos.size();
  }

  /**
   * Returns null, not an empty iterator, when the set is absent, so callers must check for null
   * before iterating.
   */
  public java.util.Iterator<TThreadInfo> getThreadInfosIterator() {
    return (this.threadInfos == null) ? null : this.threadInfos.iterator();
  }

  /**
   * Creates the set on the first add, which also makes the field present. Adding a TThreadInfo
   * equal to an existing element leaves the set unchanged, following HashSet rules and the
   * element's equals.
   */
  public void addToThreadInfos(TThreadInfo elem) {
    if (this.threadInfos == null) {
      this.threadInfos = new HashSet<TThreadInfo>();
    }
    this.threadInfos.add(elem);
  }

  public Set<TThreadInfo> getThreadInfos() {
    return this.threadInfos;
  }

  /**
   * Stores the caller's set reference itself, not a copy. Later changes the caller makes to that
   * set show up here and in whatever gets written, and passing null makes the field absent.
   */
  public TThreadSummary setThreadInfos(Set<TThreadInfo> threadInfos) {
    this.threadInfos = threadInfos;
    return this;
  }

  public void unsetThreadInfos() {
    this.threadInfos = null;
  }

  /** Returns true if field threadInfos is set (has been assigned a value) and false otherwise */
  public boolean isSetThreadInfos() {
    return this.threadInfos != null;
  }

  /**
   * Only false has an effect, which is to null the set. true cannot make the field present,
   * because presence is the non-null reference, so the read paths call it only after the set is
   * already assigned.
   */
  public void setThreadInfosIsSet(boolean value) {
    if (!value) {
      this.threadInfos = null;
    }
  }

  /**
   * Same rule as getThreadInfosSize: 0 for both a null set and an empty one.
   */
  public int getDeadlocksSize() {
    return (this.deadlocks == null) ? 0 : this.deadlocks.size();
  }

  public java.util.Iterator<String> getDeadlocksIterator() {
    return (this.deadlocks == null) ? null : this.deadlocks.iterator();
  }

  /**
   * Creates the HashSet on first use. A repeated string is kept once, so adding "a" twice leaves
   * size 1.
   */
  public void addToDeadlocks(String elem) {
    if (this.deadlocks == null) {
      this.deadlocks = new HashSet<String>();
    }
    this.deadlocks.add(elem);
  }

  public Set<String> getDeadlocks() {
    return this.deadlocks;
  }

  /**
   * Keeps the caller's set reference itself, so the caller and this object share one set; null
   * makes the field absent.
   */
  public TThreadSummary setDeadlocks(Set<String> deadlocks) {
    this.deadlocks = deadlocks;
    return this;
  }

  public void unsetDeadlocks() {
    this.deadlocks = null;
  }

  /** Returns true if field deadlocks is set (has been assigned a value) and false otherwise */
  public boolean isSetDeadlocks() {
    return this.deadlocks != null;
  }

  /**
   * As with threadInfos, only false has an effect, because presence follows the non-null
   * reference.
   */
  public void setDeadlocksIsSet(boolean value) {
    if (!value) {
      this.deadlocks = null;
    }
  }

  /**
   * Generic setter keyed by field: null unsets the field, and any other value is cast. Counts are
   * cast to Integer, so a Long throws ClassCastException before anything changes, and the unboxed
   * value then goes through the normal setter, which also sets the bit. Sets use an unchecked
   * cast, so a set with the wrong element type is stored without complaint.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case THREAD_COUNT:
      if (value == null) {
        unsetThreadCount();
      } else {
        setThreadCount((Integer)value);
      }
      break;

    case DAEMON_THREAD_COUNT:
      if (value == null) {
        unsetDaemonThreadCount();
      } else {
        setDaemonThreadCount((Integer)value);
      }
      break;

    case DEADLOCK_THREAD_COUNT:
      if (value == null) {
        unsetDeadlockThreadCount();
      } else {
        setDeadlockThreadCount((Integer)value);
      }
      break;

    case EXEC_THREAD_COUNT:
      if (value == null) {
        unsetExecThreadCount();
      } else {
        setExecThreadCount((Integer)value);
      }
      break;

    case HOGGING_THREAD_COUNT:
      if (value == null) {
        unsetHoggingThreadCount();
      } else {
        setHoggingThreadCount((Integer)value);
      }
      break;

    case ACTIVE_THREAD_COUNT:
      if (value == null) {
        unsetActiveThreadCount();
      } else {
        setActiveThreadCount((Integer)value);
      }
      break;

    case IDLE_THREAD_COUNT:
      if (value == null) {
        unsetIdleThreadCount();
      } else {
        setIdleThreadCount((Integer)value);
      }
      break;

    case STUCK_THREAD_COUNT:
      if (value == null) {
        unsetStuckThreadCount();
      } else {
        setStuckThreadCount((Integer)value);
      }
      break;

    case THREAD_INFOS:
      if (value == null) {
        unsetThreadInfos();
      } else {
        setThreadInfos((Set<TThreadInfo>)value);
      }
      break;

    case DEADLOCKS:
      if (value == null) {
        unsetDeadlocks();
      } else {
        setDeadlocks((Set<String>)value);
      }
      break;

    }
  }

  /**
   * Boxes each count whether or not its bit is set, so an unset count comes back as its stored
   * number (0 after clear) rather than null. The sets come back as the live reference, which may
   * be null.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case THREAD_COUNT:
      return Integer.valueOf(getThreadCount());

    case DAEMON_THREAD_COUNT:
      return Integer.valueOf(getDaemonThreadCount());

    case DEADLOCK_THREAD_COUNT:
      return Integer.valueOf(getDeadlockThreadCount());

    case EXEC_THREAD_COUNT:
      return Integer.valueOf(getExecThreadCount());

    case HOGGING_THREAD_COUNT:
      return Integer.valueOf(getHoggingThreadCount());

    case ACTIVE_THREAD_COUNT:
      return Integer.valueOf(getActiveThreadCount());

    case IDLE_THREAD_COUNT:
      return Integer.valueOf(getIdleThreadCount());

    case STUCK_THREAD_COUNT:
      return Integer.valueOf(getStuckThreadCount());

    case THREAD_INFOS:
      return getThreadInfos();

    case DEADLOCKS:
      return getDeadlocks();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // A null field is rejected with IllegalArgumentException. In getFieldValue and setFieldValue,
    // a switch on a null enum would throw NullPointerException instead.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case THREAD_COUNT:
      return isSetThreadCount();
    case DAEMON_THREAD_COUNT:
      return isSetDaemonThreadCount();
    case DEADLOCK_THREAD_COUNT:
      return isSetDeadlockThreadCount();
    case EXEC_THREAD_COUNT:
      return isSetExecThreadCount();
    case HOGGING_THREAD_COUNT:
      return isSetHoggingThreadCount();
    case ACTIVE_THREAD_COUNT:
      return isSetActiveThreadCount();
    case IDLE_THREAD_COUNT:
      return isSetIdleThreadCount();
    case STUCK_THREAD_COUNT:
      return isSetStuckThreadCount();
    case THREAD_INFOS:
      return isSetThreadInfos();
    case DEADLOCKS:
      return isSetDeadlocks();
    }
    throw new IllegalStateException();
  }

  /**
   * A null or non-TThreadSummary argument gives false; otherwise the check is handed to the typed
   * overload below.
   */
  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof TThreadSummary)
      return this.equals((TThreadSummary)that);
    return false;
  }

  /**
   * Compares the eight counts by value alone, because their presence flags are fixed to true, so
   * the isset bits play no part. Two sets are unequal when exactly one of them is null. When both
   * are present, HashSet.equals decides, which for threadInfos depends on TThreadInfo.equals.
   */
  public boolean equals(TThreadSummary that) {
    if (that == null)
      return false;

    boolean this_present_threadCount = true;
    boolean that_present_threadCount = true;
    // With both flags always true, this block reduces to a plain value comparison; the
    // either-or-both checks only matter for the two set fields further down.
    if (this_present_threadCount || that_present_threadCount) {
      if (!(this_present_threadCount && that_present_threadCount))
        return false;
      if (this.threadCount != that.threadCount)
        return false;
    }

    boolean this_present_daemonThreadCount = true;
    boolean that_present_daemonThreadCount = true;
    if (this_present_daemonThreadCount || that_present_daemonThreadCount) {
      if (!(this_present_daemonThreadCount && that_present_daemonThreadCount))
        return false;
      if (this.daemonThreadCount != that.daemonThreadCount)
        return false;
    }

    boolean this_present_deadlockThreadCount = true;
    boolean that_present_deadlockThreadCount = true;
    if (this_present_deadlockThreadCount || that_present_deadlockThreadCount) {
      if (!(this_present_deadlockThreadCount && that_present_deadlockThreadCount))
        return false;
      if (this.deadlockThreadCount != that.deadlockThreadCount)
        return false;
    }

    boolean this_present_execThreadCount = true;
    boolean that_present_execThreadCount = true;
    if (this_present_execThreadCount || that_present_execThreadCount) {
      if (!(this_present_execThreadCount && that_present_execThreadCount))
        return false;
      if (this.execThreadCount != that.execThreadCount)
        return false;
    }

    boolean this_present_hoggingThreadCount = true;
    boolean that_present_hoggingThreadCount = true;
    if (this_present_hoggingThreadCount || that_present_hoggingThreadCount) {
      if (!(this_present_hoggingThreadCount && that_present_hoggingThreadCount))
        return false;
      if (this.hoggingThreadCount != that.hoggingThreadCount)
        return false;
    }

    boolean this_present_activeThreadCount = true;
    boolean that_present_activeThreadCount = true;
    if (this_present_activeThreadCount || that_present_activeThreadCount) {
      if (!(this_present_activeThreadCount && that_present_activeThreadCount))
        return false;
      if (this.activeThreadCount != that.activeThreadCount)
        return false;
    }

    boolean this_present_idleThreadCount = true;
    boolean that_present_idleThreadCount = true;
    if (this_present_idleThreadCount || that_present_idleThreadCount) {
      if (!(this_present_idleThreadCount && that_present_idleThreadCount))
        return false;
      if (this.idleThreadCount != that.idleThreadCount)
        return false;
    }

    boolean this_present_stuckThreadCount = true;
    boolean that_present_stuckThreadCount = true;
    if (this_present_stuckThreadCount || that_present_stuckThreadCount) {
      if (!(this_present_stuckThreadCount && that_present_stuckThreadCount))
        return false;
      if (this.stuckThreadCount != that.stuckThreadCount)
        return false;
    }

    // "true &&" reduces to isSetThreadInfos(). If both sets are null the block is skipped and the
    // field counts as equal.
    boolean this_present_threadInfos = true && this.isSetThreadInfos();
    boolean that_present_threadInfos = true && that.isSetThreadInfos();
    if (this_present_threadInfos || that_present_threadInfos) {
      if (!(this_present_threadInfos && that_present_threadInfos))
        return false;
      if (!this.threadInfos.equals(that.threadInfos))
        return false;
    }

    // Same rule for deadlocks: a null set on one side only makes the objects unequal, and two
    // present sets are compared element by element through HashSet.equals.
    boolean this_present_deadlocks = true && this.isSetDeadlocks();
    boolean that_present_deadlocks = true && that.isSetDeadlocks();
    if (this_present_deadlocks || that_present_deadlocks) {
      if (!(this_present_deadlocks && that_present_deadlocks))
        return false;
      if (!this.deadlocks.equals(that.deadlocks))
        return false;
    }

    return true;
  }

  /**
   * Builds a list of presence flags and values in field order and returns List.hashCode of it,
   * mirroring equals. Counts always contribute their values. Each set contributes false when null,
   * or true followed by the set itself. Two instances with equal counts and both sets null produce
   * identical lists and therefore identical hashes.
   */
  @Override
  public int hashCode() {
    List<Object> list = new ArrayList<Object>();

    boolean present_threadCount = true;
    list.add(present_threadCount);
    if (present_threadCount)
      list.add(threadCount);

    boolean present_daemonThreadCount = true;
    list.add(present_daemonThreadCount);
    if (present_daemonThreadCount)
      list.add(daemonThreadCount);

    boolean present_deadlockThreadCount = true;
    list.add(present_deadlockThreadCount);
    if (present_deadlockThreadCount)
      list.add(deadlockThreadCount);

    boolean present_execThreadCount = true;
    list.add(present_execThreadCount);
    if (present_execThreadCount)
      list.add(execThreadCount);

    boolean present_hoggingThreadCount = true;
    list.add(present_hoggingThreadCount);
    if (present_hoggingThreadCount)
      list.add(hoggingThreadCount);

    boolean present_activeThreadCount = true;
    list.add(present_activeThreadCount);
    if (present_activeThreadCount)
      list.add(activeThreadCount);

    boolean present_idleThreadCount = true;
    list.add(present_idleThreadCount);
    if (present_idleThreadCount)
      list.add(idleThreadCount);

    boolean present_stuckThreadCount = true;
    list.add(present_stuckThreadCount);
    if (present_stuckThreadCount)
      list.add(stuckThreadCount);

    boolean present_threadInfos = true && (isSetThreadInfos());
    list.add(present_threadInfos);
    if (present_threadInfos)
      list.add(threadInfos);

    boolean present_deadlocks = true && (isSetDeadlocks());
    list.add(present_deadlocks);
    if (present_deadlocks)
      list.add(deadlocks);

    return list.hashCode();
  }

  /**
   * Orders field by field in wire order, first by presence and then by value, and returns the
   * first non-zero result. Counts compare numerically, and sets go through TBaseHelper.compareTo.
   * It returns 0 only when every field ties.
   */
  @Override
  public int compareTo(TThreadSummary other) {
    // Differing runtime classes, which arise only through a subclass, are ordered by class name
    // before any field is examined.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Boolean ordering puts false before true. If this has the bit set and other does not,
    // Boolean.TRUE.compareTo(false) is 1, so this sorts after other and the numbers are never
    // compared.
    lastComparison = Boolean.valueOf(isSetThreadCount()).compareTo(other.isSetThreadCount());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetThreadCount()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.threadCount, other.threadCount);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDaemonThreadCount()).compareTo(other.isSetDaemonThreadCount());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDaemonThreadCount()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.daemonThreadCount, other.daemonThreadCount);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDeadlockThreadCount()).compareTo(other.isSetDeadlockThreadCount());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDeadlockThreadCount()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.deadlockThreadCount, other.deadlockThreadCount);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetExecThreadCount()).compareTo(other.isSetExecThreadCount());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetExecThreadCount()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.execThreadCount, other.execThreadCount);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetHoggingThreadCount()).compareTo(other.isSetHoggingThreadCount());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetHoggingThreadCount()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.hoggingThreadCount, other.hoggingThreadCount);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetActiveThreadCount()).compareTo(other.isSetActiveThreadCount());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetActiveThreadCount()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.activeThreadCount, other.activeThreadCount);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIdleThreadCount()).compareTo(other.isSetIdleThreadCount());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIdleThreadCount()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.idleThreadCount, other.idleThreadCount);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetStuckThreadCount()).compareTo(other.isSetStuckThreadCount());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetStuckThreadCount()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.stuckThreadCount, other.stuckThreadCount);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Presence for sets is the null check, so a null threadInfos sorts before any non-null one,
    // including an empty set.
    lastComparison = Boolean.valueOf(isSetThreadInfos()).compareTo(other.isSetThreadInfos());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetThreadInfos()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.threadInfos, other.threadInfos);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDeadlocks()).compareTo(other.isSetDeadlocks());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDeadlocks()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.deadlocks, other.deadlocks);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Delegates to findByThriftId, so an unknown id yields null instead of an exception.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Looks up the factory by the protocol's scheme class and lets a fresh scheme object fill this
   * instance. Reading adds onto the current state, so fields missing from the input keep whatever
   * value and bit they already had.
   */
  public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  /**
   * Same lookup as read. The standard scheme calls validate before writing, and the tuple scheme
   * does not.
   */
  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  /**
   * Prints the eight counts even when unset, and each set only when non-null, e.g.
   * TThreadSummary(threadCount:5, daemonThreadCount:2, ... stuckThreadCount:0). Because the counts
   * come first, first is already false when a set is appended, so each set is preceded by a comma
   * and printed through Set.toString.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("TThreadSummary(");
    boolean first = true;

    sb.append("threadCount:");
    sb.append(this.threadCount);
    first = false;
    if (!first) sb.append(", ");
    sb.append("daemonThreadCount:");
    sb.append(this.daemonThreadCount);
    first = false;
    if (!first) sb.append(", ");
    sb.append("deadlockThreadCount:");
    sb.append(this.deadlockThreadCount);
    first = false;
    if (!first) sb.append(", ");
    sb.append("execThreadCount:");
    sb.append(this.execThreadCount);
    first = false;
    if (!first) sb.append(", ");
    sb.append("hoggingThreadCount:");
    sb.append(this.hoggingThreadCount);
    first = false;
    if (!first) sb.append(", ");
    sb.append("activeThreadCount:");
    sb.append(this.activeThreadCount);
    first = false;
    if (!first) sb.append(", ");
    sb.append("idleThreadCount:");
    sb.append(this.idleThreadCount);
    first = false;
    if (!first) sb.append(", ");
    sb.append("stuckThreadCount:");
    sb.append(this.stuckThreadCount);
    first = false;
    if (isSetThreadInfos()) {
      if (!first) sb.append(", ");
      sb.append("threadInfos:");
      if (this.threadInfos == null) {
        sb.append("null");
      } else {
        sb.append(this.threadInfos);
      }
      first = false;
    }
    if (isSetDeadlocks()) {
      if (!first) sb.append(", ");
      sb.append("deadlocks:");
      if (this.deadlocks == null) {
        sb.append("null");
      } else {
        sb.append(this.deadlocks);
      }
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Contains no checks. No field is REQUIRED in metaDataMap, so any mix of present and absent
   * fields passes, including in the calls the standard scheme makes after reading and before
   * writing.
   */
  public void validate() throws org.apache.thrift.TException {
  }

  /**
   * Java serialization stores the object as compact-protocol Thrift bytes on the object stream.
   * That protocol selects the standard scheme, so all eight counts and any non-null sets are
   * written. A TException is rethrown wrapped in an IOException.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * Decodes with the same compact protocol that writeObject used, so the two must stay paired. A
   * decoding TException surfaces as an IOException.
   */
  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // Java deserialization doesn't run the default constructor, so the isset bits are reset here.
      __isset_bitfield = 0;
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * Each call returns a new standard scheme. The scheme holds no fields, so instances are
   * interchangeable across reads and writes.
   */
  private static class TThreadSummaryStandardSchemeFactory implements SchemeFactory {
    public TThreadSummaryStandardScheme getScheme() {
      return new TThreadSummaryStandardScheme();
    }
  }

  /**
   * Encodes field by field, with each field tagged by id and type, so the reader can skip fields
   * it does not know or whose type does not match.
   */
  private static class TThreadSummaryStandardScheme extends StandardScheme<TThreadSummary> {

    public void read(org.apache.thrift.protocol.TProtocol iprot, TThreadSummary struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TField schemeField;
      iprot.readStructBegin();
      // Loops until the STOP marker, accepting fields in any order. A field that appears twice in
      // the input overwrites the earlier value.
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 10: // THREAD_COUNT
            // A known id with the wrong wire type, e.g. id 10 arriving as a STRING, is skipped
            // rather than rejected, leaving threadCount and its bit untouched.
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.threadCount = iprot.readI32();
              struct.setThreadCountIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 20: // DAEMON_THREAD_COUNT
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.daemonThreadCount = iprot.readI32();
              struct.setDaemonThreadCountIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 30: // DEADLOCK_THREAD_COUNT
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.deadlockThreadCount = iprot.readI32();
              struct.setDeadlockThreadCountIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 40: // EXEC_THREAD_COUNT
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.execThreadCount = iprot.readI32();
              struct.setExecThreadCountIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 50: // HOGGING_THREAD_COUNT
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.hoggingThreadCount = iprot.readI32();
              struct.setHoggingThreadCountIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 60: // ACTIVE_THREAD_COUNT
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.activeThreadCount = iprot.readI32();
              struct.setActiveThreadCountIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 70: // IDLE_THREAD_COUNT
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.idleThreadCount = iprot.readI32();
              struct.setIdleThreadCountIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 80: // STUCK_THREAD_COUNT
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.stuckThreadCount = iprot.readI32();
              struct.setStuckThreadCountIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 100: // THREAD_INFOS
            if (schemeField.type == org.apache.thrift.protocol.TType.SET) {
              {
                org.apache.thrift.protocol.TSet _set24 = iprot.readSetBegin();
                // The new set replaces any earlier one. Capacity is twice the announced size, e.g.
                // 8 for 4 elements, which under HashSet's default load factor of 0.75 holds them
                // all without rehashing. Elements equal under TThreadInfo.equals collapse into
                // one, so the set can end up smaller than the announced count.
                struct.threadInfos = new HashSet<TThreadInfo>(2*_set24.size);
                for (int _i26 = 0; _i26 < _set24.size; ++_i26)
                {
                  TThreadInfo _elem25;
                  _elem25 = new TThreadInfo();
                  _elem25.read(iprot);
                  struct.threadInfos.add(_elem25);
                }
                iprot.readSetEnd();
              }
              // Presence already follows from the non-null set, so this call with true changes
              // nothing.
              struct.setThreadInfosIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 110: // DEADLOCKS
            if (schemeField.type == org.apache.thrift.protocol.TType.SET) {
              {
                org.apache.thrift.protocol.TSet _set27 = iprot.readSetBegin();
                // Same sizing as threadInfos. Duplicate strings in the input collapse, so an
                // announced size of 3 carrying "x" twice ends with 2 entries.
                struct.deadlocks = new HashSet<String>(2*_set27.size);
                for (int _i29 = 0; _i29 < _set27.size; ++_i29)
                {
                  String _elem28;
                  _elem28 = iprot.readString();
                  struct.deadlocks.add(_elem28);
                }
                iprot.readSetEnd();
              }
              struct.setDeadlocksIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          // Ids this struct does not know, e.g. 90, are skipped whole, so input carrying extra
          // fields still decodes.
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // Runs after every field has been consumed; with the empty validate, nothing can fail here.
      struct.validate();
    }

    /**
     * Writes fields in fixed id order. All eight counts are written regardless of their presence
     * bits, so an unset count goes out as its stored value, such as 0 after clear. The two sets
     * are written only when non-null, and a STOP marker ends the struct.
     */
    public void write(org.apache.thrift.protocol.TProtocol oprot, TThreadSummary struct) throws org.apache.thrift.TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      oprot.writeFieldBegin(THREAD_COUNT_FIELD_DESC);
      oprot.writeI32(struct.threadCount);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(DAEMON_THREAD_COUNT_FIELD_DESC);
      oprot.writeI32(struct.daemonThreadCount);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(DEADLOCK_THREAD_COUNT_FIELD_DESC);
      oprot.writeI32(struct.deadlockThreadCount);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(EXEC_THREAD_COUNT_FIELD_DESC);
      oprot.writeI32(struct.execThreadCount);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(HOGGING_THREAD_COUNT_FIELD_DESC);
      oprot.writeI32(struct.hoggingThreadCount);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(ACTIVE_THREAD_COUNT_FIELD_DESC);
      oprot.writeI32(struct.activeThreadCount);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(IDLE_THREAD_COUNT_FIELD_DESC);
      oprot.writeI32(struct.idleThreadCount);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(STUCK_THREAD_COUNT_FIELD_DESC);
      oprot.writeI32(struct.stuckThreadCount);
      oprot.writeFieldEnd();
      // The outer null check and isSetThreadInfos test the same condition. A null set writes no
      // field at all, so a reader leaves its own threadInfos as it was.
      if (struct.threadInfos != null) {
        if (struct.isSetThreadInfos()) {
          oprot.writeFieldBegin(THREAD_INFOS_FIELD_DESC);
          {
            // The set header carries element type STRUCT and the size; each element then writes
            // itself through TThreadInfo.write on the same protocol.
            oprot.writeSetBegin(new org.apache.thrift.protocol.TSet(org.apache.thrift.protocol.TType.STRUCT, struct.threadInfos.size()));
            for (TThreadInfo _iter30 : struct.threadInfos)
            {
              _iter30.write(oprot);
            }
            oprot.writeSetEnd();
          }
          oprot.writeFieldEnd();
        }
      }
      if (struct.deadlocks != null) {
        if (struct.isSetDeadlocks()) {
          oprot.writeFieldBegin(DEADLOCKS_FIELD_DESC);
          {
            oprot.writeSetBegin(new org.apache.thrift.protocol.TSet(org.apache.thrift.protocol.TType.STRING, struct.deadlocks.size()));
            for (String _iter31 : struct.deadlocks)
            {
              oprot.writeString(_iter31);
            }
            oprot.writeSetEnd();
          }
          oprot.writeFieldEnd();
        }
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * Each call returns a new tuple scheme; like the standard one, it holds no fields.
   */
  private static class TThreadSummaryTupleSchemeFactory implements SchemeFactory {
    public TThreadSummaryTupleScheme getScheme() {
      return new TThreadSummaryTupleScheme();
    }
  }

  /**
   * Compact tuple encoding with no field ids or types: a ten-bit presence mask followed by values
   * in fixed order. The reader and writer must therefore share this exact field list and order.
   */
  private static class TThreadSummaryTupleScheme extends TupleScheme<TThreadSummary> {

    @Override
    public void write(org.apache.thrift.protocol.TProtocol prot, TThreadSummary struct) throws org.apache.thrift.TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Bit i of the mask covers the i-th field in declaration order. Bits 0 to 7 follow the
      // counts' presence bits, and bits 8 and 9 follow the non-null sets. If only threadCount and
      // deadlocks are present, bits 0 and 9 are set and exactly two values follow.
      BitSet optionals = new BitSet();
      if (struct.isSetThreadCount()) {
        optionals.set(0);
      }
      if (struct.isSetDaemonThreadCount()) {
        optionals.set(1);
      }
      if (struct.isSetDeadlockThreadCount()) {
        optionals.set(2);
      }
      if (struct.isSetExecThreadCount()) {
        optionals.set(3);
      }
      if (struct.isSetHoggingThreadCount()) {
        optionals.set(4);
      }
      if (struct.isSetActiveThreadCount()) {
        optionals.set(5);
      }
      if (struct.isSetIdleThreadCount()) {
        optionals.set(6);
      }
      if (struct.isSetStuckThreadCount()) {
        optionals.set(7);
      }
      if (struct.isSetThreadInfos()) {
        optionals.set(8);
      }
      if (struct.isSetDeadlocks()) {
        optionals.set(9);
      }
      // The mask is always ten bits wide. The values after it must appear in the same order as the
      // bits so the reader can consume them by position.
      oprot.writeBitSet(optionals, 10);
      // Unlike the standard scheme, this scheme does not send counts whose bit is clear. A count
      // assigned through the public field without setting its bit is not sent.
      if (struct.isSetThreadCount()) {
        oprot.writeI32(struct.threadCount);
      }
      if (struct.isSetDaemonThreadCount()) {
        oprot.writeI32(struct.daemonThreadCount);
      }
      if (struct.isSetDeadlockThreadCount()) {
        oprot.writeI32(struct.deadlockThreadCount);
      }
      if (struct.isSetExecThreadCount()) {
        oprot.writeI32(struct.execThreadCount);
      }
      if (struct.isSetHoggingThreadCount()) {
        oprot.writeI32(struct.hoggingThreadCount);
      }
      if (struct.isSetActiveThreadCount()) {
        oprot.writeI32(struct.activeThreadCount);
      }
      if (struct.isSetIdleThreadCount()) {
        oprot.writeI32(struct.idleThreadCount);
      }
      if (struct.isSetStuckThreadCount()) {
        oprot.writeI32(struct.stuckThreadCount);
      }
      if (struct.isSetThreadInfos()) {
        {
          // Each set is written as an I32 count followed by its elements, with no element type.
          // The reader assumes STRUCT for this set and STRING for deadlocks.
          oprot.writeI32(struct.threadInfos.size());
          for (TThreadInfo _iter32 : struct.threadInfos)
          {
            _iter32.write(oprot);
          }
        }
      }
      if (struct.isSetDeadlocks()) {
        {
          // Strings are written one by one after the count; the order follows HashSet iteration
          // and is not fixed.
          oprot.writeI32(struct.deadlocks.size());
          for (String _iter33 : struct.deadlocks)
          {
            oprot.writeString(_iter33);
          }
        }
      }
    }

    @Override
    public void read(org.apache.thrift.protocol.TProtocol prot, TThreadSummary struct) throws org.apache.thrift.TException {
      // Reads the same ten-bit mask and then the values in the mask's order. A count whose bit is
      // clear is left untouched rather than reset, so reading into a used object keeps its old
      // value and bit.
      TTupleProtocol iprot = (TTupleProtocol) prot;
      BitSet incoming = iprot.readBitSet(10);
      if (incoming.get(0)) {
        struct.threadCount = iprot.readI32();
        struct.setThreadCountIsSet(true);
      }
      if (incoming.get(1)) {
        struct.daemonThreadCount = iprot.readI32();
        struct.setDaemonThreadCountIsSet(true);
      }
      if (incoming.get(2)) {
        struct.deadlockThreadCount = iprot.readI32();
        struct.setDeadlockThreadCountIsSet(true);
      }
      if (incoming.get(3)) {
        struct.execThreadCount = iprot.readI32();
        struct.setExecThreadCountIsSet(true);
      }
      if (incoming.get(4)) {
        struct.hoggingThreadCount = iprot.readI32();
        struct.setHoggingThreadCountIsSet(true);
      }
      if (incoming.get(5)) {
        struct.activeThreadCount = iprot.readI32();
        struct.setActiveThreadCountIsSet(true);
      }
      if (incoming.get(6)) {
        struct.idleThreadCount = iprot.readI32();
        struct.setIdleThreadCountIsSet(true);
      }
      if (incoming.get(7)) {
        struct.stuckThreadCount = iprot.readI32();
        struct.setStuckThreadCountIsSet(true);
      }
      if (incoming.get(8)) {
        {
          // Builds a TSet locally from the read count so the sizing and loop match the standard
          // scheme. A count of 0 produces a present but empty set.
          org.apache.thrift.protocol.TSet _set34 = new org.apache.thrift.protocol.TSet(org.apache.thrift.protocol.TType.STRUCT, iprot.readI32());
          struct.threadInfos = new HashSet<TThreadInfo>(2*_set34.size);
          for (int _i36 = 0; _i36 < _set34.size; ++_i36)
          {
            TThreadInfo _elem35;
            _elem35 = new TThreadInfo();
            _elem35.read(iprot);
            struct.threadInfos.add(_elem35);
          }
        }
        // The mask bit is what made this branch run, and the non-null set already marks presence,
        // so this call adds nothing.
        struct.setThreadInfosIsSet(true);
      }
      if (incoming.get(9)) {
        {
          org.apache.thrift.protocol.TSet _set37 = new org.apache.thrift.protocol.TSet(org.apache.thrift.protocol.TType.STRING, iprot.readI32());
          // Each string is read with readString and duplicates collapse, so the set can hold fewer
          // entries than the count that was read.
          struct.deadlocks = new HashSet<String>(2*_set37.size);
          for (int _i39 = 0; _i39 < _set37.size; ++_i39)
          {
            String _elem38;
            _elem38 = iprot.readString();
            struct.deadlocks.add(_elem38);
          }
        }
        struct.setDeadlocksIsSet(true);
      }
    }
  }

}
