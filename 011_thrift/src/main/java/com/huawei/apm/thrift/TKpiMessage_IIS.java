/*
 * Holds one KPI record, made of resource ids, a transaction type, an app id, a throughput count,
 * several integer latency lists, a boolean indicator list, a binary blob, a span type and
 * namespace and tier names, and moves it through Thrift protocols. read and write look up a scheme
 * factory in the static schemes map by the protocol's scheme class, then hand the whole object to
 * that scheme. The standard scheme writes each field tagged with its numeric id and a stop marker
 * at the end. The tuple scheme writes a 17-bit presence mask followed by bare values in a fixed
 * order. An object field counts as present when it is non-null, while throughput's presence lives
 * in bit 0 of __isset_bitfield. Java serialization is routed through the compact protocol by
 * writeObject and readObject.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.EnumMetaData;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.ListMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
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
 *类TKpiMessage_IIS的描述：KPI消息
 */
public class TKpiMessage_IIS implements TBase<TKpiMessage_IIS, TKpiMessage_IIS._Fields>, java.io.Serializable,
        Cloneable, Comparable<TKpiMessage_IIS> {

    /**
     * Struct descriptor passed to writeStructBegin at the start of the standard-scheme write; it
     * carries only the struct name.
     */
    private static final TStruct STRUCT_DESC = new TStruct("TKpiMessage_IIS");
    /**
     * Each descriptor pairs a field name, a wire type and a numeric id. The id must agree with the
     * matching _Fields constant, with the switch in findByThriftId and with the case label in the
     * standard-scheme read, or a field written under one id is skipped as unknown when read back.
     */
    private static final TField SOURCE_RESOUCE_ID_FIELD_DESC = new TField("sourceResouceId",
            org.apache.thrift.protocol.TType.STRING, (short) 10);
    private static final TField DEST_RESOUCE_ID_FIELD_DESC = new TField("destResouceId",
            org.apache.thrift.protocol.TType.STRING, (short) 20);
    private static final TField TRANSACTION_TYPE_FIELD_DESC = new TField("transactionType",
            org.apache.thrift.protocol.TType.STRING, (short) 30);
    private static final TField APP_ID_FIELD_DESC = new TField("appId", org.apache.thrift.protocol.TType.STRING,
            (short) 40);
    private static final TField SELF_ERROR_LATENCY_FIELD_DESC = new TField("selfErrorLatency",
            org.apache.thrift.protocol.TType.LIST, (short) 50);
    /**
     * Throughput is the only primitive field, sent as a 32-bit integer under id 60.
     */
    private static final TField THROUGHPUT_FIELD_DESC = new TField("throughput", org.apache.thrift.protocol.TType.I32,
            (short) 60);
    private static final TField SELF_LATENCY_FIELD_DESC = new TField("selfLatency", org.apache.thrift.protocol.TType.LIST,
            (short) 70);
    private static final TField SELF_ACTIVE_LATENCY_FIELD_DESC = new TField("selfActiveLatency",
            org.apache.thrift.protocol.TType.LIST, (short) 71);
    private static final TField TOTAL_LATENCY_FIELD_DESC = new TField("totalLatency", org.apache.thrift.protocol.TType.LIST,
            (short) 80);
    /**
     * Declared as STRING on the wire although the field holds a ByteBuffer; Thrift carries binary
     * values under the STRING type, which is why the read side checks TType.STRING for id 81 and
     * then calls readBinary.
     */
    private static final TField TOTAL_ACTIVE_LATENCY_FIELD_DESC = new TField("totalActiveLatency",
            org.apache.thrift.protocol.TType.STRING, (short) 81);
    /**
     * The span type is declared I32 because the enum travels as its integer value rather than by
     * name.
     */
    private static final TField SPAN_TYPE_FIELD_DESC = new TField("spanType", org.apache.thrift.protocol.TType.I32,
            (short) 90);
    private static final TField TOTAL_LATENCY_LIST_FIELD_DESC = new TField("totalLatencyList",
            org.apache.thrift.protocol.TType.LIST, (short) 110);
    private static final TField TOTAL_ERROR_INDICATOR_LIST_FIELD_DESC = new TField("totalErrorIndicatorList",
            org.apache.thrift.protocol.TType.LIST, (short) 120);
    private static final TField TOTAL_ERROR_LATENCY_FIELD_DESC = new TField("totalErrorLatency",
            org.apache.thrift.protocol.TType.LIST, (short) 121);
    private static final TField NAMESPACE_NAME_FIELD_DESC = new TField("namespaceName",
            org.apache.thrift.protocol.TType.STRING, (short) 130);
    private static final TField SRC_TIER_NAME_FIELD_DESC = new TField("srcTierName", org.apache.thrift.protocol.TType.STRING,
            (short) 140);
    private static final TField DEST_TIER_NAME_FIELD_DESC = new TField("destTierName",
            org.apache.thrift.protocol.TType.STRING, (short) 150);

    /**
     * Maps a scheme class to the factory that builds the matching reader/writer; read and write
     * look entries up with the protocol's getScheme() result, so a protocol reporting a scheme
     * class not put here leaves get returning null.
     */
    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();

    private String sourceResouceId;

    private String destResouceId;

    private String transactionType;

    private String appId;

    /**
     * Every List field counts as set when non-null; an empty list is still set and is written as a
     * list of length zero.
     */
    private List<Integer> selfErrorLatency;

    /**
     * A primitive cannot be null, so whether throughput was assigned is tracked separately in bit
     * __THROUGHPUT_ISSET_ID of __isset_bitfield rather than inferred from the value.
     */
    private int throughput;

    private List<Integer> selfLatency;

    private List<Integer> selfActiveLatency;

    private List<Integer> totalLatency;

    /**
     * Setters and constructors store a copy of the incoming buffer, so a caller's later changes to
     * its own buffer do not reach this field.
     */
    private ByteBuffer totalActiveLatency;

    /**
     * Stored as the enum, but written and hashed through its integer value.
     */
    private SpanType spanType;

    private List<Integer> totalLatencyList;

    private List<Boolean> totalErrorIndicatorList;

    private List<Integer> totalErrorLatency;

    private String namespaceName;

    /**
     * Starts as "" in the default constructor and in clear, so it counts as set and is written
     * unless explicitly unset.
     */
    private String srcTierName;

    private String destTierName;

    static {
        // The standard scheme serves tagged protocols such as the compact one used by writeObject;
        // the tuple scheme serves TTupleProtocol, which reports TupleScheme as its scheme class.
        schemes.put(StandardScheme.class, new TKpiMessage_IISStandardSchemeFactory());
        schemes.put(TupleScheme.class, new TKpiMessage_IISTupleSchemeFactory());
    }

    /**
     * Bit position in __isset_bitfield used for throughput; no other bit is assigned in this
     * class.
     */
    private static final int __THROUGHPUT_ISSET_ID = 0;

    /**
     * One byte holds up to eight presence flags; it is copied whole by the copy constructor and
     * zeroed in readObject before reading.
     */
    private byte __isset_bitfield = 0;

    /**
     * Names the two fields declared OPTIONAL in metaDataMap, the source and destination tier
     * names.
     */
    private static final _Fields optionals[] = {_Fields.SRC_TIER_NAME, _Fields.DEST_TIER_NAME };

    /**
     * Enumerates every field with its wire id and wire name, letting generic code such as
     * setFieldValue, getFieldValue and isSet address fields without reflection.
     */
    public enum _Fields implements TFieldIdEnum {
        SOURCE_RESOUCE_ID((short) 10, "sourceResouceId"),

        DEST_RESOUCE_ID((short) 20, "destResouceId"),

        TRANSACTION_TYPE((short) 30, "transactionType"),

        APP_ID((short) 40, "appId"),

        SELF_ERROR_LATENCY((short) 50, "selfErrorLatency"),

        THROUGHPUT((short) 60, "throughput"),

        SELF_LATENCY((short) 70, "selfLatency"),

        SELF_ACTIVE_LATENCY((short) 71, "selfActiveLatency"),

        TOTAL_LATENCY((short) 80, "totalLatency"),

        TOTAL_ACTIVE_LATENCY((short) 81, "totalActiveLatency"),

        SPAN_TYPE((short) 90, "spanType"),

        TOTAL_LATENCY_LIST((short) 110, "totalLatencyList"),

        TOTAL_ERROR_INDICATOR_LIST((short) 120, "totalErrorIndicatorList"),

        TOTAL_ERROR_LATENCY((short) 121, "totalErrorLatency"),

        NAMESPACE_NAME((short) 130, "namespaceName"),

        SRC_TIER_NAME((short) 140, "srcTierName"),

        DEST_TIER_NAME((short) 150, "destTierName");

        /**
         * Lookup table from wire name to constant, filled once in the static block below by
         * walking every constant; keys are the exact, case-sensitive names.
         */
        private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

        static {
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
                byName.put(field.getFieldName(), field);
            }
        }

        /**
         * Find the _Fields constant that matches fieldId, or null if its not found.
         *
         * @param fieldId 字段ID
         * @return 返回Fields对象
         */
        public static _Fields findByThriftId(int fieldId) {
            // Ids are sparse, so any gap returns null; for example 100 falls between SPAN_TYPE
            // (90) and TOTAL_LATENCY_LIST (110) and yields null, as does any id above 150.
            switch (fieldId) {
                case 10:
                    return SOURCE_RESOUCE_ID;
                case 20:
                    return DEST_RESOUCE_ID;
                case 30:
                    return TRANSACTION_TYPE;
                case 40:
                    return APP_ID;
                case 50:
                    return SELF_ERROR_LATENCY;
                case 60:
                    return THROUGHPUT;
                case 70:
                    return SELF_LATENCY;
                case 71:
                    return SELF_ACTIVE_LATENCY;
                case 80:
                    return TOTAL_LATENCY;
                case 81:
                    return TOTAL_ACTIVE_LATENCY;
                case 90:
                    return SPAN_TYPE;
                case 110:
                    return TOTAL_LATENCY_LIST;
                case 120:
                    return TOTAL_ERROR_INDICATOR_LIST;
                case 121:
                    return TOTAL_ERROR_LATENCY;
                case 130:
                    return NAMESPACE_NAME;
                case 140:
                    return SRC_TIER_NAME;
                case 150:
                    return DEST_TIER_NAME;
                default:
                    return null;
            }
        }

        /**
         * Find the _Fields constant that matches fieldId, throwing an exception if it is not found.
         *
         * @param fieldId 字段ID
         * @return 返回Fields对象
         */
        public static _Fields findByThriftIdOrThrow(int fieldId) {
            // Turns the null from findByThriftId into an IllegalArgumentException whose message
            // includes the id, e.g. "Field 100 doesn't exist!".
            _Fields fields = findByThriftId(fieldId);
            if (fields == null) {
                throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
            }
            return fields;
        }

        /**
         * Find the _Fields constant that matches name, or null if its not found.
         *
         * @param name 字段名称
         * @return 返回Fields对象
         */
        public static _Fields findByName(String name) {
            // Matches only the spellings used on the wire, such as "sourceResouceId"; any other
            // spelling or a different case returns null.
            return byName.get(name);
        }

        private final short _thriftId;

        private final String _fieldName;

        /**
         * Each constant keeps its id and name immutable; these are the values reported through
         * TFieldIdEnum.
         */
        _Fields(short thriftId, String fieldName) {
            this._thriftId = thriftId;
            this._fieldName = fieldName;
        }

        public short getThriftFieldId() {
            return _thriftId;
        }

        public String getFieldName() {
            return _fieldName;
        }
    }

    public static final Map<_Fields, FieldMetaData> metaDataMap;
    static {
        // An EnumMap keeps entries in enum declaration order, so anything iterating metaDataMap
        // sees fields in the same order as _Fields.
        Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
        tmpMap.put(_Fields.SOURCE_RESOUCE_ID, new FieldMetaData("sourceResouceId", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
        tmpMap.put(_Fields.DEST_RESOUCE_ID, new FieldMetaData("destResouceId", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
        tmpMap.put(_Fields.TRANSACTION_TYPE, new FieldMetaData("transactionType", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
        tmpMap.put(_Fields.APP_ID, new FieldMetaData("appId", TFieldRequirementType.DEFAULT, new FieldValueMetaData(
                org.apache.thrift.protocol.TType.STRING)));
        // List fields record LIST as the container type and I32 as the element type, matching what
        // the schemes write for each element.
        tmpMap.put(_Fields.SELF_ERROR_LATENCY, new FieldMetaData("selfErrorLatency", TFieldRequirementType.DEFAULT,
                new ListMetaData(org.apache.thrift.protocol.TType.LIST, new FieldValueMetaData(
                        org.apache.thrift.protocol.TType.I32))));
        tmpMap.put(_Fields.THROUGHPUT, new FieldMetaData("throughput", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
        tmpMap.put(_Fields.SELF_LATENCY, new FieldMetaData("selfLatency", TFieldRequirementType.DEFAULT,
                new ListMetaData(org.apache.thrift.protocol.TType.LIST, new FieldValueMetaData(
                        org.apache.thrift.protocol.TType.I32))));
        tmpMap.put(_Fields.SELF_ACTIVE_LATENCY, new FieldMetaData("selfActiveLatency", TFieldRequirementType.DEFAULT,
                new ListMetaData(org.apache.thrift.protocol.TType.LIST, new FieldValueMetaData(
                        org.apache.thrift.protocol.TType.I32))));
        tmpMap.put(_Fields.TOTAL_LATENCY, new FieldMetaData("totalLatency", TFieldRequirementType.DEFAULT,
                new ListMetaData(org.apache.thrift.protocol.TType.LIST, new FieldValueMetaData(
                        org.apache.thrift.protocol.TType.I32))));
        // The second argument marks this STRING as binary, matching the ByteBuffer field and the
        // readBinary/writeBinary calls in the schemes.
        tmpMap.put(_Fields.TOTAL_ACTIVE_LATENCY, new FieldMetaData("totalActiveLatency", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING, true)));
        // Enum metadata links the field to SpanType so generic tools can resolve its values.
        tmpMap.put(_Fields.SPAN_TYPE, new FieldMetaData("spanType", TFieldRequirementType.DEFAULT,
                new EnumMetaData(org.apache.thrift.protocol.TType.ENUM, SpanType.class)));
        tmpMap.put(_Fields.TOTAL_LATENCY_LIST, new FieldMetaData("totalLatencyList", TFieldRequirementType.DEFAULT,
                new ListMetaData(org.apache.thrift.protocol.TType.LIST, new FieldValueMetaData(
                        org.apache.thrift.protocol.TType.I32))));
        // The only list with BOOL elements, matching the readBool/writeBool calls in both schemes.
        tmpMap.put(_Fields.TOTAL_ERROR_INDICATOR_LIST, new FieldMetaData("totalErrorIndicatorList",
                TFieldRequirementType.DEFAULT, new ListMetaData(org.apache.thrift.protocol.TType.LIST,
                        new FieldValueMetaData(org.apache.thrift.protocol.TType.BOOL))));
        tmpMap.put(_Fields.TOTAL_ERROR_LATENCY, new FieldMetaData("totalErrorLatency", TFieldRequirementType.DEFAULT,
                new ListMetaData(org.apache.thrift.protocol.TType.LIST, new FieldValueMetaData(
                        org.apache.thrift.protocol.TType.I32))));
        tmpMap.put(_Fields.NAMESPACE_NAME, new FieldMetaData("namespaceName", TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
        // Only the two tier names are OPTIONAL; every other field is DEFAULT, and in the standard
        // write their presence is decided by null checks alone.
        tmpMap.put(_Fields.SRC_TIER_NAME, new FieldMetaData("srcTierName", TFieldRequirementType.OPTIONAL,
                new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
        tmpMap.put(_Fields.DEST_TIER_NAME, new FieldMetaData("destTierName", TFieldRequirementType.OPTIONAL,
                new FieldValueMetaData(org.apache.thrift.protocol.TType.STRING)));
        // Wrapped as unmodifiable so callers cannot change field metadata after class
        // initialization.
        metaDataMap = Collections.unmodifiableMap(tmpMap);
        // Registers the map globally under this class so reflection-based Thrift helpers can find
        // the metadata from the class object.
        FieldMetaData.addStructMetaDataMap(TKpiMessage_IIS.class, metaDataMap);
    }

    /**
     * 构造函数
     */
    public TKpiMessage_IIS() {
        // The tier names start as empty strings rather than null, so a freshly built message
        // reports them as set and the standard write emits ids 140 and 150 with empty values.
        this.srcTierName = "";

        this.destTierName = "";

    }

    /**
     * Takes every field except the two tier names, which keep the "" defaults from the chained
     * no-arg constructor. List arguments are stored by reference, so the caller and this object
     * share the same list instances.
     */
    public TKpiMessage_IIS(String sourceResouceId, String destResouceId, String transactionType, String appId,
            List<Integer> selfErrorLatency, int throughput, List<Integer> selfLatency, List<Integer> selfActiveLatency,
            List<Integer> totalLatency, ByteBuffer totalActiveLatency, SpanType spanType, List<Integer> totalLatencyList,
            List<Boolean> totalErrorIndicatorList, List<Integer> totalErrorLatency, String namespaceName) {
        // Must run first so the tier-name defaults are in place before the remaining fields are
        // assigned.
        this();
        this.sourceResouceId = sourceResouceId;
        this.destResouceId = destResouceId;
        this.transactionType = transactionType;
        this.appId = appId;
        this.selfErrorLatency = selfErrorLatency;
        this.throughput = throughput;
        // Assigning the primitive alone would leave its presence bit clear; marking it set makes
        // isSetThroughput and the tuple write treat the value as present, even when it is 0.
        setThroughputIsSet(true);
        this.selfLatency = selfLatency;
        this.selfActiveLatency = selfActiveLatency;
        this.totalLatency = totalLatency;
        // The buffer is copied, unlike the lists, so later writes to the caller's buffer do not
        // show up here.
        this.totalActiveLatency = TBaseHelper.copyBinary(totalActiveLatency);
        this.spanType = spanType;
        this.totalLatencyList = totalLatencyList;
        this.totalErrorIndicatorList = totalErrorIndicatorList;
        this.totalErrorLatency = totalErrorLatency;
        this.namespaceName = namespaceName;
    }

    /**
     * 拷贝构造函数
     *
     * @param other 对象
     */
    public TKpiMessage_IIS(TKpiMessage_IIS other) {
        // Copies the presence bits first so throughput's set state carries over. This constructor
        // does not chain to this(), so a tier name that is null in other stays null here instead
        // of taking the "" default.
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
            // A new ArrayList gives this copy its own list; the Integer elements are immutable, so
            // sharing them keeps the copy independent.
            List<Integer> __this__selfErrorLatency = new ArrayList<Integer>(other.selfErrorLatency);
            this.selfErrorLatency = __this__selfErrorLatency;
        }
        // Copied unconditionally; whether it counts as set comes from the bitfield copied above.
        this.throughput = other.throughput;
        if (other.isSetSelfLatency()) {
            List<Integer> __this__selfLatency = new ArrayList<Integer>(other.selfLatency);
            this.selfLatency = __this__selfLatency;
        }
        if (other.isSetSelfActiveLatency()) {
            List<Integer> __this__selfActiveLatency = new ArrayList<Integer>(other.selfActiveLatency);
            this.selfActiveLatency = __this__selfActiveLatency;
        }
        if (other.isSetTotalLatency()) {
            List<Integer> __this__totalLatency = new ArrayList<Integer>(other.totalLatency);
            this.totalLatency = __this__totalLatency;
        }
        if (other.isSetTotalActiveLatency()) {
            // Binary content is duplicated so the two objects never share a buffer.
            this.totalActiveLatency = TBaseHelper.copyBinary(other.totalActiveLatency);
        }
        if (other.isSetSpanType()) {
            this.spanType = other.spanType;
        }
        if (other.isSetTotalLatencyList()) {
            List<Integer> __this__totalLatencyList = new ArrayList<Integer>(other.totalLatencyList);
            this.totalLatencyList = __this__totalLatencyList;
        }
        if (other.isSetTotalErrorIndicatorList()) {
            // Same independent-list copy as the integer lists, holding Boolean elements.
            List<Boolean> __this__totalErrorIndicatorList = new ArrayList<Boolean>(other.totalErrorIndicatorList);
            this.totalErrorIndicatorList = __this__totalErrorIndicatorList;
        }
        if (other.isSetTotalErrorLatency()) {
            List<Integer> __this__totalErrorLatency = new ArrayList<Integer>(other.totalErrorLatency);
            this.totalErrorLatency = __this__totalErrorLatency;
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

    @Override
    public TKpiMessage_IIS deepCopy() {
        // Produces an independent copy through the copy constructor, with new list and buffer
        // instances.
        return new TKpiMessage_IIS(this);
    }

    @Override
    public void clear() {
        this.sourceResouceId = null;
        this.destResouceId = null;
        this.transactionType = null;
        this.appId = null;
        this.selfErrorLatency = null;
        // Clearing the bit is what makes the field absent; zeroing the value below only tidies the
        // stored number.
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
        // Resetting to "" rather than null keeps the tier names present after clear, as in a new
        // object.
        this.srcTierName = "";

        this.destTierName = "";

    }

    // 获取sourceResouceId
    public String getSourceResouceId() {
        return this.sourceResouceId;
    }

    // 设置sourceResouceId
    public void setSourceResouceId(String sourceResouceId) {
        this.sourceResouceId = sourceResouceId;
    }

    // 清除sourceResouceId
    public void unsetSourceResouceId() {
        this.sourceResouceId = null;
    }

    /**
     * Returns true if field sourceResouceId is set (has been assigned a value) and false otherwise
     *
     * @return returns a bool value
     */
    public boolean isSetSourceResouceId() {
        // For reference fields, presence is exactly non-null; there is no separate flag to keep in
        // sync.
        return this.sourceResouceId != null;
    }

    /**
     * Passing true has no effect, because a reference field becomes set only when a value is
     * assigned; only false changes anything, by nulling the field.
     */
    public void setSourceResouceIdIsSet(boolean value) {
        if (!value) {
            this.sourceResouceId = null;
        }
    }

    /**
     * @return 返回 destResouceId
     */
    public String getDestResouceId() {
        return this.destResouceId;
    }

    /**
     * @param destResouceId 要设置的 destResouceId
     */
    public void setDestResouceId(String destResouceId) {
        this.destResouceId = destResouceId;
    }

    public void unsetDestResouceId() {
        this.destResouceId = null;
    }

    /**
     * Returns true if field destResouceId is set (has been assigned a value) and false otherwise
     *
     * @return returns a bool value
     */
    public boolean isSetDestResouceId() {
        return this.destResouceId != null;
    }

    public void setDestResouceIdIsSet(boolean value) {
        if (!value) {
            this.destResouceId = null;
        }
    }

    /**
     * @return 返回 transactionType
     */
    public String getTransactionType() {
        return this.transactionType;
    }

    /**
     * @param transactionType 要设置的 transactionType
     */
    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public void unsetTransactionType() {
        this.transactionType = null;
    }

    /**
     * Returns true if field transactionType is set (has been assigned a value) and false otherwise
     *
     * @return returns a bool value
     */
    public boolean isSetTransactionType() {
        return this.transactionType != null;
    }

    public void setTransactionTypeIsSet(boolean value) {
        if (!value) {
            this.transactionType = null;
        }
    }

    /**
     * @return 返回 appId
     */
    public String getAppId() {
        return this.appId;
    }

    /**
     * @param appId 要设置的 appId
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void unsetAppId() {
        this.appId = null;
    }

    /**
     * Returns true if field appId is set (has been assigned a value) and false otherwise
     *
     * @return returns a bool value
     */
    public boolean isSetAppId() {
        return this.appId != null;
    }

    public void setAppIdIsSet(boolean value) {
        if (!value) {
            this.appId = null;
        }
    }

    public int getSelfErrorLatencySize() {
        // Reports 0 both for an unset list and for an empty one, so size alone cannot tell the two
        // apart; use isSetSelfErrorLatency for that.
        return (this.selfErrorLatency == null) ? 0 : this.selfErrorLatency.size();
    }

    public Iterator<Integer> getSelfErrorLatencyIterator() {
        // Returns null rather than an empty iterator when the list is unset, so callers must check
        // before iterating.
        return (this.selfErrorLatency == null) ? null : this.selfErrorLatency.iterator();
    }

    /**
     * Creates the list on first use, so adding to an unset field also makes it set; e.g.
     * addToSelfErrorLatency(5) on a new object leaves [5] and isSetSelfErrorLatency true.
     */
    public void addToSelfErrorLatency(int elem) {
        if (this.selfErrorLatency == null) {
            this.selfErrorLatency = new ArrayList<Integer>();
        }
        this.selfErrorLatency.add(Integer.valueOf(elem));
    }

    /**
     * @return 返回 selfErrorLatency
     */
    public List<Integer> getSelfErrorLatency() {
        return this.selfErrorLatency;
    }

    /**
     * @param selfErrorLatency 要设置的 selfErrorLatency
     */
    public void setSelfErrorLatency(List<Integer> selfErrorLatency) {
        // Stores the given reference without copying, so later changes through the caller's list
        // appear here; passing null unsets the field.
        this.selfErrorLatency = selfErrorLatency;
    }

    public void unsetSelfErrorLatency() {
        this.selfErrorLatency = null;
    }

    /**
     * Returns true if field selfErrorLatency is set (has been assigned a value) and false otherwise
     *
     * @return returns a bool value
     */
    public boolean isSetSelfErrorLatency() {
        return this.selfErrorLatency != null;
    }

    public void setSelfErrorLatencyIsSet(boolean value) {
        if (!value) {
            this.selfErrorLatency = null;
        }
    }

    /**
     * @return 返回 throughput
     */
    public int getThroughput() {
        return this.throughput;
    }

    /**
     * @param throughput 要设置的 throughput
     */
    public void setThroughput(int throughput) {
        // Storing the value and setting the presence bit go together, so setThroughput(0) is still
        // distinguishable from never setting it.
        this.throughput = throughput;
        setThroughputIsSet(true);
    }

    public void unsetThroughput() {
        // Only the presence bit is cleared; the stored number stays and is still emitted by the
        // standard-scheme write, which writes throughput unconditionally.
        this.__isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __THROUGHPUT_ISSET_ID);
    }

    /**
     * Returns true if field throughput is set (has been assigned a value) and false otherwise
     *
     * @return returns a bool value
     */
    public boolean isSetThroughput() {
        // Reads bit 0 of the bitfield; this is the flag used by compareTo and by the tuple write.
        return EncodingUtils.testBit(__isset_bitfield, __THROUGHPUT_ISSET_ID);
    }

    public void setThroughputIsSet(boolean value) {
        // Sets or clears bit 0 while leaving the other bits of the byte as they are.
        this.__isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __THROUGHPUT_ISSET_ID, value);
    }

    public int getSelfLatencySize() {
        // Same null-to-zero rule as getSelfErrorLatencySize.
        return (this.selfLatency == null) ? 0 : this.selfLatency.size();
    }

    public Iterator<Integer> getSelfLatencyIterator() {
        return (this.selfLatency == null) ? null : this.selfLatency.iterator();
    }

    /**
     * Lazily creates the list, so the first add marks the field as set.
     */
    public void addToSelfLatency(int elem) {
        if (this.selfLatency == null) {
            this.selfLatency = new ArrayList<Integer>();
        }
        this.selfLatency.add(Integer.valueOf(elem));
    }

    /**
     * @return 返回 selfLatency
     */
    public List<Integer> getSelfLatency() {
        return this.selfLatency;
    }

    /**
     * @param selfLatency 要设置的 selfLatency
     */
    public void setSelfLatency(List<Integer> selfLatency) {
        // Shared reference; null unsets.
        this.selfLatency = selfLatency;
    }

    public void unsetSelfLatency() {
        this.selfLatency = null;
    }

    /**
     * Returns true if field selfLatency is set (has been assigned a value) and false otherwise
     *
     * @return returns a bool value
     */
    public boolean isSetSelfLatency() {
        return this.selfLatency != null;
    }

    public void setSelfLatencyIsSet(boolean value) {
        if (!value) {
            this.selfLatency = null;
        }
    }

    public int getSelfActiveLatencySize() {
        return (this.selfActiveLatency == null) ? 0 : this.selfActiveLatency.size();
    }

    public Iterator<Integer> getSelfActiveLatencyIterator() {
        return (this.selfActiveLatency == null) ? null : this.selfActiveLatency.iterator();
    }

    /**
     * Lazy creation on first add, as for the other integer lists.
     */
    public void addToSelfActiveLatency(int elem) {
        if (this.selfActiveLatency == null) {
            this.selfActiveLatency = new ArrayList<Integer>();
        }
        this.selfActiveLatency.add(Integer.valueOf(elem));
    }

    /**
     * @return 返回 selfActiveLatency
     */
    public List<Integer> getSelfActiveLatency() {
        return this.selfActiveLatency;
    }

    /**
     * @param selfActiveLatency 要设置的 selfActiveLatency
     */
    public void setSelfActiveLatency(List<Integer> selfActiveLatency) {
        this.selfActiveLatency = selfActiveLatency;
    }

    public void unsetSelfActiveLatency() {
        this.selfActiveLatency = null;
    }

    /**
     * Returns true if field selfActiveLatency is set (has been assigned a value) and false otherwise
     *
     * @return returns a bool value
     */
    public boolean isSetSelfActiveLatency() {
        return this.selfActiveLatency != null;
    }

    public void setSelfActiveLatencyIsSet(boolean value) {
        if (!value) {
            this.selfActiveLatency = null;
        }
    }

    /**
     * Returns 0 when unset or empty.
     */
    public int getTotalLatencySize() {
        return (this.totalLatency == null) ? 0 : this.totalLatency.size();
    }

    public Iterator<Integer> getTotalLatencyIterator() {
        return (this.totalLatency == null) ? null : this.totalLatency.iterator();
    }

    /**
     * First add creates the list and so marks the field as set.
     */
    public void addToTotalLatency(int elem) {
        if (this.totalLatency == null) {
            this.totalLatency = new ArrayList<Integer>();
        }
        this.totalLatency.add(Integer.valueOf(elem));
    }

    /**
     * @return 返回 totalLatency
     */
    public List<Integer> getTotalLatency() {
        return this.totalLatency;
    }

    /**
     * @param totalLatency 要设置的 totalLatency
     */
    public void setTotalLatency(List<Integer> totalLatency) {
        this.totalLatency = totalLatency;
    }

    public void unsetTotalLatency() {
        this.totalLatency = null;
    }

    /**
     * Returns true if field totalLatency is set (has been assigned a value) and false otherwise
     *
     * @return returns a bool value
     */
    public boolean isSetTotalLatency() {
        return this.totalLatency != null;
    }

    public void setTotalLatencyIsSet(boolean value) {
        if (!value) {
            this.totalLatency = null;
        }
    }

    /**
     * First replaces the stored buffer with a right-sized copy whose backing array holds exactly
     * the remaining bytes, then returns that array. The call therefore changes the field as a side
     * effect, and the array handed back is the one the field now wraps, so writing into it changes
     * this message.
     */
    public byte[] getTotalActiveLatency() {
        setTotalActiveLatency(TBaseHelper.rightSize(totalActiveLatency));
        return totalActiveLatency == null ? null : totalActiveLatency.array();
    }

    public ByteBuffer bufferForTotalActiveLatency() {
        // Returns a fresh copy, so the caller may move its position or modify it without affecting
        // the stored value.
        return TBaseHelper.copyBinary(totalActiveLatency);
    }

    public void setTotalActiveLatency(byte[] totalActiveLatency) {
        // Arrays.copyOf takes a full-length copy before wrapping, so the caller's array can be
        // reused afterwards; a null array unsets the field.
        this.totalActiveLatency = totalActiveLatency == null ? (ByteBuffer) null : ByteBuffer.wrap(Arrays.copyOf(totalActiveLatency, totalActiveLatency.length));
    }

    public void setTotalActiveLatency(ByteBuffer totalActiveLatency) {
        // Copies the incoming buffer; a null argument leaves the field null and therefore unset.
        this.totalActiveLatency = TBaseHelper.copyBinary(totalActiveLatency);
    }

    public void unsetTotalActiveLatency() {
        this.totalActiveLatency = null;
    }

    /**
     * Returns true if field totalActiveLatency is set (has been assigned a value) and false otherwise
     *
     * @return returns a bool value
     */
    public boolean isSetTotalActiveLatency() {
        return this.totalActiveLatency != null;
    }

    public void setTotalActiveLatencyIsSet(boolean value) {
        if (!value) {
            this.totalActiveLatency = null;
        }
    }

    /**
     * @return 返回 spanType
     */
    public SpanType getSpanType() {
        return this.spanType;
    }

    /**
     * @param spanType 要设置的 spanType
     */
    public void setSpanType(SpanType spanType) {
        // Stores the enum as given; null unsets.
        this.spanType = spanType;
    }

    public void unsetSpanType() {
        this.spanType = null;
    }

    /**
     * Returns true if field spanType is set (has been assigned a value) and false otherwise
     *
     * @return returns a bool value
     */
    public boolean isSetSpanType() {
        return this.spanType != null;
    }

    public void setSpanTypeIsSet(boolean value) {
        if (!value) {
            this.spanType = null;
        }
    }

    public int getTotalLatencyListSize() {
        return (this.totalLatencyList == null) ? 0 : this.totalLatencyList.size();
    }

    public Iterator<Integer> getTotalLatencyListIterator() {
        return (this.totalLatencyList == null) ? null : this.totalLatencyList.iterator();
    }

    /**
     * Lazily creates the list on first add.
     */
    public void addToTotalLatencyList(int elem) {
        if (this.totalLatencyList == null) {
            this.totalLatencyList = new ArrayList<Integer>();
        }
        this.totalLatencyList.add(Integer.valueOf(elem));
    }

    /**
     * @return 返回 totalLatencyList
     */
    public List<Integer> getTotalLatencyList() {
        return this.totalLatencyList;
    }

    /**
     * @param totalLatencyList 要设置的 totalLatencyList
     */
    public void setTotalLatencyList(List<Integer> totalLatencyList) {
        this.totalLatencyList = totalLatencyList;
    }

    public void unsetTotalLatencyList() {
        this.totalLatencyList = null;
    }

    /**
     * Returns true if field totalLatencyList is set (has been assigned a value) and false otherwise
     *
     * @return returns a bool value
     */
    public boolean isSetTotalLatencyList() {
        return this.totalLatencyList != null;
    }

    public void setTotalLatencyListIsSet(boolean value) {
        if (!value) {
            this.totalLatencyList = null;
        }
    }

    public int getTotalErrorIndicatorListSize() {
        return (this.totalErrorIndicatorList == null) ? 0 : this.totalErrorIndicatorList.size();
    }

    public Iterator<Boolean> getTotalErrorIndicatorListIterator() {
        return (this.totalErrorIndicatorList == null) ? null : this.totalErrorIndicatorList.iterator();
    }

    /**
     * Creates a Boolean list on first use; Boolean.valueOf reuses the shared TRUE/FALSE instances.
     */
    public void addToTotalErrorIndicatorList(boolean elem) {
        if (this.totalErrorIndicatorList == null) {
            this.totalErrorIndicatorList = new ArrayList<Boolean>();
        }
        this.totalErrorIndicatorList.add(Boolean.valueOf(elem));
    }

    /**
     * @return 返回 totalErrorIndicatorList
     */
    public List<Boolean> getTotalErrorIndicatorList() {
        return this.totalErrorIndicatorList;
    }

    /**
     * @param totalErrorIndicatorList 要设置的 totalErrorIndicatorList
     */
    public void setTotalErrorIndicatorList(List<Boolean> totalErrorIndicatorList) {
        this.totalErrorIndicatorList = totalErrorIndicatorList;
    }

    public void unsetTotalErrorIndicatorList() {
        this.totalErrorIndicatorList = null;
    }

    /**
     * Returns true if field totalErrorIndicatorList is set (has been assigned a value) and false otherwise
     *
     * @return returns a bool value
     */
    public boolean isSetTotalErrorIndicatorList() {
        return this.totalErrorIndicatorList != null;
    }

    public void setTotalErrorIndicatorListIsSet(boolean value) {
        if (!value) {
            this.totalErrorIndicatorList = null;
        }
    }

    public int getTotalErrorLatencySize() {
        return (this.totalErrorLatency == null) ? 0 : this.totalErrorLatency.size();
    }

    public Iterator<Integer> getTotalErrorLatencyIterator() {
        return (this.totalErrorLatency == null) ? null : this.totalErrorLatency.iterator();
    }

    /**
     * Lazily creates the list on first add.
     */
    public void addToTotalErrorLatency(int elem) {
        if (this.totalErrorLatency == null) {
            this.totalErrorLatency = new ArrayList<Integer>();
        }
        this.totalErrorLatency.add(Integer.valueOf(elem));
    }

    /**
     * @return 返回 totalErrorLatency
     */
    public List<Integer> getTotalErrorLatency() {
        return this.totalErrorLatency;
    }

    /**
     * @param totalErrorLatency 要设置的 totalErrorLatency
     */
    public void setTotalErrorLatency(List<Integer> totalErrorLatency) {
        this.totalErrorLatency = totalErrorLatency;
    }

    public void unsetTotalErrorLatency() {
        this.totalErrorLatency = null;
    }

    /**
     * Returns true if field totalErrorLatency is set (has been assigned a value) and false otherwise
     *
     * @return returns a bool value
     */
    public boolean isSetTotalErrorLatency() {
        return this.totalErrorLatency != null;
    }

    public void setTotalErrorLatencyIsSet(boolean value) {
        if (!value) {
            this.totalErrorLatency = null;
        }
    }

    /**
     * @return 返回 namespaceName
     */
    public String getNamespaceName() {
        return this.namespaceName;
    }

    /**
     * @param namespaceName 要设置的 namespaceName
     */
    public void setNamespaceName(String namespaceName) {
        this.namespaceName = namespaceName;
    }

    public void unsetNamespaceName() {
        this.namespaceName = null;
    }

    /**
     * Returns true if field namespaceName is set (has been assigned a value) and false otherwise
     *
     * @return returns a bool value
     */
    public boolean isSetNamespaceName() {
        return this.namespaceName != null;
    }

    public void setNamespaceNameIsSet(boolean value) {
        if (!value) {
            this.namespaceName = null;
        }
    }

    /**
     * @return 返回 srcTierName
     */
    public String getSrcTierName() {
        return this.srcTierName;
    }

    /**
     * @param srcTierName 要设置的 srcTierName
     */
    public void setSrcTierName(String srcTierName) {
        // Accepts null, which unsets the field and keeps it out of both encodings.
        this.srcTierName = srcTierName;
    }

    /**
     * Nulling is the only way to drop the "" default that the constructors and clear assign.
     */
    public void unsetSrcTierName() {
        this.srcTierName = null;
    }

    /**
     * Returns true if field srcTierName is set (has been assigned a value) and false otherwise
     *
     * @return returns a bool value
     */
    public boolean isSetSrcTierName() {
        return this.srcTierName != null;
    }

    public void setSrcTierNameIsSet(boolean value) {
        if (!value) {
            this.srcTierName = null;
        }
    }

    /**
     * @return 返回 destTierName
     */
    public String getDestTierName() {
        return this.destTierName;
    }

    /**
     * @param destTierName 要设置的 destTierName
     */
    public void setDestTierName(String destTierName) {
        this.destTierName = destTierName;
    }

    /**
     * After this call the standard write omits id 150 and the tuple write leaves bit 16 clear.
     */
    public void unsetDestTierName() {
        this.destTierName = null;
    }

    /**
     * Returns true if field destTierName is set (has been assigned a value) and false otherwise
     *
     * @return returns a bool value
     */
    public boolean isSetDestTierName() {
        return this.destTierName != null;
    }

    public void setDestTierNameIsSet(boolean value) {
        if (!value) {
            this.destTierName = null;
        }
    }

    @Override
    public void setFieldValue(_Fields field, Object value) {
        // Generic setter keyed by _Fields: a null value unsets the field, anything else is cast to
        // the field's type, so a value of the wrong type throws ClassCastException and a null
        // field throws NullPointerException at the switch.
        switch (field) {
            case SOURCE_RESOUCE_ID:
                if (value == null) {
                    unsetSourceResouceId();
                }
                else {
                    setSourceResouceId((String) value);
                }
                break;

            case DEST_RESOUCE_ID:
                if (value == null) {
                    unsetDestResouceId();
                }
                else {
                    setDestResouceId((String) value);
                }
                break;

            case TRANSACTION_TYPE:
                if (value == null) {
                    unsetTransactionType();
                }
                else {
                    setTransactionType((String) value);
                }
                break;

            case APP_ID:
                if (value == null) {
                    unsetAppId();
                }
                else {
                    setAppId((String) value);
                }
                break;

            case SELF_ERROR_LATENCY:
                if (value == null) {
                    unsetSelfErrorLatency();
                }
                else {
                    setSelfErrorLatency((List<Integer>) value);
                }
                break;

            case THROUGHPUT:
                if (value == null) {
                    unsetThroughput();
                }
                else {
                    // The Integer is unboxed and the presence bit is set through setThroughput.
                    setThroughput((Integer) value);
                }
                break;

            case SELF_LATENCY:
                if (value == null) {
                    unsetSelfLatency();
                }
                else {
                    setSelfLatency((List<Integer>) value);
                }
                break;

            case SELF_ACTIVE_LATENCY:
                if (value == null) {
                    unsetSelfActiveLatency();
                }
                else {
                    setSelfActiveLatency((List<Integer>) value);
                }
                break;

            case TOTAL_LATENCY:
                if (value == null) {
                    unsetTotalLatency();
                }
                else {
                    setTotalLatency((List<Integer>) value);
                }
                break;

            case TOTAL_ACTIVE_LATENCY:
                if (value == null) {
                    unsetTotalActiveLatency();
                }
                else {
                    // This case needs a ByteBuffer, while getFieldValue returns a byte[] for the
                    // same field, so a value taken from there must be wrapped with ByteBuffer.wrap
                    // before being passed back in.
                    setTotalActiveLatency((ByteBuffer) value);
                }
                break;

            case SPAN_TYPE:
                if (value == null) {
                    unsetSpanType();
                }
                else {
                    setSpanType((SpanType) value);
                }
                break;

            case TOTAL_LATENCY_LIST:
                if (value == null) {
                    unsetTotalLatencyList();
                }
                else {
                    setTotalLatencyList((List<Integer>) value);
                }
                break;

            case TOTAL_ERROR_INDICATOR_LIST:
                if (value == null) {
                    unsetTotalErrorIndicatorList();
                }
                else {
                    setTotalErrorIndicatorList((List<Boolean>) value);
                }
                break;

            case TOTAL_ERROR_LATENCY:
                if (value == null) {
                    unsetTotalErrorLatency();
                }
                else {
                    setTotalErrorLatency((List<Integer>) value);
                }
                break;

            case NAMESPACE_NAME:
                if (value == null) {
                    unsetNamespaceName();
                }
                else {
                    setNamespaceName((String) value);
                }
                break;

            case SRC_TIER_NAME:
                if (value == null) {
                    unsetSrcTierName();
                }
                else {
                    setSrcTierName((String) value);
                }
                break;

            case DEST_TIER_NAME:
                if (value == null) {
                    unsetDestTierName();
                }
                else {
                    setDestTierName((String) value);
                }
                break;
            // Every constant has a case above, so this branch is reached by no value of _Fields.
            default:
                break;
        }
    }

    @Override
    public Object getFieldValue(_Fields field) {
        // Generic getter keyed by _Fields. It returns the stored reference for lists and strings,
        // so callers see live data.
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

            case THROUGHPUT:
                // Boxes the stored number without checking its presence bit, so an unset
                // throughput comes back as its stored value, 0 on a new object.
                return Integer.valueOf(getThroughput());

            case SELF_LATENCY:
                return getSelfLatency();

            case SELF_ACTIVE_LATENCY:
                return getSelfActiveLatency();

            case TOTAL_LATENCY:
                return getTotalLatency();

            case TOTAL_ACTIVE_LATENCY:
                // Goes through getTotalActiveLatency, so reading this field right-sizes the stored
                // buffer and yields a byte[] rather than a ByteBuffer.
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
            default:
                break;
        }
        // Reached only if a constant had no case above; with every constant covered it does not
        // happen.
        throw new IllegalStateException();
    }

    @Override
    public boolean isSet(_Fields field) {
        // A null field is rejected explicitly here, before the switch is reached.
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
            default:
                break;
        }
        throw new IllegalStateException();
    }

    @Override
    public boolean equals(Object that) {
        // Anything that is null or not a TKpiMessage_IIS is unequal; otherwise comparison is
        // delegated to the typed overload.
        if (that == null) {
            return false;
        }
        if (that instanceof TKpiMessage_IIS) {
            return this.equals((TKpiMessage_IIS) that);
        }
        return false;
    }

    /**
     * For each field in turn: both absent counts as a match, exactly one present means unequal,
     * and both present means the values are compared. The first mismatch returns false.
     */
    public boolean equals(TKpiMessage_IIS that) {
        if (that == null) {
            return false;
        }

        boolean this_present_sourceResouceId = true && this.isSetSourceResouceId();
        boolean that_present_sourceResouceId = true && that.isSetSourceResouceId();
        if (this_present_sourceResouceId || that_present_sourceResouceId) {
            if (!(this_present_sourceResouceId && that_present_sourceResouceId)) {
                return false;
            }
            if (!this.sourceResouceId.equals(that.sourceResouceId)) {
                return false;
            }
        }

        boolean this_present_destResouceId = true && this.isSetDestResouceId();
        boolean that_present_destResouceId = true && that.isSetDestResouceId();
        if (this_present_destResouceId || that_present_destResouceId) {
            if (!(this_present_destResouceId && that_present_destResouceId)) {
                return false;
            }
            if (!this.destResouceId.equals(that.destResouceId)) {
                return false;
            }
        }

        boolean this_present_transactionType = true && this.isSetTransactionType();
        boolean that_present_transactionType = true && that.isSetTransactionType();
        if (this_present_transactionType || that_present_transactionType) {
            if (!(this_present_transactionType && that_present_transactionType)) {
                return false;
            }
            if (!this.transactionType.equals(that.transactionType)) {
                return false;
            }
        }

        boolean this_present_appId = true && this.isSetAppId();
        boolean that_present_appId = true && that.isSetAppId();
        if (this_present_appId || that_present_appId) {
            if (!(this_present_appId && that_present_appId)) {
                return false;
            }
            if (!this.appId.equals(that.appId)) {
                return false;
            }
        }

        boolean this_present_selfErrorLatency = true && this.isSetSelfErrorLatency();
        boolean that_present_selfErrorLatency = true && that.isSetSelfErrorLatency();
        if (this_present_selfErrorLatency || that_present_selfErrorLatency) {
            if (!(this_present_selfErrorLatency && that_present_selfErrorLatency)) {
                return false;
            }
            if (!this.selfErrorLatency.equals(that.selfErrorLatency)) {
                return false;
            }
        }

        // Throughput is treated as present on both sides, so only the numbers are compared and the
        // presence bit is ignored; a new message and one given setThroughput(0) match on this
        // field.
        boolean this_present_throughput = true;
        boolean that_present_throughput = true;
        if (this_present_throughput || that_present_throughput) {
            if (!(this_present_throughput && that_present_throughput)) {
                return false;
            }
            if (this.throughput != that.throughput) {
                return false;
            }
        }

        boolean this_present_selfLatency = true && this.isSetSelfLatency();
        boolean that_present_selfLatency = true && that.isSetSelfLatency();
        if (this_present_selfLatency || that_present_selfLatency) {
            if (!(this_present_selfLatency && that_present_selfLatency)) {
                return false;
            }
            if (!this.selfLatency.equals(that.selfLatency)) {
                return false;
            }
        }

        boolean this_present_selfActiveLatency = true && this.isSetSelfActiveLatency();
        boolean that_present_selfActiveLatency = true && that.isSetSelfActiveLatency();
        if (this_present_selfActiveLatency || that_present_selfActiveLatency) {
            if (!(this_present_selfActiveLatency && that_present_selfActiveLatency)) {
                return false;
            }
            if (!this.selfActiveLatency.equals(that.selfActiveLatency)) {
                return false;
            }
        }

        boolean this_present_totalLatency = true && this.isSetTotalLatency();
        boolean that_present_totalLatency = true && that.isSetTotalLatency();
        if (this_present_totalLatency || that_present_totalLatency) {
            if (!(this_present_totalLatency && that_present_totalLatency)) {
                return false;
            }
            if (!this.totalLatency.equals(that.totalLatency)) {
                return false;
            }
        }

        boolean this_present_totalActiveLatency = true && this.isSetTotalActiveLatency();
        boolean that_present_totalActiveLatency = true && that.isSetTotalActiveLatency();
        if (this_present_totalActiveLatency || that_present_totalActiveLatency) {
            if (!(this_present_totalActiveLatency && that_present_totalActiveLatency)) {
                return false;
            }
            // ByteBuffer.equals compares only the bytes between position and limit, so two buffers
            // with different capacities but the same remaining bytes are equal.
            if (!this.totalActiveLatency.equals(that.totalActiveLatency)) {
                return false;
            }
        }

        boolean this_present_spanType = true && this.isSetSpanType();
        boolean that_present_spanType = true && that.isSetSpanType();
        if (this_present_spanType || that_present_spanType) {
            if (!(this_present_spanType && that_present_spanType)) {
                return false;
            }
            // Enum constants are singletons, so this amounts to an identity check.
            if (!this.spanType.equals(that.spanType)) {
                return false;
            }
        }

        boolean this_present_totalLatencyList = true && this.isSetTotalLatencyList();
        boolean that_present_totalLatencyList = true && that.isSetTotalLatencyList();
        if (this_present_totalLatencyList || that_present_totalLatencyList) {
            if (!(this_present_totalLatencyList && that_present_totalLatencyList)) {
                return false;
            }
            if (!this.totalLatencyList.equals(that.totalLatencyList)) {
                return false;
            }
        }

        boolean this_present_totalErrorIndicatorList = true && this.isSetTotalErrorIndicatorList();
        boolean that_present_totalErrorIndicatorList = true && that.isSetTotalErrorIndicatorList();
        if (this_present_totalErrorIndicatorList || that_present_totalErrorIndicatorList) {
            if (!(this_present_totalErrorIndicatorList && that_present_totalErrorIndicatorList)) {
                return false;
            }
            if (!this.totalErrorIndicatorList.equals(that.totalErrorIndicatorList)) {
                return false;
            }
        }

        boolean this_present_totalErrorLatency = true && this.isSetTotalErrorLatency();
        boolean that_present_totalErrorLatency = true && that.isSetTotalErrorLatency();
        if (this_present_totalErrorLatency || that_present_totalErrorLatency) {
            if (!(this_present_totalErrorLatency && that_present_totalErrorLatency)) {
                return false;
            }
            if (!this.totalErrorLatency.equals(that.totalErrorLatency)) {
                return false;
            }
        }

        boolean this_present_namespaceName = true && this.isSetNamespaceName();
        boolean that_present_namespaceName = true && that.isSetNamespaceName();
        if (this_present_namespaceName || that_present_namespaceName) {
            if (!(this_present_namespaceName && that_present_namespaceName)) {
                return false;
            }
            if (!this.namespaceName.equals(that.namespaceName)) {
                return false;
            }
        }

        boolean this_present_srcTierName = true && this.isSetSrcTierName();
        boolean that_present_srcTierName = true && that.isSetSrcTierName();
        if (this_present_srcTierName || that_present_srcTierName) {
            if (!(this_present_srcTierName && that_present_srcTierName)) {
                return false;
            }
            // Empty strings are present values here, so "" matches "" but does not match an unset
            // (null) tier name.
            if (!this.srcTierName.equals(that.srcTierName)) {
                return false;
            }
        }

        boolean this_present_destTierName = true && this.isSetDestTierName();
        boolean that_present_destTierName = true && that.isSetDestTierName();
        if (this_present_destTierName || that_present_destTierName) {
            if (!(this_present_destTierName && that_present_destTierName)) {
                return false;
            }
            if (!this.destTierName.equals(that.destTierName)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Builds a list holding, for each field, a presence flag followed by the value when
        // present, then hashes the list. This follows the same presence rules as equals, so equal
        // messages give equal hashes.
        List<Object> list = new ArrayList<Object>();

        boolean present_sourceResouceId = true && (isSetSourceResouceId());
        list.add(Boolean.valueOf(present_sourceResouceId));
        if (present_sourceResouceId) {
            list.add(sourceResouceId);
        }

        boolean present_destResouceId = true && (isSetDestResouceId());
        list.add(Boolean.valueOf(present_destResouceId));
        if (present_destResouceId) {
            list.add(destResouceId);
        }

        boolean present_transactionType = true && (isSetTransactionType());
        list.add(Boolean.valueOf(present_transactionType));
        if (present_transactionType) {
            list.add(transactionType);
        }

        boolean present_appId = true && (isSetAppId());
        list.add(Boolean.valueOf(present_appId));
        if (present_appId) {
            list.add(appId);
        }

        boolean present_selfErrorLatency = true && (isSetSelfErrorLatency());
        list.add(Boolean.valueOf(present_selfErrorLatency));
        if (present_selfErrorLatency) {
            list.add(selfErrorLatency);
        }

        // Throughput is always added, mirroring equals, which ignores its presence bit.
        boolean present_throughput = true;
        list.add(Boolean.valueOf(present_throughput));
        if (present_throughput) {
            list.add(throughput);
        }

        boolean present_selfLatency = true && (isSetSelfLatency());
        list.add(Boolean.valueOf(present_selfLatency));
        if (present_selfLatency) {
            list.add(selfLatency);
        }

        boolean present_selfActiveLatency = true && (isSetSelfActiveLatency());
        list.add(Boolean.valueOf(present_selfActiveLatency));
        if (present_selfActiveLatency) {
            list.add(selfActiveLatency);
        }

        boolean present_totalLatency = true && (isSetTotalLatency());
        list.add(Boolean.valueOf(present_totalLatency));
        if (present_totalLatency) {
            list.add(totalLatency);
        }

        boolean present_totalActiveLatency = true && (isSetTotalActiveLatency());
        list.add(Boolean.valueOf(present_totalActiveLatency));
        if (present_totalActiveLatency) {
            // ByteBuffer.hashCode depends on the remaining bytes, so moving the buffer's position
            // changes the hash.
            list.add(totalActiveLatency);
        }

        boolean present_spanType = true && (isSetSpanType());
        list.add(Boolean.valueOf(present_spanType));
        if (present_spanType) {
            // Uses the enum's integer value rather than the enum object, whose identity hash could
            // change from one JVM run to the next; the hash therefore depends only on the value
            // sent on the wire.
            list.add(spanType.getValue());
        }

        boolean present_totalLatencyList = true && (isSetTotalLatencyList());
        list.add(Boolean.valueOf(present_totalLatencyList));
        if (present_totalLatencyList) {
            list.add(totalLatencyList);
        }

        boolean present_totalErrorIndicatorList = true && (isSetTotalErrorIndicatorList());
        list.add(Boolean.valueOf(present_totalErrorIndicatorList));
        if (present_totalErrorIndicatorList) {
            list.add(totalErrorIndicatorList);
        }

        boolean present_totalErrorLatency = true && (isSetTotalErrorLatency());
        list.add(Boolean.valueOf(present_totalErrorLatency));
        if (present_totalErrorLatency) {
            list.add(totalErrorLatency);
        }

        boolean present_namespaceName = true && (isSetNamespaceName());
        list.add(Boolean.valueOf(present_namespaceName));
        if (present_namespaceName) {
            list.add(namespaceName);
        }

        boolean present_srcTierName = true && (isSetSrcTierName());
        list.add(Boolean.valueOf(present_srcTierName));
        if (present_srcTierName) {
            list.add(srcTierName);
        }

        boolean present_destTierName = true && (isSetDestTierName());
        list.add(Boolean.valueOf(present_destTierName));
        if (present_destTierName) {
            list.add(destTierName);
        }

        return list.hashCode();
    }

    @Override
    public int compareTo(TKpiMessage_IIS other) {
        // Instances of different runtime classes are ordered by class name; a null other fails at
        // getClass with a NullPointerException.
        if (!getClass().equals(other.getClass())) {
            return getClass().getName().compareTo(other.getClass().getName());
        }

        int lastComparison = 0;

        // Presence is compared before values, and Boolean ordering puts false before true, so an
        // unset field sorts first; e.g. null sourceResouceId against "a" returns a negative
        // result.
        lastComparison = Boolean.valueOf(isSetSourceResouceId()).compareTo(Boolean.valueOf(other.isSetSourceResouceId()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetSourceResouceId()) {
            // Values are compared only when presence is equal on both sides, so reaching here
            // means both are set.
            lastComparison = TBaseHelper.compareTo(this.sourceResouceId, other.sourceResouceId);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetDestResouceId()).compareTo(Boolean.valueOf(other.isSetDestResouceId()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetDestResouceId()) {
            lastComparison = TBaseHelper.compareTo(this.destResouceId, other.destResouceId);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetTransactionType()).compareTo(Boolean.valueOf(other.isSetTransactionType()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetTransactionType()) {
            lastComparison = TBaseHelper.compareTo(this.transactionType, other.transactionType);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetAppId()).compareTo(Boolean.valueOf(other.isSetAppId()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetAppId()) {
            lastComparison = TBaseHelper.compareTo(this.appId, other.appId);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetSelfErrorLatency()).compareTo(Boolean.valueOf(other.isSetSelfErrorLatency()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetSelfErrorLatency()) {
            // TBaseHelper compares lists by size first and then element by element, so [9] sorts
            // before [1, 2] even though 9 is greater than 1.
            lastComparison = TBaseHelper.compareTo(this.selfErrorLatency, other.selfErrorLatency);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        // Unlike equals, this uses the presence bit, so an unset throughput sorts before a set one
        // with the same value.
        lastComparison = Boolean.valueOf(isSetThroughput()).compareTo(Boolean.valueOf(other.isSetThroughput()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetThroughput()) {
            lastComparison = TBaseHelper.compareTo(this.throughput, other.throughput);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetSelfLatency()).compareTo(Boolean.valueOf(other.isSetSelfLatency()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetSelfLatency()) {
            lastComparison = TBaseHelper.compareTo(this.selfLatency, other.selfLatency);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetSelfActiveLatency()).compareTo(Boolean.valueOf(other.isSetSelfActiveLatency()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetSelfActiveLatency()) {
            lastComparison = TBaseHelper.compareTo(this.selfActiveLatency, other.selfActiveLatency);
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
        lastComparison = Boolean.valueOf(isSetTotalActiveLatency()).compareTo(Boolean.valueOf(other.isSetTotalActiveLatency()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetTotalActiveLatency()) {
            lastComparison = TBaseHelper.compareTo(this.totalActiveLatency, other.totalActiveLatency);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetSpanType()).compareTo(Boolean.valueOf(other.isSetSpanType()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetSpanType()) {
            // Comparable on an enum follows declaration order in SpanType, not the integer values
            // sent on the wire.
            lastComparison = TBaseHelper.compareTo(this.spanType, other.spanType);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetTotalLatencyList()).compareTo(Boolean.valueOf(other.isSetTotalLatencyList()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetTotalLatencyList()) {
            lastComparison = TBaseHelper.compareTo(this.totalLatencyList, other.totalLatencyList);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetTotalErrorIndicatorList()).compareTo(Boolean.valueOf(other.isSetTotalErrorIndicatorList()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetTotalErrorIndicatorList()) {
            lastComparison = TBaseHelper.compareTo(this.totalErrorIndicatorList, other.totalErrorIndicatorList);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetTotalErrorLatency()).compareTo(Boolean.valueOf(other.isSetTotalErrorLatency()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetTotalErrorLatency()) {
            lastComparison = TBaseHelper.compareTo(this.totalErrorLatency, other.totalErrorLatency);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetNamespaceName()).compareTo(Boolean.valueOf(other.isSetNamespaceName()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetNamespaceName()) {
            lastComparison = TBaseHelper.compareTo(this.namespaceName, other.namespaceName);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetSrcTierName()).compareTo(Boolean.valueOf(other.isSetSrcTierName()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetSrcTierName()) {
            // Strings compare lexicographically, so "" sorts before any non-empty tier name.
            lastComparison = TBaseHelper.compareTo(this.srcTierName, other.srcTierName);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetDestTierName()).compareTo(Boolean.valueOf(other.isSetDestTierName()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetDestTierName()) {
            lastComparison = TBaseHelper.compareTo(this.destTierName, other.destTierName);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        // All seventeen fields matched in both presence and value.
        return 0;
    }

    @Override
    public _Fields fieldForId(int fieldId) {
        // Delegates to the id switch, so unknown ids give null rather than an exception.
        return _Fields.findByThriftId(fieldId);
    }

    @Override
    public void read(TProtocol iprot) throws TException {
        // The protocol's scheme class picks the standard or tuple reader; the scheme then fills
        // this object in place.
        schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
    }

    @Override
    public void write(TProtocol oprot) throws TException {
        // The same lookup chooses the writer, so one object can be written in either encoding.
        schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
    }

    @Override
    public String toString() {
        // Prints every non-optional field as name:value, including null ones as "null", while the
        // tier names appear only when set; with their "" defaults they print as "srcTierName:"
        // with nothing after the colon.
        StringBuilder sb = new StringBuilder("TKpiMessage_IIS(");
        boolean first = true;

        sb.append("sourceResouceId:");
        if (this.sourceResouceId == null) {
            sb.append("null");
        }
        else {
            sb.append(this.sourceResouceId);
        }
        // first is cleared after each printed field, so the separator check that follows always
        // passes and ", " is appended before the next name.
        first = false;
        if (!first) {
            sb.append(", ");
        }
        sb.append("destResouceId:");
        if (this.destResouceId == null) {
            sb.append("null");
        }
        else {
            sb.append(this.destResouceId);
        }
        first = false;
        if (!first) {
            sb.append(", ");
        }
        sb.append("transactionType:");
        if (this.transactionType == null) {
            sb.append("null");
        }
        else {
            sb.append(this.transactionType);
        }
        first = false;
        if (!first) {
            sb.append(", ");
        }
        sb.append("appId:");
        if (this.appId == null) {
            sb.append("null");
        }
        else {
            sb.append(this.appId);
        }
        first = false;
        if (!first) {
            sb.append(", ");
        }
        sb.append("selfErrorLatency:");
        if (this.selfErrorLatency == null) {
            sb.append("null");
        }
        else {
            sb.append(this.selfErrorLatency);
        }
        first = false;
        if (!first) {
            sb.append(", ");
        }
        sb.append("throughput:");
        sb.append(this.throughput);
        first = false;
        if (!first) {
            sb.append(", ");
        }
        sb.append("selfLatency:");
        if (this.selfLatency == null) {
            sb.append("null");
        }
        else {
            sb.append(this.selfLatency);
        }
        first = false;
        if (!first) {
            sb.append(", ");
        }
        sb.append("selfActiveLatency:");
        if (this.selfActiveLatency == null) {
            sb.append("null");
        }
        else {
            sb.append(this.selfActiveLatency);
        }
        first = false;
        if (!first) {
            sb.append(", ");
        }
        sb.append("totalLatency:");
        if (this.totalLatency == null) {
            sb.append("null");
        }
        else {
            sb.append(this.totalLatency);
        }
        first = false;
        if (!first) {
            sb.append(", ");
        }
        sb.append("totalActiveLatency:");
        if (this.totalActiveLatency == null) {
            sb.append("null");
        }
        else {
            // Binary content is rendered by TBaseHelper as hex bytes rather than as text.
            TBaseHelper.toString(this.totalActiveLatency, sb);
        }
        first = false;
        if (!first) {
            sb.append(", ");
        }
        sb.append("spanType:");
        if (this.spanType == null) {
            sb.append("null");
        }
        else {
            sb.append(this.spanType);
        }
        first = false;
        if (!first) {
            sb.append(", ");
        }
        sb.append("totalLatencyList:");
        if (this.totalLatencyList == null) {
            sb.append("null");
        }
        else {
            sb.append(this.totalLatencyList);
        }
        first = false;
        if (!first) {
            sb.append(", ");
        }
        sb.append("totalErrorIndicatorList:");
        if (this.totalErrorIndicatorList == null) {
            sb.append("null");
        }
        else {
            sb.append(this.totalErrorIndicatorList);
        }
        first = false;
        if (!first) {
            sb.append(", ");
        }
        sb.append("totalErrorLatency:");
        if (this.totalErrorLatency == null) {
            sb.append("null");
        }
        else {
            sb.append(this.totalErrorLatency);
        }
        first = false;
        if (!first) {
            sb.append(", ");
        }
        sb.append("namespaceName:");
        if (this.namespaceName == null) {
            sb.append("null");
        }
        else {
            sb.append(this.namespaceName);
        }
        first = false;
        // Optional fields are skipped entirely when null, so a message with unset tier names ends
        // right after namespaceName.
        if (isSetSrcTierName()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("srcTierName:");
            if (this.srcTierName == null) {
                sb.append("null");
            }
            else {
                sb.append(this.srcTierName);
            }
            first = false;
        }
        if (isSetDestTierName()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("destTierName:");
            if (this.destTierName == null) {
                sb.append("null");
            }
            else {
                sb.append(this.destTierName);
            }
            first = false;
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * No field is REQUIRED, so there is nothing to check; it still runs at the end of every
     * standard read and the start of every standard write.
     */
    public void validate() throws TException {
    }

    /**
     * Java serialization is routed through the compact protocol, so the byte stream holds the
     * Thrift encoding rather than Java field data; a TException is rethrown wrapped in an
     * IOException.
     */
    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        try {
            write(new TCompactProtocol(new TIOStreamTransport(out)));
        }
        catch (TException te) {
            throw new java.io.IOException(te);
        }
    }

    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        try {
            // it doesn't seem like you should have to do this, but java serialization is wacky, and doesn't call the
            // default constructor.
            __isset_bitfield = 0;
            // Fields missing from the stream keep their JVM defaults, so a tier name that was not
            // written comes back null rather than "".
            read(new TCompactProtocol(new TIOStreamTransport(in)));
        }
        catch (TException te) {
            // Wrapping keeps the readObject signature, which may throw only IOException or
            // ClassNotFoundException.
            throw new java.io.IOException(te);
        }
    }

    /**
     * Each getScheme call builds a new scheme instance; the scheme keeps no state between calls.
     */
    private static class TKpiMessage_IISStandardSchemeFactory implements SchemeFactory {
        @Override
		public TKpiMessage_IISStandardScheme getScheme() {
            return new TKpiMessage_IISStandardScheme();
        }
    }

    /**
     * Reads tagged fields until a STOP marker, dispatching on each field's id and checking its
     * wire type before decoding.
     */
    private static class TKpiMessage_IISStandardScheme extends StandardScheme<TKpiMessage_IIS> {
        @Override
        public void read(org.apache.thrift.protocol.TProtocol iprot, TKpiMessage_IIS struct) throws TException {
            TField schemeField;
            // Fields may arrive in any order; the loop handles each as it comes.
            iprot.readStructBegin();
            while (true) {
                // Each field header carries an id and a type; a STOP type ends the loop.
                schemeField = iprot.readFieldBegin();
                if (schemeField.type == org.apache.thrift.protocol.TType.STOP) {
                    break;
                }
                // A known id with an unexpected type is skipped rather than decoded, leaving the
                // field's previous value in place.
                switch (schemeField.id) {
                    case 10: // SOURCE_RESOUCE_ID
                        if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
                            // For reference fields, this assignment is what marks the field as
                            // set; the setIsSet(true) call after it changes nothing.
                            struct.sourceResouceId = iprot.readString();
                            struct.setSourceResouceIdIsSet(true);
                        }
                        else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 20: // DEST_RESOUCE_ID
                        if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
                            struct.destResouceId = iprot.readString();
                            struct.setDestResouceIdIsSet(true);
                        }
                        else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 30: // TRANSACTION_TYPE
                        if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
                            struct.transactionType = iprot.readString();
                            struct.setTransactionTypeIsSet(true);
                        }
                        else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 40: // APP_ID
                        if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
                            struct.appId = iprot.readString();
                            struct.setAppIdIsSet(true);
                        }
                        else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 50: // SELF_ERROR_LATENCY
                        if (schemeField.type == org.apache.thrift.protocol.TType.LIST) {
                            {
                                // The list header supplies the element count, used to presize the
                                // ArrayList; the element type in the header is not compared with
                                // I32.
                                TList _list16 = iprot.readListBegin();
                                struct.selfErrorLatency = new ArrayList<Integer>(_list16.size);
                                int _elem17;
                                // Reads exactly size integers, so a header of 3 consumes three
                                // readI32 calls and yields a list of three elements.
                                for (int _i18 = 0; _i18 < _list16.size; ++_i18) {
                                    _elem17 = iprot.readI32();
                                    struct.selfErrorLatency.add(_elem17);
                                }
                                iprot.readListEnd();
                            }
                            struct.setSelfErrorLatencyIsSet(true);
                        }
                        else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 60: // THROUGHPUT
                        if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
                            // Assigning the primitive and setting its bit both happen, so a
                            // decoded 0 still counts as set.
                            struct.throughput = iprot.readI32();
                            struct.setThroughputIsSet(true);
                        }
                        else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 70: // SELF_LATENCY
                        if (schemeField.type == org.apache.thrift.protocol.TType.LIST) {
                            {
                                TList _list19 = iprot.readListBegin();
                                struct.selfLatency = new ArrayList<Integer>(_list19.size);
                                int _elem20;
                                for (int _i21 = 0; _i21 < _list19.size; ++_i21) {
                                    _elem20 = iprot.readI32();
                                    struct.selfLatency.add(_elem20);
                                }
                                iprot.readListEnd();
                            }
                            struct.setSelfLatencyIsSet(true);
                        }
                        else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 71: // SELF_ACTIVE_LATENCY
                        if (schemeField.type == org.apache.thrift.protocol.TType.LIST) {
                            {
                                TList _list22 = iprot.readListBegin();
                                struct.selfActiveLatency = new ArrayList<Integer>(_list22.size);
                                int _elem23;
                                for (int _i24 = 0; _i24 < _list22.size; ++_i24) {
                                    _elem23 = iprot.readI32();
                                    struct.selfActiveLatency.add(_elem23);
                                }
                                iprot.readListEnd();
                            }
                            struct.setSelfActiveLatencyIsSet(true);
                        }
                        else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 80: // TOTAL_LATENCY
                        if (schemeField.type == org.apache.thrift.protocol.TType.LIST) {
                            {
                                TList _list25 = iprot.readListBegin();
                                struct.totalLatency = new ArrayList<Integer>(_list25.size);
                                int _elem26;
                                for (int _i27 = 0; _i27 < _list25.size; ++_i27) {
                                    _elem26 = iprot.readI32();
                                    struct.totalLatency.add(_elem26);
                                }
                                iprot.readListEnd();
                            }
                            struct.setTotalLatencyIsSet(true);
                        }
                        else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 81: // TOTAL_ACTIVE_LATENCY
                        if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
                            // readBinary returns a ByteBuffer, which is stored directly without
                            // the copy the setters make.
                            struct.totalActiveLatency = iprot.readBinary();
                            struct.setTotalActiveLatencyIsSet(true);
                        }
                        else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 90: // SPAN_TYPE
                        if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
                            // The integer is mapped back to a constant through
                            // SpanType.findByValue.
                            struct.spanType = SpanType.findByValue(iprot.readI32());
                            struct.setSpanTypeIsSet(true);
                        }
                        else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 110: // TOTAL_LATENCY_LIST
                        if (schemeField.type == org.apache.thrift.protocol.TType.LIST) {
                            {
                                TList _list28 = iprot.readListBegin();
                                struct.totalLatencyList = new ArrayList<Integer>(_list28.size);
                                int _elem29;
                                for (int _i30 = 0; _i30 < _list28.size; ++_i30) {
                                    _elem29 = iprot.readI32();
                                    struct.totalLatencyList.add(_elem29);
                                }
                                iprot.readListEnd();
                            }
                            struct.setTotalLatencyListIsSet(true);
                        }
                        else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 120: // TOTAL_ERROR_INDICATOR_LIST
                        if (schemeField.type == org.apache.thrift.protocol.TType.LIST) {
                            {
                                TList _list31 = iprot.readListBegin();
                                // Booleans are read with readBool to match the BOOL element type
                                // written by the standard write.
                                struct.totalErrorIndicatorList = new ArrayList<Boolean>(_list31.size);
                                boolean _elem32;
                                for (int _i33 = 0; _i33 < _list31.size; ++_i33) {
                                    _elem32 = iprot.readBool();
                                    struct.totalErrorIndicatorList.add(_elem32);
                                }
                                iprot.readListEnd();
                            }
                            struct.setTotalErrorIndicatorListIsSet(true);
                        }
                        else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 121: // TOTAL_ERROR_LATENCY
                        if (schemeField.type == org.apache.thrift.protocol.TType.LIST) {
                            {
                                TList _list34 = iprot.readListBegin();
                                struct.totalErrorLatency = new ArrayList<Integer>(_list34.size);
                                int _elem35;
                                for (int _i36 = 0; _i36 < _list34.size; ++_i36) {
                                    _elem35 = iprot.readI32();
                                    struct.totalErrorLatency.add(_elem35);
                                }
                                iprot.readListEnd();
                            }
                            struct.setTotalErrorLatencyIsSet(true);
                        }
                        else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 130: // NAMESPACE_NAME
                        if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
                            struct.namespaceName = iprot.readString();
                            struct.setNamespaceNameIsSet(true);
                        }
                        else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 140: // SRC_TIER_NAME
                        if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
                            // A tier name present on the wire overwrites the default or previous
                            // value, including with an empty string.
                            struct.srcTierName = iprot.readString();
                            struct.setSrcTierNameIsSet(true);
                        }
                        else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 150: // DEST_TIER_NAME
                        if (schemeField.type == org.apache.thrift.protocol.TType.STRING) {
                            struct.destTierName = iprot.readString();
                            struct.setDestTierNameIsSet(true);
                        }
                        else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    default:
                        // Unknown ids are skipped whole, so data from a writer that knows extra
                        // fields still reads.
                        TProtocolUtil.skip(iprot, schemeField.type);
                }
                // Closes the field before the loop reads the next header.
                iprot.readFieldEnd();
            }
            // Ends the struct after STOP; fields never seen keep whatever they held before read
            // was called.
            iprot.readStructEnd();

            // Checking happens after all fields are in, although here it checks nothing.
            struct.validate();
        }

        @Override
        public void write(org.apache.thrift.protocol.TProtocol oprot, TKpiMessage_IIS struct) throws TException {
            // Validation runs before any bytes are written.
            struct.validate();

            oprot.writeStructBegin(STRUCT_DESC);
            // Null reference fields are omitted entirely, which is how the reader later sees them
            // as absent.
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
                {
                    // The header records I32 elements and the list size, then each element follows
                    // in list order.
                    oprot.writeListBegin(new TList(org.apache.thrift.protocol.TType.I32, struct.selfErrorLatency.size()));
                    for (int _iter37 : struct.selfErrorLatency) {
                        oprot.writeI32(_iter37);
                    }
                    oprot.writeListEnd();
                }
                oprot.writeFieldEnd();
            }
            // Throughput is written without checking its presence bit, so an unset throughput goes
            // out as its stored value and comes back set after a read.
            oprot.writeFieldBegin(THROUGHPUT_FIELD_DESC);
            oprot.writeI32(struct.throughput);
            oprot.writeFieldEnd();
            if (struct.selfLatency != null) {
                oprot.writeFieldBegin(SELF_LATENCY_FIELD_DESC);
                {
                    oprot.writeListBegin(new TList(org.apache.thrift.protocol.TType.I32, struct.selfLatency.size()));
                    for (int _iter38 : struct.selfLatency) {
                        oprot.writeI32(_iter38);
                    }
                    oprot.writeListEnd();
                }
                oprot.writeFieldEnd();
            }
            if (struct.selfActiveLatency != null) {
                oprot.writeFieldBegin(SELF_ACTIVE_LATENCY_FIELD_DESC);
                {
                    oprot.writeListBegin(new TList(org.apache.thrift.protocol.TType.I32, struct.selfActiveLatency.size()));
                    for (int _iter39 : struct.selfActiveLatency) {
                        oprot.writeI32(_iter39);
                    }
                    oprot.writeListEnd();
                }
                oprot.writeFieldEnd();
            }
            if (struct.totalLatency != null) {
                oprot.writeFieldBegin(TOTAL_LATENCY_FIELD_DESC);
                {
                    oprot.writeListBegin(new TList(org.apache.thrift.protocol.TType.I32, struct.totalLatency.size()));
                    for (int _iter40 : struct.totalLatency) {
                        oprot.writeI32(_iter40);
                    }
                    oprot.writeListEnd();
                }
                oprot.writeFieldEnd();
            }
            if (struct.totalActiveLatency != null) {
                oprot.writeFieldBegin(TOTAL_ACTIVE_LATENCY_FIELD_DESC);
                // Writes the bytes remaining in the stored buffer under the STRING field type
                // declared for id 81.
                oprot.writeBinary(struct.totalActiveLatency);
                oprot.writeFieldEnd();
            }
            if (struct.spanType != null) {
                oprot.writeFieldBegin(SPAN_TYPE_FIELD_DESC);
                // The enum is sent as its integer, which findByValue turns back into a constant on
                // read.
                oprot.writeI32(struct.spanType.getValue());
                oprot.writeFieldEnd();
            }
            if (struct.totalLatencyList != null) {
                oprot.writeFieldBegin(TOTAL_LATENCY_LIST_FIELD_DESC);
                {
                    oprot.writeListBegin(new TList(org.apache.thrift.protocol.TType.I32, struct.totalLatencyList.size()));
                    for (int _iter41 : struct.totalLatencyList) {
                        oprot.writeI32(_iter41);
                    }
                    oprot.writeListEnd();
                }
                oprot.writeFieldEnd();
            }
            if (struct.totalErrorIndicatorList != null) {
                oprot.writeFieldBegin(TOTAL_ERROR_INDICATOR_LIST_FIELD_DESC);
                {
                    // The header records BOOL elements so readers decode each one with readBool.
                    oprot.writeListBegin(new TList(org.apache.thrift.protocol.TType.BOOL, struct.totalErrorIndicatorList.size()));
                    for (boolean _iter42 : struct.totalErrorIndicatorList) {
                        oprot.writeBool(_iter42);
                    }
                    oprot.writeListEnd();
                }
                oprot.writeFieldEnd();
            }
            if (struct.totalErrorLatency != null) {
                oprot.writeFieldBegin(TOTAL_ERROR_LATENCY_FIELD_DESC);
                {
                    oprot.writeListBegin(new TList(org.apache.thrift.protocol.TType.I32, struct.totalErrorLatency.size()));
                    for (int _iter43 : struct.totalErrorLatency) {
                        oprot.writeI32(_iter43);
                    }
                    oprot.writeListEnd();
                }
                oprot.writeFieldEnd();
            }
            if (struct.namespaceName != null) {
                oprot.writeFieldBegin(NAMESPACE_NAME_FIELD_DESC);
                oprot.writeString(struct.namespaceName);
                oprot.writeFieldEnd();
            }
            if (struct.srcTierName != null) {
                // For these optional fields the null check above and isSet test the same
                // condition, so a non-null name, even "", is written.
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
            // The stop marker ends the field list; without it the read loop would keep asking for
            // field headers.
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    private static class TKpiMessage_IISTupleSchemeFactory implements SchemeFactory {
        @Override
		public TKpiMessage_IISTupleScheme getScheme() {
            return new TKpiMessage_IISTupleScheme();
        }
    }

    private static class TKpiMessage_IISTupleScheme extends TupleScheme<TKpiMessage_IIS> {

        @Override
        public void write(org.apache.thrift.protocol.TProtocol prot, TKpiMessage_IIS struct) throws TException {
            // The cast requires a TTupleProtocol; this scheme is chosen only when the protocol
            // reports TupleScheme.
            TTupleProtocol oprot = (TTupleProtocol) prot;
            // Bit i marks whether the i-th field in declaration order is present: bit 0 is
            // sourceResouceId, bit 5 throughput, bit 16 destTierName.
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
                // Here throughput is sent only when its bit is set, unlike the standard write,
                // which always sends it.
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
            // Exactly 17 bits, one per field; e.g. a message with only appId and throughput set
            // writes bits 3 and 5, then the appId string, then the throughput integer.
            oprot.writeBitSet(optionals, 17);
            // Values follow in the same order as the bits and carry no ids or type tags, so reader
            // and writer must agree on field order.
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
                {
                    // Lists are sent as a bare 32-bit size followed by the elements, with no
                    // element-type header.
                    oprot.writeI32(struct.selfErrorLatency.size());
                    for (int _iter44 : struct.selfErrorLatency) {
                        oprot.writeI32(_iter44);
                    }
                }
            }
            if (struct.isSetThroughput()) {
                oprot.writeI32(struct.throughput);
            }
            if (struct.isSetSelfLatency()) {
                {
                    oprot.writeI32(struct.selfLatency.size());
                    for (int _iter45 : struct.selfLatency) {
                        oprot.writeI32(_iter45);
                    }
                }
            }
            if (struct.isSetSelfActiveLatency()) {
                {
                    oprot.writeI32(struct.selfActiveLatency.size());
                    for (int _iter46 : struct.selfActiveLatency) {
                        oprot.writeI32(_iter46);
                    }
                }
            }
            if (struct.isSetTotalLatency()) {
                {
                    oprot.writeI32(struct.totalLatency.size());
                    for (int _iter47 : struct.totalLatency) {
                        oprot.writeI32(_iter47);
                    }
                }
            }
            if (struct.isSetTotalActiveLatency()) {
                // Binary content is written without a field header, relying on bit 9 to announce
                // it.
                oprot.writeBinary(struct.totalActiveLatency);
            }
            if (struct.isSetSpanType()) {
                // The enum goes out as its integer value.
                oprot.writeI32(struct.spanType.getValue());
            }
            if (struct.isSetTotalLatencyList()) {
                {
                    oprot.writeI32(struct.totalLatencyList.size());
                    for (int _iter48 : struct.totalLatencyList) {
                        oprot.writeI32(_iter48);
                    }
                }
            }
            if (struct.isSetTotalErrorIndicatorList()) {
                {
                    oprot.writeI32(struct.totalErrorIndicatorList.size());
                    // Booleans are written one by one after the size, matching readBool on the
                    // other side.
                    for (boolean _iter49 : struct.totalErrorIndicatorList) {
                        oprot.writeBool(_iter49);
                    }
                }
            }
            if (struct.isSetTotalErrorLatency()) {
                {
                    oprot.writeI32(struct.totalErrorLatency.size());
                    for (int _iter50 : struct.totalErrorLatency) {
                        oprot.writeI32(_iter50);
                    }
                }
            }
            if (struct.isSetNamespaceName()) {
                oprot.writeString(struct.namespaceName);
            }
            if (struct.isSetSrcTierName()) {
                // With the "" default this writes an empty string and bit 15 is set.
                oprot.writeString(struct.srcTierName);
            }
            if (struct.isSetDestTierName()) {
                oprot.writeString(struct.destTierName);
            }
        }

        @Override
        public void read(org.apache.thrift.protocol.TProtocol prot, TKpiMessage_IIS struct) throws TException {
            TTupleProtocol iprot = (TTupleProtocol) prot;
            // Must read the same 17 bits the writer sent; the values that follow are decoded in
            // bit order.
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
                {
                    // The size is read from the stream and wrapped in a TList only to hold it; the
                    // element type here is fixed by this code, not read.
                    TList _list51 = new TList(org.apache.thrift.protocol.TType.I32, iprot.readI32());
                    struct.selfErrorLatency = new ArrayList<Integer>(_list51.size);
                    int _elem52;
                    for (int _i53 = 0; _i53 < _list51.size; ++_i53) {
                        _elem52 = iprot.readI32();
                        struct.selfErrorLatency.add(_elem52);
                    }
                }
                struct.setSelfErrorLatencyIsSet(true);
            }
            if (incoming.get(5)) {
                // A set bit 5 means an integer follows; the presence bit is set to match.
                struct.throughput = iprot.readI32();
                struct.setThroughputIsSet(true);
            }
            if (incoming.get(6)) {
                {
                    TList _list54 = new TList(org.apache.thrift.protocol.TType.I32, iprot.readI32());
                    struct.selfLatency = new ArrayList<Integer>(_list54.size);
                    int _elem55;
                    for (int _i56 = 0; _i56 < _list54.size; ++_i56) {
                        _elem55 = iprot.readI32();
                        struct.selfLatency.add(_elem55);
                    }
                }
                struct.setSelfLatencyIsSet(true);
            }
            if (incoming.get(7)) {
                {
                    TList _list57 = new TList(org.apache.thrift.protocol.TType.I32, iprot.readI32());
                    struct.selfActiveLatency = new ArrayList<Integer>(_list57.size);
                    int _elem58;
                    for (int _i59 = 0; _i59 < _list57.size; ++_i59) {
                        _elem58 = iprot.readI32();
                        struct.selfActiveLatency.add(_elem58);
                    }
                }
                struct.setSelfActiveLatencyIsSet(true);
            }
            if (incoming.get(8)) {
                {
                    TList _list60 = new TList(org.apache.thrift.protocol.TType.I32, iprot.readI32());
                    struct.totalLatency = new ArrayList<Integer>(_list60.size);
                    int _elem61;
                    for (int _i62 = 0; _i62 < _list60.size; ++_i62) {
                        _elem61 = iprot.readI32();
                        struct.totalLatency.add(_elem61);
                    }
                }
                struct.setTotalLatencyIsSet(true);
            }
            if (incoming.get(9)) {
                // Bit 9 announces a binary value, read directly into the field.
                struct.totalActiveLatency = iprot.readBinary();
                struct.setTotalActiveLatencyIsSet(true);
            }
            if (incoming.get(10)) {
                // The integer is mapped back through SpanType.findByValue, as in the standard
                // read.
                struct.spanType = SpanType.findByValue(iprot.readI32());
                struct.setSpanTypeIsSet(true);
            }
            if (incoming.get(11)) {
                {
                    TList _list63 = new TList(org.apache.thrift.protocol.TType.I32, iprot.readI32());
                    struct.totalLatencyList = new ArrayList<Integer>(_list63.size);
                    int _elem64;
                    for (int _i65 = 0; _i65 < _list63.size; ++_i65) {
                        _elem64 = iprot.readI32();
                        struct.totalLatencyList.add(_elem64);
                    }
                }
                struct.setTotalLatencyListIsSet(true);
            }
            if (incoming.get(12)) {
                {
                    // The size comes from the stream, and BOOL is fixed here to match the writer.
                    TList _list66 = new TList(org.apache.thrift.protocol.TType.BOOL, iprot.readI32());
                    struct.totalErrorIndicatorList = new ArrayList<Boolean>(_list66.size);
                    boolean _elem67;
                    for (int _i68 = 0; _i68 < _list66.size; ++_i68) {
                        _elem67 = iprot.readBool();
                        struct.totalErrorIndicatorList.add(_elem67);
                    }
                }
                struct.setTotalErrorIndicatorListIsSet(true);
            }
            if (incoming.get(13)) {
                {
                    TList _list69 = new TList(org.apache.thrift.protocol.TType.I32, iprot.readI32());
                    struct.totalErrorLatency = new ArrayList<Integer>(_list69.size);
                    int _elem70;
                    for (int _i71 = 0; _i71 < _list69.size; ++_i71) {
                        _elem70 = iprot.readI32();
                        struct.totalErrorLatency.add(_elem70);
                    }
                }
                struct.setTotalErrorLatencyIsSet(true);
            }
            if (incoming.get(14)) {
                // Bit 14 announces the namespace name string.
                struct.namespaceName = iprot.readString();
                struct.setNamespaceNameIsSet(true);
            }
            if (incoming.get(15)) {
                // Only a set bit overwrites the tier name; with bit 15 clear the field keeps its
                // previous value, "" on a newly built object.
                struct.srcTierName = iprot.readString();
                struct.setSrcTierNameIsSet(true);
            }
            if (incoming.get(16)) {
                // Fields whose bits are clear are left untouched, so reading into a reused object
                // keeps their old values.
                struct.destTierName = iprot.readString();
                struct.setDestTierNameIsSet(true);
            }
        }
    }

}
