package com.drarenor.athena.base;

/**
 * Common parent of the part's controllers (they use nothing of it yet).
 */
public class BaseController {
}
