/*
 * Tests exporting an application's design data to a zip in the DMC and importing it with leadInto
 * into other applications. It also checks that an export name reaching outside the export folder
 * is refused. The export log in develop ties the source application to the zip file, the export
 * code and an identifier. Imported codes are the source codes with that identifier appended. After
 * the first import, the test repeats it into the same target and then into a second target,
 * counting task and activityConfigs documents for the source and the targets after each step.
 */
package com.drarenor.athena.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.model.Filters;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.bson.Document;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;

public class ApplicationExportImportTest extends AppDesignTestBase {
    /**
     * Root folder for exports. The refusal test creates its folder next to it, under the same
     * parent directory.
     */
    @Value("${applicationExportPath}")
    private String exportPath;

    @Test
    public void exportedApplicationDataIsImportedIntoAnotherApplication() throws IOException {
        String source = "exp" + RUN;
        String target = "imp" + RUN;
        String token = admin();
        application(source);
        // two activities, one with an empty field: their ids are not exported, their codes are renamed
        develop().getCollection("activityConfigs").insertOne(new Document("code", source + "_A1").append("application", source).append("name", "goods"));
        develop().getCollection("activityConfigs").insertOne(new Document("code", source + "_A2").append("application", source).append("name", ""));

        JSONObject exported = call(HttpMethod.POST, "/application/export", "{\"application\":\"" + source + "\",\"currentBranch\":\"develop\"}", token);
        assertEquals(exported.toJSONString(), 0, exported.getIntValue("code"));
        Document log = develop().getCollection("applicationExportLog").find(Filters.eq("application", source)).first();
        // zipFileId is read from the export log. entries maps each file name in the zip to its
        // text, so task_new.json can be parsed directly.
        Map<String, String> files = entries(DMC.file(log.getString("zipFileId")));
        String identifier = log.getString("identifier");
        JSONArray tasks = JSON.parseArray(files.get("task_new.json"));
        // Task codes are renamed to source + _TK + identifier. For example, exp7 with identifier X
        // becomes exp7_TKX, and leadFromApp keeps the source code.
        assertEquals(source + "_TK" + identifier, tasks.getJSONObject(0).getString("code"));
        assertEquals(source, tasks.getJSONObject(0).getString("leadFromApp"));

        // leadInto is addressed by the export log's code, not by the zip file id.
        JSONObject imported = call(HttpMethod.POST, "/application/leadInto", "{\"code\":\"" + log.getString("code") + "\",\"targetApplication\":\"" + target + "\"}", token);
        assertEquals(imported.toJSONString(), 0, imported.getIntValue("code"));
        Document task = develop().getCollection("task").find(Filters.eq("application", target)).first();
        assertEquals(source + "_TK" + identifier, task.getString("code"));
        // The imported task records the importing user as admin@ followed by the tenant.
        assertEquals("admin@" + tenant, task.getString("createBy"));
        // Both activities arrive under their identifier-suffixed codes, including the one whose
        // name is empty.
        assertEquals(2, develop().getCollection("activityConfigs").countDocuments(Filters.and(Filters.eq("application", target),
                Filters.in("code", source + "_A1" + identifier, source + "_A2" + identifier))));
        // a second import of the same export replaces the first one's data
        call(HttpMethod.POST, "/application/leadInto", "{\"code\":\"" + log.getString("code") + "\",\"targetApplication\":\"" + target + "\"}", token);
        // The counts stay at one task and two activities, the same as after the first import.
        assertEquals(1, develop().getCollection("task").countDocuments(Filters.eq("application", target)));
        assertEquals(2, develop().getCollection("activityConfigs").countDocuments(Filters.eq("application", target)));
        // the source application keeps its own task and activities
        assertEquals(1, develop().getCollection("task").countDocuments(Filters.eq("application", source)));
        assertEquals(2, develop().getCollection("activityConfigs").countDocuments(Filters.eq("application", source)));
        // an import of the same export into another application leaves the first target's data
        call(HttpMethod.POST, "/application/leadInto", "{\"code\":\"" + log.getString("code") + "\",\"targetApplication\":\"" + target + "b\"}", token);
        assertEquals(1, develop().getCollection("task").countDocuments(Filters.eq("application", target)));
        assertEquals(2, develop().getCollection("activityConfigs").countDocuments(Filters.eq("application", target)));
    }

    @Test
    public void exportOfANameOutsideTheExportFolderIsRefused() throws IOException {
        // Creates kept plus RUN as a sibling of the export folder, holding a data.json file. The
        // application name ../kept plus RUN points at it from inside the export path.
        Path outside = Files.createDirectories(Paths.get(exportPath).getParent().resolve("kept" + RUN));
        Files.writeString(outside.resolve("data.json"), "{}");

        JSONObject refused = call(HttpMethod.POST, "/application/export", "{\"application\":\"../kept" + RUN + "\",\"currentBranch\":\"develop\"}", admin());
        // The export is refused with status 500, and the outside file still exists afterwards.
        assertEquals(500, refused.getIntValue("status"));
        assertTrue(Files.exists(outside.resolve("data.json")));
    }
}
