/*
 * Generates 64-bit, time-ordered ids: milliseconds since EPOCH in the high bits, then 5 datacenter
 * bits, 5 machine bits and a 12-bit counter that restarts each millisecond. nextId is
 * synchronized, so calls on one instance do not interleave. nextIdString uses a shared instance
 * whose ids are both 0.
 */
package com.jalriro.common.util;

public class IdWorker {

    /**
     * Shared by nextIdString; every id it produces has zero in the datacenter and machine fields.
     */
    private static IdWorker defaultWorker = new IdWorker(0, 0);

    // 序列号
    private long sequence = 0L;

    private long datacenterId;
    private long machineId;

    /**
     * -1 makes the first call count as a new millisecond, which resets the sequence.
     */
    private long lastTimestamp = -1L;

    public IdWorker(long datacenterId, long machineId) {
        if (datacenterId > MAX_DATACENTER_NUM || datacenterId < 0) {
            throw new IllegalArgumentException("datacenterId can't be greater than MAX_DATACENTER_NUM or less than 0");
        }
        if (machineId > MAX_MACHINE_NUM || machineId < 0) {
            throw new IllegalArgumentException("machineId can't be greater than MAX_MACHINE_NUM or less than 0");
        }
        this.datacenterId = datacenterId;
        this.machineId = machineId;
    }

    private long timeGen() {
        return System.currentTimeMillis();
    }

    /**
     * Busy-waits until the clock passes lastTimestamp; used once 4096 ids have been handed out in
     * the same millisecond.
     */
    private long tilNextMillis() {
        long timestamp = timeGen();
        while (timestamp <= this.lastTimestamp) {
            timestamp = timeGen();
        }
        return timestamp;
    }

    public static String nextIdString() {
        return String.valueOf(defaultWorker.nextId());
    }

    public synchronized long nextId() {
        long timestamp = timeGen();

        // A clock that went back would reuse old timestamps, so generation stops with an exception
        // rather than risk repeating ids.
        if (timestamp < lastTimestamp) {
            throw new RuntimeException("Clock moved backwards.  Refusing to generate id");
        }

        if (lastTimestamp == timestamp) {
            // 同一毫秒内序列号自增
            sequence = (sequence + 1) & SEQUENCE_MASK;
            // The mask wraps 4095 + 1 to 0, which signals that all 4096 values for this
            // millisecond are used up.
            if (sequence == 0) {
                // 序列号用尽，等待下一毫秒
                timestamp = tilNextMillis();
            }
        } else {
            // 时间戳改变，序列号重置
            sequence = 0L;
        }

        lastTimestamp = timestamp;

        // Example: with datacenter 1, machine 2 and sequence 3, the low 22 bits are 1<<17 | 2<<12
        // | 3 = 131072 + 8192 + 3 = 139267, and the elapsed milliseconds sit above bit 22.
        return ((timestamp - EPOCH)  << TIMESTAMP_LEFT_SHIFT)
                | (datacenterId << DATACENTER_ID_SHIFT)
                | (machineId << MACHINE_ID_SHIFT)
                | sequence;
    }

    private static final long EPOCH = 1480166465631L;

    /**
     * 每一部分占用的位数
     */
    private final static long SEQUENCE_BIT = 12; //序列号占用的位数
    private final static long MACHINE_BIT = 5;   //机器标识占用的位数
    private final static long DATACENTER_BIT = 5;//数据中心占用的位数

    /**
     * 每一部分的最大值
     */
    public final static long MAX_DATACENTER_NUM = -1L ^ (-1L << DATACENTER_BIT);
    /**
     * -1L ^ (-1L << 5) keeps the low 5 bits, giving 31, so the constructor accepts only 0..31 for
     * both ids.
     */
    public final static long MAX_MACHINE_NUM = -1L ^ (-1L << MACHINE_BIT);
    private final static long SEQUENCE_MASK = -1L ^ (-1L << SEQUENCE_BIT);

    /**
     * 每一部分向左的位移
     */
    private final static long MACHINE_ID_SHIFT = SEQUENCE_BIT;
    private final static long DATACENTER_ID_SHIFT = SEQUENCE_BIT + MACHINE_BIT;
    private final static long TIMESTAMP_LEFT_SHIFT = SEQUENCE_BIT + MACHINE_BIT + DATACENTER_BIT;
}
