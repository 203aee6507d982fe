package com.drarenor.athena.enums;

import com.drarenor.athena.ai.GPTContext;
import com.drarenor.athena.ai.enums.ChatGPTMessage;
import com.drarenor.athena.ai.enums.ChatGPTMessageEnum;
import com.drarenor.athena.dto.ai.GPTTablePrompt;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The AI prompts by knowledge key (name: the key of its gptKnowledgeMap document). A prompt's user messages take the
 * text asked about in "#(content)" and earlier answers of the same generation in "#(KEY)", e.g. "#(DTD_TASK_PARSE_PRD)".
 */
@Getter
@AllArgsConstructor
public enum GPTKeyEnum {
    BASE_INFO_ASKING_PRD("baseInfoAskingPrd"),
    BASE_INFO_GENERATE_PRD("baseInfoGeneratePrd"),
    BASE_INFO_PARSE_CTRL_PRD("baseInfoParseCtrlPrd"),
    DTD_DATASTATE_PARSE_PRD("dtdDataStateParsePrd"),
    DTD_TASK_PARSE_PRD("dtdTaskParsePrd"),
    DTD_LINKS_PARSE_PRD("dtdLinksParsePrd"),
    DTD_PROJECT_PARSE_PRD("dtdProjectParsePrd"),
    DETECT_PARSE_PRD("detectParsePrd");

    private final String name;

    /**
     * Fills the prompt's user messages; true when there is nothing to ask (blank text), the prompt is then skipped.
     */
    public boolean preOperate(GPTTablePrompt prompt, GPTContext context, List<ChatGPTMessage> messages) {
        String content = prompt.getContent();
        if (content == null || content.isBlank()) {
            return true;
        }
        for (ChatGPTMessage message : messages) {
            if (ChatGPTMessageEnum.user.equals(message.getRole()) && message.getContent() != null) {
                String text = message.getContent().replace("#(content)", content);
                for (GPTKeyEnum key : values()) {
                    String answer = context.getAnswer(key);
                    if (answer != null) {
                        text = text.replace("#(" + key.name() + ")", answer);
                    }
                }
                message.setContent(text);
            }
        }
        return false;
    }

    /**
     * Keeps the AI's answer to the prompt in the context.
     */
    public void handle(String data, GPTTablePrompt prompt, GPTContext context) {
        context.putAnswer(prompt, data);
    }
}
