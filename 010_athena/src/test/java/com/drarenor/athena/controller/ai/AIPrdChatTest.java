/*
 * Drives the requirement-document chat flow end to end. It asks questions, polls for answers
 * produced in the background, generates a document and reads its content. It also parses an
 * uploaded document into an application's tasks. Setup inserts a designer user row and two prompt
 * entries, once for the class, guarded by a static flag. Chat and generation calls return a uuid
 * that result() polls. The upload test registers four section-parsing prompts, posts a Markdown
 * file as multipart, and then polls the application's result before reading the stored task from
 * Mongo.
 */
package com.drarenor.athena.controller.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.AthenaTestBase;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.mysql.domain.user.UserPO;
import com.drarenor.athena.mysql.repository.UserMapper;

import org.junit.Before;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;

public class AIPrdChatTest extends AthenaTestBase {
    private final String app = "prd" + RUN;
    /**
     * Static, so every test instance logs in as the same user whose t_user row prepare() inserts
     * only once.
     */
    private static final String user = "prd-" + RUN;
    /**
     * JUnit builds a new instance per test, so a static flag is needed to keep prepare() from
     * inserting the user and prompts again.
     */
    private static boolean prepared;
    private final String token = IAM.login(JSONObject.parseObject("{\"tenantId\":\"ai-" + RUN + "\",\"tenantName\":\"ai\",\"userId\":\"" + user + "\",\"name\":\"prd\"}"));

    @Autowired
    private UserMapper userMapper;
    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongo;

    /**
     * The session and the logs are kept under the designer user's id (a t_user row); the prompts of the
     * asking and generating steps are loaded first.
     */
    @Before
    public void prepare() {
        if (prepared) {
            return;
        }
        UserPO designer = new UserPO();
        designer.setName(user);
        designer.setNickName("prd");
        userMapper.insert(designer);
        assertEquals(0, call(HttpMethod.POST, "/ai/addGPTKnowledge", "[{\"key\":\"baseInfoAskingPrd\",\"status\":1,\"method\":\"ask\","
                + "\"suggestion\":[{\"role\":\"system\",\"content\":\"Ask for the requirement\"}]},{\"key\":\"baseInfoGeneratePrd\","
                + "\"status\":1,\"method\":\"prd\",\"suggestion\":[{\"role\":\"system\",\"content\":\"Write the requirement\"}]}]", token).getIntValue("code"));
        prepared = true;
    }

