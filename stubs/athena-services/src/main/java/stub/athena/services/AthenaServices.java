package stub.athena.services;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.IOException;

/**
 * Starts, on 127.0.0.1, the stand-ins of 010_athena's outside services and an in-memory MongoDB
 * (the served mongo-java-server, as Debian has no MongoDB):
 * java -jar stub-athena-services.jar [emcPort iamPort dataCenterPort mongoPort deployPort devOmPort dmcPort kafkaMiddlePort
 * abiPort operatePlatformPort dmpPort platformPort]
 * (default 18101 18102 18103 27017 18104 18105 18106 18107 18108 18131 18132 18140, the ports of athena's application.yml).
 */
public class AthenaServices {

    public static void main(String[] args) throws IOException {
        int[] ports = {18101, 18102, 18103, 27017, 18104, 18105, 18106, 18107, 18108, 18131, 18132, 18140};
        for (int i = 0; i < args.length && i < ports.length; i++) {
            ports[i] = Integer.parseInt(args[i]);
        }
        new EmcServer().start(ports[0]);
        IamServer iam = (IamServer) new IamServer().start(ports[1]);
        new DataCenterServer().start(ports[2]);
        new MongoServer(new MemoryBackend()).bind("127.0.0.1", ports[3]);
        new DeployServer(iam).start(ports[4]);
        new DevOmServer().start(ports[5]);
        new DmcServer().start(ports[6]);
        new KafkaMiddleServer().start(ports[7]);
        new AbiServer().start(ports[8]);
        new OperatePlatformServer().start(ports[9]);
        new DmpServer().start(ports[10]);
        new PlatformServer().start(ports[11]);
        System.out.printf("EMC 127.0.0.1:%d, IAM 127.0.0.1:%d, data centre 127.0.0.1:%d, MongoDB 127.0.0.1:%d, deploy 127.0.0.1:%d, dev-ops 127.0.0.1:%d, DMC 127.0.0.1:%d, kafka-middle 127.0.0.1:%d,"
                + " ABI/TBB 127.0.0.1:%d, operate platform 127.0.0.1:%d, DMP 127.0.0.1:%d, EAI/CAC/EOC/UIBot 127.0.0.1:%d%n",
                ports[0], ports[1], ports[2], ports[3], ports[4], ports[5], ports[6], ports[7], ports[8], ports[9], ports[10], ports[11]);
    }
}
