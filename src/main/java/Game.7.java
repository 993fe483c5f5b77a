/*
 * Holds the canvas's shared static state and several services built on it: seven input flag words,
 * a bank of 37 sound clips played through one Player at a time, a queued music track that a
 * repeated update starts, stops or resumes, paged dialog panels, an LZMA decoder that turns packed
 * resources into streams, and a shake switch. Sound goes from loadSoundBank into soundData, then
 * through playSoundClip, and back via playerUpdate, whose flags updateMusic reads on its next
 * call. setDialogText fills a dialog that updateDialog then draws and advances once per frame,
 * after initDialog has run.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class Game extends Canvas implements Runnable, PlayerListener
{
	static Sprite bodyFont, arrowSprite = null, currentPage = null;
	public static Sprite[] sprites2;
	private static Image backgroundImage;
	private static Graphics graphics;
	static int fadeTimer = 2;
	public static boolean paused;
	public static int frameCount = 0;
	public static int errorCode;
	public static int frameCount2, animFrame2;
	public static boolean isRunning;
	public static int cameraVelX, cameraVelY, fontStyle, currentKeys, keyState, gameTimer, gameTicks;
	public static int cameraLag, hintFlag, cameraBias, cameraFallSpeed = -2048;
	public static int fadeLevel, fadeCounter;
	public static boolean cameraReset;
	static int lastBank = -1;
	public static int currentStage;
	public static boolean cameraFollowing;
	static int dialogState = 0;
	static final int[] levelCosts = {210, 240, 130, 320, 310, 300, 330, 210, 450, 300, 510};
	public static int charge, bossHits;
	static int flagSlot0, flagSlot1, flagSlot2, flagSlot3, blockX, flagSlot5, flagSlot6;
	private static int messageTimer;
	/**
	 * One slot per clip; loadSoundBank fills all 37 and playSoundClip indexes it directly, so ids
	 * must stay below 37.
	 */
	public static byte[][] soundData = new byte[37][];
	public static Player currentPlayer;
	public static boolean musicEnabled = true;
	public static boolean musicEnabled2 = true;
	public static int currentTrack = -1;
	public static int currentSoundId = -1;
	public static int lastMusicId = -1;
	public static boolean musicPlaying = false;
	public static boolean soundPlaying = false;
	public static int resumeSoundId = -1;
	public static int hoverButton = -1;
	public static int pressedButton = -1;
	public static int currentLevel = -1;
	public static long lastSoundTime;
	
	
	public final static void resetInputState()
	{
		flagSlot3 = 0;
		blockX = 0;
		flagSlot0 = 0;
		flagSlot5 = 0;
		flagSlot1 = 0;
		flagSlot6 = 0;
		flagSlot2 = 0;
		Actor.clearFlags();
	}
	
	
	/**
	 * Clears only the bits set in mask from every word; with mask 0x3 a word holding 0x7 becomes
	 * 0x4.
	 */
	public final static void clearInputFlags(int mask)
	{
		flagSlot3 &= ~mask;
		blockX &= ~mask;
		flagSlot0 &= ~mask;
		flagSlot5 &= ~mask;
		flagSlot1 &= ~mask;
		flagSlot6 &= ~mask;
		flagSlot2 &= ~mask;
	}
	
	
	private static void drawIntroScreen()
	{
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		// Only state 6 shows the background image, dimmed by a translucent black layer drawn over
		// it.
		if(errorCode == 6 && backgroundImage != null)
		{
			graphics.drawImage(backgroundImage, 0, 0, 0);
			fillSolidRect(graphics, 0, 0, 240, 320, 0xb0000000);
		}
		// Text is kept to the top 280 rows; the full clip is restored before the bottom message
		// line is drawn.
		graphics.setClip(0, 0, 240, 280);
		String text = "222";
		if(errorCode == 6)
			text = getString(1, 0);
		if(errorCode == 24)
			bodyFont.drawTextBlock(graphics, text, 120, 160, 3);
		else
		{
			// scrolling text restarts from the bottom once it has left the screen
			bodyFont.drawTextBlock(graphics, text, 120, messageTimer, 17);
			// Each call moves the text up one pixel.
			messageTimer--;
			// With a measured extent of 100, the text restarts once messageTimer reaches -107.
			if(bodyFont.measureTextWidth(text, 240) + messageTimer < -6)
				messageTimer = 280;
		}
		graphics.setClip(0, 0, 240, 320);
		drawMessage((errorCode == 24) ? "" : getString(0, 18), (errorCode == 6) ? "" : getString(0, 17));
		// The checks form one chain, so the first matching mask wins; the two masks with empty
		// bodies take their keys without acting and keep the later checks from running.
		if(wasPressed(262144) && errorCode == 20)
			changeState(9);
		else if(wasPressed(327712) && errorCode == 24)
			changeState(27);
		else if(isHeld(65568))
			;
		else if(isHeld(16388))
			;
		else if(isHeld(33024))
			messageTimer -= 5;
		else if(wasPressed(131072) && errorCode != 24)
			popState();
	}
	
	
	/**
	 * Entries are read in order 0 to 36; if reading fails part way, the later slots stay null and
	 * playSoundClip skips them.
	 */
	public static final void loadSoundBank()
	{
		try
		{
			openStream("/17");
			for(int idx = 0; idx < 37; idx++)
				soundData[idx] = readEntry(idx);
			closeStream();
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
		System.gc();
	}
	
	
	public static final void playSoundClip(int soundId)
	{
		// Ids below 18 clear hoverButton and others are remembered, which lets playerUpdate tell
		// an effect clip ending from a music track ending.
		if(soundId < 18)
			hoverButton = -1;
		else
			hoverButton = soundId;
		try
		{
			// A missing or empty clip leaves currentPlayer as it was; startPlayback has just
			// closed it, so its own calls on the null player throw and are caught there.
			if(soundData[soundId] != null && soundData[soundId].length > 0)
			{
				// the format is picked from the "RIFF" or "MThd" header, anything else is AMR
				char type = 'a';
				if(soundData[soundId][0] == 82 && soundData[soundId][1] == 73 && soundData[soundId][2] == 70 &&
					soundData[soundId][3] == 70)
					type = 'w';
				else if(soundData[soundId][0] == 77 && soundData[soundId][1] == 84 && soundData[soundId][2] ==
					104 && soundData[soundId][3] == 100)
					type = 'm';
				switch(type)
				{
					default:
						currentPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[soundId]),
							"audio/amr");
					break;
					
					case 'w':
						currentPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[soundId]),
							"audio/x-wav");
					break;
					
					case 'm':
						currentPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[soundId]),
							"audio/midi");
					break;
				}
				// The player is realized and given the canvas as listener but not started; callers
				// set loops and start it.
				currentPlayer.realize();
				currentPlayer.addPlayerListener(GloftPOPZ.canvas);
				System.gc();
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
	}
	
	
	public static final void stopSoundClip()
	{
		if(currentPlayer != null)
		{
			currentPlayer.deallocate();
			currentPlayer.close();
			currentPlayer = null;
		}
		System.gc();
	}
	
	
	public static final void queueMusic(int track)
	{
		requestTrack(track, -1);
	}
	
	
	/**
	 * Queues a track for updateMusic instead of playing it now; track 7, a negative id, music
	 * being off or the track already being current leave everything unchanged.
	 */
	public static final void requestTrack(int track, int volume)
	{
		if(track == 7)
			return;
		if(musicEnabled2 && track >= 0)
		{
			if(track == currentTrack)
				return;
			currentSoundId = track;
			// A count of 1 plays the track once; updateMusic repeats it while the count is above 1
			// and every time when it is -1.
			lastMusicId = 1;
			// musicPlaying makes updateMusic stop the current sound first; soundPlaying is what
			// makes updateMusic act at all.
			musicPlaying = true;
			soundPlaying = true;
			// Any track saved for resuming after an effect is dropped, since a new one was asked
			// for.
			pressedButton = -1;
		}
	}
	
	
	public static final void stopAllMusic()
	{
		// The saved track is cleared first so nothing resumes after this stop.
		pressedButton = -1;
		stopSoundClip();
		currentTrack = -1;
		if(isRunning)
			resumeSoundId = -1;
	}
	
	
	public static final void playSound(int soundId)
	{
		startPlayback(soundId, 1, true);
	}
	
	
	public static final void startPlayback(int soundId, int loops, boolean force)
	{
		if(musicEnabled && soundId >= 0)
		{
			long now;
			// In state 8 a sound within 2000 ms of the last one is dropped; the time only moves
			// forward when a sound actually plays.
			if((now = System.currentTimeMillis()) - lastSoundTime <= 2000L && errorCode == 8)
				return;
			lastSoundTime = now;
			// An interrupted music track in 0..7 is saved so playerUpdate and updateMusic can
			// bring it back when this clip ends.
			if(currentTrack >= 0 && currentTrack <= 7)
				pressedButton = currentTrack;
			stopSoundClip();
			playSoundClip(soundId);
			try
			{
				currentPlayer.setLoopCount(loops);
				currentPlayer.start();
			}
			catch(Exception e) {}
		}
	}
	
	
	/**
	 * Runs on the Player's own events and acts only on end of media or an error: a finished music
	 * track is marked gone with soundPlaying set, and a finished effect clip with id 18 or more,
	 * while a track is saved, starts a 12-step countdown in currentLevel.
	 */
	public final void playerUpdate(Player player, String event, Object object)
	{
		try
		{
			if(event.equals("endOfMedia") || event.equals("error"))
				if(hoverButton == -1 && currentTrack >= 0)
				{
					soundPlaying = true;
					currentTrack = -1;
				}
				else if(hoverButton >= 18 && pressedButton != -1)
					currentLevel = 12;
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			currentTrack = -1;
		}
	}
	
	
	public static final void updateMusic()
	{
		// While isRunning, every call stops all sound and does nothing else.
		if(isRunning)
		{
			stopAllMusic();
			return;
		}
		if(currentLevel > -1)
		{
			// From 12, the first twelve calls return here; the thirteenth brings the count to -1
			// and requeues the saved track.
			currentLevel--;
			if(currentLevel != -1)
				return;
			if(pressedButton != -1)
			{
				currentSoundId = pressedButton;
				musicPlaying = true;
				soundPlaying = true;
				pressedButton = -1;
			}
		}
		if(!soundPlaying)
			return;
		// Cleared at once so each request or end event is handled by only one call.
		soundPlaying = false;
		boolean replay = false;
		if(musicPlaying)
		{
			musicPlaying = false;
			stopAllMusic();
		}
		// Only ids under 18 count as music here; at a count of 1 no further track is chosen.
		if(currentTrack >= 0 && currentTrack < 18)
			if(lastMusicId == -1)
			{
				currentSoundId = currentTrack;
				replay = true;
			}
			else if(lastMusicId > 1)
			{
				lastMusicId--;
				currentSoundId = currentTrack;
				replay = true;
			}
			else
				currentSoundId = -1;
		// A pending id starts only if it differs from the current track, unless a replay was
		// chosen.
		if(currentSoundId >= 0 && (replay || currentSoundId != currentTrack))
			try
			{
				playSoundClip(currentSoundId);
				currentPlayer.realize();
				currentPlayer.addPlayerListener(GloftPOPZ.canvas);
				currentPlayer.prefetch();
				currentPlayer.start();
				// currentTrack changes only after start succeeds, and the pending id is cleared so
				// the next call does not start it again.
				currentTrack = currentSoundId;
				currentSoundId = -1;
			}
			catch(Exception exc)
			{
				exc.printStackTrace();
			}
	}
	
	
	private static Actor dialog;
	public static int bonusTimer, choiceIndex, choiceCount;
	public static String[] choiceTexts = new String[15];
	public static int[] choiceValues = new int[15];
	private static int[] dialogBuffer = new int[80 * 30];
	static int animTick3, inputY;
	static int buttonMask = 0;
	public static boolean keyRepeat;
	
	
	/**
	 * A from of -1 means no dialog: it returns false and changes nothing.
	 */
	public final static boolean setDialogText(int type, int index, int from, int to)
	{
		if(from == -1)
			return false;
		bonusTimer = type;
		if(type == 0 || type == 4 || type == 5 || type == 7)
			choiceTexts[0] = getString(index, from);
		else if(type == 8)
		{
			choiceTexts[0] = getString(index, from);
			choiceTexts[1] = getString(index, to);
		}
		else
		{
			if(to < from)
				to = from;
			// From 4 to 6 gives three entries; a to below from is raised to from, giving one. The
			// arrays hold 15, so a range must not exceed 15 entries.
			choiceCount = to - from + 1;
			// each entry starts with a digit that selects the panel position
			for(int k2 = 0; k2 < choiceCount; k2++)
			{
				String entry = getString(index, from + k2);
				// An entry "2Hello" gives position 2 and text "Hello".
				choiceValues[k2] = entry.charAt(0) - '0';
				choiceTexts[k2] = entry.substring(1, entry.length()).trim();
			}
			choiceIndex = 0;
		}
		// animTick3 is the first line shown and inputY the reveal progress used by updateDialog;
		// camera velocities are zeroed while the dialog is up.
		animTick3 = 0;
		inputY = 1;
		cameraVelX = 0;
		cameraVelY = 0;
		return true;
	}
	
	
	/**
	 * Must run before drawPanel and before dialog types 1 to 3, which use dialog and dialogBuffer.
	 */
	public final static void initDialog()
	{
		dialog = new Actor();
		dialog.sprite = arrowSprite;
		dialog.posX = 0;
		// Fills all 2400 ints with black at alpha 0xC0, the translucent fill drawPanel stamps.
		for(int k2 = 0; k2 < dialogBuffer.length; k2++)
			dialogBuffer[k2] = 0xC0000000;
	}
	
	
	/**
	 * The fill is stamped in 10-row strips with w as scan length, so w*10 must not exceed 2400,
	 * that is w up to 240; the last strip may run up to 9 rows past h.
	 */
	public final static void drawPanel(int x, int y, int w, int h)
	{
		if(h > 320)
		{
			y = 5;
			h = 310;
		}
		for(int row = 0; row < h; row += 10)
			graphics.drawRGB(dialogBuffer, 0, w, x, y + row, w, 10, true);
		// Two border lines sit outside the fill, light outer and dark inner; full-width panels get
		// no side lines.
		graphics.setColor(0x4dd3ea);
		graphics.drawLine(x, y - 2, x + w, y - 2);
		graphics.drawLine(x, y + h + 1, x + w, y + h + 1);
		if(w < 240)
		{
			graphics.drawLine(x - 2, y, x - 2, y + h);
			graphics.drawLine(x + w + 1, y, x + w + 1, y + h);
		}
		graphics.setColor(0x3274c2);
		graphics.drawLine(x, y - 1, x + w, y - 1);
		graphics.drawLine(x, y + h, x + w, y + h);
		if(w < 240)
		{
			graphics.drawLine(x - 1, y, x - 1, y + h);
			graphics.drawLine(x + w, y, x + w, y + h);
		}
	}
	
	
	private static void updateDialog()
	{
		graphics.setClip(0, 0, 240, 320);
		drawBackdrop();
		int panelY = 0;
		switch(bonusTimer)
		{
			case 0:
			case 4:
			case 5:
			{
				int top;
				if(bonusTimer != 4 && bonusTimer != 5)
					top = 240;
				else
					top = 60;
				int boxH;
				// If the measure returns 80, boxH is 84; 240 + 84 = 324 exceeds 317, so top
				// becomes 233 and the panel ends at 317.
				if((boxH = bodyFont.measureTextWidth(choiceTexts[0], 240) + 4) < 60)
					boxH = 60;
				if(top + boxH > 317)
					top = 317 - boxH;
				if(bonusTimer != 4 && bonusTimer != 5)
				{
					drawPanel(0, top, 240, boxH);
					arrowSprite.paintAnimFrame(graphics, 24, animFrame2 % arrowSprite.getAnimFrameCount(24), 232,
						top + boxH - 8, 0, 0, 0);
				}
				else
					drawPanel(0, top, 240, 240);
				if(bonusTimer != 4 && bonusTimer != 5)
					bodyFont.drawTextBlock(graphics, choiceTexts[0], 120, top + boxH / 2, 230, 3);
				else
					bodyFont.drawTextBlock(graphics, choiceTexts[0], 120, top + 120, 230, 3);
				// The panel stays open until confirm is pressed or a key in buttonMask is held.
				if(!wasPressed(65568) && !isHeld(buttonMask))
					break;
				if(bonusTimer == 5)
				{
					changeState(15);
					return;
				}
				changeState(8);
				return;
			}
			
			case 1:
			case 2:
			case 3:
				graphics.setClip(0, 0, 240, 320);
				// Each entry's digit places the panel, 1 at y 198 and 2 or 3 at y 10, each with
				// its own actor state; any other digit leaves the panel at y 0 and the actor state
				// unchanged.
				if(choiceValues[choiceIndex] == 1)
				{
					panelY = 198;
					dialog.setState(8);
				}
				else if(choiceValues[choiceIndex] == 2)
				{
					panelY = 10;
					dialog.setState(9);
				}
				else if(choiceValues[choiceIndex] == 3)
				{
					panelY = 10;
					dialog.setState(2);
				}
				drawPanel(0, panelY, 240, 80);
				dialog.posY = panelY + 0;
				dialog.draw(0, 0);
				// Palette 1 is used only on a later page of an entry, when keyRepeat was taken
				// from bodyFont.colorTagOn as the previous page ended.
				bodyFont.currentPalette = (keyRepeat && animTick3 > 0) ? 1 : 0;
				bodyFont.setLineGap(4);
				bodyFont.drawTextLayout(graphics, choiceTexts[choiceIndex], 50, panelY + 4, 185, animTick3, 5, inputY,
					20);
				bodyFont.setLineGap(3);
				drawMessageWithBackground(getString(0, 20), getString(0, 17), false);
				if(wasPressed(327712))
				{
					boolean pageShown = false;
					boolean advance = false;
					// A press while the page is still revealing shows it whole; a press on a fully
					// shown page moves on five lines.
					int lineBreak = bodyFont.getLineBreak(choiceTexts[choiceIndex], 185, animTick3, 5);
					if(inputY < lineBreak)
						inputY = lineBreak;
					else
					{
						pageShown = true;
						keyRepeat = bodyFont.colorTagOn;
					}
					if(pageShown)
					{
						animTick3 += 5;
						int lines = bodyFont.measureTextHeight(choiceTexts[choiceIndex], 185);
						if(lines > 5)
						{
							int lineStep = 5;
							// 12 lines make three pages, indices 0 to 2; after the third,
							// animTick3 is 15 and 15 / 5 = 3 > 2, so the next entry follows.
							if(animTick3 / lineStep > (lines + lineStep - 1) / lineStep - 1)
								advance = true;
						}
						else
							advance = true;
					}
					if(advance)
					{
						if(choiceIndex < choiceCount)
							choiceIndex++;
						animTick3 = 0;
						inputY = 1;
					}
				}
				else if(wasPressed(131072))
				{
					// Back skips every remaining entry, which ends the dialog below.
					choiceIndex = choiceCount;
					keyRepeat = false;
				}
				else if(inputY < bodyFont.getLineBreak(choiceTexts[choiceIndex], 185, animTick3, 5))
					inputY += 3;
				// Type 1 in stage 9 resets to stage 0 and goes to state 2, type 3 goes to 15,
				// every other type to 8.
				if(choiceIndex == choiceCount)
					if(bonusTimer == 1)
						if(currentStage == 9)
						{
							currentStage = 0;
							resetStage();
							changeState(2);
						}
						else
							changeState(8);
					else if(bonusTimer == 3)
						changeState(15);
					else
						changeState(8);
			break;
			
			case 8:
				updateConfirmDialog();
				return;
			
			default:
			break;
		}
	}
	
	
	static final void drawMessageBox(int index)
	{
		String text = getString(3, index);
		// Three lines at a step of 16 give a box 58 rows high, starting at y 262.
		int boxH = bodyFont.measureTextHeight(text, 200) * bodyFont.getLineStep() + 10;
		fillSolidRect(graphics, 0, 320 - boxH, 240, boxH, 0x80000000);
		bodyFont.currentPalette = 0;
		bodyFont.drawTextBlock(graphics, text, 240 / 2, 320 - boxH / 2, 200, 3);
		graphics.setColor(0x3274c2);
		graphics.fillRect(0, 320 - boxH - 2, 240, 1);
		graphics.setColor(0x4dd3ea);
		graphics.fillRect(0, 320 - boxH - 1, 240, 1);
	}
	
	
	// state of the LZMA range decoder used for compressed resources
	static byte[] inputBuffer;
	static int inputLength;
	/**
	 * Kept in longs so the unsigned 32-bit range and code never turn negative.
	 */
	static long rangeValue, codeValue;
	static byte[] outputBuffer;
	static int inputPos;
	/**
	 * Adaptive 11-bit probabilities that the next bit is 0, where 0x800 would mean certainty.
	 */
	private static short[] probs;
	
	
	static final int readInputByte()
	{
		// Past the end it returns 0xff instead of throwing.
		if(inputPos == inputLength)
			return 0xff;
		return inputBuffer[inputPos++] & 0xff;
	}
	
	
	static final void initRangeDecoder(byte[] buffer, int length)
	{
		inputBuffer = buffer;
		inputLength = length;
		inputPos = 0;
		codeValue = 0L;
		rangeValue = 0xffffffffL;
		// The format's first byte is zero, so five bytes leave code within 32 bits.
		for(int k2 = 0; k2 < 5; k2++)
			codeValue = (codeValue << 8) | readInputByte();
	}
	
	
	static final int decodeBit(int probIndex)
	{
		// bound splits the range by the chance of a 0; a 0 moves the probability 1/32 of the way
		// toward 0x800 (0x400 to 0x420), a 1 moves it 1/32 toward 0 (0x400 to 0x3E0).
		long bound = (rangeValue >> 11) * probs[probIndex];
		int delta;
		if(codeValue < bound)
		{
			rangeValue = bound;
			delta = 0x800 - probs[probIndex];
			probs[probIndex] += delta >> 5;
			// Once the range falls below 2^24 it shifts up a byte and a new input byte enters
			// code, keeping 24 bits of precision.
			if(rangeValue < 0x1000000L)
			{
				codeValue = (codeValue << 8) | readInputByte();
				rangeValue <<= 8;
			}
			return 0;
		}
		rangeValue -= bound;
		codeValue -= bound;
		probs[probIndex] -= probs[probIndex] >> 5;
		if(rangeValue < 0x1000000L)
		{
			codeValue = (codeValue << 8) | readInputByte();
			rangeValue <<= 8;
		}
		return 1;
	}
	
	
	/**
	 * While the bits match the byte at distance rep0, MSB first, each bit uses probabilities at
	 * 0x100 or 0x200 chosen by the match bit; after the first mismatch the rest use the plain
	 * tree. The 9-bit result keeps its leading 1 for the caller to mask.
	 */
	static final int decodeLiteral(int probBase, byte prev)
	{
		int sym = 1;
		do
		{
			int matchBit = (prev >> 7) & 1;
			prev <<= 1;
			int bit = decodeBit(probBase + (((1 + matchBit) << 8) + sym));
			sym = (sym << 1) | bit;
			if(matchBit != bit)
			{
				for(; sym < 0x100; sym = (sym << 1) | decodeBit(probBase + sym))
					;
				return sym;
			}
		}
		while(sym < 0x100);
		return sym;
	}
	
	
	static final int decodeBitTree(int probBase)
	{
		int sym = 1;
		while((sym = (sym << 1) | decodeBit(probBase + sym)) < 0x100)
			;
		return sym;
	}
	
	
	/**
	 * Decodes numBits MSB first; removing the leading marker gives 0 to 2^numBits - 1, so bits 1,
	 * 0, 1 make sym 13 and return 5.
	 */
	static final int decodeBitTreeReverse(int probBase, int numBits)
	{
		int sym = 1;
		for(int i = numBits; i > 0; i--)
			sym = (sym << 1) + decodeBit(probBase + sym);
		return sym - (1 << numBits);
	}
	
	
	static final int decodeLength(int probBase, int posState)
	{
		// Choice bits pick 0-7 or 8-15 from 3-bit trees chosen by posState, or 16-271 from a
		// shared 8-bit tree; the caller adds 2.
		if(decodeBit(probBase + 0) == 0)
			return decodeBitTreeReverse(probBase + 2 + (posState << 3), 3);
		if(decodeBit(probBase + 1) == 0)
			return 8 + decodeBitTreeReverse(probBase + 2 + 128 + (posState << 3), 3);
		return 16 + decodeBitTreeReverse(probBase + 2 + 256, 8);
	}
	
	
	/**
	 * LSB first: the first bit decoded becomes bit 0 of the result.
	 */
	static final int decodeReverseBits(int probBase, int numBits)
	{
		int sym = 1;
		int result = 0;
		for(int i = 0; i < numBits; i++)
		{
			int bit = decodeBit(probBase + sym);
			sym = (sym << 1) + bit;
			result |= bit << i;
		}
		return result;
	}
	
	
	/**
	 * Each bit has a fixed even chance: the range halves and code is compared with it, on local
	 * copies written back at the end.
	 */
	static final int decodeDirectBits(int numBits)
	{
		long localRange = rangeValue;
		long localCode = codeValue;
		int result = 0;
		for(int i = numBits; i > 0; i--)
		{
			localRange >>= 1;
			result <<= 1;
			if(localCode >= localRange)
			{
				localCode -= localRange;
				result |= 1;
			}
			if(localRange < 0x1000000L)
			{
				localRange <<= 8;
				localCode = (localCode << 8) | readInputByte();
			}
		}
		rangeValue = localRange;
		codeValue = localCode;
		return result;
	}
	
	
	/**
	 * Decodes into outputBuffer using the standard LZMA probability layout: match flags at 0, rep
	 * flags from 192 to 240, position slots at 0x1B0, special positions at 0x2B0, align at 0x322,
	 * lengths at 0x332 and 0x534, literals from 0x736. isRepValue is the 12-value state; rep0 to
	 * rep3 are the last four distances, kept one-based so copies read outPos - rep0.
	 */
	static final void decompressLzma(int probCount, int lc, int lp, int pb, byte[] input, int outSize)
	{
		int length = input.length;
		int numProbs = 0x736 + (0x300 << (lc + lp));
		short[] localProbs = probs;
		int isRepValue = 0;
		int prevWasMatch = 0;
		int prevByte = 0;
		int rep0 = 1, rep1 = 1, rep2 = 1, rep3 = 1;
		int outPos = 0;
		int posMask = (1 << pb) - 1;
		int litPosMask = (1 << lp) - 1;
		if(probCount < numProbs * 2)
			return;
		for(int p = 0; p < numProbs; p++)
			localProbs[p] = 0x400;
		initRangeDecoder(input, length);
		while(outPos < outSize)
		{
			int posState = outPos & posMask;
			if(decodeBit(0 + (isRepValue << 4) + posState) == 0)
			{
				// The literal context comes from the low lp bits of the position and the top lc
				// bits of the previous byte, with 0x300 probabilities each.
				int litBase = 0x736 + (0x300 * (((outPos & litPosMask) << lc) + ((prevByte & 0xff) >> (8 - lc))));
				if(isRepValue < 4)
					isRepValue = 0;
				else if(isRepValue < 10)
					isRepValue -= 3;
				else
					isRepValue -= 6;
				if(prevWasMatch != 0)
				{
					prevByte = decodeLiteral(litBase, outputBuffer[outPos - rep0]) & 0xff;
					prevWasMatch = 0;
				}
				else
					prevByte = decodeBitTree(litBase) & 0xff;
				outputBuffer[outPos++] = (byte)prevByte;
			}
			else
			{
				prevWasMatch = 1;
				int len;
				if(decodeBit(192 + isRepValue) == 1)
				{
					if(decodeBit(204 + isRepValue) == 0)
					{
						// A short rep copies one byte from rep0 and decodes no length.
						if(decodeBit(240 + (isRepValue << 4) + posState) == 0)
						{
							isRepValue = (isRepValue < 7) ? 9 : 11;
							prevByte = outputBuffer[outPos - rep0] & 0xff;
							outputBuffer[outPos++] = (byte)prevByte;
							continue;
						}
					}
					else
					{
						int chosen;
						if(decodeBit(216 + isRepValue) == 0)
							chosen = rep1;
						else
						{
							if(decodeBit(228 + isRepValue) == 0)
								chosen = rep2;
							else
							{
								chosen = rep3;
								rep3 = rep2;
							}
							rep2 = rep1;
						}
						// The chosen distance moves to the front and the ones before it shift
						// down.
						rep1 = rep0;
						rep0 = chosen;
					}
					len = decodeLength(0x534, posState);
					isRepValue = (isRepValue < 7) ? 8 : 11;
				}
				else
				{
					rep3 = rep2;
					rep2 = rep1;
					rep1 = rep0;
					isRepValue = (isRepValue < 7) ? 7 : 10;
					len = decodeLength(0x332, posState);
					int posSlot;
					// min(len, 3) picks one of four 64-entry slot trees.
					if((posSlot = decodeBitTreeReverse(0x1B0 + ((((len < 4) ? len : 3)) << 6), 6)) >= 4)
					{
						int numDirect = (posSlot >> 1) - 1;
						// Slot 6 gives numDirect 2 and dist 8; two reverse bits make 8 to 11, and
						// the increment below makes 9 to 12 bytes back.
						int dist = ((2 | (posSlot & 1)) << numDirect);
						if(posSlot < 14)
							rep0 = dist +
								decodeReverseBits(0x2b0 + dist - posSlot - 1, numDirect);
						else
							rep0 = (dist + (decodeDirectBits(numDirect - 4) << 4)) +
								decodeReverseBits(0x322, 4);
					}
					else
						rep0 = posSlot;
					rep0++;
				}
				// Lengths start at 2, and the copy stops at outSize even mid-match.
				len += 2;
				do
				{
					prevByte = outputBuffer[outPos - rep0] & 0xff;
					outputBuffer[outPos++] = (byte)prevByte;
				}
				while(--len > 0 && outPos < outSize);
			}
		}
	}
	
	
	/**
	 * The property byte is lc + 9*lp + 45*pb, so 93 gives pb 2, lp 0, lc 3 and 7990 probabilities;
	 * the output size is the low four bytes of bytes 5 to 12, little-endian.
	 */
	public final static void decompressBlock(byte[] data) throws Exception
	{
		byte[] header = new byte[13];
		byte[] payload = new byte[data.length - 13];
		System.arraycopy(data, 0, header, 0, 13);
		System.arraycopy(data, 13, payload, 0, payload.length);
		int[] props = new int[5];
		for(int k2 = 0; k2 < 5; k2++)
			props[k2] = header[k2] & 0xff;
		int outSize = 0;
		for(int k2 = 0; k2 < 4; k2++)
			outSize += (header[k2 + 5] & 0xff) << (k2 << 3);
		int rest = props[0];
		int pbCount = 0;
		while(rest >= 45)
		{
			rest -= 45;
			pbCount++;
		}
		int lpCount = 0;
		while(rest >= 9)
		{
			rest -= 9;
			lpCount++;
		}
		int lc = rest;
		int numProbs = 0x736 + (0x300 << (lc + lpCount));
		outputBuffer = new byte[outSize];
		probs = new short[numProbs];
		decompressLzma(numProbs * 2, lc, lpCount, pbCount, payload, outSize);
		// Only the decoder state is released; outputBuffer stays for the caller.
		probs = null;
		inputBuffer = null;
		System.gc();
	}
	
	
	/**
	 * The resource holds a big-endian 4-byte length and then that many LZMA bytes; the static
	 * buffer is cleared so only the returned stream holds the output. Any failure returns null.
	 */
	public final static InputStream loadCompressedResource(String path)
	{
		try
		{
			DataInputStream stream;
			byte[] data = new byte[(stream = new DataInputStream(path.getClass().getResourceAsStream(path))).readInt()];
			stream.readFully(data);
			stream.close();
			decompressBlock(data);
			final ByteArrayInputStream result = new ByteArrayInputStream(outputBuffer);
			outputBuffer = null;
			return result;
		}
		catch(Exception exc)
		{
			return null;
		}
	}
	
	
	public static boolean effectActive;
	public static int effectTimer, coinsTotal;
	
	
	static final void startShake(int timer, int dir, int amount)
	{
		effectActive = true;
		effectTimer = timer;
		// The amount is kept in coinsTotal; a dir of 1 stores the timer negated.
		coinsTotal = amount;
		if(dir == 1)
			effectTimer *= -1;
	}
	
	
	static final void stopShake()
	{
		effectActive = false;
		effectTimer = 0;
	}
}
