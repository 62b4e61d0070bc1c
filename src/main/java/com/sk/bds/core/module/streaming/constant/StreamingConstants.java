/*
 * Shared string constants: two access scope names of the form area:role, and two URL path
 * prefixes, one for job container logs and one for job history logs.
 */
package com.sk.bds.core.module.streaming.constant;

/**
 * Defines constants value for Streaming Management module
 */
public class StreamingConstants {
    public static final String SCOPE_CORE_STREAMING = "core:streaming";
    public static final String SCOPE_CORE_ADMIN = "core:admin";
    public static final String JOB_LOG_URL = "/node/containerlogs/";
    public static final String JOB_HISTORY_LOG_URL = "/jobhistory/logs/";
}
