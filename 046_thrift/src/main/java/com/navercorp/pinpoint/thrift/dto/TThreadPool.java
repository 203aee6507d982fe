/*
 * Carries one snapshot of a thread pool as a Thrift struct: a pool name, six integer counters
 * (core, current and maximum pool size, active count, task count, queue size), a type string and
 * ten optional long values, with ways to write them to and read them from any Thrift protocol.
 * Presence is tracked two ways: the two strings count as set when non-null, while every numeric
 * field has its own bit in __isset_bitfield. The read and write methods hand the work to scheme(),
 * which picks either the tagged-field standard scheme or the compact tuple scheme, and Java
 * serialization goes through the same write and read over a compact protocol. equals, hashCode,
 * compareTo and toString all walk the fields in ascending Thrift id order.
 */
package com.navercorp.pinpoint.thrift.dto;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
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
 * Instances are mutable value holders. Anything that adds a field must keep these in step: the
 * TField descriptor, the _Fields constant, the metaDataMap entry, the isset bit if the field is
 * numeric, and both schemes' read and write code.
 */
public class TThreadPool implements TBase<TThreadPool, TThreadPool._Fields>, Serializable, Cloneable, Comparable<TThreadPool> {
    /**
     * Struct name passed to writeStructBegin by the standard scheme. Protocols that carry struct
     * names on the wire emit it there; the field ids below are what readers actually match on.
     */
    private static final TStruct STRUCT_DESC = new TStruct("TThreadPool");

    /**
     * Each descriptor pairs a field name with a wire type byte and a Thrift id. The id must equal
     * the one in _Fields and the matching case in the standard read switch. The type byte must
     * agree with the TType for the same field in metaDataMap, because the reader skips any field
     * whose incoming type differs from the one it expects.
     */
    private static final TField THREAD_POOL_NAME_FIELD_DESC = new TField("threadPoolName", (byte) 11, (short) 1);
    private static final TField CORE_POOL_SIZE_FIELD_DESC = new TField("corePoolSize", (byte) 8, (short) 2);
    private static final TField POOL_SIZE_FIELD_DESC = new TField("poolSize", (byte) 8, (short) 3);
    private static final TField MAX_POOL_SIZE_FIELD_DESC = new TField("maxPoolSize", (byte) 8, (short) 4);
    private static final TField ACTIVE_COUNT_FIELD_DESC = new TField("activeCount", (byte) 8, (short) 5);
    private static final TField TASK_COUNT_FIELD_DESC = new TField("taskCount", (byte) 10, (short) 6);
    private static final TField QUEUE_SIZE_FIELD_DESC = new TField("queueSize", (byte) 8, (short) 7);
    /**
     * The ids jump from 7 to 10 here. No field uses 8 or 9, so findByThriftId returns null for
     * them and the standard reader skips them as unknown.
     */
    private static final TField TYPE_FIELD_DESC = new TField("type", (byte) 11, (short) 10);
    /**
     * Ids 11 through 20 belong to the ten optional long values. They are written only when their
     * isset bit is on.
     */
    private static final TField VALUE1_FIELD_DESC = new TField("value1", (byte) 10, (short) 11);
    private static final TField VALUE2_FIELD_DESC = new TField("value2", (byte) 10, (short) 12);
    private static final TField VALUE3_FIELD_DESC = new TField("value3", (byte) 10, (short) 13);
    private static final TField VALUE4_FIELD_DESC = new TField("value4", (byte) 10, (short) 14);
    private static final TField VALUE5_FIELD_DESC = new TField("value5", (byte) 10, (short) 15);
    private static final TField VALUE6_FIELD_DESC = new TField("value6", (byte) 10, (short) 16);
    private static final TField VALUE7_FIELD_DESC = new TField("value7", (byte) 10, (short) 17);
    private static final TField VALUE8_FIELD_DESC = new TField("value8", (byte) 10, (short) 18);
    private static final TField VALUE9_FIELD_DESC = new TField("value9", (byte) 10, (short) 19);
    private static final TField VALUE10_FIELD_DESC = new TField("value10", (byte) 10, (short) 20);

    /**
     * Shared, stateless factories. scheme() picks one of them for each read or write call based on
     * the protocol's declared scheme class.
     */
    private static final SchemeFactory STANDARD_SCHEME_FACTORY = new TThreadPoolStandardSchemeFactory();
    private static final SchemeFactory TUPLE_SCHEME_FACTORY = new TThreadPoolTupleSchemeFactory();

    /**
     * Has no isset bit. A null value means the field is absent, and this field is skipped on write
     * when null.
     */
    private String threadPoolName;
    /**
     * Each of the six numeric fields below gets its presence from a bit in __isset_bitfield,
     * because a primitive int or long cannot be null. A zero value is not the same as an unset
     * field.
     */
    private int corePoolSize;
    private int poolSize;
    private int maxPoolSize;
    private int activeCount;
    private long taskCount;
    private int queueSize;
    private String type;

    /**
     * The constructors and clear() start this at -1L, but that does not set its isset bit. A fresh
     * instance therefore reports -1 from getValue1() while isSetValue1() is false, and the field
     * is left off the wire.
     */
    private long value1; // optional
    private long value2; // optional
    private long value3; // optional
    private long value4; // optional
    private long value5; // optional
    private long value6; // optional
    private long value7; // optional
    private long value8; // optional
    private long value9; // optional
    private long value10; // optional

    /**
     * Bit positions inside __isset_bitfield. Six counters take 0 to 5 and value1 to value10 take 6
     * to 15. Each position must be unique, and each must be used by only that field's set, unset
     * and test methods.
     */
    private static final int __COREPOOLSIZE_ISSET_ID = 0;
    private static final int __POOLSIZE_ISSET_ID = 1;
    private static final int __MAXPOOLSIZE_ISSET_ID = 2;
    private static final int __ACTIVECOUNT_ISSET_ID = 3;
    private static final int __TASKCOUNT_ISSET_ID = 4;
    private static final int __QUEUESIZE_ISSET_ID = 5;
    private static final int __VALUE1_ISSET_ID = 6;
    private static final int __VALUE2_ISSET_ID = 7;
    private static final int __VALUE3_ISSET_ID = 8;
    private static final int __VALUE4_ISSET_ID = 9;
    private static final int __VALUE5_ISSET_ID = 10;
    private static final int __VALUE6_ISSET_ID = 11;
    private static final int __VALUE7_ISSET_ID = 12;
    private static final int __VALUE8_ISSET_ID = 13;
    private static final int __VALUE9_ISSET_ID = 14;
    private static final int __VALUE10_ISSET_ID = 15;
    /**
     * A short holds exactly sixteen bits, and all sixteen positions (0 to 15) are in use, so a
     * seventeenth numeric field would not fit in this type. Worked case: with only value10 set,
     * bit 15 is the sign bit, so the field reads as -32768. Nothing in the code depends on the
     * number being non-negative.
     */
    private short __isset_bitfield = 0;

    /**
     * Maps each Thrift field id to its Java field name. The generic TBase methods (setFieldValue,
     * getFieldValue, isSet, fieldForId) use these constants to address fields without reflection.
     */
    public enum _Fields implements TFieldIdEnum {
        THREAD_POOL_NAME((short) 1, "threadPoolName"),
        CORE_POOL_SIZE((short) 2, "corePoolSize"),
        POOL_SIZE((short) 3, "poolSize"),
        MAX_POOL_SIZE((short) 4, "maxPoolSize"),
        ACTIVE_COUNT((short) 5, "activeCount"),
        TASK_COUNT((short) 6, "taskCount"),
        QUEUE_SIZE((short) 7, "queueSize"),
        TYPE((short) 10, "type"),
        VALUE1((short) 11, "value1"),
        VALUE2((short) 12, "value2"),
        VALUE3((short) 13, "value3"),
        VALUE4((short) 14, "value4"),
        VALUE5((short) 15, "value5"),
        VALUE6((short) 16, "value6"),
        VALUE7((short) 17, "value7"),
        VALUE8((short) 18, "value8"),
        VALUE9((short) 19, "value9"),
        VALUE10((short) 20, "value10");

        /**
         * Built once when the enum class loads. It lets findByName turn a field name such as
         * "poolSize" into its constant with one map lookup.
         */
        private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

        static {
            // EnumSet.allOf walks the constants in declaration order. Because every name is
            // distinct, no entry overwrites another.
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
                byName.put(field.getFieldName(), field);
            }
        }

