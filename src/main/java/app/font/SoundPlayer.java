/*
 * Plays background music and sound effects through MMAPI players kept in static arrays, with
 * channel 0 for music and channel n+1 for effect n. Loading creates a player from basePath plus a
 * file name and marks the channel loaded. startMusic and playEffect only set a pending flag and a
 * loop count; a later call to startPendingChannels realizes and starts each pending player whose
 * enabled setting allows it. init must run before any other call, and shutdown releases every
 * channel before dropping the arrays.
 */
package app.font;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
   public static final String WAV_MIME_TYPE = "audio/x-wav";
   public static final String MIDI_MIME_TYPE = "audio/midi";
   private static String basePath;
   private static Player[] players;
   private static InputStream[] streams;
   // Music enabled, music volume, effects enabled, effects volume.
   private static byte[] globalSettings;
   // Three bytes per channel: play pending, loop count, loaded.
   private static byte[] channelStates = null;

   private static void setChannelState(int channel, int field, int value) {
      // Playback can only be requested for a loaded channel.
      if(field == 0 && value == 1 && getChannelState(channel, 2) == 0) {
         return;
      }

      // Example: channel 2, field 1 lands at index 2 * 3 + 1 = 7.
      channelStates[channel * 3 + field] = (byte)value;
   }

   private static int getChannelState(int channel, int field) {
      // Bytes are signed, so a stored loop count of -1 reads back as -1.
      return channelStates[channel * 3 + field];
   }

   public static void init(String path, int effectCount) {
      // One extra slot for music: effectCount 4 gives 5 players and 15 state bytes. globalSettings
      // starts all zero, so music and effects stay disabled, at volume 0, until the setters run.
      int channelCount = effectCount + 1;
      players = new Player[channelCount];
      streams = new InputStream[channelCount];
      channelStates = new byte[channelCount * 3];
      globalSettings = new byte[4];
      basePath = path;
   }

   public static void shutdown() {
      if(players != null) {
         for(int i = 0; i < players.length; ++i) {
            releaseChannel(i);
         }

         players = null;
         streams = null;
      }

      // channelStates is dropped only after releaseChannel, which writes to it, has run for each
      // player.
      channelStates = null;
      globalSettings = null;
   }

   private static void createPlayer(int channel, String fileName, String mimeType) {
      try {
         streams[channel] = "".getClass().getResourceAsStream(new StringBuffer(String.valueOf(basePath)).append(fileName).toString());
         players[channel] = Manager.createPlayer(streams[channel], mimeType);
         // Marking the channel loaded is what lets later play requests pass the check in
         // setChannelState.
         setChannelState(channel, 2, 1);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static void stopChannel(int channel) {
      try {
         players[channel].stop();
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static void releaseChannel(int channel) {
      try {
         // Stop comes before deallocate, then the stream is closed; the pending and loaded flags
         // are cleared even when there was no player.
         if(players[channel] != null) {
            stopChannel(channel);
            players[channel].deallocate();
            players[channel] = null;
            if(streams[channel] != null) {
               streams[channel].close();
               streams[channel] = null;
            }
         }

         setChannelState(channel, 0, 0);
         setChannelState(channel, 2, 0);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static void setChannelVolume(int channel, int level) {
      // Volume is only applied to a started player.
      if(players[channel] != null && players[channel].getState() == Player.STARTED) {
         VolumeControl control = (VolumeControl)((Controllable)players[channel]).getControl("VolumeControl");
         if(control != null) {
            control.setLevel(level);
         }
      }

   }

   public static void loadMusic(String fileName, String mimeType) {
      createPlayer(0, fileName, mimeType);
   }

   public static void releaseMusic() {
      releaseChannel(0);
   }

   public static void startMusic() {
      setChannelState(0, 0, 1);
      // A loop count of -1 makes the MMAPI player loop the music without end.
      setChannelState(0, 1, -1);
   }

   public static void stopMusic() {
      stopChannel(0);
   }

   public static void setMusicEnabled(boolean enabled) {
      globalSettings[0] = (byte)(enabled?1:0);
   }

   public static boolean isMusicEnabled() {
      return globalSettings[0] == 1;
   }

   public static void setMusicVolume(int level) {
      globalSettings[1] = (byte)level;
      // Stored even when no music is playing; startPendingChannels applies it when the player
      // starts.
      setChannelVolume(0, globalSettings[1]);
   }

   public static int getMusicVolume() {
      return globalSettings[1];
   }

   public static void loadChannel(int effect, String fileName, String mimeType) {
      createPlayer(effect + 1, fileName, mimeType);
   }

   public static void releaseEffect(int effect) {
      releaseChannel(effect + 1);
   }

   public static void playEffect(int effect, int loopCount) {
      setChannelState(effect + 1, 0, 1);
      // loopCount is stored as a byte, so only -128 to 127 survive.
      setChannelState(effect + 1, 1, loopCount);
   }

   public static void stopEffect(int effect) {
      stopChannel(effect + 1);
   }

   public static void stopAllEffects() {
      if(players != null) {
         for(int i = 1; i < players.length; ++i) {
            if(players[i] != null) {
               stopChannel(i);
            }
         }
      }

   }

   public static void setEffectsEnabled(boolean enabled) {
      globalSettings[2] = (byte)(enabled?1:0);
   }

   public static boolean isEffectsEnabled() {
      return globalSettings[2] == 1;
   }

   public static void setEffectVolume(int level) {
      globalSettings[3] = (byte)level;
      if(players != null) {
         for(int i = 1; i < players.length; ++i) {
            // setChannelVolume skips empty channels and players not yet started.
            setChannelVolume(i, globalSettings[3]);
         }
      }

   }

   public static int getEffectVolume() {
      return globalSettings[3];
   }

   public static void startPendingChannels() {
      try {
         if(players != null) {
            for(int i = 0; i < players.length; ++i) {
               // Channel 0 reads the music settings at indexes 0 and 1; effect channels read
               // indexes 2 and 3. Example: channel 3 checks globalSettings[2] and takes its volume
               // from globalSettings[3].
               int settingsBase = i == 0?0:2;
               // While the setting is disabled the pending flag is kept, so the sound starts on a
               // later pass once it is enabled.
               if(getChannelState(i, 0) == 1 && globalSettings[settingsBase + 0] == 1) {
                  int loopCount = getChannelState(i, 1);
                  byte volume = globalSettings[settingsBase + 1];
                  // A player that is already started is left alone, but its pending flag is still
                  // cleared.
                  if(players[i].getState() != Player.STARTED) {
                     players[i].realize();
                     players[i].setLoopCount(loopCount);
                     players[i].start();
                     // Volume is set after start because setChannelVolume only acts on started
                     // players.
                     setChannelVolume(i, volume);
                  }

                  setChannelState(i, 0, 0);
               }
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }

   }

   // Rethrows a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
