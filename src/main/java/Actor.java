/*
 * Actor is every figure of a stage: the hero (Game.hero), the second character (Game.altActor), enemies,
 * pickups, zones, the depth-stage rider and its obstacles, and the bare sprite holders the HUD uses.
 * A level actor is built from one level record (kind, x, y, group, value, mode2, zone width, zone
 * height; x is the horizontal centre and y the feet). Its state is also its animation number in its
 * SpriteSheet. move() runs the per-frame logic, updateAndDraw() animates and draws it. The statics
 * hold what the game reads between frames: the controlled character, the checkpoint record, the
 * aiming trail, the thrown projectile, the decoration pool and the survival waves.
 */
import javax.microedition.lcdui.Graphics;

final class Actor {

    // kinds the game logic reacts to (level record value 0)
    static final int HERO = 0, COLLECTIBLE = 1, ITEM = 4, UPGRADE = 5, CHECKPOINT = 7, EXIT = 8, TRIGGER = 9,
            HINT = 10, ARENA = 11, ANCHOR = 12, PARTNER = 13, ENEMY = 27, BOSS = 34, RIDER = 37, OBSTACLE = 41,
            PLATFORM = 43, ENEMY2 = 53, SPAWNER = 57;

    // animations of the walking figures
    static final int IDLE = 0, WALK = 1, JUMP = 2, FALL = 3, ATTACK = 4, HURT = 5, DIE = 6, AIM = 46, SHOT = 53;

    static final int SOLID = 20; // collision byte of a solid tile
    static final int HALF_W = 9; // half the width of a walker's body
    static final int HEIGHT = 36; // height of a walker's body
    static final int WALK_SPEED = 5;
    static final int JUMP_SPEED = 16;
    static final int RIDER_DEPTH = 104; // how far ahead of the view the rider rides
    static final int STAGE_DEPTH = 3000; // depth of a depth stage: 375 frames at 8 a frame, 25 s

    // the sheet of "/3" for each kind; -1 draws nothing
    static int[] spriteIndexByKind = {
            0, 1, -1, -1, 4, 5, -1, 7, 8, -1, // 0-9
            -1, -1, 16, 13, -1, -1, -1, -1, -1, -1, // 10-19
            -1, -1, -1, -1, -1, -1, -1, 27, -1, -1, // 20-29
            -1, -1, -1, -1, 34, -1, -1, 22, -1, -1, // 30-39
            -1, 26, -1, 28, -1, -1, -1, -1, -1, -1, // 40-49
            -1, -1, -1, 23, -1, -1, -1, 19, -1, -1, // 50-59
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, // 60-69
            26 // 70: the tag record that makes stages 2 and 5 load the obstacle sheet
    };

    // maximum health of the figures whose bars Game draws, by difficulty (Game.difficulty) or stage type
    static int[] bossHealth = {200, 260, 320};
    static int[] bossVariantHealth = {200, 260, 320};
    static int[] jumpFrames = {100, 100};
    static int[] damageTable = {100, 150, 200};

    static Graphics graphics; // set by Game at the start of every paint
    // checkpoint: 0 set flag, 2/4 hero x/y, 6 heading, 8 facing left, 10 kills, 12 collected,
    // 14 seconds, 16 upgradeCount, 17 stageUpgrades (little-endian shorts)
    static byte[] saveData = new byte[18];

    static boolean altControlled; // the keys drive the second character
    static Actor chaser, aiTarget, foundAnchor, linkedActor, lastSpawned, focusActor, heldItem;
    static Actor[] bossParts;
    static Object actorList;
    static boolean boundsEnabled; // depth stages keep the rider inside minPosX..maxPosX, minPosY..maxPosY
    static int minPosX, maxPosX, minPosY, maxPosY;
    static boolean cameraCentred, enemiesPassive, hintShown, bossMode, inputLocked, tweenActive, dashing, comboActive,
            invincible;
    static boolean enabled = true; // frames 0-6 of sheet 35 are drawn while set
    static int collectibleCount; // collectibles in the stage
    static int activeIndex, playTicks, fadeHoldTicks, meterValue, sceneTimer, frameCounter, targetIndex = -1;
    static int tweenFromX, tweenFromY, tweenToX, tweenToY, comboCount, comboTimer, comboScore;
    // aiming trail: hand (aimX, aimY), end point (aimEndX, aimEndY), angle in degrees, dot frame
    static int aimX, aimY, aimEndX, aimEndY, aimAngle = 45, trailFrame;

