/*
 * Defines the client and server plumbing for one RPC service with four calls: server-streaming
 * acquireRequest (one AgentInfo in, a stream of ActionRequest out), bidirectional submitResponse
 * (ActionResponse in, GeneralResult out), and unary register and heartbeat. Each call's gRPC
 * MethodDescriptor is built lazily on first use and cached in a volatile static field. The client
 * stubs and the server binding both read these cached descriptors. On the server, a subclass of
 * ArthasServiceImplBase overrides handlers, bindService wraps each one in a MethodHandlers keyed
 * by an integer id, and MethodHandlers routes incoming calls back to the override.
 */
package com.alibaba.arthas.channel.proto;

import static io.grpc.MethodDescriptor.generateFullMethodName;
import static io.grpc.stub.ClientCalls.asyncBidiStreamingCall;
import static io.grpc.stub.ClientCalls.asyncServerStreamingCall;
import static io.grpc.stub.ClientCalls.asyncUnaryCall;
import static io.grpc.stub.ClientCalls.blockingServerStreamingCall;
import static io.grpc.stub.ClientCalls.blockingUnaryCall;
import static io.grpc.stub.ClientCalls.futureUnaryCall;
import static io.grpc.stub.ServerCalls.asyncBidiStreamingCall;
import static io.grpc.stub.ServerCalls.asyncServerStreamingCall;
import static io.grpc.stub.ServerCalls.asyncUnaryCall;
import static io.grpc.stub.ServerCalls.asyncUnimplementedStreamingCall;
import static io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall;

/**
 * Only static members and nested types live here; the private constructor keeps it from being
 * instantiated.
 */
public final class ArthasServiceGrpc {

  private ArthasServiceGrpc() {}

  /**
   * Prefix of every full method name in the annotations and the name given to the
   * ServiceDescriptor. The descriptor builders repeat the same text as a literal rather than using
   * this constant, so a rename must touch both.
   */
  public static final String SERVICE_NAME = "com.alibaba.arthas.channel.proto.ArthasService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.alibaba.arthas.channel.proto.AgentInfo,
      com.alibaba.arthas.channel.proto.ActionRequest> getAcquireRequestMethod;

  /**
   * The annotation repeats the full name, message types and call kind that the builder below sets,
   * so tools can read them without calling the method; the two must stay in agreement.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "acquireRequest",
      requestType = com.alibaba.arthas.channel.proto.AgentInfo.class,
      responseType = com.alibaba.arthas.channel.proto.ActionRequest.class,
      methodType = io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
  public static io.grpc.MethodDescriptor<com.alibaba.arthas.channel.proto.AgentInfo,
      com.alibaba.arthas.channel.proto.ActionRequest> getAcquireRequestMethod() {
    // The volatile field is read into a local so the common path, once the descriptor exists,
    // costs a single volatile read.
    io.grpc.MethodDescriptor<com.alibaba.arthas.channel.proto.AgentInfo, com.alibaba.arthas.channel.proto.ActionRequest> getAcquireRequestMethod;
    // Double-checked locking: the unlocked check is the fast path, and the second check under the
    // class lock stops two racing threads from each building a descriptor.
    if ((getAcquireRequestMethod = ArthasServiceGrpc.getAcquireRequestMethod) == null) {
      synchronized (ArthasServiceGrpc.class) {
        if ((getAcquireRequestMethod = ArthasServiceGrpc.getAcquireRequestMethod) == null) {
          // Writing the fully built descriptor to the volatile field publishes it to other
          // threads. The marshallers use each message's default instance as the prototype for
          // parsing, and the schema supplier resolves the protobuf method by the name
          // "acquireRequest" only when asked.
          ArthasServiceGrpc.getAcquireRequestMethod = getAcquireRequestMethod =
              io.grpc.MethodDescriptor.<com.alibaba.arthas.channel.proto.AgentInfo, com.alibaba.arthas.channel.proto.ActionRequest>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
              .setFullMethodName(generateFullMethodName(
                  "com.alibaba.arthas.channel.proto.ArthasService", "acquireRequest"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.alibaba.arthas.channel.proto.AgentInfo.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.alibaba.arthas.channel.proto.ActionRequest.getDefaultInstance()))
              .setSchemaDescriptor(new ArthasServiceMethodDescriptorSupplier("acquireRequest"))
              .build();
        }
      }
    }
    return getAcquireRequestMethod;
  }

  /**
   * Cache for the submitResponse descriptor, filled by the getter below.
   */
  private static volatile io.grpc.MethodDescriptor<com.alibaba.arthas.channel.proto.ActionResponse,
      com.alibaba.arthas.channel.proto.GeneralResult> getSubmitResponseMethod;

