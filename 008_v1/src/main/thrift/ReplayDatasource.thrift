// The messages between TcpReplayDatasource / the TCP reporters and the replay data server.
// Each travels as the header of 046_thrift's HeaderTBaseSerializer (type codes in
// ReplayTBaseLocator) followed by the struct. The Java under src/main/java is generated from this
// file with thrift-compiler 0.17.0 and committed:
//   thrift -gen java:generated_annotations=suppress -out ../java ReplayDatasource.thrift
namespace java com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto

enum TStoreType {
  REAL_TIME = 0,
  PERPETUAL = 1
}

// A JSON document; thrift.io.TReplayBinaryWriter fills it from an object.
struct TReplayBinary {
  1: binary data
}

struct TRequestInfo {
  1: TStoreType storeType
  2: optional string groupName
}

struct TGetSpanResultById {
  1: TRequestInfo tRequestInfo
  2: string transactionId
  3: i64 spanId
}

// meta: a RecordEventMeta
struct TGetSpanResultByRequest {
  1: TRequestInfo tRequestInfo
  2: TReplayBinary meta
}

// meta: a RecordEventMeta
struct TGetEventResult {
  1: TRequestInfo tRequestInfo
  2: TReplayBinary meta
}

// The first page goes without iteratorId; each later one echoes the id of the page before.
struct TGetReplayDataIterator {
  1: TRequestInfo tRequestInfo
  2: string appName
  3: i64 rangeStart
  4: i64 rangeEnd
  5: optional i64 iteratorId
  6: i32 limit
}

// viewJson: a RecordResultView
struct TRecordResultViewJson {
  1: binary viewJson
}

struct TRecordResultList {
  1: list<TRecordResultViewJson> results
  2: bool finish
  3: i64 iteratorId
}

// eventJsonBinary: a RecordEventView
struct TReplayEvent {
  1: i8 codecType
  2: binary eventJsonBinary
}

struct TRequestFail {
  1: string message
}

// the answer when nothing was found
struct TNull {
}

// agentInfo: an AgentInfo; the first message of a report connection
struct TReplayAgentInfo {
  1: TReplayBinary agentInfo
}

// commandInfo: a CommandInfo
struct TReplayCommandReport {
  1: i64 commandId
  2: string stat
  3: TReplayBinary commandInfo
}

// report: the ReplayTaskReport of a STAT_REPORT
struct TReplayReportData {
  1: i64 commandId
  2: i32 taskId
  3: string agentId
  4: i64 agentStartTime
  5: i8 statCode
  6: i32 msgCode
  7: optional string message
  8: optional string datasourceTxId
  9: optional i64 datasourceSpanId
  10: optional TReplayBinary report
}
