import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftIAPM extends MIDlet {
    /**
     * The main class of the game.
     * The static fields <code>instance</code> and <code>gameCanvas</code>
     * hold the running MIDlet and its <code>GameScreen</code>.
     *
     * Also another properties of the class are:
     * 1- Supply methods to start, pause and destroy the application.
     * 2- Indicate to the Application Management Software that
     *    the midlet has entered the Active state.
     * 3- Indicate that the MIDlet has entered the Paused state,
     *    and should release any resources that it can
     *    and stop any active threads.
     * 4- Indicate to the midlet that it should cleanup any resources
     *    that it is holding and come to a complete stop.
     */
    //----------------------------------------------------------------------
    // Constants and Static variables
    //----------------------------------------------------------------------

    private static GloftIAPM instance = null;
    private static GameScreen gameCanvas = null;

    //----------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------
    public GloftIAPM() {
        // The constructor stores the instance so startApp can hand it to GameScreen and
        // Display.getDisplay.
        instance = this;
    }
    
    //---------------------------------------------------------------------
    // Inherited methods
    //---------------------------------------------------------------------
    /**
     * This method should return immediately to the caller.
     * It should cause the MIDlet to initiate entry into the active state.
     */
    public final void startApp() {
        // startApp runs again on every resume from pause, so the screen is built and started only
        // on the first call.
        if (gameCanvas == null) {
            // Create the main game screen and launch it.
 
            gameCanvas = new GameScreen(instance, Display.getDisplay(instance));

            gameCanvas.start();
             
        }
        // Notify the screen that the app is (re)entering the active state.
        gameCanvas.onResume();
	}
    
    /**
     * This method should cause the MIDlet to relinquish any shared resources 
     * and become dormant.
     */    
    protected final void pauseApp() {
        // Records are saved before sounds and the screen stop, so pending data is written first
        // when the MIDlet is paused.
        GameScreen.saveDirtyRecords();
        GameScreen.stopSounds();
        // The AMS calls pauseApp only from the active state, which startApp enters, so gameCanvas
        // is set by then.
        gameCanvas.onStop();
    }
    
    /**
     * The Application Management Software calls this method when the midlet
     * needs to shutdown.
     * 
     * @param unconditional If true, then the MIDlet has to be unconditionally 
     * killed by the AMS. If false, then the MIDlet can ask for an exemption.
     */
    public final void destroyApp(boolean unconditional) {
        GameScreen.saveDirtyRecords();
        GameScreen.stopSounds();
        // The collection is requested only when Config.gcOnExit is set.
        if (Config.gcOnExit) {
            System.gc();
        }

        // exitCode is set only if a screen was created, that is after startApp ran at least once.
        if (gameCanvas != null) {
            GameCanvas.exitCode = -1;
        }
    } 
}