    private static Actor shot; // the second character's projectile
    private static Actor anchor; // the depth stage's anchor
    private static Actor[] pool; // decorations from tag-77 records
    private static int poolCount;
    private static boolean aimHeld; // fire is held to aim
    private static int slotCount; // save slots of the stage
    private static int wave; // survival wave number

    int posX, posY, startX, startY;
    int velX, velY, stepX, stepY; // stepX is a push (knock-back) that fades out
    int fixedX; // posX after the last move
    boolean facingLeft, grounded;
    int state, frame;
    int kind;
    int health, recentDamage, energyMax;
    int flags, distance, heroGap, depth, depthScale = 100, animSpeed;
    Actor attached, target, target2, hostActor;
    int[] bounds = new int[4], hitBounds = new int[4], targetBounds;
    int cameraMode, rows, mode, mode2, phase, saveSlot = -98, group, linkId, heading;
    boolean engaged, scriptControlled, isUnit;
    SpriteSheet sprite;
    int scale = 100, scaleX = 100, scaleY = 100;

    private int tick; // ticks shown of the current step
    private boolean finished; // the animation has reached its end
    private int drawnFrame = -1; // Game.frameCount of the last updateAndDraw
    private int timer; // attack, death or zone timer
    private int hurtTimer; // frames left of being hurt
    private int wait; // an enemy's pause between attacks
    private int lift; // the rider's height above the ground
    private int value; // record value 4
    private int zoneW, zoneH;
    private boolean blocked; // a wall stopped the last horizontal move

    // a bare sprite holder: the caller sets sprite, position and state
    Actor() {
    }

    // a level actor from one record; the array is reused by the loader, so values are copied
    Actor(short[] r) {
        mode2 = r[5];
        init(r[0], r[1], r[2]);
        group = r[3];
        value = r[4];
        zoneW = r[6];
        zoneH = r[7];
        if (value > 0 && isFoe())
            health = value;
        if (kind == COLLECTIBLE)
            collectibleCount++;
        if (kind != HERO)
            slotCount++;
        // an upgrade piece already taken in this stage stays hidden
        if (kind == UPGRADE && value >= 0 && value < 8 && (Game.stageUpgrades & (1 << value)) != 0)
            phase = 1;
        if (kind == ANCHOR)
            anchor = this;
        updateBoxes();
    }

    private void init(int k, int x, int y) {
        kind = k;
        posX = startX = fixedX = x;
        posY = startY = y;
        int s = k >= 0 && k < spriteIndexByKind.length ? spriteIndexByKind[k] : -1;
        if (s >= 0)
            sprite = Game.spriteSheets[s];
        energyMax = k == PARTNER ? 150 : 127;
        if (k == ENEMY)
            health = 40;
        else if (k == ENEMY2)
            health = 60;
        else if (k == BOSS)
            health = (mode2 == 1 ? bossVariantHealth : bossHealth)[Game.difficulty];
        else
            health = energyMax; // heroes are cut down to their maximum on their first move
    }

    // a new actor of a kind at a world point
    private static Actor make(int k, int x, int y) {
        Actor a = new Actor();
        a.init(k, x, y);
        a.updateBoxes();
        return a;
    }

    // ---------------------------------------------------------------- animation and drawing

    // shows anim s from its start; the same state again keeps playing unless it has finished
    void setState(int s) {
        if (s != state || finished) {
            state = s;
            frame = 0;
            tick = 0;
            finished = false;
        }
    }

    // one tick of the animation, moving by (dx, dy)
    void animate(int dx, int dy) {
        posX += dx;
        posY += dy;
        if (sprite == null)
            return;
        int n = sprite.getAnimFrameCount(state);
        if (frame >= n)
            frame = 0;
        if (++tick >= sprite.getFrameDuration(state, frame)) {
            tick = 0;
            if (++frame >= n) {
                frame = 0;
                finished = true;
            }
        }
    }

    boolean isFinished() {
        return finished;
    }

    // draws at the screen position posX, posY
    void draw() {
        draw(0, 0);
    }

    // draws as seen from a view whose top-left corner is camX, camY
    void draw(int camX, int camY) {
        if (sprite == null)
            return;
        int x = screenX(camX);
        int y = screenY(camY);
        if (frame >= sprite.getAnimFrameCount(state))
            frame = 0;
        sprite.drawAnimPart(graphics, state, frame, x, y, facingLeft ? 1 : 0, 0, 0);
    }

