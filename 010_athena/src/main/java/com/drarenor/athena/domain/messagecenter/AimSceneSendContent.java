package com.drarenor.athena.domain.messagecenter;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * What a scene sends on one channel (type is the channel value).
 */
@Data
public class AimSceneSendContent {
    private String settingId;
    private String type;
    private JSONObject content;
}
