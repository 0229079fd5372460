/*
 * Drains playQueue into the shared AudioTrack while running is true, sleeping 5 ms when the queue
 * is empty and exiting if the track is gone.
 */
package uts.sdk.modules.brainjdVoiceCall

open class PlaybackLoop : Runnable {
    override fun run() {
        while (running.get()) {
            val pkt = playQueue.poll();
            if (pkt == null) {
                try { Thread.sleep(5); } catch (_: Throwable) {}
                continue;
            }
            val track = audioTrack ?: return;
            track.write(pkt, 0, pkt.size);
        }
    }
}
