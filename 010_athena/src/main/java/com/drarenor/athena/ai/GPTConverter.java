package com.drarenor.athena.ai;

import com.drarenor.athena.dto.ai.GPTConverterDto;
import com.drarenor.athena.enums.GPTKeyEnum;
import com.drarenor.athena.enums.GPTModeEnum;

import java.util.List;

/**
 * Turns the AI's answers of a generation mode into application data.
 */
public interface GPTConverter {
    GPTModeEnum mode();

    void convert(GPTConverterDto gptConverterDto);

    /**
     * The stages of prompts asked for this converter.
     */
    default List<List<GPTKeyEnum>> modeKeys() {
        return mode().getKeys();
    }
}
