/*
 * Base class for Spring Boot integration tests. Its static block starts an in-memory MongoDB and
 * local HTTP servers for the outside modules on free ports, and points the application's
 * properties at them through system properties before the Spring context is built. Subclasses then
 * call the running app through TestRestTemplate, using helpers that log in at the IAM server,
 * grant roles and send JSON with the auth header. A @Before step rebinds the static context
 * holders to the current context.
 */
package com.drarenor.athena;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.ai.GPTConverter;
import com.drarenor.athena.config.AppContext;
import com.drarenor.athena.service.ai.GPTConverterFactory;
import com.drarenor.athena.utils.user.UserHelper;

import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.junit4.SpringRunner;

import stub.athena.services.AbiServer;
import stub.athena.services.DataCenterServer;
import stub.athena.services.DeployServer;
import stub.athena.services.DevOmServer;
import stub.athena.services.DmcServer;
import stub.athena.services.DmpServer;
import stub.athena.services.KafkaMiddleServer;
import stub.athena.services.EmcServer;
import stub.athena.services.IamServer;
import stub.athena.services.OperatePlatformServer;
import stub.athena.services.PlatformServer;

/**
 * Runs the app on a random port against an in-process MongoDB (mongo-java-server), MariaDB on
 * 127.0.0.1:3306 (database, user and password athena) and the stand-ins of the outside services.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = AthenaApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class AthenaTestBase {
    /**
     * Kept as fields so tests can read what the servers received, such as DEPLOY.deployments() or
     * DMC.file(...).
     */
    protected static final EmcServer EMC;
    protected static final IamServer IAM;
    protected static final DataCenterServer DATA_CENTER;
    protected static final DeployServer DEPLOY;
    protected static final DevOmServer DEV_OM;
    protected static final DmcServer DMC;
    protected static final KafkaMiddleServer KAFKA_MIDDLE;
    protected static final AbiServer ABI;
    protected static final PlatformServer PLATFORM;
    /**
     * Makes the tenants and keys of one run its own, as MariaDB keeps rows between runs.
     */
    protected static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    static {
        // Static initialisation runs when the first test instance is created, which SpringRunner
        // does before loading the context, so these system properties reach Spring's environment.
        try {
            MongoServer mongo = new MongoServer(new MemoryBackend());
            // Port 0 takes a free port; the real port is read back with getLocalAddress.
            mongo.bind("127.0.0.1", 0);
            InetSocketAddress address = mongo.getLocalAddress();
            System.setProperty("spring.data.mongodb.uri", "mongodb://127.0.0.1:" + address.getPort());
            // start(0) likewise takes a free port, which is read back with getPort().
            EMC = (EmcServer) new EmcServer().start(0);
            System.setProperty("module.emc.domain", "http://127.0.0.1:" + EMC.getPort());
            IAM = (IamServer) new IamServer().start(0);
            System.setProperty("module.iam.domain", "http://127.0.0.1:" + IAM.getPort());
            DATA_CENTER = (DataCenterServer) new DataCenterServer().start(0);
            System.setProperty("module.dataCenter.domain", "http://127.0.0.1:" + DATA_CENTER.getPort());
            // The deploy server is built with the IAM server, and all three deploy module domains
            // point at it.
            DEPLOY = (DeployServer) new DeployServer(IAM).start(0);
            for (String module : new String[]{"deploy", "deploy_service", "test_deploy_service"}) {
                System.setProperty("module." + module + ".domain", "http://127.0.0.1:" + DEPLOY.getPort());
            }
            DEV_OM = (DevOmServer) new DevOmServer().start(0);
            System.setProperty("module.devOm.domain", "http://127.0.0.1:" + DEV_OM.getPort());
            DMC = (DmcServer) new DmcServer().start(0);
            System.setProperty("dmc.url", "http://127.0.0.1:" + DMC.getPort());
            KAFKA_MIDDLE = (KafkaMiddleServer) new KafkaMiddleServer().start(0);
            System.setProperty("module.kafka_middle.domain", "http://127.0.0.1:" + KAFKA_MIDDLE.getPort());
            // rest-url.airh is served by the Kafka-middle server under its /airh path.
            System.setProperty("rest-url.airh", "http://127.0.0.1:" + KAFKA_MIDDLE.getPort() + "/airh");
            ABI = (AbiServer) new AbiServer().start(0);
            System.setProperty("module.abi.domain", "http://127.0.0.1:" + ABI.getPort());
            // abi and tbb share one server.
            System.setProperty("module.tbb.domain", "http://127.0.0.1:" + ABI.getPort());
            // The operate-platform and DMP servers are not kept in fields; only their ports are
            // published.
            System.setProperty("operatePlatform.domain", "http://127.0.0.1:" + new OperatePlatformServer().start(0).getPort());
            System.setProperty("module.dmp.domain", "http://127.0.0.1:" + new DmpServer().start(0).getPort());
            PLATFORM = (PlatformServer) new PlatformServer().start(0);
            // Six platform modules share one server.
            for (String module : new String[]{"gmc", "cac", "uibot", "eai", "eoc", "dptai"}) {
                System.setProperty("module." + module + ".domain", "http://127.0.0.1:" + PLATFORM.getPort());
            }
            // a configured forwarding prefix: the tenant goes in a header, the answer gets the caller's tenant
            System.setProperty("customization.interceptors[0].prefix", "/echoApi/");
            // Indexed keys such as interceptors[0] and headers[0] bind to list entries through
            // Spring Boot's relaxed binding.
            System.setProperty("customization.interceptors[0].forward-url", "http://127.0.0.1:" + DEV_OM.getPort() + "/echo");
            System.setProperty("customization.interceptors[0].headers[0].name", "token");
            System.setProperty("customization.interceptors[0].headers[0].value", "#tenant.tenantId");
            System.setProperty("customization.interceptors[0].resp-body[0].name", "tenant");
            System.setProperty("customization.interceptors[0].resp-body[0].value", "#tenant.tenantName");
        } catch (Exception e) {
            // Any start-up failure fails class initialisation, so every subclass's tests error out
            // rather than run against missing servers.
            throw new IllegalStateException(e);
        }
    }

    /**
     * TestRestTemplate is already bound to the random port, so the paths given here are relative.
     */
    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * UserHelper, AppContext and GPTConverterFactory keep the last started context's beans
     * statically; tests with their own context (their own properties) would leave them pointing
     * at a closed one.
     */
    @Before
    public void bindStaticContexts() {
        // The new instances are discarded; only the static state that their setters write matters.
        new UserHelper().setApplicationContext(applicationContext);
        new AppContext().setApplicationContext(applicationContext);
        // Constructed only so that its constructor stores the converters found in this context.
        new GPTConverterFactory(new ArrayList<>(applicationContext.getBeansOfType(GPTConverter.class).values()));
    }

    /**
     * An IAM token of a user of the tenant; teamId "3" is the platform's own (inner ISV) team.
     */
    protected static String login(String tenantId, String teamId) {
        // Builds the user JSON with tenantSid as tenantId plus "-sid" and tenantName equal to
        // tenantId. For example, login("t1", "3") logs in user u1 of tenant t1 with sid t1-sid,
        // and the IAM server returns its token.
        return IAM.login(JSON.parseObject(String.format("{\"id\":7,\"tenantId\":\"%s\",\"tenantSid\":\"%s\","
                + "\"tenantName\":\"%s\",\"teamId\":\"%s\",\"userId\":\"u1\",\"name\":\"tester\"}", tenantId, tenantId + "-sid", tenantId, teamId)));
    }

    /**
     * Gives a role the way the designer does (POST /auth/grantAuthForPrivate), in the token's tenant.
     */
    protected void grant(String token, String userId, String role) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The callForPrivate header is sent with the value athena-designer, as the designer sends
        // it, and the token header carries the caller.
        headers.add("callForPrivate", "athena-designer");
        headers.add("digi-middleware-auth-user", token);
        rest.exchange("/auth/grantAuthForPrivate", HttpMethod.POST,
                new HttpEntity<>("{\"userId\":\"" + userId + "\",\"role\":\"" + role + "\"}", headers), String.class);
    }

    /**
     * Anonymous POST, with no token header.
     */
    protected JSONObject post(String path, String json) {
        return call(HttpMethod.POST, path, json, null);
    }

    protected JSONObject call(HttpMethod method, String path, String json, String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Asks for English messages through the locale header.
        headers.add("locale", "en_US");
        // A null token sends the request anonymously.
        if (token != null) {
            headers.add("digi-middleware-auth-user", token);
        }
        // TestRestTemplate does not throw on error statuses, so the body is parsed whatever the
        // status, and tests check the body's code field.
        return JSON.parseObject(rest.exchange(path, method, new HttpEntity<>(json, headers), String.class).getBody());
    }
}
