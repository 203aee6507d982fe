/*
 * Runs one scene task against the AI and keeps the chat session's log. invoke loads the task's
 * active prompt (status 1) and fills the placeholders in its user messages. It sends the messages,
 * then logs the content as message type 0 and the answer as type 1. saveRecordLog adds a type 1
 * entry for one step of a scene conversion, carrying the step's status. getConverter picks the
 * converter whose mode name equals the scene key. Each log entry takes the next event id of its
 * user and session.
 */
package com.drarenor.athena.ai.interaction;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.ai.InvokeGPT;
import com.drarenor.athena.ai.enums.ChatGPTMessage;
import com.drarenor.athena.ai.enums.ChatGPTMessageEnum;
import com.drarenor.athena.ai.enums.RHResult;
import com.drarenor.athena.ai.interaction.executors.GptContext;
import com.drarenor.athena.ai.interaction.executors.GptTablePrompt;
import com.drarenor.athena.ai.interaction.executors.record.RecordStatus;
import com.drarenor.athena.ai.interaction.executors.task.GptConverter;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.dto.ai.ChatPo;
import com.drarenor.athena.mongodb.domain.ai.GPTKnowledgeMap;
import com.drarenor.athena.mongodb.domain.ai.GPTLog;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

/**
 * Asks the AI the scene tasks with their gptKnowledgeMap prompts, logs the exchange in the chat session, records
 * the steps of a scene conversion and finds the converter of a scene.
 */
@Component
public class GptTaskInvoker {
    @Autowired
    private InvokeGPT invokeGPT;
    @Autowired
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;
    /**
     * Injected lazily as a proxy, so the converter beans are resolved on first use and not when
     * this component is built.
     */
    @Autowired
    @Lazy
    private List<GptConverter> converters;

    public String invoke(GptTaskReq req) {
        GptContext context = req.getContext();
        SceneTaskKey key = req.getTaskKey();
        GPTKnowledgeMap knowledge = mongoPrimaryRepositoryDecorator.findOne(new Query(Criteria.where("key").is(key.name()).and("status").is(1)), GPTKnowledgeMap.class);
        if (knowledge == null) {
            throw new BusinessException("Lack of knowledge: " + key.name());
        }
        GptTablePrompt prompt = req.getPrompt();
        // The content falls back to the context's message when there is no prompt or the prompt
        // has no content.
        String content = prompt == null || prompt.getContent() == null ? context.getMessage() : prompt.getContent();
        Map<String, String> placeholders = new LinkedHashMap<>();
        if (prompt != null && prompt.getPlaceholders() != null) {
            placeholders.putAll(prompt.getPlaceholders());
        }
        // #(content) is put after the prompt's placeholders are copied, so it overrides a
        // #(content) entry that the prompt supplied.
        placeholders.put("#(content)", content);
        // The suggestion is copied through JSON into new message objects, so the replacements
        // below do not alter the loaded knowledge document.
        List<ChatGPTMessage> messages = JSON.parseArray(JSON.toJSONString(knowledge.getSuggestion()), ChatGPTMessage.class);
        for (ChatGPTMessage message : messages) {
            if (ChatGPTMessageEnum.user.equals(message.getRole()) && message.getContent() != null) {
                // Placeholders are replaced in insertion order, so a value that contains a later
                // placeholder's name gets replaced as well. System and assistant messages keep
                // their text unchanged.
                placeholders.forEach((name, value) -> message.setContent(message.getContent().replace(name, String.valueOf(value))));
            }
        }
        RHResult result = invokeGPT.invokeGPTWithHttp(messages, knowledge.getMethod());
        boolean hidden = Boolean.TRUE.equals(req.getHiddenLog());
        GPTLog.Meta meta = meta(context, key, null);
        // The question is logged before the result code is checked, so a failed call leaves the
        // content in the session with no answer entry after it.
        saveLog(context.getPo(), 0, content, null, hidden, meta);
        if (result.code != 0) {
            throw new BusinessException(key.name() + ": " + result.msg);
        }
        saveLog(context.getPo(), 1, result.data, null, hidden, meta);
        return result.data;
    }

    public void saveRecordLog(GptConverter converter, SceneTaskKey key, String content, GptContext context, RecordStatus status, String error) {
        // A failed step appends the error to the displayed text, for example the converter's
        // message followed by ": timeout".
        String display = converter.message(context.getMessage()) + (RecordStatus.FAILED == status ? ": " + error : "");
        GPTLog.Meta meta = meta(context, key, status);
        // Replaces the session's scene key, set by meta, with the converter's mode name.
        meta.setSceneKey(converter.mode().name());
        // When there is no content, the status name becomes the stored message, for example
        // FAILED.
        saveLog(context.getPo(), 1, content == null ? status.name() : content, display, false, meta);
    }

    /**
     * Matches on the enum name. The first converter in the list that matches wins, and having no
     * match throws.
     */
    public GptConverter getConverter(String sceneKey) {
        return converters.stream().filter(converter -> converter.mode().name().equals(sceneKey)).findFirst()
                .orElseThrow(() -> new BusinessException("No converter for scene " + sceneKey));
    }

    private GPTLog.Meta meta(GptContext context, SceneTaskKey key, RecordStatus status) {
        GPTLog.Meta meta = new GPTLog.Meta();
        meta.setSceneKey(context.getPo().getSceneKey());
        meta.setTaskKey(key == null ? null : key.name());
        meta.setStatus(status == null ? null : status.name());
        return meta;
    }

    /**
     * Reading the last event id and saving the next one both happen under this bean's lock, so
     * logs written concurrently through it do not get the same id.
     */
    private synchronized void saveLog(ChatPo po, int msgType, String msg, String displayMsg, boolean hidden, GPTLog.Meta meta) {
        Query last = new Query(Criteria.where("userId").is(po.getUserId()).and("sessionId").is(po.getSessionId()))
                .with(Sort.by(Sort.Direction.DESC, "eventId")).limit(1);
        GPTLog previous = mongoPrimaryRepositoryDecorator.findOne(last, GPTLog.class);
        // Event ids start at 0 in a new session and otherwise follow the highest one, for example
        // a last id of 4 gives 5.
        GPTLog log = new GPTLog(po.getUserId(), po.getSessionId(), previous == null ? 0L : previous.getEventId() + 1, msgType, "1", msg);
        log.setDisplayMsg(displayMsg);
        log.setHidden(hidden);
        log.setMeta(meta);
        log.setCreateTime(System.currentTimeMillis());
        mongoPrimaryRepositoryDecorator.save(log);
    }
}
