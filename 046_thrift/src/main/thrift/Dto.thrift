// Structs that 046_thrift adds beside its hand-kept metric structs. The Java under
// src/main/java is generated from this file with thrift-compiler 0.17.0 and committed:
//   thrift -gen java:generated_annotations=suppress -out ../java Dto.thrift
namespace java com.navercorp.pinpoint.thrift.dto

// One thread of a TThreadSummary.
struct TThreadInfo {
  1: string threadName
  2: i64 threadId
  3: string threadState
  4: optional string stackTrace
}
