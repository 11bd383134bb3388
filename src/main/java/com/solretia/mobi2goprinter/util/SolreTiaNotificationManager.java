/*
 * Plays order alerts through one lazily created instance. doOrderReceivedNotification starts a new
 * AudibleNotification task on each call, passing the SoundManager order-received sound and the
 * value 900.
 */
package com.solretia.mobi2goprinter.util;

import com.solretia.citaq_v8.SoundManager;

public class SolreTiaNotificationManager {

  public static SolreTiaNotificationManager instance;
  public static boolean isInstantiated = false;

  public static SolreTiaNotificationManager getInstance() {
    if(!isInstantiated) {
      instance = new SolreTiaNotificationManager();
      isInstantiated = true;
    }
    return instance;
  }

  private SolreTiaNotificationManager() {}

  public void doOrderReceivedNotification() {
      new AudibleNotification().execute(SoundManager.ORDER_RECEIVED, 900);
  }
}
