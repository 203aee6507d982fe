package com.drarenor.athena.ai;

import cn.hutool.core.collection.ListUtil;

import com.drarenor.athena.dto.ai.GPTTablePrompt;
import com.drarenor.athena.enums.GPTKeyEnum;
import com.drarenor.athena.enums.GPTModeEnum;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One generation with the AI: the caller's IAM token, the requirement text, the mode, how many prompts run at once,
 * whether one failed, and the answers by knowledge key (keyContentMap once converContext ran).
 */
@Data
@Accessors(chain = true)
public class GPTContext {
    private final String token;
    private final String text;
    private final GPTModeEnum mode;
    private int latchSize = 1;
    private volatile boolean failed;
    private final Map<GPTKeyEnum, String> answers = new ConcurrentHashMap<>();
    private Map<GPTKeyEnum, String> keyContentMap = new EnumMap<>(GPTKeyEnum.class);

    /**
     * The prompts of a stage, one per key on the whole text, in batches of latchSize run together.
     */
    public List<List<GPTTablePrompt>> getTasks(List<GPTKeyEnum> stage) {
        List<GPTTablePrompt> prompts = stage.stream().map(key -> new GPTTablePrompt(key, key.name(), text)).collect(Collectors.toList());
        return ListUtil.partition(prompts, Math.max(1, latchSize));
    }

    public String getAnswer(GPTKeyEnum key) {
        return answers.get(key);
    }

    public void putAnswer(GPTTablePrompt prompt, String data) {
        if (data != null) {
            answers.put(prompt.getKeyEnum(), data);
        }
    }

    public void converContext() {
        keyContentMap.putAll(answers);
    }
}
