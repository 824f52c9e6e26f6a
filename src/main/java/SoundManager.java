/*
 * Holds the global sound and vibration settings and the one current media player. play replaces
 * any running player with a new one, reading bytes from the names and cache tables when the name
 * is listed there and from the application's resources otherwise; stopMusic releases the player.
 * Exceptions from playback and vibration are caught here, so they do not reach the caller.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
  static {
    new Random();
  }

  private static boolean musicOn   = true;
  private static boolean vibrateOn = true;
  private static Player player     = null;
  private static String[] names    = new String[32];
  private static byte[][] cache    = new byte[32][];

  public static final DataInputStream openResource(String name) {
    // Names are given without the leading slash, which is added here.
    return new DataInputStream(SevenDays.midlet.getClass().getResourceAsStream("/" + name));
  }

  public static final void setMusicEnabled(boolean enabled) {
    musicOn = enabled;
  }

  public static final void setVibrateEnabled(boolean enabled) {
    vibrateOn = enabled;
  }

  public static final void play(String resourceName, boolean loop) {
    if (musicOn) {
      stopMusic();
      int cacheIdx = -1;
      for (int i = 0; i < names.length; i++) {
        if (resourceName.equals(names[i])) {
          cacheIdx = i;
          break;
        }
      }
      if (cacheIdx >= 0) {
        startPlayer(resourceName, new ByteArrayInputStream(cache[cacheIdx]), loop);
        return;
      }
      startPlayer(resourceName, openResource(resourceName), loop);
      return;
    }
  }

  private static void startPlayer(String resourceName, InputStream in, boolean loop) {
    try {
      // A name ending in .ws, in any letter case, is played as WAV; every other name is played as
      // MIDI.
      player = Manager.createPlayer(in, resourceName.toLowerCase().endsWith(".ws") ? "audio/x-wav" : "audio/midi");
      if (loop) {
        // A loop count of -1 repeats until the player is stopped.
        player.setLoopCount(-1);
      }
      player.realize();
      player.prefetch();
      player.start();
    } catch (Exception e) {}
  }

  public static final void stopMusic() {
    try {
      if (player != null) {
        player.stop();
        player.deallocate();
        player.close();
        player = null;
      }
    } catch (Exception e) {}
  }

  public static final void vibrate(int durationMs) {
    if (vibrateOn) {
      try {
        Display.getDisplay(SevenDays.midlet).vibrate(durationMs);
      } catch (Exception e) {}
    }
  }
}