    // animates once a frame, refreshes the boxes and draws in the world view
    void updateAndDraw() {
        if (drawnFrame != Game.frameCount) {
            drawnFrame = Game.frameCount;
            animate(0, 0);
        }
        updateBoxes();
        draw(Game.scrollX, Game.scrollY);
    }

    // depth obstacles and platforms shrink toward the horizon with the distance ahead of the view;
    // depthScale is the drawn scale in percent, 100 at the rider's depth
    private boolean inDepth() {
        return kind == OBSTACLE || kind == PLATFORM;
    }

    private int screenX(int camX) {
        if (!inDepth())
            return posX - camX;
        int r = (Game.viewDepth >> 8) - depth;
        depthScale = RIDER_DEPTH * 100 / (r < 16 ? 16 : r);
        return 120 + (posX - camX - 120) * depthScale / 100;
    }

    // call after screenX, which sets depthScale
    private int screenY(int camY) {
        if (!inDepth())
            return posY - camY - lift;
        return 157 + (posY - camY - 157) * depthScale / 100;
    }

    // bounds: the drawn rectangle in the world (a zone's own rectangle); hitBounds: the body
    void updateBoxes() {
        if (bounds == null)
            return;
        if (sprite == null) {
            bounds[0] = posX - zoneW / 2;
            bounds[1] = posY - zoneH;
            bounds[2] = posX + zoneW / 2;
            bounds[3] = posY;
        } else {
            int x = screenX(Game.scrollX) + Game.scrollX;
            int y = screenY(Game.scrollY) + Game.scrollY;
            if (frame >= sprite.getAnimFrameCount(state))
                frame = 0;
            sprite.fillAnimRect(bounds, state, frame, -1, facingLeft ? 1 : 0, 0, 0);
            bounds[0] += x;
            bounds[1] += y;
            bounds[2] += x;
            bounds[3] += y;
        }
        System.arraycopy(bounds, 0, hitBounds, 0, 4);
    }

    // the actor leaves the table: its arrays go
    void releaseArrays() {
        bounds = null;
        hitBounds = null;
        targetBounds = null;
        if (chaser == this)
            chaser = null;
    }

    // ---------------------------------------------------------------- activity and visibility

    // visible: shown and overlapping the view
    boolean isVisible() {
        if (bounds == null || sprite == null || (flags & 0x80) != 0 || kind == ANCHOR
                || (kind == UPGRADE && phase != 0))
            return false;
        int[] v = Game.cameraBounds;
        return bounds[0] < v[2] && bounds[2] > v[0] && bounds[1] < v[3] && bounds[3] > v[1];
    }

    // called on every actor every frame: refreshes distance (0 or 1 = active, 2 = too far to move)
    // and tells whether the hero is within 48 px
    boolean isNearPlayer() {
        int[] v = Game.cameraBounds;
        int dx = Math.abs(posX - v[0] - 120);
        int dy = Math.abs(posY - v[1] - 160);
        if (engaged || kind == ANCHOR || kind == PARTNER || kind == OBSTACLE || (dx < 240 && dy < 320))
            distance = 0;
        else
            distance = dx < 480 && dy < 480 ? 1 : 2;
        Actor p = Game.hero;
        return p != null && Math.abs(p.posX - posX) < 48 && Math.abs(p.posY - posY) < 48;
    }

    // the hero looks toward this actor
    boolean playerFacingMe() {
        return Game.hero.facingLeft == (posX < Game.hero.posX);
    }

    // heroGap: the gap to the hero
    void computeGap() {
        heroGap = Game.approxDistance(posX - Game.hero.posX, posY - Game.hero.posY);
    }

    // re-reads grounded: is there solid ground under the feet
    void updateGroundFlag() {
        grounded = solidAt(posX - HALF_W, posY) || solidAt(posX + HALF_W, posY);
    }

    private boolean isFoe() {
        return kind == ENEMY || kind == ENEMY2 || kind == BOSS;
    }

    // the character the keys drive
    private static Actor controlled() {
        return altControlled && Game.altActor != null ? Game.altActor : Game.hero;
    }

    // this actor's box overlaps the other's body
    private boolean touches(Actor a) {
        int[] b = a.hitBounds;
        return b != null && bounds != null && b[0] < bounds[2] && b[2] > bounds[0] && b[1] < bounds[3]
                && b[3] > bounds[1];
    }

    // ---------------------------------------------------------------- map collision

    private static int cell(int p) {
        return p >= 0 ? p / 24 : (p + 1) / 24 - 1;
    }

    // the map cell under a world pixel is solid (outside the map counts as solid)
    private static boolean solidAt(int x, int y) {
        return Game.getTile(cell(x), cell(y)) == SOLID;
    }

