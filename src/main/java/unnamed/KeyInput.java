/*
 * Tracks the game's keys as bitmasks, one frame at a time, taking each frame's input from a
 * six-slot ring buffer of queued masks or from a scripted command sequence. update must be called
 * once per frame. It picks the frame's mask, which is the current script command, the next queued
 * mask, or idleKeys when the queue is empty. It then derives the newly pressed bits by comparing
 * against the previous frame, and flags a tap when the same keys are pressed again within a short
 * window. The query methods read that frame's held, pressed and tapped masks. mapKeyCode turns
 * device key codes into the same bit values.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import game.GameCanvas;

public final class KeyInput {

	/**
	 * Keys held this frame, replaced wholesale on each update.
	 */
	private static int keyState;

	/**
	 * Bits held this frame that were not held on the previous frame.
	 */
	private static int pressedKeys;

	/**
	 * Non-zero only on a frame where a repeat press completes a tap, and cleared on the next frame
	 * with no new press.
	 */
	private static int tappedKeys;

	/**
	 * Press mask that opened the current tap window, zeroed after a tap so that a third press
	 * opens a new window.
	 */
	private static int lastPressedKeys;

	/**
	 * Frames since lastPressedKeys was recorded.
	 */
	private static int frameCount;

	/**
	 * Mask used as the frame's input whenever the queue is empty.
	 */
	public static int idleKeys;

	// ring buffer of queued key states
	private static int[] keyQueue;

	/**
	 * Next slot to write.
	 */
	private static int queueTail;

	/**
	 * Next slot to read, and head equal to tail means the queue is empty.
	 */
	private static int queueHead;

	// scripted key sequence, four entries per command: key index, release flag, hold frames, repeat count
	private static Vector commandList = new Vector();

	/**
	 * While true, update reads commandList and ignores the queue.
	 */
	private static boolean playingSequence;


	static {
		KeyInput.keyQueue = new int[6];
	}

	public static void reset() {
		KeyInput.keyState = 0;
		KeyInput.pressedKeys = 0;
		KeyInput.tappedKeys = 0;
		KeyInput.lastPressedKeys = 0;
		KeyInput.frameCount = 0;
		KeyInput.idleKeys = 0;
		for (int i = 0; i < 6; ++i) {
			KeyInput.keyQueue[i] = 0;
		}
		KeyInput.queueHead = 0;
		KeyInput.queueTail = 0;
	}

	public static boolean queueKey(int keyMask) {
		// One slot always stays free so that full can be told from empty, so at most 5 masks fit,
		// e.g. head 0 and tail 5 give (5+1)%6 = 0, which counts as full.
		if ((KeyInput.queueTail + 1) % 6 == KeyInput.queueHead) {
			return false;
		}
		KeyInput.keyQueue[KeyInput.queueTail] = keyMask;
		KeyInput.queueTail = (KeyInput.queueTail + 1) % 6;
		return true;
	}

	/**
	 * Appended values run after any commands already queued, so the array should hold whole groups
	 * of four.
	 */
	public static void playSequence(final int[] array) {
		KeyInput.playingSequence = true;
		for (int i = 0; i < array.length; ++i) {
			KeyInput.commandList.addElement(String.valueOf(array[i]));
		}
	}

	public static void update() {
		int keyMask = 0;
		if (KeyInput.playingSequence) {
			if (KeyInput.commandList.size() == 0) {
				KeyInput.playingSequence = false;
				// The saved state is restored only when it is 16.
				if (GameCanvas.lastState == 16) {
					GameCanvas.setState(GameCanvas.lastState);
				}
				return;
			}
			int holdFrames = Integer.parseInt((String) KeyInput.commandList.elementAt(2));
			final int releaseFlag = Integer.parseInt((String) KeyInput.commandList.elementAt(1));
			int repeatCount = Integer.parseInt((String) KeyInput.commandList.elementAt(3));
			switch (Integer.parseInt((String) KeyInput.commandList.elementAt(0))) {
			case 0:
				keyMask = 16;
				break;
			case 1:
				keyMask = 32;
				break;
			case 2:
				keyMask = 1;
				break;
			case 3:
				keyMask = 64;
				break;
			case 4:
				keyMask = 4;
				break;
			case 5:
				keyMask = 16384;
				break;
			case 6:
				keyMask = 8;
				break;
			case 7:
				keyMask = 256;
				break;
			case 8:
				keyMask = 2;
				break;
			case 9:
				keyMask = 512;
				break;
			case 10:
				keyMask = 1024;
				break;
			case 11:
				keyMask = 2048;
				break;
			default:
				keyMask = -1;
				break;
			}

			// Flag 2 drops this key from the held state first, so it registers as newly pressed
			// even if it was held on the previous frame.
			if (releaseFlag == 2) {
				KeyInput.keyState &= ~keyMask;
			}
			// Example: hold 2 with repeat 1 emits the key for two frames, then spends one frame in
			// reset returning early, then one keyless frame in which the group is removed. A
			// negative hold count is never changed, so its key stays on every frame.
			if (holdFrames == 0) {
				keyMask = 0;
				if (repeatCount > 0) {
					reset();
					--repeatCount;
					KeyInput.commandList.removeElementAt(3);
					KeyInput.commandList.insertElementAt(String.valueOf(repeatCount), 3);
					return;
				}
				KeyInput.commandList.removeElementAt(3);
				KeyInput.commandList.removeElementAt(2);
				KeyInput.commandList.removeElementAt(1);
				KeyInput.commandList.removeElementAt(0);
			} else if (holdFrames > 0) {
				--holdFrames;
				KeyInput.commandList.removeElementAt(2);
				KeyInput.commandList.insertElementAt(String.valueOf(holdFrames), 2);
			}
			KeyInput.pressedKeys = (~KeyInput.keyState & keyMask);
			KeyInput.keyState = keyMask;
		} else {
			// Consumes the head mask only when the queue is non-empty, otherwise it falls back to
			// idleKeys and leaves head in place.
			final int keys = (KeyInput.queueTail == KeyInput.queueHead) ? KeyInput.idleKeys : KeyInput.keyQueue[KeyInput.queueHead];
			if (KeyInput.queueTail != KeyInput.queueHead) {
				KeyInput.queueHead = (KeyInput.queueHead + 1) % 6;
			}
			KeyInput.pressedKeys = (~KeyInput.keyState & keys);
			KeyInput.keyState = keys;
		}
		++KeyInput.frameCount;
		if (KeyInput.pressedKeys != 0) {
			// the same key pressed again within 4 frames counts as a tap
			if (KeyInput.lastPressedKeys != 0 && KeyInput.frameCount < 4 && KeyInput.lastPressedKeys == KeyInput.pressedKeys) {
				KeyInput.tappedKeys = KeyInput.pressedKeys;
				KeyInput.lastPressedKeys = 0;
			} else {
				// Any other press opens a new tap window.
				KeyInput.frameCount = 0;
				KeyInput.tappedKeys = 0;
				KeyInput.lastPressedKeys = KeyInput.pressedKeys;
			}
		} else if (KeyInput.tappedKeys != 0) {
			KeyInput.tappedKeys = 0;
		}
	}

	/**
	 * True if any bit of the mask is held, so OR-ed masks test for any of several keys.
	 */
	public static boolean isKeyDown(int keyMask) {
		if ((KeyInput.keyState & keyMask) != 0x0) {
			return true;
		}
		return false;
	}

	public static boolean anyKeyPressed() {
		if (KeyInput.pressedKeys != 0) {
			return true;
		}
		return false;
	}

	public static boolean isKeyTapped(int keyMask) {
		if ((KeyInput.tappedKeys & keyMask) != 0x0) {
			return true;
		}
		return false;
	}

	public static boolean isKeyPressed(int keyMask) {
		if ((KeyInput.pressedKeys & keyMask) != 0x0) {
			return true;
		}
		return false;
	}

	/**
	 * Negative codes are made positive first, so a code and its negation give the same mask. Codes
	 * 1 to 5 share masks with digit keys, e.g. 1 and KEY_NUM2 both give 1, and unknown codes give
	 * 0.
	 */
	public static int mapKeyCode(int key) {
		if (key < 0)
			key = -key;
		switch (key) {
		case -1:
			return 32768;

		case 1:
		case Canvas.KEY_NUM2:
			return 1;

		case 2:
		case Canvas.KEY_NUM8:
			return 2;

		case 3:
		case Canvas.KEY_NUM4:
			return 4;

		case 4:
		case Canvas.KEY_NUM6:
			return 8;

		case 5:
		case Canvas.KEY_NUM5:
			return 16384;

		case 6:
			return 4096;

		case 7:
			return 8192;

		case Canvas.KEY_POUND:
			return 2048;

		case Canvas.KEY_STAR:
			return 1024;

		case Canvas.KEY_NUM0:
			return 16;

		case Canvas.KEY_NUM1:
			return 32;

		case Canvas.KEY_NUM3:
			return 64;

		case Canvas.KEY_NUM7:
			return 256;

		case Canvas.KEY_NUM9:
			return 512;
		}
		return 0;
	}
}
