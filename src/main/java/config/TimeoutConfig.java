package config;

/**
 * @description  超时设置
 */
public class TimeoutConfig {
    /**
     * Milliseconds to wait for the next continuation packet before a partial message is delivered.
     * setPackageTimeOut keeps it within 50..5000.
     */
    public static long packageTimeOut = 500;//ms
    public static int errorCode;
}