    // moves by velX (plus the push stepX) and velY with gravity; walls, floors and ceilings stop it
    private void physics() {
        int dx = velX + stepX;
        if (stepX != 0)
            stepX += stepX > 0 ? -1 : 1;
        blocked = false;
        if (dx != 0) {
            int edge = posX + dx + (dx > 0 ? HALF_W : -HALF_W);
            if (solidAt(edge, posY - 1) || solidAt(edge, posY - HEIGHT / 2) || solidAt(edge, posY - HEIGHT)) {
                posX = dx > 0 ? cell(edge) * 24 - HALF_W - 1 : cell(edge) * 24 + 24 + HALF_W;
                velX = 0;
                stepX = 0;
                blocked = true;
            } else {
                posX += dx;
            }
        }
        if (velY < 16)
            velY += 2;
        int y = posY + velY;
        grounded = false;
        if (velY >= 0) {
            if (solidAt(posX - HALF_W, y) || solidAt(posX + HALF_W, y)) {
                y = cell(y) * 24;
                velY = 0;
                grounded = true;
            }
        } else if (solidAt(posX - HALF_W, y - HEIGHT) || solidAt(posX + HALF_W, y - HEIGHT)) {
            y = cell(y - HEIGHT) * 24 + 24 + HEIGHT;
            velY = 0;
        }
        posY = y;
        fixedX = posX;
    }

    // picks the animation that shows what a walker is doing
    private void pose() {
        if (health <= 0)
            setState(DIE);
        else if (hurtTimer > (isFoe() ? 0 : 12))
            setState(HURT);
        else if (timer > 0)
            setState(ATTACK);
        else if (!grounded)
            setState(velY < 0 ? JUMP : FALL);
        else
            setState(velX != 0 ? WALK : IDLE);
    }

    // ---------------------------------------------------------------- per-frame logic

    // one frame of motion: physics, the matching animation and the boxes
    private void step() {
        physics();
        pose();
        updateBoxes();
    }

    void move() {
        // an actor a script addressed this frame is left to the script
        if (scriptControlled) {
            scriptControlled = false;
            return;
        }
        if (this == Game.hero) {
            if (kind == RIDER)
                ride();
            else
                hero();
            return;
        }
        if (this == Game.altActor) {
            hero();
            return;
        }
        switch (kind) {
            case ENEMY:
            case ENEMY2:
            case BOSS:
                enemy();
                break;
            case COLLECTIBLE:
            case ITEM:
            case UPGRADE:
                pickup();
                break;
            case CHECKPOINT:
                if (phase == 0 && touches(controlled())) {
                    phase = 1;
                    setState(1);
                    saveCheckpoint();
                }
                break;
            case EXIT:
                if (phase == 0 && touches(controlled())) {
                    phase = 1;
                    Game.changeState(15);
                }
                break;
            case TRIGGER:
                if (phase == 0 && touches(controlled())) {
                    phase = 1;
                    int id = Game.findScript(value);
                    if (id >= 0) {
                        Game.inCutscene = true;
                        Game.startScript(id);
                    }
                }
                break;
            case HINT:
                // the hint box shows while the controlled character stands in the zone
                if (touches(controlled())) {
                    hintShown = true;
                    timer = 1;
                } else if (timer != 0) {
                    hintShown = false;
                    timer = 0;
                }
                break;
            case ARENA:
                arena();
                break;
            case ANCHOR:
                runStage();
                break;
            case OBSTACLE:
                obstacle();
                break;
        }
    }

    // a playable character's health stays within its maximum (the hero's is Game.barMax), and its
    // trailing band and hurt guard run down
    private void tickHealth() {
        if (this == Game.hero)
            energyMax = Game.barMax;
        if (health > energyMax)
            health = energyMax;
        if (recentDamage > 0)
            recentDamage--;
        if (hurtTimer > 0)
            hurtTimer--;
    }

    // the hero or the second character: the keys drive one of them, the other follows
    private void hero() {
        tickHealth();
        if (health <= 0) {
            velX = 0;
            step();
            if (--timer == 0)
                Game.changeState(Game.gameMode == 2 ? 15 : 13);
            return;
        }
        if (this == controlled()) {
            if (control())
                return;
        } else {
            follow();
        }
        if (timer > 0 && --timer == 4)
            strike();
        step();
    }

