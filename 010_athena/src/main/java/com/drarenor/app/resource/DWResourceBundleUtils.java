/*
 * Picks the locale of the current request, preferring an explicit header over Spring's per-thread
 * locale context.
 */
package com.drarenor.app.resource;

import java.util.Locale;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Locale of the current request: its "locale" header (e.g. zh_CN, en_US), else the request's
 * Accept-Language.
 */
public class DWResourceBundleUtils {

    public static Locale getCurrentLocale() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // Outside a servlet request, e.g. on a scheduled or async thread, there are no
        // ServletRequestAttributes, so the header step is skipped.
        if (attributes instanceof ServletRequestAttributes) {
            Locale locale = StringUtils.parseLocale(((ServletRequestAttributes) attributes).getRequest().getHeader("locale"));
            if (locale != null) {
                return locale;
            }
        }
        // Reached when there is no servlet request or the header yields no locale.
        return LocaleContextHolder.getLocale();
    }
}
