/*
 * Receives download results for one AudioItem on behalf of Radio53004: loaded stats go with the
 * item to showTrackInfo, error codes -3 and -1 store the returned html in lastRegexHtml, and other
 * codes are ignored.
 */
package velvomex.dubstep.music.ru;

import velvomex.dubstep.music.ru.RemoteInfoTask2.DownloadListener;

final class Radio53004$15 implements DownloadListener { private final Radio53004 radio; private final AudioItem item;

         Radio53004$15(Radio53004 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
         }

         @Override
         public final void onStatsLoaded(ListenerStats stats) {
            this.radio.showTrackInfo(this.item, stats);
         }

         @Override
         public final void onError(String html, int code) {
            if(code == -3) {
               this.radio.lastRegexHtml = html;
            } else if(code == -1) {
               this.radio.lastRegexHtml = html;
            }

         }
      }