    // the keys: arrows walk and turn, up jumps, fire attacks (the second character aims and
    // throws), # hands the keys to the other character; true while aiming
    private boolean control() {
        if (Game.wasPressed(1024) && Game.switchTicks == 0 && Game.altActor != null && Game.altActor.health > 0
                && !aimHeld) {
            altControlled = !altControlled;
            Game.switchTicks = 27;
            velX = 0;
            return false;
        }
        if (kind == PARTNER && (aimHeld || (grounded && Game.wasPressed(65568)))) {
            aim();
            return true;
        }
        velX = 0;
        if (timer == 0) {
            if (Game.isHeld(4112)) {
                velX = -WALK_SPEED;
                facingLeft = true;
            } else if (Game.isHeld(8256)) {
                velX = WALK_SPEED;
                facingLeft = false;
            }
        }
        if (grounded && Game.wasPressed(16388))
            velY = -JUMP_SPEED;
        if (kind == HERO && timer == 0 && Game.wasPressed(65568))
            timer = 8;
        return false;
    }

    // the attack's blow lands on every enemy within 40 px in front
    private void strike() {
        int x0 = facingLeft ? posX - 40 : posX;
        for (int i = 0; i < Game.actorCount; i++) {
            Actor a = Game.actors[i];
            if (a != null && a.isFoe() && a.health > 0 && a.hitBounds != null && a.hitBounds[0] < x0 + 40
                    && a.hitBounds[2] > x0 && a.hitBounds[1] < posY && a.hitBounds[3] > posY - HEIGHT)
                a.hurt(20, posX);
        }
    }

    // holding fire aims: up/down set the angle (10..80 degrees), left/right turn; letting go throws
    private void aim() {
        if (!aimHeld) {
            aimHeld = true;
            aimAngle = 45;
        }
        velX = 0;
        if (Game.isHeld(16388) && aimAngle < 80)
            aimAngle += 5;
        else if (Game.isHeld(33024) && aimAngle > 10)
            aimAngle -= 5;
        if (Game.isHeld(4112))
            facingLeft = true;
        else if (Game.isHeld(8256))
            facingLeft = false;
        int dir = facingLeft ? -1 : 1;
        // Game.sin is cosine-phased: sin(a) is 256*cos(a) and cos(a) is 256*sin(a)
        aimX = posX + dir * 10;
        aimY = posY - 30;
        aimEndX = aimX + dir * (96 * Game.sin(aimAngle) >> 8);
        aimEndY = aimY - (96 * Game.cos(aimAngle) >> 8);
        physics();
        setState(AIM + (aimAngle - 10) / 15);
        updateBoxes();
        if (!Game.isHeld(65568)) {
            aimHeld = false;
            if (shot == null) {
                shot = make(HERO, aimX, aimY);
                shot.sprite = Game.spriteSheets[36];
                shot.setState(SHOT);
                shot.velX = dir * (12 * Game.sin(aimAngle) >> 8);
                shot.velY = -(12 * Game.cos(aimAngle) >> 8);
            }
        }
    }

    // the follower walks behind the character the keys drive, jumps at walls and catches up when
    // left far behind
    private void follow() {
        Actor lead = this == Game.hero ? Game.altActor : Game.hero;
        if (Math.abs(lead.posX - posX) > 360 || Math.abs(lead.posY - posY) > 240) {
            posX = lead.posX;
            posY = lead.posY;
            velY = 0;
        }
        int dx = lead.posX + (lead.facingLeft ? 32 : -32) - posX;
        velX = dx > 12 ? WALK_SPEED : dx < -12 ? -WALK_SPEED : 0;
        if (velX != 0)
            facingLeft = velX < 0;
        if (blocked && grounded)
            velY = -JUMP_SPEED;
    }

    // damage from a blow struck at fromX: a push away, a short guard, and death at zero
    private void hurt(int damage, int fromX) {
        if (hurtTimer > 0 || health <= 0)
            return;
        health -= damage;
        stepX = posX < fromX ? -6 : 6;
        engaged = true;
        if (isFoe()) {
            hurtTimer = 8;
        } else {
            hurtTimer = 20;
            recentDamage += damage;
            Game.setShake(3, false);
        }
        if (health <= 0) {
            health = 0;
            timer = 20;
            if (isFoe()) {
                timer = 10;
                Game.incrementStat(0);
                if (kind == BOSS)
                    Game.bossFight = 0;
            } else {
                // the screen fades to black while the character falls
                Game.startFade(10, 0, 0);
            }
        }
    }

