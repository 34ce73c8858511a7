package com.ixlerel.dev257677.app807177;

final class AudioServiceRunnable implements Runnable {
   final AudioService service;
   final String name;

   AudioServiceRunnable(AudioService service, String name) {
      this.service = service;
      this.name = name;
   }

   @Override
   public final void run() {
      service.update(name);
   }
}
