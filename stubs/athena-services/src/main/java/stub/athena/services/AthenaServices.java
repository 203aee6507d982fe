package stub.athena.services;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.IOException;

/**
 * Starts, on 127.0.0.1, the stand-ins of 010_athena's outside services and an in-memory MongoDB
 * (the served mongo-java-server, as Debian has no MongoDB):
 * java -jar stub-athena-services.jar [emcPort iamPort dataCenterPort mongoPort]
 * (default 18101 18102 18103 27017, the ports of athena's application.yml).
 */
public class AthenaServices {

    public static void main(String[] args) throws IOException {
        int[] ports = {18101, 18102, 18103, 27017};
        for (int i = 0; i < args.length && i < ports.length; i++) {
            ports[i] = Integer.parseInt(args[i]);
        }
        new EmcServer().start(ports[0]);
        new IamServer().start(ports[1]);
        new DataCenterServer().start(ports[2]);
        new MongoServer(new MemoryBackend()).bind("127.0.0.1", ports[3]);
        System.out.printf("EMC 127.0.0.1:%d, IAM 127.0.0.1:%d, data centre 127.0.0.1:%d, MongoDB 127.0.0.1:%d%n",
                ports[0], ports[1], ports[2], ports[3]);
    }
}