    // an enemy waits until a hero comes near, then faces it, closes in and strikes
    private void enemy() {
        if (hurtTimer > 0)
            hurtTimer--;
        if (wait > 0)
            wait--;
        if (health <= 0) {
            velX = 0;
            step();
            if (--timer <= 0)
                Game.removeActor(this);
            return;
        }
        // the nearer of the two heroes
        Actor nearest = Game.hero;
        Actor alt = Game.altActor;
        if (alt != null && alt.health > 0
                && Math.abs(alt.posX - posX) + Math.abs(alt.posY - posY) < Math.abs(nearest.posX - posX)
                        + Math.abs(nearest.posY - posY))
            nearest = alt;
        int dx = nearest.posX - posX;
        int dy = nearest.posY - posY;
        if (!engaged && Math.abs(dx) < 160 && Math.abs(dy) < 72)
            engaged = true;
        velX = 0;
        if (engaged && hurtTimer == 0 && !enemiesPassive && nearest.health > 0) {
            if (kind == BOSS) {
                chaser = this;
                Game.bossFight = 1;
                computeGap();
            }
            if (timer > 0) {
                // the blow lands halfway through the attack
                int x0 = facingLeft ? posX - 36 : posX;
                if (--timer == 5 && nearest.hitBounds != null && nearest.hitBounds[0] < x0 + 36 && nearest.hitBounds[2] > x0
                        && Math.abs(dy) < 40)
                    nearest.hurt(kind == BOSS ? 15 + 5 * Game.difficulty : 8 + 4 * Game.difficulty, posX);
            } else {
                facingLeft = dx < 0;
                if (Math.abs(dx) > 28)
                    velX = dx < 0 ? -(kind == ENEMY ? 2 : 3) : (kind == ENEMY ? 2 : 3);
                else if (wait == 0 && Math.abs(dy) < 40) {
                    timer = 10;
                    wait = 24;
                }
            }
        }
        step();
    }

    // a pickup taken by the character the keys drive
    private void pickup() {
        Actor h = controlled();
        if (phase != 0 || !touches(h))
            return;
        if (kind == COLLECTIBLE) {
            Game.incrementStat(3);
        } else if (kind == ITEM) {
            Game.incrementStat(1);
            int before = h.health;
            h.health += 20;
            if (h.health > h.energyMax)
                h.health = h.energyMax;
            if (h == Game.hero)
                Game.barFill = h.health - before;
        } else {
            // an upgrade piece: the pointer (Game.upgradePointer) plays the piece's step, state 17 runs it
            Game.upgradeCount++;
            Game.stageUpgrades |= 1 << value;
            Game.upgradePointer.setState(Game.upgradePieces);
            Game.changeState(17);
        }
        Game.removeActor(this);
    }

    // an arena walls the controlled character in while an enemy inside it still stands
    private void arena() {
        if (phase == 2)
            return;
        boolean foes = false;
        for (int i = 0; i < Game.actorCount; i++) {
            Actor a = Game.actors[i];
            if (a != null && a.isFoe() && a.health > 0 && a.posX > bounds[0] && a.posX < bounds[2])
                foes = true;
        }
        if (!foes) {
            if (phase == 1 && Game.cameraFocus == this)
                Game.openArena();
            phase = 2;
            return;
        }
        Actor h = controlled();
        // the walls are two cells thick on the zone's edges, so the character must be clear of them
        if (phase == 0 && h.posX - HALF_W > bounds[0] + 24 && h.posX + HALF_W < bounds[2] - 24
                && h.posY <= bounds[3] && h.posY - HEIGHT > bounds[1] + 24) {
            phase = 1;
            rows = 1;
            Game.closeArena(this);
        }
    }

    // ---------------------------------------------------------------- depth stages

    // the depth-stage rider: steers inside the band, hops with up, rides with the view
    private void ride() {
        tickHealth();
        depth = (Game.viewDepth >> 8) - RIDER_DEPTH;
        if (health <= 0) {
            setState(DIE);
            if (--timer == 0)
                Game.changeState(13);
            return;
        }
        velX = 0;
        if (Game.isHeld(4112)) {
            velX = -6;
            facingLeft = true;
        } else if (Game.isHeld(8256)) {
            velX = 6;
            facingLeft = false;
        }
        if (lift == 0 && Game.wasPressed(16388))
            velY = -12;
        if (lift > 0 || velY < 0) {
            lift -= velY;
            velY += 2;
            if (lift <= 0) {
                lift = 0;
                velY = 0;
            }
        }
        posX += velX;
        if (boundsEnabled) {
            posX = posX < minPosX ? minPosX : posX > maxPosX ? maxPosX : posX;
            posY = posY < minPosY ? minPosY : posY > maxPosY ? maxPosY : posY;
        }
        fixedX = posX;
        grounded = lift == 0;
        setState(hurtTimer > 12 ? HURT : lift > 0 ? JUMP : IDLE);
        updateBoxes();
    }

