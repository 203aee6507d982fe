/*
 * Turns requirement documents, chats and spreadsheets into application designs and PRD files,
 * using GPT prompt templates stored as knowledge maps in MongoDB. GPT replies arrive on
 * asynchronous callbacks, so each flow records its progress in Redis and the caller polls for it.
 * Document uploads use a per-user-per-app key read by getExecuteGptResult, and chat or PRD
 * requests use a random UUID read by chatResult. Chat sessions and their message logs live in
 * Mongo. chatWithGPT switches a session's status between "0" and "1" on a finish marker,
 * generatePrd sets "2", and closeGPTSession sets "3". uploadPrd runs staged batches of prompts in
 * step and hands their combined output to a converter chosen by mode, while Excel import builds
 * model beans straight from the workbook without GPT.
 */
package com.drarenor.athena.ai;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.ReflectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.ai.enums.ChatGPTMessage;
import com.drarenor.athena.ai.enums.ChatGPTMessageEnum;
import com.drarenor.athena.ai.enums.RHResult;
import com.drarenor.athena.ai.interaction.GptPlaceholders;
import com.drarenor.athena.ai.interaction.GptTaskReq;
import com.drarenor.athena.ai.interaction.SceneTaskKey;
import com.drarenor.athena.ai.interaction.executors.GptContext;
import com.drarenor.athena.ai.interaction.executors.GptTablePrompt;
import com.drarenor.athena.ai.interaction.executors.StageExecutor;
import com.drarenor.athena.ai.interaction.executors.task.GptConvertTask;
import com.drarenor.athena.ai.interaction.executors.task.GptHttpTask;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.base.ParamBean;
import com.drarenor.athena.base.ResultBean;
import com.drarenor.athena.base.ResultCode;
import com.drarenor.athena.domain.ai.ExcelModelBean;
import com.drarenor.athena.domain.ai.GptDataEntry;
import com.drarenor.athena.domain.ai.GptDataEntryLog;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.dto.CheckSqlByAiReqDto;
import com.drarenor.athena.dto.ai.ChatGPTMessageDto;
import com.drarenor.athena.dto.ai.ChatPo;
import com.drarenor.athena.dto.ai.ColumnMap;
import com.drarenor.athena.dto.ai.ExcelModelMap;
import com.drarenor.athena.dto.ai.ExecuteGptDto;
import com.drarenor.athena.dto.ai.GPTChatInfoDto;
import com.drarenor.athena.dto.ai.GPTChatLog;
import com.drarenor.athena.dto.ai.GPTChatResult;
import com.drarenor.athena.dto.ai.GPTConverterDto;
import com.drarenor.athena.dto.ai.GPTTablePrompt;
import com.drarenor.athena.dto.ai.GptExecuteCache;
import com.drarenor.athena.dto.ai.IntelligentGenerationDto;
import com.drarenor.athena.dto.ai.MockPo;
import com.drarenor.athena.enums.GPTKeyEnum;
import com.drarenor.athena.enums.GPTModeEnum;
import com.drarenor.athena.enums.GPTTemplateEnum;
import com.drarenor.athena.mongodb.domain.ai.GPTKnowledgeMap;
import com.drarenor.athena.mongodb.domain.ai.GPTLog;
import com.drarenor.athena.mongodb.domain.ai.GPTSessionInfo;
import com.drarenor.athena.mongodb.domain.ai.GPTUploadLog;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.service.RedisService;
import com.drarenor.athena.service.ai.GPTConverterFactory;
import com.drarenor.athena.service.dmc.DmcService;
import com.drarenor.athena.service.kafkaMiddle.KafkaMiddleService;
import com.drarenor.athena.service.modelDesign.ModelDesignService;
import com.drarenor.athena.service.parseFile.FileParse;
import com.drarenor.athena.service.parseFile.FileParseFactory;
import com.drarenor.athena.utils.JsonUtil;
import com.drarenor.athena.utils.SafeFileUtils;
import com.drarenor.athena.utils.user.UserHelper;

import jakarta.annotation.Resource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Keeps no per-request state in its own fields. A request and its later poll share data only
 * through Redis keys and Mongo documents, so the key formats and status strings used here must
 * stay consistent across methods.
 */
@Slf4j
@Service
public class GPTExecuteService {
    @Autowired
    private RedisService redisService;

    @Autowired
    private InvokeGPT invokeGPT;

    @Autowired
    private KafkaMiddleService kafkaMiddleService;

    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    @Autowired
    private DmcService dmcService;

    @Resource
    private AsyncGPT asyncGPTWebClient;

    @Resource
    private AsyncGPT asyncGPTHttp;

    @Autowired
    private DataEntryConverter dataEntryConverter;

    @Autowired
    private DtdConverter dtdConverter;

    @Autowired
    private MonitorRuleConverter monitorRuleConverter;

    @Autowired
    private MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;

    @Autowired
    @Lazy
    protected ModelDesignService modelDesignService;

    /**
     * Extensions accepted by validatePreviewParam, compared case-sensitively with the text after
     * the last dot.
     */
    private static final String[] SUFFIX = new String[]{"md", "doc", "docx"};

    private static final String[] EXCEL_SUFFIX = new String[]{"xls", "xlsx"};

    /**
     * Lifetime in seconds (1800) of pending and retrying Redis entries. Finished results use the
     * 60-second polling timeout instead, so an unread result expires soon after it is written.
     */
    private static final Integer REDIS_TIMEOUT_VALIDATE_SECONDS = 30 * 60;

    private static final Integer REDIS_TIMEOUT_POLLING_SECONDS = 60;

    /**
     * Maximum number of most recent GPTLog entries that chatWithGPT replays as conversation
     * history.
     */
    private static final Integer COUNT = 20;

    /**
     * Read only by getExecuteGptResult, which subtracts the remaining retry count from it to
     * report an attempt number to the client.
     */
    private static final Integer RETRY_COUNT = 3;

    /**
     * Writes under the same class name as the Lombok-generated log field; the methods below use
     * both loggers.
     */
    private static Logger logger = LoggerFactory.getLogger(GPTExecuteService.class);