    /**
     * Polls /ai/chatResult until the background GPT call has answered (code 1 = please wait).
     */
    private JSONObject result(String uuid) throws InterruptedException {
        // At most 100 polls 100 ms apart, about ten seconds, before failing with the uuid.
        for (int i = 0; i < 100; i++) {
            JSONObject res = call(HttpMethod.POST, "/ai/chatResult/" + uuid, null, token);
            // Any code other than 1 ends the wait, error codes included, so callers assert on what
            // comes back.
            if (res.getIntValue("code") != 1) {
                return res;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no GPT answer for " + uuid);
    }

    @Test
    public void aChatFinishedByTheAiGivesAPrdFile() throws Exception {
        // The content ends with "#(finish)"; the expected answer is the content without it and
        // actionCode "1", which generatePrd needs.
        String uuid = call(HttpMethod.POST, "/ai/chatWithGPT/" + app, "{\"content\":\"An order app#(finish)\"}", token).getString("data");
        JSONObject answer = result(uuid).getJSONObject("data");
        assertEquals("An order app", answer.getString("content"));
        assertEquals("1", answer.getString("actionCode"));
        // The session holds two messages: the question and the answer.
        assertEquals(2, call(HttpMethod.GET, "/ai/getGptSession/" + app, null, token).getJSONObject("data").getJSONArray("msgList").size());

        // generatePrd also returns a uuid; the file id is the data of its polled result.
        String fileId = result(call(HttpMethod.GET, "/ai/generatePrd/" + app, null, token).getString("data")).getString("data");
        assertNotNull(fileId);
        // The file holds the one exchange as "Q:question A:answer", marker included in the
        // question.
        assertEquals("Q:An order app#(finish) A:An order app", call(HttpMethod.GET, "/ai/getFileContent/" + fileId, null, token).getString("data"));
        JSONObject prds = call(HttpMethod.GET, "/ai/getPrds/" + app + "?pageIndex=1&pageSize=10", null, token);
        assertEquals(1, prds.getIntValue("totalCount"));
        assertEquals(fileId, prds.getJSONArray("data").getJSONObject(0).getString("fileId"));
    }

    @Test
    public void noPrdIsMadeBeforeTheAiFinishedAsking() throws Exception {
        // A separate application code (suffix "x") keeps this session free of the finished
        // exchange from the other test.
        String uuid = call(HttpMethod.POST, "/ai/chatWithGPT/" + app + "x", "{\"content\":\"An order app\"}", token).getString("data");
        // Without the finish marker the answer carries actionCode "0", and generatePrd is refused
        // below.
        assertEquals("0", result(uuid).getJSONObject("data").getString("actionCode"));
        JSONObject refused = call(HttpMethod.GET, "/ai/generatePrd/" + app + "x", null, token);
        assertEquals(500, refused.getIntValue("status"));
        assertEquals("Unable to generate PRD", refused.getString("message"));
    }

    @Test
    public void anUploadedPrdIsParsedStageByStageIntoTheApplicationsTasks() throws Exception {
        StringBuilder knowledge = new StringBuilder();
        // Each pair is a prompt key and the section heading its method "section:<heading>" parses;
        // each prompt is only "#(content)".
        String[][] keys = {{"dtdDataStateParsePrd", "States"}, {"dtdTaskParsePrd", "Tasks"}, {"dtdLinksParsePrd", "Links"}, {"dtdProjectParsePrd", "Project"}};
        for (String[] key : keys) {
            // Builds the JSON array by hand: "[" before the first entry and "," before the others;
            // the "]" is added when posting.
            knowledge.append(knowledge.length() == 0 ? "[" : ",").append("{\"key\":\"").append(key[0]).append("\",\"status\":1,\"method\":\"section:")
                    .append(key[1]).append("\",\"suggestion\":[{\"role\":\"user\",\"content\":\"#(content)\"}]}");
        }
        call(HttpMethod.POST, "/ai/addGPTKnowledge", knowledge + "]", token);
        // Markdown with States, Tasks and Links headings, the same tables as the dashed-line
        // format; there is no Project section.
        String prd = "# States\nid|name\ns1|Draft\ns2|Approved\n# Tasks\nid|name|type\nt1|Approve order|audit\n# Links\nstart|end\ns1|t1\nt1|s2\n";
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // getFilename is overridden so the multipart part is sent as a file named prd.md; a plain
        // ByteArrayResource has no filename.
        form.add("file", new ByteArrayResource(prd.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return "prd.md";
            }
        });
        HttpHeaders headers = new HttpHeaders();
        // The upload goes through rest directly rather than call(), so the auth header is set
        // here.
        headers.add("digi-middleware-auth-user", token);
        rest.postForObject("/ai/upload/dtd/" + app + "d", new HttpEntity<>(form, headers), String.class);

        JSONObject res = null;
        // Waits while there is no result yet or the code is still 1, up to 100 tries 100 ms apart.
        for (int i = 0; i < 100 && (res == null || res.getIntValue("code") == 1); i++) {
            Thread.sleep(100);
            res = call(HttpMethod.GET, "/ai/gptResult/" + app + "d", null, token);
        }
        // The whole response is the failure message, so a parsing error is visible.
        assertEquals(res.toJSONString(), 0, res.getIntValue("code"));
        Task task = mongo.findOne(new Query(Criteria.where("application").is(app + "d")), Task.class);
        assertEquals("Approve order", task.getName());
        // The links s1 to t1 to s2 give the task a single state map.
        assertEquals(1, task.getStateMaps().size());
    }
}
