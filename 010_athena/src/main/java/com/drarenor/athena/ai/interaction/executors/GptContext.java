package com.drarenor.athena.ai.interaction.executors;

import com.drarenor.athena.ai.interaction.SceneTaskKey;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.dto.ai.ChatPo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;

/**
 * One run of a scene: the request, the caller's IAM token, the text, the data model it works on and the answers of
 * its tasks.
 */
@Data
public class GptContext {
    private final ChatPo po;
    private final String token;
    private final String message;
    private String modelCode;
    private Model model;
    private Map<SceneTaskKey, String> keyContentMap = new ConcurrentHashMap<>();

    public String getAppCode() {
        return po.getAppCode();
    }

    /**
     * The category of the model (e.g. SIGN-DOCUMENT), which decides the pages made.
     */
    public String getCategory() {
        return model == null ? null : model.getCategory();
    }
}
