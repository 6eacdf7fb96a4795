import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] pixels;
	private static int chunkPosition;
	private static int frameCounter;
	private static int cameraMode;
	private static byte[] ihdrTag = "IHDR".getBytes();
	private static byte[] chunkTypePlte = "PLTE".getBytes();
	private static byte[] trnsChunk = "tRNS".getBytes();
	private static byte[] iendChunk = "IEND".getBytes();
	private static byte[] idatTag = "IDAT".getBytes();
	private static short[][] glyphTables;
	private static byte[] readBuffer = new byte[4096];
	private static byte[] imageBuffer = new byte[323774];
	private static int colorType;
	private static boolean chunkPending;
	private static int fontHeight;
	private static int frameHeight;
	private static byte[] backBuffer2 = new byte[323774];
	private static int seed;
	private static Image[] images = new Image[1886];
	private static int[] frameOps = new int[1835];
	private static int bestDistance;
	private static int frameCounter2 = 0;
	private static int cursorY3 = 0;
	private static int hitZ = 0;
	private static int level = 1;
	private static int musicState;
	private static byte[][] soundData;
	private static PlayerListener playerListener = new PlayerEventListener();
	private static Player player;
	private static VolumeControl volumeControl;
	private static boolean initialized2 = false;
	private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private static Font smallFont2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static int textColor;
	private static int lastFontKey = -1;
	private static int selectedIndex = -1;
	private static Graphics offscreen = null;
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	private static int coinCount2;
	private static int currentTime;
	private static int elapsedTime;
	private static int frameDelta;
	private static boolean paused2;
	private static int blinkTimer;
	private static boolean paused3;
	private static int idleTicks;
	private static int animationStep;
	private static int bestScore;
	private static int averageDelta;
	private static int startTime;
	private static int[] frameTimes = new int[4];
	private static byte[] saveData;
	private static byte[] byteTable;
	private static short[] shortTable;
	private static int[] intTable;
	private static boolean paused4;
	private static boolean gameOver2;
	private static boolean firstRun = true;
	private static DataInputStream dataStream;
	private static String[] strings = new String[235 - 30];
	private static int[] cardCounts = new int[20];
	private static boolean[] flags = new boolean[91 + 20];
	private static boolean[] flags2 = new boolean[20];
	private static int frame = 0;
	private static boolean keyPending;
	private static Graphics graphics2;
	private static Graphics screenGraphics;
	private static boolean inGame;
	public static boolean hidden;
	private static boolean needsRedraw;
	private static GameScreen instance;
	private static int lastKeyTimestamp;
	private static Object keyLock = new Object();
	private static boolean soundOn;
	private static boolean autoPlay;
	private static int anchorY;
	private static int bestScore2;

	// Reads one frame's pixel data, then builds the transformed copies listed after it.
	private static int loadFrame(int frameIndex) {
		try {
			fontHeight = dataStream.readUnsignedShort();
			frameHeight = dataStream.readUnsignedShort();
			int pixelCount = ((colorType = dataStream.readUnsignedByte()) == 255
					? fontHeight << 2 : fontHeight) * frameHeight;
			int offset = 323774 - pixelCount - 1;
			readFully(offset, pixelCount, imageBuffer);
			chunkPending = false;
			int count = pixelCount;
			int start = offset;
			seed = offset;
			for (int k = 0; k < count; k++) {
				backBuffer2[k] = imageBuffer[k + start];
			}
			encodePng(offset);
			images[frameIndex] = createImage(imageBuffer, 0, cameraMode);
			byte readByte;
			int flagCount;
			if ((flagCount = (readByte = dataStream.readByte()) & 0xf) > 0) {
				int[] ops = new int[flagCount];
				for (int k = 0; k < flagCount; k++) {
					ops[k] = dataStream.readByte();
				}
				for (int k = 0; k < flagCount; k++) {
					int op = ops[k];
					// restore the untransformed pixels before applying the next transform
					for (int m = 0; m < bestDistance; m++) {
						imageBuffer[m + seed] = backBuffer2[m];
					}
					switch (op) {
						case 0x1 :
							copyRotated(true, false);
							break;
						case 0x2 :
							copyFlipped(true, true);
							break;
						case 0x3 :
							copyRotated(false, true);
							break;
						case 0x4 :
							copyFlipped(true, false);
							break;
						case 0x5 :
							copyFlipped(false, true);
							break;
						case 0x6 :
							copyRotated(false, false);
							break;
						case 0x7 :
							copyRotated(true, true);
							break;
					}
					encodePng(seed);
					images[frameIndex + 1] = createImage(imageBuffer, 0, cameraMode);
					frameOps[frameIndex] = ops[k];
					frameIndex++;
				}
				frameOps[frameIndex] = 15;
			}
		} catch (Exception ex) {
		}
		return frameIndex + 1;
	}

	private static void drawSprite(int frameIndex, int x, int y, int anchor, int transform) {
		int w = getImageWidth(frameIndex);
		int h = getImageHeight(frameIndex);
		if (transform == 0x1 || transform == 0x3 || transform == 0x6 || transform == 0x7) {
			int tmp = w;
			w = h;
			h = tmp;
		}
		int drawX = x - anchorOffsetX(anchor, w);
		int drawY = y - anchorOffsetY(anchor, h);
		int imageIndex = resolveFrame(frameIndex, transform);
		graphics2.drawImage(images[imageIndex], drawX, drawY, 0);
	}

	private static void createBlankImage(int index, int width, int height) {
		images[index] = Image.createImage(width, height);
	}

	private static void selectImageGraphics(int index) {
		graphics2 = images[index].getGraphics();
	}

	private static void selectScreenGraphics() {
		graphics2 = screenGraphics;
	}

	private static void setVolume(int level) {
		if (player != null) {
			int volume;
			if ((volume = level * 100 >> 6 << 8 >> 8) > 100) {
				volume = 100;
			} else if (volume < 0) {
				volume = 0;
			}
			(volumeControl
					= (VolumeControl) ((Controllable) player).getControl("VolumeControl"))
					.setLevel(volume);
		}
	}

	private static void playSound(int soundIndex, String mime, int loops) {
		releaseResources();
		try {
			(player = Manager.createPlayer(
					new ByteArrayInputStream(soundData[soundIndex]), mime)).prefetch();
			player.addPlayerListener(playerListener);
			setVolume(saveData[2]);
			if (loops != 1) {
				if (loops == 0) {
					loops = -1;
				}
				player.setLoopCount(loops);
			}
			player.start();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static void triggerSound(int index, int priority, int loops) {
		byte kind = byteTable[index + 1550];
		if (saveData[0] == 0 || kind == 0x0) {
			return;
		}
		// a lower-priority sound does not interrupt one that is still playing
		if (priority < cursorY3 && (level <= 0
				|| currentTime < frameCounter2 + level * hitZ)) {
			return;
		}
		releaseResources();
		short soundId = shortTable[index + 1801];
		switch (kind) {
			case 0x1 :
				playSound(soundId, "audio/midi", loops);
				break;
			case 0xb :
				short toneId = soundId;
				releaseResources();
				try {
					(player = Manager.createPlayer("device://tone")).realize();
					ToneControl control;
					(control = (ToneControl) ((Controllable) player)
							.getControl("ToneControl")).setSequence(soundData[toneId]);
					setVolume(saveData[2]);
					player.start();
				} catch (Exception ex) {
				}
				break;
			case 0x3 :
				playSound(soundId, "audio/x-wav", loops);
				break;
			case 0x4 :
				playSound(soundId, "audio/amr", loops);
				break;
			case 0x9 :
				playSound(soundId, "audio/mpeg", loops);
				break;
		}
		musicState = index;
		frameCounter2 = currentTime;
		cursorY3 = priority;
		hitZ = intTable[index + 59];
		level = loops;
	}

	private static void stopSoundIfCurrent(int index) {
		if (index == musicState) {
			releaseResources();
		}
	}

	private static void releaseResources() {
		frameCounter2 = 0;
		cursorY3 = 0;
		hitZ = 0;
		if (musicState != -1 && initialized2) {
			try {
				player.stop();
				player.close();
			} catch (Exception ex) {
			}
			player = null;
			musicState = -1;
		}
	}

	private static int anchorOffsetX(int anchor, int size) {
		if ((anchor & 0x1) != 0) {
			return size >> 1;
		}
		if ((anchor & 0x8) != 0) {
			return size;
		}
		return 0;
	}

	private static int anchorOffsetY(int anchor, int size) {
		if ((anchor & 0x2) != 0) {
			return size >> 1;
		}
		if ((anchor & 0x20) != 0) {
			return size;
		}
		return 0;
	}

	// Styles below 3 use device fonts; higher styles use the bitmap fonts.
	private static void drawText(int style, String text, int x, int y, int anchor) {
		if ((style & 0x7f) >= 0x3) {
			x -= anchorOffsetX(anchor, measureText(style, text));
			y -= anchorOffsetY(anchor, getFontHeight(style));
		}
		if ((style & 0x2000) != 0) {
			text = text.toUpperCase();
		}
		if ((style & 0x4000) != 0) {
			text = text.toLowerCase();
		}
		Graphics current = graphics2;
		int fontIndex = style & 0x7f;
		Graphics target = current;
		int fontKey = fontIndex & 0x7f;
		if (offscreen != target || selectedIndex != coinCount2 || lastFontKey != fontKey) {
			offscreen = target;
			selectedIndex = coinCount2;
			lastFontKey = fontKey;
			target.setFont(getFont(fontKey));
		}
		int color = graphics2.getColor();
		graphics2.setColor(textColor);
		if ((style & 0x200) != 0) {
			if ((style & 0x7f) >= 0x3) {
				drawBitmapText(style & 0x7f, text, x - 1, y + 1);
			} else {
				graphics2.drawString(text, x - 1, y + 1, anchor);
			}
		}
		if ((style & 0x400) != 0) {
			if ((style & 0x7f) >= 0x3) {
				drawBitmapText(style & 0x7f, text, x - 1, y);
			} else {
				graphics2.drawString(text, x - 1, y, anchor);
			}
			if ((style & 0x7f) >= 0x3) {
				drawBitmapText(style & 0x7f, text, x, y - 1);
			} else {
				graphics2.drawString(text, x, y - 1, anchor);
			}
			if ((style & 0x7f) >= 0x3) {
				drawBitmapText(style & 0x7f, text, x + 1, y);
			} else {
				graphics2.drawString(text, x + 1, y, anchor);
			}
			if ((style & 0x7f) >= 0x3) {
				drawBitmapText(style & 0x7f, text, x, y + 1);
			} else {
				graphics2.drawString(text, x, y + 1, anchor);
			}
		}
		graphics2.setColor(color);
		if ((style & 0x7f) >= 0x3) {
			drawBitmapText(style & 0x7f, text, x, y);
			return;
		}
		graphics2.drawString(text, x, y, anchor);
	}

	private static int measureText(int style, String text) {
		if ((style & 0x2000) != 0) {
			text = text.toUpperCase();
		}
		if ((style & 0x4000) != 0) {
			text = text.toLowerCase();
		}
		if ((style & 0x7f) >= 0x3) {
			String str = text;
			int fontIndex = style & 0x7f;
			int total = 0;
			for (int k = 0; k < str.length(); k++) {
				int charIdx = charIndex(fontIndex, str.charAt(k));
				total += byteTable[0
						+ (shortTable[51 + (fontIndex - 0x3)] + charIdx)];
			}
			return total;
		}
		Font f;
		return (f = getFont(style)).stringWidth(text);
	}

	private static Font getFont(int key) {
		int id;
		switch (id = key & 0x7f) {
			case 0x0 :
				return smallFont;
			case 0x1 :
				return font;
			case 0x2 :
				return largeFont;
			case 0x10 :
				return smallFont2;
			default :
				return null;
		}
	}

	private static int getFontHeight(int style) {
		int idx;
		if ((idx = style & 0x7f) >= 0x3) {
			return byteTable[1548 + (idx - 0x3)];
		}
		switch (idx) {
			case 0x0 :
				return smallFont.getHeight();
			case 0x1 :
				return font.getHeight();
			case 0x2 :
				return largeFont.getHeight();
			case 0x10 :
				return smallFont2.getHeight();
			default :
				return -1;
		}
	}

	private static void setClip(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
		graphics2.setClip(clipX, clipY, clipW, clipH);
	}

	private static void clearSlots() {
		coinCount2 = 0;
		bestScore = 0;
		frameDelta = 0;
		elapsedTime = 0;
		paused3 = false;
		currentTime = (int) System.currentTimeMillis() - startTime;
		for (int i = 0; i < 4; i++) {
			frameTimes[i] = 0;
		}
		paused2 = true;
		blinkTimer = 0;
	}

	// Advances the smoothed game clock from the last four frame times.
	private static void readInput() {
		coinCount2++;
		animationStep = currentTime;
		int frameSpan = (idleTicks = (int) System.currentTimeMillis() - startTime)
				- animationStep;
		for (int i = 0; i < 3; i++) {
			frameTimes[i] = frameTimes[i + 1];
		}
		frameTimes[3] = idleTicks;
		if (bestScore < 0x4) {
			bestScore++;
		}
		if (bestScore > 0x1) {
			averageDelta = (idleTicks - frameTimes[4 - bestScore]) / (bestScore - 0x1);
		} else {
			averageDelta = 0;
		}
		frameDelta = currentTime;
		frameDelta = (currentTime = (currentTime += averageDelta)
				+ (idleTicks - currentTime >> 2)) - frameDelta;
		if (frameSpan < -1000 || frameSpan > 1000) {
			frameDelta = 10;
		}
		if (frameDelta < 0) {
			frameDelta = 0;
		}
		if (inGame) {
			elapsedTime += frameDelta;
		}
		if (currentTime - blinkTimer > 300) {
			paused2 = !paused2;
			blinkTimer = currentTime;
		}
	}

	private static void loadOptions() {
		writeRecord("ropt", saveData);
	}

	private static void updateGame(int phase, int progress) {
		if (!paused4) {
			return;
		}
		readInput();
		if (currentTime > anchorY + 400) {
			waitForPaint();
			anchorY = currentTime;
			if (++bestScore2 > 0x3) {
				bestScore2 = 0x1;
			}
		}
	}

	private static void markRepaint() {
		gameOver2 = true;
		waitForPaint();
	}

	public final void hideNotify() {
		if (soundOn && !autoPlay) {
			instance.keyPressed(shortTable[35] - 50);
		}
		releaseResources();
		if (!firstRun) {
			return;
		}
		if (inGame) {
			pauseGame(true);
		}
		hidden = true;
	}

	public final void showNotify() {
		drawFrame2();
		needsRedraw = true;
		if (soundOn && !autoPlay) {
			instance.keyPressed(shortTable[35] - 50);
		}
		hidden = false;
	}

	private static byte[] readRecord(String name) {
		RecordStore store = null;
		byte[] data = null;
		try {
			data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
		} catch (Exception ex) {
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		return data;
	}

	private static boolean writeRecord(String name, byte[] data) {
		RecordStore store = null;
		boolean ok = true;
		try {
			store = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream stream;
			(stream = new ByteArrayOutputStream()).write(data, 0, data.length);
			byte[] bytes = stream.toByteArray();
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception ex) {
			ok = false;
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		return ok;
	}

	private static void deleteRecord(String name) {
		try {
			RecordStore.deleteRecordStore(name);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static void closeResource() {
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception ex) {
			}
			dataStream = null;
		}
	}

	private static void openResource(String name, long length) {
		try {
			updateGame(4, (int) length);
			closeResource();
			DataInputStream stream = new DataInputStream(
					((Object) instance).getClass()
							.getResourceAsStream(new StringBuffer().append("/")
									.append(name).toString()));
			for (; length > 0L; length -= stream.skip(length)) {
			}
			dataStream = stream;
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static void readFully(int offset, int remaining, byte[] buf) throws IOException {
		int read;
		for (; remaining > 0; remaining -= read) {
			read = dataStream.read(buf, offset, remaining);
			offset += read;
		}
	}

	private static byte[] loadBytes(int index, int offset, int length, byte[] buffer) {
		byte[] data = new byte[length];
		try {
			openResource(new StringBuffer().append("b").append(index).toString(),
					(long) offset);
			readFully(0, length, data);
			closeResource();
		} catch (IOException ex) {
		}
		return data;
	}

	private static int[] loadIntArray(int index, int offset, int length, int[] buffer) {
		int[] result = new int[length >> 2];
		byte[] bytes = loadBytes(0, offset, length, (byte[]) null);
		for (int i = 0; i < length; i += 4) {
			result[i >> 2] = ((bytes[i] & 0xff) << 24) + ((bytes[i + 1] & 0xff) << 16)
					+ ((bytes[i + 2] & 0xff) << 8) + (bytes[i + 3] & 0xff);
		}
		return result;
	}

	private static void vibrate(int durationMs) {
		if (saveData[1] != 0) {
			try {
				DeviceControl.stopVibra();
				DeviceControl.startVibra(50, durationMs);
				return;
			} catch (Exception ex) {
				return;
			}
		}
	}

	private static void loadStrings(int index) {
		if (strings[shortTable[index + 579]] != null) {
			return;
		}
		try {
			openResource("l", (long) intTable[0]);
			for (int k = 0; k < 205; k++) {
				strings[k] = dataStream.readUTF();
			}
			closeResource();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static String replacePlaceholder(String text, String value, int index) {
		String placeholder = new StringBuffer().append("%").append(1).toString();
		int pos;
		if ((pos = text.indexOf(placeholder)) == -1) {
			return text;
		}
		String result;
		return result = new StringBuffer().append(text.substring(0, pos)).append(value)
				.append(text.substring(pos + placeholder.length(), text.length()))
				.toString();
	}

	private static void drawFrame2() {
		frame = 0;
		for (int i = 0; i < 20 + 110 - 19; i++) {
			flags[i] = false;
		}
	}

	// Key codes are queued shifted by 50; codes outside -50..60 are ignored.
	public final void keyPressed(int key) {
		lastKeyTimestamp = (int) System.currentTimeMillis();
		int outHigh;
		int outLow;
		synchronized (keyLock) {
			keyLock.notifyAll();
			outHigh = key + 50 >= 111 ? 1 : 0;
			outLow = key < -50 ? 1 : 0;
		}
		if ((outHigh | outLow) != 0) {
			return;
		}
		keyPending = true;
		if (frame >= 0x13) {
			drawFrame2();
		}
		key += 50;
		cardCounts[frame] = key;
		flags2[frame] = true;
		frame++;
	}

	public final void keyReleased(int key) {
		if (((key + 50 >= 111 ? 1 : 0) | (key < -50 ? 1 : 0)) != 0) {
			return;
		}
		keyPending = true;
		if (frame >= 19) {
			drawFrame2();
		}
		key += 50;
		cardCounts[frame] = key;
		flags2[frame] = false;
		frame++;
	}
}