        /**
         * A plain switch on the numeric id. It returns null for any id the struct does not define,
         * such as 8, 9, 0 or anything above 20, so callers must handle the null.
         */
        public static _Fields findByThriftId(int fieldId) {
            switch (fieldId) {
                case 1: // THREAD_POOL_NAME
                    return THREAD_POOL_NAME;
                case 2: // CORE_POOL_SIZE
                    return CORE_POOL_SIZE;
                case 3: // POOL_SIZE
                    return POOL_SIZE;
                case 4: // MAX_POOL_SIZE
                    return MAX_POOL_SIZE;
                case 5: // ACTIVE_COUNT
                    return ACTIVE_COUNT;
                case 6: // TASK_COUNT
                    return TASK_COUNT;
                case 7: // QUEUE_SIZE
                    return QUEUE_SIZE;
                case 10: // TYPE
                    return TYPE;
                case 11: // VALUE1
                    return VALUE1;
                case 12: // VALUE2
                    return VALUE2;
                case 13: // VALUE3
                    return VALUE3;
                case 14: // VALUE4
                    return VALUE4;
                case 15: // VALUE5
                    return VALUE5;
                case 16: // VALUE6
                    return VALUE6;
                case 17: // VALUE7
                    return VALUE7;
                case 18: // VALUE8
                    return VALUE8;
                case 19: // VALUE9
                    return VALUE9;
                case 20: // VALUE10
                    return VALUE10;
                default:
                    return null;
            }
        }

        /**
         * Same lookup as findByThriftId, but an unknown id throws IllegalArgumentException naming
         * the id. For example, 8 throws "Field 8 doesn't exist!".
         */
        public static _Fields findByThriftIdOrThrow(int fieldId) {
            _Fields fields = findByThriftId(fieldId);
            if (fields == null)
                throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
            return fields;
        }

        /**
         * The match is exact and case-sensitive on the Thrift field name. "corePoolSize" finds
         * CORE_POOL_SIZE, while "CorePoolSize" or an unknown name returns null.
         */
        public static _Fields findByName(String name) {
            return byName.get(name);
        }

        /**
         * These hold the id and name passed in each constant's declaration. They are final, so
         * each constant's mapping is fixed once the class loads.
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
     * Lists the ten fields whose metadata below is marked OPTIONAL. These are exactly the fields
     * that the standard writer sends only when their isset bit is on.
     */
    private static final _Fields optionals[] = {_Fields.VALUE1, _Fields.VALUE2, _Fields.VALUE3, _Fields.VALUE4, _Fields.VALUE5, _Fields.VALUE6, _Fields.VALUE7, _Fields.VALUE8, _Fields.VALUE9, _Fields.VALUE10};
    /**
     * Field metadata keyed by _Fields. It is filled once in the static block and then made
     * read-only.
     */
    public static final Map<_Fields, FieldMetaData> metaDataMap;

