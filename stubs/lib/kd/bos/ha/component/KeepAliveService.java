/*
 * Stand-in for the platform's HA component (kd.bos.ha.component), which is no part of this library:
 * start() only logs that it was started.
 */
package kd.bos.ha.component;

import org.apache.log4j.Logger;

public class KeepAliveService {

    private static final Logger logger = Logger.getLogger(KeepAliveService.class);

    public static void start() {
        logger.info("KeepAliveService started");
    }
}