    // an obstacle closes in on the road from its side as it comes nearer, and strikes the rider as
    // it passes the rider's depth in the rider's lane, unless the rider is in the air; the depth
    // stands for the vertical overlap (Game stands obstacles on the ground line y 260)
    private void obstacle() {
        Actor p = Game.hero;
        posX += posX < Game.levelPixelWidth / 2 ? 3 : -3;
        updateBoxes();
        int r = (Game.viewDepth >> 8) - depth;
        int[] b = p.hitBounds;
        if (r > RIDER_DEPTH - 8 && r <= RIDER_DEPTH && p.lift == 0 && p.health > 0 && b != null
                && b[0] < bounds[2] && b[2] > bounds[0])
            p.hurt(15, posX);
    }

    // the anchor opens the stage with its intro, then runs the gauge until the stage's end
    private void runStage() {
        if (phase == 0) {
            phase = 1;
            Game.anchorObject = this;
            // the run overlay of bank 2: title and controls, 4/15 on stage 2 and 6/17 on stage 5
            int id = Game.currentStage == 2 ? 4 : 6;
            Game.setDialogText(8, 2, id, id + 11);
            Game.introOverlay = 1;
        } else if (phase == 2 && Game.finishTimer == 0) {
            int run = timer - (Game.viewDepth >> 8);
            Game.gaugeHeight = run >= STAGE_DEPTH ? 101 : run * 101 / STAGE_DEPTH;
            if (run >= STAGE_DEPTH)
                Game.finishTimer = 1;
        }
    }

    // the right soft key ends the intro: play begins and the gauge starts from here
    void startRun() {
        Game.introOverlay = 0;
        Game.anchorObject = null;
        phase = 2;
        timer = Game.viewDepth >> 8;
    }

    // on depth stages the view's bottom edge is the anchor's
    static boolean findAnchor() {
        foundAnchor = anchor;
        return anchor != null;
    }

    // ---------------------------------------------------------------- scripts

    // a script figure of kind k, dx/dy from this actor, with hp health, left in lastSpawned
    void spawn(int dx, int k, int dy, int hp) {
        Actor a = make(k, posX + dx, posY + dy);
        if (a.sprite == null)
            a.sprite = sprite;
        a.health = hp;
        lastSpawned = a;
    }

    // a script sets the actor's action, which is its animation
    void setAction(int v) {
        if (v < 256)
            setState(v);
    }

    // a script puts the actor at a world point
    void setPosition(int x, int y) {
        posX = x;
        posY = y;
        updateBoxes();
    }

    // ---------------------------------------------------------------- checkpoint

    // writes the checkpoint record and a snapshot of every actor; slots of removed actors are
    // marked -99 so a retry does not rebuild them
    private static void saveCheckpoint() {
        Actor p = Game.hero;
        byte[] d = saveData;
        Game.writeShort(d, 0, (short) 1);
        Game.writeShort(d, 2, (short) p.posX);
        Game.writeShort(d, 4, (short) p.posY);
        Game.writeShort(d, 6, (short) p.heading);
        Game.writeShort(d, 8, (short) (p.facingLeft ? 1 : 0));
        Game.writeShort(d, 10, (short) Game.stats[0]);
        Game.writeShort(d, 12, (short) Game.stats[3]);
        Game.writeShort(d, 14, (short) (Game.stats[2] / 1000));
        d[16] = (byte) Game.upgradeCount;
        d[17] = (byte) Game.stageUpgrades;
        for (int i = 0; i < slotCount; i++)
            Game.saveBuffer[i * 14] = -99;
        for (int i = 0; i < Game.actorCount; i++) {
            Actor a = Game.actors[i];
            if (a != null && a.saveSlot >= 0)
                Game.saveActor(a, a.saveSlot);
        }
        if (p.kind != HERO && p.saveSlot >= 0)
            Game.saveActor(p, p.saveSlot);
    }

    // ---------------------------------------------------------------- second character's projectile

