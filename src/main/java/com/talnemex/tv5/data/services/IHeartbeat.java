package com.talnemex.tv5.data.services;

import java.util.concurrent.TimeUnit;

/**
 * Source of a heartbeat href and its repeat interval, returned in a unit the caller picks.
 */
public interface IHeartbeat {

  /**
   * Get href
   */
  String getHref();

  /**
   * Get interval
   *
   * @param timeUnit desired time unit
   * @return time interval in desired time units
   */
  long getInterval(final TimeUnit timeUnit);
}
