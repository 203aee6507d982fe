package com.drarenor.athena.service.esp;

import com.drarenor.athena.domain.esp.response.StdData;

/**
 * Takes the answer (std_data) of an asynchronous ESP call; the bean named by the call's serviceType gets
 * the parameters the call was made with.
 */
public interface CommonCallBackService {

    void callback(String params, StdData stdData);
}
