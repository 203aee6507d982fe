/*
 * Starts a redis-server process in cluster mode on a free local port, running in a fresh temporary
 * directory. The constructor polls through redis-cli until the server answers PING, gives it every
 * hash slot from 0 to 16383, then polls again until it reports cluster_state:ok. Both polls share
 * one 10-second deadline. close stops the process and deletes the directory.
 */
package com.alibaba.arms.apm.plugin.redis.lettuce;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A one-node Redis cluster for the cluster tests: Debian's redis-server started with cluster mode on a free 127.0.0.1
 * port, all hash slots given to it with redis-cli.
 */
final class RedisClusterNode implements AutoCloseable {

    private final Process server;
    private final File dir;
    final int port;

    RedisClusterNode() throws Exception {
        // Binding port 0 lets the OS choose a free port; the socket is closed straight away so
        // redis-server can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        dir = Files.createTempDirectory("redis-cluster").toFile();
        // --save "" and --appendonly no turn off persistence; the working directory receives the
        // node's files and the combined output in redis.log.
        server = new ProcessBuilder("redis-server", "--bind", "127.0.0.1", "--port", String.valueOf(port),
                "--cluster-enabled", "yes", "--save", "", "--appendonly", "no")
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "redis.log")).start();
        // One deadline covers both waits, so the whole startup gets 10 seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (!cli("ping").contains("PONG")) {
            waitUntil(deadline);
        }
        // Until all 16384 slots are assigned the cluster state is not ok, which is why the loop
        // below waits for it.
        cli("cluster", "addslotsrange", "0", "16383");
        while (!cli("cluster", "info").contains("cluster_state:ok")) {
            waitUntil(deadline);
        }
    }

    private String cli(String... command) throws IOException, InterruptedException {
        List<String> line = new ArrayList<>(Arrays.asList("redis-cli", "-h", "127.0.0.1", "-p", String.valueOf(port)));
        line.addAll(Arrays.asList(command));
        Process process = new ProcessBuilder(line).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is read to end of stream first, then the process gets up to 10 seconds to
        // exit; its exit code is never checked.
        process.waitFor(10, TimeUnit.SECONDS);
        return out;
    }

    private static void waitUntil(long deadline) throws InterruptedException {
        if (System.currentTimeMillis() > deadline) {
            throw new IllegalStateException("the cluster node did not come up");
        }
        Thread.sleep(100);
    }

    @Override
    public void close() throws InterruptedException {
        server.destroy();
        server.waitFor(10, TimeUnit.SECONDS);
        // Only files directly inside dir are deleted, and dir.delete returns false instead of
        // throwing if anything is left in it.
        for (File file : dir.listFiles()) {
            file.delete();
        }
        dir.delete();
    }
}
