package com.vmware.gemfire.redis.internal.eventing;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Which keyspace notifications are sent: keyspace events, keyevent events, and for which
 * categories.
 */
public class KeyspaceEventConfiguration {
  /**
   * The categories that 'A' stands for: every one but key miss.
   */
  public static final Set<KeyspaceEventCategory> ALL_BASIC_EVENT_CATEGORIES =
      Collections.unmodifiableSet(EnumSet.complementOf(EnumSet.of(KeyspaceEventCategory.KEY_MISS)));

  private final boolean notifyKeyspaceEvents;
  private final boolean notifyKeyeventEvents;
  private final Set<KeyspaceEventCategory> categories;

  public KeyspaceEventConfiguration(boolean notifyKeyspaceEvents, boolean notifyKeyeventEvents,
      Set<KeyspaceEventCategory> categories) {
    this.notifyKeyspaceEvents = notifyKeyspaceEvents;
    this.notifyKeyeventEvents = notifyKeyeventEvents;
    this.categories = categories;
  }

  public boolean shouldNotifyKeyspaceEvents() {
    return notifyKeyspaceEvents;
  }

  public boolean shouldNotifyKeyeventEvents() {
    return notifyKeyeventEvents;
  }

  public Set<KeyspaceEventCategory> getCategories() {
    return categories;
  }
}
