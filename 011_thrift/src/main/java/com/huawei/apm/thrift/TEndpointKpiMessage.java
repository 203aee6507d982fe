/*
 * Holds one record of five string fields, an int count, two integer lists, a boolean list and a
 * string-to-string map, and converts it to and from Thrift protocols. Values come in through the
 * constructors, the per-field setters, the addTo/putTo helpers or the generic setFieldValue. They
 * go out through write, which looks up the standard encoder (tagged fields) or the tuple encoder
 * (presence bit mask followed by bare values) in a static table keyed by the protocol's scheme
 * class. A reference field counts as present when it is non-null, while the primitive throughput
 * uses bit 0 of __isset_bitfield. Copying, equality, ordering and both encoders all rely on these
 * presence checks, and Java serialization is routed through the compact protocol.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.ListMetaData;
import org.apache.thrift.meta_data.MapMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMap;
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
 * Implements TBase so any Thrift TProtocol can read and write it, Comparable to give a
 * field-by-field ordering, and Serializable through the private writeObject/readObject hooks
 * further down.
 */
@SuppressWarnings({ "unused", "unchecked" })
public class TEndpointKpiMessage
        implements TBase<TEndpointKpiMessage, TEndpointKpiMessage._Fields>, Serializable, Cloneable,
        Comparable<TEndpointKpiMessage> {
    // Struct descriptor passed to writeStructBegin at the start of every standard-scheme write.
    private static final TStruct STRUCT_DESC = new TStruct("TEndpointKpiMessage");

    // Each descriptor carries the field name, its wire type and its field id. Type 11 is
    // TType.STRING, 8 is TType.I32, 15 is TType.LIST and 13 is TType.MAP. The ids (10, 15, 20, 30,
    // 40, 100, 110, 120, 130, 200) are written by the standard scheme and matched by its read
    // switch, so they must stay equal to the ids in _Fields and in those case labels. If an id
    // changes, a peer using the old id no longer recognises the field.
    private static final TField TRANSACTION_TYPE_FIELD_DESC = new TField("transactionType", (byte) 11, (short) 10);
    private static final TField DEST_APP_ID_FIELD_DESC = new TField("destAppId", (byte) 11, (short) 15);
    private static final TField DEST_RESOURCE_ID_FIELD_DESC = new TField("destResourceId", (byte) 11, (short) 20);
    private static final TField DEST_TIER_NAME_FIELD_DESC = new TField("destTierName", (byte) 11, (short) 30);
    private static final TField ORIGINAL_DESTINATION_FIELD_DESC = new TField("originalDestination", (byte) 11,
            (short) 40);
    private static final TField THROUGHPUT_FIELD_DESC = new TField("throughput", (byte) 8, (short) 100);
    private static final TField TOTAL_LATENCY_LIST_FIELD_DESC = new TField("totalLatencyList", (byte) 15,
            (short) 110);
    private static final TField TOTAL_ERROR_INDICATOR_LIST_FIELD_DESC = new TField("totalErrorIndicatorList",
            (byte) 15, (short) 120);
    private static final TField TOTAL_ACTIVE_LATENCY_LIST_FIELD_DESC = new TField("totalActiveLatencyList",
            (byte) 15, (short) 130);
    private static final TField SEGMENTS_FIELD_DESC = new TField("segments", (byte) 13, (short) 200);

    // Shared by every instance and filled exactly once in the static block below. read and write
    // look up the encoder here by the class returned from the protocol's getScheme().
    private static final java.util.Map<java.lang.Class<? extends IScheme>, SchemeFactory> schemes = new java.util.HashMap<java.lang.Class<? extends IScheme>, SchemeFactory>();

    // For every reference field in this class, null means "not set": the isSet* checks, both
    // encoders, equals, hashCode and compareTo all test for null.
    private String transactionType;
    private String destAppId;
    private String destResourceId;
    private String destTierName;
    private String originalDestination;
    // A primitive cannot be null, so whether throughput is present is recorded separately in bit
    // __THROUGHPUT_ISSET_ID of __isset_bitfield. A value of 0 by itself says nothing about
    // presence.
    private int throughput;
    // The lists and the map are stored by reference. Their getters return the same object, so
    // changes a caller makes through a getter appear in this record and in what it later writes.
    private List<Integer> totalLatencyList;
    private List<Boolean> totalErrorIndicatorList;
    private List<Integer> totalActiveLatencyList;
    private Map<String, String> segments;

    /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
    public enum _Fields implements TFieldIdEnum {
        /**
         * Declaration order here fixes the order of metaDataMap (an EnumMap) and matches the bit
         * positions 0 to 9 that the tuple scheme uses. Each constant pairs a Thrift id with the
         * field's name.
         */
        TRANSACTION_TYPE((short) 10, "transactionType"), DEST_APP_ID((short) 15, "destAppId"), DEST_RESOURCE_ID(
                (short) 20, "destResourceId"), DEST_TIER_NAME((short) 30, "destTierName"), ORIGINAL_DESTINATION(
                        (short) 40, "originalDestination"), THROUGHPUT((short) 100, "throughput"), TOTAL_LATENCY_LIST(
                        (short) 110, "totalLatencyList"), TOTAL_ERROR_INDICATOR_LIST((short) 120,
                        "totalErrorIndicatorList"), TOTAL_ACTIVE_LATENCY_LIST((short) 130,
                        "totalActiveLatencyList"), SEGMENTS((short) 200, "segments");

        /**
         * Filled once from all constants in the static block below. findByName is therefore an
         * exact, case-sensitive lookup, and an unknown name returns null.
         */
        private static final java.util.Map<java.lang.String, _Fields> byName =
                new java.util.HashMap<java.lang.String, _Fields>();

        static {
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
                byName.put(field.getFieldName(), field);
            }
        }

        /** Find the _Fields constant that matches fieldId, or null if its not found. */
        public static _Fields findByThriftId(int fieldId) {
            // Used by fieldForId. Any id not listed, such as 0 or 11, falls to the default branch
            // and yields null rather than an exception.
            switch (fieldId) {
                case 10: // TRANSACTION_TYPE
                    return TRANSACTION_TYPE;
                case 15: // DEST_APP_ID
                    return DEST_APP_ID;
                case 20: // DEST_RESOURCE_ID
                    return DEST_RESOURCE_ID;
                case 30: // DEST_TIER_NAME
                    return DEST_TIER_NAME;
                case 40: // ORIGINAL_DESTINATION
                    return ORIGINAL_DESTINATION;
                case 100: // THROUGHPUT
                    return THROUGHPUT;
                case 110: // TOTAL_LATENCY_LIST
                    return TOTAL_LATENCY_LIST;
                case 120: // TOTAL_ERROR_INDICATOR_LIST
                    return TOTAL_ERROR_INDICATOR_LIST;
                case 130: // TOTAL_ACTIVE_LATENCY_LIST
                    return TOTAL_ACTIVE_LATENCY_LIST;
                case 200: // SEGMENTS
                    return SEGMENTS;
                default:
                    return null;
            }
        }

        /** Find the _Fields constant that matches fieldId, throwing an exception if it is not found. */
        public static _Fields findByThriftIdOrThrow(int fieldId) {
            // Turns the null result of findByThriftId into an IllegalArgumentException that names
            // the id, for callers that treat an unknown id as an error.
            _Fields fields = findByThriftId(fieldId);
            if (fields == null) {
                throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
            }
            return fields;
        }

        /** Find the _Fields constant that matches name, or null if its not found. */
        public static _Fields findByName(java.lang.String name) {
            return byName.get(name);
        }

        private final short _thriftId;
        private final java.lang.String _fieldName;

        _Fields(short thriftId, java.lang.String fieldName) {
            _thriftId = thriftId;
            _fieldName = fieldName;
        }

        public short getThriftFieldId() {
            return _thriftId;
        }

        public java.lang.String getFieldName() {
            return _fieldName;
        }
    }

    // isset id assignments
    private static final int __THROUGHPUT_ISSET_ID = 0;
    // Holds presence flags for primitive fields. Only bit 0 (throughput) is used, and the
    // reference fields never touch it. The copy constructor copies the whole byte, clear and
    // unsetThroughput clear the bit, and readObject zeroes the byte before decoding.
    private byte __isset_bitfield = 0;
    // Unmodifiable map from each field to its metadata. Requirement byte 3 is
    // TFieldRequirementType.DEFAULT for all ten fields, and the value types mirror the descriptors
    // above: strings, an I32, lists of I32 (8) or BOOL (2), and a STRING-to-STRING map.
    public static final java.util.Map<_Fields, FieldMetaData> metaDataMap;

    static {
        // Registers the two encoders that read and write choose between. This runs during class
        // initialisation, so both are in place before any instance exists.
        schemes.put(StandardScheme.class, new TEndpointKpiMessageStandardSchemeFactory());
        schemes.put(TupleScheme.class, new TEndpointKpiMessageTupleSchemeFactory());
        Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
        tmpMap.put(_Fields.TRANSACTION_TYPE,
                new FieldMetaData("transactionType", (byte) 3, new FieldValueMetaData((byte) 11)));
        tmpMap.put(_Fields.DEST_APP_ID, new FieldMetaData("destAppId", (byte) 3, new FieldValueMetaData((byte) 11)));
        tmpMap.put(_Fields.DEST_RESOURCE_ID,
                new FieldMetaData("destResourceId", (byte) 3, new FieldValueMetaData((byte) 11)));
        tmpMap.put(_Fields.DEST_TIER_NAME,
                new FieldMetaData("destTierName", (byte) 3, new FieldValueMetaData((byte) 11)));
        tmpMap.put(_Fields.ORIGINAL_DESTINATION,
                new FieldMetaData("originalDestination", (byte) 3, new FieldValueMetaData((byte) 11)));
        tmpMap.put(_Fields.THROUGHPUT, new FieldMetaData("throughput", (byte) 3, new FieldValueMetaData((byte) 8)));
        tmpMap.put(_Fields.TOTAL_LATENCY_LIST, new FieldMetaData("totalLatencyList", (byte) 3,
                new ListMetaData((byte) 15, new FieldValueMetaData((byte) 8))));
        tmpMap.put(_Fields.TOTAL_ERROR_INDICATOR_LIST, new FieldMetaData("totalErrorIndicatorList", (byte) 3,
                new ListMetaData((byte) 15, new FieldValueMetaData((byte) 2))));
        tmpMap.put(_Fields.TOTAL_ACTIVE_LATENCY_LIST, new FieldMetaData("totalActiveLatencyList", (byte) 3,
                new ListMetaData((byte) 15, new FieldValueMetaData((byte) 8))));
        tmpMap.put(_Fields.SEGMENTS,
                new FieldMetaData("segments", (byte) 3, new MapMetaData((byte) 13, new FieldValueMetaData((byte) 11),
                        new FieldValueMetaData((byte) 11))));
        metaDataMap = Collections.unmodifiableMap(tmpMap);
        // Publishes the metadata in Thrift's global registry, so
        // FieldMetaData.getStructMetaDataMap for this class returns the same unmodifiable map.
        FieldMetaData.addStructMetaDataMap(TEndpointKpiMessage.class, metaDataMap);
    }

    // Leaves every reference field null and throughput at 0 with its presence bit clear, so every
    // isSet* check returns false until something is assigned.
    public TEndpointKpiMessage() {}

    // Stores each argument as given, without copying. A null argument leaves that field unset.
    // throughput is marked present even when it is 0; for example, passing 0 still makes
    // isSetThroughput true and the tuple scheme writes it.
    public TEndpointKpiMessage(String transactionType, String destAppId, String destResourceId, String destTierName,
            String originalDestination, int throughput, List<Integer> totalLatencyList,
            List<Boolean> totalErrorIndicatorList, List<Integer> totalActiveLatencyList, Map<String, String> segments) {
        this();
        this.transactionType = transactionType;
        this.destAppId = destAppId;
        this.destResourceId = destResourceId;
        this.destTierName = destTierName;
        this.originalDestination = originalDestination;
        this.throughput = throughput;
        setThroughputIsSet(true);
        this.totalLatencyList = totalLatencyList;
        this.totalErrorIndicatorList = totalErrorIndicatorList;
        this.totalActiveLatencyList = totalActiveLatencyList;
        this.segments = segments;
    }

    /*
     * Performs a deep copy on <i>other</i>.
     */
    public TEndpointKpiMessage(TEndpointKpiMessage other) {
        // Copies the presence byte first so throughput's set/unset state carries over, then copies
        // throughput's value whether or not it is set. Strings are shared. The lists and the map
        // are rebuilt in new ArrayList/HashMap containers, so adding to or removing from one
        // record's collection does not change the other. A null argument fails with a
        // NullPointerException on this first access.
        __isset_bitfield = other.__isset_bitfield;
        if (other.isSetTransactionType()) {
            this.transactionType = other.transactionType;
        }
        if (other.isSetDestAppId()) {
            this.destAppId = other.destAppId;
        }
        if (other.isSetDestResourceId()) {
            this.destResourceId = other.destResourceId;
        }
        if (other.isSetDestTierName()) {
            this.destTierName = other.destTierName;
        }
        if (other.isSetOriginalDestination()) {
            this.originalDestination = other.originalDestination;
        }
        this.throughput = other.throughput;
        if (other.isSetTotalLatencyList()) {
            // For example, if other holds [5, 7], this gets its own [5, 7]; calling
            // addToTotalLatencyList(9) on the copy leaves other with two elements.
            List<Integer> __this__totalLatencyList = new ArrayList<Integer>(other.totalLatencyList);
            this.totalLatencyList = __this__totalLatencyList;
        }
        if (other.isSetTotalErrorIndicatorList()) {
            List<Boolean> __this__totalErrorIndicatorList = new ArrayList<Boolean>(other.totalErrorIndicatorList);
            this.totalErrorIndicatorList = __this__totalErrorIndicatorList;
        }
        if (other.isSetTotalActiveLatencyList()) {
            List<Integer> __this__totalActiveLatencyList = new ArrayList<Integer>(other.totalActiveLatencyList);
            this.totalActiveLatencyList = __this__totalActiveLatencyList;
        }
        if (other.isSetSegments()) {
            Map<String, String> __this__segments = new HashMap<String, String>(other.segments);
            this.segments = __this__segments;
        }
    }

    @Override
    public TEndpointKpiMessage deepCopy() {
        // Delegates to the copy constructor, so the result has its own list and map containers and
        // the same presence state.
        return new TEndpointKpiMessage(this);
    }

    // Returns the record to the state the no-argument constructor gives: all reference fields
    // null, and throughput 0 with its presence bit cleared.
    public void clear() {
        this.transactionType = null;
        this.destAppId = null;
        this.destResourceId = null;
        this.destTierName = null;
        this.originalDestination = null;
        setThroughputIsSet(false);
        this.throughput = 0;
        this.totalLatencyList = null;
        this.totalErrorIndicatorList = null;
        this.totalActiveLatencyList = null;
        this.segments = null;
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

    // For reference fields, presence is simply non-null, so passing true changes nothing and only
    // false has an effect (it nulls the field). The decoders call this with true right after
    // assigning a value; the assignment itself is what makes the field present.
    public void setTransactionTypeIsSet(boolean value) {
        if (!value) {
            this.transactionType = null;
        }
    }

    public String getDestAppId() {
        return this.destAppId;
    }

    public void setDestAppId(String destAppId) {
        this.destAppId = destAppId;
    }

    public void unsetDestAppId() {
        this.destAppId = null;
    }

    /** Returns true if field destAppId is set (has been assigned a value) and false otherwise */
    public boolean isSetDestAppId() {
        return this.destAppId != null;
    }

    public void setDestAppIdIsSet(boolean value) {
        if (!value) {
            this.destAppId = null;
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

    public String getDestTierName() {
        return this.destTierName;
    }

    public void setDestTierName(String destTierName) {
        this.destTierName = destTierName;
    }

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

    public String getOriginalDestination() {
        return this.originalDestination;
    }

    public void setOriginalDestination(String originalDestination) {
        this.originalDestination = originalDestination;
    }

    public void unsetOriginalDestination() {
        this.originalDestination = null;
    }

    /** Returns true if field originalDestination is set (has been assigned a value) and false otherwise */
    public boolean isSetOriginalDestination() {
        return this.originalDestination != null;
    }

    public void setOriginalDestinationIsSet(boolean value) {
        if (!value) {
            this.originalDestination = null;
        }
    }

    // Returns the stored value whether or not the field is set. That is 0 after construction or
    // clear, and the last assigned value after unsetThroughput.
    public int getThroughput() {
        return this.throughput;
    }

    // Setting the value always marks it present, so setThroughput(0) makes isSetThroughput return
    // true.
    public void setThroughput(int throughput) {
        this.throughput = throughput;
        setThroughputIsSet(true);
    }

    // Clears only the presence bit and keeps the old value. Afterwards the tuple scheme omits
    // throughput, the standard scheme still writes the kept value, and compareTo treats the field
    // as absent.
    public void unsetThroughput() {
        __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __THROUGHPUT_ISSET_ID);
    }

    /** Returns true if field throughput is set (has been assigned a value) and false otherwise */
    public boolean isSetThroughput() {
        return EncodingUtils.testBit(__isset_bitfield, __THROUGHPUT_ISSET_ID);
    }

    public void setThroughputIsSet(boolean value) {
        // Sets or clears bit 0 of the byte and leaves other bits alone. For example, starting from
        // 0, passing true gives 1 and passing false then gives 0 again.
        __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __THROUGHPUT_ISSET_ID, value);
    }

    // Returns 0 both when the list is unset and when it is empty, so use isSetTotalLatencyList to
    // tell those two cases apart.
    public int getTotalLatencyListSize() {
        return (this.totalLatencyList == null) ? 0 : this.totalLatencyList.size();
    }

    // Returns null rather than an empty iterator when the list is unset, so callers must check
    // before iterating.
    public Iterator<Integer> getTotalLatencyListIterator() {
        return (this.totalLatencyList == null) ? null : this.totalLatencyList.iterator();
    }

    // Creates the list on first use, which also makes the field count as set. For example, on a
    // fresh record, addToTotalLatencyList(12) leaves [12] and isSetTotalLatencyList returns true.
    public void addToTotalLatencyList(int elem) {
        if (this.totalLatencyList == null) {
            this.totalLatencyList = new ArrayList<Integer>();
        }
        this.totalLatencyList.add(elem);
    }

    // Returns the live list, not a copy.
    public List<Integer> getTotalLatencyList() {
        return this.totalLatencyList;
    }

    // Stores the given reference. Passing null unsets the field, the same as
    // unsetTotalLatencyList.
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

    // Same null-or-empty rule as getTotalLatencyListSize: 0 does not mean the field is unset.
    public int getTotalErrorIndicatorListSize() {
        return (this.totalErrorIndicatorList == null) ? 0 : this.totalErrorIndicatorList.size();
    }

    public Iterator<Boolean> getTotalErrorIndicatorListIterator() {
        return (this.totalErrorIndicatorList == null) ? null : this.totalErrorIndicatorList.iterator();
    }

    // Lazily creates the boolean list; each call appends one entry to the end.
    public void addToTotalErrorIndicatorList(boolean elem) {
        if (this.totalErrorIndicatorList == null) {
            this.totalErrorIndicatorList = new ArrayList<Boolean>();
        }
        this.totalErrorIndicatorList.add(elem);
    }

    public List<Boolean> getTotalErrorIndicatorList() {
        return this.totalErrorIndicatorList;
    }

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

    // Returns 0 for both unset and empty; presence must be checked with
    // isSetTotalActiveLatencyList.
    public int getTotalActiveLatencyListSize() {
        return (this.totalActiveLatencyList == null) ? 0 : this.totalActiveLatencyList.size();
    }

    public Iterator<Integer> getTotalActiveLatencyListIterator() {
        return (this.totalActiveLatencyList == null) ? null : this.totalActiveLatencyList.iterator();
    }

    // Creates the list on first use, so a single add is enough to make this field present in both
    // encodings.
    public void addToTotalActiveLatencyList(int elem) {
        if (this.totalActiveLatencyList == null) {
            this.totalActiveLatencyList = new ArrayList<Integer>();
        }
        this.totalActiveLatencyList.add(elem);
    }

    public List<Integer> getTotalActiveLatencyList() {
        return this.totalActiveLatencyList;
    }

    public void setTotalActiveLatencyList(List<Integer> totalActiveLatencyList) {
        this.totalActiveLatencyList = totalActiveLatencyList;
    }

    public void unsetTotalActiveLatencyList() {
        this.totalActiveLatencyList = null;
    }

    /** Returns true if field totalActiveLatencyList is set (has been assigned a value) and false otherwise */
    public boolean isSetTotalActiveLatencyList() {
        return this.totalActiveLatencyList != null;
    }

    public void setTotalActiveLatencyListIsSet(boolean value) {
        if (!value) {
            this.totalActiveLatencyList = null;
        }
    }

    // Counts entries in the map, and returns 0 when the map is unset.
    public int getSegmentsSize() {
        return (this.segments == null) ? 0 : this.segments.size();
    }

    // Creates a HashMap on first use. Putting a key that already exists replaces its value and
    // leaves the size unchanged, so putToSegments("a", "1") followed by putToSegments("a", "2")
    // leaves one entry mapping "a" to "2".
    public void putToSegments(String key, String val) {
        if (this.segments == null) {
            this.segments = new HashMap<String, String>();
        }
        this.segments.put(key, val);
    }

    public Map<String, String> getSegments() {
        return this.segments;
    }

    // Keeps the caller's map object itself. Its iteration order decides the order of entries when
    // the record is written.
    public void setSegments(Map<String, String> segments) {
        this.segments = segments;
    }

    public void unsetSegments() {
        this.segments = null;
    }

    /** Returns true if field segments is set (has been assigned a value) and false otherwise */
    public boolean isSetSegments() {
        return this.segments != null;
    }

    public void setSegmentsIsSet(boolean value) {
        if (!value) {
            this.segments = null;
        }
    }

    // Generic setter keyed by field. A null value routes to the matching unset method, and any
    // other value is cast to the field's type, so a wrong type throws ClassCastException. For
    // THROUGHPUT, an Integer is unboxed and marked present. The list and map casts are unchecked
    // and do not verify element types.
    @Override
    public void setFieldValue(_Fields field, java.lang.Object value) {
        switch (field) {
            case TRANSACTION_TYPE:
                if (value == null) {
                    unsetTransactionType();
                } else {
                    setTransactionType((java.lang.String) value);
                }
                break;

            case DEST_APP_ID:
                if (value == null) {
                    unsetDestAppId();
                } else {
                    setDestAppId((java.lang.String) value);
                }
                break;

            case DEST_RESOURCE_ID:
                if (value == null) {
                    unsetDestResourceId();
                } else {
                    setDestResourceId((java.lang.String) value);
                }
                break;

            case DEST_TIER_NAME:
                if (value == null) {
                    unsetDestTierName();
                } else {
                    setDestTierName((java.lang.String) value);
                }
                break;

            case ORIGINAL_DESTINATION:
                if (value == null) {
                    unsetOriginalDestination();
                } else {
                    setOriginalDestination((java.lang.String) value);
                }
                break;

            case THROUGHPUT:
                if (value == null) {
                    unsetThroughput();
                } else {
                    setThroughput((java.lang.Integer) value);
                }
                break;

            case TOTAL_LATENCY_LIST:
                if (value == null) {
                    unsetTotalLatencyList();
                } else {
                    setTotalLatencyList((java.util.List<Integer>) value);
                }
                break;

            case TOTAL_ERROR_INDICATOR_LIST:
                if (value == null) {
                    unsetTotalErrorIndicatorList();
                } else {
                    setTotalErrorIndicatorList((java.util.List<java.lang.Boolean>) value);
                }
                break;

            case TOTAL_ACTIVE_LATENCY_LIST:
                if (value == null) {
                    unsetTotalActiveLatencyList();
                } else {
                    setTotalActiveLatencyList((java.util.List<Integer>) value);
                }
                break;

            case SEGMENTS:
                if (value == null) {
                    unsetSegments();
                } else {
                    setSegments((java.util.Map<String, String>) value);
                }
                break;

        }
    }

    // Generic getter keyed by field. throughput comes back boxed, even when its presence bit is
    // clear. A null field makes the switch throw NullPointerException. The exception after the
    // switch is reached only if a constant had no case here.
    @Override
    public java.lang.Object getFieldValue(_Fields field) {
        switch (field) {
            case TRANSACTION_TYPE:
                return getTransactionType();

            case DEST_APP_ID:
                return getDestAppId();

            case DEST_RESOURCE_ID:
                return getDestResourceId();

            case DEST_TIER_NAME:
                return getDestTierName();

            case ORIGINAL_DESTINATION:
                return getOriginalDestination();

            case THROUGHPUT:
                return getThroughput();

            case TOTAL_LATENCY_LIST:
                return getTotalLatencyList();

            case TOTAL_ERROR_INDICATOR_LIST:
                return getTotalErrorIndicatorList();

            case TOTAL_ACTIVE_LATENCY_LIST:
                return getTotalActiveLatencyList();

            case SEGMENTS:
                return getSegments();

        }
        throw new java.lang.IllegalStateException();
    }

    /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
    @Override
    public boolean isSet(_Fields field) {
        // A null field is rejected up front. Otherwise each case defers to the same per-field
        // presence checks that the encoders use.
        if (field == null) {
            throw new java.lang.IllegalArgumentException();
        }

        switch (field) {
            case TRANSACTION_TYPE:
                return isSetTransactionType();
            case DEST_APP_ID:
                return isSetDestAppId();
            case DEST_RESOURCE_ID:
                return isSetDestResourceId();
            case DEST_TIER_NAME:
                return isSetDestTierName();
            case ORIGINAL_DESTINATION:
                return isSetOriginalDestination();
            case THROUGHPUT:
                return isSetThroughput();
            case TOTAL_LATENCY_LIST:
                return isSetTotalLatencyList();
            case TOTAL_ERROR_INDICATOR_LIST:
                return isSetTotalErrorIndicatorList();
            case TOTAL_ACTIVE_LATENCY_LIST:
                return isSetTotalActiveLatencyList();
            case SEGMENTS:
                return isSetSegments();
        }
        throw new java.lang.IllegalStateException();
    }

    // Accepts only instances of this class (or subclasses) and hands them to the typed overload;
    // any other object, or null, is unequal.
    @Override
    public boolean equals(java.lang.Object that) {
        if (that == null)
            return false;
        if (that instanceof TEndpointKpiMessage)
            return this.equals((TEndpointKpiMessage) that);
        return false;
    }

    // For each field in turn: if both sides are unset, move on; if only one is set, return false;
    // if both are set, compare the values. For throughput both presence flags are the constant
    // true, so only the int values are compared and the presence bit is not consulted; for
    // example, an unset 0 equals a set 0.
    public boolean equals(TEndpointKpiMessage that) {
        if (that == null)
            return false;

        boolean this_present_transactionType = true && this.isSetTransactionType();
        boolean that_present_transactionType = true && that.isSetTransactionType();
        if (this_present_transactionType || that_present_transactionType) {
            if (!(this_present_transactionType && that_present_transactionType))
                return false;
            if (!this.transactionType.equals(that.transactionType))
                return false;
        }

        boolean this_present_destAppId = true && this.isSetDestAppId();
        boolean that_present_destAppId = true && that.isSetDestAppId();
        if (this_present_destAppId || that_present_destAppId) {
            if (!(this_present_destAppId && that_present_destAppId))
                return false;
            if (!this.destAppId.equals(that.destAppId))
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

        boolean this_present_destTierName = true && this.isSetDestTierName();
        boolean that_present_destTierName = true && that.isSetDestTierName();
        if (this_present_destTierName || that_present_destTierName) {
            if (!(this_present_destTierName && that_present_destTierName))
                return false;
            if (!this.destTierName.equals(that.destTierName))
                return false;
        }

        boolean this_present_originalDestination = true && this.isSetOriginalDestination();
        boolean that_present_originalDestination = true && that.isSetOriginalDestination();
        if (this_present_originalDestination || that_present_originalDestination) {
            if (!(this_present_originalDestination && that_present_originalDestination))
                return false;
            if (!this.originalDestination.equals(that.originalDestination))
                return false;
        }

        boolean this_present_throughput = true;
        boolean that_present_throughput = true;
        if (this_present_throughput || that_present_throughput) {
            if (!(this_present_throughput && that_present_throughput))
                return false;
            if (this.throughput != that.throughput)
                return false;
        }

        boolean this_present_totalLatencyList = true && this.isSetTotalLatencyList();
        boolean that_present_totalLatencyList = true && that.isSetTotalLatencyList();
        if (this_present_totalLatencyList || that_present_totalLatencyList) {
            if (!(this_present_totalLatencyList && that_present_totalLatencyList))
                return false;
            // List.equals compares length, order and elements, so [1, 2] and [2, 1] are unequal.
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

        boolean this_present_totalActiveLatencyList = true && this.isSetTotalActiveLatencyList();
        boolean that_present_totalActiveLatencyList = true && that.isSetTotalActiveLatencyList();
        if (this_present_totalActiveLatencyList || that_present_totalActiveLatencyList) {
            if (!(this_present_totalActiveLatencyList && that_present_totalActiveLatencyList))
                return false;
            if (!this.totalActiveLatencyList.equals(that.totalActiveLatencyList))
                return false;
        }

        boolean this_present_segments = true && this.isSetSegments();
        boolean that_present_segments = true && that.isSetSegments();
        if (this_present_segments || that_present_segments) {
            if (!(this_present_segments && that_present_segments))
                return false;
            // Map.equals ignores entry order and compares key/value pairs.
            if (!this.segments.equals(that.segments))
                return false;
        }

        return true;
    }

    // Builds a list holding, for each field, its presence flag followed by its value when present,
    // then hashes that list. throughput's flag is always true, matching equals, so records that
    // equals treats as equal get the same hash.
    @Override
    public int hashCode() {
        List<Object> list = new ArrayList<Object>();

        boolean present_transactionType = true && (isSetTransactionType());
        list.add(present_transactionType);
        if (present_transactionType)
            list.add(transactionType);

        boolean present_destAppId = true && (isSetDestAppId());
        list.add(present_destAppId);
        if (present_destAppId)
            list.add(destAppId);

        boolean present_destResourceId = true && (isSetDestResourceId());
        list.add(present_destResourceId);
        if (present_destResourceId)
            list.add(destResourceId);

        boolean present_destTierName = true && (isSetDestTierName());
        list.add(present_destTierName);
        if (present_destTierName)
            list.add(destTierName);

        boolean present_originalDestination = true && (isSetOriginalDestination());
        list.add(present_originalDestination);
        if (present_originalDestination)
            list.add(originalDestination);

        boolean present_throughput = true;
        list.add(present_throughput);
        if (present_throughput)
            list.add(throughput);

        boolean present_totalLatencyList = true && (isSetTotalLatencyList());
        list.add(present_totalLatencyList);
        if (present_totalLatencyList)
            list.add(totalLatencyList);

        boolean present_totalErrorIndicatorList = true && (isSetTotalErrorIndicatorList());
        list.add(present_totalErrorIndicatorList);
        if (present_totalErrorIndicatorList)
            list.add(totalErrorIndicatorList);

        boolean present_totalActiveLatencyList = true && (isSetTotalActiveLatencyList());
        list.add(present_totalActiveLatencyList);
        if (present_totalActiveLatencyList)
            list.add(totalActiveLatencyList);

        boolean present_segments = true && (isSetSegments());
        list.add(present_segments);
        if (present_segments)
            list.add(segments);

        return list.hashCode();
    }

    // Records of different classes are ordered by class name. Otherwise each field is compared in
    // declaration order: first by presence, where unset sorts before set because Boolean false is
    // less than true, then by value when both are set. The first nonzero result wins. For example,
    // a record with transactionType null sorts before one with "a". A null argument throws
    // NullPointerException.
    @Override
    public int compareTo(TEndpointKpiMessage other) {
        if (!getClass().equals(other.getClass())) {
            return getClass().getName().compareTo(other.getClass().getName());
        }

        int lastComparison = 0;

        lastComparison = java.lang.Boolean.valueOf(isSetTransactionType())
                .compareTo(other.isSetTransactionType());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetTransactionType()) {
            lastComparison = TBaseHelper.compareTo(this.transactionType, other.transactionType);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = java.lang.Boolean.valueOf(isSetDestAppId()).compareTo(other.isSetDestAppId());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetDestAppId()) {
            lastComparison = TBaseHelper.compareTo(this.destAppId, other.destAppId);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = java.lang.Boolean.valueOf(isSetDestResourceId()).compareTo(other.isSetDestResourceId());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetDestResourceId()) {
            lastComparison = TBaseHelper.compareTo(this.destResourceId, other.destResourceId);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = java.lang.Boolean.valueOf(isSetDestTierName()).compareTo(other.isSetDestTierName());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetDestTierName()) {
            lastComparison = TBaseHelper.compareTo(this.destTierName, other.destTierName);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = java.lang.Boolean.valueOf(isSetOriginalDestination())
                .compareTo(other.isSetOriginalDestination());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetOriginalDestination()) {
            lastComparison = TBaseHelper.compareTo(this.originalDestination, other.originalDestination);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        // Unlike equals, ordering does use throughput's presence bit, so an unset record sorts
        // before a set one even if both hold 0.
        lastComparison = java.lang.Boolean.valueOf(isSetThroughput()).compareTo(other.isSetThroughput());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetThroughput()) {
            lastComparison = TBaseHelper.compareTo(this.throughput, other.throughput);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = java.lang.Boolean.valueOf(isSetTotalLatencyList()).compareTo(other.isSetTotalLatencyList());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetTotalLatencyList()) {
            // Ordering of the lists and the map is delegated to TBaseHelper's collection
            // comparisons.
            lastComparison = TBaseHelper.compareTo(this.totalLatencyList, other.totalLatencyList);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = java.lang.Boolean.valueOf(isSetTotalErrorIndicatorList())
                .compareTo(other.isSetTotalErrorIndicatorList());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetTotalErrorIndicatorList()) {
            lastComparison = TBaseHelper.compareTo(this.totalErrorIndicatorList, other.totalErrorIndicatorList);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = java.lang.Boolean.valueOf(isSetTotalActiveLatencyList())
                .compareTo(other.isSetTotalActiveLatencyList());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetTotalActiveLatencyList()) {
            lastComparison = TBaseHelper.compareTo(this.totalActiveLatencyList, other.totalActiveLatencyList);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = java.lang.Boolean.valueOf(isSetSegments()).compareTo(other.isSetSegments());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetSegments()) {
            lastComparison = TBaseHelper.compareTo(this.segments, other.segments);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        return 0;
    }

    // Lets generic Thrift code turn a numeric field id into a _Fields constant; an unknown id
    // gives null.
    @Override
    public _Fields fieldForId(int fieldId) {
        return _Fields.findByThriftId(fieldId);
    }

    // Picks the decoder for the protocol's scheme class and fills this record. A protocol whose
    // scheme class is neither registered class finds no entry, and the call fails with a
    // NullPointerException.
    @Override
    public void read(TProtocol iprot) throws TException {
        schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
    }

    // Uses the same scheme lookup as read, so a given protocol always gets the matching encoder
    // and decoder.
    @Override
    public void write(TProtocol oprot) throws TException {
        schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
    }

    // Prints all ten fields in declaration order, with unset reference fields shown as "null" and
    // throughput shown as its raw value. Because first becomes false after each field, ", "
    // separates every pair. A fresh record prints as TEndpointKpiMessage(transactionType:null,
    // destAppId:null, ..., throughput:0, ..., segments:null).
    @Override
    public java.lang.String toString() {
        StringBuilder sb = new StringBuilder("TEndpointKpiMessage(");
        boolean first = true;

        sb.append("transactionType:");
        if (this.transactionType == null) {
            sb.append("null");
        } else {
            sb.append(this.transactionType);
        }
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("destAppId:");
        if (this.destAppId == null) {
            sb.append("null");
        } else {
            sb.append(this.destAppId);
        }
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("destResourceId:");
        if (this.destResourceId == null) {
            sb.append("null");
        } else {
            sb.append(this.destResourceId);
        }
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("destTierName:");
        if (this.destTierName == null) {
            sb.append("null");
        } else {
            sb.append(this.destTierName);
        }
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("originalDestination:");
        if (this.originalDestination == null) {
            sb.append("null");
        } else {
            sb.append(this.originalDestination);
        }
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("throughput:");
        sb.append(this.throughput);
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("totalLatencyList:");
        if (this.totalLatencyList == null) {
            sb.append("null");
        } else {
            sb.append(this.totalLatencyList);
        }
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("totalErrorIndicatorList:");
        if (this.totalErrorIndicatorList == null) {
            sb.append("null");
        } else {
            sb.append(this.totalErrorIndicatorList);
        }
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("totalActiveLatencyList:");
        if (this.totalActiveLatencyList == null) {
            sb.append("null");
        } else {
            sb.append(this.totalActiveLatencyList);
        }
        first = false;
        if (!first)
            sb.append(", ");
        sb.append("segments:");
        if (this.segments == null) {
            sb.append("null");
        } else {
            sb.append(this.segments);
        }
        first = false;
        sb.append(")");
        return sb.toString();
    }

    // Every field has default requirement, so there is nothing to check. It is still called after
    // a standard-scheme read and before a standard-scheme write.
    public void validate() throws TException {}

    // Java serialization hook: encodes the record with TCompactProtocol directly onto the object
    // stream. A TException is wrapped in IOException so it surfaces as a serialization failure.
    private void writeObject(ObjectOutputStream out) throws IOException {
        try {
            write(new TCompactProtocol(new TIOStreamTransport(out)));
        } catch (TException te) {
            throw new IOException(te);
        }
    }

    // Must decode with the same protocol that writeObject used, TCompactProtocol. Protocol errors
    // are rethrown as IOException, matching writeObject.
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            // Java deserialization does not run the default constructor, so reset the isset bits here.
            __isset_bitfield = 0;
            read(new TCompactProtocol(new TIOStreamTransport(in)));
        } catch (TException te) {
            throw new IOException(te);
        }
    }

    // Hands out a new stateless encoder on each request; the scheme table keeps this factory, not
    // the encoder.
    private static class TEndpointKpiMessageStandardSchemeFactory implements SchemeFactory {
        @Override
        public TEndpointKpiMessageStandardScheme getScheme() {
            return new TEndpointKpiMessageStandardScheme();
        }
    }

    private static class TEndpointKpiMessageStandardScheme extends StandardScheme<TEndpointKpiMessage> {
        /**
         * Reads fields until a STOP marker and dispatches each one on its id. If an id is unknown
         * or the wire type does not match, the field is skipped, so input with extra or retyped
         * fields still decodes. Nothing is reset beforehand, so a field missing from the input
         * keeps the value the record already had, and a repeated id overwrites the earlier value.
         */
        @Override
        public void read(org.apache.thrift.protocol.TProtocol iprot, TEndpointKpiMessage struct) throws TException {
            TField schemeField;
            iprot.readStructBegin();
            while (true) {
                schemeField = iprot.readFieldBegin();
                if (schemeField.type == TType.STOP) {
                    break;
                }
                switch (schemeField.id) {
                    case 10: // TRANSACTION_TYPE
                        if (schemeField.type == TType.STRING) {
                            struct.transactionType = iprot.readString();
                            struct.setTransactionTypeIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 15: // DEST_APP_ID
                        if (schemeField.type == TType.STRING) {
                            struct.destAppId = iprot.readString();
                            struct.setDestAppIdIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 20: // DEST_RESOURCE_ID
                        if (schemeField.type == TType.STRING) {
                            struct.destResourceId = iprot.readString();
                            struct.setDestResourceIdIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 30: // DEST_TIER_NAME
                        if (schemeField.type == TType.STRING) {
                            struct.destTierName = iprot.readString();
                            struct.setDestTierNameIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 40: // ORIGINAL_DESTINATION
                        if (schemeField.type == TType.STRING) {
                            struct.originalDestination = iprot.readString();
                            struct.setOriginalDestinationIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 100: // THROUGHPUT
                        if (schemeField.type == TType.I32) {
                            struct.throughput = iprot.readI32();
                            struct.setThroughputIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 110: // TOTAL_LATENCY_LIST
                        if (schemeField.type == TType.LIST) {
                            {
                                // Presizes the list from the count in the header, then reads
                                // exactly that many I32 values before closing the list.
                                TList _list0 = iprot.readListBegin();
                                struct.totalLatencyList = new ArrayList<Integer>(_list0.size);
                                int _elem1;
                                for (int _i2 = 0; _i2 < _list0.size; ++_i2) {
                                    _elem1 = iprot.readI32();
                                    struct.totalLatencyList.add(_elem1);
                                }
                                iprot.readListEnd();
                            }
                            struct.setTotalLatencyListIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 120: // TOTAL_ERROR_INDICATOR_LIST
                        if (schemeField.type == TType.LIST) {
                            {
                                TList _list3 = iprot.readListBegin();
                                struct.totalErrorIndicatorList = new ArrayList<Boolean>(_list3.size);
                                boolean _elem4;
                                for (int _i5 = 0; _i5 < _list3.size; ++_i5) {
                                    _elem4 = iprot.readBool();
                                    struct.totalErrorIndicatorList.add(_elem4);
                                }
                                iprot.readListEnd();
                            }
                            struct.setTotalErrorIndicatorListIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 130: // TOTAL_ACTIVE_LATENCY_LIST
                        if (schemeField.type == TType.LIST) {
                            {
                                TList _list6 = iprot.readListBegin();
                                struct.totalActiveLatencyList = new ArrayList<Integer>(_list6.size);
                                int _elem7;
                                for (int _i8 = 0; _i8 < _list6.size; ++_i8) {
                                    _elem7 = iprot.readI32();
                                    struct.totalActiveLatencyList.add(_elem7);
                                }
                                iprot.readListEnd();
                            }
                            struct.setTotalActiveLatencyListIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 200: // SEGMENTS
                        if (schemeField.type == TType.MAP) {
                            {
                                TMap _map9 = iprot.readMapBegin();
                                // Twice the entry count keeps the map under HashMap's 0.75 load
                                // factor while it fills. For example, 6 entries gives capacity 12,
                                // which rounds up to 16 buckets with a resize threshold of 12, so
                                // no rehash happens.
                                struct.segments = new HashMap<String, String>(2 * _map9.size);
                                String _key10;
                                String _val11;
                                for (int _i12 = 0; _i12 < _map9.size; ++_i12) {
                                    _key10 = iprot.readString();
                                    _val11 = iprot.readString();
                                    struct.segments.put(_key10, _val11);
                                }
                                iprot.readMapEnd();
                            }
                            struct.setSegmentsIsSet(true);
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

            // Runs after the whole struct has been consumed, so validation sees the final field
            // values.
            struct.validate();
        }

        /**
         * Writes fields in ascending id order and omits any null reference field. throughput is
         * written unconditionally, including after unsetThroughput. writeFieldStop ends the struct
         * so that the read loop above knows where to stop.
         */
        @Override
        public void write(org.apache.thrift.protocol.TProtocol oprot, TEndpointKpiMessage struct) throws TException {
            struct.validate();

            oprot.writeStructBegin(STRUCT_DESC);
            if (struct.transactionType != null) {
                oprot.writeFieldBegin(TRANSACTION_TYPE_FIELD_DESC);
                oprot.writeString(struct.transactionType);
                oprot.writeFieldEnd();
            }
            if (struct.destAppId != null) {
                oprot.writeFieldBegin(DEST_APP_ID_FIELD_DESC);
                oprot.writeString(struct.destAppId);
                oprot.writeFieldEnd();
            }
            if (struct.destResourceId != null) {
                oprot.writeFieldBegin(DEST_RESOURCE_ID_FIELD_DESC);
                oprot.writeString(struct.destResourceId);
                oprot.writeFieldEnd();
            }
            if (struct.destTierName != null) {
                oprot.writeFieldBegin(DEST_TIER_NAME_FIELD_DESC);
                oprot.writeString(struct.destTierName);
                oprot.writeFieldEnd();
            }
            if (struct.originalDestination != null) {
                oprot.writeFieldBegin(ORIGINAL_DESTINATION_FIELD_DESC);
                oprot.writeString(struct.originalDestination);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldBegin(THROUGHPUT_FIELD_DESC);
            oprot.writeI32(struct.throughput);
            oprot.writeFieldEnd();
            if (struct.totalLatencyList != null) {
                oprot.writeFieldBegin(TOTAL_LATENCY_LIST_FIELD_DESC);
                {
                    // The list header carries element type 8 (I32) and the count. Each element is
                    // unboxed to int, so a null entry in the list throws NullPointerException
                    // partway through the write.
                    oprot.writeListBegin(new TList((byte) 8, struct.totalLatencyList.size()));
                    for (int _iter13 : struct.totalLatencyList) {
                        oprot.writeI32(_iter13);
                    }
                    oprot.writeListEnd();
                }
                oprot.writeFieldEnd();
            }
            if (struct.totalErrorIndicatorList != null) {
                oprot.writeFieldBegin(TOTAL_ERROR_INDICATOR_LIST_FIELD_DESC);
                {
                    // Element type 2 is TType.BOOL, matching the readBool calls in the decoder.
                    oprot.writeListBegin(new TList((byte) 2, struct.totalErrorIndicatorList.size()));
                    for (boolean _iter14 : struct.totalErrorIndicatorList) {
                        oprot.writeBool(_iter14);
                    }
                    oprot.writeListEnd();
                }
                oprot.writeFieldEnd();
            }
            if (struct.totalActiveLatencyList != null) {
                oprot.writeFieldBegin(TOTAL_ACTIVE_LATENCY_LIST_FIELD_DESC);
                {
                    oprot.writeListBegin(new TList((byte) 8, struct.totalActiveLatencyList.size()));
                    for (int _iter15 : struct.totalActiveLatencyList) {
                        oprot.writeI32(_iter15);
                    }
                    oprot.writeListEnd();
                }
                oprot.writeFieldEnd();
            }
            if (struct.segments != null) {
                oprot.writeFieldBegin(SEGMENTS_FIELD_DESC);
                {
                    // The map header gives the key and value types (both STRING) and the entry
                    // count. Entries go out in the map's iteration order, which for a HashMap can
                    // differ between two maps with equal contents.
                    oprot.writeMapBegin(new TMap((byte) 11, (byte) 11, struct.segments.size()));
                    for (Map.Entry<String, String> _iter16 : struct.segments.entrySet()) {
                        oprot.writeString(_iter16.getKey());
                        oprot.writeString(_iter16.getValue());
                    }
                    oprot.writeMapEnd();
                }
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

    }

    // Like the standard factory, creates a new stateless tuple encoder each time it is asked.
    private static class TEndpointKpiMessageTupleSchemeFactory implements SchemeFactory {
        @Override
        public TEndpointKpiMessageTupleScheme getScheme() {
            return new TEndpointKpiMessageTupleScheme();
        }
    }

    // The tuple encoding carries no field ids or wire types, only a presence mask followed by
    // values. Writer and reader must therefore agree on the field list and its order; the
    // unknown-field skipping of the standard scheme does not apply here.
    private static class TEndpointKpiMessageTupleScheme extends TupleScheme<TEndpointKpiMessage> {

        @Override
        public void write(org.apache.thrift.protocol.TProtocol prot, TEndpointKpiMessage struct) throws TException {
            TTupleProtocol oprot = (TTupleProtocol) prot;
            // Bit i follows the declaration order of _Fields. For example, with only
            // transactionType and throughput set, bits 0 and 5 are on. writeBitSet then writes
            // exactly 10 bits.
            BitSet optionals = new BitSet();
            if (struct.isSetTransactionType()) {
                optionals.set(0);
            }
            if (struct.isSetDestAppId()) {
                optionals.set(1);
            }
            if (struct.isSetDestResourceId()) {
                optionals.set(2);
            }
            if (struct.isSetDestTierName()) {
                optionals.set(3);
            }
            if (struct.isSetOriginalDestination()) {
                optionals.set(4);
            }
            if (struct.isSetThroughput()) {
                optionals.set(5);
            }
            if (struct.isSetTotalLatencyList()) {
                optionals.set(6);
            }
            if (struct.isSetTotalErrorIndicatorList()) {
                optionals.set(7);
            }
            if (struct.isSetTotalActiveLatencyList()) {
                optionals.set(8);
            }
            if (struct.isSetSegments()) {
                optionals.set(9);
            }
            oprot.writeBitSet(optionals, 10);
            // Values follow in the same order as the bits, and only for fields whose bit is on.
            // Unlike the standard scheme, throughput is skipped here when its presence bit is
            // clear.
            if (struct.isSetTransactionType()) {
                oprot.writeString(struct.transactionType);
            }
            if (struct.isSetDestAppId()) {
                oprot.writeString(struct.destAppId);
            }
            if (struct.isSetDestResourceId()) {
                oprot.writeString(struct.destResourceId);
            }
            if (struct.isSetDestTierName()) {
                oprot.writeString(struct.destTierName);
            }
            if (struct.isSetOriginalDestination()) {
                oprot.writeString(struct.originalDestination);
            }
            if (struct.isSetThroughput()) {
                oprot.writeI32(struct.throughput);
            }
            if (struct.isSetTotalLatencyList()) {
                {
                    // Each collection is prefixed by its size as an I32 and has no element-type
                    // header. The reader supplies the element type itself.
                    oprot.writeI32(struct.totalLatencyList.size());
                    for (int _iter17 : struct.totalLatencyList) {
                        oprot.writeI32(_iter17);
                    }
                }
            }
            if (struct.isSetTotalErrorIndicatorList()) {
                {
                    oprot.writeI32(struct.totalErrorIndicatorList.size());
                    for (boolean _iter18 : struct.totalErrorIndicatorList) {
                        oprot.writeBool(_iter18);
                    }
                }
            }
            if (struct.isSetTotalActiveLatencyList()) {
                {
                    oprot.writeI32(struct.totalActiveLatencyList.size());
                    for (int _iter19 : struct.totalActiveLatencyList) {
                        oprot.writeI32(_iter19);
                    }
                }
            }
            if (struct.isSetSegments()) {
                {
                    oprot.writeI32(struct.segments.size());
                    for (Map.Entry<String, String> _iter20 : struct.segments.entrySet()) {
                        oprot.writeString(_iter20.getKey());
                        oprot.writeString(_iter20.getValue());
                    }
                }
            }
        }

        /**
         * Reads the 10-bit mask, then one value for each set bit, in the same order the writer
         * used. A field whose bit is clear keeps whatever value the record already held.
         */
        @Override
        public void read(org.apache.thrift.protocol.TProtocol prot, TEndpointKpiMessage struct) throws TException {
            TTupleProtocol iprot = (TTupleProtocol) prot;
            BitSet incoming = iprot.readBitSet(10);
            if (incoming.get(0)) {
                struct.transactionType = iprot.readString();
                struct.setTransactionTypeIsSet(true);
            }
            if (incoming.get(1)) {
                struct.destAppId = iprot.readString();
                struct.setDestAppIdIsSet(true);
            }
            if (incoming.get(2)) {
                struct.destResourceId = iprot.readString();
                struct.setDestResourceIdIsSet(true);
            }
            if (incoming.get(3)) {
                struct.destTierName = iprot.readString();
                struct.setDestTierNameIsSet(true);
            }
            if (incoming.get(4)) {
                struct.originalDestination = iprot.readString();
                struct.setOriginalDestinationIsSet(true);
            }
            if (incoming.get(5)) {
                struct.throughput = iprot.readI32();
                struct.setThroughputIsSet(true);
            }
            if (incoming.get(6)) {
                {
                    // The TList is built locally, with element type 8 and the count just read,
                    // only to carry the size for the loop; there is no list header in this
                    // encoding.
                    TList _list21 = new TList((byte) 8, iprot.readI32());
                    struct.totalLatencyList = new ArrayList<Integer>(_list21.size);
                    int _elem22;
                    for (int _i23 = 0; _i23 < _list21.size; ++_i23) {
                        _elem22 = iprot.readI32();
                        struct.totalLatencyList.add(_elem22);
                    }
                }
                struct.setTotalLatencyListIsSet(true);
            }
            if (incoming.get(7)) {
                {
                    // Same pattern for the boolean list: count as an I32, then that many readBool
                    // calls.
                    TList _list24 = new TList((byte) 2, iprot.readI32());
                    struct.totalErrorIndicatorList = new ArrayList<Boolean>(_list24.size);
                    boolean _elem25;
                    for (int _i26 = 0; _i26 < _list24.size; ++_i26) {
                        _elem25 = iprot.readBool();
                        struct.totalErrorIndicatorList.add(_elem25);
                    }
                }
                struct.setTotalErrorIndicatorListIsSet(true);
            }
            if (incoming.get(8)) {
                {
                    TList _list27 = new TList((byte) 8, iprot.readI32());
                    struct.totalActiveLatencyList = new ArrayList<Integer>(_list27.size);
                    int _elem28;
                    for (int _i29 = 0; _i29 < _list27.size; ++_i29) {
                        _elem28 = iprot.readI32();
                        struct.totalActiveLatencyList.add(_elem28);
                    }
                }
                struct.setTotalActiveLatencyListIsSet(true);
            }
            if (incoming.get(9)) {
                {
                    // The map size comes from a bare I32. Capacity is again twice the count, and
                    // each entry is a key string followed by a value string.
                    TMap _map30 = new TMap((byte) 11, (byte) 11, iprot.readI32());
                    struct.segments = new HashMap<String, String>(2 * _map30.size);
                    String _key31;
                    String _val32;
                    for (int _i33 = 0; _i33 < _map30.size; ++_i33) {
                        _key31 = iprot.readString();
                        _val32 = iprot.readString();
                        struct.segments.put(_key31, _val32);
                    }
                }
                struct.setSegmentsIsSet(true);
            }
        }
    }

}
