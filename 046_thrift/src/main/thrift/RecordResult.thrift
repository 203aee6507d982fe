// One recorded trace as the replay server sends it. Generated like Dto.thrift:
//   thrift -gen java:generated_annotations=suppress -out ../java RecordResult.thrift
namespace java com.navercorp.pinpoint.thrift.dto.record.result

// One event laid out as RecordEventReader reads it: int version, byte code, int infoSize,
// int metaSize, then the info, meta and body sections.
struct TRecordBinary {
  1: binary data
}

struct TRecordResult {
  1: i8 version = 0   // RecordConstants.RECORD_RESULT_V1
  2: string transactionId
  3: i64 spanId
  4: string applicationName
  5: i8 codecType
  6: i16 requestType
  7: optional TRecordBinary spanRequest
  8: optional list<TRecordBinary> spanEvents
}
