/*
 * Holds one item made of a metadata struct, a string-to-string label map and a spec struct, and
 * moves it to and from Thrift encodings. read and write pick a scheme object by the protocol's
 * scheme class. The standard scheme tags each field with its id and type and ends with a stop
 * marker. The tuple scheme writes a three-bit presence mask and then only the present values, in
 * fixed order. Presence of each field is simply whether its reference is non-null, so the isSet,
 * unset and setIsSet methods, equals, hashCode, compareTo and both schemes all rest on null-ness.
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

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.MapMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.apache.thrift.transport.TIOStreamTransport;

public class TItem implements TBase<TItem, TItem._Fields>, Serializable, Cloneable, Comparable<TItem> {
    private static final TStruct STRUCT_DESC = new TStruct("TItem");
    /**
     * Type bytes follow Thrift's TType codes: 12 is a struct, 13 a map and 11 a string. The short
     * is the field id, which must match the _Fields ids and the case labels in the standard
     * scheme's read.
     */
    private static final TField METADATA_FIELD_DESC = new TField("metadata", (byte) 12, (short) 1);
    private static final TField LABELS_FIELD_DESC = new TField("labels", (byte) 13, (short) 2);
    private static final TField SPEC_FIELD_DESC = new TField("spec", (byte) 12, (short) 3);
    /**
     * Keyed by StandardScheme or TupleScheme class; read and write look up the factory with the
     * class returned by the protocol's getScheme().
     */
    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap();

    /**
     * Read-only description of each field; the static block registers it with FieldMetaData under
     * TItem.class.
     */
    public static final Map<_Fields, FieldMetaData> metaDataMap;

    private TMetadata metadata;

    private Map<String, String> labels;

    private TSpec spec;

    /**
     * Runs once at class load, so the scheme factories and field metadata exist before any read or
     * write looks them up.
     */
    static
    {
        schemes.put(StandardScheme.class, new TItemStandardSchemeFactory());
        schemes.put(TupleScheme.class, new TItemTupleSchemeFactory());
        Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
        // Requirement byte 3 is Thrift's default requirement level, so none of the three fields is
        // required and validate has nothing to check.
        tmpMap.put(_Fields.METADATA, new FieldMetaData("metadata", (byte) 3, new FieldValueMetaData((byte) 12, "TMetadata")));

        // Describes labels as a map whose keys and values are both strings (type 11).
        tmpMap.put(_Fields.LABELS,
            new FieldMetaData("labels", (byte) 3,
                new MapMetaData((byte) 13, new FieldValueMetaData((byte) 11), new FieldValueMetaData((byte) 11))));

        tmpMap.put(_Fields.SPEC, new FieldMetaData("spec", (byte) 3, new FieldValueMetaData((byte) 12, "TSpec")));
        metaDataMap = Collections.unmodifiableMap(tmpMap);

        // Registration makes the map retrievable through
        // FieldMetaData.getStructMetaDataMap(TItem.class).
        FieldMetaData.addStructMetaDataMap(TItem.class, metaDataMap);
    }

    /**
     * Each constant pairs a wire field id with its name; lookup goes by id through a switch or by
     * name through the byName map.
     */
    public enum _Fields implements TFieldIdEnum
    {
        METADATA((short) 1, "metadata"),

        LABELS((short) 2, "labels"),

        SPEC((short) 3, "spec");

        private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

        private final short _thriftId;

        private final String _fieldName;

        static
        {
            // Filled once from every constant, so findByName returns null for any name other than
            // exactly "metadata", "labels" or "spec".
            for (_Fields field : EnumSet.allOf(_Fields.class))
            {
                byName.put(field.getFieldName(), field);
            }
        }

        /**
         * Returns null for any id other than 1, 2 or 3; fieldForId passes that null on to its
         * caller.
         */
        public static _Fields findByThriftId(int fieldId)
        {
            switch (fieldId)
            {
                case 1:
                    return METADATA;
                case 2:
                    return LABELS;
                case 3:
                    return SPEC;
                default:
                    return null;
            }
        }

        /**
         * Same lookup as findByThriftId, but an unknown id such as 7 throws
         * IllegalArgumentException instead of returning null.
         */
        public static _Fields findByThriftIdOrThrow(int fieldId)
        {
            _Fields fields = findByThriftId(fieldId);
            if (fields == null)
            {
                throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
            }
            return fields;
        }

        public static _Fields findByName(String name)
        {
            return byName.get(name);
        }

        _Fields(short thriftId, String fieldName)
        {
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

    public TItem() {}

    /**
     * Keeps the given references as they are, so later changes to the passed map show in this
     * item; a null argument leaves that field unset.
     */
    public TItem(TMetadata metadata, Map<String, String> labels, TSpec spec)
    {
        this();
        this.metadata = metadata;
        this.labels = labels;
        this.spec = spec;
    }

    /**
     * Labels gets a fresh HashMap, and metadata and spec are deep-copied, so the copy and the
     * source share no mutable objects.
     */
    public TItem(TItem other)
    {
        if (other.isSetMetadata())
        {
            metadata = other.metadata.deepCopy();
        }
        if (other.isSetLabels())
        {
            Map<String, String> labelsCopy = new HashMap<String, String>(other.labels);

            this.labels = labelsCopy;
        }
        if (other.isSetSpec())
        {
            this.spec = other.spec.deepCopy();
        }
    }

    /**
     * Delegates to the copy constructor, so fields unset in the source stay null in the copy.
     */
    public TItem deepCopy()
    {
        return new TItem(this);
    }

    /**
     * Nulling every reference is how all three fields become unset, since presence has no separate
     * flag.
     */
    public void clear()
    {
        metadata = null;
        labels = null;
        spec = null;
    }

    public TMetadata getMetadata()
    {
        return metadata;
    }

    public void setMetadata(TMetadata metadata)
    {
        this.metadata = metadata;
    }

    public void unsetMetadata()
    {
        metadata = null;
    }

    public boolean isSetMetadata()
    {
        return metadata != null;
    }

    /**
     * Only false has an effect: true cannot mark the field present, because presence is a non-null
     * reference, so a value must be assigned first, as both schemes do.
     */
    public void setMetadataIsSet(boolean value)
    {
        if (!value)
        {
            metadata = null;
        }
    }

    /**
     * Gives 0 both for an unset map and for an empty one; isSetLabels tells the two apart.
     */
    public int getLabelsSize()
    {
        return labels == null ? 0 : labels.size();
    }

    /**
     * Creates the map on first use, which also marks labels as set; a repeated key overwrites the
     * earlier value, as HashMap.put does.
     */
    public void putToLabels(String key, String val)
    {
        if (labels == null)
        {
            labels = new HashMap<String, String>();
        }
        labels.put(key, val);
    }

    public Map<String, String> getLabels()
    {
        return labels;
    }

    public void setLabels(Map<String, String> labels)
    {
        this.labels = labels;
    }

    public void unsetLabels()
    {
        labels = null;
    }

    public boolean isSetLabels()
    {
        return labels != null;
    }

    public void setLabelsIsSet(boolean value)
    {
        if (!value)
        {
            labels = null;
        }
    }

    public TSpec getSpec()
    {
        return spec;
    }

    public void setSpec(TSpec spec)
    {
        this.spec = spec;
    }

    public void unsetSpec()
    {
        spec = null;
    }

    public boolean isSetSpec()
    {
        return spec != null;
    }

    public void setSpecIsSet(boolean value)
    {
        if (!value)
        {
            spec = null;
        }
    }

    /**
     * A null value unsets the field; a non-null value of the wrong type fails with
     * ClassCastException at the cast.
     */
    public void setFieldValue(_Fields field, Object value)
    {
        switch (field)
        {
            case METADATA:
                if (value == null)
                {
                    unsetMetadata();
                }
                else
                {
                    setMetadata((TMetadata) value);
                }
                break;

            case LABELS:
                if (value == null)
                {
                    unsetLabels();
                }
                else
                {
                    setLabels((Map) value);
                }
                break;

            case SPEC:
                if (value == null)
                {
                    unsetSpec();
                }
                else
                {
                    setSpec((TSpec) value);
                }
                break;
        }
    }

    /**
     * An unset field yields null here rather than an exception.
     */
    public Object getFieldValue(_Fields field)
    {
        switch (field)
        {
            case METADATA:
                return getMetadata();

            case LABELS:
                return getLabels();

            case SPEC:
                return getSpec();
        }
        throw new IllegalStateException();
    }

    /**
     * Unlike getFieldValue, a null field is rejected up front with IllegalArgumentException.
     */
    public boolean isSet(_Fields field)
    {
        if (field == null)
        {
            throw new IllegalArgumentException();
        }

        switch (field)
        {
            case METADATA:
                return isSetMetadata();
            case LABELS:
                return isSetLabels();
            case SPEC:
                return isSetSpec();
        }
        throw new IllegalStateException();
    }

    public boolean equals(Object that)
    {
        if (that == null)
        {
            return false;
        }
        if ((that instanceof TItem))
        {
            return equals((TItem) that);
        }
        return false;
    }

    /**
     * Fields are checked in id order: unset on both sides counts as equal, set on only one side
     * makes the items unequal, and set on both compares with that field type's equals.
     */
    public boolean equals(TItem that)
    {
        if (that == null)
        {
            return false;
        }

        boolean this_present_metadata = isSetMetadata();
        boolean that_present_metadata = that.isSetMetadata();
        if ((this_present_metadata) || (that_present_metadata))
        {
            if ((!this_present_metadata) || (!that_present_metadata))
            {
                return false;
            }
            if (!metadata.equals(that.metadata))
            {
                return false;
            }
        }

        boolean this_present_labels = isSetLabels();
        boolean that_present_labels = that.isSetLabels();
        if ((this_present_labels) || (that_present_labels))
        {
            if ((!this_present_labels) || (!that_present_labels))
            {
                return false;
            }
            if (!labels.equals(that.labels))
            {
                return false;
            }
        }

        boolean this_present_spec = isSetSpec();
        boolean that_present_spec = that.isSetSpec();
        if ((this_present_spec) || (that_present_spec))
        {
            if ((!this_present_spec) || (!that_present_spec))
            {
                return false;
            }
            if (!spec.equals(that.spec))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Adds a presence flag before each set value, so an item with only labels and one with only
     * spec build different lists; items that equals calls equal build equal lists, which keeps the
     * two consistent.
     */
    public int hashCode()
    {
        List<Object> list = new ArrayList();

        boolean present_metadata = isSetMetadata();
        list.add(Boolean.valueOf(present_metadata));
        if (present_metadata)
        {
            list.add(metadata);
        }

        boolean present_labels = isSetLabels();
        list.add(Boolean.valueOf(present_labels));
        if (present_labels)
        {
            list.add(labels);
        }

        boolean present_spec = isSetSpec();
        list.add(Boolean.valueOf(present_spec));
        if (present_spec)
        {
            list.add(spec);
        }

        return list.hashCode();
    }

    /**
     * Compares field by field in id order, first by presence and then by value through
     * TBaseHelper, and returns the first non-zero result. Example: this item lacks metadata and
     * the other has it, so false.compareTo(true) gives -1 and labels are never looked at.
     */
    public int compareTo(TItem other)
    {
        // Objects of different runtime classes are ordered by class name instead of by field.
        if (!getClass().equals(other.getClass()))
        {
            return getClass().getName().compareTo(other.getClass().getName());
        }

        int lastComparison = 0;

        lastComparison = Boolean.valueOf(isSetMetadata()).compareTo(Boolean.valueOf(other.isSetMetadata()));
        if (lastComparison != 0)
        {
            return lastComparison;
        }
        if (isSetMetadata())
        {
            lastComparison = TBaseHelper.compareTo(metadata, other.metadata);
            if (lastComparison != 0)
            {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetLabels()).compareTo(Boolean.valueOf(other.isSetLabels()));
        if (lastComparison != 0)
        {
            return lastComparison;
        }
        if (isSetLabels())
        {
            lastComparison = TBaseHelper.compareTo(labels, other.labels);
            if (lastComparison != 0)
            {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetSpec()).compareTo(Boolean.valueOf(other.isSetSpec()));
        if (lastComparison != 0)
        {
            return lastComparison;
        }
        if (isSetSpec())
        {
            lastComparison = TBaseHelper.compareTo(spec, other.spec);
            if (lastComparison != 0)
            {
                return lastComparison;
            }
        }
        return 0;
    }

    public _Fields fieldForId(int fieldId)
    {
        return _Fields.findByThriftId(fieldId);
    }

    /**
     * The matching factory builds a fresh scheme object, which fills this instance in place from
     * the protocol.
     */
    public void read(TProtocol iprot)
        throws TException
    {
        schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
    }

    public void write(TProtocol oprot)
        throws TException
    {
        schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
    }

    /**
     * Every field is printed in id order, an unset one as null, for example TItem(metadata:null,
     * labels:{a=b}, spec:null).
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder("TItem(");
        boolean first = true;

        sb.append("metadata:");
        if (metadata == null)
        {
            sb.append("null");
        }
        else
        {
            sb.append(metadata);
        }
        first = false;
        if (!first)
        {
            sb.append(", ");
        }
        sb.append("labels:");
        if (labels == null)
        {
            sb.append("null");
        }
        else
        {
            sb.append(labels);
        }
        first = false;
        if (!first)
        {
            sb.append(", ");
        }
        sb.append("spec:");
        if (spec == null)
        {
            sb.append("null");
        }
        else
        {
            sb.append(spec);
        }
        first = false;
        sb.append(")");
        return sb.toString();
    }

    /**
     * Empty because no field is required; the standard scheme still calls it after reading and
     * before writing.
     */
    public void validate()
        throws TException
    {}

    /**
     * Java serialization writes the Thrift compact encoding into the object stream instead of the
     * default field-by-field form; a TException comes out wrapped in an IOException.
     */
    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        try
        {
            write(new TCompactProtocol(new TIOStreamTransport(out)));
        }
        catch (TException te)
        {
            throw new IOException(te);
        }
    }

    /**
     * Must mirror writeObject: the bytes are decoded with the same compact protocol, which uses
     * the standard scheme.
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        try
        {
            read(new TCompactProtocol(new TIOStreamTransport(in)));
        }
        catch (TException te)
        {
            throw new IOException(te);
        }
    }

    private static class TItemStandardSchemeFactory
        implements SchemeFactory
    {
        public TItem.TItemStandardScheme getScheme()
        {
            return new TItem.TItemStandardScheme();
        }
    }

    private static class TItemStandardScheme
        extends StandardScheme<TItem>
    {
        /**
         * Reads fields in whatever order they arrive until a STOP header (type 0). A known id is
         * accepted only with its expected type, and anything else is skipped with
         * TProtocolUtil.skip, so input with extra or retyped fields still decodes.
         */
        public void read(TProtocol iprot, TItem struct)
            throws TException
        {
            iprot.readStructBegin();
            TField schemeField;
            while (true)
            {
                schemeField = iprot.readFieldBegin();
                if (schemeField.type == 0)
                {
                    break;
                }
                switch (schemeField.id)
                {
                    case 1:
                        // Type 12 is a struct: a new TMetadata decodes itself from the current
                        // protocol position.
                        if (schemeField.type == 12)
                        {
                            struct.metadata = new TMetadata();
                            struct.metadata.read(iprot);
                            struct.setMetadataIsSet(true);
                        }
                        else
                        {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;

                    case 2:
                        if (schemeField.type == 13)
                        {
                            TMap _map144 = iprot.readMapBegin();
                            // Twice the announced size as initial capacity keeps the HashMap from
                            // resizing under its 0.75 load factor; for example, 10 entries ask for
                            // 20, which rounds up to 32. A negative size makes the HashMap
                            // constructor throw IllegalArgumentException.
                            struct.labels = new HashMap<String, String>(2 * _map144.size);
                            for (int _i145 = 0; _i145 < _map144.size; _i145++)
                            {
                                String _key146;

                                _key146 = iprot.readString();
                                String _val147 = iprot.readString();
                                // If a key repeats within the map, the value read last is kept.
                                struct.labels.put(_key146, _val147);
                            }
                            iprot.readMapEnd();

                            struct.setLabelsIsSet(true);
                        }
                        else
                        {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;

                    case 3:
                        if (schemeField.type == 12)
                        {
                            struct.spec = new TSpec();
                            struct.spec.read(iprot);
                            struct.setSpecIsSet(true);
                        }
                        else
                        {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    // An unknown field id is skipped whole, nested content included, so the loop
                    // resumes at the next field header.
                    default:
                        TProtocolUtil.skip(iprot, schemeField.type);
                }
                // Closes each field, whether it was read or skipped, before the next
                // readFieldBegin.
                iprot.readFieldEnd();
            }

            iprot.readStructEnd();

            struct.validate();
        }

        /**
         * Writes only non-null fields, each with its id and type header, in id order 1, 2, 3, then
         * the STOP marker the reader's loop needs in order to end.
         */
        public void write(TProtocol oprot, TItem struct)
            throws TException
        {
            struct.validate();

            oprot.writeStructBegin(TItem.STRUCT_DESC);
            if (struct.metadata != null)
            {
                oprot.writeFieldBegin(TItem.METADATA_FIELD_DESC);
                struct.metadata.write(oprot);
                oprot.writeFieldEnd();
            }
            if (struct.labels != null)
            {
                oprot.writeFieldBegin(TItem.LABELS_FIELD_DESC);
                // The map header carries the key type, the value type and the entry count ahead of
                // the pairs; pairs come out in HashMap iteration order, which is not fixed.
                oprot.writeMapBegin(new TMap((byte) 11, (byte) 11, struct.labels.size()));
                for (Map.Entry<String, String> _iter148 : struct.labels.entrySet())
                {
                    oprot.writeString(_iter148.getKey());
                    oprot.writeString(_iter148.getValue());
                }
                oprot.writeMapEnd();

                oprot.writeFieldEnd();
            }
            if (struct.spec != null)
            {
                oprot.writeFieldBegin(TItem.SPEC_FIELD_DESC);
                struct.spec.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    private static class TItemTupleSchemeFactory
        implements SchemeFactory
    {
        public TItem.TItemTupleScheme getScheme()
        {
            return new TItem.TItemTupleScheme();
        }
    }

    /**
     * A denser layout with no field headers: nothing on the wire names a field, so write and read
     * must agree exactly on the field set and order.
     */
    private static class TItemTupleScheme
        extends TupleScheme<TItem>
    {
        public void write(TProtocol prot, TItem struct)
            throws TException
        {
            TTupleProtocol oprot = (TTupleProtocol) prot;
            BitSet optionals = new BitSet();
            if (struct.isSetMetadata()) {
                optionals.set(0);
            }
            if (struct.isSetLabels()) {
                optionals.set(1);
            }
            if (struct.isSetSpec()) {
                optionals.set(2);
            }
            // Bit 0 marks metadata, bit 1 labels and bit 2 spec, and the width 3 must match
            // readBitSet(3) in read. Example: with only labels set, just bit 1 is on and only the
            // label data follows.
            oprot.writeBitSet(optionals, 3);
            if (struct.isSetMetadata()) {
                struct.metadata.write(oprot);
            }
            if (struct.isSetLabels())
            {
                // Labels go out as a bare i32 count followed by key and value strings; unlike the
                // standard scheme, no element types are written.
                oprot.writeI32(struct.labels.size());
                for (Map.Entry<String, String> _iter149 : struct.labels.entrySet())
                {
                    oprot.writeString(_iter149.getKey());
                    oprot.writeString(_iter149.getValue());
                }
            }
            if (struct.isSetSpec()) {
                struct.spec.write(oprot);
            }
        }

        /**
         * Must consume values in exactly the order write produced them, because a missed or
         * reordered step would misalign every later value.
         */
        public void read(TProtocol prot, TItem struct)
            throws TException
        {
            TTupleProtocol iprot = (TTupleProtocol) prot;
            BitSet incoming = iprot.readBitSet(3);
            if (incoming.get(0))
            {
                struct.metadata = new TMetadata();
                struct.metadata.read(iprot);
                struct.setMetadataIsSet(true);
            }
            if (incoming.get(1))
            {
                // Key and value types are fixed to string here, because the tuple encoding never
                // sends them.
                TMap _map152 = new TMap((byte) 11, (byte) 11, iprot.readI32());

                struct.labels = new HashMap<String, String>(2 * _map152.size);
                for (int _i153 = 0; _i153 < _map152.size; _i153++)
                {
                    String _key154;

                    _key154 = iprot.readString();
                    String _val155 = iprot.readString();
                    struct.labels.put(_key154, _val155);
                }
                struct.setLabelsIsSet(true);
            }
            if (incoming.get(2))
            {
                struct.spec = new TSpec();
                struct.spec.read(iprot);
                struct.setSpecIsSet(true);
            }
        }
    }
}
