/*
 * Loads short sounds into a fixed table of twelve MIDP media players and plays them by their table
 * index. load maps the file extension to a MIME type and checks it against the device's supported
 * types. It then builds a realized, prefetched player from the file's bytes and returns its slot,
 * or -1 on failure. play and stopAll are static but read the players array, which only the
 * constructor allocates, so getInstance must run before them. Slots are filled in order and never
 * freed.
 */
package app.media;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
	private static SoundManager instance;
	/**
	 * Index of the last filled slot in players, or -1 while the table is empty.
	 */
	private static byte       playerCount;
	private static Player[]   players;
	private String []supportedTypes;
	private byte              volume;
	private static byte       defaultVolume = 40;
	
	public static SoundManager getInstance() {
		if (instance == null)
			instance = new SoundManager();
		return instance;
	}
	
	private SoundManager() {
        players = new Player[12];
        supportedTypes = Manager.getSupportedContentTypes(null);
        // Starting at -1 lets the pre-increment in load store the first player in slot 0.
        playerCount = -1;
        volume = defaultVolume;
	}
	
	public final byte load(String filename){
		byte result= -1;
		Player player = null;
		if (filename != null) {
			String type = null;
			// Keeps the dot, so "Song.MID" gives ".mid". A name without a dot keeps the whole
			// name, matches no extension, and load returns -1.
			String extension = filename.substring(Math.max(0, filename.lastIndexOf('.')))
			.toLowerCase();
			if (extension.equals(".mid"))
				type = "audio/midi";
			else if (extension.equals(".wav"))
				type = "audio/wav";
			else if (extension.equals(".amr"))
				type = "audio/amr";
			else if (extension.equals(".mp3"))
				type = "audio/mp3";
			else if (extension.equals(".mp4"))
				type = "audio/mp4";

			if (type != null) {
				boolean supportedType = false;
				// Only a type listed by Manager.getSupportedContentTypes gets loaded; otherwise
				// load returns -1 without reading the file.
				for (int i = 0, l = supportedTypes.length; i < l; i++) {
					if (type.equals(supportedTypes[i])) {
						supportedType = true;
						break;
					}
				}
				
				if (supportedType){
					player = createPlayer(filename, type);
					
					// The bound keeps the pre-increment within slots 0..11; a thirteenth load
					// closes its new player and returns -1.
					if (player != null && playerCount < 11) {
						players[++playerCount] = player;
						players[playerCount].setLoopCount(1);
						try {
							// If the device has no volume control, setLevel fails on a null
							// control; the exception is swallowed and the sound keeps its default
							// level.
							VolumeControl ctrl = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
							ctrl.setLevel(this.volume);
						} catch (Exception ex) { }
						result = playerCount;
					} else if (player != null)
						player.close();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the whole file into memory and realizes and prefetches the player up front so start
	 * has less work to do; any failure yields null.
	 */
	private static Player createPlayer(String filename, String type) {
		Player player = null;
		try {
			byte[] buf= ResourceManager.getInstance().loadBytes(filename);
		
			ByteArrayInputStream in = new ByteArrayInputStream(buf);
			
			player = Manager.createPlayer(in, type);
			player.realize();
			
			player.prefetch();
			
		} catch (Exception ex) {
			if (player != null) {
				player.close();
				player = null;
			}
		}
		
		return player;
	}
	
	public static final void play(byte soundID) {
		// Negative IDs, such as the -1 from a failed load, do nothing. The lookup is outside the
		// try, so an ID of 12 or more throws.
		Player player = soundID < 0 ? null : players[soundID];
		
		if (player != null) {
			try {
				// Brings the player to PREFETCHED before start; players already PREFETCHED or
				// STARTED go straight to start.
				switch(player.getState()){
					case Player.UNREALIZED: 
						player.realize();
						player.prefetch();
						break;
					case Player.REALIZED:
						player.prefetch();
						break;
				}
				
				
				player.start();
			}catch(Exception ex){
			}
		}
	}
	
	public final void stopAll() {
		for (byte i = 0, l = 12 ; i < l ; ++i) {
			if (players[i] == null)
				continue;
			// Calls stop again for as long as the player still reports STARTED.
			while(players[i].getState() == Player.STARTED){
				try {
					players[i].stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}


}
