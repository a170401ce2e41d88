/**
 * Starts MicroEmulator with the given arguments and launches the MIDlet of the JAD at once: the
 * emulator's own window only lists it.
 */
public class Play {
    public static void main(String[] args) throws Exception {
        org.microemu.app.Main.main(args);
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }
}
