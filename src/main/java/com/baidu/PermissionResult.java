package com.baidu;

/**
 * How a requested permission was settled: granted, denied, or not declared in the manifest.
 */
public enum PermissionResult {
    GRANTED,
    DENIED,
    NOT_FOUND
}