    static {
        // An EnumMap keeps its keys in enum declaration order, so iterating the finished map
        // visits the fields in the same order as their Thrift ids.
        Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
        // DEFAULT requirement: the name, the six counters and the type carry this. The standard
        // writer sends the counters every time, and sends the strings whenever they are non-null.
        tmpMap.put(_Fields.THREAD_POOL_NAME, new FieldMetaData("threadPoolName", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.STRING)));
        tmpMap.put(_Fields.CORE_POOL_SIZE, new FieldMetaData("corePoolSize", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I32)));
        tmpMap.put(_Fields.POOL_SIZE, new FieldMetaData("poolSize", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I32)));
        tmpMap.put(_Fields.MAX_POOL_SIZE, new FieldMetaData("maxPoolSize", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I32)));
        tmpMap.put(_Fields.ACTIVE_COUNT, new FieldMetaData("activeCount", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I32)));
        tmpMap.put(_Fields.TASK_COUNT, new FieldMetaData("taskCount", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.QUEUE_SIZE, new FieldMetaData("queueSize", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I32)));
        tmpMap.put(_Fields.TYPE, new FieldMetaData("type", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.STRING)));
        // OPTIONAL requirement, with a TType.I64 value, for value1 through value10.
        tmpMap.put(_Fields.VALUE1, new FieldMetaData("value1", TFieldRequirementType.OPTIONAL,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.VALUE2, new FieldMetaData("value2", TFieldRequirementType.OPTIONAL,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.VALUE3, new FieldMetaData("value3", TFieldRequirementType.OPTIONAL,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.VALUE4, new FieldMetaData("value4", TFieldRequirementType.OPTIONAL,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.VALUE5, new FieldMetaData("value5", TFieldRequirementType.OPTIONAL,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.VALUE6, new FieldMetaData("value6", TFieldRequirementType.OPTIONAL,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.VALUE7, new FieldMetaData("value7", TFieldRequirementType.OPTIONAL,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.VALUE8, new FieldMetaData("value8", TFieldRequirementType.OPTIONAL,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.VALUE9, new FieldMetaData("value9", TFieldRequirementType.OPTIONAL,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.VALUE10, new FieldMetaData("value10", TFieldRequirementType.OPTIONAL,
                new FieldValueMetaData(TType.I64)));
        // Wraps the map so that callers of the public metaDataMap cannot add or remove entries.
        metaDataMap = Collections.unmodifiableMap(tmpMap);
        // Registers this map globally under TThreadPool.class. Thrift's metadata lookups by struct
        // class can then find it.
        FieldMetaData.addStructMetaDataMap(TThreadPool.class, metaDataMap);
    }

    /**
     * Leaves both strings null, so they are unset. The six counters are 0 with their bits clear,
     * and the ten values are -1L with their bits also clear. Only the constructors and clear()
     * assign the -1 starting value.
     */
    public TThreadPool() {
        this.value1 = -1L;
        this.value2 = -1L;
        this.value3 = -1L;
        this.value4 = -1L;
        this.value5 = -1L;
        this.value6 = -1L;
        this.value7 = -1L;
        this.value8 = -1L;
        this.value9 = -1L;
        this.value10 = -1L;
    }

    /**
     * Calls this() first so the ten values still start at -1 and stay unset. It then stores and
     * marks as set all six counters. The two strings become set only if the arguments are
     * non-null; passing null for type leaves it unset.
     */
    public TThreadPool(String threadPoolName, int corePoolSize, int poolSize, int maxPoolSize, int activeCount,
                       long taskCount, int queueSize, String type) {
        this();
        this.threadPoolName = threadPoolName;
        this.corePoolSize = corePoolSize;
        setCorePoolSizeIsSet(true);
        this.poolSize = poolSize;
        setPoolSizeIsSet(true);
        this.maxPoolSize = maxPoolSize;
        setMaxPoolSizeIsSet(true);
        this.activeCount = activeCount;
        setActiveCountIsSet(true);
        this.taskCount = taskCount;
        setTaskCountIsSet(true);
        this.queueSize = queueSize;
        setQueueSizeIsSet(true);
        this.type = type;
    }

    /**
     * The whole bitfield is copied first, so all sixteen numeric fields keep the other instance's
     * present or absent state along with their values. The strings are copied only when non-null,
     * which leaves a null as null. Because Java strings are immutable, sharing the references is
     * enough for a deep copy.
     */
    public TThreadPool(TThreadPool other) {
        __isset_bitfield = other.__isset_bitfield;
        if (other.isSetThreadPoolName()) {
            this.threadPoolName = other.threadPoolName;
        }
        this.corePoolSize = other.corePoolSize;
        this.poolSize = other.poolSize;
        this.maxPoolSize = other.maxPoolSize;
        this.activeCount = other.activeCount;
        this.taskCount = other.taskCount;
        this.queueSize = other.queueSize;
        if (other.isSetType()) {
            this.type = other.type;
        }
        this.value1 = other.value1;
        this.value2 = other.value2;
        this.value3 = other.value3;
        this.value4 = other.value4;
        this.value5 = other.value5;
        this.value6 = other.value6;
        this.value7 = other.value7;
        this.value8 = other.value8;
        this.value9 = other.value9;
        this.value10 = other.value10;
    }

    /**
     * Delegates to the copy constructor, so the copy shares no mutable state with this instance.
     */
    public TThreadPool deepCopy() {
        return new TThreadPool(this);
    }

    /**
     * Resets the two strings to null, and clears the six counters to 0 with their isset bits off.
     * It leaves the instance ready to be filled again by a read.
     */
    public void clear() {
        this.threadPoolName = null;
        setCorePoolSizeIsSet(false);
        this.corePoolSize = 0;
        setPoolSizeIsSet(false);
        this.poolSize = 0;
        setMaxPoolSizeIsSet(false);
        this.maxPoolSize = 0;
        setActiveCountIsSet(false);
        this.activeCount = 0;
        setTaskCountIsSet(false);
        this.taskCount = 0;
        setQueueSizeIsSet(false);
        this.queueSize = 0;
        this.type = null;
        // The ten values go back to the -1 starting value that the constructors also use.
        this.value1 = -1L;
        this.value2 = -1L;
        this.value3 = -1L;
        this.value4 = -1L;
        this.value5 = -1L;
        this.value6 = -1L;
        this.value7 = -1L;
        this.value8 = -1L;
        this.value9 = -1L;
        this.value10 = -1L;
    }

    public String getThreadPoolName() {
        return this.threadPoolName;
    }

    public void setThreadPoolName(String threadPoolName) {
        this.threadPoolName = threadPoolName;
    }

    /**
     * Unsetting a string field simply nulls it, since null is how the field is marked absent.
     */
    public void unsetThreadPoolName() {
        this.threadPoolName = null;
    }

    public boolean isSetThreadPoolName() {
        return this.threadPoolName != null;
    }

    /**
     * Only false has an effect, and it nulls the name. Passing true cannot make a null string
     * present, so a field marked set this way still reports unset until a value is assigned.
     */
    public void setThreadPoolNameIsSet(boolean value) {
        if (!value) {
            this.threadPoolName = null;
        }
    }

    /**
     * Returns the stored int whether or not its bit is set. After clear() it is 0, and after
     * unsetCorePoolSize() it is still the old number.
     */
    public int getCorePoolSize() {
        return this.corePoolSize;
    }

    /**
     * Storing a value also sets the bit, so even setCorePoolSize(0) makes the field count as
     * present.
     */
    public void setCorePoolSize(int corePoolSize) {
        this.corePoolSize = corePoolSize;
        setCorePoolSizeIsSet(true);
    }

    /**
     * Clears only the presence bit and keeps the number. Example: setCorePoolSize(8) followed by
     * unsetCorePoolSize() leaves getCorePoolSize() at 8 while isSetCorePoolSize() is false.
     */
    public void unsetCorePoolSize() {
        __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __COREPOOLSIZE_ISSET_ID);
    }

    public boolean isSetCorePoolSize() {
        return EncodingUtils.testBit(__isset_bitfield, __COREPOOLSIZE_ISSET_ID);
    }

    /**
     * Flips the presence bit without touching the stored number. The readers use it to mark a
     * field as present right after assigning its value directly.
     */
    public void setCorePoolSizeIsSet(boolean value) {
        __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __COREPOOLSIZE_ISSET_ID, value);
    }

    public int getPoolSize() {
        return this.poolSize;
    }

    public void setPoolSize(int poolSize) {
        this.poolSize = poolSize;
        setPoolSizeIsSet(true);
    }

    public void unsetPoolSize() {
        __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __POOLSIZE_ISSET_ID);
    }

    public boolean isSetPoolSize() {
        return EncodingUtils.testBit(__isset_bitfield, __POOLSIZE_ISSET_ID);
    }

    public void setPoolSizeIsSet(boolean value) {
        __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __POOLSIZE_ISSET_ID, value);
    }

    public int getMaxPoolSize() {
        return this.maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
        setMaxPoolSizeIsSet(true);
    }

    public void unsetMaxPoolSize() {
        __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __MAXPOOLSIZE_ISSET_ID);
    }

    public boolean isSetMaxPoolSize() {
        return EncodingUtils.testBit(__isset_bitfield, __MAXPOOLSIZE_ISSET_ID);
    }

    public void setMaxPoolSizeIsSet(boolean value) {
        __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __MAXPOOLSIZE_ISSET_ID, value);
    }

    public int getActiveCount() {
        return this.activeCount;
    }

    public void setActiveCount(int activeCount) {
        this.activeCount = activeCount;
        setActiveCountIsSet(true);
    }

    public void unsetActiveCount() {
        __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __ACTIVECOUNT_ISSET_ID);
    }

    public boolean isSetActiveCount() {
        return EncodingUtils.testBit(__isset_bitfield, __ACTIVECOUNT_ISSET_ID);
    }

    public void setActiveCountIsSet(boolean value) {
        __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __ACTIVECOUNT_ISSET_ID, value);
    }

    /**
     * The task count is the only counter held as a long, and it is read and written as a 64-bit
     * integer on the wire.
     */
    public long getTaskCount() {
        return this.taskCount;
    }

    public void setTaskCount(long taskCount) {
        this.taskCount = taskCount;
        setTaskCountIsSet(true);
    }

    public void unsetTaskCount() {
        __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __TASKCOUNT_ISSET_ID);
    }

    public boolean isSetTaskCount() {
        return EncodingUtils.testBit(__isset_bitfield, __TASKCOUNT_ISSET_ID);
    }

    public void setTaskCountIsSet(boolean value) {
        __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __TASKCOUNT_ISSET_ID, value);
    }

    public int getQueueSize() {
        return this.queueSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
        setQueueSizeIsSet(true);
    }

    public void unsetQueueSize() {
        __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __QUEUESIZE_ISSET_ID);
    }

    public boolean isSetQueueSize() {
        return EncodingUtils.testBit(__isset_bitfield, __QUEUESIZE_ISSET_ID);
    }

    public void setQueueSizeIsSet(boolean value) {
        __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __QUEUESIZE_ISSET_ID, value);
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void unsetType() {
        this.type = null;
    }

    public boolean isSetType() {
        return this.type != null;
    }

    public void setTypeIsSet(boolean value) {
        if (!value) {
            this.type = null;
        }
    }

    /**
     * Returns -1 when value1 was never assigned, because the constructors start it there. Use
     * isSetValue1() to tell "not sent" apart from a real -1.
     */
    public long getValue1() {
        return this.value1;
    }

    /**
     * Sets value1 and its bit at once, which makes the writers include it. value2 through value10
     * follow exactly the same pattern with their own bits 7 to 15.
     */
    public void setValue1(long value1) {
        this.value1 = value1;
        setValue1IsSet(true);
    }

    /**
     * As with the counters, unsetting value1 keeps the stored long and only drops it from writes,
     * equals, hashCode and compareTo.
     */
    public void unsetValue1() {
        __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __VALUE1_ISSET_ID);
    }

    public boolean isSetValue1() {
        return EncodingUtils.testBit(__isset_bitfield, __VALUE1_ISSET_ID);
    }

    public void setValue1IsSet(boolean value) {
        __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __VALUE1_ISSET_ID, value);
    }

    public long getValue2() {
        return this.value2;
    }

    public void setValue2(long value2) {
        this.value2 = value2;
        setValue2IsSet(true);
    }

    public void unsetValue2() {
        __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __VALUE2_ISSET_ID);
    }

    public boolean isSetValue2() {
        return EncodingUtils.testBit(__isset_bitfield, __VALUE2_ISSET_ID);
    }

    public void setValue2IsSet(boolean value) {
        __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __VALUE2_ISSET_ID, value);
    }

    public long getValue3() {
        return this.value3;
    }

    public void setValue3(long value3) {
        this.value3 = value3;
        setValue3IsSet(true);
    }

    public void unsetValue3() {
        __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __VALUE3_ISSET_ID);
    }

    public boolean isSetValue3() {
        return EncodingUtils.testBit(__isset_bitfield, __VALUE3_ISSET_ID);
    }

    public void setValue3IsSet(boolean value) {
        __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __VALUE3_ISSET_ID, value);
    }

    public long getValue4() {
        return this.value4;
    }

    public void setValue4(long value4) {
        this.value4 = value4;
        setValue4IsSet(true);
    }

    public void unsetValue4() {
        __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __VALUE4_ISSET_ID);
    }

    public boolean isSetValue4() {
        return EncodingUtils.testBit(__isset_bitfield, __VALUE4_ISSET_ID);
    }

    public void setValue4IsSet(boolean value) {
        __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __VALUE4_ISSET_ID, value);
    }

    public long getValue5() {
        return this.value5;
    }

    public void setValue5(long value5) {
        this.value5 = value5;
        setValue5IsSet(true);
    }

    public void unsetValue5() {
        __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __VALUE5_ISSET_ID);
    }

    public boolean isSetValue5() {
        return EncodingUtils.testBit(__isset_bitfield, __VALUE5_ISSET_ID);
    }

    public void setValue5IsSet(boolean value) {
        __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __VALUE5_ISSET_ID, value);
    }

    public long getValue6() {
        return this.value6;
    }

    public void setValue6(long value6) {
        this.value6 = value6;
        setValue6IsSet(true);
    }

    public void unsetValue6() {
        __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __VALUE6_ISSET_ID);
    }

    public boolean isSetValue6() {
        return EncodingUtils.testBit(__isset_bitfield, __VALUE6_ISSET_ID);
    }

    public void setValue6IsSet(boolean value) {
        __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __VALUE6_ISSET_ID, value);
    }

    public long getValue7() {
        return this.value7;
    }

    public void setValue7(long value7) {
        this.value7 = value7;
        setValue7IsSet(true);
    }

    public void unsetValue7() {
        __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __VALUE7_ISSET_ID);
    }

    public boolean isSetValue7() {
        return EncodingUtils.testBit(__isset_bitfield, __VALUE7_ISSET_ID);
    }

    public void setValue7IsSet(boolean value) {
        __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __VALUE7_ISSET_ID, value);
    }

    public long getValue8() {
        return this.value8;
    }

    public void setValue8(long value8) {
        this.value8 = value8;
        setValue8IsSet(true);
    }

    public void unsetValue8() {
        __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __VALUE8_ISSET_ID);
    }

    public boolean isSetValue8() {
        return EncodingUtils.testBit(__isset_bitfield, __VALUE8_ISSET_ID);
    }

    public void setValue8IsSet(boolean value) {
        __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __VALUE8_ISSET_ID, value);
    }

    public long getValue9() {
        return this.value9;
    }

    public void setValue9(long value9) {
        this.value9 = value9;
        setValue9IsSet(true);
    }

    public void unsetValue9() {
        __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __VALUE9_ISSET_ID);
    }

    public boolean isSetValue9() {
        return EncodingUtils.testBit(__isset_bitfield, __VALUE9_ISSET_ID);
    }

    public void setValue9IsSet(boolean value) {
        __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __VALUE9_ISSET_ID, value);
    }

    public long getValue10() {
        return this.value10;
    }

    public void setValue10(long value10) {
        this.value10 = value10;
        setValue10IsSet(true);
    }

    public void unsetValue10() {
        __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __VALUE10_ISSET_ID);
    }

    public boolean isSetValue10() {
        return EncodingUtils.testBit(__isset_bitfield, __VALUE10_ISSET_ID);
    }

    public void setValue10IsSet(boolean value) {
        __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __VALUE10_ISSET_ID, value);
    }

    /**
     * Generic setter for a field chosen at run time. A null value unsets the field, and any other
     * value goes through the typed setter, which also marks it set. A value of the wrong boxed
     * type, such as a Long for CORE_POOL_SIZE, fails with ClassCastException. A null field throws
     * NullPointerException at the switch.
     */
    public void setFieldValue(_Fields field, Object value) {
        switch (field) {
            case THREAD_POOL_NAME:
                if (value == null) {
                    unsetThreadPoolName();
                } else {
                    setThreadPoolName((String) value);
                }
                break;

            case CORE_POOL_SIZE:
                if (value == null) {
                    unsetCorePoolSize();
                } else {
                    // The cast to Integer unboxes into the int setter. Integer counters must
                    // arrive as Integer, while taskCount and the values must arrive as Long.
                    setCorePoolSize((Integer) value);
                }
                break;

            case POOL_SIZE:
                if (value == null) {
                    unsetPoolSize();
                } else {
                    setPoolSize((Integer) value);
                }
                break;

            case MAX_POOL_SIZE:
                if (value == null) {
                    unsetMaxPoolSize();
                } else {
                    setMaxPoolSize((Integer) value);
                }
                break;

            case ACTIVE_COUNT:
                if (value == null) {
                    unsetActiveCount();
                } else {
                    setActiveCount((Integer) value);
                }
                break;

            case TASK_COUNT:
                if (value == null) {
                    unsetTaskCount();
                } else {
                    setTaskCount((Long) value);
                }
                break;

            case QUEUE_SIZE:
                if (value == null) {
                    unsetQueueSize();
                } else {
                    setQueueSize((Integer) value);
                }
                break;

            case TYPE:
                if (value == null) {
                    unsetType();
                } else {
                    setType((String) value);
                }
                break;

            case VALUE1:
                if (value == null) {
                    unsetValue1();
                } else {
                    setValue1((Long) value);
                }
                break;

            case VALUE2:
                if (value == null) {
                    unsetValue2();
                } else {
                    setValue2((Long) value);
                }
                break;

            case VALUE3:
                if (value == null) {
                    unsetValue3();
                } else {
                    setValue3((Long) value);
                }
                break;

            case VALUE4:
                if (value == null) {
                    unsetValue4();
                } else {
                    setValue4((Long) value);
                }
                break;

            case VALUE5:
                if (value == null) {
                    unsetValue5();
                } else {
                    setValue5((Long) value);
                }
                break;

            case VALUE6:
                if (value == null) {
                    unsetValue6();
                } else {
                    setValue6((Long) value);
                }
                break;

            case VALUE7:
                if (value == null) {
                    unsetValue7();
                } else {
                    setValue7((Long) value);
                }
                break;

            case VALUE8:
                if (value == null) {
                    unsetValue8();
                } else {
                    setValue8((Long) value);
                }
                break;

            case VALUE9:
                if (value == null) {
                    unsetValue9();
                } else {
                    setValue9((Long) value);
                }
                break;

            case VALUE10:
                if (value == null) {
                    unsetValue10();
                } else {
                    setValue10((Long) value);
                }
                break;

        }
    }

    /**
     * Returns the stored value boxed, with no check of the isset state. An unset counter comes
     * back as its stored number, an unset value as -1 or its last number, and an unset string as
     * null.
     */
    public Object getFieldValue(_Fields field) {
        switch (field) {
            case THREAD_POOL_NAME:
                return getThreadPoolName();

            case CORE_POOL_SIZE:
                return Integer.valueOf(getCorePoolSize());

            case POOL_SIZE:
                return Integer.valueOf(getPoolSize());

            case MAX_POOL_SIZE:
                return Integer.valueOf(getMaxPoolSize());

            case ACTIVE_COUNT:
                return Integer.valueOf(getActiveCount());

            case TASK_COUNT:
                return Long.valueOf(getTaskCount());

            case QUEUE_SIZE:
                return Integer.valueOf(getQueueSize());

            case TYPE:
                return getType();

            case VALUE1:
                return Long.valueOf(getValue1());

            case VALUE2:
                return Long.valueOf(getValue2());

            case VALUE3:
                return Long.valueOf(getValue3());

            case VALUE4:
                return Long.valueOf(getValue4());

            case VALUE5:
                return Long.valueOf(getValue5());

            case VALUE6:
                return Long.valueOf(getValue6());

            case VALUE7:
                return Long.valueOf(getValue7());

            case VALUE8:
                return Long.valueOf(getValue8());

            case VALUE9:
                return Long.valueOf(getValue9());

            case VALUE10:
                return Long.valueOf(getValue10());

        }
        // Reached only if the switch matched no case. A null field has already failed at the
        // switch with a NullPointerException.
        throw new IllegalStateException();
    }

    /**
     * Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise
     */
    public boolean isSet(_Fields field) {
        // Unlike the other generic methods, this one rejects a null field with
        // IllegalArgumentException before reaching the switch.
        if (field == null) {
            throw new IllegalArgumentException();
        }

        switch (field) {
            case THREAD_POOL_NAME:
                return isSetThreadPoolName();

            case CORE_POOL_SIZE:
                return isSetCorePoolSize();

            case POOL_SIZE:
                return isSetPoolSize();

            case MAX_POOL_SIZE:
                return isSetMaxPoolSize();

            case ACTIVE_COUNT:
                return isSetActiveCount();

            case TASK_COUNT:
                return isSetTaskCount();

            case QUEUE_SIZE:
                return isSetQueueSize();

            case TYPE:
                return isSetType();

            case VALUE1:
                return isSetValue1();

            case VALUE2:
                return isSetValue2();

            case VALUE3:
                return isSetValue3();

            case VALUE4:
                return isSetValue4();

            case VALUE5:
                return isSetValue5();

            case VALUE6:
                return isSetValue6();

            case VALUE7:
                return isSetValue7();

            case VALUE8:
                return isSetValue8();

            case VALUE9:
                return isSetValue9();

            case VALUE10:
                return isSetValue10();

        }
        throw new IllegalStateException();
    }

    /**
     * Accepts any object. It returns false for null or non-TThreadPool arguments, and otherwise
     * defers to the typed overload.
     */
    public boolean equals(Object that) {
        if (that == null) {
            return false;
        }
        if (that instanceof TThreadPool) {
            return this.equals((TThreadPool) that);
        }
        return false;
    }

    /**
     * Compares field by field in id order and returns false at the first difference. A field
     * present on only one side counts as a difference.
     */
    public boolean equals(TThreadPool that) {
        if (that == null) {
            return false;
        }
        if (this == that) {
            return true;
        }

        // The `true &&` form means presence is simply whether the string is non-null. Two null
        // names match, while a null name against "pool-a" does not.
        boolean this_present_threadPoolName = true && this.isSetThreadPoolName();
        boolean that_present_threadPoolName = true && that.isSetThreadPoolName();
        if (this_present_threadPoolName || that_present_threadPoolName) {
            if (!(this_present_threadPoolName && that_present_threadPoolName)) {
                return false;
            }
            if (!this.threadPoolName.equals(that.threadPoolName)) {
                return false;
            }
        }

        // Both presence flags are the constant true, so the six counters are compared by value
        // alone and their isset bits play no part here. Two fresh instances with all counters 0
        // compare equal on these fields.
        boolean this_present_corePoolSize = true;
        boolean that_present_corePoolSize = true;
        if (this_present_corePoolSize || that_present_corePoolSize) {
            if (!(this_present_corePoolSize && that_present_corePoolSize)) {
                return false;
            }
            if (this.corePoolSize != that.corePoolSize) {
                return false;
            }
        }

        boolean this_present_poolSize = true;
        boolean that_present_poolSize = true;
        if (this_present_poolSize || that_present_poolSize) {
            if (!(this_present_poolSize && that_present_poolSize)) {
                return false;
            }
            if (this.poolSize != that.poolSize) {
                return false;
            }
        }

        boolean this_present_maxPoolSize = true;
        boolean that_present_maxPoolSize = true;
        if (this_present_maxPoolSize || that_present_maxPoolSize) {
            if (!(this_present_maxPoolSize && that_present_maxPoolSize)) {
                return false;
            }
            if (this.maxPoolSize != that.maxPoolSize) {
                return false;
            }
        }

        boolean this_present_activeCount = true;
        boolean that_present_activeCount = true;
        if (this_present_activeCount || that_present_activeCount) {
            if (!(this_present_activeCount && that_present_activeCount)) {
                return false;
            }
            if (this.activeCount != that.activeCount) {
                return false;
            }
        }

        boolean this_present_taskCount = true;
        boolean that_present_taskCount = true;
        if (this_present_taskCount || that_present_taskCount) {
            if (!(this_present_taskCount && that_present_taskCount)) {
                return false;
            }
            if (this.taskCount != that.taskCount) {
                return false;
            }
        }

        boolean this_present_queueSize = true;
        boolean that_present_queueSize = true;
        if (this_present_queueSize || that_present_queueSize) {
            if (!(this_present_queueSize && that_present_queueSize)) {
                return false;
            }
            if (this.queueSize != that.queueSize) {
                return false;
            }
        }

        // The type string follows the same rule as the name: it must be null on both sides, or
        // equal on both.
        boolean this_present_type = true && this.isSetType();
        boolean that_present_type = true && that.isSetType();
        if (this_present_type || that_present_type) {
            if (!(this_present_type && that_present_type)) {
                return false;
            }
            if (!this.type.equals(that.type)) {
                return false;
            }
        }

        // value1 is compared only when at least one side has its bit set. If both are unset, the
        // stored longs are ignored, so -1 on one side and 99 on the other still match. If only one
        // side is set, the method returns false.
        boolean this_present_value1 = true && this.isSetValue1();
        boolean that_present_value1 = true && that.isSetValue1();
        if (this_present_value1 || that_present_value1) {
            if (!(this_present_value1 && that_present_value1)) {
                return false;
            }
            if (this.value1 != that.value1) {
                return false;
            }
        }

        boolean this_present_value2 = true && this.isSetValue2();
        boolean that_present_value2 = true && that.isSetValue2();
        if (this_present_value2 || that_present_value2) {
            if (!(this_present_value2 && that_present_value2)) {
                return false;
            }
            if (this.value2 != that.value2) {
                return false;
            }
        }

        boolean this_present_value3 = true && this.isSetValue3();
        boolean that_present_value3 = true && that.isSetValue3();
        if (this_present_value3 || that_present_value3) {
            if (!(this_present_value3 && that_present_value3)) {
                return false;
            }
            if (this.value3 != that.value3) {
                return false;
            }
        }

        boolean this_present_value4 = true && this.isSetValue4();
        boolean that_present_value4 = true && that.isSetValue4();
        if (this_present_value4 || that_present_value4) {
            if (!(this_present_value4 && that_present_value4)) {
                return false;
            }
            if (this.value4 != that.value4) {
                return false;
            }
        }

        boolean this_present_value5 = true && this.isSetValue5();
        boolean that_present_value5 = true && that.isSetValue5();
        if (this_present_value5 || that_present_value5) {
            if (!(this_present_value5 && that_present_value5)) {
                return false;
            }
            if (this.value5 != that.value5) {
                return false;
            }
        }

        boolean this_present_value6 = true && this.isSetValue6();
        boolean that_present_value6 = true && that.isSetValue6();
        if (this_present_value6 || that_present_value6) {
            if (!(this_present_value6 && that_present_value6)) {
                return false;
            }
            if (this.value6 != that.value6) {
                return false;
            }
        }

        boolean this_present_value7 = true && this.isSetValue7();
        boolean that_present_value7 = true && that.isSetValue7();
        if (this_present_value7 || that_present_value7) {
            if (!(this_present_value7 && that_present_value7)) {
                return false;
            }
            if (this.value7 != that.value7) {
                return false;
            }
        }

        boolean this_present_value8 = true && this.isSetValue8();
        boolean that_present_value8 = true && that.isSetValue8();
        if (this_present_value8 || that_present_value8) {
            if (!(this_present_value8 && that_present_value8)) {
                return false;
            }
            if (this.value8 != that.value8) {
                return false;
            }
        }

        boolean this_present_value9 = true && this.isSetValue9();
        boolean that_present_value9 = true && that.isSetValue9();
        if (this_present_value9 || that_present_value9) {
            if (!(this_present_value9 && that_present_value9)) {
                return false;
            }
            if (this.value9 != that.value9) {
                return false;
            }
        }

        boolean this_present_value10 = true && this.isSetValue10();
        boolean that_present_value10 = true && that.isSetValue10();
        if (this_present_value10 || that_present_value10) {
            if (!(this_present_value10 && that_present_value10)) {
                return false;
            }
            if (this.value10 != that.value10) {
                return false;
            }
        }

        return true;
    }

    /**
     * Mixes every field into an int by repeatedly multiplying by 8191 and adding. Int arithmetic
     * wraps silently on overflow, which is harmless for a hash. Equal objects under
     * equals(TThreadPool) produce equal hashes, because both methods use presence for the strings
     * and values and use the raw numbers for the counters.
     */
    public int hashCode() {
        int hashCode = 1;

        // An absent field adds 524287 and a present one adds 131071, so presence affects the hash
        // even before the value does. Worked start: with no name, 1 * 8191 + 524287 = 532478. With
        // a name, 1 * 8191 + 131071 = 139262, plus the string's own hash on the next step after
        // another multiplication.
        hashCode = hashCode * 8191 + ((isSetThreadPoolName()) ? 131071 : 524287);
        if (isSetThreadPoolName())
            hashCode = hashCode * 8191 + threadPoolName.hashCode();

        // The counters are added unconditionally, matching equals, which compares them regardless
        // of their bits.
        hashCode = hashCode * 8191 + corePoolSize;

        hashCode = hashCode * 8191 + poolSize;

        hashCode = hashCode * 8191 + maxPoolSize;

        hashCode = hashCode * 8191 + activeCount;

        // The 64-bit counter and the values are folded into an int through TBaseHelper before
        // mixing.
        hashCode = hashCode * 8191 + TBaseHelper.hashCode(taskCount);

        hashCode = hashCode * 8191 + queueSize;

        hashCode = hashCode * 8191 + ((isSetType()) ? 131071 : 524287);
        if (isSetType())
            hashCode = hashCode * 8191 + type.hashCode();

        // value1 through value10 contribute their presence marker first and their value only when
        // set. This mirrors how equals ignores the stored long of an unset value.
        hashCode = hashCode * 8191 + ((isSetValue1()) ? 131071 : 524287);
        if (isSetValue1())
            hashCode = hashCode * 8191 + TBaseHelper.hashCode(value1);

        hashCode = hashCode * 8191 + ((isSetValue2()) ? 131071 : 524287);
        if (isSetValue2())
            hashCode = hashCode * 8191 + TBaseHelper.hashCode(value2);

        hashCode = hashCode * 8191 + ((isSetValue3()) ? 131071 : 524287);
        if (isSetValue3())
            hashCode = hashCode * 8191 + TBaseHelper.hashCode(value3);

        hashCode = hashCode * 8191 + ((isSetValue4()) ? 131071 : 524287);
        if (isSetValue4())
            hashCode = hashCode * 8191 + TBaseHelper.hashCode(value4);

        hashCode = hashCode * 8191 + ((isSetValue5()) ? 131071 : 524287);
        if (isSetValue5())
            hashCode = hashCode * 8191 + TBaseHelper.hashCode(value5);

        hashCode = hashCode * 8191 + ((isSetValue6()) ? 131071 : 524287);
        if (isSetValue6())
            hashCode = hashCode * 8191 + TBaseHelper.hashCode(value6);

        hashCode = hashCode * 8191 + ((isSetValue7()) ? 131071 : 524287);
        if (isSetValue7())
            hashCode = hashCode * 8191 + TBaseHelper.hashCode(value7);

        hashCode = hashCode * 8191 + ((isSetValue8()) ? 131071 : 524287);
        if (isSetValue8())
            hashCode = hashCode * 8191 + TBaseHelper.hashCode(value8);

        hashCode = hashCode * 8191 + ((isSetValue9()) ? 131071 : 524287);
        if (isSetValue9())
            hashCode = hashCode * 8191 + TBaseHelper.hashCode(value9);

        hashCode = hashCode * 8191 + ((isSetValue10()) ? 131071 : 524287);
        if (isSetValue10())
            hashCode = hashCode * 8191 + TBaseHelper.hashCode(value10);

        return hashCode;
    }

    /**
     * Orders two instances field by field in id order. For each field the unset side sorts first,
     * and then the values decide. The first nonzero result wins, and 0 means every field tied.
     */
    public int compareTo(TThreadPool other) {
        // Objects of different runtime classes are ordered by class name instead. Only same-class
        // pairs reach the field checks.
        if (!getClass().equals(other.getClass())) {
            return getClass().getName().compareTo(other.getClass().getName());
        }

        int lastComparison = 0;

        // Boolean ordering puts false before true. Example: if this has a name and other does not,
        // true.compareTo(false) gives a positive result and this sorts after.
        lastComparison = Boolean.valueOf(isSetThreadPoolName()).compareTo(other.isSetThreadPoolName());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetThreadPoolName()) {
            lastComparison = TBaseHelper.compareTo(this.threadPoolName, other.threadPoolName);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        // Here, unlike in equals, the counters' isset bits take part. A set counter sorts after an
        // unset one even when both hold the same number.
        lastComparison = Boolean.valueOf(isSetCorePoolSize()).compareTo(other.isSetCorePoolSize());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetCorePoolSize()) {
            lastComparison = TBaseHelper.compareTo(this.corePoolSize, other.corePoolSize);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetPoolSize()).compareTo(other.isSetPoolSize());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetPoolSize()) {
            lastComparison = TBaseHelper.compareTo(this.poolSize, other.poolSize);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetMaxPoolSize()).compareTo(other.isSetMaxPoolSize());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetMaxPoolSize()) {
            lastComparison = TBaseHelper.compareTo(this.maxPoolSize, other.maxPoolSize);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetActiveCount()).compareTo(other.isSetActiveCount());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetActiveCount()) {
            lastComparison = TBaseHelper.compareTo(this.activeCount, other.activeCount);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetTaskCount()).compareTo(other.isSetTaskCount());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetTaskCount()) {
            lastComparison = TBaseHelper.compareTo(this.taskCount, other.taskCount);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetQueueSize()).compareTo(other.isSetQueueSize());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetQueueSize()) {
            lastComparison = TBaseHelper.compareTo(this.queueSize, other.queueSize);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetType()).compareTo(other.isSetType());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetType()) {
            lastComparison = TBaseHelper.compareTo(this.type, other.type);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        // The values use the same two-step rule. Their stored longs are compared only when both
        // sides have the bit set, since an earlier unequal presence has already returned.
        lastComparison = Boolean.valueOf(isSetValue1()).compareTo(other.isSetValue1());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetValue1()) {
            lastComparison = TBaseHelper.compareTo(this.value1, other.value1);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetValue2()).compareTo(other.isSetValue2());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetValue2()) {
            lastComparison = TBaseHelper.compareTo(this.value2, other.value2);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetValue3()).compareTo(other.isSetValue3());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetValue3()) {
            lastComparison = TBaseHelper.compareTo(this.value3, other.value3);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetValue4()).compareTo(other.isSetValue4());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetValue4()) {
            lastComparison = TBaseHelper.compareTo(this.value4, other.value4);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetValue5()).compareTo(other.isSetValue5());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetValue5()) {
            lastComparison = TBaseHelper.compareTo(this.value5, other.value5);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetValue6()).compareTo(other.isSetValue6());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetValue6()) {
            lastComparison = TBaseHelper.compareTo(this.value6, other.value6);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetValue7()).compareTo(other.isSetValue7());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetValue7()) {
            lastComparison = TBaseHelper.compareTo(this.value7, other.value7);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetValue8()).compareTo(other.isSetValue8());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetValue8()) {
            lastComparison = TBaseHelper.compareTo(this.value8, other.value8);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetValue9()).compareTo(other.isSetValue9());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetValue9()) {
            lastComparison = TBaseHelper.compareTo(this.value9, other.value9);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetValue10()).compareTo(other.isSetValue10());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetValue10()) {
            lastComparison = TBaseHelper.compareTo(this.value10, other.value10);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        return 0;
    }

    /**
     * The same lookup as _Fields.findByThriftId, exposed through TBase. It returns null for
     * undefined ids.
     */
    public _Fields fieldForId(int fieldId) {
        return _Fields.findByThriftId(fieldId);
    }

    public void read(TProtocol iprot) throws TException {
        scheme(iprot).read(iprot, this);
    }

    /**
     * Serializes through the scheme matching the protocol. The standard scheme tags each field,
     * and the tuple scheme writes a presence bitset followed by bare values.
     */
    public void write(TProtocol oprot) throws TException {
        scheme(oprot).write(oprot, this);
    }

    /**
     * Builds a one-line dump. The name, type and six counters always appear, with null strings
     * shown as "null". Each value appears only when set. Example: TThreadPool(threadPoolName:null,
     * corePoolSize:0, poolSize:0, maxPoolSize:0, activeCount:0, taskCount:0, queueSize:0,
     * type:null).
     */
    public String toString() {
        StringBuilder sb = new StringBuilder("TThreadPool(");
        boolean first = true;

        sb.append("threadPoolName:");
        if (this.threadPoolName == null) {
            sb.append("null");
        } else {
            sb.append(this.threadPoolName);
        }
        first = false;
        if (!first) sb.append(", ");
        sb.append("corePoolSize:");
        sb.append(this.corePoolSize);
        first = false;
        if (!first) sb.append(", ");
        sb.append("poolSize:");
        sb.append(this.poolSize);
        first = false;
        if (!first) sb.append(", ");
        sb.append("maxPoolSize:");
        sb.append(this.maxPoolSize);
        first = false;
        if (!first) sb.append(", ");
        sb.append("activeCount:");
        sb.append(this.activeCount);
        first = false;
        if (!first) sb.append(", ");
        sb.append("taskCount:");
        sb.append(this.taskCount);
        first = false;
        if (!first) sb.append(", ");
        sb.append("queueSize:");
        sb.append(this.queueSize);
        first = false;
        if (!first) sb.append(", ");
        sb.append("type:");
        if (this.type == null) {
            sb.append("null");
        } else {
            sb.append(this.type);
        }
        first = false;
        // first is already false here, so every set value is preceded by ", ". value1 = 5 appends
        // ", value1:5".
        if (isSetValue1()) {
            if (!first) sb.append(", ");
            sb.append("value1:");
            sb.append(this.value1);
            first = false;
        }
        if (isSetValue2()) {
            if (!first) sb.append(", ");
            sb.append("value2:");
            sb.append(this.value2);
            first = false;
        }
        if (isSetValue3()) {
            if (!first) sb.append(", ");
            sb.append("value3:");
            sb.append(this.value3);
            first = false;
        }
        if (isSetValue4()) {
            if (!first) sb.append(", ");
            sb.append("value4:");
            sb.append(this.value4);
            first = false;
        }
        if (isSetValue5()) {
            if (!first) sb.append(", ");
            sb.append("value5:");
            sb.append(this.value5);
            first = false;
        }
        if (isSetValue6()) {
            if (!first) sb.append(", ");
            sb.append("value6:");
            sb.append(this.value6);
            first = false;
        }
        if (isSetValue7()) {
            if (!first) sb.append(", ");
            sb.append("value7:");
            sb.append(this.value7);
            first = false;
        }
        if (isSetValue8()) {
            if (!first) sb.append(", ");
            sb.append("value8:");
            sb.append(this.value8);
            first = false;
        }
        if (isSetValue9()) {
            if (!first) sb.append(", ");
            sb.append("value9:");
            sb.append(this.value9);
            first = false;
        }
        if (isSetValue10()) {
            if (!first) sb.append(", ");
            sb.append("value10:");
            sb.append(this.value10);
            first = false;
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Performs no checks, so any mix of set and unset fields passes. The standard scheme calls it
     * before writing and after reading.
     */
    public void validate() throws TException {
    }

    /**
     * Java serialization goes through Thrift: write() over a compact protocol wrapping the object
     * stream. The compact protocol selects the standard scheme, and any TException is rethrown as
     * IOException so it fits the serialization contract.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        try {
            write(new TCompactProtocol(new TIOStreamTransport(out)));
        } catch (TException te) {
            throw new IOException(te);
        }
    }

    /**
     * Mirrors writeObject. It reads the compact-encoded struct back from the object stream and
     * wraps any TException as IOException.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            // deserialization does not run the constructor, so the isset flags are reset here
            __isset_bitfield = 0;
            // Strings and values missing from the stream stay at their Java defaults (null and 0),
            // not -1, because no constructor ran. Their isset state is still correct, since the
            // bitfield was zeroed just above.
            read(new TCompactProtocol(new TIOStreamTransport(in)));
        } catch (TException te) {
            throw new IOException(te);
        }
    }

    /**
     * Returns a new scheme object on every call. Scheme instances hold no state, so this costs
     * only an allocation.
     */
    private static class TThreadPoolStandardSchemeFactory implements SchemeFactory {
        public TThreadPoolStandardScheme getScheme() {
            return new TThreadPoolStandardScheme();
        }
    }

    /**
     * Tagged encoding: every field carries its id and type, so fields can arrive in any order and
     * unknown ones can be skipped. This makes the format tolerant of added or removed fields.
     */
    private static class TThreadPoolStandardScheme extends StandardScheme<TThreadPool> {

        /**
         * Loops over incoming field headers until a STOP marker. Each recognised field whose type
         * matches is stored and marked set; anything else is skipped, so a mismatch never aborts
         * the read.
         */
        public void read(TProtocol iprot, TThreadPool struct) throws TException {
            TField schemeField;
            iprot.readStructBegin();
            while (true) {
                schemeField = iprot.readFieldBegin();
                // STOP marks the end of the struct's fields and is the only way out of the loop.
                if (schemeField.type == TType.STOP) {
                    break;
                }
                // Dispatches on the incoming id, which must match the id in the corresponding
                // TField descriptor. If an id is renumbered without updating this switch, that
                // field silently ends up in the skip path.
                switch (schemeField.id) {
                    case 1: // THREAD_POOL_NAME
                        if (schemeField.type == TType.STRING) {
                            struct.threadPoolName = iprot.readString();
                            // The name became present through the non-null assignment just above.
                            // This call only matters when passed false, so here it has no effect.
                            struct.setThreadPoolNameIsSet(true);
                        } else {
                            // A known id arriving with the wrong wire type is consumed and
                            // discarded, and the field keeps its previous value and isset state.
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 2: // CORE_POOL_SIZE
                        if (schemeField.type == TType.I32) {
                            struct.corePoolSize = iprot.readI32();
                            struct.setCorePoolSizeIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 3: // POOL_SIZE
                        if (schemeField.type == TType.I32) {
                            struct.poolSize = iprot.readI32();
                            struct.setPoolSizeIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 4: // MAX_POOL_SIZE
                        if (schemeField.type == TType.I32) {
                            struct.maxPoolSize = iprot.readI32();
                            struct.setMaxPoolSizeIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 5: // ACTIVE_COUNT
                        if (schemeField.type == TType.I32) {
                            struct.activeCount = iprot.readI32();
                            struct.setActiveCountIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 6: // TASK_COUNT
                        if (schemeField.type == TType.I64) {
                            struct.taskCount = iprot.readI64();
                            struct.setTaskCountIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 7: // QUEUE_SIZE
                        if (schemeField.type == TType.I32) {
                            struct.queueSize = iprot.readI32();
                            struct.setQueueSizeIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 10: // TYPE
                        if (schemeField.type == TType.STRING) {
                            struct.type = iprot.readString();
                            struct.setTypeIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 11: // VALUE1
                        if (schemeField.type == TType.I64) {
                            struct.value1 = iprot.readI64();
                            struct.setValue1IsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 12: // VALUE2
                        if (schemeField.type == TType.I64) {
                            struct.value2 = iprot.readI64();
                            struct.setValue2IsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 13: // VALUE3
                        if (schemeField.type == TType.I64) {
                            struct.value3 = iprot.readI64();
                            struct.setValue3IsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 14: // VALUE4
                        if (schemeField.type == TType.I64) {
                            struct.value4 = iprot.readI64();
                            struct.setValue4IsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 15: // VALUE5
                        if (schemeField.type == TType.I64) {
                            struct.value5 = iprot.readI64();
                            struct.setValue5IsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 16: // VALUE6
                        if (schemeField.type == TType.I64) {
                            struct.value6 = iprot.readI64();
                            struct.setValue6IsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 17: // VALUE7
                        if (schemeField.type == TType.I64) {
                            struct.value7 = iprot.readI64();
                            struct.setValue7IsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 18: // VALUE8
                        if (schemeField.type == TType.I64) {
                            struct.value8 = iprot.readI64();
                            struct.setValue8IsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 19: // VALUE9
                        if (schemeField.type == TType.I64) {
                            struct.value9 = iprot.readI64();
                            struct.setValue9IsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 20: // VALUE10
                        if (schemeField.type == TType.I64) {
                            struct.value10 = iprot.readI64();
                            struct.setValue10IsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    // Handles every id not listed, including 8, 9 and any id from a newer sender.
                    // TProtocolUtil.skip consumes the value by its wire type so the next header
                    // lines up.
                    default:
                        TProtocolUtil.skip(iprot, schemeField.type);
                }
                // Closes each field, whether it was read or skipped, so the protocol's internal
                // position stays consistent before the next readFieldBegin.
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();

            // Validation runs after the whole struct is read. Because validate() checks nothing,
            // any partial struct is accepted.
            struct.validate();
        }

        /**
         * Writes fields in ascending id order, which keeps the output stable for a given state. It
         * begins with validate(), which accepts every state.
         */
        public void write(TProtocol oprot, TThreadPool struct) throws TException {
            struct.validate();

            oprot.writeStructBegin(STRUCT_DESC);
            // The string fields are omitted when null. A reader then sees no field 1 or 10 at all,
            // rather than an empty string.
            if (struct.threadPoolName != null) {
                oprot.writeFieldBegin(THREAD_POOL_NAME_FIELD_DESC);
                oprot.writeString(struct.threadPoolName);
                oprot.writeFieldEnd();
            }
            // The six counters are written unconditionally, even when their bits are clear, so an
            // unset counter goes out as its stored number (0 on a fresh instance). A reader then
            // marks it set.
            oprot.writeFieldBegin(CORE_POOL_SIZE_FIELD_DESC);
            oprot.writeI32(struct.corePoolSize);
            oprot.writeFieldEnd();
            oprot.writeFieldBegin(POOL_SIZE_FIELD_DESC);
            oprot.writeI32(struct.poolSize);
            oprot.writeFieldEnd();
            oprot.writeFieldBegin(MAX_POOL_SIZE_FIELD_DESC);
            oprot.writeI32(struct.maxPoolSize);
            oprot.writeFieldEnd();
            oprot.writeFieldBegin(ACTIVE_COUNT_FIELD_DESC);
            oprot.writeI32(struct.activeCount);
            oprot.writeFieldEnd();
            oprot.writeFieldBegin(TASK_COUNT_FIELD_DESC);
            oprot.writeI64(struct.taskCount);
            oprot.writeFieldEnd();
            oprot.writeFieldBegin(QUEUE_SIZE_FIELD_DESC);
            oprot.writeI32(struct.queueSize);
            oprot.writeFieldEnd();
            if (struct.type != null) {
                oprot.writeFieldBegin(TYPE_FIELD_DESC);
                oprot.writeString(struct.type);
                oprot.writeFieldEnd();
            }
            // The optional values are gated on their isset bits, so the -1 starting value of an
            // untouched instance never reaches the wire.
            if (struct.isSetValue1()) {
                oprot.writeFieldBegin(VALUE1_FIELD_DESC);
                oprot.writeI64(struct.value1);
                oprot.writeFieldEnd();
            }
            if (struct.isSetValue2()) {
                oprot.writeFieldBegin(VALUE2_FIELD_DESC);
                oprot.writeI64(struct.value2);
                oprot.writeFieldEnd();
            }
            if (struct.isSetValue3()) {
                oprot.writeFieldBegin(VALUE3_FIELD_DESC);
                oprot.writeI64(struct.value3);
                oprot.writeFieldEnd();
            }
            if (struct.isSetValue4()) {
                oprot.writeFieldBegin(VALUE4_FIELD_DESC);
                oprot.writeI64(struct.value4);
                oprot.writeFieldEnd();
            }
            if (struct.isSetValue5()) {
                oprot.writeFieldBegin(VALUE5_FIELD_DESC);
                oprot.writeI64(struct.value5);
                oprot.writeFieldEnd();
            }
            if (struct.isSetValue6()) {
                oprot.writeFieldBegin(VALUE6_FIELD_DESC);
                oprot.writeI64(struct.value6);
                oprot.writeFieldEnd();
            }
            if (struct.isSetValue7()) {
                oprot.writeFieldBegin(VALUE7_FIELD_DESC);
                oprot.writeI64(struct.value7);
                oprot.writeFieldEnd();
            }
            if (struct.isSetValue8()) {
                oprot.writeFieldBegin(VALUE8_FIELD_DESC);
                oprot.writeI64(struct.value8);
                oprot.writeFieldEnd();
            }
            if (struct.isSetValue9()) {
                oprot.writeFieldBegin(VALUE9_FIELD_DESC);
                oprot.writeI64(struct.value9);
                oprot.writeFieldEnd();
            }
            if (struct.isSetValue10()) {
                oprot.writeFieldBegin(VALUE10_FIELD_DESC);
                oprot.writeI64(struct.value10);
                oprot.writeFieldEnd();
            }
            // The STOP marker is what ends the reader's loop, so it must follow the last field.
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

    }

    /**
     * Supplies a new tuple scheme per call. scheme() uses it for any protocol that does not
     * declare the standard scheme.
     */
    private static class TThreadPoolTupleSchemeFactory implements SchemeFactory {
        public TThreadPoolTupleScheme getScheme() {
            return new TThreadPoolTupleScheme();
        }
    }

    /**
     * Compact positional encoding with no field ids or types. Writer and reader must have the same
     * field set in the same order, because a value is matched only by its position after the
     * presence bitset.
     */
    private static class TThreadPoolTupleScheme extends TupleScheme<TThreadPool> {

        public void write(TProtocol prot, TThreadPool struct) throws TException {
            // Casts to TTupleProtocol for its bitset calls. scheme() sends only non-standard
            // protocols here, so passing any other protocol type directly fails with
            // ClassCastException.
            TTupleProtocol oprot = (TTupleProtocol) prot;
            // One bit per field in id order: bit 0 is the name, bits 1 to 6 are the counters, bit
            // 7 is the type, and bits 8 to 17 are value1 to value10. Unlike the standard writer,
            // this writer also tests the counters' isset bits.
            BitSet optionals = new BitSet();
            if (struct.isSetThreadPoolName()) {
                optionals.set(0);
            }
            if (struct.isSetCorePoolSize()) {
                optionals.set(1);
            }
            if (struct.isSetPoolSize()) {
                optionals.set(2);
            }
            if (struct.isSetMaxPoolSize()) {
                optionals.set(3);
            }
            if (struct.isSetActiveCount()) {
                optionals.set(4);
            }
            if (struct.isSetTaskCount()) {
                optionals.set(5);
            }
            if (struct.isSetQueueSize()) {
                optionals.set(6);
            }
            if (struct.isSetType()) {
                optionals.set(7);
            }
            if (struct.isSetValue1()) {
                optionals.set(8);
            }
            if (struct.isSetValue2()) {
                optionals.set(9);
            }
            if (struct.isSetValue3()) {
                optionals.set(10);
            }
            if (struct.isSetValue4()) {
                optionals.set(11);
            }
            if (struct.isSetValue5()) {
                optionals.set(12);
            }
            if (struct.isSetValue6()) {
                optionals.set(13);
            }
            if (struct.isSetValue7()) {
                optionals.set(14);
            }
            if (struct.isSetValue8()) {
                optionals.set(15);
            }
            if (struct.isSetValue9()) {
                optionals.set(16);
            }
            if (struct.isSetValue10()) {
                optionals.set(17);
            }
            // Writes exactly 18 bits, one per field, which the protocol packs into three bytes.
            // The reader must request the same width, 18. Example: with only the name and value1
            // set, bits 0 and 8 are on, and one string and one i64 follow.
            oprot.writeBitSet(optionals, 18);
            // Values follow in the same order as the bit indexes, and only for set bits.
            // Reordering these blocks without changing the reader would shift every later value.
            if (struct.isSetThreadPoolName()) {
                oprot.writeString(struct.threadPoolName);
            }
            if (struct.isSetCorePoolSize()) {
                oprot.writeI32(struct.corePoolSize);
            }
            if (struct.isSetPoolSize()) {
                oprot.writeI32(struct.poolSize);
            }
            if (struct.isSetMaxPoolSize()) {
                oprot.writeI32(struct.maxPoolSize);
            }
            if (struct.isSetActiveCount()) {
                oprot.writeI32(struct.activeCount);
            }
            if (struct.isSetTaskCount()) {
                oprot.writeI64(struct.taskCount);
            }
            if (struct.isSetQueueSize()) {
                oprot.writeI32(struct.queueSize);
            }
            if (struct.isSetType()) {
                oprot.writeString(struct.type);
            }
            if (struct.isSetValue1()) {
                oprot.writeI64(struct.value1);
            }
            if (struct.isSetValue2()) {
                oprot.writeI64(struct.value2);
            }
            if (struct.isSetValue3()) {
                oprot.writeI64(struct.value3);
            }
            if (struct.isSetValue4()) {
                oprot.writeI64(struct.value4);
            }
            if (struct.isSetValue5()) {
                oprot.writeI64(struct.value5);
            }
            if (struct.isSetValue6()) {
                oprot.writeI64(struct.value6);
            }
            if (struct.isSetValue7()) {
                oprot.writeI64(struct.value7);
            }
            if (struct.isSetValue8()) {
                oprot.writeI64(struct.value8);
            }
            if (struct.isSetValue9()) {
                oprot.writeI64(struct.value9);
            }
            if (struct.isSetValue10()) {
                oprot.writeI64(struct.value10);
            }
        }

        /**
         * Reads the 18-bit presence set and then each flagged value in the writer's order. Fields
         * whose bit is off are left untouched on the target instance, so they keep any earlier
         * contents.
         */
        public void read(TProtocol prot, TThreadPool struct) throws TException {
            TTupleProtocol iprot = (TTupleProtocol) prot;
            // The width must equal the writer's 18. A different width would misread the bitset
            // bytes and shift every value that follows.
            BitSet incoming = iprot.readBitSet(18);
            // Each flagged value is assigned and then marked set. For the two strings, presence
            // comes from the non-null value itself.
            if (incoming.get(0)) {
                struct.threadPoolName = iprot.readString();
                struct.setThreadPoolNameIsSet(true);
            }
            if (incoming.get(1)) {
                struct.corePoolSize = iprot.readI32();
                struct.setCorePoolSizeIsSet(true);
            }
            if (incoming.get(2)) {
                struct.poolSize = iprot.readI32();
                struct.setPoolSizeIsSet(true);
            }
            if (incoming.get(3)) {
                struct.maxPoolSize = iprot.readI32();
                struct.setMaxPoolSizeIsSet(true);
            }
            if (incoming.get(4)) {
                struct.activeCount = iprot.readI32();
                struct.setActiveCountIsSet(true);
            }
            if (incoming.get(5)) {
                struct.taskCount = iprot.readI64();
                struct.setTaskCountIsSet(true);
            }
            if (incoming.get(6)) {
                struct.queueSize = iprot.readI32();
                struct.setQueueSizeIsSet(true);
            }
            if (incoming.get(7)) {
                struct.type = iprot.readString();
                struct.setTypeIsSet(true);
            }
            if (incoming.get(8)) {
                struct.value1 = iprot.readI64();
                struct.setValue1IsSet(true);
            }
            if (incoming.get(9)) {
                struct.value2 = iprot.readI64();
                struct.setValue2IsSet(true);
            }
            if (incoming.get(10)) {
                struct.value3 = iprot.readI64();
                struct.setValue3IsSet(true);
            }
            if (incoming.get(11)) {
                struct.value4 = iprot.readI64();
                struct.setValue4IsSet(true);
            }
            if (incoming.get(12)) {
                struct.value5 = iprot.readI64();
                struct.setValue5IsSet(true);
            }
            if (incoming.get(13)) {
                struct.value6 = iprot.readI64();
                struct.setValue6IsSet(true);
            }
            if (incoming.get(14)) {
                struct.value7 = iprot.readI64();
                struct.setValue7IsSet(true);
            }
            if (incoming.get(15)) {
                struct.value8 = iprot.readI64();
                struct.setValue8IsSet(true);
            }
            if (incoming.get(16)) {
                struct.value9 = iprot.readI64();
                struct.setValue9IsSet(true);
            }
            if (incoming.get(17)) {
                struct.value10 = iprot.readI64();
                struct.setValue10IsSet(true);
            }
        }
    }

    /**
     * Returns a standard scheme when the protocol declares StandardScheme as its scheme class, and
     * a tuple scheme for anything else, such as TTupleProtocol. The result is cast to whichever
     * scheme type the caller expects, without a compile-time check.
     */
    private static <S extends IScheme> S scheme(TProtocol proto) {
        return (S) (StandardScheme.class.equals(proto.getScheme()) ? STANDARD_SCHEME_FACTORY : TUPLE_SCHEME_FACTORY).getScheme();
    }
}
