/*
 * Hands AI calls to one cached pool of daemon threads named with the gpt- prefix. The pool is
 * wrapped so that each task runs with the submitter's Spring Security context. The IAM token is
 * carried over explicitly. requestChatGPT reads it from the callback's GPT context, and
 * handleAllGPTRequest reads it from the submitting thread. Each task sets the token on its worker
 * thread and removes it in a finally block, so a pooled thread never hands it on to the next task.
 */
package com.drarenor.athena.ai;

import cn.hutool.core.thread.ThreadUtil;

import com.drarenor.athena.ai.enums.ChatGPTMessage;
import com.drarenor.athena.ai.enums.RHResult;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.springframework.security.concurrent.DelegatingSecurityContextExecutorService;

/**
 * Runs AI requests in the background with the caller's login; the callback gets the answer or the failure.
 */
public class AsyncGPT {
    private final InvokeGPT invokeGPT;
    private final ExecutorService executor = new DelegatingSecurityContextExecutorService(
            Executors.newCachedThreadPool(ThreadUtil.newNamedThreadFactory("gpt-", true)));

    public AsyncGPT(InvokeGPT invokeGPT) {
        this.invokeGPT = invokeGPT;
    }

    public void requestChatGPT(String method, List<ChatGPTMessage> messages, GPTCallable callable) {
        String token = callable.getGptContext() == null ? null : callable.getGptContext().getToken();
        executor.execute(() -> {
            CurThreadInfoUtils.setIamToken(token);
            RHResult result;
            try {
                result = invokeGPT.invokeGPTWithHttp(messages, method);
            } catch (Exception e) {
                callable.error(e);
                return;
            } finally {
                CurThreadInfoUtils.removeIamToken();
            }
            // success runs after the finally block and so sees no IAM token on this thread,
            // whereas error runs while the token is still set.
            callable.success(result);
        });
    }

    public void handleAllGPTRequest(Callable<?> task, Function<Throwable, ?> onError) {
        String token = CurThreadInfoUtils.getIamToken();
        executor.execute(() -> {
            CurThreadInfoUtils.setIamToken(token);
            try {
                task.call();
            } catch (Throwable t) {
                onError.apply(t);
            } finally {
                CurThreadInfoUtils.removeIamToken();
            }
        });
    }
}
