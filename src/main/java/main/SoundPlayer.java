/*
 * Plays one audio track at a time from a fixed list of resource files through the mobile media
 * API. init must run first, since it sizes the player arrays. Players are then created on demand
 * by play, or all at once by prepare. The loaded flag decides whether a track's player is freed
 * when it is stopped or replaced, or kept for reuse. currentTrack and loopCount survive a
 * sound-off toggle, so the track can restart when sound comes back on.
 */
package main;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	private String basePath;
	String[] trackNames;
	private int trackCount;
	private Player[] players;
	private VolumeControl[] volumeControls;
	private int currentTrack;
	public int loopCount;
	private int[] savedTracks;
	private boolean loaded;
	private int volume = 60;

	public boolean soundEnabled = true;

	public SoundPlayer() {
	}

	public final void init(String path, String[] names) {
		basePath = path;
		trackNames = names;
		trackCount = names.length;
		players = new Player[trackCount];
		volumeControls = new VolumeControl[trackCount];
		currentTrack = -1;
		savedTracks = null;
		loaded = false;
	}

	/**
	 * Sets loaded first, so tracks created here are kept when stopped; the preload argument is not
	 * used.
	 */
	public final void prepare(boolean preload, boolean prefetch) {
		loaded = true;
		for (int i = 0; i < trackCount; ++i) {
			releaseTrack(i);
			loadTrack(i);
			if (players[i] != null && prefetch) {
				try {
					players[i].prefetch();
				} catch (MediaException e) {
				} catch (IllegalStateException e) {
				} catch (Exception e) {
				}
			}
		}
	}

	public final void release() {
		for (int i = 0; i < trackCount; ++i) {
			releaseTrack(i);
		}
		savedTracks = null;
		loaded = false;
	}

	/**
	 * Ignores the index: every track counts as loaded once prepare has run, until release.
	 */
	private boolean isLoaded(int i) {
		if (loaded) {
			return true;
		}
		return false;
	}

	private void loadTrack(int i) {
		if (i < 0 || i >= trackCount || trackNames[i] == null) {
			return;
		}
		try {
			// The extension is taken after the last dot, so a name with no dot uses the whole
			// name, and "Theme.MID" gives "mid". An unrecognised extension creates no player.
			String ext = trackNames[i].toLowerCase().substring(trackNames[i].lastIndexOf('.') + 1);
			InputStream stream = getClass().getResourceAsStream(basePath + trackNames[i]);

			if (ext.compareTo("wav") == 0) {
				players[i] = Manager.createPlayer(stream, "audio/x-wav");
			} else if (ext.compareTo("mid") == 0 || ext.compareTo("midi") == 0) {
				players[i] = Manager.createPlayer(stream, "audio/midi");
			} else if (ext.compareTo("mp3") == 0) {
				players[i] = Manager.createPlayer(stream, "audio/mpeg");
			} else if (ext.compareTo("amr") == 0) {
				players[i] = Manager.createPlayer(stream, "audio/amr");
			}
		} catch (IOException e) {
			players[i] = null;
			volumeControls[i] = null;
			return;
		} catch (MediaException e) {
			players[i] = null;
			volumeControls[i] = null;
			return;
		} catch (IllegalStateException e) {
			players[i] = null;
			volumeControls[i] = null;
			return;
		} catch (Exception e) {
			players[i] = null;
			volumeControls[i] = null;
			return;
		}
		try {
			players[i].realize();
			volumeControls[i] = (VolumeControl) players[i].getControl("VolumeControl");
		} catch (MediaException e) {
		} catch (IllegalStateException e) {
		} catch (Exception e) {
		}
	}

	private void releaseTrack(int i) {
		if (i < 0 || i >= trackCount || players[i] == null) {
			return;
		}
		try {
			players[i].deallocate();
		} catch (IllegalStateException e) {
		} catch (Exception e) {
		}
		try {
			players[i].close();
		} catch (IllegalStateException e) {
		} catch (Exception e) {
		}
		players[i] = null;
		volumeControls[i] = null;
	}

	public final void play(int track, int loops) {
		if (track < 0 || track >= trackCount) {
			return;
		}
		if (loops == 0) {
			// setLoopCount rejects 0, so 0 is taken to mean -1, which loops without end.
			loops = -1;
		}
		// With sound off nothing plays, but track and loops are still recorded below so
		// toggleSound can start them later.
		if (soundEnabled) {
			if (currentTrack != -1 && players[currentTrack] != null) {
				try {
					players[currentTrack].stop();
				} catch (MediaException e) {
				} catch (IllegalStateException e) {
				} catch (Exception e) {
				}
				// A replaced track is freed only when tracks were not preloaded; the same track is
				// kept for the restart below.
				if (currentTrack != track && !isLoaded(currentTrack)) {
					releaseTrack(currentTrack);
					currentTrack = -1;
				}
			}
			if (players[track] == null) {
				loadTrack(track);
				if (players[track] == null) {
					currentTrack = -1;
					return;
				}
			}
			try {
				// 100 = unrealized, 200 = realized, 400 = started
				switch (players[track].getState()) {
				// Falls through, so an unrealized player is realized and then prefetched, waiting
				// for each state in turn. A prefetched player (300) matches no case and needs
				// neither step, and a started one is stopped before restarting.
				case 100:
					players[track].realize();
					while (players[track].getState() != 200) {
						Thread.yield();
					}
				case 200:
					players[track].prefetch();
					while (players[track].getState() != 300) {
						Thread.yield();
					}
					break;
				case 400:
					players[track].stop();
				}
			} catch (MediaException e) {
			} catch (IllegalStateException e) {
			} catch (Exception e) {
			}
			try {
				players[track].setLoopCount(loops);
			} catch (IllegalStateException e) {
			} catch (Exception e) {
			}
			try {
				// A negative media time is clipped to zero, so every play starts from the
				// beginning.
				players[track].setMediaTime(-1L);
			} catch (MediaException e) {
			} catch (IllegalStateException e) {
			} catch (Exception e) {
			}
			try {
				players[track].start();
				// Volume is reapplied on each start, so a level set while nothing was playing
				// takes effect here.
				if (volumeControls[track] != null) {
					volumeControls[track].setLevel(volume);
				}
			} catch (MediaException e) {
				// A failed start leaves no current track and keeps the previous loopCount.
				currentTrack = -1;
				return;
			} catch (IllegalStateException e) {
				currentTrack = -1;
				return;
			} catch (Exception e) {
				currentTrack = -1;
				return;
			}
		}
		loopCount = loops;
		currentTrack = track;
	}

	public final void stop() {
		if (currentTrack == -1) {
			return;
		}
		int track = currentTrack;
		if (soundEnabled && track >= 0 && track < trackCount && players[track] != null) {
			try {
				players[track].stop();
			} catch (MediaException e) {
			} catch (IllegalStateException e) {
			} catch (Exception e) {
			}
			if (!isLoaded(track)) {
				releaseTrack(track);
				currentTrack = -1;
			}
		}
		currentTrack = -1;
	}

	public final void setVolume(int level) {
		volume = level;
		if (currentTrack == -1 || volumeControls == null || volumeControls[currentTrack] == null) {
			return;
		}
		try {
			volumeControls[currentTrack].setLevel(volume);
		} catch (IllegalStateException e) {
			currentTrack = -1;
			return;
		} catch (Exception e) {
			currentTrack = -1;
			return;
		}
	}

	public final void toggleSound() {
		if (soundEnabled) {
			if (soundEnabled && currentTrack != -1 && players != null && players[currentTrack] != null) {
				try {
					players[currentTrack].stop();
				} catch (MediaException e) {
				} catch (IllegalStateException e) {
				} catch (Exception e) {
				}
				// currentTrack is kept while sound is off, so the branch below replays it from the
				// start with the saved loopCount, reloading the player if it was freed.
				if (!isLoaded(currentTrack)) {
					releaseTrack(currentTrack);
				}
			}
		}
		soundEnabled = !soundEnabled;
		if (soundEnabled) {
			if (soundEnabled && currentTrack != -1 && players != null) {
				play(currentTrack, loopCount);
			}
		}
	}
}
