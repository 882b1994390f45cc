/*
 * Contract for testing one string against a pattern string.
 */
package com.daltavex.bitblockly;

/**
 * 字符串匹配接口，返回是否匹配成功
 */
public interface StringMatcher {
    boolean matches(String v, String patterns);
}
