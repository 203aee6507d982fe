/*
 * Checks that a pipe-delimited text is turned into stored data states and a task whose state map
 * links them. The text is split into sections by dashed lines and posted to the conversion
 * endpoint for one application. The test then reads that application's tasks and data states back
 * from Mongo. It compares the task's input and output with the state codes looked up by name.
 */
package com.drarenor.athena.controller.ai;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.AthenaTestBase;
import com.drarenor.athena.mongodb.domain.data.DataState;
import com.drarenor.athena.mongodb.domain.task.StateMap;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;

import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpMethod;

public class AIConverterTest extends AthenaTestBase {
    /**
     * The application code carries RUN, so queries filtered by application only see records
     * written by this run.
     */
    private final String app = "dtd" + RUN;
    private final String token = IAM.login(JSONObject.parseObject("{\"id\":72,\"tenantId\":\"ai-" + RUN + "\",\"tenantName\":\"ai\",\"userId\":\"dtd\",\"name\":\"dtd\"}"));

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongo;

    private String stateCode(String name) {
        // Finds the state by application and name and returns its code; the result is used without
        // a null check, so the conversion must have stored the state.
        return mongo.findOne(new Query(Criteria.where("application").is(app).and("name").is(name)), DataState.class).getCode();
    }

    @Test
    public void dtdTablesBecomeDataStatesAndTasksLinkedByThem() {
        // Three tables separated by dashed lines: states, tasks, then start/end links; s1 to t1 to
        // s2 makes Draft the task's input and Approved its output.
        String dtd = "id|name\ns1|Draft\ns2|Approved\n----------\nid|name|type\nt1|Approve order|audit\n"
                + "----------\nstart|end\ns1|t1\nt1|s2\n----------\n";
        assertEquals(0, call(HttpMethod.POST, "/ai/test2?appCode=" + app, dtd, token).getIntValue("code"));

        List<Task> tasks = mongo.find(new Query(Criteria.where("application").is(app)), Task.class);
        assertEquals(1, tasks.size());
        assertEquals("Approve order", tasks.get(0).getName());
        // The task's type "audit" is expected back as category APPROVAL.
        assertEquals("APPROVAL", tasks.get(0).getCategory());
        StateMap stateMap = tasks.get(0).getStateMaps().get(0);
        assertEquals(stateCode("Draft"), stateMap.getInput());
        assertEquals(stateCode("Approved"), stateMap.getOutput().values().iterator().next());
    }
}
