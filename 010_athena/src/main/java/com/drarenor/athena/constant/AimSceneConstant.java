package com.drarenor.athena.constant;

import java.util.Collections;
import java.util.List;

public class AimSceneConstant {
    /**
     * Message ids the platform sends itself; application scenes under them are not offered.
     */
    public static final List<String> PLATFORM_ATHENA_MESSAGE_IDS = Collections.emptyList();
}
