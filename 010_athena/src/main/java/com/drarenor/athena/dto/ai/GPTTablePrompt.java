package com.drarenor.athena.dto.ai;

import com.drarenor.athena.enums.GPTKeyEnum;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One question of a generation stage: the knowledge key asked, the group it answers and the text it is asked about.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GPTTablePrompt {
    private GPTKeyEnum keyEnum;
    private String groupCode;
    private String content;
}
