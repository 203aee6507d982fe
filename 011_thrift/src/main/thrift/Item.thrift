// Types that 011_thrift's structs name but no file holds. The Java under src/main/java is
// generated from this file with thrift-compiler 0.17.0 and committed:
//   thrift -gen java:generated_annotations=suppress -out ../java Item.thrift
// No file shows the members of these types: the enum holds the two sides of a call, the structs
// hold no fields.
namespace java com.huawei.apm.thrift

enum SpanType {
  ENTRY = 0,
  EXIT = 1
}

struct TMetadata {
}

struct TSpec {
}