    /**
     * Validates the document, marks the user+app Redis key as busy, archives the file in DMC with
     * an upload log, puts its text into the template and starts the asynchronous generation. It
     * returns before GPT answers, and the client polls getExecuteGptResult for the application it
     * produces.
     */
    public void generateAppExecute(MultipartFile file, String appCode, GPTKeyEnum key) throws IOException {

        final String fileType = validatePreviewParam(file);
        final String userId = UserHelper.getCurrentUser().getId().toString();
        final String redisKey = generateRedisKey(userId, appCode);
        // The user+app entry acts as a lock: while one exists (pending, retrying or an unread
        // result), a second upload for the same app is rejected.
        GptExecuteCache cache = redisService.get(redisKey, GptExecuteCache.class);
        if (cache != null) {
            throw new BusinessException("Don't upload files repeatedly!");
        }
        // The entry is written before any work starts, so the catch block below can undo it by
        // deleting the key.
        redisService.set(redisKey, new GptExecuteCache(2), REDIS_TIMEOUT_VALIDATE_SECONDS);
        try {
            GPTKnowledgeMap knowledgeMap = getGptKnowledgeMap(key.getName());
            long startTime = new Date().getTime();

            String fileName = file.getOriginalFilename();
            long size = file.getSize();
            assert fileName != null;
            // The upload is copied to a local file only so DMC can take it, and the copy is
            // deleted right after; the parse below opens the multipart stream again with a fresh
            // getInputStream.
            File file1 = SafeFileUtils.createFile(fileName);
            FileUtils.copyInputStreamToFile(file.getInputStream(), file1);
            String fileId = dmcService.uploadFile2Dmc(file1);
            FileUtils.deleteQuietly(file1);

            GPTUploadLog log = new GPTUploadLog(userId, knowledgeMap.getObjectId(), appCode, "UPLOAD", null, fileId, startTime);
            log.setFileName(fileName);
            log.setSize(size);
            mongoPrimaryRepositoryDecorator.save(log);

            FileParse parse = FileParseFactory.getParse(fileType);
            // The parsed text replaces every "#(content)" in user-role template messages; system
            // and assistant messages are sent unchanged.
            String text = parse.parseFileToText(file.getInputStream()).trim();
            List<ChatGPTMessage> suggestions = knowledgeMap.getSuggestion();
            for (ChatGPTMessage suggestion : suggestions) {
                if (ChatGPTMessageEnum.user.equals(suggestion.getRole())) {
                    suggestion.setContent(suggestion.getContent().replace("#(content)", text));
                }
            }
            extracted(appCode, userId, knowledgeMap, suggestions, UserHelper.getCurrentIamToken());
        } catch (RuntimeException | IOException e) {
            redisService.del(redisKey);
            throw e;
        }

    }

