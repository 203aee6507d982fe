package com.alibaba.arthas.channel.proto;

import com.google.protobuf.AnyProto;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.WrappersProto;

public final class ArthasServiceOuterClass {
    private ArthasServiceOuterClass() {
    }

    static final Descriptors.Descriptor internal_static_com_alibaba_arthas_channel_proto_ExecuteParams_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_alibaba_arthas_channel_proto_ExecuteParams_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_alibaba_arthas_channel_proto_ExecuteResult_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_alibaba_arthas_channel_proto_ExecuteResult_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_alibaba_arthas_channel_proto_ConsoleParams_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_alibaba_arthas_channel_proto_ConsoleParams_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_alibaba_arthas_channel_proto_ConsoleResult_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_alibaba_arthas_channel_proto_ConsoleResult_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_alibaba_arthas_channel_proto_ConsoleData_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_alibaba_arthas_channel_proto_ConsoleData_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_alibaba_arthas_channel_proto_ActionRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_alibaba_arthas_channel_proto_ActionRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_alibaba_arthas_channel_proto_ActionResponse_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_alibaba_arthas_channel_proto_ActionResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_alibaba_arthas_channel_proto_GeneralResult_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_alibaba_arthas_channel_proto_GeneralResult_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_alibaba_arthas_channel_proto_HeartbeatRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_alibaba_arthas_channel_proto_HeartbeatRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_alibaba_arthas_channel_proto_HeartbeatResponse_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_alibaba_arthas_channel_proto_HeartbeatResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_alibaba_arthas_channel_proto_AgentInfo_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_alibaba_arthas_channel_proto_AgentInfo_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_alibaba_arthas_channel_proto_RegisterResult_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_alibaba_arthas_channel_proto_RegisterResult_fieldAccessorTable;

    private static Descriptors.FileDescriptor descriptor;

