import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound level, 0..8, and the game's music player that it is applied to.
 */
public final class RatingBar {
	public static int level = 6;
	public static Player target;

	private RatingBar() {
	}

	/**
	 * Sets the player's volume to level eighths of the full volume.
	 */
	public static void apply(Player player) {
		if (player == null) {
			return;
		}
		VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
		if (volume != null) {
			volume.setLevel(level * 100 / 8);
		}
	}
}
