/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): where reported service metadata goes. The real agent sends it
 * to its control server; here each report is logged, kept as the current metadata of its service (key: type +
 * service name / interface + side), marked offline by gracefulShutDown() and online again by online(); when the
 * setting profiler.micro.service.metadata.out names a file, each report and status change is appended to it.
 */
package com.navercorp.pinpoint.bootstrap.microservice.metadata;

import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceSettings;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MetadataStore {

    private static final Logger LOGGER = Logger.getLogger(MetadataStore.class.getName());
    private static final Map<String, MicroServiceMetaData> CURRENT = new ConcurrentHashMap<String, MicroServiceMetaData>();
    private static volatile boolean online = true;

    private MetadataStore() {
    }

    public static void store(String type, MicroServiceMetaData metaData) {
        Map<String, String> p = metaData.getParameters();
        String service = p == null ? "" : p.containsKey("interface") ? p.get("interface") : p.get("serviceName");
        String key = type + "/" + metaData.getServiceType() + "/" + service + "/" + (p == null ? "" : p.get("side"));
        CURRENT.put(key, metaData);
        write("METADATA " + type + " " + (online ? "online" : "offline") + " " + metaData);
    }

    public static void gracefulShutDown() {
        online = false;
        write("METADATA status offline services=" + CURRENT.keySet());
    }

    public static void online() {
        online = true;
        write("METADATA status online services=" + CURRENT.keySet());
    }

    private static void write(String line) {
        LOGGER.info(line);
        String out = MicroServiceSettings.get("profiler.micro.service.metadata.out", null);
        if (out == null) {
            return;
        }
        synchronized (MetadataStore.class) {
            try (Writer writer = new FileWriter(out, true)) {
                writer.write(line + System.lineSeparator());
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "cannot write " + out, e);
            }
        }
    }
}
