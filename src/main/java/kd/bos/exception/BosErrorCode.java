/*
 * Error codes for ZooKeeper and Nacos configuration failures; each message has one {0} slot that
 * KDException fills.
 */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode zookeepConfiguration = new ErrorCode("bos.zookeepConfiguration", "ZooKeeper configuration error: {0}");
    public static final ErrorCode configZookeepConfig = new ErrorCode("bos.configZookeepConfig", "ZooKeeper config store error: {0}");
    public static final ErrorCode nacosConfiguration = new ErrorCode("bos.nacosConfiguration", "Nacos configuration error: {0}");
}
