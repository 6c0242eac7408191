/*
 * Loads the game's sounds from a data file and plays them at one of four gain levels, and can
 * vibrate the device. The constructor reads the clips one after another, each sized by fileSizes,
 * and a clip that fails to build is left null; any exception while playing is caught and printed.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

public class SoundPlayer {
    public boolean vibrationEnabled = true;
    public int volumeLevel = 3;
    private GameCanvas game;
    private Sound[] sounds;
    /**
     * Indexed by volumeLevel 0..3; level 0 makes playSound do nothing.
     */
    private int[] gainLevels = new int[]{0, 85, 170, 255};
    public SoundPlayer(int count, GameCanvas gameCanvas) {
        this.game = gameCanvas;
        this.sounds = new Sound[count];
        gameCanvas.openDataFile("/a.dat", false);

        for (int i = 0; i < this.sounds.length; ++i) {
            byte[] data = null;
            // Reads are sequential, so clip i's data must sit i-th in the file.
            data = gameCanvas.readBytes(gameCanvas.fileSizes[i], false);

            try {
                this.sounds[i] = new Sound(data, 1);
            } catch (Exception e) {
            }
        }

        gameCanvas.closeDataFile();
    }
    public void playSound(int index, boolean loop, boolean enabled) {
        if (this.volumeLevel > 0 && enabled) {
            try {
                this.sounds[index].setGain(this.gainLevels[this.volumeLevel]);
                // play(1) plays the clip once.
                this.sounds[index].play(1);
            } catch (Exception e) {
                System.out.println("Error playing sound num " + index + " : " + e);
            }
        }

    }
    public void stopSounds() {
        for (int i = 0; i < this.sounds.length; ++i) {
            try {
                this.sounds[i].stop();
            } catch (Exception e) {
            }
        }

    }
    public void release() {
        this.stopSounds();
    }
    public void resume() {
    }
    public boolean isVibrating() {
        return false;
    }
    public void vibrate() {
        if (this.vibrationEnabled) {
            try {
                // Vibrates at frequency 1 for 400 ms.
                DeviceControl.startVibra(1, 400L);
            } catch (Exception e) {
            }
        }
    }
    public void clear() {
    }
}
