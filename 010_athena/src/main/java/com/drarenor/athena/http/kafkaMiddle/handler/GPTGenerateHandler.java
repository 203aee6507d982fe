package com.drarenor.athena.http.kafkaMiddle.handler;

import com.drarenor.athena.dto.ai.GPTModelTableDto;
import com.drarenor.athena.dto.ai.IntelligentGenerationDto;
import com.drarenor.athena.enums.GPTTemplateEnum;

import java.util.List;

/**
 * Generates with the kafka-middle AI for the templates it names; KafkaMiddleService picks the handler by template.
 */
public interface GPTGenerateHandler {

    List<GPTTemplateEnum> getEnumType();

    GPTModelTableDto gtpGenerate(IntelligentGenerationDto intelligentGeneration);
}
