/*
 * Runs the in-game loop and its drawing on a Canvas, with every piece of game state kept in static
 * fields so that all methods share it without passing it around. Each tick, runFrame counts the
 * actors near the player and then runs waves and scripts. It then moves either every active actor
 * or only a fixed set of special actors, depending on whether the camera is free. After that it
 * recycles the scenery, moves the camera and calls renderScene to draw the map, actors, HUD and
 * effects. drawResults scores a finished stage, stores the results in saveData once, and then
 * shows a tally that reveals itself frame by frame. A stage whose levelKinds entry is 4 uses its
 * own draw order, backdrop, platform and obstacle code.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

final class Game extends Canvas implements Runnable, PlayerListener {
	static SpriteSheet fontSmall;
	static SpriteSheet arrowSprite = null;
	public static SpriteSheet[] sprites2;
	private static Image backgroundImage;
	private static Graphics graphics;
	static int fadeTimer = 2;
	public static boolean paused;
	public static int frameCount = 0;

	public static int errorCode;
	public static int frameCount2;
	public static int animFrame2;
	public static long startTime;
	public static int scrollX;
	public static int scrollY;
	public static int cameraVelY;
	public static int fontStyle;
	public static int keyState;
	public static int gameTimer;
	public static int gameTicks;
	public static int cameraBias;
	public static int cameraFallSpeed = -2048;
	public static int fadeCounter;
	public static boolean cameraReset;
	public static int[] cameraBounds = new int[4];
	public static int actionOne = 1;
	public static int actionTwo = 2;
	static boolean dirty;
	static int animTick = 0;
	/**
	 * Indexed by currentStage, so it has nine entries; a value of 4 selects the alternate stage
	 * paths throughout the class.
	 */
	static final int[] levelKinds = { 0, 0, 4, 0, 2, 4, 2, 3, 3 };
	public static int currentStage;
	public static int itemCount;
	public static boolean cameraFollowing;
	public static boolean isFinished;
	public static byte flashFrames;
	public static int cameraShift;
	public static boolean actorNearPlayer;
	public static boolean autoplay;
	public static int counterA;
	public static int animLock;
	private static Image cachedImage;
	public static Actor[] sprites;
	public static int hudTop = 36;
	public static int hudBottom = 24;
	/**
	 * Slot 2 is read as elapsed milliseconds, since callers divide it by 1000. Slots 0 and 3 feed
	 * the kill and collected counts on the results screen, and slot 1 feeds the item count.
	 */
	public static int[] stats = new int[5];
	/**
	 * These score tables are all indexed by coinCount, so coinCount must stay in 0..2.
	 */
	private static final int[] baseScores = { 200, 300, 500 };
	private static final int[] rankThresholdsB = { 50, 100, 150 };
	private static final int[] bonusTierA = { 150, 200, 300 };
	private static final int[] bonusTierB = { 100, 150, 200 };
	private static final int[] bonusTierC = { 50, 100, 150 };
	static int dialogState = 0;
	public static int coinCount = 0;
	public static int menuCursor;
	static int gameMode = 0;
	/**
	 * Holds the gameMode 1 time limit in seconds for each stage, which is compared against
	 * stats[2] / 1000.
	 */
	static final int[] levelCosts = { 210, 240, 130, 320, 310, 300, 330, 210, 450, 300, 510 };
	public static int bossHits;
	public static int ammo;
	public static int cameraLockTicks;
	public static Actor player2;
	public static Actor anchorObject;
	public static Actor[] actors = new Actor[maxActors];
	public static int actorCount;
	public static int effectCount;
	public static Actor[] drawList = new Actor[maxActors];
	public static int drawCount;
	public static Actor[] bullets;
	static SpriteSheet mapLayer;
	public static int bonusScore = 0;
	public static int bonusTimer2 = 0;
	public static int levelPixelWidth;
	private static int lastCamera;
	public static boolean lowDetail;
	static byte[] saveData = new byte[512];
	static int flagSlot2;
	public static int bonusTimer;

	// Inserts the actor into the sorted draw list.
	private static void insertActor(Actor lb) {
		// On kind-4 stages the list is ordered by age. A kind-41 actor with state 3 or more skips
		// the scan and goes to the front, and kinds 37 and 61 are placed after such entries. On
		// other stages, actors with an equal group go after the existing ones; for example,
		// inserting group 2 into groups [1,2,2,3] gives index 3.
		int index = 0;
		if (levelKinds[currentStage] == 4) {
			if (lb.kind != 41 || lb.state < 3) {
				for (; index < drawCount && (drawList[index].age < lb.age || (lb.kind == 37 || lb.kind == 61) && drawList[index].kind == 41 && drawList[index].state >= 3); index++)
					;
			}
		} else {
			for (; index < drawCount && (drawList[index]).group <= lb.group; index++)
				;
		}
		// Entries are shifted right by one to open the slot, so drawCount must be below the
		// array's capacity.
		for (int shift = drawCount; shift > index; shift--)
			drawList[shift] = drawList[shift - 1];

		drawList[index] = lb;
		drawCount++;
	}

	/**
	 * The chaser and aiTarget are picked again only when the current chaser is not kind 34 and
	 * player2 is not in state 124 to 126; otherwise the previous choice is kept.
	 */
	private static void updateActors() {
		if ((Actor.chaser == null || Actor.chaser.kind != 34)
				&& (Actor.chaser == null || player2.state != 124 && player2.state != 125 && player2.state != 126)) {
			Actor.chaser = null;
			Actor.aiTarget = null;
			for (int i = 0; i < actorCount; i++) {
				// The bitwise & of two 0/1 values acts as a logical and, so only the first hit
				// kind-38 actor becomes aiTarget, and never on kind-4 stages.
				if (((Actor.aiTarget == null ? 1 : 0) & (levelKinds[currentStage] != 4 ? 1 : 0)) != 0 && actors[i] != null
						&& actors[i].kind == 38 && actors[i].isTargetHit())
					Actor.aiTarget = actors[i];

				if (actors[i] != null && (actors[i].kind == 27 || actors[i].kind == 53) && actors[i].isTargetHit()
						&& actors[i].posY < player2.posY + 100 && actors[i].posY > player2.posY - 20
						&& actors[i].playerFacingMe()) {
					if (Actor.chaser == null) {
						Actor.chaser = actors[i];
					} else {
						// distance2 is recomputed on both candidates before they are compared, so
						// the nearest qualifying kind 27 or 53 actor becomes the chaser.
						// Qualifying means it lies between 20 px above and 100 px below the player
						// and is facing the player.
						Actor.chaser.computeGap();
						actors[i].computeGap();
						if (actors[i].distance2 < Actor.chaser.distance2)
							Actor.chaser = actors[i];
					}
				}
			}

		}
		// The player moves first, followed by the actors attached to it, so that the other actors
		// see the player's new position.
		player2.move();
		if (player2.target2 != null)
			player2.target2.move();

		if (player2.target != null)
			player2.target.move();

		for (int i = 0; i < actorCount; i++) {
			// An actor is updated when flag 0x100 is clear and either its distance is below 2 with
			// flag 0x20 clear, or flag 0x10 is set; kind 15 is always updated. The null check
			// after move allows for the slot being cleared during the move.
			if (actors[i] != null && (actors[i].flags & 0x100) == 0
					&& (actors[i].distance < 2 && (actors[i].flags & 0x20) == 0 || (actors[i].flags & 0x10) != 0)
					|| actors[i] != null && actors[i].kind == 15) {
				actors[i].move();
				if (actors[i] != null && actors[i].target != null)
					actors[i].target.move();

			}
		}

	}

	/**
	 * Applies the same activity filter as updateActors, but only a fixed set of kinds and
	 * kind/state pairs is moved. This is the path used while the camera is following or locked, or
	 * during the intro.
	 */
	private static void updateSpecialActors() {
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] != null && (actors[i].flags & 0x100) == 0
					&& (actors[i].distance < 2 && (actors[i].flags & 0x20) == 0 || (actors[i].flags & 0x10) != 0)) {
				if (actors[i].kind == 30 || actors[i].kind == 47 || actors[i].kind == 50 || actors[i].kind == 55
						|| actors[i].kind == 56 || actors[i].kind == 65 || actors[i].kind == 66
						|| actors[i].kind == 2 && actors[i].target2 != null && actors[i].target2.kind == 65
						|| actors[i].kind == 29 || actors[i].kind == 57 || actors[i].kind == 3
						|| actors[i].kind == 68 && actors[i].state == 5
						|| actors[i].kind == 53 && (actors[i].state == 26 || actors[i].state == 12
								|| actors[i].state == 19 || actors[i].state == 20 || actors[i].state == 21
								|| actors[i].state == 27)) {
					if (actors[i].kind == 65 && lowDetail)
						continue;

					actors[i].move();
				}
				if (actors[i] != null && ((actors[i].kind == 53 || actors[i].kind == 27) && actors[i].health <= 0
						|| actors[i].kind == 75))
					actors[i].move();
			}
		}

		Actor.updatePool();
	}

	/**
	 * With autoplay on, key 2048 cycles Actor.activeIndex through 0..2 while the anchor is hit,
	 * and toggles the cutscene otherwise.
	 */
	private static void runFrame() {
		try {
			if (autoplay && wasPressed(2048)) {
				if (anchorObject != null && anchorObject.isTargetHit()) {
					Actor.activeIndex++;
					if (Actor.activeIndex > 2)
						Actor.activeIndex = 0;
				} else {
					Actor.cutscene = !Actor.cutscene;
				}
			}
			// effectCount is rebuilt from zero each frame. It counts engaged kind 27 or 34 actors
			// that still have health.
			effectCount = 0;
			actorNearPlayer = false;
			for (int i = 0; i < actorCount; i++) {
				Actor lb;
				if ((lb = actors[i]) != null) {
					if (lb.isNearPlayer() && player2.state == 93) {
						actorNearPlayer = true;
						if (lb.animSpeed == 0)
							(lb).animSpeed = -1;
					}
					if ((lb.kind == 27 || lb.kind == 34) && lb.engaged && lb.health > 0)
						effectCount++;
				}
			}
			if (gameMode == 2)
				Actor.updateWaves();

			if (hasActiveSlot())
				updateScripts();

			// Free actor movement runs only while the camera is neither following nor locked and
			// counterA is not 1. In gameMode 1 the stage ends when the elapsed seconds exceed the
			// limit; for stage 0 that happens at 211 s.
			if (!cameraFollowing && cameraLockTicks == 0 && counterA != 1) {
				updateActors();
				Actor.updateProjectile2();
				Actor.idleTicks++;
				if (gameMode == 1 && stats[2] / 1000 > levelCosts[currentStage])
					changeState(12);
			} else {
				updateSpecialActors();
			}
			Actor.updatePool();
			// In low-detail mode, scripts and special actors are run in a loop within this one
			// frame until no slot is active. The flag is then cleared and input is reset.
			if (lowDetail) {
				while (hasActiveSlot() && lowDetail) {
					updateScripts();
					updateSpecialActors();
				}
				lowDetail = false;
				resetInputState();
			}
			updateObstacles();
			updateCamera(actionOne);
			renderScene();
			if (counterA == 1)
				updateIntro();
			if (animLock >= 1) {
				// The player's gap to the level centre is halved each frame while it exceeds 5 px,
				// for example 100, then 50, then 25. At animLock 50 the state changes, and the
				// early return skips the pause check.
				if (Math.abs(player2.posX - levelPixelWidth / 2) > 5)
					player2.posX += (levelPixelWidth / 2 - player2.posX) / 2;
				animLock++;
				if (animLock >= 50) {
					changeState(15);
					return;
				}
			}
			// The pause menu opens only during free play: not while following, not in the intro
			// and not during the centring animation.
			if (wasPressed(131072) && !cameraFollowing && counterA != 1 && animLock < 1) {
				menuCursor = 0;
				changeState(14);
			}
			return;
		} catch (Exception ex) {
			// A failing frame is logged and abandoned, which leaves any updates already made in
			// place.
			Exception ex2 = ex;
			ex.printStackTrace();
		}
	}

	private static void renderScene() {
		Object unused = null;
		Graphics savedGraphics = graphics;
		// Maps scrollX in 0..levelPixelWidth-240 linearly onto a shift of 0..-(lastCamera-240).
		// For example, lastCamera 480, width 960 and scrollX 360 give -240*360/720 = -120.
		cameraShift = -(lastCamera - 240) * scrollX / (levelPixelWidth - 240);
		if (levelKinds[(int) currentStage] == 4)
			cameraShift = -(lastCamera / 24 * 24) / 2 - (scrollX / 3);

		if (levelKinds[currentStage] != 4) {
			graphics.setClip(0, 0, 240, 320);
			if (mapLayer != null)
				mapLayer.drawAnimated(graphics, 0, true, cameraShift, 0, 0, 0, 0);

			drawMap(scrollX, scrollY);
		}
		drawBackdrop();
		// graphics is restored to its value on entry, so any target assigned by the map and
		// backdrop steps does not carry into later draws.
		graphics = savedGraphics;
		drawPlatforms();
		drawParticles(120, 140);
		drawGameFrame();
		if (Actor.attackActive)
			drawMessageBox(0);

		Actor.updatePoolPosition();
		Actor.updateProjectileView();
		// The HUD is hidden while a script runs with the camera following, and also when errorCode
		// is 21 with bonusTimer at 2. In gameMode 1 the remaining time shows "00 : 00" once the
		// limit has passed.
		if ((!hasActiveSlot() || !cameraFollowing) && (errorCode != 21 || bonusTimer != 2)) {
			drawHudBars();
			if (gameMode == 1) {
				String s1 = "00 : 00";
				if (levelCosts[currentStage] - stats[2] / 1000 > 0)
					s1 = formatTime(levelCosts[currentStage] - stats[2] / 1000);

				fontSmall.fontStyle = 0;
				fontSmall.drawTextAt(graphics, s1, 200, 30, 3);
			}
		}
		updateCurtain(-1);
		if (hasActiveSlot() && cameraFollowing)
			drawMessageWithBackground(getString(0, 20), "", false);

		// flashFrames counts down once per drawn frame, and the glow slides off-screen as it
		// falls.
		if (flashFrames > 0) {
			drawEdgeGlow();
			flashFrames--;
		}
	}

	// Draws a fading orange gradient along all four screen edges.
	private static void drawEdgeGlow() {
		if (cachedImage == null) {
			int spare1 = 0, spare2 = 0, spare3 = 0, spare4 = 0, spare5 = 0, spare6 = 0, spare7 = 0, spare8 = 0, spare9 = 0,
					spare10 = 0, spare11 = 0, spare12 = 0, spare13 = 0, spare14 = 0;
			// A 20x320 ARGB strip is built once. Alpha falls linearly with the column (255 at
			// column 0, 128 at column 10), red stays 197, and green and blue are 0. Row 0 is
			// computed and then copied into every other row.
			int[] pixels = new int[6400];
			for (int row = 0; row < 320; row++) {
				if (row == 0) {
					for (int col = 0; col < 20; col++)
						pixels[col + row * 20] = (255 - 255 * col / 20 & 0xff) << 24
								| (197 - 0 * col / 20 & 0xff) << 16 | (0 - 0 * col / 20 & 0xff) << 8
								| 0 - 0 * col / 20 & 0xff;
				} else {
					System.arraycopy(pixels, 0, pixels, row * 20, 20);
				}
			}
			cachedImage = Image.createRGBImage(pixels, 20, 320, true);
		}
		// The MIDP transforms place the strip on each edge: none for the left, mirror for the
		// right, and rotate 90 or mirror-rotate 90 for the top and bottom, where a 20x240 region
		// becomes 240x20. At flashFrames 20 each strip is fully on-screen, and at 0 it sits just
		// outside the screen.
		graphics.drawRegion(cachedImage, 0, 0, 20, 320, 0, flashFrames - 20, 0, 0);
		graphics.drawRegion(cachedImage, 0, 0, 20, 320, 2, 240 - flashFrames, 0, 0);
		graphics.drawRegion(cachedImage, 0, 0, 20, 240, 5, 0, flashFrames - 20, 0);
		graphics.drawRegion(cachedImage, 0, 0, 20, 240, 7, 0, 320 - flashFrames, 0);
	}

	static final void drawBackdrop() {
		if (levelKinds[currentStage] == 4) {
			SpriteSheet sprite = sprites2[28];
			sprites2[28].scaleY = 100;
			sprite.scaleX = 100;
			// hudTop and hudBottom are reused here as horizontal offsets. They scale the player's
			// offset from centre to at most 18 and 12 px, so the two layers drift at different
			// rates.
			hudTop = -18 * (player2.posX - levelPixelWidth / 2) / (levelPixelWidth / 2);
			hudBottom = -12 * (player2.posX - levelPixelWidth / 2) / (levelPixelWidth / 2);
			graphics.setColor(6517877);
			// Fills the lower band from y 157 to the bottom edge, since 157 + 163 = 320.
			graphics.fillRect(0, 157, 240, 163);
			sprites2[28].drawAllParts(graphics, 1, hudTop, 157, 0, 0, 0);
			sprites2[28].drawAllParts(graphics, 2, hudBottom, 157, 0, 0, 0);
		}
	}

	static final void drawPlatforms() {
		if (levelKinds[currentStage] == 4) {
			if (sprites == null) {
				sprites = new Actor[2];
				int index = 0;
				while (index < sprites.length) {
					sprites[index] = new Actor();
					sprites[index].sprite = getCatalog(28);
					sprites[index].kind = 43;
					sprites[index].setState(0);
					// The term "- index * -520 / 2" adds 260 per index, so the second platform
					// starts 260 age units after the first, each with a jitter of -6..0.
					sprites[index].age = (cameraBias >> 8) - 520 + randomRange(-6, 0) - index * -520 / 2;
					sprites[index].posX = randomRange(0, levelPixelWidth);
					sprites[index].posY = 260;
					index++;
				}
			}
			graphics.setClip(0, 157, 240, 163);
			int index = 0;
			while (index < sprites.length) {
				// A platform whose age passes (cameraBias >> 8) - 96 is recycled 520 units back
				// with fresh jitter and a new x position.
				if (sprites[index].age > (cameraBias >> 8) - 96) {
					sprites[index].age = (cameraBias >> 8) - 520 + randomRange(-6, 0);
					sprites[index].posX = randomRange(0, levelPixelWidth / 2);
					sprites[index].posY = 260;
				}
				sprites[index].draw(scrollX, scrollY);
				// Copies are drawn 240 px apart on both sides, 300 / alpha times each, which
				// requires alpha to be nonzero; alpha 100 gives three copies per side. The saved
				// posX is restored afterwards.
				if (sprites[index].alpha < 300) {
					int baseY = sprites[index].posX;
					for (int step = 1; step < 300 / sprites[index].alpha + 1; step++) {
						sprites[index].posX = baseY + 240 * step;
						sprites[index].draw(scrollX, scrollY);
						sprites[index].posX = baseY - 240 * step;
						sprites[index].draw(scrollX, scrollY);
					}
					sprites[index].posX = baseY;
				}
				index++;
			}
		}
	}

	public static final void updateObstacles() {
		if (levelKinds[currentStage] == 4) {
			if (bullets == null) {
				bullets = new Actor[20];
				// The 20 obstacles are built once, with ages stepping back from player2.age by
				// 24..72 each. Each starts off-screen on the left (-144..0) or the right
				// (288..432) and is registered through addActor.
				int startX = player2.age;
				int index = 0;
				while (index < bullets.length) {
					startX -= randomRange(24, 72);
					bullets[index] = new Actor();
					bullets[index].slotIndex = -1;
					(bullets[index]).distance = 0;
					bullets[index].kind = 41;
					bullets[index].sprite = getCatalog(26);
					bullets[index].setState(randomRange(6, 8));
					bullets[index].group = 0;
					if (randomRange(0, 2) == 0)
						(bullets[index]).posX = randomRange(-144, 0);
					else
						bullets[index].posX = randomRange(288, 432);
					bullets[index].posY = 260;
					bullets[index].age = startX;
					addActor(bullets[index]);
					index++;
				}
			}
			int index = 0;
			while (index < bullets.length) {
				// At most one obstacle is recycled per call because of the return. It is placed
				// 24..72 units behind its predecessor, and index 0 wraps to the last entry.
				if (bullets[index].age > (cameraBias >> 8) - 96) {
					int prev;
					if ((prev = index - 1) < 0)
						prev = bullets.length - 1;

					bullets[index].setState(randomRange(6, 8));
					if (randomRange(0, 2) == 0)
						(bullets[index]).posX = randomRange(-144, 0);
					else
						(bullets[index]).posX = randomRange(288, 432);

					bullets[index].age = bullets[prev].age - randomRange(24, 72);
					return;
				}
				index++;
			}
		}
	}

	public static final void incrementStat(int index) {
		stats[index]++;
	}

	public static final void resetStats() {
		for (int index = 0; index < 5; index++)
			stats[index] = 0;
	}

	private static void drawResults() {
		// Scoring and saving run only when animFrame2 is 1, so the save is written once per
		// results screen.
		if (animFrame2 == 1) {
			resetGame();
			// For example, coinCount 0 with 10 kills, 5 collected and 200 s gives 200 + 15*50 +
			// 200 = 1150. A time of 600 s or more earns no time bonus.
			int maxScore = baseScores[coinCount] + stats[0] * rankThresholdsB[coinCount]
					+ stats[3] * rankThresholdsB[coinCount];
			int seconds = stats[2] / 1000;
			int timeBonus = 0;
			if (seconds < 180)
				timeBonus = bonusTierA[coinCount];
			else if (seconds < 300)
				timeBonus = bonusTierB[coinCount];
			else if (seconds < 600)
				timeBonus = bonusTierC[coinCount];

			int total = maxScore + timeBonus;
			if (gameMode == 2) {
				// In gameMode 2 the largest time and kill count are kept as shorts at offsets 213
				// and 215.
				short bestTime = readShortAt(saveData, 213);
				short bestKills = readShortAt(saveData, 215);
				int time = stats[2] / 1000;
				int kills = stats[0];
				if (time > bestTime)
					writeShort(saveData, 213, (short) time);

				if (kills > bestKills)
					writeShort(saveData, 215, (short) kills);
			} else if (gameMode == 1) {
				// In gameMode 1, each stage keeps its best total at 96 + 2*stage and its best time
				// at 123 + 2*stage. The time is capped at the limit, and 0 means no time has been
				// stored yet.
				if (total > readShortAt(saveData, 96 + currentStage * 2))
					writeShort(saveData, 96 + currentStage * 2, (short) total);

				int seconds2;
				if ((seconds2 = stats[2] / 1000) > levelCosts[currentStage])
					seconds2 = levelCosts[currentStage];

				short bestTime;
				if ((bestTime = readShortAt(saveData, 123 + currentStage * 2)) == 0
						|| seconds2 < bestTime)
					writeShort(saveData, 123 + currentStage * 2, (short) seconds2);
			} else {
				// Each coinCount owns nine shorts; for example, coinCount 1 at stage 2 uses offset
				// 42 + 18 + 4 = 64.
				if (total > readShortAt(saveData, 42 + coinCount * 9 * 2 + currentStage * 2))
					writeShort(saveData, 42 + coinCount * 9 * 2 + currentStage * 2, (short) total);

				writeShort(saveData, 141 + currentStage * 2, (short) Actor.actionCount);
				int collected;
				if ((collected = stats[3]) > readShortAt(saveData, 159 + coinCount * 9 * 2 + currentStage * 2))
					writeShort(saveData, 159 + coinCount * 9 * 2 + currentStage * 2, (short) collected);

				// This needs Actor.actionCount to be nonzero; 8 collected out of 10 gives 80 and
				// sets the stage flag.
				if (collected * 100 / Actor.actionCount >= 80)
					writeByte(saveData, 114 + currentStage, 1);

				writeByte(saveData, 12 + coinCount, (int) (byte) bonusScore);
				writeByte(saveData, 15 + coinCount * 9 + currentStage, (int) (byte) bonusTimer2);
				// The stage is advanced before the progress bytes are written, so offset 9 +
				// coinCount holds the next stage and offset 6 + coinCount keeps the highest stage
				// reached.
				currentStage++;
				writeByte(saveData, 3, coinCount);
				writeByte(saveData, 9 + coinCount, currentStage);
				if (readByteAt(saveData, 6 + coinCount) < currentStage)
					writeByte(saveData, 6 + coinCount, currentStage);

				if (currentStage >= 9)
					if (coinCount == 0)
						writeByte(saveData, 4, 1);
					else if (coinCount == 1)
						writeByte(saveData, 5, 1);

				syncSaveData(true);
			}
		}
		if (backgroundImage == null)
			loadBackground(0);

		graphics.drawImage(backgroundImage, 0, 0, 0);
		fillSolidRect(graphics, 0, 0, 240, 320, -1342177280);
		arrowSprite.drawPart(graphics, 17, 0, 0, 0, 0, 0, 0);
		if (gameMode == 2) {
			fontSmall.fontStyle = 0;
			int total = 0;
			int kills = stats[0];
			// The gameMode 2 tally scores kills*50 plus seconds*10, so 12 kills and 95 s show
			// 1550, with the time printed as 1:35.
			if (animFrame2 > 0) {
				fontSmall.drawTextAt(graphics, getString(0, 70), 15, 120, 6);
				fontSmall.drawTextAt(graphics, "" + kills, 225, 120, 10);
				total += kills * (rankThresholdsB[0]);
			}
			if (animFrame2 > 10) {
				fontSmall.drawTextAt(graphics, getString(0, 73), 15, 140, 6);
				int seconds;
				int timeBonus = (seconds = stats[2] / 1000) * 10;
				String s1 = seconds / 60 + ":";
				// A zero is padded in for seconds below 10, so 65 s prints as 1:05.
				int rest;
				if ((rest = seconds % 60) < 10)
					s1 = s1 + "0";

				fontSmall.drawTextAt(graphics, s1 + rest, 226, 140, 10);
				total += timeBonus;
			}
			fontSmall.drawTextAt(graphics, getString(0, 75), 15, 200, 6);
			fontSmall.drawTextAt(graphics, "" + formatScore((long) total), 225, 200, 10);
		} else {
			fontSmall.fontStyle = 0;
			int row = 0;
			// The four labels appear at 10-frame intervals, and each value appears with its label;
			// the item count is shown but adds nothing to the total.
			while (row < 4) {
				if (animFrame2 > 10 * row)
					fontSmall.drawTextAt(graphics, getString(0, 70 + row), 15, 100 + 20 * row, 6);
				row++;
			}
			int total = baseScores[coinCount];
			int kills = stats[0];
			if (animFrame2 > 0) {
				fontSmall.drawTextAt(graphics, "" + kills, 225, 100, 10);
				total += kills * rankThresholdsB[coinCount];
			}
			if (animFrame2 > 10) {
				int items = stats[1];
				fontSmall.drawTextAt(graphics, "" + items, 225, 120, 10);
			}
			if (animFrame2 > 20) {
				int collected = stats[3];
				fontSmall.drawTextAt(graphics, "" + collected + "/" + Actor.actionCount, 225,
						140, 10);
				total += collected * rankThresholdsB[coinCount];
			}
			if (animFrame2 > 30) {
				int seconds = stats[2] / 1000;
				int timeBonus = 0;
				if (seconds < 180)
					timeBonus = bonusTierA[coinCount];
				else if (seconds < 300)
					timeBonus = bonusTierB[coinCount];
				else if (seconds < 600)
					timeBonus = bonusTierC[coinCount];

				String s1 = seconds / 60 + ":";
				int rest;
				if ((rest = seconds % 60) < 10)
					s1 = s1 + "0";

				fontSmall.drawTextAt(graphics, s1 + rest, 226, 160, 10);
				total += timeBonus;
			}
			fontSmall.drawTextAt(graphics, getString(0, 75), 15, 220, 6);
			fontSmall.drawTextAt(graphics, "" + formatScore((long) total), 225, 220, 10);
		}
		// The second prompt line is dropped when no next stage follows.
		if (gameMode == 1 || gameMode == 2 || gameMode == 0 && currentStage >= 9)
			drawMessage(getString(0, 76), "");
		else
			drawMessage(getString(0, 76), getString(0, 17));
		if (gameMode == 1 || gameMode == 2) {
			if (wasPressed(131072)) {
				changeState(2);
				return;
			}
		} else if (wasPressed(327712)) {
			if (currentStage < 9)
				changeState(9);
		} else if (wasPressed(131072)) {
			menuCursor = 0;
			changeState(2);
		}
	}

	/**
	 * Draws a 2 px bar across the bottom of the screen, which requires max to be nonzero; 30 of
	 * 120 fills 60 px and shows 25%.
	 */
	static final void drawProgressBar(int value, int max) {
		graphics.setClip(0, 280, 240, 40);
		graphics.setColor(4737096);
		graphics.fillRect(0, 280, 240, 2);
		if (value > 0) {
			graphics.setColor(16711680);
			graphics.fillRect(0, 280, value * 240 / max, 2);
		}
		fontSmall.drawTextAt(graphics, "" + (value * 100 / max) + "%", 120, 290, 17);
	}

}
