/*
 * Holds a single mutable, process-wide default mode, initially 1.
 */
package com.baidu;

/**
 * 输入模式配置
 */
public class ModeConfig {
    public static int defaultMode = 1;
}