    /**
     * Sends the prompt and handles the reply in a callback. On success it stores the converted
     * application URL under the user+app key. On any failure it decrements the retry count,
     * rewrites the entry with the 30-minute timeout so polls see "Trying again", sleeps 6 seconds
     * and calls itself while retry stays above -1. Example: a stored retry of 2 becomes 1, 0 and
     * then -1, so there are three calls in total before the final failure stays in the cache.
     */
    private void extracted(String appCode, String userId, GPTKnowledgeMap knowledgeMap, List<ChatGPTMessage> suggestions, String token) {
        String key = generateRedisKey(userId, appCode);
        asyncGPTWebClient.requestChatGPT(knowledgeMap.getMethod(), suggestions, new GPTCallable(new GPTContext(token, null, null)) {
            @Override
            public void success(RHResult r) {
                logger.info("GPT返回值：{}", JsonUtil.toJsonString(r));
                GptExecuteCache cache = redisService.get(key, GptExecuteCache.class);
                // A reply counts as success only when its code is 0 and the converter returns a
                // non-empty application; every other outcome takes the retry path below.
                if (r.code == 0) {
                    String url = getDataEntryResult(appCode, r.data);
                    if (StringUtils.isNotEmpty(url)) {
                        cache.setData(url);
                        cache.setSuccess(true);
                        // The success entry gets the 60-second timeout, and getExecuteGptResult
                        // deletes it on the first read.
                        redisService.set(key, cache, REDIS_TIMEOUT_POLLING_SECONDS);
                        return;
                    }
                }
                cache.setSuccess(false);
                cache.setData("System error");
                cache.setRetry(cache.getRetry() - 1);
                redisService.set(key, cache, REDIS_TIMEOUT_VALIDATE_SECONDS);

                if (cache.getRetry() > -1) {
                    try {
                        // Blocks the callback thread for 6 seconds before retrying. On
                        // interruption the flag is restored and the retry chain ends with a
                        // RuntimeException.
                        Thread.sleep(6000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    }
                    extracted(appCode, userId, knowledgeMap, suggestions, token);
                }
            }

            @Override
            public void error(Throwable t) {
                // Mirrors the failed-reply path above, but records "web client error" so a poll
                // can tell a transport failure from a bad reply.
                logger.error("generateAppExecute异步调用异常: {}", t.getMessage(), t);
                GptExecuteCache cache = redisService.get(key, GptExecuteCache.class);
                cache.setSuccess(false);
                cache.setData("web client error");
                cache.setRetry(cache.getRetry() - 1);
                redisService.set(key, cache, REDIS_TIMEOUT_VALIDATE_SECONDS);
                if (cache.getRetry() > -1) {
                    try {
                        Thread.sleep(6000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    }
                    extracted(appCode, userId, knowledgeMap, suggestions, token);
                }
            }
        });
    }

    /**
     * The reply must be valid JSON: it is parsed and serialised again before conversion. Any
     * exception, including one from the converter, is logged with its full stack trace and mapped
     * to null, which extracted treats as a failure. Example: a reply that wraps the JSON in prose
     * fails to parse, so extracted retries.
     */
    private String getDataEntryResult(String appCode, String data) {
        try {
            PageDesign convert = dataEntryConverter.convert(appCode, JSON.parse(data).toString(), null, null, null);
            return convert.getApplication();
        } catch (Exception e) {
            Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            logger.error("应用解析异常：{}", result.toString());
        }
        return null;
    }

    @NotNull
    private GPTKnowledgeMap getGptKnowledgeMap(String key) {
        // Only a template whose key matches and whose status is 1 is used; if none exists the call
        // fails with "Lack of knowledge", so every caller can use the result without a null check.
        Criteria criteria = Criteria.where("key").is(key);
        criteria.and("status").is(1);
        Query query = new Query(criteria);
        GPTKnowledgeMap knowledgeMap = mongoPrimaryRepositoryDecorator.findOne(query, GPTKnowledgeMap.class);
        if (knowledgeMap == null) {
            throw new BusinessException("Lack of knowledge");
        }
        return knowledgeMap;
    }

    /**
     * Size is bytes / 1024 / 1024 as a double; 21,000,000 bytes is about 20.03 MB and is rejected,
     * while exactly 20 MB passes because the test is strictly greater. The extension is the text
     * after the last dot: "spec.v2.docx" gives "docx", and a name with no dot gives the whole
     * name, which fails the list check.
     */
    public String validatePreviewParam(MultipartFile file) {
        if (file == null) {
            throw new BusinessException("Please upload the file!");
        }
        File tempFile = new File("");

        double fileSize = (double) file.getSize() / 1024 / 1024;
        if (fileSize > 20) {
            throw new BusinessException("File size does not exceed 20Mb!");
        }

        String fileName = file.getOriginalFilename();
        String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
        if (!Arrays.asList(GPTExecuteService.SUFFIX).contains(fileType)) {
            throw new BusinessException("Only (*. md and *. doc and *. docx) files are supported");
        }
        return fileType;
    }

    /**
     * Same size and extension checks as validatePreviewParam, but against EXCEL_SUFFIX.
     */
    public String validateFile(MultipartFile file) {
        if (file == null) {
            throw new BusinessException("Please upload the file!");
        }
        File tempFile = new File("");

        double fileSize = (double) file.getSize() / 1024 / 1024;
        if (fileSize > 20) {
            throw new BusinessException("File size does not exceed 20Mb!");
        }

        String fileName = file.getOriginalFilename();
        String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
        if (!Arrays.asList(GPTExecuteService.EXCEL_SUFFIX).contains(fileType)) {
            throw new BusinessException("Only (*. xls and *. xlsx) files are supported");
        }
        return fileType;
    }

    /**
     * Turns the user+app entry into a poll result. Code -1 means nothing was uploaded or the last
     * attempt failed, and code 1 means success is still unset (pending). While retrying, the code
     * is RETRY_COUNT minus the remaining retry: retry 1 gives 2 and retry 0 gives 3, and a retry
     * of 2 would give 1, the same code as pending. Final outcomes delete the key, which also frees
     * the upload lock.
     */
    public ResultBean getExecuteGptResult(String code) {
        String userId = UserHelper.getCurrentUser().getId().toString();
        String key = generateRedisKey(userId, code);
        GptExecuteCache cache = redisService.get(key, GptExecuteCache.class);
        if (cache == null) {
            return ResultBean.fail(-1, "File not uploaded");
        }
        Boolean success = cache.getSuccess();
        if (success == null) {
            return ResultBean.fail(1, "Please wait");
        }
        String data = cache.getData();
        Integer retry = cache.getRetry();
        if (success) {

            // Deleting on read makes a success result one-shot and lets the same user upload again
            // for this app.
            redisService.del(key);
            ResultBean res = ResultBean.success();
            res.setMsg(data);
            return res;
        }
        if (retry != null && retry > -1) {
            return ResultBean.fail(RETRY_COUNT - retry, "Trying again");
        }

        redisService.del(key);
        return ResultBean.fail(-1, data);
    }

    /**
     * Builds the prompt from the template messages, then up to 20 logged messages in time order,
     * then the new user message. It returns a UUID at once; the callback later stores the reply
     * under that UUID for chatResult.
     */
    public String chatWithGPT(String appCode, GPTChatInfoDto gptTalkInfoDto, GPTKeyEnum key) {
        String userId = UserHelper.getCurrentUser().getId().toString();

        GPTSessionInfo gptSessionInfo = getNewGptSession(appCode);
        String sessionId = gptSessionInfo.getSessionId();

        Query query = new Query();
        // Sorting newest first with the limit picks the 20 most recent entries; the loop below
        // walks the list backwards to restore oldest-first order.
        query.addCriteria(Criteria.where("userId").is(userId).and("sessionId").is(sessionId))
                .limit(COUNT)
                .with(Sort.by(Sort.Direction.DESC, "eventId", "createTime"));
        List<GPTLog> gptLogs = mongoPrimaryRepositoryDecorator.find(query, GPTLog.class);

        List<ChatGPTMessage> gpt4messages = new LinkedList<>();

        Long eventId = 0L;
        if (CollectionUtils.isNotEmpty(gptLogs)) {
            // The newest log's eventId plus one becomes the id shared by the question and the
            // answer saved in the callback; a session with no logs starts at 0. Example: a latest
            // eventId of 7 gives 8 to the new pair.
            eventId = gptLogs.get(0).getEventId() + 1;

            int size = gptLogs.size();
            for (int i = size - 1; i >= 0; i--) {
                GPTLog gptLog = gptLogs.get(i);
                Integer msgType = gptLog.getMsgType();

                ChatGPTMessage message = new ChatGPTMessage();
                // msgType 0 is replayed as the user; any other value is replayed as the assistant.
                message.role = msgType == 0 ? ChatGPTMessageEnum.user : ChatGPTMessageEnum.assistant;
                message.content = gptLog.getMsg();
                gpt4messages.add(message);
            }
        }

        GPTKnowledgeMap gptKnowledgeMap = getGptKnowledgeMap(key.getName());

        // Inserted at index 0 so the template messages come before the replayed history.
        gpt4messages.addAll(0, gptKnowledgeMap.getSuggestion());

        String content = gptTalkInfoDto.getContent();
        ChatGPTMessage chatGPTPrompt = new ChatGPTMessage();
        chatGPTPrompt.role = ChatGPTMessageEnum.user;
        chatGPTPrompt.content = content;
        gpt4messages.add(chatGPTPrompt);

        long time = new Date().getTime();

        Long finalEventId = eventId;
        String uuid = UUID.randomUUID().toString();
        // The placeholder has code 1, which lets chatResult tell a pending reply from an unknown
        // or expired UUID.
        redisService.set(uuid, ResultBean.fail(1, "Please wait"), REDIS_TIMEOUT_VALIDATE_SECONDS);

        asyncGPTWebClient.requestChatGPT(gptKnowledgeMap.getMethod(), gpt4messages, new GPTCallable(new GPTContext(UserHelper.getCurrentIamToken(), null, null)) {
            @Override
            public void success(RHResult r) {
                logger.info("GPT返回值：{}", JsonUtil.toJsonString(r));
                if (r.code == 0) {
                    String data = r.data;

                    // Status rules: in "0", a reply ending with "#(finish)" has the marker
                    // stripped and moves the session to "1". In "1", the marker is stripped if
                    // present and the session stays "1"; without it the session falls back to "0".
                    // Other statuses pass through unchanged. Example: "Done#(finish)" in status
                    // "0" gives content "Done" and action code "1". replace removes every
                    // occurrence of the marker, not only the trailing one.
                    String actionCode = gptSessionInfo.getStatus();
                    if ("0".equals(actionCode)) {
                        if (data.endsWith("#(finish)")) {
                            data = data.replace("#(finish)", "");

                            actionCode = "1";
                            gptSessionInfo.setStatus(actionCode);
                        }
                    } else if ("1".equals(actionCode)) {
                        if (data.endsWith("#(finish)")) {
                            data = data.replace("#(finish)", "");
                        } else {
                            actionCode = "0";
                        }
                    }
                    gptSessionInfo.setStatus(actionCode);

                    // The session and both log entries are saved only for a successful reply, so a
                    // failed turn leaves no history and is not replayed next time.
                    mongoPrimaryRepositoryDecorator.save(gptSessionInfo);

                    // The question keeps the request's start time and the answer gets the callback
                    // time, so sorting by eventId and then createTime keeps the question first.
                    GPTLog log = new GPTLog(userId, sessionId, finalEventId, 0, "1", content);
                    log.setCreateTime(time);
                    mongoPrimaryRepositoryDecorator.save(log);

                    log = new GPTLog(userId, sessionId, finalEventId, 1, "1", data);
                    log.setCreateTime(new Date().getTime());

                    mongoPrimaryRepositoryDecorator.save(log);

                    GPTChatResult gptChatResult = new GPTChatResult();
                    gptChatResult.setContent(data);
                    gptChatResult.setActionCode(actionCode);
                    redisService.set(uuid, ResultBean.success(gptChatResult), REDIS_TIMEOUT_POLLING_SECONDS);
                } else {
                    logger.info("chatWithGPT错误：{}", r.msg);
                    redisService.set(uuid, ResultBean.fail(-1, r.msg), REDIS_TIMEOUT_POLLING_SECONDS);
                }
            }

            @Override
            public void error(Throwable t) {
                // log here is the Lombok logger; the GPTLog local of the same name exists only
                // inside success.
                log.error("chatWithGPT异步调用异常：{}", t.getMessage(), t);
                redisService.set(uuid, ResultBean.fail(-1, "web client failed"), REDIS_TIMEOUT_POLLING_SECONDS);
            }
        });

        return uuid;
    }

    /**
     * A pending entry (code 1) is returned and kept for the next poll. Any other result is deleted
     * as it is returned, so polling the same UUID again gives "please chat with GPT", as does a
     * UUID whose entry has expired.
     */
    public ResultBean<GPTChatResult> chatResult(String uuid) {

        ResultBean cache = redisService.get(uuid, ResultBean.class);
        if (cache == null) {
            return ResultBean.fail(-1, "please chat with GPT");
        }
        if (1 == cache.getCode()) {
            return cache;
        }

        redisService.del(uuid);
        return cache;
    }

    /**
     * Needs the newest session in status "1", which chatWithGPT sets once the finish marker
     * appears. The whole history, with no limit, is flattened into one space-separated transcript
     * sent after the template. Example: question "Need CRM" and answer "Which modules?" become
     * "Q:Need CRM A:Which modules?".
     */
    public String generatePrd(String appCode, GPTKeyEnum key) {
        String userId = UserHelper.getCurrentUser().getId().toString();
        Query query = new Query();
        query.addCriteria(Criteria.where("userId").is(userId).and("appCode").is(appCode).and("status").is("1"))
                .limit(1)
                .with(Sort.by(Sort.Direction.DESC, "startTime"));
        GPTSessionInfo gptSessionInfo = mongoPrimaryRepositoryDecorator.findOne(query, GPTSessionInfo.class);
        if (gptSessionInfo == null) {
            throw new BusinessException("Unable to generate PRD");
        }

        List<ChatGPTMessage> gpt4messages = new ArrayList<>();

        GPTKnowledgeMap gptKnowledgeMap = getGptKnowledgeMap(key.getName());

        gpt4messages.addAll(0, gptKnowledgeMap.getSuggestion());

        query = new Query();
        query.addCriteria(Criteria.where("userId").is(userId).and("sessionId").is(gptSessionInfo.getSessionId()))
                .with(Sort.by(Sort.Direction.ASC, "eventId", "createTime"));
        List<GPTLog> gptLogs = mongoPrimaryRepositoryDecorator.find(query, GPTLog.class);

        StringBuilder content = new StringBuilder();
        for (GPTLog gptLog : gptLogs) {
            if (0 == gptLog.getMsgType()) {
                content.append("Q:").append(gptLog.getMsg()).append(" ");
                continue;
            }
            content.append("A:").append(gptLog.getMsg()).append(" ");
        }

        ChatGPTMessage chatGPTPrompt = new ChatGPTMessage();
        chatGPTPrompt.role = ChatGPTMessageEnum.user;
        chatGPTPrompt.content = content.toString().trim();
        gpt4messages.add(chatGPTPrompt);

        String uuid = UUID.randomUUID().toString();

        redisService.set(uuid, ResultBean.fail(1, "Please wait"), REDIS_TIMEOUT_VALIDATE_SECONDS);

        asyncGPTWebClient.requestChatGPT(gptKnowledgeMap.getMethod(), gpt4messages, new GPTCallable(new GPTContext(UserHelper.getCurrentIamToken(), null, null)) {
            @Override
            public void success(RHResult r) {

                if (r.code == 0) {
                    String data = r.data;

                    // The file name ends in a 12-digit timestamp to the minute, so two PRDs
                    // generated in the same minute get the same name.
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
                    String name = "需求文档" + format.format(new Date());
                    File file = FileUtil.writeString(data, SafeFileUtils.createFile(name + ".md"), Charset.forName("UTF-8"));
                    long size = file.length();

                    String fileId = dmcService.uploadFile2Dmc(file);
                    FileUtils.deleteQuietly(file);
                    // The session's object id in this upload log is what getOrCreateSession
                    // matches against sourceSessionId to find the session's latest file, and "AI"
                    // is the source value getAllPrds lists.
                    GPTUploadLog gptUploadLog = new GPTUploadLog(userId, gptKnowledgeMap.getObjectId(), appCode, "AI", gptSessionInfo.getObjectId(), fileId, new Date().getTime());
                    gptUploadLog.setFileName(name);
                    gptUploadLog.setSize(size);
                    mongoPrimaryRepositoryDecorator.save(gptUploadLog);

                    // Status "2" takes the session out of the "1" state that generatePrd looks
                    // for. getNewGptSession still returns it, because that method excludes only
                    // "3".
                    gptSessionInfo.setStatus("2");
                    mongoPrimaryRepositoryDecorator.save(gptSessionInfo);

                    redisService.set(uuid, ResultBean.success(fileId), REDIS_TIMEOUT_POLLING_SECONDS);
                } else {
                    logger.info("chatWithGPT错误：{}", r.msg);
                    redisService.set(uuid, ResultBean.fail(-1, r.msg), REDIS_TIMEOUT_POLLING_SECONDS);
                }
            }

            @Override
            public void error(Throwable t) {
                log.error("generatePrd异步调用异常：{}", t.getMessage(), t);
                redisService.set(uuid, ResultBean.fail(-1, "web client failed"), REDIS_TIMEOUT_POLLING_SECONDS);
            }
        });

        return uuid;
    }

    /**
     * Returns the current session's visible transcript, its latest scene key and its latest linked
     * file, for display.
     */
    public GPTChatLog getOrCreateSession(String appCode) {
        GPTSessionInfo gptSessionInfo = getNewGptSession(appCode);

        GPTChatLog gptTalkLog = new GPTChatLog();
        gptTalkLog.setActionCode(gptSessionInfo.getStatus());

        Query query = new Query();
        String userId = UserHelper.getCurrentUser().getId().toString();
        query.addCriteria(Criteria.where("userId").is(userId).and("sessionId").is(gptSessionInfo.getSessionId()))
                .with(Sort.by(Sort.Direction.ASC, "eventId", "createTime"));
        List<GPTLog> gptLogs = mongoPrimaryRepositoryDecorator.find(query, GPTLog.class);

        String sceneKey = null;
        List<ChatGPTMessageDto> msgList = new ArrayList<>();
        for (GPTLog gptLog : gptLogs) {
            // Hidden entries and entries with an empty message are neither shown nor used for the
            // scene key.
            if (Boolean.TRUE.equals(gptLog.getHidden()) || StringUtils.isEmpty(gptLog.getMsg())) {
                continue;
            }
            // Entries are read oldest first, so the scene key ends up as that of the last visible
            // entry that has one.
            if (null != gptLog.getMeta() && null != gptLog.getMeta().getSceneKey()) {
                sceneKey = gptLog.getMeta().getSceneKey();
            }
            ChatGPTMessageDto chatGPTPrompt = new ChatGPTMessageDto();
            chatGPTPrompt.setCreateTime(gptLog.getCreateTime());
            if (0 == gptLog.getMsgType()) {
                chatGPTPrompt.role = ChatGPTMessageEnum.user;
            } else {
                chatGPTPrompt.role = ChatGPTMessageEnum.assistant;
            }

            // The display text wins over the raw message, so the text shown to the user can differ
            // from what was sent to GPT.
            if (null != gptLog.getDisplayMsg()) {
                chatGPTPrompt.content = gptLog.getDisplayMsg();
            } else {
                chatGPTPrompt.content = gptLog.getMsg();
            }
            msgList.add(chatGPTPrompt);
        }
        gptTalkLog.setMsgList(msgList);
        gptTalkLog.setSceneKey(sceneKey);

        query = new Query();
        // The newest upload log pointing at this session supplies the file id; with none, the file
        // id stays unset.
        query.addCriteria(Criteria.where("userId").is(userId).and("sourceSessionId").is(gptSessionInfo.getObjectId()))
                .with(Sort.by(Sort.Direction.DESC, "createTime"));
        GPTUploadLog log = mongoPrimaryRepositoryDecorator.findOne(query, GPTUploadLog.class);
        if (log != null) {
            gptTalkLog.setFileId(log.getFileId());
        }

        return gptTalkLog;
    }

    /**
     * Every status other than "3" counts as open. The newest open session for this user and app is
     * reused; otherwise a new one is saved with status "0", a random sessionId and the current
     * start time. An empty appCode is rejected before any query.
     */
    public GPTSessionInfo getNewGptSession(String appCode) {

        if (StringUtils.isEmpty(appCode)) {
            throw new BusinessException(ResultCode.PARAM_NOT_COMPLETE.message());
        }
        Query query = new Query();
        String userId = UserHelper.getCurrentUser().getId().toString();
        String userName = UserHelper.getCurrentUser().getNickName();
        query.addCriteria(Criteria.where("userId").is(userId).and("appCode").is(appCode).and("status").ne("3"))
                .with(Sort.by(Sort.Direction.DESC, "startTime"));
        GPTSessionInfo info = mongoPrimaryRepositoryDecorator.findOne(query, GPTSessionInfo.class);
        if (info == null) {
            info = new GPTSessionInfo();
            info.setUserId(userId);
            info.setUserName(userName);
            info.setSessionId(UUID.randomUUID().toString());
            info.setAppCode(appCode);
            info.setStatus("0");
            info.setStartTime(new Date().getTime());
            info = mongoPrimaryRepositoryDecorator.save(info);
        }
        return info;
    }

    public void saveGPTKnowledgeMap(List<GPTKnowledgeMap> gptKnowledgeMaps) {
        // Inserts the templates exactly as given; getGptKnowledgeMap later picks one document by
        // key and status 1.
        mongoPrimaryRepositoryDecorator.insertAll(gptKnowledgeMaps);
    }

    /**
     * Reads a stored markdown file back from DMC and starts the same generation and retry flow as
     * generateAppExecute. The stream is closed in finally even if parsing fails. Unlike
     * generateAppExecute, it makes no existing-entry check, so it overwrites any pending entry for
     * this user and app.
     */
    public void parsePrd(String appCode, String fileId, GPTKeyEnum key) {
        InputStream download = dmcService.download(fileId);
        FileParse parse = FileParseFactory.getParse("md");
        String text;
        try {
            text = parse.parseFileToText(download).trim();
        } finally {
            IoUtil.close(download);
        }
        GPTKnowledgeMap knowledgeMap = getGptKnowledgeMap(key.getName());
        List<ChatGPTMessage> suggestions = knowledgeMap.getSuggestion();
        for (ChatGPTMessage suggestion : suggestions) {
            if (ChatGPTMessageEnum.user.equals(suggestion.getRole())) {
                suggestion.setContent(suggestion.getContent().replace("#(content)", text));
            }
        }
        String userId = UserHelper.getCurrentUser().getId().toString();
        redisService.set(generateRedisKey(userId, appCode), new GptExecuteCache(2), REDIS_TIMEOUT_VALIDATE_SECONDS);
        extracted(appCode, userId, knowledgeMap, suggestions, UserHelper.getCurrentIamToken());
    }

    /**
     * Closes the newest open session with status "3" and an end time, so the next getNewGptSession
     * call creates a fresh one. It also deletes the user+app entry, dropping any pending result
     * and the upload lock. With no open session, nothing changes and the key is left as it is.
     */
    public void closeGPTSession(String appCode) {
        Query query = new Query();
        String userId = UserHelper.getCurrentUser().getId().toString();
        query.addCriteria(Criteria.where("userId").is(userId).and("appCode").is(appCode).and("status").ne("3"))
                .limit(1)
                .with(Sort.by(Sort.Direction.DESC, "startTime"));
        GPTSessionInfo info = mongoPrimaryRepositoryDecorator.findOne(query, GPTSessionInfo.class);
        if (info != null) {
            info.setStatus("3");
            info.setEndTime(new Date().getTime());
            mongoPrimaryRepositoryDecorator.save(info);
            redisService.del(generateRedisKey(userId, appCode));
        }
    }

    /**
     * Paging example: pageIndex 3 with pageSize 10 skips 20 records and returns the 21st to the
     * 30th. The count runs before skip and limit are added, so it is the total number of matches.
     * The search text is quoted, so regex characters match literally, and the pattern is a
     * case-insensitive substring match on fileName.
     */
    public ResultBean getAllPrds(String appCode, ParamBean<String> paramBean) {
        Integer pageSize = paramBean.getPageSize();
        Integer offset = (paramBean.getPageIndex() - 1) * pageSize;
        Criteria criteria = Criteria.where("userId").is(UserHelper.getCurrentUser().getId().toString())
                .and("appCode").is(appCode)
                .and("source").is("AI");

        String value = paramBean.getValue();
        if (StringUtils.isNotEmpty(value)) {
            Pattern pattern = Pattern.compile("^.*" + Pattern.quote(value) + ".*$", Pattern.CASE_INSENSITIVE);
            criteria.and("fileName").regex(pattern);
        }
        Query query = new Query(criteria);
        long count = mongoPrimaryRepositoryDecorator.count(query, GPTUploadLog.class);

        query.skip(offset).limit(pageSize)
                .with(Sort.by(Sort.Direction.DESC, "createTime"));
        List<GPTUploadLog> gptUploadLogs = mongoPrimaryRepositoryDecorator.find(query, GPTUploadLog.class);
        ResultBean<List<GPTUploadLog>> result = ResultBean.success(gptUploadLogs);
        result.setTotalCount(count);
        return result;
    }

    /**
     * Removes a file's Mongo record only when its DMC deletion did not throw; failed ids are
     * skipped silently and stay in the list. Removal is limited to the current user and app, and
     * an empty list matches nothing.
     */
    public void deletePrds(String appCode, List<String> fileIds) {
        List<String> removeFileIds = new ArrayList<>();
        for (String fileId : fileIds) {
            try {
                dmcService.deleteCompiledData(fileId);
                removeFileIds.add(fileId);
            } catch (Exception ignored) {
            }
        }
        Query query = new Query();
        query.addCriteria(Criteria.where("userId").is(UserHelper.getCurrentUser().getId().toString()).and("appCode").is(appCode).and("fileId").in(removeFileIds));
        mongoPrimaryRepositoryDecorator.remove(query, GPTUploadLog.class);
    }

    public String updateFileInfo(String fileId, String content) throws IOException {
        // A random parent directory keeps concurrent calls from sharing the fixed file name, and
        // deleting that directory afterwards removes the file with it. The size is measured before
        // the delete.
        File file = new File(new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString()), "需求规格.md");
        FileUtils.writeStringToFile(file, content, Charset.forName("UTF-8"));
        long size = file.length();
        String id = dmcService.coverFile(file, fileId);
        FileUtils.deleteQuietly(file.getParentFile());

        Query query = new Query();
        // Only the current user's log for this file id is updated; if none exists, DMC still holds
        // the new content but no size or update time is changed.
        query.addCriteria(Criteria.where("userId").is(UserHelper.getCurrentUser().getId().toString()).and("fileId").is(fileId));
        GPTUploadLog log = mongoPrimaryRepositoryDecorator.findOne(query, GPTUploadLog.class);
        if (log != null) {
            log.setSize(size);
            log.setUpdateTime(new Date().getTime());
            mongoPrimaryRepositoryDecorator.save(log);
        }
        return id;
    }

    /**
     * Key shared by the upload, polling, parse and close flows. Example: appCode "crm" and userId
     * "42" give "GPT_crm_42".
     */
    private String generateRedisKey(String userId, String appCode) {
        return String.join("_", "GPT", appCode, userId);
    }

    /**
     * Defaults to 2 and writes that default back, so later readers get the same value. Each upload
     * reads it when it starts, so setLatchSize affects only uploads that begin afterwards.
     */
    private int getLatchSize() {
        Integer latchSize = redisService.get("GPT_LATCH_SIZE", Integer.class);
        if (latchSize == null) {
            latchSize = 2;
            redisService.set("GPT_LATCH_SIZE", 2);
        }
        return latchSize;
    }

    public void setLatchSize(int size) {
        redisService.set("GPT_LATCH_SIZE", size);
    }

    /**
     * Stores the URL under a fixed Redis key for code that reads that key.
     */
    public void setGptUrl(String url) {
        redisService.set("GPT_KAFKA_MIDDLE_URL", url);
    }

    /**
     * Parses the document, requires a linked data model and marks the user+app entry as pending
     * without a duplicate check. It then queues a basedata_split GPT task and a convert task that
     * share one GptContext holding the text, model code and model. The two stage callbacks write
     * the final success or "System error" entry. The session is fetched or created before the
     * model check, so a rejected request can still leave a new session behind.
     */
    public void uploadBaseData(MultipartFile file, String appCode, String modelCode, String key) throws IOException {
        final String fileType = validatePreviewParam(file);
        byte[] bytes = file.getBytes();
        // The bytes are read once and parsed from an in-memory stream.
        String text = FileParseFactory.getParse(fileType).parseFileToText(new ByteArrayInputStream(bytes)).trim();

        GPTSessionInfo sessionInfo = getNewGptSession(appCode);
        String sessionId = sessionInfo.getSessionId();
        String userId = UserHelper.getCurrentUser().getId().toString();
        String name = file.getOriginalFilename();
        ChatPo po = new ChatPo();

        po.setSceneKey(key);
        po.setSessionId(sessionId);
        po.setUserId(userId);
        po.setMessage(text);
        po.setAppCode(appCode);
        po.setWithHistory(false);
        po.setModelCode(modelCode);
        po.setName(name);
        po.setSize(file.getSize());
        if (StringUtils.isEmpty(modelCode)) {
            throw new BusinessException("未选择关联数据模型!");
        }
        PageDesignModel pageDesignModel = modelDesignService.queryModelByCode(modelCode, false);
        if (pageDesignModel == null) {
            throw new BusinessException("未查询到【" + modelCode + "】关联模型！");
        }
        redisService.set(generateRedisKey(userId, appCode), new GptExecuteCache(), REDIS_TIMEOUT_VALIDATE_SECONDS);
        GptContext gptContext = new GptContext(po, UserHelper.getCurrentIamToken(), po.getMessage());
        gptContext.setModelCode(modelCode);
        Model model = pageDesignModel.getModel();
        gptContext.setModel(model);
        int latchSize = getLatchSize();
        StageExecutor stage = new StageExecutor(latchSize);
        stage.addTask(new GptHttpTask(generateGptTaskReq(SceneTaskKey.basedata_split, gptContext)));
        stage.addTask(new GptConvertTask(gptContext));
        stage.executeStage(t -> redisService.set(generateRedisKey(userId, appCode), new GptExecuteCache(appCode, true), REDIS_TIMEOUT_POLLING_SECONDS), t -> {
            redisService.set(generateRedisKey(userId, appCode), new GptExecuteCache("System error", false), REDIS_TIMEOUT_POLLING_SECONDS);
            return null;
        });
    }

    /**
     * The request's hidden-log flag is set and its table prompt carries only an empty placeholder
     * set.
     */
    private GptTaskReq generateGptTaskReq(SceneTaskKey key, GptContext context) {
        GptTaskReq req = new GptTaskReq();
        req.setTaskKey(key);
        req.setHiddenLog(true);
        req.setContext(context);
        req.setPrompt(new GptTablePrompt(null, new GptPlaceholders(), null));
        return req;
    }

    /**
     * Validates and locks like generateAppExecute, then runs the stages of the mode's converter in
     * order. Each stage is split by the context into groups of prompts: groups run one after
     * another, and prompts within a group run in parallel. When every stage succeeds, the
     * collected results go to the converter and a success entry is written; otherwise the failure
     * lambda stores "System error".
     */
    public void uploadPrd(MultipartFile file, String appCode, GPTModeEnum mode) throws IOException {
        final String fileType = validatePreviewParam(file);
        final String userId = UserHelper.getCurrentUser().getId().toString();

        GptExecuteCache cache = redisService.get(generateRedisKey(userId, appCode), GptExecuteCache.class);
        if (cache != null) {
            throw new BusinessException("Don't upload files repeatedly!");
        }
        redisService.set(generateRedisKey(userId, appCode), new GptExecuteCache(), REDIS_TIMEOUT_VALIDATE_SECONDS);
        GPTSessionInfo gptSession = getNewGptSession(appCode);

        String text = FileParseFactory.getParse(fileType).parseFileToText(file.getInputStream()).trim();
        GPTConverter converter = GPTConverterFactory.getConverter(mode);
        List<List<GPTKeyEnum>> stages = converter.modeKeys();
        GPTContext gptContext = new GPTContext(UserHelper.getCurrentIamToken(), text, mode).setLatchSize(getLatchSize());

        asyncGPTHttp.handleAllGPTRequest(() -> {
            stage:
            for (List<GPTKeyEnum> stage : stages) {
                List<List<GPTTablePrompt>> tasks = gptContext.getTasks(stage);
                for (List<GPTTablePrompt> prompts : tasks) {
                    // The latch is sized to the group, so await returns only after every prompt
                    // counts down exactly once, whether it was skipped, answered or failed.
                    CountDownLatch countDownLatch = new CountDownLatch(prompts.size());

                    for (GPTTablePrompt prompt : prompts) {
                        GPTKeyEnum key = prompt.getKeyEnum();

                        GPTKnowledgeMap knowledgeMap = getGptKnowledgeMap(key.getName());
                        List<ChatGPTMessage> suggestions = knowledgeMap.getSuggestion();

                        // The JSON round trip makes a deep copy of the template messages, so
                        // preOperate and handle can change this list without altering the loaded
                        // template's suggestions.
                        List<ChatGPTMessage> messages = JSONArray.parseArray(JSONArray.toJSONString(suggestions), ChatGPTMessage.class);
                        // A true result means this prompt needs no GPT call; it must still count
                        // down, or await would wait forever.
                        if (key.preOperate(prompt, gptContext, messages)) {
                            countDownLatch.countDown();
                            continue;
                        }
                        Long startTime = new Date().getTime();
                        logger.info("[{}][{}]GPT入参：{}", key.getName(), prompt.getGroupCode(), JSONArray.toJSONString(messages));
                        asyncGPTHttp.requestChatGPT(knowledgeMap.getMethod(), messages, new GPTCallable(gptContext) {
                            @Override
                            public void success(RHResult r) {
                                // Elapsed time in whole seconds, truncated: 12,750 ms gives 12.
                                int time = (int) (new Date().getTime() - startTime) / 1000;

                                logger.info("[{}][{}][{}]GPT返回值：{}", key.getName(), prompt.getGroupCode(), time, JsonUtil.toJsonString(r));
                                try {
                                    if (r.code == 0) {
                                        key.handle(r.data, prompt, gptContext);
                                    } else {
                                        gptContext.setFailed(true);
                                    }
                                } finally {
                                    countDownLatch.countDown();
                                }
                            }

                            @Override
                            public void error(Throwable t) {
                                try {
                                    gptContext.setFailed(true);
                                    logger.error("web client error：{}", t.getMessage(), t);
                                } finally {
                                    countDownLatch.countDown();
                                }
                            }
                        });
                    }

                    try {
                        countDownLatch.await();
                        // Failure is checked only after a whole group has finished; break stage
                        // then leaves both loops, so no later group or stage runs.
                        if (gptContext.isFailed()) {
                            break stage;
                        }
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            // Throwing here, inside the task lambda, is what turns a failed stage into the failure
            // lambda's "System error" entry.
            if (gptContext.isFailed()) {
                throw new BusinessException("GPT system error");
            }
            // After all stages, the context merges its results into a map keyed by GPTKeyEnum,
            // which goes to the converter with the app code and the sessionId.
            gptContext.converContext();
            GPTConverterDto converterDto = new GPTConverterDto(appCode, gptSession.getSessionId(), gptContext.getKeyContentMap());
            // For data-entry conversion, the parent table code is read before converting, so that
            // if conversion fails, removeOldData can clear what was written under that code before
            // the error is thrown again.
            if (converter instanceof DataEntryConverter) {
                String code = getDataEntryCode(converterDto);
                try {
                    converter.convert(converterDto);
                } catch (Exception e) {
                    log.error("convert error", e);
                    dataEntryConverter.removeOldData(appCode, code);
                    throw new BusinessException(e);
                }
            } else {
                converter.convert(converterDto);
            }
            redisService.set(generateRedisKey(userId, appCode), new GptExecuteCache(appCode, true), REDIS_TIMEOUT_POLLING_SECONDS);
            return null;
        }, t -> {
            redisService.set(generateRedisKey(userId, appCode), new GptExecuteCache("System error", false), REDIS_TIMEOUT_POLLING_SECONDS);
            logger.error("创建应用失败：{}", t.getMessage(), t);
            return null;
        });


    }

    /**
     * Throws only when a log for this code records "success"; a code whose log holds any other
     * result may be reused. The lookup is by code alone, across all apps.
     */
    private void validateDuplicate(String code) {
        JSONObject log = queryDataEntryLog(code);
        if (log != null) {
            String result = log.getString("result");
            if ("success".equals(result)) {
                throw new BusinessException("表名重复：" + code);
            }
        }
    }

    /**
     * Deletes before inserting, so repeated calls for the same code and app keep a single, latest
     * log.
     */
    private void insertDataEntryLog(String code, String appCode, String result) {
        GptDataEntryLog gptDataEntryLog = new GptDataEntryLog().setCode(code).setAppCode(appCode).setResult(result);
        mongoMultiVersionsRepositoryDecorator.delete(new Query(Criteria.where("code").is(code).and("appCode").is(appCode)), GptDataEntryLog.class);
        mongoMultiVersionsRepositoryDecorator.insert(gptDataEntryLog);
    }

    /**
     * Reads the control-PRD output as a GptDataEntry and returns the code of a model classified
     * "parent_table". With no such model it fails with "找不到主表", which uploadPrd's failure lambda
     * records as "System error".
     */
    private String getDataEntryCode(GPTConverterDto converterDto) {
        Map<GPTKeyEnum, String> keyContentMap = converterDto.getKeyContentMap();
        String ctrl = keyContentMap.get(GPTKeyEnum.BASE_INFO_PARSE_CTRL_PRD);
        GptDataEntry gptDataEntry = JSON.parseObject(ctrl, GptDataEntry.class);
        List<Model> modelList = gptDataEntry.getModelList();
        Model parentModel = modelList.stream().filter(model -> "parent_table".equals(model.getClassification())).findAny().orElseThrow(() -> new BusinessException("找不到主表"));
        String code = parentModel.getCode();
        return code;
    }

    /**
     * Reads the raw document from the "gptDataEntryLog" collection as a JSONObject, matching on
     * code only.
     */
    private JSONObject queryDataEntryLog(String code) {
        return mongoMultiVersionsRepositoryDecorator.findOne(new Query(Criteria.where("code").is(code)), "gptDataEntryLog", JSONObject.class);
    }

    /**
     * Uploads the bytes to DMC and logs them for the current user with no template id and the
     * caller's source and session; returns the DMC file id.
     */
    public String uploadFileToDmc(String fileName, byte[] bytes, Long size, String appCode, String source, String sessionId) {
        String fileId = dmcService.uploadFile2Dmc(fileName, bytes);
        GPTUploadLog log = new GPTUploadLog(UserHelper.getCurrentUser().getId().toString(), null, appCode, source, sessionId, fileId, new Date().getTime());
        log.setFileName(fileName);
        log.setSize(size);
        mongoPrimaryRepositoryDecorator.save(log);
        return fileId;
    }

    /**
     * Sends one request to the "GPT4" method with an empty context, then logs the reply and the
     * elapsed seconds; it returns before the reply arrives.
     */
    public void test(List<ChatGPTMessage> messages) {
        Long startTime = new Date().getTime();
        asyncGPTHttp.requestChatGPT("GPT4", messages, new GPTCallable(new GPTContext(null, null, null)) {
            @Override
            public void success(RHResult r) {
                int time = (int) (new Date().getTime() - startTime) / 1000;
                logger.info("[{}]GPT返回值：{}", time, JsonUtil.toJsonString(r));
            }

            @Override
            public void error(Throwable t) {
                logger.error("调用异常: {}", t.getMessage(), t);
            }
        });
    }


    /**
     * Sheet 0 is an index whose header row holds "table" and "table_name"; each later row becomes
     * an ExcelModelBean. For each bean, the sheet named by its tableCode is read: its header
     * titles map to ModelField fields, and each data row becomes a field in the bean's schemas. A
     * bean with no matching sheet is returned with its schemas untouched.
     */
    public List<ExcelModelBean> getExcelData(XSSFWorkbook wb) {
        int sheetNum = wb.getNumberOfSheets();
        if (sheetNum < 2) {
            throw new BusinessException("excel Format error");
        }
        XSSFSheet firstSheet = wb.getSheetAt(0);
        ColumnMap baseMap = new ColumnMap().build(
                new ExcelModelMap("table", "tableCode"),
                new ExcelModelMap("table_name", "tableName")
        );
        fillColumnMap(firstSheet, baseMap);
        List<ExcelModelBean> beans = new ArrayList<>();
        // getLastRowNum is the zero-based index of the last row, hence the +1; starting at 1 skips
        // the header. Example: a lastRowNum of 3 reads rows 1, 2 and 3. Missing rows are skipped,
        // but a row whose cells are all empty still adds an empty bean.
        IntStream.range(1, firstSheet.getLastRowNum() + 1)
                .forEach(i -> {
                    XSSFRow rowI = firstSheet.getRow(i);
                    if (rowI == null) {
                        return;
                    }
                    Collection<ExcelModelMap> values = baseMap.values();
                    ExcelModelBean bean = new ExcelModelBean();
                    for (ExcelModelMap value : values) {
                        Integer index = value.getIndex();
                        // A column whose title is missing from the header row has a null index and
                        // is ignored.
                        if (index != null) {
                            XSSFCell cell = rowI.getCell(index);
                            if (cell != null && StringUtils.isNotEmpty(getStringCellValue(cell))) {
                                ReflectUtil.setFieldValue(bean, value.getFieldName(), getStringCellValue(cell));
                            }
                        }
                    }
                    beans.add(bean);
                });

        beans.stream().forEach(t -> {
            XSSFSheet sheetI = wb.getSheet(t.getTableCode());
            if (sheetI == null) {
                return;
            }
            ColumnMap tableMap = new ColumnMap().build(
                    new ExcelModelMap("类型", "type"),
                    new ExcelModelMap("字段编号", "fieldId"),
                    new ExcelModelMap("字段名称", "fieldName"),
                    new ExcelModelMap("数据类型", "fieldType"),
                    new ExcelModelMap("长度", "size"),
                    new ExcelModelMap("精度", "scale"),
                    new ExcelModelMap("业务主键", "businessKey"),
                    new ExcelModelMap("主模型/关联表", "associatedTableName"),
                    new ExcelModelMap("默认值", "defaultValue")
            );
            fillColumnMap(sheetI, tableMap);
            IntStream.range(1, sheetI.getLastRowNum() + 1)
                    .forEach(i -> {
                        XSSFRow rowI = sheetI.getRow(i);
                        if (rowI == null) {
                            return;
                        }
                        Collection<ExcelModelMap> values = tableMap.values();
                        ModelField field = new ModelField();
                        for (ExcelModelMap value : values) {
                            Integer index = value.getIndex();
                            if (index != null) {
                                XSSFCell cell = rowI.getCell(index);
                                if (cell != null) {
                                    String cellStr = getStringCellValue(cell);
                                    if (StringUtils.isEmpty(cellStr)) {
                                        continue;
                                    }

                                    Object cellValue = cellStr;
                                    // For businessKey, "Y" in any case gives true, and any other
                                    // non-empty text such as "N" or "yes" gives false. Empty cells
                                    // were skipped above, so the field then stays unset.
                                    if ("businessKey".equals(value.getFieldName())) {
                                        if ("Y".equalsIgnoreCase(cellStr)) {
                                            cellValue = true;
                                        } else {
                                            cellValue = false;
                                        }
                                    }
                                    // The value is written by field name through reflection, so
                                    // the names in the column maps must match the ModelField and
                                    // ExcelModelBean field names exactly.
                                    ReflectUtil.setFieldValue(field, value.getFieldName(), cellValue);
                                }
                            }
                        }
                        t.getSchemas().add(field);
                    });
        });
        return beans;
    }

    private String getStringCellValue(XSSFCell cell) {
        String value = "";
        // NUMERIC cells drop trailing zeros and avoid exponent form: 12.0 gives "12", 1.50 gives
        // "1.5" and 1.0E6 gives "1000000". Cell types other than STRING, NUMERIC and BOOLEAN, such
        // as formula or blank cells, give "", which callers treat as empty.
        switch (cell.getCellType()) {

            case STRING -> {
                value = cell.getStringCellValue();
            }
            case NUMERIC -> {
                value = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            }
            case BOOLEAN -> {
                value = String.valueOf(cell.getBooleanCellValue());
            }
        }
        return value;
    }

    /**
     * Reads header row 0; getLastCellNum is one past the last cell index, so the range covers
     * every cell. Titles must match the map keys exactly, including case and spaces; other titles
     * are ignored.
     */
    private void fillColumnMap(XSSFSheet firstSheet, ColumnMap baseMap) {
        XSSFRow firstRow = firstSheet.getRow(0);
        int cellNum = firstRow.getLastCellNum();
        IntStream.range(0, cellNum).forEach(i -> {
            XSSFCell cell = firstRow.getCell(i);
            String cellName = cell.getStringCellValue();
            if (baseMap.containsKey(cellName)) {
                baseMap.setValue(cellName, i);
            }
        });
    }

    public String uploadExcel(MultipartFile file, String appCode) throws IOException {
        validateFile(file);
        // The workbook is read with XSSFWorkbook from the upload stream and passed whole to
        // getExcelData; the converter's returned string is the method's result.
        XSSFWorkbook wb = new XSSFWorkbook(file.getInputStream());
        List<ExcelModelBean> data = getExcelData(wb);
        return dataEntryConverter.generatePageDesignModel(appCode, data);
    }

    /**
     * In system-role messages "#(system)" becomes the requested row count; in all other messages
     * "#(content)" becomes the models as JSON. The GPT call blocks until it answers, and a
     * non-zero code becomes an exception carrying its message. The reply must be a JSON object
     * with a "mocks" array: {"mocks":[{"name":"a"}]} gives one map.
     */
    public List<Map> mock(MockPo mockPo) {
        int num = mockPo.getNum();
        GPTKnowledgeMap gptKnowledgeMap = getGptKnowledgeMap("mockData");
        List<ChatGPTMessage> suggestions = gptKnowledgeMap.getSuggestion();
        for (ChatGPTMessage suggestion : suggestions) {
            if (ChatGPTMessageEnum.system.equals(suggestion.getRole())) {
                suggestion.setContent(suggestion.getContent().replace("#(system)", String.valueOf(num)));
            } else {
                suggestion.setContent(suggestion.getContent().replace("#(content)", JSON.toJSONString(mockPo.getModels())));
            }
        }
        RHResult rhResult = invokeGPT.invokeGPTWithHttp(suggestions, gptKnowledgeMap.getMethod());
        if (rhResult.code != 0) {
            throw new BusinessException(rhResult.getMsg());
        }
        String data = rhResult.getData();
        JSONObject jsonObject = JSON.parseObject(data);
        JSONArray mocks = jsonObject.getJSONArray("mocks");
        return mocks.toJavaList(Map.class);
    }

    public ExecuteGptDto checkSqlByAi(CheckSqlByAiReqDto dto) {
        // The SQL goes in as the single "#(content)" placeholder of the ASKINGSQL template, and
        // KafkaMiddleService's result is returned as it is.
        Map<String, String> map = new HashMap<>();
        map.put("name", "#(content)");
        map.put("value", dto.getExecuteSql());
        IntelligentGenerationDto intelligentGenerationDto = new IntelligentGenerationDto();
        intelligentGenerationDto.setPlaceholders(Arrays.asList(map));
        intelligentGenerationDto.setType(GPTTemplateEnum.ASKINGSQL.getType());
        return kafkaMiddleService.executeGpt(intelligentGenerationDto);
    }
}
