package config;

import com.calrato.scanmodule.libhidpos.constant.ConnectionStatus;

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

    static {
        ConnectionStatus status = ConnectionStatus.USB_DISCONNECT;
    }
}
