/*
 * Runnable that passes its stored title to the service's onTitleRead each time it runs.
 */
package com.ixlerel.dev257677.app807177;

final class AudioServiceRunnable implements Runnable {
   final AudioService service;
   final String title;

   AudioServiceRunnable(AudioService service, String title) {
      this.service = service;
      this.title = title;
   }

   @Override
   public final void run() {
      service.onTitleRead(title);
   }
}
