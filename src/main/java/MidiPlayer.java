import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {

    private static final String[] trackPaths = { "/menu.mid", "/game.mid" };
    
    private static Player player;


    private static final Player createPlayer(String midFile){
    	 // Any class gives access to the jar's resources; a missing file gives a null stream, and
    	 // the exception it causes is ignored, so null is returned, as for a player that fails.
    	 InputStream is = "".getClass().getResourceAsStream(midFile);
    	Player pRet=null;
    	try {
			(pRet=Manager.createPlayer(is, "audio/midi")).realize();
			pRet.prefetch();
			// A loop count of -1 repeats the track until it is stopped.
			pRet.setLoopCount(-1);	
		} catch (Exception e) {
			if (pRet != null) pRet.close();
			pRet = null;
		}
		try {
			if (is != null) is.close();
		} catch (Exception e) {
		}
    	
		return pRet;
    }
    
    public final static void play(int songID) {
    	stopPlayer();

    	// An option value of 1 means music is off for this index; the player is still stopped
    	// first.
    	if(GameView.options[songID] == 1) return;
        
        player = createPlayer(MidiPlayer.trackPaths[songID]);
        if (player != null) {
        	try{
        		player.start();
        	}
        	catch (Exception exception){}
        }
    }
    
    private static final void stopPlayer(){
        if (player != null) {
        	try {
        		player.stop();
				player.close();
				player=null;
			} catch (Exception e) { }
        }
    }
    
    public static final void stop(){
    	stopPlayer();
    }
    
}
