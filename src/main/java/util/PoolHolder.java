/*
 * Holds one process-wide PoolConfig, whose executor HIDService creates lazily and reuses to run
 * its read loop; the fields are the pool's core size, maximum size and keep-alive in milliseconds.
 */
package util;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * @description 全局线程池
 */
public class PoolHolder {
    public static PoolConfig config;
    public static class PoolConfig {
        public ThreadPoolExecutor executor;
        public int coreSize, maxSize;
        public long keepAlive;
        public PoolConfig(int coreSize,int maxSize,long keepAlive){
            this.coreSize=coreSize;
            this.maxSize=maxSize;
            this.keepAlive=keepAlive;
        }
    }
}
