/*
 * Exercises the ArthasService gRPC stubs over an in-process transport. Channel is a server
 * implementation that answers each of its four calls with values taken from the request, and the
 * single test calls each of them from a client. register, heartbeat and acquireRequest go through
 * the blocking stub, and acquireRequest returns an iterator over the server's stream.
 * submitResponse is client-streaming, so it uses the async stub and a latch to wait for the server
 * to complete. The channel and server are shut down in finally even when an assertion fails.
 */
package com.alibaba.arthas.channel.proto;

import static org.junit.Assert.assertEquals;

import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ArthasServiceTest {
    static class Channel extends ArthasServiceGrpc.ArthasServiceImplBase {
        @Override public void register(AgentInfo req, StreamObserver<RegisterResult> out) {
            // Putting the agent id in the message lets the client confirm that its request reached
            // this server.
            out.onNext(RegisterResult.newBuilder().setStatus(0).setMessage("registered " + req.getAgentId()).build());
            out.onCompleted();
        }
        @Override public void heartbeat(HeartbeatRequest req, StreamObserver<HeartbeatResponse> out) {
            // Returns the enum constant's name, so IN_SERVICE comes back as the string
            // "IN_SERVICE".
            out.onNext(HeartbeatResponse.newBuilder().setMessage(req.getAgentStatus().name()).build());
            out.onCompleted();
        }
        @Override public void acquireRequest(AgentInfo req, StreamObserver<ActionRequest> out) {
            // Sends exactly one request, with fixed execute params, and then completes the stream.
            out.onNext(ActionRequest.newBuilder().setAgentId(req.getAgentId()).setRequestId("r1").setAction(RequestAction.EXECUTE)
                    .setExecuteParams(ExecuteParams.newBuilder().setCommandLine("thread -n 3").setExecTimeout(5000).setResultFormat(ResultFormat.JSON)).build());
            out.onCompleted();
        }
        @Override public StreamObserver<ActionResponse> submitResponse(final StreamObserver<GeneralResult> out) {
            return new StreamObserver<ActionResponse>() {
                // Each incoming response produces one result in the form requestId:status; for
                // example, r1 with SUCCEEDED gives "r1:SUCCEEDED".
                public void onNext(ActionResponse r) { out.onNext(GeneralResult.newBuilder().setMessage(r.getRequestId() + ":" + r.getStatus()).build()); }
                public void onError(Throwable t) { out.onError(t); }
                // The server completes its side only after the client completes its stream, which
                // is what releases the test's latch.
                public void onCompleted() { out.onCompleted(); }
            };
        }
    }

    @Test
    public void agentAndChannelExchangeEveryCall() throws Exception {
        // Server and channel find each other by the in-process name "arthas", so both builders
        // must use the same name.
        Server server = InProcessServerBuilder.forName("arthas").addService(new Channel()).build().start();
        ManagedChannel ch = InProcessChannelBuilder.forName("arthas").build();
        try {
            AgentInfo agent = AgentInfo.newBuilder().setAgentId("a1").setAgentStatus(AgentStatus.UP).build();
            ArthasServiceGrpc.ArthasServiceBlockingStub stub = ArthasServiceGrpc.newBlockingStub(ch);
            assertEquals("registered a1", stub.register(agent).getMessage());
            assertEquals("IN_SERVICE", stub.heartbeat(HeartbeatRequest.newBuilder().setAgentStatus(AgentStatus.IN_SERVICE).build()).getMessage());

            // A server-streaming call on the blocking stub returns an iterator, and next() blocks
            // until the first message arrives.
            Iterator<ActionRequest> requests = stub.acquireRequest(agent);
            ExecuteParams params = requests.next().getExecuteParams();
            assertEquals("thread -n 3", params.getCommandLine());
            assertEquals(5000, params.getExecTimeout());
            assertEquals(ResultFormat.JSON, params.getResultFormat());

            final List<String> results = new ArrayList<String>();
            final CountDownLatch done = new CountDownLatch(1);
            StreamObserver<ActionResponse> responses = ArthasServiceGrpc.newStub(ch).submitResponse(new StreamObserver<GeneralResult>() {
                public void onNext(GeneralResult r) { results.add(r.getMessage()); }
                // An error also counts down, so the test does not sit out the full timeout; the
                // assertion on results then reports the failure.
                public void onError(Throwable t) { done.countDown(); }
                public void onCompleted() { done.countDown(); }
            });
            responses.onNext(ActionResponse.newBuilder().setRequestId("r1").setStatus(ResponseStatus.SUCCEEDED).build());
            responses.onCompleted();
            // The boolean from await is ignored; if completion does not arrive within 5 seconds,
            // the assertion on results fails instead.
            done.await(5, TimeUnit.SECONDS);
            assertEquals("[r1:SUCCEEDED]", results.toString());
        } finally {
            ch.shutdownNow();
            server.shutdownNow();
        }
    }
}
