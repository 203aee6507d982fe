package com.drarenor.athena.domain.ai;

import lombok.Data;

/**
 * A button the AI put on a page: its key, the API it calls and the tip shown before a delete.
 */
@Data
public class GptButton {
    private String key;
    private String api;
    private String deleteTips;
}
