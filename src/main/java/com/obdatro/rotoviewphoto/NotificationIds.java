package com.obdatro.rotoviewphoto;

/**
 * Notification IDs shared throughout the app. All ids should be unique.
 */
public class NotificationIds
{
  /**
   * A notification posted with an id already in use replaces the earlier one.
   */
  public static final int INGEST_NOTIFICATION_SCANNING=10;
  public static final int INGEST_NOTIFICATION_IMPORTING=11;
}
