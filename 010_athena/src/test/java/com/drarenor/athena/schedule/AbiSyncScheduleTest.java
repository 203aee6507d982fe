/*
 * Builds an in-memory zip holding one report JSON, passes it to DMC.upload, and stores the
 * returned file id in a compiledData document for one application. It then polls abiSyncData until
 * a row with the report's resid appears. The row's source must be package, its code the report's
 * code, and its file id the uploaded one. DirtiesContext closes this context after the class, so
 * the context with the schedule switched on is not reused by other test classes.
 */
package com.drarenor.athena.schedule;

import static org.junit.Assert.assertEquals;

import com.drarenor.athena.AthenaTestBase;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bson.Document;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.TestPropertySource;

/**
 * The ABI sync runs on its cron once schedule.open is on: a report resid in compiled design data kept in the DMC
 * becomes an abiSyncData row.
 */
@DirtiesContext
@TestPropertySource(properties = {"schedule.open=true", "jobCron.AbiSyncSchedule=*/1 * * * * *"})
public class AbiSyncScheduleTest extends AthenaTestBase {

    // The test writes and reads documents in the configured database directly through the driver.
    @Autowired
    private MongoClient mongoClient;
    @Value("${spring.data.mongodb.database}")
    private String database;

    @Test
    public void compiledReportResIdIsSynced() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("mongo/knowledgegraphSystem/activityConfigs/report.json"));
            // The row's code is expected to come from this JSON's code, and its resid from the
            // STATEMENT__resid_zh_CN field under pages.condition-detail.extendedFields.
            out.write(("{\"code\":\"rpt-" + RUN + "\",\"pages\":{\"condition-detail\":{\"extendedFields\":"
                    + "{\"STATEMENT__resid_zh_CN\":\"res-" + RUN + "\"}}}}").getBytes(StandardCharsets.UTF_8));
        }
        String fileId = DMC.upload("design.zip", zip.toByteArray());
        MongoDatabase db = mongoClient.getDatabase(database);
        // designDataFileId links this compiled record to the uploaded zip; time lies five seconds
        // ahead of now.
        db.getCollection("compiledData").insertOne(new Document("application", "app-" + RUN).append("code", "app-" + RUN)
                .append("designDataFileId", fileId).append("time", new Date(System.currentTimeMillis() + 5000)));

        Document row = null;
        // Polls every 500 ms for at most 60 tries, about 30 seconds in all, while the cron fires
        // each second.
        for (int i = 0; i < 60 && row == null; i++) {
            Thread.sleep(500);
            row = db.getCollection("abiSyncData").find(new Document("resid", "res-" + RUN)).first();
        }
        assertEquals("package", row.getString("source"));
        assertEquals("rpt-" + RUN, row.getString("code"));
        assertEquals(fileId, row.getString("designDataFileId"));
    }
}
