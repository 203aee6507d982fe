/*
 * A Spring AOP before-advice that runs on each method carrying the annotation. It finds an
 * application from the method's first argument and hands its app type and the current IAM token to
 * ApplicationService. When no Application is found, the advice does nothing and the method
 * proceeds.
 */
package com.drarenor.athena.annotation.aspect;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.annotation.SolutionPermissionVerification;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.service.application.ApplicationService;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Before an operation marked @SolutionPermissionVerification, verifies that the tenant may use the
 * solution of the application's type (ApplicationService.getSolutionPermissionVerification). The
 * application is the request body's "application": an application object, or the code of a
 * stored one (a JSON body's "application" key alike).
 */
@Aspect
@Component
public class SolutionPermissionVerificationAspect {

    /**
     * Injected as a lazy proxy, so ApplicationService is resolved on first use rather than when
     * this aspect is built.
     */
    @Lazy
    @Autowired
    private ApplicationService applicationService;

    @Autowired
    private ApplicationMongoDao applicationMongoDao;

    @Before("@annotation(verification)")
    public void verify(JoinPoint joinPoint, SolutionPermissionVerification verification) {
        Object[] args = joinPoint.getArgs();
        // Only the first argument is read; no arguments, or a null first one, skip the check.
        Object application = args.length == 0 || args[0] == null ? null : applicationOf(args[0]);
        // A string is taken as a code; if the lookup returns no Application, nothing is checked.
        if (application instanceof String) {
            application = applicationMongoDao.selectByCode((String) application);
        }
        if (application instanceof Application) {
            // The result is not used; the advised method runs unless this call throws.
            applicationService.getSolutionPermissionVerification(((Application) application).getAppType(), CurThreadInfoUtils.getIamToken());
        }
    }

    private Object applicationOf(Object body) {
        if (body instanceof JSONObject) {
            return ((JSONObject) body).getString("application");
        }
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(body);
        return wrapper.isReadableProperty("application") ? wrapper.getPropertyValue("application") : null;
    }
}
