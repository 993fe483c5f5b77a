/*
 * Runs scripted cutscenes, keeps the save data and latches key input for a MIDP canvas. loadLevels
 * splits a byte blob into per-script event arrays. resetLevels starts a script, and each
 * updateLevel call advances its tick, moving the camera or actors and firing action, flag, sound,
 * state and chaining opcodes on their frames. Save data is a 512-byte array mirrored to record 1
 * of a record store by syncSave. Key callbacks gather masks that updateInputState latches once per
 * frame, and the query methods read only the latched values.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

final class Game extends Canvas implements Runnable, PlayerListener
{
	static SpriteSheet sheet = null;
	public static SpriteSheet[] sprites;
	static private Graphics graphics;
	static int fadeTimer = 2;
	public static int gameState;
	public static int animFrame;
	public static int scrollX;
	public static int scrollY;
	public static int fallDelay;
	public static int ceilMotion;
	public static int flyX;
	public static int flyY;
	public static int wolfFrame;
	public static int animTimer;
	public static int sortFlip;
	public static int lvlTmr;
	public static int cameraY;
	public static int preNut;
	public static int igLevelY;
	public static int maxWinds;
	public static int minY = -2048;
	public static int frameCount;
	public static boolean inCutscene;
	public static int[] lvlL = new int[4];
	public static Actor explode;
	static final int[] STAGE_TABLE = {0, 0, 4, 0, 2, 4, 2, 3, 3};
	public static int stage;
	public static int subStage;
	public static boolean cameraFollowing;
	public static int numItems;
	public static Actor[] objs;
	static int gameMode = 0;
	static boolean firstRun = true;
	public static int sInc;
	public static Actor player;
	public static Actor wolfPlayer;
	public static int worldWidth;
	private static int worldHeight;
	public static boolean returnLevel = false;
	/**
	 * One byte array per event of each script: the event's raw bytes followed by two bytes
	 * recording where its steps begin.
	 */
	public static byte[][][] lvls;
	public static short[] slLvl;
	/**
	 * Per-script tick counter: -1 idle, -2 finished, 0 and up running.
	 */
	public static short[] sLevel;
	/**
	 * Per-script, per-event offset of the next step within that event's bytes; an event is
	 * finished once this reaches its two trailing bytes.
	 */
	public static int[][] sLvl;
	public static boolean isReset;
	public static boolean skipPressed;
	/**
	 * Index of the script to start when the current one ends: -1 none, -2 after resetLevels
	 * started a different script.
	 */
	public static int level;
	public static int lastExit;
	// extra argument bytes of the opcodes 100 and up
	static final int[] OPCODE_LENGTHS = {6, 2, 2, 0, 2, 6, 2, 2};
	static byte[] sData = new byte[512];
	static int keyMap;
	static int pendingKeys;
	static int keyStates;
	/**
	 * Keys held during the current frame, including ones pressed and released within it; reset to
	 * keyStates at each latch.
	 */
	static int cb;
	static int cGap;
	static int existsFlag;
	static int ompT;
	static int idleTicks;
	/**
	 * The last four tapped masks, oldest first; null before the first matchKeySequence call and
	 * after a match.
	 */
	static int[] keyHistory;
	static final int[][] KEY_SEQUENCES = {{2, 1, 1, 64}, {128, 16, 1, 512}, {64, 128, 8, 2048}};
    
    /**
     * Draws a band 200 pixels wide (x 20 to 220) and 20 tall around row y, as two mirrored
     * gradients meeting at x 120, with one-pixel lines of the other colour pair above and below.
     */
    private static void drawFrame(int y) {
    	int CFL = -1429334016;
    	int CFD =  13506560;
    	int CFDD= -1427721419;
    	int CFDL =  15119157;
    	drawGradientRect(graphics,120,y-10-1,100,20,CFL,CFD,0);	
    	drawGradientRect(graphics,20,y-10-1,100,20,CFD,CFL,0);	
    	drawGradientRect(graphics,120,y-10-2,100,1,CFDD,CFDL,0);	
    	drawGradientRect(graphics,20,y-10-2,100,1,CFDL,CFDD,0);
    	drawGradientRect(graphics,120,y+10-1,100,1,CFDD,CFDL,0);	
    	drawGradientRect(graphics,20,y+10-1,100,1,CFDL,CFDD,0);	
    }
    
    /**
     * Stacks frames 21 pixels apart, so index 2 is centred at y + 42.
     */
    private static void drawFrameAt(int y, int duplicity) {
    	int df = 21;
    	drawFrame(y + df*duplicity);
    }
    
    /**
     * A level counts only if its target short at 141 + 2i is nonzero and one of its three round
     * shorts at 159, 177 or 195 + 2i reaches it. For a target of 500 with rounds 300, 520 and 0,
     * the level passes.
     */
    private static boolean isGameWon() {
    	if(returnLevel)return true;
    	for(int i=0;i<9;i++) {
	    	short target = readShortAt(sData,141+i*2);
	    	// a level is lost when no round reached its target
	    	if(target == 0
	    			|| readShortAt(sData,159+i*2)<target && readShortAt(sData,177+i*2)<target && readShortAt(sData,195+i*2)<target)
	    		return false;
    	}
    	return true;
    }
    
    /**
     * Walks the data once to measure each event, using the same argument sizes updateLevel reads,
     * then copies the event into lvls; any mismatch between the two would misalign every later
     * opcode. Numbers are little-endian.
     */
    public static final void loadLevels(byte[] d) {
    	if(d == null) return;
		int j = 0;
		// Reading starts after the count byte at index 0.
		j++;
		// first byte: level count
		short n = (short) d[0];
		lvls = new byte[n][][];
		slLvl = new short[n];
		sLvl  = new int [n][];
		for(int i=0;i<n;i++) {
			/*
			 * 00-01: level id
			 * 02: event count
			 * 03-04: skipped
			 * each event:
			 * 00: event type, 01: skipped, types 2 and 3 carry a 2 byte actor id
			 * then a 2 byte step count, each step:
			 * 00-01: frame, 02: opcode count, then the opcodes with their arguments
			 * */
			slLvl[i] = (short)((d[j]&0xFF)+((d[j+1]&0xFF)<<8));
			j += 2;
			byte count = d[j++];
			j += 2;
			lvls[i] = new byte[count][];
			sLvl[i] = new int[count];
			for(int e=0;e<count;e++) {
				int start = j;
				byte type = d[j++];
				j++;
				switch(type) {
				case 2:
					j += 2;
					break;
				case 3:
					j += 2;
					break;
				default:
					break;
				}
				short steps = (short)((d[j]&0xFF)+((d[j+1]&0xFF)<<8));
				j += 2;
				// Offset of the first step, kept so a script can be rewound.
				int body = j;
				for(int s=0;s<steps;s++) {
					j += 2;
					byte ops = d[j++];
					for(int o=0;o<ops;o++) {
						byte op;
						if((op = d[j++]) >= 100) {
							j += opcodeLength(op);
						} else {
							switch(op) {
							case 11:
							case 12:
							case 21:
							case 31:
							case 41:
								j += 2;
								j += 2;
								break;
							case 22:
								j += 2;
								break;
							case 23:
							case 24:
							case 43:
							case 44:
								j += 4;
								break;
							case 25:
								j += 2;
								break;
							case 32:
							case 42:
								j++;
								break;
							case 34:
							case 35:
							case 36:
								// 34 to 36 carry a 2-byte actor id plus one to three 2-byte
								// arguments: 34 takes 2 + 2 = 4 bytes and 36 takes 6 + 2 = 8.
								j += ((op - 34) % 3 + 1 << 1) + 2;
								break;
							case 37:
							case 38:
							case 39:
								j += (op - 34) % 3 + 1 << 1;
								break;
							// Unknown opcodes take no argument bytes here, the same as in
							// updateLevel.
							default:
								break;
							}
						}
					}
				}
				int len = j - start;
				lvls[i][e] = new byte[len + 2];
				sLvl[i][e] = body - start;
				System.arraycopy(d, start, lvls[i][e], 0, len);
				// the start of the steps is kept in the last two bytes
				lvls[i][e][len] = (byte) (sLvl[i][e] & 0xFF);
				lvls[i][e][len + 1] = (byte) (sLvl[i][e] >> 8 & 0xFF);
			}
		}
		sLevel = new short[n];
		resetShortWorking();
    }
    
    /**
     * Marks every script idle, drops any chained script and rewinds each event's cursor from its
     * two trailing bytes.
     */
    public static final void resetShortWorking(){
    	isReset = false;
    	level = -1;
    	if(sLevel != null)
    		for(int i=0;i<sLevel.length;i++) sLevel[i] = -1;
    	if(slLvl != null)
    		for(int i=0;i<slLvl.length;i++) {
    			byte[][] events = lvls[i];
    			for(int e=0;e<events.length;e++) {
    				byte[] k = events[e];
    				sLvl[i][e] = (k[k.length-2]&0xFF)+((k[k.length-1]<<8)&0xFF);
    			}
    		}
    }
    
    public static final void clearLevels(){lvls = null;slLvl = null;sLevel=null;sLvl=null;}
    
    /**
     * Starts script i at tick 0. When the camera is following, it also enters a cutscene, clears
     * input and stops both player actors.
     */
    public static final void resetLevels(int i){
    	if(cameraFollowing) {
    		inCutscene = true;
    		sInc = 35;
    		clearInputStates();
    		player.velX=0; player.stepX=0; player.velY = 0; player.stepY = 0;
    		wolfPlayer.velX=0; wolfPlayer.stepX=0; wolfPlayer.velY = 0; wolfPlayer.stepY = 0;
    	}
		sLevel[i] = 0;
		if(level >= 0 && i != level) {
			level = -2;
		}
		Actor.sceneTimer = 0;
    }
    
    /**
     * Once no script is running, the cutscene ends and sInc drops to 0; a pending lastExit of 308
     * is consumed here into state 15.
     */
    public static final void closeLevel(int id) {
    	boolean done = true;
    	sLevel[id] = -2;
		for(int i=0;i<sLevel.length;i++) if(sLevel[i]>=0) done=false;
    	if(done) {inCutscene=false;sInc=0;}
		onScriptClosed();
        if(lastExit == 308) {lastExit = -1;changeState(15);}
    }
    
    public static final int checkLevelId(int id) {
		for(int i=0;i<slLvl.length;i++) if(slLvl[i]==id) return i;
		return -1;
    }
    
    /**
     * Whenever this answers false, it also stops camera following.
     */
    public static final boolean hasLevel(){
    	if(isReset) {
    		cameraFollowing = false;
			return false;
		}
		if(sLevel != null)
			for(int i=0;i<sLevel.length;i++) if(sLevel[i]>=0) return true;
		cameraFollowing = false;
		return false;
    }
    
    /**
     * Each event holds at one step until the tick reaches that step's frame. Until then, move and
     * scale opcodes interpolate toward their targets; on that tick the step's other opcodes fire
     * and the cursor moves on. A script is closed when all its events reach their ends.
     */
    public static final void updateLevel() {
    	if(isReset) return;
		flyX = 0;
		flyY = 0;
		Actor target = null;
		if(hasTapState(131072)) {
			skipPressed = true;
		}
		for(int i=0;i<slLvl.length;i++) {
			if(sLevel[i]<0)continue;
			boolean done = true;
			byte[][] b = lvls[i];
			// dm is this call's tick; the stored counter is already one ahead.
			short dm = sLevel[i]++;
			for(int j=0;j<b.length;j++) {
				Actor a = null;
				byte[] k = b[j];
				if(sLvl[i][j]>=k.length-2) continue;
				byte type = k[0];
				switch(type) {
				case 2: {
					int ac = (k[2]&0xFF)+((k[3]&0xFF)<<8);
					a = findObjIndex(ac);
				}break;
				case 3:{
					short ex=(short)((k[2]&0xFF)+((k[3]&0xFF)<<8));
					// Spawned actors are keyed by actor id, script and event, so the event finds
					// its actor again on later ticks: ex 5, script 1, event 2 gives 327680 + 256 +
					// 2 = 327938.
					int id = (ex<<16)+(i<<8)+j;
					if((a = findObjexunit(id)) == null) {
						player.spawn(0, ex, 0, 200);
						a = Actor.lastSpawned;
		                Actor.lastSpawned = null;
		                a.sido = id;
		                a.isUnit = false;
						objsGot(a);
					}
				}break;
				default:
					break;
				}
				if(a!=null)a.cHit = true;
				// run the opcodes of the current step
				int dmx = sLvl[i][j];
				int mx = 0, my = 0;
				short scaleTo = 0;
				short moveEnd = -1;
				short scaleEnd = -1;
				short frame = (short)((k[dmx]&0xFF)+((k[dmx+1]&0xFF)<<8));
				dmx += 2;
				byte cm = k[dmx++];
				for(int dd=0;dd<cm;dd++) {
					byte op;
					if((op = k[dmx++]) >= 100) {
						dmx += runExtendedOpcode(op, k, dmx, dm, frame);
					} else {
					switch(op) {
					case 11:
					case 12:
					case 21:
					case 31:
					case 41: {
						short x = (short)((k[dmx]&0xFF)+((k[dmx+1]&0xFF)<<8));
						dmx += 2;
						short y = (short)((k[dmx]&0xFF)+((k[dmx+1]&0xFF)<<8));
						dmx += 2;
						if(dm <= frame) {
							mx = x;
							my = y;
							// For 21, a negative coordinate keeps that axis at the actor's
							// position.
							if(op == 21) {
								if(x<0)mx=a.x;
								if(y<0)my=a.y;
							}
							// Opcode 12 centres the point in a 240 by 320 view; 11 and 12 keep the
							// view inside the world.
							if(op == 12) {mx -= 120;my -= 160;}
							if(op == 11 || op == 12) {
								if(mx < 0) mx = 0;
								else
								if(mx > worldWidth-240)mx = worldWidth-240;
								if(my < 0) my = 0;
								else
								if(my > worldHeight-320)my = worldHeight-320;
							}
							moveEnd = frame;
						}
						// A spawned actor placed by a frame-0 move appears at the point at once
						// instead of sliding there.
						if(type == 3 && dm == 0 && frame == 0) {
							a.x = x;
							a.y = y;
						}
					}continue;
					case 22:
					case 32:
					case 42:
						if(frame <= dm) {
							int v = k[dmx];
							if(op == 22) v = (short)((k[dmx]&0xFF)+((k[dmx+1]&0xFF)<<8));
							// Single-byte actions are read as 0 to 255.
							if(v < 0) v += 256;
							a.setAction(v);
						}
						if(op == 22) {dmx += 2;continue;}
						dmx++;
						continue;
					case 23:
					case 43:
						if(frame <= dm) {
							int v = (k[dmx]&0xFF)+((k[dmx+1]&0xFF)<<8)
									+(k[dmx+2]&0xFF)<<16+((k[dmx+3]&0xFF)<<24);
							a.msFlag |= v>>16;
							a.isUnit = (a.msFlag&1)!=0;
						}
						dmx += 4;
						continue;
					case 24:
					case 44:
						if(frame <= dm) {
							int v = (k[dmx]&0xFF)+((k[dmx+1]&0xFF)<<8)
									+(k[dmx+2]&0xFF)<<16+((k[dmx+3]&0xFF)<<24);
							a.msFlag &= ~(v>>16);
							a.isUnit = (a.msFlag&1)!=0;
						}
						dmx += 4;
						continue;
					case 25: {
						short s = (short)((k[dmx]&0xFF)+((k[dmx+1]&0xFF)<<8));
						dmx += 2;
						if(dm <= frame) {
							scaleTo = s;
							scaleEnd = frame;
						}
					}continue;
					case 34:
					case 35:
					case 36: {
						int kcc = (k[dmx]&0xFF)+((k[dmx+1]&0xFF)<<8);
						dmx+=2;
						// 34 to 36 look up an actor by id before the shared argument reading
						// below.
						target = findObjIndex(kcc);
					}break;
					case 37:
					case 38:
					case 39:
						break;
					default:
						continue;
					}
					// scene command with one to three arguments
					int argc = (op-34)%3+1;
					int arg3 = -1;
					int arg2 = -1;
					int arg1 = -1;
					if(argc>=1) {
						arg1 = (k[dmx]&0xFF)+((k[dmx+1]&0xFF)<<8);
						dmx+=2;
					}
					if(argc>=2) {
						arg2 = (k[dmx]&0xFF)+((k[dmx+1]&0xFF)<<8);
						dmx+=2;
					}
					if(argc>=3) {
						arg3 = (k[dmx]&0xFF)+((k[dmx+1]&0xFF)<<8);
						dmx+=2;
					}
					if(target != null) {
						target = null;
					} else if(frame == dm) {
						handleSceneCommand(arg1, arg2, arg3, argc);
					}
					}
				} // for(int dd=0;dd<cm;dd++) ...
				// The cursor moves on once the step's frame is reached or passed; dmx then points
				// at the next step.
				if(frame == dm) {sLvl[i][j] = dmx;}
				else
				if(frame < dm) {sLvl[i][j] = dmx;}
				if(sLvl[i][j]<k.length-2) {
					done = false;
				}
				else if(type == 3) removeItem(a);
				// Dividing the remaining distance by the ticks left lands exactly on the target:
				// from x 40 toward 100, with moveEnd 5 at tick 2, the steps are 60/4, 45/3, 30/2
				// and 15/1, each 15. Type 1 events move the camera, and flyX and flyY hold this
				// tick's step.
				if(moveEnd >= 0) {
					if(type == 1) {
						flyX = (mx-scrollX)/(moveEnd-dm+1);
						scrollX += flyX;
						flyY = (my-scrollY)/(moveEnd-dm+1);
						scrollY += flyY;
					}else
					if(a != null) {
						a.x += (mx-a.x)/(moveEnd-dm+1);
						a.y += (my-a.y)/(moveEnd-dm+1);
						a.refreshTransform();
					}
				}
				if(scaleEnd >= 0 && a != null) {
					// Scale uses the same division and is copied to both the actor and its sprite.
					a.scale += (scaleTo-a.scale)/(scaleEnd-dm+1);
					SpriteSheet p1 = a.sprite;
					SpriteSheet p2 = a.sprite;
					int sc = a.scale;
					a.scaleX = sc;
					p2.scaleY = sc;
					p1.scaleX = sc;
					a.scaleY = sc;
					a.refreshTransform();
				}
			} // for(int j=0;j<b.length;j++) ...
			if(done) {
				closeLevel(i);
				// When this script finishes, the chained script starts unless skip was pressed,
				// and this script's own event cursors are rewound.
				if(level >= 0 && !skipPressed) {
					resetLevels(level);
					byte[][] events = lvls[i];
					for(int e=0;e<events.length;e++) {
						byte[] k = events[e];
						sLvl[i][e] = (k[k.length-2]&0xFF)+((k[k.length-1]<<8)&0xFF);
					}
				}
			}
		} // for(int i=0;i<slLvl.length;i++) ...
    }
    
    /**
     * Only two-argument commands act: 0, 1 and 2 set sInc to 160, 35 and 0, and 3 switches to
     * state 15.
     */
    static final void handleSceneCommand(int cmd, int arg2, int arg3, int argc) {
    	if(argc == 1) return;
    	if(argc == 2) {
    		switch(cmd) {
    		case 0:
    			sInc = 160;
    			return;
    		case 1:
    			sInc = 35;
    			return;
    		case 2:
    			sInc = 0;
    			return;
    		case 3:
    			changeState(15);
    			break;
    		default:
    			break;
    		}
    	}
    }
    
    static final int opcodeLength(int op) {
    	return OPCODE_LENGTHS[op-100];
    }
    
    /**
     * Always returns the argument length so the caller can skip the arguments, but acts only on
     * the tick equal to the step's frame; a step first reached after its frame skips these
     * effects.
     */
    static final int runExtendedOpcode(int op, byte[] k, int pos, int tick, int frame) {
    	int len = opcodeLength(op);
    	if(tick != frame) return len;
    	switch(op) {
    	case 100: {
    		short id = (short)((k[pos]&0xFF)+((k[pos+1]&0xFF)<<8));
    		pos += 2;
    		short x = (short)((k[pos]&0xFF)+((k[pos+1]&0xFF)<<8));
    		pos += 2;
    		short y = (short)((k[pos]&0xFF)+((k[pos+1]&0xFF)<<8));
    		findObjIndex(id).setTarget(x, y);
    	}break;
    	case 101: {
    		short id = (short)((k[pos]&0xFF)+((k[pos+1]&0xFF)<<8));
    		// While level is -2, the next 101 clears it to -1 instead of choosing a script.
    		if(level != -2) {
    			level = checkLevelId(id);
    			break;
    		}
    		level = -1;
    	}break;
    	case 102: {
    		short z = (short)((k[pos]&0xFF)+((k[pos+1]&0xFF)<<8));
    		// Negative values call rndState, values below 18 go to playSND and the rest go to
    		// playSound.
    		if(z<0) {
    			rndState();
    			break;
    		}
    		if(z<18) {
    			playSND(z);
    			break;
    		}
    		playSound(z);
    	}break;
    	case 103:
    		rndState();
    		break;
    	case 104: {
    		short z = (short)((k[pos]&0xFF)+((k[pos+1]&0xFF)<<8));
    		activateEvent(z, true);
    	}break;
    	case 105: {
    		short mode = (short)((k[pos]&0xFF)+((k[pos+1]&0xFF)<<8));
    		pos += 2;
    		short x = (short)((k[pos]&0xFF)+((k[pos+1]&0xFF)<<8));
    		pos += 2;
    		short y = (short)((k[pos]&0xFF)+((k[pos+1]&0xFF)<<8));
    		// A hit clears skipPressed and switches to state 21.
    		if(mode == 1) {
    			if(hasReached(8, 3, x, y)) {
    				skipPressed = false;
    				changeState(21);
    			}
    			break;
    		}
    		if(hasReached(2, 4+stage, x, y)) {
    			skipPressed = false;
    			changeState(21);
    		}
    	}break;
    	default:
    		break;
    	}
    	return len;
    }
    
    public static final void resetSave() {
    	// the first two bytes survive a reset
    	byte first = readByteAt(sData, 0);
    	byte second = readByteAt(sData, 1);
    	sData = new byte[512];
    	writeByteAt(sData, 0, first);
    	writeByteAt(sData, 1, second);
    	// The cleared data is written at once, and the next run is flagged as a first run.
    	syncSave(true);
    	firstRun = true;
    }
    
    /**
     * Opens the store, creating it if absent. On an empty store, a read leaves sData as it is and
     * a write adds the record, which becomes record 1. Any exception ends the call quietly.
     */
    public static final void syncSave(boolean write) {
    	try {
    		RecordStore store;
    		if((store = RecordStore.openRecordStore("/pop.sav", true)).getNumRecords() <= 0) {
    			if(!write) {
    				store.closeRecordStore();
    				return;
    			}
    			store.addRecord(sData, 0, 512);
    		} else if(write) {
    			store.setRecord(1, sData, 0, 512);
    		} else {
    			store.getRecord(1, sData, 0);
    		}
    		store.closeRecordStore();
    		return;
    	} catch(Exception e) {
    		return;
    	}
    }
    
    public static final boolean isSaveFlagClear(int i) {
    	if(readByteAt(sData, i) == 0) {return true;}
    	return false;
    }
    
    /**
     * Every flag set is written to the store immediately.
     */
    public static final void setSaveFlag(int i) {
    	writeByteAt(sData, i, 1);
    	syncSave(true);
    }
    
    /**
     * Digits '0' to '9' (codes 48 to 57) map to 1 through 512, '#' to 1024 and '*' to 2048; the
     * negative codes take the bits from 4096 up, and any other code gives 0.
     */
    private static int keyCodeToMask(int k) {
    	switch(k) {
    	case -7:
    		return 131072;
    	case -6:
    		return 262144;
    	case -5:
    		return 65536;
    	case -4:
    		return 8192;
    	case -3:
    		return 4096;
    	case -2:
    		return 32768;
    	case -1:
    		return 16384;
    	case 35:
    		return 1024;
    	case 42:
    		return 2048;
    	case 48:
    		return 1;
    	case 49:
    		return 2;
    	case 50:
    		return 4;
    	case 51:
    		return 8;
    	case 52:
    		return 16;
    	case 53:
    		return 32;
    	case 54:
    		return 64;
    	case 55:
    		return 128;
    	case 56:
    		return 256;
    	case 57:
    		return 512;
    	default:
    		return 0;
    	}
    }
    
    // returns the index of the key sequence just completed, or -1
    private static int matchKeySequence() {
    	if(keyHistory == null) {
    		keyHistory = new int[KEY_SEQUENCES[0].length];
    	}
    	// History advances only on frames with a tap, so idle frames don't break a sequence; two
    	// keys tapped in one frame store a combined mask, which no sequence matches.
    	if(stateSet()) {
    		for(int i=0;i<keyHistory.length-1;i++) {
    			keyHistory[i] = keyHistory[i+1];
    		}
    		keyHistory[keyHistory.length-1] = keyMap;
    		for(int i=0;i<KEY_SEQUENCES.length;i++) {
    			boolean match = true;
    			for(int j=0;j<KEY_SEQUENCES[i].length;j++) {
    				if(keyHistory[j] != KEY_SEQUENCES[i][j]) {
    					match = false;
    					break;
    				}
    			}
    			if(match) {
    				// Clearing the history means a sequence can't reuse the taps of the one just
    				// matched.
    				keyHistory = null;
    				return i;
    			}
    		}
    	}
    	return -1;
    }
    
    /**
     * Must run once per frame before the queries, since taps and releases stay visible only until
     * the next call.
     */
    public static final void updateInputState() {
       	if(keyMap != 0) 
       		idleTicks = 0;
    	++idleTicks;
       	// cb differs from keyStates only after a release, so cGap counts frames held without any
       	// release, restarting at 0 on the release frame.
       	if(cb != keyStates) {
		    cGap = -1;
    	}
    	if(cb != 0)
    		++cGap;
    	cb = keyStates;
       	keyMap = pendingKeys;
       	existsFlag = ompT;
    	pendingKeys = 0;
	    ompT = 0;
    }
    
    /**
     * In state 8, during player state 177 or with items present, the tap is still recorded but
     * held state isn't updated, and maskKeyStates gets every bit except 131072.
     */
    protected final void keyPressed(int k)
	{
		pendingKeys |= keyCodeToMask(k);
		if(gameState == 8 && player != null && player.state == 177 || gameState == 8 && numItems >= 1) {
			maskKeyStates(-131073);
			return;
		}
		cb |= pendingKeys;
		keyStates |= pendingKeys;
	}
    
    /**
     * A release leaves cb until the next latch, so a press shorter than a frame still reads as
     * held for that frame.
     */
    protected final void keyReleased(int k)
    {
		ompT |= keyCodeToMask(k);
    	keyStates &= ~ompT;
    }
	
	public static final boolean isKeyStateSet(int k) {
		if((cb & k) != 0){return true;}
		return false;
	}
	
	public static final boolean hasTapState(int k) {
		if((keyMap&k)!=0){return true;}
		return false;
	}
	
	public static final boolean hasReleasedState(int k) {
		if((existsFlag&k)!=0){return true;}
		return false;
	}
	
	public static final boolean stateSet() {
		if(keyMap != 0)return true;
		return false;
	}
}