    // the thrown projectile flies on its arc and hurts the first enemy it meets; walls stop it
    static void updateProjectile() {
        if (shot == null)
            return;
        shot.posX += shot.velX;
        shot.posY += shot.velY;
        shot.velY++;
        if (solidAt(shot.posX, shot.posY) || ++shot.timer > 60) {
            shot = null;
            return;
        }
        for (int i = 0; i < Game.actorCount; i++) {
            Actor a = Game.actors[i];
            if (a != null && a.isFoe() && a.health > 0 && a.hitBounds != null && shot.posX >= a.hitBounds[0]
                    && shot.posX < a.hitBounds[2] && shot.posY >= a.hitBounds[1] && shot.posY < a.hitBounds[3]) {
                a.hurt(30, shot.posX - shot.velX);
                shot = null;
                return;
            }
        }
    }

    static void updateProjectileView() {
        if (shot != null)
            shot.updateAndDraw();
    }

    // a fire-key aim is dropped when the game resets its input
    static void cancelAim() {
        aimHeld = false;
    }

    // ---------------------------------------------------------------- decoration pool

    static void initPool(int n) {
        pool = new Actor[n];
        poolCount = 0;
    }

    // a tag-77 record: kind, x, y and the group of the actor the decoration rides on
    static void loadPoolRecord(byte[] data, int pos, int len) {
        if (poolCount >= pool.length || len < 4)
            return;
        Actor a = make(readValue(data, pos), readValue(data, pos + 2), readValue(data, pos + 4));
        if (len > 4)
            a.group = readValue(data, pos + 6);
        pool[poolCount++] = a;
    }

    private static int readValue(byte[] d, int p) {
        return (short) ((d[p] & 255) | (d[p + 1] << 8));
    }

    // after all records: decorations with a group ride on that actor, and every actor's boxes
    // match its (possibly restored) position
    static void remapPoolIndices() {
        for (int i = 0; i < poolCount; i++) {
            Actor a = pool[i];
            if (a.group != 0 && (a.attached = Game.findActor(a.group)) != null) {
                a.stepX = a.posX - a.attached.posX;
                a.stepY = a.posY - a.attached.posY;
            }
        }
        for (int i = 0; i < Game.actorCount; i++)
            if (Game.actors[i] != null)
                Game.actors[i].updateBoxes();
    }

    // riding decorations follow their actor and go when it is removed
    static void updatePool() {
        for (int i = 0; i < poolCount; i++) {
            Actor a = pool[i];
            Actor h = a.attached;
            if (h == null)
                continue;
            if (h.bounds == null) {
                pool[i--] = pool[--poolCount];
                pool[poolCount] = null;
                continue;
            }
            a.posX = h.posX + a.stepX;
            a.posY = h.posY + a.stepY;
        }
    }

    static void drawPool() {
        for (int i = 0; i < poolCount; i++) {
            pool[i].updateBoxes();
            if (pool[i].isVisible())
                pool[i].updateAndDraw();
        }
    }

    // ---------------------------------------------------------------- survival

    // when the last enemy is down, a larger wave comes from the spawn points after 3 s
    static void updateWaves() {
        for (int i = 0; i < Game.actorCount; i++)
            if (Game.actors[i] != null && Game.actors[i].kind == ENEMY)
                return;
        if (++frameCounter < 45)
            return;
        frameCounter = 0;
        wave++;
        int n = wave + 1 > 8 ? 8 : wave + 1;
        for (int made = 0; made < n;) {
            int before = made;
            for (int i = 0; i < Game.actorCount && made < n; i++) {
                Actor s = Game.actors[i];
                if (s != null && s.kind == SPAWNER) {
                    Actor e = make(ENEMY, s.posX + Game.randomRange(-24, 25), s.posY);
                    e.engaged = true;
                    Game.addActor(e);
                    made++;
                }
            }
            if (made == before)
                return;
        }
    }

    // ---------------------------------------------------------------- loading and resets

    // load step 56, "/3" open: sheet 36 holds what every stage and mode shares, the thrown projectile
    static void loadSharedSprites() throws Exception {
        Game.spriteSheets[36] = Game.loadChunk(36);
    }

    // per-level statics; the checkpoint record stays for a retry
    static void resetStatics() {
        chaser = aiTarget = foundAnchor = linkedActor = lastSpawned = shot = anchor = null;
        altControlled = boundsEnabled = hintShown = cameraCentred = aimHeld = false;
        meterValue = playTicks = fadeHoldTicks = trailFrame = activeIndex = wave = slotCount = 0;
        aimAngle = 45;
    }

    static void releaseAll() {
        pool = null;
        poolCount = 0;
        shot = null;
    }

    // a restart ends the boss fight's bar and music
    static void resetBoss() {
        Game.bossFight = 0;
        chaser = null;
    }
}