    static {
        String[] descriptorData = {
                "\n\u0013ArthasService.proto\u0012 com.alibaba.arthas.channel.proto" +
                        "\u001a\u0019google/protobuf/any.proto\u001a\u001egoogle/protobuf/wrap" +
                        "pers.proto\u001a\u0013ArthasResults.proto\"\u007f\n\rExecuteParams\u0012\u0013" +
                        "\n\u000bcommandLine\u0018\u0001 \u0001(\t\u0012\u0013\n\u000bexecTimeout\u0018\u0002" +
                        " \u0001(\u0005\u0012D\n\fresultFormat\u0018\u0003 \u0001(\u000e2..com.ali" +
                        "baba.arthas.channel.proto.ResultFormat\"i\n\rExecuteResult\u0012%\n\u0007r" +
                        "esults\u0018\u0001 \u0003(\u000b2\u0014.google.protobuf.Any\u00121\n\u000bresultsJso" +
                        "n\u0018\u0002 \u0001(\u000b2\u001c.google.protobuf.StringValue\"5\n\rConsoleParams" +
                        "\u0012\u0011\n\tinputData\u0018\u0001 \u0001(\t\u0012\u0011\n\tconsoleId\u0018\u0002 \u0001(\t\"b\n" +
                        "\rConsoleResult\u0012>\n\u0007results\u0018\u0001 \u0003(\u000b2-.com.alib" +
                        "aba.arthas.channel.proto.ConsoleData\u0012\u0011\n\tconsoleId\u0018\u0002" +
                        " \u0001(\t\"2\n\u000bConsoleData\u0012\u0010\n\bdataType\u0018\u0001 \u0001(\t\u0012\u0011\n" +
                        "\tdataBytes\u0018\u0002 \u0001(\f\"\u0097\u0002\n\rActionRequest\u0012\u000f\n\u0007ag" +
                        "entId\u0018\u0001 \u0001(\t\u0012\u0011\n\trequestId\u0018\u0002 \u0001(\t\u0012?\n\u0006" +
                        "action\u0018\u0003 \u0001(\u000e2/.com.alibaba.arthas.channel.proto.Req" +
                        "uestAction\u0012\u0011\n\tsessionId\u0018\u0004 \u0001(\t\u0012F\n\rexecuteParams" +
                        "\u0018\u0005 \u0001(\u000b2/.com.alibaba.arthas.channel.proto.ExecutePa" +
                        "rams\u0012F\n\rconsoleParams\u0018\u0006 \u0001(\u000b2/.com.alibaba.art" +
                        "has.channel.proto.ConsoleParams\"\u00aa\u0002\n\u000eActionResponse\u0012\u000f\n" +
                        "\u0007agentId\u0018\u0001 \u0001(\t\u0012\u0011\n\trequestId\u0018\u0002 \u0001(\t\u0012@\n\u0006" +
                        "status\u0018\u0003 \u0001(\u000e20.com.alibaba.arthas.channel.proto.Res" +
                        "ponseStatus\u0012\u000f\n\u0007message\u0018\u0004 \u0001(\t\u0012\u0011\n\tsessionId" +
                        "\u0018\u0005 \u0001(\t\u0012F\n\rexecuteResult\u0018\u0006 \u0001(\u000b2/.com.alibaba" +
                        ".arthas.channel.proto.ExecuteResult\u0012F" +
                        "\n\rconsoleResult\u0018\u0007 \u0001(\u000b2/.com.alibaba.arthas.c" +
                        "hannel.proto.ConsoleResult\"0\n\rGeneralResult\u0012\u000e\n" +
                        "\u0006status\u0018\u0001 \u0001(\u0005\u0012\u000f\n\u0007message\u0018\u0002 \u0001(\t\"}\n\u0010Hea" +
                        "rtbeatRequest\u0012\u000f\n\u0007agentId\u0018\u0001 \u0001(\t\u0012B\n\u000bagent" +
                        "Status\u0018\u0002 \u0001(\u000e2-.com.alibaba.arthas.channel.pro" +
                        "to.AgentStatus\u0012\u0014\n\fagentVersion\u0018\u0003 \u0001(\t\"4\n\u0011Hear" +
                        "tbeatResponse\u0012\u000e\n\u0006status\u0018\u0001 \u0001(\u0005\u0012\u000f\n\u0007mess" +
                        "age\u0018\u0002 \u0001(\t\"\u0093\u0002\n\tAgentInfo\u0012\u000f\n\u0007agentId\u0018\u0001" +
                        " \u0001(\t\u0012B\n\u000bagentStatus\u0018\u0002 \u0001(\u000e2-.com.aliba" +
                        "ba.arthas.channel.proto.AgentStatus\u0012\u0014\n\fagentVersion\u0018" +
                        "\u0003 \u0001(\t\u0012\u0010\n\bhostname\u0018\u0004 \u0001(\t\u0012\n\n\u0002ip\u0018\u0005 \u0001(\t\u0012\u0011" +
                        "\n\tosVersion\u0018\u0006 \u0001(\t\u0012\u000f\n\u0007appName\u0018\u0007 \u0001(\t\u0012\u0015\n" +
                        "\rchannelServer\u0018\b \u0001(\t\u0012\u0011\n\tclassPath\u0018\t \u0001(\t\u0012" +
                        "\u0016\n\u000echannelVersion\u0018\u0014 \u0001(\t\u0012\u0017\n\u000fchannelFeat" +
                        "ures\u0018\u0015 \u0003(\t\"1\n\u000eRegisterResult\u0012\u000e\n\u0006status\u0018" +
                        "\u0001 \u0001(\u0005\u0012\u000f\n\u0007message\u0018\u0002 \u0001(\t*g\n\u000eResponseS" +
                        "tatus\u0012\f\n\bIGNORED1\u0010\u0000\u0012\r\n\tSUCCEEDED\u0010\u0001\u0012\u000e\n\nCON" +
                        "TINUOUS\u0010\u0002\u0012\u000f\n\u000bINTERRUPTED\u0010\u0003\u0012\n\n\u0006FAILED" +
                        "\u0010\u0004\u0012\u000b\n\u0007REFUSED\u0010\u0005*Q\n\u000bAgentStatus\u0012\f\n\bIGNO" +
                        "RED2\u0010\u0000\u0012\u0006\n\u0002UP\u0010\u0001\u0012\b\n\u0004DOWN\u0010\u0002\u0012\u000e\n\nI" +
                        "N_SERVICE\u0010\u0003\u0012\u0012\n\u000eOUT_OF_SERVICE\u0010\u0004*\u00ad\u0001\n\rR" +
                        "equestAction\u0012\f\n\bIGNORED3\u0010\u0000\u0012\u000b\n\u0007EXECUTE\u0010\u0001\u0012" +
                        "\u0011\n\rASYNC_EXECUTE\u0010\u0002\u0012\u0011\n\rINTERRUPT_JOB\u0010\u0003\u0012\u0010\n\f" +
                        "INIT_SESSION\u0010\u0004\u0012\u0011\n\rCLOSE_SESSION\u0010\u0005\u0012\u0010\n\fOPE" +
                        "N_CONSOLE\u0010\n\u0012\u0011\n\rCLOSE_CONSOLE\u0010\u000b\u0012\u0011\n\rCONSOLE" +
                        "_INPUT\u0010\f*1\n\fResultFormat\u0012\f\n\bIGNORED4\u0010\u0000\u0012\t\n" +
                        "\u0005PROTO\u0010\u0001\u0012\b\n\u0004JSON\u0010\u00022\u00db\u0003\n\rArthasServic" +
                        "e\u0012p\n\u000eacquireRequest\u0012+.com.alibaba.arthas.chan" +
                        "nel.proto.AgentInfo\u001a/.com.alibaba.art" +
                        "has.channel.proto.ActionRequest0\u0001\u0012" +
                        "w\n\u000esubmitResponse\u00120.com.alibaba.arthas.channel.pr" +
                        "oto.ActionResponse\u001a/.com.alibaba.arth" +
                        "as.channel.proto.GeneralResult(\u00010\u0001\u0012" +
                        "i\n\bregister\u0012+.com.alibaba.arthas.channel.proto." +
                        "AgentInfo\u001a0.com.alibaba.arthas.channel" +
                        ".proto.RegisterResult\u0012t\n\theartbeat\u00122" +
                        ".com.alibaba.arthas.channel.proto.Heartb" +
                        "eatRequest\u001a3.com.alibaba.arthas.chann" +
                        "el.proto.HeartbeatResponseB\u0002P\u0001b\u0006proto3"
        };
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
                new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
                    public ExtensionRegistry assignDescriptors(
                            Descriptors.FileDescriptor root) {
                        descriptor = root;
                        return null;
                    }
                };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                new Descriptors.FileDescriptor[]{
                        com.google.protobuf.AnyProto.getDescriptor(),
                        com.google.protobuf.WrappersProto.getDescriptor(),
                        ArthasResults.getDescriptor(),
                }, assigner);
        internal_static_com_alibaba_arthas_channel_proto_ExecuteParams_descriptor =
                getDescriptor().getMessageTypes().get(0);
        internal_static_com_alibaba_arthas_channel_proto_ExecuteParams_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_alibaba_arthas_channel_proto_ExecuteParams_descriptor,
                new String[]{"CommandLine", "ExecTimeout", "ResultFormat",});
        internal_static_com_alibaba_arthas_channel_proto_ExecuteResult_descriptor =
                getDescriptor().getMessageTypes().get(1);
        internal_static_com_alibaba_arthas_channel_proto_ExecuteResult_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_alibaba_arthas_channel_proto_ExecuteResult_descriptor,
                new String[]{"Results", "ResultsJson",});
        internal_static_com_alibaba_arthas_channel_proto_ConsoleParams_descriptor =
                getDescriptor().getMessageTypes().get(2);
        internal_static_com_alibaba_arthas_channel_proto_ConsoleParams_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_alibaba_arthas_channel_proto_ConsoleParams_descriptor,
                new String[]{"InputData", "ConsoleId",});
        internal_static_com_alibaba_arthas_channel_proto_ConsoleResult_descriptor =
                getDescriptor().getMessageTypes().get(3);
        internal_static_com_alibaba_arthas_channel_proto_ConsoleResult_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_alibaba_arthas_channel_proto_ConsoleResult_descriptor,
                new String[]{"Results", "ConsoleId",});
        internal_static_com_alibaba_arthas_channel_proto_ConsoleData_descriptor =
                getDescriptor().getMessageTypes().get(4);
        internal_static_com_alibaba_arthas_channel_proto_ConsoleData_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_alibaba_arthas_channel_proto_ConsoleData_descriptor,
                new String[]{"DataType", "DataBytes",});
        internal_static_com_alibaba_arthas_channel_proto_ActionRequest_descriptor =
                getDescriptor().getMessageTypes().get(5);
        internal_static_com_alibaba_arthas_channel_proto_ActionRequest_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_alibaba_arthas_channel_proto_ActionRequest_descriptor,
                new String[]{"AgentId", "RequestId", "Action", "SessionId", "ExecuteParams", "ConsoleParams",});
        internal_static_com_alibaba_arthas_channel_proto_ActionResponse_descriptor =
                getDescriptor().getMessageTypes().get(6);
        internal_static_com_alibaba_arthas_channel_proto_ActionResponse_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_alibaba_arthas_channel_proto_ActionResponse_descriptor,
                new String[]{"AgentId", "RequestId", "Status", "Message", "SessionId", "ExecuteResult", "ConsoleResult",});
        internal_static_com_alibaba_arthas_channel_proto_GeneralResult_descriptor =
                getDescriptor().getMessageTypes().get(7);
        internal_static_com_alibaba_arthas_channel_proto_GeneralResult_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_alibaba_arthas_channel_proto_GeneralResult_descriptor,
                new String[]{"Status", "Message",});
        internal_static_com_alibaba_arthas_channel_proto_HeartbeatRequest_descriptor =
                getDescriptor().getMessageTypes().get(8);
        internal_static_com_alibaba_arthas_channel_proto_HeartbeatRequest_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_alibaba_arthas_channel_proto_HeartbeatRequest_descriptor,
                new String[]{"AgentId", "AgentStatus", "AgentVersion",});
        internal_static_com_alibaba_arthas_channel_proto_HeartbeatResponse_descriptor =
                getDescriptor().getMessageTypes().get(9);
        internal_static_com_alibaba_arthas_channel_proto_HeartbeatResponse_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_alibaba_arthas_channel_proto_HeartbeatResponse_descriptor,
                new String[]{"Status", "Message",});
        internal_static_com_alibaba_arthas_channel_proto_AgentInfo_descriptor =
                getDescriptor().getMessageTypes().get(10);
        internal_static_com_alibaba_arthas_channel_proto_AgentInfo_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_alibaba_arthas_channel_proto_AgentInfo_descriptor,
                new String[]{"AgentId", "AgentStatus", "AgentVersion", "Hostname", "Ip", "OsVersion", "AppName", "ChannelServer", "ClassPath", "ChannelVersion", "ChannelFeatures",});
        internal_static_com_alibaba_arthas_channel_proto_RegisterResult_descriptor =
                getDescriptor().getMessageTypes().get(11);
        internal_static_com_alibaba_arthas_channel_proto_RegisterResult_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_alibaba_arthas_channel_proto_RegisterResult_descriptor,
                new String[]{"Status", "Message",});
        com.google.protobuf.AnyProto.getDescriptor();
        com.google.protobuf.WrappersProto.getDescriptor();
        ArthasResults.getDescriptor();
    }

    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(
            ExtensionRegistry registry) {
        registerAllExtensions(
                (ExtensionRegistryLite) registry);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
}
