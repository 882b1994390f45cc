/*
 * A single test that decides whether a scanned text result is accepted.
 */
package scan.callback;

/**
 * 扫码结果过滤
 */
public interface ResultFilter {

    boolean accept(String result);

}