  /**
   * BIDI_STREAMING means each side sends any number of messages on one call, independently of the
   * other.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "submitResponse",
      requestType = com.alibaba.arthas.channel.proto.ActionResponse.class,
      responseType = com.alibaba.arthas.channel.proto.GeneralResult.class,
      methodType = io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
  public static io.grpc.MethodDescriptor<com.alibaba.arthas.channel.proto.ActionResponse,
      com.alibaba.arthas.channel.proto.GeneralResult> getSubmitResponseMethod() {
    io.grpc.MethodDescriptor<com.alibaba.arthas.channel.proto.ActionResponse, com.alibaba.arthas.channel.proto.GeneralResult> getSubmitResponseMethod;
    // Same lazy, locked, one-time build as getAcquireRequestMethod, here with ActionResponse
    // requests and GeneralResult replies.
    if ((getSubmitResponseMethod = ArthasServiceGrpc.getSubmitResponseMethod) == null) {
      synchronized (ArthasServiceGrpc.class) {
        if ((getSubmitResponseMethod = ArthasServiceGrpc.getSubmitResponseMethod) == null) {
          ArthasServiceGrpc.getSubmitResponseMethod = getSubmitResponseMethod =
              io.grpc.MethodDescriptor.<com.alibaba.arthas.channel.proto.ActionResponse, com.alibaba.arthas.channel.proto.GeneralResult>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
              .setFullMethodName(generateFullMethodName(
                  "com.alibaba.arthas.channel.proto.ArthasService", "submitResponse"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.alibaba.arthas.channel.proto.ActionResponse.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.alibaba.arthas.channel.proto.GeneralResult.getDefaultInstance()))
              .setSchemaDescriptor(new ArthasServiceMethodDescriptorSupplier("submitResponse"))
              .build();
        }
      }
    }
    return getSubmitResponseMethod;
  }

  /**
   * Cache for the register descriptor; AgentInfo is also the request type of acquireRequest, but
   * each call has its own descriptor.
   */
  private static volatile io.grpc.MethodDescriptor<com.alibaba.arthas.channel.proto.AgentInfo,
      com.alibaba.arthas.channel.proto.RegisterResult> getRegisterMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "register",
      requestType = com.alibaba.arthas.channel.proto.AgentInfo.class,
      responseType = com.alibaba.arthas.channel.proto.RegisterResult.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.alibaba.arthas.channel.proto.AgentInfo,
      com.alibaba.arthas.channel.proto.RegisterResult> getRegisterMethod() {
    io.grpc.MethodDescriptor<com.alibaba.arthas.channel.proto.AgentInfo, com.alibaba.arthas.channel.proto.RegisterResult> getRegisterMethod;
    // Same double-checked build pattern; UNARY means exactly one request and one reply.
    if ((getRegisterMethod = ArthasServiceGrpc.getRegisterMethod) == null) {
      synchronized (ArthasServiceGrpc.class) {
        if ((getRegisterMethod = ArthasServiceGrpc.getRegisterMethod) == null) {
          ArthasServiceGrpc.getRegisterMethod = getRegisterMethod =
              io.grpc.MethodDescriptor.<com.alibaba.arthas.channel.proto.AgentInfo, com.alibaba.arthas.channel.proto.RegisterResult>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "com.alibaba.arthas.channel.proto.ArthasService", "register"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.alibaba.arthas.channel.proto.AgentInfo.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.alibaba.arthas.channel.proto.RegisterResult.getDefaultInstance()))
              .setSchemaDescriptor(new ArthasServiceMethodDescriptorSupplier("register"))
              .build();
        }
      }
    }
    return getRegisterMethod;
  }

  /**
   * Cache for the heartbeat descriptor.
   */
  private static volatile io.grpc.MethodDescriptor<com.alibaba.arthas.channel.proto.HeartbeatRequest,
      com.alibaba.arthas.channel.proto.HeartbeatResponse> getHeartbeatMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "heartbeat",
      requestType = com.alibaba.arthas.channel.proto.HeartbeatRequest.class,
      responseType = com.alibaba.arthas.channel.proto.HeartbeatResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.alibaba.arthas.channel.proto.HeartbeatRequest,
      com.alibaba.arthas.channel.proto.HeartbeatResponse> getHeartbeatMethod() {
    io.grpc.MethodDescriptor<com.alibaba.arthas.channel.proto.HeartbeatRequest, com.alibaba.arthas.channel.proto.HeartbeatResponse> getHeartbeatMethod;
    // Same double-checked build pattern, for the HeartbeatRequest to HeartbeatResponse unary call.
    if ((getHeartbeatMethod = ArthasServiceGrpc.getHeartbeatMethod) == null) {
      synchronized (ArthasServiceGrpc.class) {
        if ((getHeartbeatMethod = ArthasServiceGrpc.getHeartbeatMethod) == null) {
          ArthasServiceGrpc.getHeartbeatMethod = getHeartbeatMethod =
              io.grpc.MethodDescriptor.<com.alibaba.arthas.channel.proto.HeartbeatRequest, com.alibaba.arthas.channel.proto.HeartbeatResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "com.alibaba.arthas.channel.proto.ArthasService", "heartbeat"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.alibaba.arthas.channel.proto.HeartbeatRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.alibaba.arthas.channel.proto.HeartbeatResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ArthasServiceMethodDescriptorSupplier("heartbeat"))
              .build();
        }
      }
    }
    return getHeartbeatMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static ArthasServiceStub newStub(io.grpc.Channel channel) {
    // The async stub is the only one with submitResponse, because that call hands back a request
    // observer rather than a value.
    return new ArthasServiceStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static ArthasServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // The blocking stub has acquireRequest, register and heartbeat, but not submitResponse.
    return new ArthasServiceBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static ArthasServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // The future stub has only register and heartbeat, the two unary calls.
    return new ArthasServiceFutureStub(channel);
  }

  /**
   * A server subclasses this and overrides the calls it serves. Each default replies to the caller
   * with status UNIMPLEMENTED, so a call left unoverridden fails cleanly rather than hanging.
   */
  public static abstract class ArthasServiceImplBase implements io.grpc.BindableService {

    public void acquireRequest(com.alibaba.arthas.channel.proto.AgentInfo request,
        io.grpc.stub.StreamObserver<com.alibaba.arthas.channel.proto.ActionRequest> responseObserver) {
      asyncUnimplementedUnaryCall(getAcquireRequestMethod(), responseObserver);
    }

    public io.grpc.stub.StreamObserver<com.alibaba.arthas.channel.proto.ActionResponse> submitResponse(
        io.grpc.stub.StreamObserver<com.alibaba.arthas.channel.proto.GeneralResult> responseObserver) {
      // The default reports UNIMPLEMENTED on responseObserver and returns an observer that
      // discards whatever the client streams in.
      return asyncUnimplementedStreamingCall(getSubmitResponseMethod(), responseObserver);
    }

    public void register(com.alibaba.arthas.channel.proto.AgentInfo request,
        io.grpc.stub.StreamObserver<com.alibaba.arthas.channel.proto.RegisterResult> responseObserver) {
      asyncUnimplementedUnaryCall(getRegisterMethod(), responseObserver);
    }

    public void heartbeat(com.alibaba.arthas.channel.proto.HeartbeatRequest request,
        io.grpc.stub.StreamObserver<com.alibaba.arthas.channel.proto.HeartbeatResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getHeartbeatMethod(), responseObserver);
    }

    /**
     * Final so subclasses cannot change the routing. Each descriptor is paired with a server-call
     * adapter of the matching kind and a MethodHandlers holding that call's id. The id picks the
     * switch branch in MethodHandlers.invoke, so pairing an id with the wrong adapter kind ends in
     * the AssertionError there.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getAcquireRequestMethod(),
            asyncServerStreamingCall(
              new MethodHandlers<
                com.alibaba.arthas.channel.proto.AgentInfo,
                com.alibaba.arthas.channel.proto.ActionRequest>(
                  this, METHODID_ACQUIRE_REQUEST)))
          .addMethod(
            getSubmitResponseMethod(),
            asyncBidiStreamingCall(
              new MethodHandlers<
                com.alibaba.arthas.channel.proto.ActionResponse,
                com.alibaba.arthas.channel.proto.GeneralResult>(
                  this, METHODID_SUBMIT_RESPONSE)))
          .addMethod(
            getRegisterMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                com.alibaba.arthas.channel.proto.AgentInfo,
                com.alibaba.arthas.channel.proto.RegisterResult>(
                  this, METHODID_REGISTER)))
          .addMethod(
            getHeartbeatMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                com.alibaba.arthas.channel.proto.HeartbeatRequest,
                com.alibaba.arthas.channel.proto.HeartbeatResponse>(
                  this, METHODID_HEARTBEAT)))
          .build();
    }
  }

  /**
   * Non-blocking client: every call opens a fresh ClientCall on the channel with this stub's
   * current CallOptions, and results arrive on the caller's StreamObserver.
   */
  public static final class ArthasServiceStub extends io.grpc.stub.AbstractStub<ArthasServiceStub> {
    private ArthasServiceStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ArthasServiceStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls this from its with-style option methods to make a copy that shares the
     * channel but carries the new CallOptions.
     */
    @java.lang.Override
    protected ArthasServiceStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ArthasServiceStub(channel, callOptions);
    }

    public void acquireRequest(com.alibaba.arthas.channel.proto.AgentInfo request,
        io.grpc.stub.StreamObserver<com.alibaba.arthas.channel.proto.ActionRequest> responseObserver) {
      // Sends the single AgentInfo, then delivers each ActionRequest to responseObserver as it
      // arrives, until onCompleted or onError.
      asyncServerStreamingCall(
          getChannel().newCall(getAcquireRequestMethod(), getCallOptions()), request, responseObserver);
    }

    public io.grpc.stub.StreamObserver<com.alibaba.arthas.channel.proto.ActionResponse> submitResponse(
        io.grpc.stub.StreamObserver<com.alibaba.arthas.channel.proto.GeneralResult> responseObserver) {
      // The returned observer is the send side: the caller pushes ActionResponse messages into it
      // and calls onCompleted to end its half of the stream, while GeneralResult replies go to
      // responseObserver.
      return asyncBidiStreamingCall(
          getChannel().newCall(getSubmitResponseMethod(), getCallOptions()), responseObserver);
    }

    public void register(com.alibaba.arthas.channel.proto.AgentInfo request,
        io.grpc.stub.StreamObserver<com.alibaba.arthas.channel.proto.RegisterResult> responseObserver) {
      // One AgentInfo out, one RegisterResult or an error back on responseObserver.
      asyncUnaryCall(
          getChannel().newCall(getRegisterMethod(), getCallOptions()), request, responseObserver);
    }

    public void heartbeat(com.alibaba.arthas.channel.proto.HeartbeatRequest request,
        io.grpc.stub.StreamObserver<com.alibaba.arthas.channel.proto.HeartbeatResponse> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(getHeartbeatMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * The calling thread waits for results; failures are thrown as StatusRuntimeException.
   */
  public static final class ArthasServiceBlockingStub extends io.grpc.stub.AbstractStub<ArthasServiceBlockingStub> {
    private ArthasServiceBlockingStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ArthasServiceBlockingStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Copies the stub with new CallOptions, as in the async stub.
     */
    @java.lang.Override
    protected ArthasServiceBlockingStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ArthasServiceBlockingStub(channel, callOptions);
    }

    public java.util.Iterator<com.alibaba.arthas.channel.proto.ActionRequest> acquireRequest(
        com.alibaba.arthas.channel.proto.AgentInfo request) {
      // Returns at once; the iterator's hasNext and next block until the next ActionRequest
      // arrives or the stream ends, and a failed call surfaces from the iterator.
      return blockingServerStreamingCall(
          getChannel(), getAcquireRequestMethod(), getCallOptions(), request);
    }

    public com.alibaba.arthas.channel.proto.RegisterResult register(com.alibaba.arthas.channel.proto.AgentInfo request) {
      // Blocks until the RegisterResult arrives or the call fails.
      return blockingUnaryCall(
          getChannel(), getRegisterMethod(), getCallOptions(), request);
    }

    public com.alibaba.arthas.channel.proto.HeartbeatResponse heartbeat(com.alibaba.arthas.channel.proto.HeartbeatRequest request) {
      // Blocks until the HeartbeatResponse arrives, so an unset deadline in CallOptions can leave
      // the caller waiting indefinitely.
      return blockingUnaryCall(
          getChannel(), getHeartbeatMethod(), getCallOptions(), request);
    }
  }

  /**
   * Each call returns a Guava ListenableFuture at once; it completes with the reply or fails with
   * the call's status.
   */
  public static final class ArthasServiceFutureStub extends io.grpc.stub.AbstractStub<ArthasServiceFutureStub> {
    private ArthasServiceFutureStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ArthasServiceFutureStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ArthasServiceFutureStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ArthasServiceFutureStub(channel, callOptions);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.alibaba.arthas.channel.proto.RegisterResult> register(
        com.alibaba.arthas.channel.proto.AgentInfo request) {
      // The request is sent as soon as the future is created; cancelling the future cancels the
      // call.
      return futureUnaryCall(
          getChannel().newCall(getRegisterMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.alibaba.arthas.channel.proto.HeartbeatResponse> heartbeat(
        com.alibaba.arthas.channel.proto.HeartbeatRequest request) {
      return futureUnaryCall(
          getChannel().newCall(getHeartbeatMethod(), getCallOptions()), request);
    }
  }

  /**
   * Local keys used only for dispatch inside MethodHandlers; they must be distinct but need not
   * follow the order in the service descriptor. Here the three single-request calls take 0 to 2
   * and the streaming-request call takes 3.
   */
  private static final int METHODID_ACQUIRE_REQUEST = 0;
  private static final int METHODID_REGISTER = 1;
  private static final int METHODID_HEARTBEAT = 2;
  private static final int METHODID_SUBMIT_RESPONSE = 3;

  /**
   * One class implements all four server-call interfaces so a single type can back every call
   * kind; the adapter chosen in bindService decides which invoke overload gRPC calls.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The service object whose overridden methods receive the calls; shared by all four handlers
     * created in bindService.
     */
    private final ArthasServiceImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(ArthasServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * Used for unary and server-streaming calls, where the request arrives as a single message.
     * The unchecked casts hold because bindService pairs each id with a descriptor of exactly
     * those message types.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_ACQUIRE_REQUEST:
          serviceImpl.acquireRequest((com.alibaba.arthas.channel.proto.AgentInfo) request,
              (io.grpc.stub.StreamObserver<com.alibaba.arthas.channel.proto.ActionRequest>) responseObserver);
          break;
        case METHODID_REGISTER:
          serviceImpl.register((com.alibaba.arthas.channel.proto.AgentInfo) request,
              (io.grpc.stub.StreamObserver<com.alibaba.arthas.channel.proto.RegisterResult>) responseObserver);
          break;
        case METHODID_HEARTBEAT:
          serviceImpl.heartbeat((com.alibaba.arthas.channel.proto.HeartbeatRequest) request,
              (io.grpc.stub.StreamObserver<com.alibaba.arthas.channel.proto.HeartbeatResponse>) responseObserver);
          break;
        default:
          // Reached only if an id was bound with the wrong kind of adapter, for example
          // METHODID_SUBMIT_RESPONSE with asyncUnaryCall.
          throw new AssertionError();
      }
    }

    /**
     * Used for client-streaming and bidirectional calls: gRPC passes in the reply observer and
     * feeds incoming messages to the observer this returns. Only submitResponse is routed here.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_SUBMIT_RESPONSE:
          return (io.grpc.stub.StreamObserver<Req>) serviceImpl.submitResponse(
              (io.grpc.stub.StreamObserver<com.alibaba.arthas.channel.proto.GeneralResult>) responseObserver);
        default:
          // Any other id bound to a streaming-request adapter would mean bindService and this
          // switch disagree.
          throw new AssertionError();
      }
    }
  }

  /**
   * Gives gRPC reflection and tooling access to the protobuf schema. The file descriptor comes
   * from ArthasServiceOuterClass, and the service is found by its short name "ArthasService",
   * which must match the proto.
   */
  private static abstract class ArthasServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    ArthasServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return com.alibaba.arthas.channel.proto.ArthasServiceOuterClass.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Protobuf's findServiceByName returns null when no service has that name, so a renamed
      // proto service leaves this null.
      return getFileDescriptor().findServiceByName("ArthasService");
    }
  }

  /**
   * Schema attached to the whole ServiceDescriptor; it adds nothing beyond the file and service
   * lookups of its base.
   */
  private static final class ArthasServiceFileDescriptorSupplier
      extends ArthasServiceBaseDescriptorSupplier {
    ArthasServiceFileDescriptorSupplier() {}
  }

  /**
   * Attached to each MethodDescriptor, one instance per call, so reflection can find that call's
   * protobuf definition.
   */
  private static final class ArthasServiceMethodDescriptorSupplier
      extends ArthasServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    ArthasServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Looks the method up by its proto name each time it is called; the string passed in, such
      // as "heartbeat", must match the proto method name exactly.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Lazily built descriptor of the whole service, shared by bindService and tooling.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Same double-checked locking as the method getters. The four getters called inside the lock
   * synchronize on the same class monitor, and Java monitors are reentrant, so the nested locking
   * cannot deadlock the thread that holds it.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (ArthasServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // The service descriptor lists all four calls, so bindService must register every one of
          // them.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new ArthasServiceFileDescriptorSupplier())
              .addMethod(getAcquireRequestMethod())
              .addMethod(getSubmitResponseMethod())
              .addMethod(getRegisterMethod())
              .addMethod(getHeartbeatMethod())
              .build();
        }
      }
    }
    return result;
  }
}
