/*
 * Callback base holding a GPTContext; subclasses handle an RHResult in success and a Throwable in
 * error.
 */
package com.drarenor.athena.ai;

import com.drarenor.athena.ai.enums.RHResult;

import lombok.Data;

@Data
public abstract class GPTCallable {
    private GPTContext gptContext;

    public GPTCallable(GPTContext gptContext) {
        this.gptContext = gptContext;
    }

    public abstract void success(RHResult rhResult);
    public abstract void error(Throwable t);
}
