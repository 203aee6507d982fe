package com.drarenor.athena.controller.modeldriver;

import com.drarenor.athena.dto.serverSource.ServerSourceInfoResVo;
import java.util.List;
import lombok.Data;

/**
 * Answer of the server source query: a status code (200 data, 1000 lookup failed, 1001 environment not served),
 * the error message and the server sources.
 */
@Data
public class ServerSourceInfoResp {
    private Integer code;
    private String errMsg;
    private List<ServerSourceInfoResVo> data;
}
