/*
 * Runs the game. paint scrolls the view around the hero (or by itself in the odd-numbered sky
 * worlds), then calls renderFrame, which ticks the level timer, spawn points, scripted sequences
 * and player input, then updates, collides and draws every entity and the overlays. Entities are
 * PalthenaEntity objects kept in actors: anything created during a frame waits in pendingMonsters
 * until the end of renderFrame, and dead ones are unlinked through removeActor. activeState
 * selects a scripted sequence in updateScene (0 means normal play), while gameState and stageType
 * tell the main level apart from the side rooms entered through doors. loadWorld rebuilds tiles,
 * sprites and spawn points for the current world and subLevel, and the key handlers only set flags
 * that updatePlayer reads once per frame.
 */
package unnamed;

import SolveBex.SolveBex_2;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas implements CommandListener {
	public Image partOne;
	public Image partTwo;
	public Image partPalthena;
	public Image reaperImage;
	public Image eggImage;
	/**
	 * Entities created during a frame are queued here and appended to actors only after
	 * renderFrame has finished walking actors, so the update loop never sees the Vector grow while
	 * it iterates.
	 */
	public Vector pendingMonsters = new Vector();
	public Random random = new Random();
	/**
	 * Slots for up to three live hero arrows; updatePlayer fills the first null slot, and
	 * removeActor clears the slot and decrements shotCount.
	 */
	public PalthenaEntity[] shots = new PalthenaEntity[3];
	public byte shotCount = 0;
	/**
	 * When true, tile layer 1 is drawn after the actors and covers them; otherwise it is drawn
	 * before them.
	 */
	public boolean solidTilesInFront = false;
	/**
	 * For flashTimer frames, drawBackground fills the play area with flashColor instead of drawing
	 * the map.
	 */
	public int flashTimer = 0;
	public int flashColor = 0;
	/**
	 * -1 while the hero is in the main level; startLevel stores hero.posY / 64 on entering a door,
	 * and any value other than -1 makes the next startLevel call take the return path. loadWorld
	 * resets it to -1.
	 */
	public int gameState = -1;
	public boolean restarting = false;
	/**
	 * Even values 0, 2, 4 and 6 are platform worlds, odd values 1, 3, 5 and 7 are auto-scrolling
	 * sky worlds, and 8 is set for the victory map.
	 */
	public char world = 0;
	/**
	 * Picks the map file, start position, stage title and background tint within a world; in world
	 * 6 it also counts collected seals.
	 */
	public int subLevel = 0;
	/**
	 * Incremented every frame; blinking entities, the beam and the flash image are drawn only on
	 * some of its values.
	 */
	public byte blinkTick;
	public int tick;
	/**
	 * While positive, renderFrame skips updating and drawing actors and counts it down instead.
	 */
	public byte skipFrames = 0;
	/**
	 * While positive, only the hero is updated and drawn.
	 */
	public int freezeTimer = 0;
	/**
	 * While positive, updatePlayer clears every input flag each frame and counts it down, which
	 * freezes control without freezing the world.
	 */
	public int lockTimer = 0;
	/**
	 * While positive, paint leaves the scroll position untouched and counts it down instead.
	 */
	public int delayFrames = 0;
	/**
	 * Tile column and row of the door the hero last pushed; move records them only while gameState
	 * is -1.
	 */
	public int doorCol;
	public int doorRow;
	/**
	 * Hero health, at most maxEnergy; reaching 0 or less starts the death sequence through
	 * activeState 1.
	 */
	public int energy;
	/**
	 * 0 is normal play; other values pick a scripted step in updateScene, e.g. 1 starts dying, 3
	 * moves to the next world, 4 is the boss intro, 10 the intermission, 20 a defeated boss, 21
	 * the stage-clear walk, 33 to 35 the seal scene, and 12 to 19 plus 120 to 126 the ending.
	 */
	public byte activeState = 0;
	/**
	 * True while the single extra shot of kind 14 is alive, so updatePlayer adds no second one.
	 */
	public boolean extraShotAlive = false;
	/**
	 * Set while the hero attacks. Together with enhanceCount it gates resolveDamage, and it is
	 * cleared when the last arrow is removed.
	 */
	public boolean firing = false;
	/**
	 * While nonzero, renderFrame skips spawners, sky updates, player input and entity updates but
	 * still draws, so the scene holds still.
	 */
	public int transitionTimer = 0;
	/**
	 * While positive, updatePlayer returns right after counting it down and ignores all input.
	 */
	public int stunTimer = 0;
	public int effectTimer = 0;
	/**
	 * Set to 40 when time runs out. renderFrame uses the value 40 to place the reaper once, then
	 * pins it to 1 while the reaper moves.
	 */
	public int reaperTimer = 0;
	public int reaperX = 0;
	public int reaperY = 0;
	/**
	 * Counts down while renderFrame draws the egg; the boss intro keeps the boss hidden until it
	 * reaches 0.
	 */
	public int eggTimer = 0;
	/**
	 * Frames left to draw the frame popupType beside the hero.
	 */
	public int popupTimer = 0;
	public int popupType;
	/**
	 * Frames left to draw the line from beamStartX to beamTarget after an arrow bounces off a kind
	 * 15 entity.
	 */
	public int beamTimer = 0;
	public int beamStartX;
	public PalthenaEntity beamTarget;
	public int eggX = 0;
	public int eggY = 0;
	public int effectX = 0;
	public int effectY = 0;
	public int effectIndex = 0;
	/**
	 * Index in spriteBank.frames where the frames loaded by loadMonsterSetE begin. Kinds
	 * spriteBase to spriteBase + 2 are the three ghost-room bosses, and spriteBase + 3 is the
	 * sprite of kind 999.
	 */
	public int spriteBase;
	/**
	 * Kind of the current ghost-room boss, one of spriteBase to spriteBase + 2.
	 */
	public int bossId;
	/**
	 * Frames to blink the partPalthena image at (flashX, flashY).
	 */
	public int flashImageTimer = 0;
	public int flashX = 0;
	public int flashY = 0;
	/**
	 * Frames of the wings effect, which lets the hero jump again in mid-air while up is held.
	 */
	public int fortuneTimer = 0;
	/**
	 * Remaining health of the three ghost-room bosses, indexed by bossId - spriteBase. It survives
	 * room visits, and a 0 entry stops that boss from spawning again.
	 */
	public final byte[] bossHp = {20, 30, 30};
	/**
	 * The kind 10 companion that follows the hero in a ghost room and strikes the boss while
	 * firing.
	 */
	public PalthenaEntity ghost = null;
	/**
	 * One is spent per successful ghost-room hit; pickups raise it by one only while it is under
	 * 99.
	 */
	public int crystals = 100;
	/**
	 * Pickups cap it at 999; shop purchases subtract the item's price.
	 */
	public short gold = 5000;
	/**
	 * Spawn points of the current map or room, checked against the view every frame by
	 * updateSpawners.
	 */
	public Vector spawnPoints = new Vector();
	public boolean fireBlocked = false;
	public boolean moveLeft = false;
	public boolean moveRight = false;
	public boolean upHeld = false;
	public boolean downHeld = false;
	public boolean fireHeld = false;
	/**
	 * Capped at 99 when a beaten ghost boss grants an extra life.
	 */
	public byte lives = 3;
	/**
	 * When set, drawMessages puts the banner lines near the top of the screen instead of the
	 * middle.
	 */
	public boolean showingText = false;
	/**
	 * Full energy; the HUD splits it into 8 pips of maxEnergy / 8 each.
	 */
	public int maxEnergy = 128;
	/**
	 * The kind 666 sky-world boss; spawnGuardian replaces it on every sky load, and clearWorld
	 * sets it to null.
	 */
	public PalthenaEntity guardian = new PalthenaEntity();
	/**
	 * Set by createMonster for kinds 666 to 669; the HUD shows its health and the boss intro moves
	 * it.
	 */
	public PalthenaEntity boss = null;
	public Command menuCommand;
	/**
	 * Shown for messageTimer frames, messageY pixels below the middle of the screen.
	 */
	public String message;
	public short messageTimer = 0;
	public int messageY = 0;
	/**
	 * Frames left of forced left (or right) movement; while counting, renderFrame overrides all
	 * other input flags.
	 */
	public int autoLeftTimer = 0;
	public int autoRightTimer = 0;
	public SolveBex_2 app = null;
	/**
	 * Kind 15 entity created in world 7 that updatePlayer keeps beside the hero.
	 */
	public PalthenaEntity turret = null;
	public SpriteLibrary spriteBank;
	public TileMap tileMap = null;
	/**
	 * Set on entering a door room; while it is true, drawBackground turns the layered background
	 * off.
	 */
	public boolean roomMode = false;
	/**
	 * Prices of the three shop slots. An item's slot is (posX / 16 - 1) / 2, so items at tiles 2,
	 * 4 and 6 map to slots 0, 1 and 2.
	 */
	public short[] prices;
	/**
	 * Screen offset of the play area, which centres it when the screen is larger than gameWidth by
	 * gameHeight.
	 */
	public int viewX;
	public int viewY;
	/**
	 * Where startLevel puts the hero when coming back out of a door room.
	 */
	public int respawnX;
	public int respawnY;
	public PalthenaEntity hero = null;
	/**
	 * True in sky worlds. It switches the hero to flying, stops the level timer and changes which
	 * attacks count against enemies.
	 */
	public boolean oddWorld = false;
	/**
	 * Set in world 7 once the view has scrolled back to x 0, which starts the final fight.
	 */
	public boolean scrollDone = false;
	/**
	 * Between 1 and 3. It sets the number of arrows allowed at once, the damage per hit outside
	 * sky worlds and the arrow's animation row.
	 */
	public byte powerLevel = 3;
	/**
	 * Arrows live 16 frames instead of 8, which doubles their range at 6 pixels per frame from 48
	 * to 96 pixels.
	 */
	public boolean redArrow = true;
	public boolean hasDoubleShot = true;
	/**
	 * helperCount is how many kind 700 helpers spawnHelpers creates; only helpers whose aux is
	 * below enhanceCount are shown.
	 */
	public byte helperCount = 3;
	public byte enhanceCount = 3;
	public PalthenaEntity[] helpers = new PalthenaEntity[3];
	public int screenWidth;
	public int screenHeight;
	/**
	 * 0 for the main level and the boss room, 1 for the shop, 2 for the ghost room and 3 for the
	 * world 6 fortress rooms.
	 */
	public byte stageType = 0;
	/**
	 * Every live entity, in update and draw order.
	 */
	public Vector actors = new Vector();
	/**
	 * While positive, drawBackground counts it down and draws without the layered background.
	 */
	public char fadeTimer = 0;
	/**
	 * These drive the spiral wipe in renderFrame. wipeCounter counts the 80 screen tiles down from
	 * wipeLength, and wipeReverse chooses covering the screen instead of uncovering it.
	 */
	public char wipeCounter = 0;
	public char wipeReverse = 0;
	public char wipeLength;
	/**
	 * Frames on which renderFrame first clears the whole canvas to black.
	 */
	public char blackoutFrames = 0;
	/**
	 * Four lines typed out letter by letter by drawMessages.
	 */
	public String[] banner = new String[4];
	/**
	 * 0 shows no banner. A positive mode clears itself once the last line is typed and bannerHold
	 * is 0, while -1 keeps the text up until textMode is reset.
	 */
	public int textMode = 0;
	public int textLine = 0;
	public int textChar = 0;
	/**
	 * renderFrame takes one off every 40 frames during normal play in the main level or boss room;
	 * at 0 the reaper comes.
	 */
	public int timeLeft = 99;
	/**
	 * The HUD is repainted only on frames where this is set, so anything that changes a HUD value
	 * sets it.
	 */
	public boolean needsRedraw = false;
	/**
	 * Tile ids that startLevel writes into the last column of a 10-wide room.
	 */
	public byte roomTileUpper;
	public byte roomTileLower;
	/**
	 * Tile that buildMap fills rooms with; it also covers the whole map once all seals are taken.
	 */
	public byte fillTile;
	/**
	 * Written over the door's upper and lower tiles when the hero comes back out of a room.
	 */
	public byte doorClosedTile;
	public byte doorOpenTile;
	/**
	 * Entities that can damage enemies in resolveDamage: arrows, the extra shot, helpers and the
	 * ghost.
	 */
	public Vector collidables = new Vector();
	/**
	 * Frames the current banner stays up and waves; drawMessages counts it down.
	 */
	public int bannerHold = 0;

	/** A game object: the hero, monsters, shots, items and effects. */
	public final class PalthenaEntity {
		/**
		 * Points added when this entity is destroyed.
		 */
		public int scoreValue;
		/**
		 * Frames of horizontal shaking left; drawActor uses up one per draw.
		 */
		public int jitterCount;
		/**
		 * Runs its AI, movement and collisions even when outside the view.
		 */
		public boolean alwaysActive;
		public byte mode;
		/**
		 * When positive, updateMonsterAI overrides posY with a sine wave around waveBaseY, scaled
		 * by this amplitude.
		 */
		public byte waveAmplitude;
		public int waveBaseY;
		/**
		 * Frames left when timed is set; many AI kinds also use it as a free-running counter.
		 */
		public int lifetime;
		/**
		 * Frames the hero has spent pushing a door; every 26th count enters or leaves the room.
		 */
		public int doorPushCount;
		/**
		 * Live children spawned through spawnChild; removeActor decrements the parent's count.
		 */
		public byte childCount;
		public boolean dead;
		/**
		 * Per-kind scratch value: the helper index, an orbit centre x, the hero's ghost-room fire
		 * cycle, or the snake boss's base y.
		 */
		public int aux;
		/**
		 * Index into sprite.sprites of the image drawn now, set by updateFrame.
		 */
		public byte frame;
		/**
		 * Incremented by every move call; velocity changes only on its multiples of 4.
		 */
		public char age;
		/**
		 * Makes updateEntity count lifetime down and kill the entity at 0.
		 */
		public boolean timed;
		/**
		 * animDelay paces animate; animFrame is the step 0 to 3 within the animation row
		 * animIndex.
		 */
		public byte animDelay;
		public byte animFrame;
		public byte animTick;
		public byte animIndex;
		/**
		 * Set once by removeActor, so its cleanup, such as dropping loot, runs only a single time.
		 */
		public boolean removed;
		/**
		 * updateEntity kills the entity as soon as it leaves the view margin.
		 */
		public boolean autoRemove;
		/**
		 * Collision and drawing size; setSprite replaces them with the sprite's own size.
		 */
		public byte width;
		public byte height;
		public int hp;
		public int attackPower;
		/**
		 * Drawn a quarter turn round instead of mirrored.
		 */
		public boolean rotated;
		/**
		 * No gravity: move forces accelY to 1 only when this is false.
		 */
		public boolean floating;
		/**
		 * When set, updateMonsterAI sets that velocity to the direction toward the hero on every
		 * update.
		 */
		public boolean chasesX;
		public boolean chasesY;
		/**
		 * +1 for right and -1 for left; shot and walking velocities are multiplied by it.
		 */
		public byte facing;
		/**
		 * Frame index used for the sprite, which can differ from kind.
		 */
		public int spriteId;
		public int kind;
		/**
		 * Recomputed each frame by updateEntity; only entities that are on screen or alwaysActive
		 * run AI, move and collide.
		 */
		public boolean onScreen;
		public boolean hidden;
		/**
		 * Invulnerability countdown: contact damage to the hero, item pickup and further hits are
		 * skipped while it is above 0.
		 */
		public char hitFlash;
		/**
		 * While positive, the entity skips update and AI, which gives a short hit stun.
		 */
		public char stunTicks;
		/**
		 * While nonzero, the entity is drawn only every other frame; updateMonsterAI counts it
		 * down.
		 */
		public int blinkTimer;
		/**
		 * Spawn point that created this entity; its spawned flag is cleared on removal so the
		 * point can fire again.
		 */
		public Spawn spawner;
		/**
		 * Kind created at this entity's position when it is removed; 0 for none.
		 */
		public byte dropType;
		/**
		 * Results of the last move call: which sides ran into a tile.
		 */
		public boolean blockedLeft;
		public boolean blockedRight;
		public boolean blockedUp;
		public boolean onGround;
		/**
		 * Skips all tile collision and snapping in move.
		 */
		public boolean noClip;
		/**
		 * Reverses facing and velX when blocked sideways.
		 */
		public boolean turnsAtWalls;
		public Frame sprite;
		/**
		 * Blinks during its last 16 frames of lifetime.
		 */
		public boolean blinksBeforeExpiry;
		/**
		 * Cap on live children; helpers reuse it as their orbit speed.
		 */
		public int maxChildren;
		/**
		 * Limits on the size of velY and velX that move keeps when applying acceleration.
		 */
		public int maxFallSpeed;
		public int maxRunSpeed;
		/**
		 * Entity that spawned this one through spawnChild.
		 */
		public PalthenaEntity parent;
		/**
		 * Kind spawned by spawnChild.
		 */
		public short childKind;
		public int posX;
		public int posY;
		/**
		 * Added to the velocity on every fourth move call.
		 */
		public int accelX;
		public int accelY;
		/**
		 * updateMonsterAI reverses the velocity at the map edges.
		 */
		public boolean bounceX;
		public boolean bounceY;
		/**
		 * Ticks between shots; fireMode 1 adds an upward and a downward shot.
		 */
		public int fireInterval;
		public byte fireMode;
		/**
		 * Kind of the projectile fired; 0 for none.
		 */
		public int shotKind;
		/**
		 * The two kind 670 parts created by a kind 669 boss.
		 */
		public PalthenaEntity partLeft;
		public PalthenaEntity partRight;
		/**
		 * Turns facing toward the hero on each AI update.
		 */
		public boolean aimsAtHero;
		/**
		 * Per-kind state. createMonster runs the AI once with -1 for setup, then sets it to 0.
		 */
		public int aiState;
		/**
		 * Flips facing on every AI update.
		 */
		public boolean mirrorDirection;
		/**
		 * Side: 0 enemy, 1 hero, 2 enemy shot, 3 hero shot or helper, 4 item, 5 inert, 7 item
		 * carrier. applyPickup and resolveDamage choose their behaviour by it.
		 */
		public byte team;
		/**
		 * Body parts of a kind 668 boss, moved by its AI.
		 */
		public Vector segments;
		/**
		 * Signed bytes, so speeds stay between -128 and 127.
		 */
		public byte velX;
		public byte velY;
		public final GameCanvas owner;

		{
			// Every new entity starts with these defaults, including aiState -1, facing right and
			// animDelay 4.
			owner = GameCanvas.this;
			scoreValue = 0;
			jitterCount = 0;
			alwaysActive = false;
			mode = -1;
			waveAmplitude = 0;
			lifetime = 0;
			doorPushCount = 0;
			childCount = 0;
			dead = false;
			frame = 0;
			age = 0;
			timed = false;
			animDelay = 4;
			animFrame = 0;
			animTick = 0;
			animIndex = 0;
			removed = false;
			autoRemove = false;
			width = 1;
			height = 1;
			hp = 1;
			attackPower = 1;
			rotated = false;
			floating = false;
			chasesX = false;
			chasesY = false;
			facing = 1;
			spriteId = 0;
			kind = 0;
			hidden = false;
			blinkTimer = 0;
			spawner = null;
			dropType = 0;
			sprite = null;
			blinksBeforeExpiry = false;
			maxChildren = 0;
			maxFallSpeed = 6;
			maxRunSpeed = 6;
			parent = null;
			childKind = 0;
			posX = 0;
			posY = 0;
			accelX = 0;
			accelY = 0;
			bounceX = false;
			bounceY = false;
			fireInterval = 32;
			fireMode = 0;
			shotKind = 0;
			aimsAtHero = false;
			aiState = -1;
			mirrorDirection = false;
			team = 0;
		}

		/**
		 * Advances one animation step every animDelay + 2 calls: with animDelay 4 the test sees
		 * animTick 0 to 5 and fires on 5. animFrame wraps after 4 steps, so each animation row
		 * needs at least 4 entries.
		 */
		public final void animate() {
			if (animTick++ > animDelay) {
				animTick = 0;
				if (++animFrame >= 4) {
					animFrame = 0;
				}
				updateFrame();
			}
		}

		public final void updateFrame() {
			// sprite.animations holds one byte[] of sprite indices per animIndex, and animFrame
			// selects from it.
			frame = ((byte[]) sprite.animations.elementAt(animIndex))[animFrame];
		}

		/**
		 * Width and height come from the sprite, so callers that need another size set it after
		 * this call, as createMonster does.
		 */
		public final void setSprite(int id) {
			sprite = (Frame) owner.spriteBank.frames.elementAt(id);
			updateFrame();
			width = sprite.width;
			height = sprite.height;
		}

		/** Applies velocity and gravity, resolving collisions against the tile map. */
		public final void move() {
			// Gravity is reapplied on every call for non-floating entities; floating ones keep
			// whatever accelY they were given.
			if (!floating) {
				accelY = 1;
			}
			// Probes along the width every probeWidth - 2 pixels. For width 16 the step is 14,
			// moved back by one on the second probe, so it tests x + 0 and x + 13.
			byte probeWidth = (byte) Math.min(16, width);
			byte step = (byte) (probeWidth - 2);
			blockedUp = false;
			onGround = false;
			if (velY != 0 && !noClip) {
				// Row just past the leading edge: below the feet when falling, above the head when
				// rising.
				int probeY = posY + velY + (velY > 0 ? height : 0);
				for (int dx = 0; dx <= width; dx += step) {
					if (dx == step) {
						dx--;
					}
					int probeX = posX + dx;
					// Anything above the map top counts as a ceiling.
					if (probeY < 0) {
						blockedUp = true;
					} else if (probeY < owner.tileMap.mapHeight * 16) {
						byte tile = owner.tileMap.getRawTile(probeX, probeY);
						// Types 16 and up block both ways; type 15 counts only when falling, since
						// 15 + 1 reaches 16, which makes it a one-way platform.
						if (owner.tileMap.tileTypes[tile] + (velY > 0 ? 1 : 0) >= 16) {
							if (velY > 0) {
								if (owner.tileMap.tileTypes[tile] == 15) {
									// one-way platforms only hold when landing from above
									if (posY + height > 16 * (probeY / 16)) {
										// The feet are already below the top of this row, so the
										// entity is passing up through the platform.
										continue;
									}
								}
								onGround = true;
								// Lands by moving velY, then lifting the bottom to the tile
								// boundary: posY 70, height 24 and velY 6 give 76 with the bottom
								// at 100, and 100 % 16 = 4 brings posY back to 72.
								posY += velY;
								posY -= (posY + height) % 16;
								velY = 0;
								break;
							}
							blockedUp = true;
							break;
						}
					}
				}
			}
			if (!noClip) {
				if (onGround) {
					// Rounds the bottom to the nearest multiple of 16, so a bottom at 98 becomes
					// 96.
					posY = 16 * ((posY + height + 8) / 16) - height;
				} else if (blockedUp) {
					// After hitting a ceiling, the top is rounded to the nearest multiple of 16.
					posY = 16 * ((posY + 8) / 16);
				}
			}
			// Sideways probes run down the body every min(12, height) pixels. For height 24 they
			// sit at 0, 12 and 23, with the 24 pulled back by one.
			byte stepY = (byte) Math.min(12, height);
			blockedRight = false;
			blockedLeft = false;
			if (velX != 0 && !noClip) {
				for (int dy = 0; dy <= height; dy += stepY) {
					if (dy == 24) {
						dy--;
					}
					int probeX;
					// Leading edge of the next position; leaving the map on either side counts as
					// a wall.
					if ((probeX = posX + velX + (velX > 0 ? width : 0)) < 0) {
						blockedLeft = true;
					} else if (probeX >= owner.tileMap.mapWidth * 16) {
						blockedRight = true;
					} else {
						int probeY;
						byte tile;
						// The tile byte must be non-negative before it can index tileTypes.
						if ((probeY = posY + dy) >= 0 && probeY < owner.tileMap.mapHeight * 16
								&& (tile = owner.tileMap.getRawTile(probeX, probeY)) >= 0
								&& owner.tileMap.tileTypes[tile] >= 16) {
							// the hero pushing against a door tile
							if (this == owner.hero && owner.timeLeft > 0 && (owner.hero.posY + 24) % 16 == 0
									&& owner.tileMap.tileTypes[tile] == 17 && probeY == posY
									&& owner.hero.animIndex != 2) {
								// The door is recorded only in the main level; inside a room the
								// earlier values stay for the return trip.
								if (owner.gameState == -1) {
									owner.doorCol = (posX + velX + (velX > 0 ? width : 0)) / 16;
									owner.doorRow = (posY + dy) / 16;
								}
								// Pushing works in the main level and inside shop, ghost and
								// fortress rooms (to leave them), but not in the boss room.
								if (owner.gameState == -1 || owner.stageType != 0) {
									// When the push count reaches a multiple of 26, helpers are
									// shown again and startLevel rebuilds the scene, so move
									// returns at once.
									if (++owner.hero.doorPushCount % 26 == 0) {
										for (int n = 0; n < 3; n++) {
											if (owner.app.gameScreen.helpers[n] != null) {
												owner.helpers[n].hidden = false;
											}
										}
										owner.hero.doorPushCount = 0;
										owner.startLevel();
										return;
									}
									// While the hero pushes, helpers and arrows are hidden.
									for (int n = 0; n < 3; n++) {
										if (owner.app.gameScreen.helpers[n] != null) {
											owner.helpers[n].hidden = true;
										}
									}
									for (int n = 0; n < 3; n++) {
										if (owner.shots[n] != null) {
											owner.shots[n].hidden = true;
										}
									}
									// The hero creeps into the door at half speed on every other
									// push frame.
									if (owner.hero.doorPushCount % 2 == 0) {
										owner.hero.posX += owner.hero.velX / 2;
									}
									// Setting these timers to 1 locks input and holds entities
									// still for the next frame; the return skips the rest of move.
									owner.stunTimer = 1;
									owner.hero.animIndex = 1;
									owner.lockTimer = 1;
									owner.transitionTimer = 1;
									return;
								}
							}
							if (velX > 0) {
								blockedRight = true;
								break;
							}
							blockedLeft = true;
							break;
						}
					}
				}
			}
			// When blocked sideways or outside the map, x snaps to the nearest multiple of 8, so
			// 37 becomes 40.
			if (!noClip) {
				if (!blockedRight && posX + width <= owner.tileMap.mapWidth * 16) {
					if (blockedLeft || posX < 0) {
						posX = 8 * ((posX + 4) / 8);
					}
				} else {
					posX = 8 * ((posX + 4) / 8);
				}
			}
			// Moves sideways only when neither side is blocked.
			if (!blockedRight && !blockedLeft) {
				posX += velX;
			} else if (turnsAtWalls) {
				facing *= -1;
				velX *= -1;
			}
			// Acceleration applies on every fourth call, and only if the new speed stays within
			// the cap. Falling from 0 with accelY 1 reaches the default cap of 6 after 24 calls.
			boolean accelerate = ++age % 4 == 0;
			if (Math.abs(velX + accelX) <= maxRunSpeed && accelerate) {
				velX += accelX;
			}
			// Landing or hitting a ceiling has already set posY above.
			if (!blockedUp && !onGround) {
				posY += velY;
			}
			if (Math.abs(velY + accelY) <= maxFallSpeed && accelerate) {
				velY += accelY;
			}
		}

		public final void resetAnim() {
			animTick = 0;
			animFrame = 0;
		}
	}

	/** A map position where an entity appears once it scrolls into view. */
	public static final class Spawn {
		/**
		 * A oneShot point sets this after spawning and never spawns again.
		 */
		public boolean consumed = false;
		/**
		 * Whether the point was in view last frame; spawning happens only on the frame it enters
		 * the view.
		 */
		public boolean inView = false;
		/**
		 * Entity kind passed to spawnMonster.
		 */
		public short kind;
		/**
		 * True while the spawned entity is alive; removeActor clears it.
		 */
		public boolean spawned = false;
		/**
		 * Spawns once per level instead of each time it scrolls back in.
		 */
		public boolean oneShot = false;
		/**
		 * Last entity created from this point.
		 */
		public PalthenaEntity entity;
		public int tileX;
		public int tileY;
	}

	public GameCanvas(SolveBex_2 app) {
		// The sprite bank must exist before loadFirstLevel, which loads frames into it.
		spriteBank = new SpriteLibrary();
		setCommandListener(this);
		menuCommand = new Command("MENU", Command.SCREEN, 0);
		addCommand(menuCommand);
		this.app = app;
		screenWidth = getWidth();
		screenHeight = getHeight();
		// The play area never exceeds the screen; displayHeight keeps 16 pixels at the bottom for
		// the HUD.
		if (screenHeight < this.app.gameHeight)
			this.app.gameHeight = screenHeight;
		if (screenWidth < this.app.gameWidth)
			this.app.gameWidth = screenWidth;
		this.app.displayWidth = this.app.gameWidth;
		this.app.displayHeight = this.app.gameHeight - 16;
		// Centres the play area: a 176-wide screen with gameWidth 160 gives viewX 8.
		viewX = getWidth() / 2 - this.app.gameWidth / 2;
		viewY = getHeight() / 2 - this.app.gameHeight / 2;
		// The first world loads before the overlay images.
		loadFirstLevel();
		loadImages();
		loadPartImage();
	}

	/**
	 * Adds spawn points on a tile grid from (startX, startY) to (endX, endY), stepping by stepX
	 * and stepY. snapMode 0 uses each grid cell as it is. Mode 1 scans down to the first tile with
	 * a getTile value under 15 that stands on one of 15 or more. Mode 2 scans down to such a tile
	 * hanging under one of 15 or more, with two free tiles below it. Modes 1 and 2 skip the cell
	 * when no tile qualifies within endY and above the last row, or when a point already sits
	 * there.
	 */
	private void placeSpawners(int type, int startX, int startY, int endX, int endY, int snapMode, int stepX, int stepY, boolean oneShot) {
		for (int x = startX; x <= endX; x += stepX) {
			for (int y = startY; y <= endY; y += stepY) {
				boolean place = false;
				int pdY = y;
				if (snapMode == 1) {
					// first free tile standing on solid ground
					for (; pdY < tileMap.mapHeight; pdY++) {
						if (tileMap.getTile(x * 16, pdY * 16) < 15 &&
								tileMap.getTile(x * 16, (pdY + 1) * 16) >= 15 &&
								pdY != tileMap.mapHeight - 1 &&
								!tileMap.solid[tileMap.mapData[x + pdY * tileMap.mapWidth]] &&
								pdY <= endY) {
							place = true;
							for (int i = 0; i < spawnPoints.size(); i++) {
								Spawn sp = (Spawn) spawnPoints.elementAt(i);
								if (sp.tileX == x && sp.tileY == pdY)
									place = false;
							}
							break;
						}
					}
					// No free spot was found below this grid cell.
					if (!place) continue;
				}
				if (snapMode == 2) {
					// first free tile hanging under a ceiling with room below
					for (; pdY < tileMap.mapHeight; pdY++) {
						if (tileMap.getTile(x * 16, pdY * 16) < 15 &&
								tileMap.getTile(x * 16, (pdY - 1) * 16) >= 15 &&
								tileMap.getTile(x * 16, (pdY + 1) * 16) < 15 &&
								tileMap.getTile(x * 16, (pdY + 2) * 16) < 15 &&
								pdY != tileMap.mapHeight - 1 &&
								!tileMap.solid[tileMap.mapData[x + pdY * tileMap.mapWidth]] &&
								pdY <= endY) {
							place = true;
							for (int i = 0; i < spawnPoints.size(); i++) {
								Spawn sp = (Spawn) spawnPoints.elementAt(i);
								if (sp.tileX == x && sp.tileY == pdY)
									place = false;
							}
							break;
						}
					}
					if (!place) continue;
				}
				Spawn spawn = new Spawn();
				spawn.tileX = x;
				spawn.tileY = pdY;
				spawn.kind = (byte) type;
				spawn.oneShot = oneShot;
				spawnPoints.addElement(spawn);
			}
		}
	}

	/**
	 * Draws the entity's current frame at its map position minus the scroll, offset into the play
	 * area by viewX and viewY.
	 */
	private void drawActor(Graphics g, PalthenaEntity e)
	{
		FrameSprite frame = (FrameSprite) e.sprite.sprites.elementAt(e.frame);
		// Rotated actors are drawn a quarter turn round.
		int transform = e.facing > 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR;
		if (e.rotated) {
			transform = Sprite.TRANS_ROT270;
			if (e.facing > 0)
				transform = Sprite.TRANS_ROT90;
		}
		// jitterCount shakes x by -1 + count % 3 and loses one per draw, so counts 4, 3, 2 and 1
		// give offsets 0, -1, 1 and 0.
		g.drawRegion(frame.image, frame.srcX, frame.srcY, frame.srcWidth, frame.srcHeight, transform,
				viewX + e.posX - tileMap.scrollX + (e.jitterCount > 0 ? -1 + e.jitterCount-- % 3 : 0),
				viewY + e.posY - tileMap.scrollY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Builds the final scene: a blank 10 by 8 room that victomap.bin then overwrites. The
	 * background is reloaded, and blankTile is changed only after the load.
	 */
	private void loadVictoryMap() {
		app.playMusic("/chant.mid", true);
		tileMap.flipped = false;
		tileMap.blankTile = -1;
		loadLevel(false);
		tileMap.loadMap("/victomap.bin", 10);
		loadBackground();
		tileMap.scrollY = 0;
		tileMap.scrollX = 0;
		tileMap.layered = true;
		tileMap.blankTile = 14;
	}

	/**
	 * offsets holds x, y pixel pairs, four per even world in the order 0, 2, 4, 6; the pair index
	 * is world / 2 * 4 + subLevel.
	 */
	private static void setStartPosition(int world, int subLevel, PalthenaEntity hero) {
		int[] offsets = {
				32, 1208, 32, 1976, 32, 1992, 16, 424,
				32, 152, 48, 152, 32, 152, 48, 152,
				32, 3304, 32, 3304, 32, 3336, 16, 456,
				15, 72 };
		// For example, world 2 with subLevel 1 gives pair 1 * 4 + 1 = 5, so x = offsets[10] = 48
		// and y = offsets[11] = 152.
		int pair = world / 2;
		hero.posX = offsets[2 * (pair * 4 + subLevel)];
		hero.posY = offsets[2 * (pair * 4 + subLevel) + 1];
	}

	/** Enters a side room through a door, or returns from it to the level. */
	public final void startLevel()
	{
		// Clears popups, text and messages; clearNonHeroes marks every other entity dead, to be
		// removed at the end of the frame.
		fortuneTimer = 0;
		popupTimer = 0;
		textMode = 0;
		needsRedraw = true;
		messageTimer = 0;
		messageY = 0;
		clearNonHeroes();
		// A gameState other than -1 means the hero is in a room, so this call leads back to the
		// level. The world is reloaded with the loaded tiles kept, and the hero returns to
		// respawnX, respawnY with 32 frames of invulnerability.
		if (gameState != -1) {
			collidables.removeAllElements();
			spawnPoints.removeAllElements();
			tileMap.layered = true;
			loadWorld(true);
			hero.posX = respawnX;
			hero.posY = respawnY;
			hero.hitFlash = 32;
			// Writes over the door's two tiles at the recorded door position.
			if (doorCol > -1) {
				tileMap.mapData[doorCol + doorRow * tileMap.mapWidth] = doorClosedTile;
				tileMap.mapData[doorCol + (doorRow + 1) * tileMap.mapWidth] = doorOpenTile;
			}
			textMode = 0;
			// The reloaded fortress map comes back with its first-era tiles, so it is upgraded
			// again for the current subLevel and the next seal is placed.
			if (world == 6) {
				upgradeTiles();
				upgradeTiles();
				spawnSeal();
				autoLeftTimer = 16;
			}
			spawnHelpers();
			return;
		}
		// Entering a door: any value other than -1 marks that the hero is in a room.
		gameState = hero.posY / 64;
		hero.facing = -1;
		// Respawn point just outside the door, on the side the hero came from: doorCol 20 with
		// velX 2 gives x 320 - 16 = 304.
		respawnX = doorCol * 16 - hero.velX * 8;
		respawnY = doorRow * 16 + 8;
		showingText = false;
		// A door in the top rows near the right end of the map finishes the stage. Before subLevel
		// 3 it starts the activeState 21 walk in an empty 10 by 8 room with subLevel advanced; on
		// subLevel 3 it leads to the boss room.
		if (doorRow < 10 && doorCol > tileMap.mapWidth - 8) {
			if (subLevel < 3) {
				spawnPoints.removeAllElements();
				activeState = 21;
				loadLevel(false);
				tileMap.scrollX = 0;
				tileMap.scrollY = 0;
				tileMap.mapWidth = 10;
				tileMap.mapHeight = 8;
				hero.posX = -16;
				hero.posY = 88;
				lockTimer = 1;
				hero.velY = 0;
				hero.noClip = true;
				hero.floating = true;
				subLevel++;
				message = "SO MANY THINGS TO DO";
				messageTimer = 64;
				spawnHelpers();
				return;
			}
			stageType = 0;
			solidTilesInFront = false;
		} else {
			// Any other door opens a shop, or a ghost room when the door column is odd.
			stageType = 1;
			if (doorCol % 2 == 1) {
				stageType = 2;
			}
		}
		// In world 6 every such door opens a fortress room.
		if (world == 6) {
			stageType = 3;
		}
		// Boss room: fortress tiles, a 16 by 16 map and the egg intro of activeState 4, with the
		// hero walking in from the left for 24 frames.
		if (stageType == 0) {
			app.playMusic("/boss.mid", true);
			tileMap.loadTiles("/fortls.png", 0, 32);
			fillTile = 29;
			tileMap.blankTile = 27;
			tileMap.resetTables();
			markSolid(new int[]{4, 5, 8, 9, 10, 11, 12, 13, 14, 15, 16, 20, 18, 26, 27, 28, 29});
			// In tileTypes, 16 blocks from every side and 15 is a one-way platform.
			byte[] types = tileMap.tileTypes;
			types[31] = types[30] = types[24] = types[23] = types[21] = types[19] = types[18] = types[17]
					= types[16] = types[19] = types[17] = types[15] = types[13] = types[10] = types[7] = types[6]
					= types[0] = 16;
			types[14] = types[7] = 15;
			activeState = 4;
			message = "GATEKEEPER ZONE";
			messageTimer = 64;
			flashTimer = 124;
			flashColor = 0;
			hero.posX = 0;
			hero.posY = 216;
			autoRightTimer = 24;
			hero.hitFlash = 160;
			eggTimer = 124;
			eggY = -32;
			tileMap.mapHeight = 16;
			tileMap.mapWidth = 16;
		} else {
			// Shop, ghost and fortress rooms: the hero enters from the right, walking left for 32
			// frames, or 16 in a ghost room.
			autoLeftTimer = 32;
			if (stageType == 2) {
				autoLeftTimer = 16;
			}
			tileMap.mapWidth = 10;
			tileMap.mapHeight = 8;
			hero.posX = 124;
			hero.posY = 88;
		}
		if (stageType > 0) {
			loadLevel(false);
		} else {
			buildBossRoom();
		}
		if (stageType > 0) {
			// In a 10-wide room, index 59 is row 5, 69 is row 6 and 79 is row 7 of the last
			// column; 74 is row 7, column 4.
			tileMap.mapData[59] = roomTileUpper;
			tileMap.mapData[69] = roomTileLower;
			tileMap.mapData[79] = (byte) ((world == 2) ? 48 : ((world == 6) ? 17 : 22));
			if (stageType == 2) {
				tileMap.mapData[74] = (byte) ((world == 2) ? 48 : 22);
			}
		}
		roomMode = true;
		tileMap.layered = false;
		tileMap.scrollX = 0;
		tileMap.scrollY = 0;
		spawnPoints.removeAllElements();
		// One spawn per room: kind 7 in a shop, otherwise this world's boss (668 in world 2, 669
		// in world 4, else 667). Later branches move it or change its kind.
		Spawn spawn = new Spawn();
		spawn.kind = stageType == 1 ? (short) 7 : (short) ((world == 2) ? 668 : ((world == 4) ? 669 : 667));
		spawn.oneShot = true;
		spawn.tileX = 6;
		spawn.tileY = 9;
		if (stageType == 2) {
			// The ghost-room boss is chosen from the door position: doorCol 13 and doorRow 5 give
			// (13 + 5 + 2) % 3 = 2.
			bossId = spriteBase + (doorCol + doorRow + 2) % 3;
			// For an already beaten boss, the room is flagged as stageType 1 and nothing is
			// spawned.
			if (bossHp[bossId - spriteBase] == 0) {
				stageType = 1;
				return;
			}
			showBanner("FREE THE", "PETRIFIED GHOST", "       ", "       ", (byte) -1);
			// The ghost joins collidables, so touching the boss with it can deal damage.
			ghost = spawnMonster(10, 0, 0);
			ghost.team = 3;
			ghost.timed = false;
			ghost.noClip = true;
			ghost.floating = true;
			collidables.addElement(ghost);
			spawn.tileX = 4;
			spawn.tileY = 4;
			spawn.kind = (short) bossId;
		}
		spawnPoints.addElement(spawn);
		// In world 4 rooms, tiles 2, 3 and 5 stop blocking.
		if (world == 4) {
			tileMap.tileTypes[5] = tileMap.tileTypes[3] = tileMap.tileTypes[2] = 0;
		}
		// Shop: the spawn becomes the keeper at tile (3, 0), and three of the five offers are put
		// on sale.
		if (stageType == 1) {
			spawn.tileX = 3;
			spawn.tileY = 0;
			short[] offers = {10, 14, 8, 9, 5};
			short[] offerPrices = {20, 110, 100, 110, 40};
			int offerCount = offers.length;
			// offerSeed picks three consecutive offers: timeLeft 80 with the door at (12, 5) gives
			// 97 % 3 = 1, so offers 14, 8 and 9.
			int offerSeed = (timeLeft + doorCol + doorRow) % 3;
			short[] selected = {offers[(offerSeed++) % offerCount],
					offers[(offerSeed++) % offerCount],
					offers[offerSeed % offerCount]};
			// Upgrades the hero already has are swapped for a crystal costing 20; indices 1 and 3
			// are where 14 and 9 sit in offers.
			for (int offerIndex = 0; offerIndex < 3; offerIndex++) {
				if (selected[offerIndex] == 14 && hasDoubleShot) {
					selected[offerIndex] = 10;
					offerPrices[1] = 20;
				}
				if (selected[offerIndex] == 9 && helperCount >= 3) {
					selected[offerIndex] = 10;
					offerPrices[3] = 20;
				}
			}
			// offerSeed was advanced twice, so this brings it back to the first pick. With start 1
			// the prices are offerPrices[1], [2] and [3].
			offerSeed -= 2;
			prices = new short[] { offerPrices[offerSeed++], offerPrices[offerSeed++], offerPrices[offerSeed] };
			// Shop items stand on tiles 2, 4 and 6 of row 2, which matches the slot formula used
			// by applyPickup and the price labels.
			for (int offerIndex = 0; offerIndex < 3; offerIndex++) {
				Spawn shopSlot = new Spawn();
				spawnPoints.addElement(shopSlot);
				shopSlot.kind = selected[offerIndex];
				shopSlot.tileY = 2;
				shopSlot.tileX = 2 + (offerIndex * 2);
			}
			showBanner("TRY BUYING FROM ME:", " ", " ", " ", (byte) -1);
		}
		// Fortress room: the spawn becomes kind 21 at tile (4, 0), with a banner chosen by
		// subLevel.
		if (stageType == 3) {
			spawn.kind = 21;
			spawn.tileX = 4;
			spawn.tileY = 0;
			if (world == 6) {
				switch (subLevel) {
					case 0:
						showBanner("YOU THOUGHT", "THAT WAS THE", "BOSS ROOM", "DIDNT YOU !", (byte) -1);
						break;
					case 1:
						showBanner("OH GHOSH !", " ", " ", " ", (byte) -1);
						break;
					default:
						showBanner("SHE REVERTS TIME", "BY FLIPPING THE", "PALACE LIKE AN", "HOURGLASS !", (byte) -1);
						break;
				}
			}
		}
		spawnHelpers();
	}

	/** Handles the hero touching an entity: damage from enemies, collecting or buying items. */
	private void applyPickup(PalthenaEntity actor)
	{
		// Touching entities has no effect in a ghost room.
		if (stageType == 2) return;
		if (overlaps(actor, hero))
		{
			// Team 0 and 2 entities hurt the hero (the else branch); team 4 items are taken once
			// their own hitFlash has run out.
			if (actor.team != 0 && actor.team != 2)
			{
				if (actor.team == 4 && actor.hitFlash == 0)
				{
					// Outside the shop items are free; in the shop their price is paid.
					if (stageType != 1)
					{
						if (actor.kind == 11)
						{
							gold += 10;
							needsRedraw = true;
							if (gold > 999)
							{
								gold = 999;
							}
						}
						// Kind 3 restarts the timer at 99 and types a banner.
						if (actor.kind == 3)
						{
							popupTimer = 128;
							popupType = 3;
							textMode = 1;
							textChar = 0;
							textLine = 0;
							banner[0] = "EXTENDED TIME!";
							banner[3] = banner[2] = banner[1] = " ";
							bannerHold = 48;
							timeLeft = 99;
						}
						else if (actor.kind == 12)
						{
							gold++;
							needsRedraw = true;
							if (gold > 999)
							{
								gold = 999;
							}
						}
						// Kinds 11, 3 and 12 also fall into the else branch below, where the final
						// kind != 17 test removes them.
						if (actor.kind == 13)
						{
							gold += 5;
							needsRedraw = true;
							if (gold > 999)
							{
								gold = 999;
							}
						}
						else
						{
							// Kind 19 is a seal. Each one gives a fresh timer and full energy, and
							// the third starts the activeState 33 scene with the whole map filled
							// by fillTile.
							if (actor.kind == 19)
							{
								subLevel++;
								timeLeft = 99;
								needsRedraw = true;
								energy = maxEnergy;
								if (subLevel >= 3)
								{
									activeState = 33;
									hero.lifetime = 0;
									hero.jitterCount = 16;
									message = "ALL SEALS OBTAINED!";
									fortuneTimer = 0;
									messageTimer = 64;
									messageY = 40;
									fadeTimer = 64;
									for (int i = 0; i < tileMap.mapData.length; i++) {
										tileMap.mapData[i] = fillTile;
									}
									return;
								}
								// With fewer than three seals, the fortress is rebuilt through
								// startLevel's return path (gameState 0) with the hero where he
								// stands, and the map takes the next era's tiles.
								upgradeTiles();
								gameState = 0;
								respawnX = hero.posX;
								respawnY = hero.posY;
								startLevel();
								loadBackground();
								applyColorFilter(world);
								actor.dead = true;
								actor.team = 5;
								message = "I TRAVELLED TIME";
								messageTimer = 64;
								flashTimer = 1;
								flashColor = -572662307;
								return;
							}
							// Kind 20 scores 100 and, outside sky worlds, kills every visible
							// enemy with a crystal (kind 10) as its drop.
							if (actor.kind == 20)
							{
								addScore(100);
								needsRedraw = true;
								flashTimer = 1;
								flashColor = -572662307;
								if (!oddWorld)
								{
									// turns every visible enemy into crystals
									for (int i = 0; i < actors.size(); i++)
									{
										PalthenaEntity monster = (PalthenaEntity) actors.elementAt(i);
										if (monster.team == 0 && monster.onScreen && !monster.hidden)
										{
											monster.team = 3;
											monster.dropType = 10;
											monster.dead = true;
										}
									}
								}
							}
							else
							{
								// Kind 9 raises enhanceCount, but not above helperCount.
								if (actor.kind == 9)
								{
									popupTimer = 128;
									popupType = 9;
									if (enhanceCount >= helperCount)
									{
										actor.dead = true;
										return;
									}
									enhanceCount++;
									textMode = 1;
									textChar = 0;
									textLine = 0;
									banner[0] = "CRYSTAL ENHANCE!";
								}
								else
								{
									// Kind 10 is a crystal, worth 10 points.
									if (actor.kind == 10)
									{
										addScore(10);
										needsRedraw = true;
										if (crystals < 99)
										{
											crystals++;
										}
										actor.dead = true;
										return;
									}
									// Kind 16 gives 300 frames of wings.
									if (actor.kind == 16)
									{
										textMode = 1;
										textChar = 0;
										textLine = 0;
										banner[0] = "WINGS OF FORTUNE!";
										banner[3] = banner[2] = banner[1] = " ";
										bannerHold = 48;
										fortuneTimer = 300;
										actor.dead = true;
										return;
									}
									// Kind 17 raises powerLevel; reaching 3 also sets redArrow.
									if (actor.kind != 17)
									{
										actor.dead = true;
										return;
									}
									if (powerLevel < 3)
										powerLevel++;
									if (powerLevel == 3)
										redArrow = true;
									textMode = 1;
									textChar = 0;
									textLine = 0;
									if (redArrow)
										banner[0] = "RED ARROW!";
									else
										banner[0] = "POWER UP!";
								}
								banner[3] = banner[2] = banner[1] = " ";
								bannerHold = 48;
							}
						}
						actor.dead = true;
						return;
					}
					// Shop purchase: the slot comes from the item's x, e.g. posX 64 gives (4 - 1)
					// / 2 = 1. With too little gold nothing happens.
					short price = prices[(actor.posX / 16 - 1) / 2];
					if (gold >= price)
					{
						gold -= price;
						needsRedraw = true;
						switch (actor.kind)
						{
							// Kind 5 adds 8 energy, 8 refills it, 9 adds a helper, 10 adds a
							// crystal and 14 gives the double shot.
							case 5:
								energy += 8;
								if (energy > maxEnergy) {
									energy = maxEnergy;
								}
								break;
							case 8:
								energy = maxEnergy;
								break;
							case 9:
								if (helperCount < 3)
									helperCount++;
								break;
							case 10:
								if (crystals < 99)
									crystals++;
								break;
							case 14:
								hasDoubleShot = true;
								break;
							default:
								break;
						}
						actor.dead = true;
						return;
					}
				}
			}
			else
			{
				// Enemy contact costs 20 frames of invulnerability, 4 energy, one enhanced helper,
				// the red arrow and one power level, though not below 1.
				hero.hitFlash = 20;
				hero.blinkTimer = 20;
				energy -= 4;
				if (enhanceCount > 0)
					enhanceCount--;
				needsRedraw = true;
				if (energy <= 0)
					activeState = 1;
				redArrow = false;
				if (powerLevel > 1)
				{
					powerLevel--;
					return;
				}
			}
		}
	}

	/**
	 * Places the seal for subLevel 1 or 2 of world 6; loadWorld places the subLevel 0 seal.
	 */
	private void spawnSeal() {
		if (subLevel == 1) {
			spawnMonster(19, 112, 128);
			return;
		}
		if (subLevel == 2) {
			spawnMonster(19, 368, 464);
		}
	}

	/** Swaps fortress tiles for their later-era versions. */
	private void upgradeTiles() {
		// The two tables run one after the other in the same pass, so at subLevel 2 a tile 0
		// becomes 16 and then 20.
		for (int i = 0; i < tileMap.mapData.length; i++) {
			if (subLevel >= 1) {
				switch (tileMap.mapData[i]) {
					case 0:
						tileMap.mapData[i] = 16;
						break;
					case 1:
						tileMap.mapData[i] = 11;
						break;
					case 2:
						tileMap.mapData[i] = 12;
						break;
					case 3:
						tileMap.mapData[i] = 28;
						break;
					case 4:
						tileMap.mapData[i] = 8;
						break;
					case 5:
						tileMap.mapData[i] = 9;
						break;
					case 6:
						tileMap.mapData[i] = 18;
						break;
					case 7:
						tileMap.mapData[i] = 22;
						break;
					case 17:
						tileMap.mapData[i] = 21;
						break;
					default:
						break;
				}
			}
			if (subLevel >= 2) {
				switch (tileMap.mapData[i]) {
					case 14:
						tileMap.mapData[i] = 27;
						break;
					case 16:
						tileMap.mapData[i] = 20;
						break;
					case 21:
						tileMap.mapData[i] = 10;
						break;
					case 22:
						tileMap.mapData[i] = 23;
						break;
					default:
						break;
				}
			}
		}
	}

	/** Checks an enemy against the hero's shots and helpers and applies the hits. */
	private void resolveDamage(PalthenaEntity actor)
	{
		// Every collidable is tested against the enemy, so several hits can land in one frame.
		for (int i = 0; i < collidables.size(); i++)
		{
			PalthenaEntity attacker = (PalthenaEntity) collidables.elementAt(i);
			// In sky worlds kind 666 is hit only by arrows and helpers, and kind 666 also needs an
			// attacker moving left, such as an arrow sent back by kind 15.
			if (!actor.dead && !attacker.dead && attacker.onScreen && overlaps(actor, attacker)
					&& (!oddWorld || attacker.kind == 1 || attacker.kind == 700 || actor.kind != 666)
					&& (actor.kind != 666 || attacker.velX < 0))
			{
				if (!oddWorld)
				{
					// Outside sky worlds damage equals powerLevel, and a survivor shakes and is
					// stunned for 4 frames.
					actor.hp -= powerLevel;
					if (actor.hp > 0)
					{
						actor.jitterCount = 4;
						actor.stunTicks = 4;
					}
				}
				else
				{
					// In sky worlds the guardian loses 1 per hit, kind 15 reacts only to arrows
					// and helpers, and kinds 4 and 28 lose the hero's attackPower.
					if (actor.kind == 666)
					{
						actor.hp--;
						actor.jitterCount = 16;
					}
					if (actor.kind == 15)
					{
						if (attacker.kind != 1 && attacker.kind != 700)
							continue;
						actor.hp--;
					}
					if (actor.kind == 4 || actor.kind == 28)
						actor.hp -= hero.attackPower;
				}
				// The attacker is used up unless it is a helper or the ghost, or the target is
				// kind 15.
				if (actor.kind != 15 && attacker.kind != 700 && attacker.kind != 10)
					attacker.dead = true;
				// In a ghost room each hit spends one crystal, and it lands only while firing has
				// the ghost attacking. Health is kept in bossHp, so it persists
				// between visits.
				if (stageType == 2 && actor.kind == 888 && actor.hitFlash == 0)
				{
					actor.hp = bossHp[bossId - spriteBase];
					if (firing && crystals > 0)
					{
						actor.jitterCount = 16;
						bossHp[bossId - spriteBase]--;
						actor.hp = bossHp[bossId - spriteBase];
						flashTimer = 2;
						flashColor = -572662307;
						crystals--;
						needsRedraw = true;
						// Boss beaten: one extra life up to 99, the ghost leaves, and the room
						// becomes stageType 1 so later visits spawn nothing.
						if (actor.hp <= 0)
						{
							transitionTimer = 50;
							showBanner("WELL DONE!", "1UP FOR YOU", "       ", "       ", (byte) -1);
							lives++;
							if (lives > 99) {
								lives = 99;
							}
							transitionTimer = 0;
							stunTimer = 64;
							stageType = 1;
							collidables.removeAllElements();
							firing = false;
							actors.removeElement(ghost);
							ghost = null;
							actor.animIndex = 1;
							actor.velY = -2;
							actor.team = 5;
						}
					}
				}
				// Every hit gives 8 frames of invulnerability; outside ghost rooms the target also
				// blinks.
				actor.hitFlash = 8;
				if (stageType != 2)
					actor.blinkTimer = 8;
				// A kill leaves a 4-frame kind 22 explosion and scores scoreValue; ghost-room
				// bosses never get here.
				if (actor.hp <= 0 && actor.kind != 888) {
					if (attacker.kind != 700)
						attacker.dead = true;
					PalthenaEntity explosion = spawnMonster(22, actor.posX, actor.posY);
					addScore(actor.scoreValue);
					needsRedraw = true;
					explosion.timed = true;
					explosion.lifetime = 4;
					explosion.team = 5;
					// Bosses of kinds 666 to 669 also burst into sparks.
					if (actor.kind >= 666 && actor.kind <= 669
							&& (actor.kind < spriteBase || actor.kind >= spriteBase + 3)) {
						attacker.dead = true;
						boss = null;
						spawnBurst(actor.posX, actor.posY);
					}
					switch (actor.kind)
					{
						case 4:
						{
							// Kind 4 drops the item at tick % 8 of this table, e.g. tick 13 gives
							// index 5, kind 11. Some entries are swapped for gold when the upgrade
							// is already owned or in sky worlds.
							int[] drops = {powerLevel == 3 ? 10 : 17,
									11,
									oddWorld || timeLeft >= 90 ? 12 : 3,
									enhanceCount < helperCount ? 9 : 12,
									oddWorld ? 12 : 16,
									11,
									20,
									oddWorld ? 12 : 23};
							byte itemType = (byte) drops[tick % drops.length];
							PalthenaEntity drop = createMonster(itemType, actor.posX, actor.posY - 4);
							// A crystal drop falls and collides instead of floating.
							if (itemType == 10)
							{
								drop.floating = false;
								drop.noClip = false;
							}
							drop.hitFlash = 4;
							drop.blinkTimer = 4;
							drop.blinksBeforeExpiry = true;
							if (!oddWorld)
								drop.velY = -4;
							else
							{
								drop.velY = 0;
								drop.floating = true;
								drop.noClip = true;
							}
							drop.team = 4;
							drop.timed = true;
							drop.lifetime = 255;
							// Kind 23 is dropped as an enemy (team 0), not as an item.
							if (itemType == 23)
							{
								drop.team = 0;
							}
							break;
						}
						// An arrow that hits kind 15 survives and flies back left at 6 pixels per
						// frame, and a line is drawn to it for 48 frames.
						case 15:
							if (attacker.kind == 1) {
								// the shot is sent back and a beam is drawn to it
								attacker.dead = false;
								attacker.velX = -6;
								attacker.facing = -1;
								attacker.autoRemove = true;
								attacker.timed = false;
								beamTimer = 48;
								beamStartX = attacker.posX - tileMap.scrollX;
								beamTarget = attacker;
								break;
							}
							actor.hitFlash = 0;
							break;
						// Other kills drop an item when the explosion ends: kind 11 for anything
						// larger than 16 in either direction, otherwise 12 for anything under 16
						// in either direction, and 13 for exactly 16 by 16. For example, 8 by 24
						// gives 11.
						default:
							explosion.dropType = 13;
							if (actor.width < 16 || actor.height < 16)
							{
								explosion.dropType = 12;
							}
							if (actor.width <= 16 && actor.height <= 16)
							{
								break;
							}
							explosion.dropType = 11;
							break;
					}
					// A defeated boss starts activeState 20, or the ending at activeState 12 in
					// world 7.
					if (actor.kind >= 666 && actor.kind != 888
							&& (actor.kind < spriteBase || actor.kind >= spriteBase + 3)) {
						explosion.dropType = 0;
						activeState = 20;
						app.playMusic("/bossdef2.mid", false);
						if (world == 7)
						{
							activeState = 12;
							hero.lifetime = 0;
						}
						else
						{
							messageTimer = 200;
							message = "VICTORY AWAITS!";
							if (oddWorld)
								message = "WELL DONE!";
							lockTimer = 200;
							if (!oddWorld)
								flashImageTimer = 200;
							flashX = 72;
							flashY = 16;
							hero.hitFlash = 204;
						}
					}
					explosion.noClip = true;
					explosion.floating = true;
					actor.dead = true;
				}
				// Every hit on a boss outside ghost rooms shakes it and flashes the screen for a
				// frame.
				if (actor.kind >= 666 && actor.kind != 888 && stageType != 2) {
					needsRedraw = true;
					actor.jitterCount = 16;
					flashTimer = 1;
					flashColor = -572662307;
				}
			}
		}
	}

	/**
	 * Four sparks fly diagonally for 16 frames: n = 0 to 3 gives velocities (4, 4), (-4, 4), (4,
	 * -4) and (-4, -4).
	 */
	private void spawnBurst(int x, int y) {
		for (int n = 0; n < 4; n++) {
			PalthenaEntity spark = spawnMonster(22, x, y);
			spark.team = 5;
			spark.timed = true;
			spark.lifetime = 16;
			spark.noClip = true;
			spark.floating = false;
			spark.velX = (byte) (4 * (1 - 2 * (n % 2)));
			spark.velY = (byte) (4 * (1 - 2 * (n / 2 % 2)));
		}
	}

	/**
	 * MENU marks the game as resumable and shows the main menu.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == menuCommand) {
			app.continueGame = true;
			app.showMainMenu();
		}
	}

	private void loadPartImage() {
		try {
			partPalthena = Image.createImage("/partpha.png");
		} catch (Exception e) {
		}
	}

	/**
	 * A failed load is caught and leaves the remaining images unset.
	 */
	private void loadImages() {
		try {
			partOne = Image.createImage("/part1.png");
			partTwo = Image.createImage("/part2.png");
			eggImage = Image.createImage("/egg.png");
			reaperImage = Image.createImage("/grimreaper.png");
		} catch (Exception e) {
		}
	}

	/**
	 * createMonster overrides this start position for kind 666: x -100 normally, or (56, 112) in
	 * world 7.
	 */
	private void spawnGuardian() {
		guardian = spawnMonster(666, 10, 3000);
		guardian.alwaysActive = true;
	}

	private PalthenaEntity spawnMonster(int kind, int x, int y) {
		return createMonster(kind, x, y);
	}

	/**
	 * Builds an entity of the given kind, with spriteId equal to kind unless its case changes it.
	 */
	private PalthenaEntity createMonster(int kind, int x, int y) {
		PalthenaEntity monster = new PalthenaEntity();
		monster.dead = false;
		monster.posX = x;
		monster.posY = y;
		monster.kind = kind;
		monster.spriteId = kind;
		// The current ghost-room boss becomes kind 888, which resolveDamage treats separately.
		if (stageType == 2 && kind == bossId) {
			monster.kind = 888;
		}
		switch (monster.kind) {
			case 1:
				monster.attackPower = 1;
				break;
			case 3:
				monster.team = 4;
				monster.blinkTimer = 4;
				monster.jitterCount = 8;
				break;
			case 4:
				monster.team = 7;
				monster.floating = true;
				break;
			case 6:
				monster.team = 5;
				monster.floating = true;
				monster.maxChildren = 4;
				// In world 0 from subLevel 2 on, kind 6 releases a single kind 28 instead of up to
				// four kind 24.
				if (world == 0 && subLevel >= 2) {
					monster.childKind = 28;
					monster.maxChildren = 1;
					break;
				}
				monster.childKind = 24;
				monster.maxChildren = 4;
				break;
			case 7:
				monster.team = 5;
				monster.posX += 8;
				monster.floating = true;
				break;
			case 10:
				monster.team = 4;
				monster.noClip = true;
				monster.floating = true;
				monster.lifetime = 256;
				break;
			case 11:
				if (oddWorld) {
					monster.floating = true;
					monster.velY = 0;
				}
				monster.team = 4;
				monster.velY = 0;
				break;
			case 12:
				monster.team = 4;
				break;
			case 13:
				monster.team = 4;
				monster.floating = true;
				break;
			case 15:
				monster.velX = -2;
				break;
			case 19:
				monster.team = 4;
				monster.blinkTimer = -1;
				monster.posX += 12;
				break;
			case 21:
				monster.team = 5;
				monster.floating = true;
				break;
			case 22:
				monster.team = 5;
				monster.spriteId = 22;
				monster.animDelay = 1;
				break;
			case 23:
				monster.floating = true;
				monster.noClip = true;
				monster.scoreValue = 50;
				break;
			case 24:
				monster.turnsAtWalls = true;
				monster.facing = monster.velX = (byte) GameUtil.sign(hero.posX - monster.posX);
				monster.scoreValue = 30;
				break;
			case 26:
				monster.velX = (byte) (2 * GameUtil.sign(hero.posX - monster.posX));
				monster.team = 2;
				monster.noClip = true;
				monster.floating = true;
				monster.timed = true;
				monster.lifetime = 32;
				break;
			case 27:
				monster.maxFallSpeed = 3;
				monster.maxRunSpeed = 3;
				monster.noClip = true;
				monster.scoreValue = 40;
				break;
			case 28:
				monster.facing = monster.velX = (byte) GameUtil.sign(hero.posX - monster.posX);
				monster.animDelay = 8;
				monster.scoreValue = 80;
				monster.hp = 4;
				break;
			case 29:
				monster.scoreValue = 40;
				monster.hp = 4;
				break;
			case 30:
				monster.scoreValue = 100;
				break;
			case 31:
				monster.scoreValue = 90;
				monster.floating = true;
				monster.noClip = true;
				monster.velY = -2;
				monster.hp = 4;
				break;
			case 32:
				monster.team = 2;
				monster.noClip = true;
				monster.floating = true;
				break;
			case 33:
				if (world == 2) {
					monster.hp = 5;
					monster.height = 32;
					monster.width = 16;
				}
				monster.scoreValue = 200;
				monster.hp = 8;
				break;
			case 34:
				monster.floating = true;
				monster.noClip = true;
				monster.hidden = true;
				monster.scoreValue = 50;
				monster.hp = 4;
				monster.blinkTimer = 8;
				monster.velY = -3;
				break;
			case 35:
				monster.spriteId = 28;
				monster.noClip = true;
				monster.floating = true;
				monster.scoreValue = 70;
				monster.hp = 8;
				break;
			case 36:
				monster.spriteId = 33;
				monster.noClip = true;
				monster.floating = true;
				monster.scoreValue = 30;
				monster.hp = 2;
				break;
			case 37:
				monster.turnsAtWalls = true;
				monster.spriteId = 28;
				monster.mirrorDirection = true;
				monster.velX = -1;
				monster.hp = 6;
				monster.scoreValue = 70;
				break;
			case 40:
				monster.floating = true;
				monster.spriteId = 27;
				monster.noClip = true;
				monster.velY = 1;
				monster.velX = 1;
				monster.scoreValue = 100;
				monster.hp = 4;
				break;
			case 41:
				monster.spriteId = 29;
				monster.velX = -1;
				monster.turnsAtWalls = true;
				monster.scoreValue = 60;
				monster.hp = 5;
				break;
			case 42:
				monster.spriteId = 31;
				monster.velX = -1;
				monster.noClip = true;
				monster.floating = true;
				monster.scoreValue = 40;
				monster.hp = 2;
				break;
			case 43:
				monster.spriteId = 32;
				monster.velX = -1;
				monster.turnsAtWalls = true;
				monster.scoreValue = 60;
				monster.hp = 4;
				break;
			case 44:
				monster.spriteId = 33;
				monster.velX = -1;
				monster.turnsAtWalls = true;
				monster.shotKind = 45;
				monster.lifetime = 20;
				monster.height = 32;
				monster.aimsAtHero = true;
				monster.hp = 6;
				monster.scoreValue = 200;
				monster.hp = 4;
				break;
			case 45:
				monster.spriteId = 34;
				monster.noClip = true;
				monster.timed = true;
				monster.autoRemove = true;
				monster.lifetime = 64;
				monster.velY = -2;
				monster.team = 3;
				break;
			case 666:
				monster.sprite = spriteBank.healthIcon;
				monster.spriteId = 29;
				monster.floating = true;
				monster.noClip = true;
				monster.team = 0;
				monster.hp = 12;
				monster.scoreValue = 1000;
				if (world == 7) {
					monster.hitFlash = 80;
					monster.scoreValue = 5000;
					monster.hp = 24;
					monster.posX = 56;
					monster.posY = 112;
					monster.hitFlash = 80;
					monster.blinkTimer = 80;
					break;
				}
				monster.posX = -100;
				break;
			case 667:
				monster.alwaysActive = true;
				monster.spriteId = 31;
				monster.hp = 20;
				monster.scoreValue = 1000;
				monster.height = 24;
				monster.width = 48;
				break;
			case 668:
				monster.alwaysActive = true;
				monster.spriteId = 29;
				monster.scoreValue = 2000;
				monster.hp = 19;
				break;
			case 669:
				monster.alwaysActive = true;
				monster.spriteId = 34;
				monster.scoreValue = 3000;
				monster.height = 32;
				monster.width = 32;
				monster.hp = 16;
				break;
			case 670:
				monster.alwaysActive = true;
				monster.spriteId = 35;
				monster.team = 2;
				monster.bounceY = true;
				monster.bounceX = true;
				monster.floating = true;
				monster.noClip = true;
				break;
			case 700:
				monster.spriteId = 26;
				monster.team = 3;
				monster.noClip = true;
				monster.floating = true;
				break;
			case 999:
				monster.spriteId = spriteBase + 3;
				monster.team = 3;
				monster.noClip = true;
				monster.autoRemove = true;
				break;
			default:
				break;
		}
		// Items created in the main level and the boss room expire after 255 frames and blink near
		// the end; seals do not expire.
		if (monster.team == 4 && stageType == 0 && monster.kind != 19) {
			monster.timed = true;
			monster.lifetime = 255;
			monster.blinksBeforeExpiry = true;
		}
		// setSprite resets width and height, so the size overrides below come after it.
		monster.setSprite(monster.spriteId);
		if (monster.kind == 667) {
			monster.height = 24;
			monster.width = 48;
		}
		if (monster.kind == 669) {
			monster.height = 32;
			monster.width = 32;
		}
		if (monster.spriteId == 33) {
			monster.turnsAtWalls = true;
			monster.height = 32;
		}
		if (monster.kind == 44) {
			monster.height = 24;
		}
		// Queued rather than added to actors, so it joins the list at the end of the frame.
		pendingMonsters.addElement(monster);
		if (monster.kind >= 666 && monster.kind < 670) {
			boss = monster;
		}
		// The AI runs once with aiState -1 for one-time setup (kind 668 builds its body, kind 669
		// its parts), and then aiState is set to 0 whatever the setup chose.
		monster.aiState = -1;
		updateMonsterAI(monster);
		monster.aiState = 0;
		return monster;
	}

	/**
	 * One game frame. Timers, spawning, scripted states and input come first. Then the background
	 * is drawn and the actors are updated, moved, collided and drawn in one pass. Finally the
	 * actor list is maintained and the overlays and countdown timers are handled.
	 */
	private void renderFrame(Graphics g) {
		blinkTick++;
		tick++;
		if (blackoutFrames > 0) {
			blackoutFrames--;
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		// The level timer drops once every 40 frames during normal play in the main level or boss
		// room, so 99 lasts 3960 frames; sky worlds never lose time.
		if (transitionTimer == 0 && stunTimer == 0 && lockTimer == 0 && activeState == 0 && stageType == 0 && tick % 40 == 0) {
			if (!oddWorld) {
				timeLeft--;
			}
			// At 0 the reaper starts (40) or keeps running (1), and TIME UP is shown.
			if (timeLeft <= 0) {
				timeLeft = 0;
				if (reaperTimer == 0) {
					reaperTimer = 40;
				} else {
					reaperTimer = 1;
				}
				message = "TIME UP!";
				messageTimer = 64;
			}
			needsRedraw = true;
		}
		if (transitionTimer == 0) {
			updateSkyWorld();
			updateSpawners();
		}
		if (activeState > 0) {
			updateScene(g);
		}
		// Forced walking overrides every input flag and releases the direction when it ends.
		if (autoLeftTimer > 0) {
			moveLeft = true;
			moveRight = false;
			upHeld = false;
			downHeld = false;
			fireHeld = false;
			autoLeftTimer--;
			if (autoLeftTimer == 0) {
				moveLeft = false;
			}
		}
		if (autoRightTimer > 0) {
			moveRight = true;
			moveLeft = false;
			upHeld = false;
			downHeld = false;
			fireHeld = false;
			autoRightTimer--;
			if (autoRightTimer == 0) {
				moveRight = false;
			}
		}
		if (transitionTimer == 0) {
			updatePlayer();
		}
		if (wipeCounter > 0) {
			tileMap.fogEnabled = true;
			// step falls from 80 to 1 as wipeCounter runs down. With wipeLength 80, wipeCounter 79
			// gives step 79, the centre cell of the order table, so the uncovering spreads
			// outward. wipeReverse maps it to 79 - step, so covering starts at the top-left corner
			// and closes in.
			int step = 80 - (wipeLength - wipeCounter);
			if (wipeReverse > 0) {
				step = 79 - step;
			}
			if (wipeLength == wipeCounter) {
				// On the first frame every tile is set covered (forward wipe) or uncovered
				// (reverse wipe).
				for (int n = 0; n < tileMap.revealed.length; n++) {
					tileMap.revealed[n] = wipeReverse > 0;
				}
			}
			// spiral order in which the screen tiles are covered or uncovered
			byte[][] order = {
					{0, 31, 30, 29, 28, 27, 26, 25, 24, 23},
					{1, 32, 55, 54, 53, 52, 51, 50, 49, 22},
					{2, 33, 56, 71, 70, 69, 68, 67, 48, 21},
					{3, 34, 57, 72, 79, 78, 77, 66, 47, 20},
					{4, 35, 58, 73, 74, 75, 76, 65, 46, 19},
					{5, 36, 59, 60, 61, 62, 63, 64, 45, 18},
					{6, 37, 38, 39, 40, 41, 42, 43, 44, 17},
					{7, 8, 9, 10, 11, 12, 13, 14, 15, 16}};
			// The matching cell flips, and the kind 22 frame is drawn on it.
			for (int row = 0; row < 8; row++) {
				for (int col = 0; col < 10; col++) {
					if (order[row][col] == step) {
						tileMap.revealed[col + row * 10] = wipeReverse <= 0;
						drawIcon(g, 22, viewX + col * 16, viewY + row * 16);
					}
				}
			}
			wipeCounter--;
			if (wipeCounter == 0) {
				tileMap.fogEnabled = false;
				wipeReverse = 0;
			}
		}
		// Everything below is clipped to the play area above the HUD.
		g.setClip(viewX, viewY, app.gameWidth, app.displayHeight);
		drawBackground(g);
		g.setClip(viewX, viewY, app.gameWidth, app.displayHeight);
		// popupType is a frame index, drawn just in front of the hero.
		if (popupTimer > 0) {
			popupTimer--;
			drawIconFlipped(g, popupType, viewX + hero.posX + hero.velX - tileMap.scrollX + (hero.facing < 0 ? -4 : hero.width - 4),
					viewY + hero.posY + hero.velY - tileMap.scrollY - 1, hero.facing > 0);
		}
		// Wings are drawn on both sides of the hero; in their last 16 frames they show only every
		// other frame.
		if (fortuneTimer > 0 && !oddWorld && (fortuneTimer > 16 || tick % 2 == 0)) {
			fortuneTimer--;
			if (hero.facing > 0) {
				drawIcon(g, 16, viewX + hero.posX + hero.velX - tileMap.scrollX + (hero.facing < 0 ? -4 : hero.width - 4),
						viewY + hero.posY + hero.velY - tileMap.scrollY - 1);
				drawIconFlipped(g, 16, viewX + hero.posX + hero.velX - tileMap.scrollX + (hero.facing < 0 ? 14 : hero.width - 22),
						viewY + hero.posY + hero.velY - tileMap.scrollY - 1, true);
			} else {
				drawIconFlipped(g, 16, viewX + hero.posX + hero.velX - tileMap.scrollX + (hero.facing < 0 ? -4 : hero.width - 4),
						viewY + hero.posY + hero.velY - tileMap.scrollY - 1, true);
				drawIcon(g, 16, viewX + hero.posX + hero.velX - tileMap.scrollX + (hero.facing < 0 ? 14 : hero.width - 22),
						viewY + hero.posY + hero.velY - tileMap.scrollY - 1);
			}
		}
		if (!solidTilesInFront) {
			tileMap.drawMap(g, viewX, viewY, 1);
		}
		if (skipFrames <= 0) {
			for (int i = 0; i < actors.size(); i++) {
				PalthenaEntity actor = (PalthenaEntity) actors.elementAt(i);
				// freezeTimer stops everything except the hero.
				if ((freezeTimer <= 0 || actor == hero) && !actor.dead) {
					// During transitions and hit stun, actors are drawn but not updated.
					if (transitionTimer == 0 && actor.stunTicks == 0) {
						updateEntity(actor);
						if (actor.onScreen || actor.alwaysActive) {
							updateMonsterAI(actor);
							if (!actor.hidden) {
								actor.animate();
							}
							actor.move();
							// Enemies and enemy shots hurt only while the hero is not
							// invulnerable, and items are collected only while energy is above 0.
							if (!actor.hidden && ((actor.team == 0 || actor.team == 2) && hero.hitFlash == 0 || actor.team == 4 && energy > 0)) {
								applyPickup(actor);
							}
							// Enemies and item carriers are tested against collidables only while
							// the hero fires or has an enhanced helper out.
							if (!actor.dead && !actor.hidden && actor.hitFlash <= 0 && (actor.team == 0 || actor.team == 7) && (firing || enhanceCount > 0)) {
								resolveDamage(actor);
							}
						}
					}
					if (actor.stunTicks > 0) {
						actor.stunTicks--;
					}
					// A blinking actor is drawn only on even blinkTick values, and only when it is
					// on screen.
					if ((actor.blinkTimer == 0 || blinkTick % 2 == 0 && actor.onScreen) && !actor.hidden) {
						if (actor == hero && stageType == 2) {
							// the ghost follows the hero in the petrified ghost room
							ghost.timed = false;
							// The ghost is shown only while crystals remain.
							if (crystals > 0) {
								ghost.hidden = false;
							} else {
								ghost.hidden = true;
							}
							ghost.posX = hero.posX + 10;
							ghost.facing = hero.facing;
							ghost.posY = hero.posY - 1;
							if (hero.facing == -1) {
								ghost.posX -= 12;
								if (ghost.rotated) {
									ghost.posX -= 12;
								}
							}
							if (ghost.rotated) {
								ghost.posY += 10;
							}
						}
						drawActor(g, actor);
						// Shop items get their price written below them and the ghost-room boss
						// its remaining health; the boss label is raised 48 pixels.
						if (stageType > 0 && stageType != 3 && (actor.team == 4 || actor.kind == 888)) {
							int offsetY = 0;
							if (actor.team == 0) {
								offsetY = -48;
							}
							g.setColor(250, 250, 250);
							String label = "";
							if (stageType == 1) {
								int slot = 0;
								try {
									slot = (actor.posX / 16 - 1) / 2;
									label = String.valueOf(prices[slot]);
								} catch (Exception e) {
								}
							} else {
								label = String.valueOf(bossHp[bossId - spriteBase]);
							}
							if (actor.team != 5) {
								GameUtil.drawText(g, label, actor.posX + actor.width / 2 + 4, actor.posY + 18 + 16 + offsetY, true);
							}
						}
					}
				}
			}
		} else {
			skipFrames--;
		}
		// Dead actors are unlinked; after each removal the scan restarts because the Vector has
		// shifted.
		int size = actors.size();
		for (int i = 0; i < size; i++) {
			PalthenaEntity actor = (PalthenaEntity) actors.elementAt(i);
			if (actor.dead) {
				removeActor(actor);
				actors.removeElement(actor);
				i = 0;
				size = actors.size();
			}
		}
		// At most one already-removed actor is dropped from the list per frame.
		for (int i = 0; i < size; i++) {
			PalthenaEntity actor = (PalthenaEntity) actors.elementAt(i);
			if (actor.removed) {
				actors.removeElement(actor);
				break;
			}
		}
		// New entities join the list only now, after the update loop has finished.
		int pendingCount = pendingMonsters.size();
		for (int i = 0; i < pendingCount; i++) {
			PalthenaEntity pending = (PalthenaEntity) pendingMonsters.elementAt(i);
			actors.addElement(pending);
		}
		pendingMonsters.removeAllElements();
		if (beamTimer > 0) {
			PalthenaEntity target = beamTarget;
			// The beam blinks, showing on two frames out of every four.
			if (blinkTick / 2 % 2 == 0 && target != null && !target.removed) {
				g.setColor(255, 255, 255);
				g.drawLine(viewX + beamStartX, viewY + target.posY - tileMap.scrollY, viewX + target.posX - tileMap.scrollX, viewY + target.posY - tileMap.scrollY);
			}
			beamTimer--;
		}
		if (solidTilesInFront) {
			tileMap.drawMap(g, viewX, viewY, 1);
		}
		drawMessages(g);
		if (effectTimer > 0) {
			if (effectIndex == 0) {
				g.drawImage(partOne, viewX + effectX, viewY + effectY, 0);
			} else {
				g.drawImage(partTwo, viewX + effectX, viewY + effectY, 0);
			}
			effectTimer--;
		}
		// The egg shows every other frame, with a shake of 0 to 2 pixels.
		if (eggTimer > 0 && eggTimer-- % 2 == 0) {
			g.drawImage(eggImage, eggTimer % 3 + viewX + eggX, viewY + eggY, 0);
		}
		if (flashImageTimer > 0) {
			if (blinkTick / 2 % 2 == 0) {
				g.drawImage(partPalthena, viewX + flashX, viewY + flashY, 0);
			}
			flashImageTimer--;
		}
		if (reaperTimer > 0 && activeState == 0) {
			// the grim reaper chases the hero once time is up
			if (reaperTimer == 40) {
				reaperY = 0;
				reaperX = -32;
			}
			// The reaper closes in by one pixel per frame on each axis toward the hero's screen
			// position, and kills on coming within 3 pixels.
			reaperX += GameUtil.sign(hero.posX - tileMap.scrollX - reaperX);
			reaperY += GameUtil.sign(hero.posY - tileMap.scrollY - reaperY);
			g.drawImage(reaperImage, viewX + reaperX, viewY + reaperY, 0);
			// Pinned to 1, so the start position above is set only once.
			reaperTimer = 1;
			if (Math.abs(reaperX - hero.posX + tileMap.scrollX) < 3 && Math.abs(reaperY - hero.posY + tileMap.scrollY) < 3) {
				activeState = 1;
				reaperTimer = 0;
				energy = 0;
				needsRedraw = true;
				flashTimer = 2;
				flashColor = 14483532;
			}
		}
		if (transitionTimer > 0) {
			transitionTimer--;
		}
		if (freezeTimer > 0) {
			freezeTimer--;
		}
	}

	/**
	 * Undoes an entity's links: its extra-shot flag, spawner, parent count, collidables entry and
	 * shot slot. Then it creates the entity's drop.
	 */
	private void removeActor(PalthenaEntity actor)
	{
		if (actor.removed) { return; }
		if (actor.kind == 14) { extraShotAlive = false; }
		actor.removed = true;
		if (actor.spawner != null) { actor.spawner.spawned = false; }
		if (actor.parent != null) { actor.parent.childCount--; }
		collidables.removeElement(actor);
		for (int n = 0; n < 3; n++) {
			if (actor == shots[n]) {
				// Freeing the slot lets updatePlayer fire again.
				shotCount--;
				shots[n] = null;
				// firing clears when no arrows are left.
				if (shotCount == 0) { firing = false; }
			}
		}
		// The drop goes through createMonster and so joins actors at the end of the frame; an
		// explosion with dropType 13 leaves a kind 13 item.
		if (actor.dropType > 0) {
			createMonster(actor.dropType, actor.posX, actor.posY);
		}
	}

	/**
	 * Marks the entities instead of removing them, so renderFrame's cleanup runs removeActor on
	 * each.
	 */
	private void clearNonHeroes()
	{
		for (int i = 0; i < actors.size(); i++) {
			PalthenaEntity a = (PalthenaEntity) actors.elementAt(i);
			if (a != hero)
				a.dead = true;
		}
	}

	/**
	 * Adds repeating kind 27 points on every 8th column and every 20th row above row 100. A map 16
	 * wide and at least 81 tall gets columns 0 and 8 with rows 0, 20, 40, 60 and 80, which is 10
	 * points.
	 */
	private void spawnCoinGrid() {
		for (int col = 0; col < tileMap.mapWidth; col++)
			for (int row = 0; row < tileMap.mapHeight; row++)
				if (col % 8 == 0 && row % 20 == 0 && row < 100) {
					Spawn sp = new Spawn();
					sp.tileX = col;
					sp.tileY = row;
					sp.kind = 27;
					sp.oneShot = false;
					spawnPoints.addElement(sp);
				}
	}

	/**
	 * flashTimer replaces the map with a solid flashColor fill for its frames; the HUD is painted
	 * only when needsRedraw is set.
	 */
	private void drawBackground(Graphics g) {
		if (!roomMode && fadeTimer <= 0) {
			tileMap.layered = true;
		} else {
			tileMap.layered = false;
			if (fadeTimer > 0)
				fadeTimer--;
		}
		if (flashTimer > 0) {
			flashTimer--;
			g.setColor(flashColor);
			g.fillRect(viewX, viewY, app.gameWidth, app.displayHeight);
		} else
			tileMap.drawMap(g, viewX, viewY, 0);
		if (needsRedraw) {
			drawHud(g);
			needsRedraw = false;
		}
	}

	private void drawIcon(Graphics g, int index, int x, int y) {
		drawIconFlipped(g, index, x, y, false);
	}

	/**
	 * Draws the first image of a frame, mirrored when flip is set.
	 */
	private void drawIconFlipped(Graphics g, int index, int x, int y, boolean flip) {
		Frame frame = (Frame) spriteBank.frames.elementAt(index);
		FrameSprite sprite = (FrameSprite) frame.sprites.elementAt(0);
		g.drawRegion(sprite.image, sprite.srcX, sprite.srcY, sprite.srcWidth, sprite.srcHeight, flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Paints the 16-pixel strip under the play area; the clip is widened to include it.
	 */
	private void drawHud(Graphics g) {
		g.setClip(viewX, viewY, app.gameWidth, app.displayHeight + 16);
		g.setColor(0, 0, 0);
		g.fillRect(viewX + 0, viewY + 112 + 16, 160, 16);
		g.setColor(255, 0, 0);
		for (int i = 0; i < 8; i++) {
			boolean empty = false;
			// Pip i is empty when energy <= i * maxEnergy / 8, so with maxEnergy 128 an energy of
			// 40 fills pips 0 to 2. Once a pip is empty the colour stays white for the rest.
			if (energy <= i * (maxEnergy / 8))
				empty = true;
			if (empty)
				g.setColor(255, 255, 255);
			g.fillRect(viewX + 128 + i * 4, viewY + 122 + 16, 2, 4);
		}
		g.setColor(255, 255, 255);
		// Left readout: gold in the main level and rooms, boss health in the boss room and sky
		// worlds, crystals in a ghost room.
		if (stageType != 2) {
			if (!oddWorld && (gameState == -1 || stageType != 0)) {
				drawIcon(g, 12, viewX + 2, viewY + 112 + 16 + 4);
				GameUtil.drawText(g, "" + gold, viewX + 14, viewY + 112 + 16, false);
			} else {
				GameUtil.drawText(g, "B:", viewX + 2, viewY + 112 + 16, false);
				if (boss != null)
					GameUtil.drawText(g, "" + (oddWorld ? guardian.hp : boss.hp), viewX + 14, viewY + 112 + 16, false);
			}
		} else {
			drawIcon(g, 10, viewX + 4, viewY + 112 + 16 + 4 - 2);
			GameUtil.drawText(g, "" + crystals, viewX + 14, viewY + 112 + 16, false);
		}
		// Sky worlds show gold where the timer would be.
		if (!oddWorld) {
			GameUtil.drawText(g, "T:" + timeLeft, viewX + 14, viewY + 112 + 16 + 8, false);
		} else {
			drawIcon(g, 12, viewX + 2, viewY + 112 + 16 + 4 + 4);
			GameUtil.drawText(g, "" + gold, viewX + 14, viewY + 112 + 16 + 8, false);
		}
		GameUtil.drawText(g, "" + app.score, viewX + 40 + 16, viewY + 120 + 16 - 8 + 4, false);
		// One icon per helper, up to three, and one for the double shot.
		if (helperCount > 0)
			drawIcon(g, 26, viewX + 112, viewY + 112 - 2 + 16 + 4);
		if (helperCount > 1)
			drawIcon(g, 26, viewX + 120, viewY - 2 + 112 + 16 + 4);
		if (helperCount > 2)
			drawIcon(g, 26, viewX + 112, viewY + 112 + 8 - 2 + 16 + 4);
		if (hasDoubleShot)
			drawIcon(g, 14, viewX + 120, viewY - 2 + 112 + 8 + 16 + 4);
		GameUtil.drawText(g, "X " + lives, viewX + 128 - 1, viewY + 112 + 16, false);
	}

	/**
	 * Losing a life drops all power-ups; in world 6 the seals also restart from 0.
	 */
	private void resetPowerUps() {
		enhanceCount = 0;
		redArrow = false;
		powerLevel = 1;
		fortuneTimer = 0;
		hero.animTick = 100;
		if (world == 6) {
			subLevel = 0;
		}
	}

	/** Runs the scripted sequences: dying, boss intros, stage clear and the ending. */
	private void updateScene(Graphics g) {
		// Start of dying: a message and a lost life, with a hop upward outside sky worlds. In sky
		// worlds the guardian hides, and in world 7 the turret bursts.
		if (activeState == 1) {
			resetPowerUps();
			message = "OH NO! WHAT A PITY!";
			hero.jitterCount = 32;
			messageTimer = 64;
			messageY = 40;
			lives--;
			activeState = 2;
			if (!oddWorld) {
				transitionTimer = 4;
			}
			hero.animIndex = 5;
			lockTimer = 2;
			hero.velY = 0;
			if (!oddWorld) {
				hero.velY = -4;
			}
			if (oddWorld) {
				transitionTimer = 0;
				lockTimer = 2;
				if (guardian != null && world < 7) {
					guardian.hidden = true;
					guardian.hitFlash = 64;
				}
				if (world == 7 && turret != null) {
					turret.hidden = true;
					spawnBurst(turret.posX + 8, turret.posY + 8);
				}
			}
			hero.velX = 0;
			hero.floating = false;
			restarting = true;
			return;
		}
		// Dying: input stays locked until the message ends. Then the level replays through
		// activeState 10, or the game ends when no lives are left.
		if (activeState == 2) {
			lockTimer = 16;
			if (oddWorld) {
				hero.velY = 4;
			} else {
				stunTimer = 16;
			}
			hero.hitFlash = 16;
			hero.blinkTimer = 16;
			if (transitionTimer == 0) {
				hero.noClip = true;
				hero.velX = 0;
				fadeTimer = 2;
			}
			if (messageTimer == 0) {
				if (lives != 0) {
					activeState = 10;
					// A lifetime of 256 also makes the activeState 10 wait end on its first check.
					hero.lifetime = 256;
					return;
				}
				finishGame(false);
				activeState = 0;
			}
		} else if (activeState == 3) {
			// Moves to the next world once the message has run out.
			transitionTimer = 48;
			if (messageTimer == 0) {
				world++;
				subLevel = 0;
				restarting = false;
				loadWorld(false);
			}
		} else if (activeState == 4 && world != 7) {
			eggX = 104;
			eggY++;
			if (autoRightTimer < 1) {
				lockTimer = 79;
			}
			boss.posX = eggX + 12 - boss.width / 2;
			if (eggTimer > 0) {
				boss.hidden = true;
				boss.posY = -64;
			} else {
				boss.hidden = false;
				boss.jitterCount = 16;
				activeState = 0;
				hero.hitFlash = 32;
				boss.blinkTimer = 16;
				boss.posY = hero.posY;
				lockTimer = 0;
				spawnBurst(boss.posX, boss.posY);
			}
		}
		// Intermission: the banner stays up until hero.lifetime passes 256, or ends at once on a
		// restart. Then the world loads for real.
		if (activeState == 10) {
			if (!restarting) {
				fadeTimer = 1;
			}
			drawHud(g);
			timeLeft = 99;
			if (!restarting) {
				delayFrames = 1;
				lockTimer = 1;
				freezeTimer = 1;
				hero.animIndex = 1;
			}
			if (restarting || hero.lifetime++ >= 256) {
				hero.lifetime = 0;
				hero.floating = false;
				hero.noClip = false;
				textMode = 0;
				// The value 11 tells loadWorld that the intermission is done, so it plays music
				// instead of showing the intermission again; showStageTitle then returns
				// activeState to 0.
				activeState = 11;
				messageTimer = 84;
				tileMap.flipped = world == 7;
				if (restarting) {
					clearWorld();
				}
				loadWorld(false);
				showStageTitle();
				if (restarting) {
					spawnHelpers();
				}
			}
		}
		switch (activeState) {
			// Ending: the hero rises and the screen flashes every third frame. The message comes
			// at 64 frames, and the walk left starts at 128.
			case 12:
				hero.lifetime++;
				lockTimer = 1;
				if (tileMap.scrollY % 16 != 0 && hero.posY > 0) {
					hero.posY--;
				}
				if (hero.lifetime % 3 == 0) {
					flashTimer = 1;
					flashColor = -572662307;
				}
				if (hero.lifetime == 64) {
					message = "YOU ARE THE HERO!";
					lockTimer = 64;
					messageTimer = 64;
				}
				if (hero.lifetime == 128) {
					activeState = 13;
					return;
				}
				break;
			// The hero is walked left until x 17, then hidden while the reverse wipe covers the
			// screen.
			case 13:
				delayFrames = 1;
				autoLeftTimer = 170;
				hero.velY = 0;
				hero.noClip = true;
				hero.floating = true;
				if (hero.posX <= 17) {
					hero.hidden = true;
					turret.hidden = true;
					activeState = 14;
					autoLeftTimer = 0;
					wipeLength = 80;
					wipeReverse = 1;
					wipeCounter = 80;
					return;
				}
				break;
			case 14:
				delayFrames = 1;
				lockTimer = 4;
				if (wipeCounter == 1) {
					fadeTimer = 1;
					tileMap.layered = false;
					tileMap.backgroundImage = null;
					flashTimer = 2;
					flashColor = 0;
				}
				if (wipeCounter == 0) {
					activeState = 15;
					tileMap.layered = false;
					tileMap.backgroundImage = null;
					return;
				}
				break;
			// Victory map: the hero is placed at the right end of its floor, facing left.
			case 15:
				oddWorld = false;
				autoLeftTimer = 0;
				hero.velX = 0;
				delayFrames = 1;
				loadVictoryMap();
				world = 8;
				activeState = 16;
				message = "OH ! PARTHENA !!";
				messageTimer = 64;
				tileMap.scrollX = 0;
				tileMap.scrollY = 0;
				hero.floating = true;
				hero.velY = 0;
				hero.velX = 0;
				hero.posX = tileMap.mapWidth * 16 - 16;
				hero.posY = 16 + tileMap.mapHeight * 16 - 32 - 8 - 16;
				hero.animIndex = 0;
				hero.updateFrame();
				hero.facing = -1;
				hero.lifetime = 0;
				return;
			// The victory scenes advance on hero.lifetime counts or positions, then show banner
			// pages 200 frames apart until finishGame(true).
			case 16:
				effectTimer = 1;
				effectIndex = 0;
				effectX = 20;
				effectY = 72;
				hero.hidden = false;
				lockTimer = 1;
				delayFrames = 1;
				hero.velX = 0;
				hero.lifetime++;
				if (hero.lifetime == 200) {
					activeState = 17;
					autoLeftTimer = 8;
					hero.velX = -1;
					hero.animIndex = 1;
					return;
				}
				break;
			case 17:
				effectTimer = 1;
				effectIndex = 1;
				lockTimer = 1;
				if (hero.posX < 80) {
					activeState = 18;
					hero.velX = 0;
					hero.animIndex = 0;
					hero.velY = -1;
					hero.lifetime = 0;
					return;
				}
				break;
			case 18:
				effectTimer = 1;
				lockTimer = 1;
				if (hero.posY <= tileMap.mapHeight * 16 - 16 - 24) {
					hero.velY = 0;
				}
				if (hero.lifetime++ == 128) {
					loadLevel(false);
					tileMap.backgroundImage = null;
					tileMap.blankTile = -1;
					activeState = 19;
					showBanner("ANGEL LAND", "IS AGAIN ", "A SAFE PLACE!", " ", (byte) -1);
					hero.velX = -1;
					hero.animIndex = 1;
					hero.lifetime = 0;
					return;
				}
				break;
			case 19:
				lockTimer = 1;
				if (hero.posX < -16) {
					hero.velX = 0;
				}
				if (hero.lifetime++ == 200) {
					showBanner("MEDUSA IS", "NOW ONLY ", "A BAD", "MEMORY!", (byte) -1);
					activeState = 120;
					hero.lifetime = 0;
					return;
				}
				break;
			// Boss defeated: the hero flies right while energy refills by one per frame and each
			// remaining time unit turns into 20 points, so 40 units give 800. Then flashY climbs
			// to 70 and the next world loads; sky worlds move on once the message ends.
			case 20:
				if (hero.onGround && lockTimer < 180 || hero.floating) {
					hero.floating = true;
					hero.noClip = true;
					hero.velY = 0;
					hero.animIndex = 1;
					hero.velX = 1;
					hero.facing = 1;
					delayFrames = 1;
				}
				if (energy < maxEnergy) {
					energy++;
				}
				needsRedraw = true;
				if (timeLeft > 0 && !oddWorld) {
					timeLeft--;
					app.score += 20;
				}
				hero.hitFlash = 2;
				if (messageTimer == 0 && (timeLeft == 0 || oddWorld) && energy >= maxEnergy && !oddWorld) {
					flashImageTimer = 1;
					flashY++;
					hero.velX = 0;
				}
				if (oddWorld && messageTimer == 0 && (timeLeft == 0 || oddWorld) || flashY >= 70) {
					world++;
					subLevel = 0;
					restarting = false;
					clearWorld();
					loadWorld(false);
					tileMap.backgroundImage = null;
					return;
				}
				break;
			// Stage cleared: the hero flies to x 160 while time is tallied and energy refilled.
			// Then the next subLevel loads with the loaded tiles kept.
			case 21:
				hero.floating = true;
				hero.animIndex = 1;
				hero.hitFlash = 1;
				hero.velY = 0;
				hero.facing = 1;
				hero.velX = 2;
				lockTimer = 1;
				if (hero.posX >= 160) {
					hero.velX = 0;
				}
				if (timeLeft > 0) {
					timeLeft--;
					app.score += 20;
				}
				if (energy < maxEnergy) {
					energy++;
					needsRedraw = true;
				}
				if (hero.posX >= 160 && timeLeft == 0 && energy >= maxEnergy) {
					energy = maxEnergy;
					timeLeft = 99;
					hero.noClip = false;
					hero.floating = false;
					activeState = 0;
					loadWorld(true);
					setStartPosition(world, subLevel, hero);
					messageTimer = 84;
					showStageTitle();
					loadBackground();
					applyColorFilter(world);
					hero.facing = 1;
					return;
				}
				break;
			// All seals taken: everything but the hero hides for 80 frames, then a banner and a
			// 48-frame rise follow. After 200 frames, with time tallied, the next world comes
			// through activeState 3.
			case 33:
				fadeTimer = 1;
				flashTimer = 1;
				hero.floating = true;
				hero.velY = 0;
				hero.velX = 0;
				hero.hitFlash = 64;
				if (hero.lifetime == 0) {
					for (int i = 0; i < actors.size(); i++) {
						((PalthenaEntity) actors.elementAt(i)).hidden = true;
					}
					hero.hidden = false;
				}
				flashColor = 0;
				if (hero.lifetime++ == 80) {
					activeState = 34;
				}
				transitionTimer = 2;
				lockTimer = 2;
				return;
			case 34:
				transitionTimer = 2;
				hero.floating = true;
				hero.velY = 0;
				hero.velX = 0;
				hero.hitFlash = 64;
				fadeTimer = 1;
				flashTimer = 1;
				lockTimer = 2;
				flashColor = 0;
				hero.blinkTimer = 1;
				showBanner(" ", " ", "TREASURES ON,", "TRIUMPH AHEAD !", (byte) -1);
				hero.hitFlash = 64;
				activeState = 35;
				hero.lifetime = 0;
				delayFrames = 2;
				return;
			case 35:
				transitionTimer = 1;
				lockTimer = 2;
				hero.floating = true;
				hero.velY = 0;
				hero.velX = 0;
				hero.hitFlash = 64;
				fadeTimer = 1;
				flashTimer = 1;
				delayFrames = 1;
				if (hero.lifetime < 48) {
					hero.posY--;
				}
				flashColor = 0;
				hero.blinkTimer = 1;
				if (hero.lifetime++ >= 96) {
					hero.animIndex = 6;
					hero.updateFrame();
					hero.animate();
				}
				if (energy < maxEnergy) {
					energy++;
				}
				needsRedraw = true;
				if (!oddWorld && timeLeft > 0) {
					timeLeft--;
					app.score += 20;
				}
				if (hero.lifetime >= 200 && energy >= maxEnergy && (timeLeft == 0 || oddWorld)) {
					activeState = 3;
				}
				break;
			// Ending text pages, each held for 200 frames.
			case 120:
				lockTimer = 1;
				if (hero.lifetime++ == 200) {
					showBanner("HERO!", "THANK YOU", "FOREVER!", " ", (byte) -1);
					activeState = 121;
					hero.lifetime = 0;
					return;
				}
				break;
			case 121:
				lockTimer = 1;
				if (hero.lifetime++ == 200) {
					showBanner("INGREDIENTS", "OF MEDUSA", "PALACE:", " ", (byte) -1);
					activeState = 122;
					hero.lifetime = 0;
					return;
				}
				break;
			case 122:
				lockTimer = 1;
				if (hero.lifetime++ == 200) {
					showBanner("MALVAGITY: 200", "EVILNESS: 500 ", "JEALOUSY: 300", "ENVY: 300 ", (byte) -1);
					activeState = 123;
					hero.lifetime = 0;
					return;
				}
				break;
			case 123:
				lockTimer = 1;
				if (hero.lifetime++ == 200) {
					showBanner("AND IT HAS", "DISAPPEARED", "FOREVER...", " ", (byte) -1);
					activeState = 124;
					hero.lifetime = 0;
					return;
				}
				break;
			case 124:
				lockTimer = 1;
				if (hero.lifetime++ == 200) {
					showBanner("THEY GAVE ME THE", "PERMIT TO HOST YOU", "IN THIS FANTASTIC", "HOUSE!", (byte) -1);
					activeState = 125;
					hero.lifetime = 0;
					return;
				}
				break;
			case 125:
				effectTimer = 1;
				effectX = 0;
				lockTimer = 1;
				if (hero.lifetime++ == 200) {
					showBanner("YES PIT", "YOU CAN STAY HERE", "AS LONG AS", "YOU WISH!", (byte) -1);
					activeState = 126;
					hero.lifetime = 0;
					return;
				}
				break;
			case 126:
				effectTimer = 1;
				lockTimer = 1;
				if (hero.lifetime++ == 200) {
					finishGame(true);
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Starts the 80-step spiral wipe and the stage name: world 2 with subLevel 1 gives SECOND
	 * NOON. Sky worlds show GOOD LUCK and turn oddWorld on.
	 */
	private void showStageTitle() {
		transitionTimer = 84;
		wipeLength = 80;
		wipeCounter = 80;
		if (world % 2 == 1) {
			oddWorld = true;
			message = "GOOD LUCK!";
		} else {
			message = (world == 0 ? "FIRST " : world == 2 ? "SECOND " : "THIRD ")
					+ (subLevel == 0 ? "MORNING" : subLevel == 1 ? "NOON" : subLevel == 2 ? "AFTERNOON" : "MIDNIGHT");
			if (world == 6) {
				message = "FORTRESS OF TIME";
			}
			messageY = 40;
		}
		activeState = 0;
	}

	/**
	 * Hands control to the end screen, passing the result twice.
	 */
	private void finishGame(boolean won)
	{
		activeState = 0;
		app.showEndScreen(won, won);
	}

	/**
	 * Returns null when the parent already has maxChildren live children.
	 */
	private PalthenaEntity spawnChild(PalthenaEntity parent) {
		PalthenaEntity child = null;
		if (parent.maxChildren > parent.childCount) {
			if ((child = spawnMonster(parent.childKind, parent.posX, parent.posY)) == null) {
				return null;
			}
			parent.childCount++;
			child.parent = parent;
			child.autoRemove = true;
		}
		return child;
	}

	/**
	 * Replaces the helpers: the old ones die, then helperCount new ones start 120 orbit steps
	 * apart (0, 120, 240).
	 */
	private void spawnHelpers()
	{
		for (int j = 0; j < helperCount; j++)
		{
			if (helpers[j] != null)
				helpers[j].dead = true;
		}
		for (int j = 0; j < helperCount; j++)
		{
			PalthenaEntity helper = spawnMonster(700, hero.posX, hero.posY);
			helpers[j] = helper;
			helper.lifetime = 120 * j;
			helper.aux = j;
			collidables.addElement(helper);
		}
	}

	private void loadFirstLevel()
	{
		loadWorld(false);
	}

	/**
	 * Needs loaded frames; with none, hero stays null. The hero is queued like any other entity
	 * and starts above the map.
	 */
	private void createHero()
	{
		if (hero != null) {
			removeActor(hero);
		}
		hero = null;
		if (spriteBank.frames.size() == 0) {
			return;
		}
		hero = new PalthenaEntity();
		hero.setSprite(0);
		hero.team = 1;
		hero.animIndex = 1;
		pendingMonsters.addElement(hero);
		hero.posY = -32;
	}

	/** Sets up the current world; with keepMap the loaded tiles and sprites are reused. */
	private void loadWorld(boolean keepMap)
	{
		// Resets timers, shots, rooms and lists; the hero is recreated on every call.
		stunTimer = 0;
		lockTimer = 0;
		solidTilesInFront = false;
		reaperTimer = 0;
		fortuneTimer = 0;
		needsRedraw = true;
		gameState = -1;
		stageType = 0;
		showingText = false;
		shots[2] = null;
		shots[1] = null;
		shots[0] = null;
		shotCount = 0;
		roomMode = false;
		turret = null;
		fadeTimer = 0;
		collidables.removeAllElements();
		spawnPoints.removeAllElements();
		actors.removeAllElements();
		createHero();
		// Full load: sprites and tile tables are rebuilt, and the hero is created again so it uses
		// the new frames.
		if (!keepMap)
		{
			timeLeft = 99;
			actors.removeAllElements();
			spriteBank.clearFrames();
			tileMap = null;
			spriteBank.loadPitTiles();
			spriteBank.loadMonsterSetA();
			spriteBank.loadMonsterSetB();
			createHero();
			hero.onGround = false;
			tileMap = new TileMap(app);
			tileMap.resetTables();
			// Default tile types: 16 blocks, 15 is one-way, 17 is a door and 6 hurts.
			byte[] types = tileMap.tileTypes;
			types[22] = types[19] = types[18] = types[17] = types[13] = types[12] = types[8] = types[7] = types[4] = types[0] = 16;
			types[28] = 16;
			types[14] = 17;
			types[39] = types[32] = 16;
			types[13] = 16;
			types[16] = 15;
			types[26] = 15;
			types[27] = types[38] = types[37] = 6;
		}
		oddWorld = false;
		hero.floating = false;
		hero.velX = 0;
		needsRedraw = true;
		spawnHelpers();
		switch (world)
		{
			case 0:
			{
				solidTilesInFront = true;
				if (!keepMap)
				{
					spriteBank.loadMonsterSetG();
					// spriteBase is taken between the world's own set and loadMonsterSetE, so it
					// marks where that shared set begins.
					spriteBase = spriteBank.frames.size();
					spriteBank.loadMonsterSetE();
					tileMap.blankTile = 2;
					roomTileLower = 13;
					roomTileUpper = 14;
					fillTile = 2;
					doorClosedTile = 7;
					doorOpenTile = 8;
					markSolid(new int[] { 1, 3, 5, 6, 9, 10, 11, 15, 16, 20, 21, 23, 24, 25, 26, 27, 29, 30, 31, 35, 36, 37, 38 });
					tileMap.loadTiles("/UnderWRD1.png", 0, 40);
					loadBackground();
				}
				String chosenMap = null;
				switch (subLevel) {
					case 0:
						chosenMap = "/map.bin";
						break;
					case 1:
						chosenMap = "/map3.bin";
						break;
					case 2:
						chosenMap = "/map2.bin";
						break;
					case 3:
						chosenMap = "/map4.bin";
						break;
					default:
						break;
				}
				tileMap.loadMap(chosenMap, 16);
				if (subLevel == 3)
					tileMap.mapHeight--;
				setStartPosition(world, subLevel, hero);
				// Spawn grids are in tiles; here kind 4 goes every 4 columns from column 4 and
				// every 9 rows from row 10, snapped to the ground and spawned once.
				placeSpawners(4, 4, 10, tileMap.mapWidth - 4, tileMap.mapHeight - 2 - 4, 1, 4, 9, true);
				placeSpawners(24, 2, 1, tileMap.mapWidth - 4, tileMap.mapHeight - 2 - 7, 1, 9, 9, true);
				placeSpawners(6, 2, 1, tileMap.mapWidth - 4, tileMap.mapHeight - 15, 2, 9, 16, true);
				if (subLevel > 0)
					placeSpawners(30, 1, 1, tileMap.mapWidth - 4, 64, 1, 9, 11, true);
				if (subLevel >= 2)
					placeSpawners(27, 0, 0, tileMap.mapWidth - 1, tileMap.mapHeight - 20, 1, 10, 10, false);
				if (subLevel >= 2)
					placeSpawners(29, 0, 0, tileMap.mapWidth - 1, 32, 1, 7, 9, false);
				// On a full load the first pass shows the intermission and returns. updateScene
				// calls loadWorld again with activeState 11 after it, and only then does the music
				// start.
				if (!keepMap)
				{
					if (activeState != 11)
					{
						if (!restarting)
							showIntermission();
						applyColorFilter(world);
						return;
					}
					app.playMusic("/lev1.mid", true);
				}
				if (!keepMap)
					applyColorFilter(world);
				break;
			}
			case 1:
			case 3:
			case 5:
			case 7:
			{
				// Sky worlds share one map and tile set. World 7 draws it upside down, starts at
				// the right end and scrolls left.
				oddWorld = true;
				tileMap.blankTile = 14;
				fillTile = 14;
				tileMap.resetTables();
				markSolid(new int[] { 0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 12, 15, 32, 34, 35 });
				tileMap.flipped = world == 7;
				if (world == 7) {
					turret = spawnMonster(15, 0, 0);
					turret.team = 5;
				}
				spriteBank.loadMonsterSetD();
				spriteBank.loadHealthIcon();
				tileMap.loadTiles("/skytls.png", 0, 36);
				loadBackground();
				tileMap.loadMap("/sky1.bin", 120);
				tileMap.scrollX = 0;
				tileMap.scrollY = 0;
				hero.posX = 64;
				if (world == 7) {
					hero.posX = tileMap.mapWidth * 16 - 48;
					tileMap.scrollX = tileMap.mapWidth * 16 - 128;
				}
				hero.posY = 160;
				// The hero rises into view at 4 pixels per frame, with input locked for 10 frames.
				hero.velY = -4;
				lockTimer = 10;
				loadSpawnTable();
				spawnGuardian();
				if (!keepMap)
				{
					if (activeState != 11)
					{
						tileMap.flipped = false;
						showIntermission();
						popupTimer = 0;
						applyColorFilter(world);
						// Outside world 7 and when not restarting, the load stops here to wait for
						// the intermission.
						if (world != 7 && !restarting) return;
						if (world == 7) {
							tileMap.flipped = true;
							hero.facing = -1;
						} else {
							hero.facing = 1;
						}
					}
					if (world == 7) {
						if (activeState != 10) app.playMusic("/lastsky.mid", true);
					} else {
						app.playMusic("/seuscene.mid", true);
					}
				}
				spriteBase = spriteBank.frames.size();
				spriteBank.loadMonsterSetE();
				if (!keepMap && !restarting)
					applyColorFilter(world);
				// The hero uses animation row 7 while flying.
				hero.animIndex = 7;
				hero.animTick = 0;
				hero.animFrame = 0;
				hero.animate();
				hero.updateFrame();
				hero.blinkTimer = 10;
				hero.hitFlash = 10;
				popupTimer = 0;
				break;
			}
			case 2:
			{
				solidTilesInFront = true;
				if (!keepMap)
				{
					tileMap.blankTile = 54;
					roomTileLower = 17;
					roomTileUpper = 18;
					fillTile = 54;
					doorClosedTile = 25;
					doorOpenTile = 24;
					tileMap.resetTables();
					oddWorld = false;
					spriteBank.loadMonsterSetC();
					spriteBase = spriteBank.frames.size();
					spriteBank.loadMonsterSetE();
					markSolid(new int[] { 0, 1, 2, 3, 5, 6, 14, 13, 12, 10, 9, 16, 22, 23, 25, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 55, 40, 41, 63, 62, 58, 59, 56, 60, 19, 57, 61 });
					tileMap.loadTiles("/overtls.png", 0, 64);
					loadBackground();
				}
				String chosenMap = null;
				// World 2 maps are 248 tiles wide, except the last, which is 64.
				int mapWidth = 248;
				switch (subLevel) {
					case 0:
						chosenMap = "/over1.bin";
						break;
					case 1:
						chosenMap = "/over2.bin";
						break;
					case 2:
						chosenMap = "/over3.bin";
						break;
					case 3:
						chosenMap = "/over4.bin";
						mapWidth = 64;
						break;
					default:
						break;
				}
				tileMap.loadMap(chosenMap, mapWidth);
				if (!keepMap)
				{
					hero.posX = 32;
					hero.posY = 152;
					setStartPosition(world, subLevel, hero);
					byte[] types = tileMap.tileTypes;
					types[48] = types[42] = types[25] = types[24] = types[21] = types[20] = types[15] = types[11] = types[8] = types[7] = types[3] = types[0] = 16;
					types[17] = 16;
					types[18] = 17;
					types[52] = 17;
					types[53] = 16;
					types[28] = types[27] = types[26] = 15;
					types[55] = types[34] = types[33] = 6;
				}
				// subLevel 2 also gets the fixed spawn table.
				if (subLevel == 2)
					loadSpawnTable();
				placeSpawners(4, 5, 1, tileMap.mapWidth - 10, tileMap.mapHeight - 1, 1, 6, 1, true);
				if (subLevel != 2) placeSpawners(6, 3, 3, tileMap.mapWidth - 10, tileMap.mapHeight - 2, 2, 7, 1, false);
				placeSpawners(24, 8, 1, tileMap.mapWidth - 4, tileMap.mapHeight - 2, 1, 9, 3, true);
				if (subLevel == 0 || subLevel == 2) placeSpawners(34, 0, 7, 100, tileMap.mapHeight - 2, 0, 8, 7, false);
				if (subLevel == 1 || subLevel == 3) placeSpawners(30, 10, 3, tileMap.mapWidth - 1, tileMap.mapHeight - 2, 1, 5, 1, false);
				if (subLevel == 0 || subLevel == 2) placeSpawners(31, 100, tileMap.mapHeight - 2, tileMap.mapWidth - 10, tileMap.mapHeight - 2, 0, 8, 128, false);
				if (subLevel >= 1) placeSpawners(27, 0, 3, tileMap.mapWidth - 1, tileMap.mapHeight - 2, 0, 16, 12, false);
				if (!keepMap)
				{
					if (activeState != 11) {
						showIntermission();
						applyColorFilter(world);
						return;
					}
					app.playMusic("/lev2.mid", true);
				}
				if (!keepMap)
					applyColorFilter(world);
				break;
			}
			case 4:
			{
				if (!keepMap)
				{
					solidTilesInFront = true;
					roomTileLower = 40;
					roomTileUpper = 41;
					fillTile = 27;
					doorClosedTile = 44;
					doorOpenTile = 45;
					spriteBank.loadMonsterSetF();
					spriteBase = spriteBank.frames.size();
					spriteBank.loadMonsterSetE();
					tileMap.blankTile = 27;
					tileMap.resetTables();
					markSolid(new int[] { 2, 3, 4, 5, 8, 9, 15, 16, 17, 18, 20, 23, 24, 25, 26, 29, 30, 3, 38, 39, 42, 43 });
					oddWorld = false;
					tileMap.loadTiles("/cloudstls.png", 0, 46);
					loadBackground();
				}
				String chosenMap = null;
				switch (subLevel) {
					case 0:
						chosenMap = "/clouds.bin";
						break;
					case 1:
						chosenMap = "/clouds2.bin";
						break;
					case 2:
						chosenMap = "/clouds3.bin";
						break;
					case 3:
						chosenMap = "/clouds4.bin";
						break;
					default:
						break;
				}
				tileMap.loadMap(chosenMap, 16);
				// The first two cloud maps lose their last row.
				if (subLevel == 0) tileMap.mapHeight--;
				if (subLevel == 1) tileMap.mapHeight--;
				setStartPosition(world, subLevel, hero);
				byte[] types = tileMap.tileTypes;
				types[61] = types[60] = types[22] = types[21] = types[19] = types[18] = types[17] = types[16] = types[15]
						= types[14] = types[13] = types[12] = types[11] = types[10] = types[7] = types[6] = types[1]
						= types[36] = types[45] = types[44] = types[0] = 16;
				types[40] = 16;
				types[41] = 17;
				types[5] = types[3] = types[2] = 15;
				types[18] = 6;
				loadSpawnTable();
				placeSpawners(4, 3, 1, tileMap.mapWidth - 4, tileMap.mapHeight - 2, 1, 5, 11, true);
				placeSpawners(6, 2, 1, tileMap.mapWidth - 4, tileMap.mapHeight - 15, 2, 9, 16, true);
				if (subLevel < 2) placeSpawners(27, 0, 0, tileMap.mapWidth - 1, tileMap.mapHeight - 8, 0, 8, 8, false);
				if (subLevel > 1) placeSpawners(29, 0, 0, tileMap.mapWidth - 1, tileMap.mapHeight - 2, 1, 7, 9, false);
				placeSpawners(30, 0, 3, tileMap.mapWidth - 1, tileMap.mapHeight - 2 - 80, 1, 7, 17, false);
				if (subLevel == 1) placeSpawners(35, 1, 3, tileMap.mapWidth - 1, tileMap.mapHeight - 2, 0, 8, 22, false);
				placeSpawners(24, 8, 1, tileMap.mapWidth - 4, tileMap.mapHeight - 2, 1, 9, 3, true);
				if (!keepMap)
				{
					if (activeState != 11) {
						showIntermission();
						applyColorFilter(world);
						return;
					}
					app.playMusic("/clouds.mid", true);
				}
				if (!keepMap)
					applyColorFilter(world);
				break;
			}
			case 6:
			{
				if (!keepMap)
				{
					tileMap.resetTables();
					spriteBank.loadMonsterSetH();
					spriteBase = spriteBank.frames.size();
					spriteBank.loadMonsterSetE();
					oddWorld = false;
					tileMap.loadTiles("/fortls.png", 0, 32);
					fillTile = 29;
					tileMap.resetTables();
					loadBackground();
				}
				tileMap.loadMap("/for.bin", 64);
				hero.posY = 32;
				hero.posX = 120;
				hero.animIndex = 2;
				hero.updateFrame();
				hero.hitFlash = 80;
				tileMap.resetTables();
				tileMap.blankTile = 29;
				byte[] types = tileMap.tileTypes;
				types[31] = types[30] = types[24] = types[23] = types[21] = types[19] = types[18] = types[17] = types[16]
						= types[19] = types[20] = types[15] = types[13] = types[10] = types[7] = types[6] = types[0] = 16;
				markSolid(new int[] { 1, 2, 3, 4, 5, 7, 8, 9, 11, 12, 13, 14, 15, 22, 23, 27, 28 });
				// Later writes override earlier ones, so tiles 25 and 26 end up as doors (17).
				types[27] = types[26] = types[14] = types[23] = types[22] = types[7] = 15;
				types[26] = 17;
				types[25] = 17;
				doorClosedTile = 25;
				doorOpenTile = 26;
				roomTileUpper = 25;
				roomTileLower = 26;
				loadSpawnTable();
				// The first seal is placed here; spawnSeal places the others.
				if (subLevel == 0)
				{
					spawnMonster(19, 368, 464);
				}
				placeSpawners(6, 4, 1, tileMap.mapWidth - 4, tileMap.mapHeight - 10, 2, 11, 16, true);
				placeSpawners(4, 2, 2, tileMap.mapWidth - 4, tileMap.mapHeight - 2, 1, 12, 11, true);
				if (subLevel == 0) {
					placeSpawners(41, 4, 0, tileMap.mapWidth - 6, tileMap.mapHeight - 50, 1, 10, 16, false);
					placeSpawners(40, 4, 0, tileMap.mapWidth - 6, tileMap.mapHeight - 2, 0, 17, 17, false);
				}
				if (subLevel == 1) placeSpawners(44, 40, 40, tileMap.mapWidth - 6, tileMap.mapHeight - 7, 1, 20, 30, false);
				if (subLevel == 1) placeSpawners(37, 0, 0, tileMap.mapWidth, tileMap.mapHeight - 2, 1, 9, 11, false);
				if (subLevel == 2) {
					placeSpawners(42, 0, 0, tileMap.mapWidth, tileMap.mapHeight - 2, 0, 11, 19, false);
					placeSpawners(43, 0, 0, tileMap.mapWidth, tileMap.mapHeight - 2, 1, 13, 15, false);
				}
				if (!keepMap)
				{
					if (activeState != 11) {
						showIntermission();
						applyColorFilter(world);
						return;
					}
					app.playMusic("/fort.mid", true);
				}
				if (!keepMap)
					applyColorFilter(world);
				break;
			}
			default:
				break;
		}
		spawnHelpers();
	}

	private void updateSpawners() {
		// With scrollX 100 the first column is 6, and with gameWidth 160 points in columns 6 to 16
		// count as visible.
		int firstCol = tileMap.scrollX / 16;
		int firstRow = tileMap.scrollY / 16;
		for (int i = 0; i < spawnPoints.size(); i++) {
			Spawn spawn = (Spawn) spawnPoints.elementAt(i);
			// A point counts as in view from the first visible column to gameWidth / 16 columns
			// beyond it, one tile more on the far side; rows work the same way with displayHeight.
			if (spawn.tileX >= firstCol && spawn.tileX - 1 < firstCol + app.gameWidth / 16 && spawn.tileY >= firstRow
					&& spawn.tileY - 1 < firstRow + app.displayHeight / 16) {
				// spawn only when the point scrolls into view, not while it stays visible
				if (!spawn.spawned && !spawn.consumed && !spawn.inView) {
					if (spawn.oneShot) {
						spawn.consumed = true;
					}
					spawn.spawned = true;
					spawn.entity = spawnMonster(spawn.kind, spawn.tileX * 16, spawn.tileY * 16);
					// In a ghost room the spawned boss is made an enemy so it can be hit and
					// labelled.
					if (stageType == 2) {
						spawn.entity.team = 0;
					}
					spawn.entity.spawner = spawn;
					// A repeating point's entity vanishes off screen, which clears spawned and
					// lets the point fire again on its next entry.
					if (!spawn.oneShot) {
						spawn.entity.autoRemove = true;
					}
					// Shop stock (points below row 0) becomes floating items to buy.
					if (stageType == 1 && spawn.tileY > 0) {
						spawn.entity.team = 4;
						spawn.entity.floating = true;
					}
				}
				spawn.inView = true;
			} else {
				spawn.inView = false;
			}
		}
	}

	/**
	 * Starts typing four lines from the first letter and holds the scene for 4 frames; mode -1
	 * keeps the text up.
	 */
	private void showBanner(String line0, String line1, String line2, String line3, byte mode) {
		showingText = true;
		textMode = mode;
		textChar = 0;
		textLine = 0;
		banner[0] = line0;
		banner[2] = line2;
		banner[1] = line1;
		banner[3] = line3;
		transitionTimer = 4;
	}

	private void drawMessages(Graphics g) {
		if (messageTimer > 0) {
			// The red box blinks two frames on and two off, while the text stays.
			if (message != null && messageTimer / 2 % 2 == 1) {
				g.setColor(150, 0, 0);
				g.fillRoundRect(0, screenHeight / 2 + messageY - 16, screenWidth, 16, 10, 10);
			}
			g.setColor(200, 200, 200);
			GameUtil.drawText(g, message, screenWidth / 2, screenHeight / 2 + messageY + 4 - 16, true);
			messageTimer--;
			if (messageTimer == 0) {
				messageY = 0;
			}
		}
		if (bannerHold > 0) {
			bannerHold--;
		}
		if (textMode != 0) {
			g.setColor(128, 128, 128);
			// typewriter effect: one more letter every second frame
			if (textChar > banner[textLine].length() - 1) {
				// Moves to the next line once past the end; on the last line the cursor stops at
				// its end.
				if (textLine < 3) {
					textLine++;
					textChar = 0;
				} else {
					textChar = banner[textLine].length() - 1;
					if (textMode > 0 && bannerHold == 0) {
						textMode = 0;
					}
				}
			}
			// Letters are 8 pixels wide and centred, so a 5-letter line on a 176-wide screen
			// starts at 88 - 20 = 68.
			for (int line = 0; line <= textLine; line++) {
				if (bannerHold > 0 && bannerHold / 2 % 2 == 0) {
					g.setColor(150, 0, 150);
					g.fillRoundRect(0, screenHeight / 2, screenWidth, (1 - bannerHold / 64) * 16, 10, 10);
				}
				String shown = "";
				for (int c = 0; c <= (line == textLine ? textChar : banner[line].length() - 1); c++) {
					shown += banner[line].charAt(c);
					String letter = String.valueOf(banner[line].charAt(c));
					int x = screenWidth / 2 - banner[line].length() * 4;
					int y = screenHeight / 2 + line * 16;
					if (activeState == 10) {
						y -= 64;
					}
					if (showingText) {
						x = screenWidth / 2 - banner[line].length() * 4;
						y = 32 + 16 * line;
					}
					// While bannerHold is above 16 the letters bob, by an amount that shrinks as
					// it runs down.
					int waveY = y - 4 - 8 + Math.max(bannerHold - 16, 0) / 2 * GameUtil.sineTable[(bannerHold + c) * 12 % 360] / 10000;
					GameUtil.drawText(g, letter, x + c * 8, viewY + waveY, false);
				}
			}
			// One more letter every second frame.
			if (tick % 2 == 0) {
				textChar++;
			}
			return;
		}
	}

	private void startFinalBoss()
	{
		app.playMusic("/finalboss.mid", true);
		activeState = 4;
		message = "FACE THE TRIUMPH!";
		messageTimer = 64;
	}

	/**
	 * Each repaint is one game tick: the scroll is set first, then renderFrame updates and draws.
	 */
	public final void paint(Graphics graphics)
	{
		if (app.slowFrame)
		{
			app.slowFrame = false;
			app.clearScreen(graphics);
			needsRedraw = true;
		}
		app.frameDrawn = false;
		// While delayFrames runs down, the scroll stays fixed.
		if (delayFrames > 0) {
			delayFrames--;
		}
		else {
			if (oddWorld && transitionTimer == 0)
			{
				// sky worlds scroll on their own
				if (world == 7)
				{
					// World 7 scrolls left one pixel per frame until x 0, then starts the final
					// boss once.
					if (tileMap.scrollX > 0) {
						tileMap.scrollX--;
					}
					else {
						if (!scrollDone)
						{
							startFinalBoss();
						}
						scrollDone = true;
					}
				}
				else
					tileMap.scrollX++;
			}
			else {
				// Centres on the hero and clamps to the map: hero.posX 300 with gameWidth 160
				// gives 228.
				tileMap.scrollX = hero.posX + 8 - app.gameWidth / 2;
				if (tileMap.scrollX < 0) tileMap.scrollX = 0;
				else if (tileMap.scrollX + app.gameWidth >= tileMap.mapWidth * 16)
					tileMap.scrollX = tileMap.mapWidth * 16 - app.gameWidth;
			}
			// Vertical scrolling follows the hero in every world and is clamped the same way.
			tileMap.scrollY = hero.posY + 12 - app.displayHeight / 2;
			if (tileMap.scrollY < 0) tileMap.scrollY = 0;
			else if (app.displayHeight + tileMap.scrollY >= tileMap.mapHeight * 16) tileMap.scrollY = tileMap.mapHeight * 16 - app.displayHeight;
		}
		renderFrame(graphics);
		graphics.setColor(255, 0, 0);
	}

	private void updatePlayer()
	{
		// Autofire acts like a held fire key.
		if (app.autofire) fireHeld = true;
		// Sky worlds zero the vertical speed each frame, so the hero moves up or down only while a
		// key is held.
		if (oddWorld)
		{
			if (world == 7) hero.velX = 0;
			hero.velY = 0;
		}
		// Inputs are dropped while locked.
		if (lockTimer > 0) {
			lockTimer--;
			moveRight = false;
			moveLeft = false;
			upHeld = false;
			downHeld = false;
			fireHeld = false;
		}
		if (stunTimer > 0)
		{
			stunTimer--;
			return;
		}
		if (oddWorld)
		{
			// Keeps the hero between 16 and 144 pixels from the view's left edge; the right limit
			// is skipped while noClip.
			if (hero.posX + 16 > tileMap.scrollX + 160 && !hero.noClip) hero.posX = tileMap.scrollX + 160 - 16;
			if (hero.posX - tileMap.scrollX < 16) hero.posX = tileMap.scrollX + 16;
			hero.animIndex = 6;
			// Below y 192 the hero is pushed back up.
			if (hero.posY > 192)
			{
				hero.velY = -2;
				hero.posY = 192;
			}
			hero.floating = true;
			hero.accelY = 0;
			// In world 7 the hero faces the guardian, and the turret sits on the side he faces,
			// turned the other way; elsewhere the hero drifts right with the scroll.
			if (world == 7)
			{
				if (tileMap.scrollX > 0) hero.velX = -1;
				hero.facing = -1;
				if (guardian != null) hero.facing = (byte) GameUtil.sign(guardian.posX - hero.posX);
				turret.facing = (byte) -hero.facing;
				turret.posX = hero.facing == -1 ? hero.posX - 2 : hero.posX + 20;
				turret.posY = hero.posY;
			}
			else hero.velX = 1;
		}
		// Falling to the last map row costs a life; with mapHeight 120 this happens once posY + 12
		// reaches 1904.
		if ((hero.posY + 12) / 16 >= tileMap.mapHeight - 1 && activeState != 10 && !oddWorld && world != 8)
		{
			activeState = 1;
		}
		// Standing on the ground stops sideways drift.
		if (hero.onGround)
		{
			if (!firing) hero.animIndex = 0;
			hero.velX = 0;
		}
		else if (!firing && hero.animIndex == 2 && hero.velY > 0)
			hero.animIndex = 3;
		// In a ghost room, fire makes the ghost attack. hero.aux counts 0 to 3 with the ghost
		// rotated, and the fifth frame resets it and clears firing, so a held key pulses.
		if (fireHeld && stageType != 1)
		{
			firing = true;
			if (stageType == 2)
			{
				if (crystals <= 0)
					firing = false;
				else if (hero.aux++ < 4)
				{
					ghost.rotated = true;
					ghost.team = 2;
				}
				else
				{
					ghost.rotated = false;
					ghost.team = 5;
					firing = false;
					hero.aux = 0;
				}
			}
			else if (shotCount < (oddWorld ? 1 : powerLevel) && !fireBlocked)
			{
				// Arrows allowed at once: powerLevel in platform worlds, one in sky worlds.
				if (oddWorld)
					hero.animIndex = 7;
				else
					hero.animIndex = 4;
				if (!app.autofire || hero.animIndex == 1)
				{
					hero.animFrame = 0;
					hero.animTick = 0;
				}
				PalthenaEntity shot = spawnMonster(1, hero.posX, hero.posY + 12);
				if (!app.autofire) hero.velY = 0;
				shot.team = 3;
				shot.animDelay = 0;
				shot.animIndex = (byte) (powerLevel - 1);
				// Arrows fly 6 pixels per frame in the facing direction; with 8 frames of life
				// that is 48 pixels, or 96 with redArrow.
				shot.velX = (byte) (6 * hero.facing);
				if (hero.facing < 0)
					shot.posX += 8;
				shot.velY = hero.velY;
				shot.facing = hero.facing;
				shot.noClip = true;
				shot.velY = 0;
				shot.floating = true;
				shot.accelY = 0;
				shot.autoRemove = true;
				shot.timed = true;
				shot.lifetime = redArrow ? 16 : 8;
				if (oddWorld)
				{
					shot.lifetime = 20;
					shot.posY -= 2;
				}
				// Only one extra shot (kind 14) is alive at a time; removeActor clears
				// extraShotAlive when it goes.
				if (hasDoubleShot && !extraShotAlive)
				{
					// The extra shot moves at half the arrow speed, rises and turns at walls for
					// 32 frames.
					PalthenaEntity extra = spawnMonster(14, hero.posX, hero.posY + 12 - 4);
					extra.team = 3;
					extra.timed = true;
					extra.lifetime = 32;
					extra.alwaysActive = true;
					extra.mirrorDirection = true;
					extra.velX = (byte) (shot.velX / 2);
					extra.turnsAtWalls = true;
					extra.autoRemove = true;
					extra.velY = -1;
					extraShotAlive = true;
					collidables.addElement(extra);
				}
				int slot;
				// powerLevel is at most 3, so a free slot exists whenever shotCount is below the
				// limit.
				for (slot = 0; slot < 3 && shots[slot] != null; slot++) {}
				shots[slot] = shot;
				collidables.addElement(shot);
				shotCount++;
			}
		}
		else if (stageType == 2) {
			// Releasing fire in a ghost room resets the ghost.
			hero.aux = 0;
			ghost.rotated = false;
			firing = false;
		}
		// Pressing down on the ground becomes a jump forward.
		if (downHeld && hero.onGround && !oddWorld)
		{
			upHeld = true;
			if (hero.facing < 0)
				moveLeft = true;
			else
				moveRight = true;
		}
		// Up means flight in sky worlds, or a jump at velY -6 from the ground. Once falling, the
		// hero glides at 1 pixel per frame, or jumps again while wings are active. Releasing up
		// bleeds off upward speed one step per frame, which gives shorter jumps.
		if (upHeld)
		{
			if (oddWorld)
			{
				hero.velY = -2;
			}
			else if (hero.onGround)
			{
				hero.velY = -6;
				hero.animIndex = 2;
			}
			if (hero.velY > 0)
			{
				if (fortuneTimer > 0)
					hero.velY = -6;
				else
					hero.velY = 1;
				if (!firing)
					hero.animIndex = 2;
			}
		}
		else if (hero.velY < 0) hero.velY++;
		// Walking speed is 2 pixels per frame.
		if (moveLeft) {
			if (!oddWorld) hero.facing = -1;
			hero.velX = -2;
			if (hero.onGround && hero.velY >= 0)
				hero.animIndex = 1;
		} else if (moveRight) {
			if (world != 7) hero.facing = 1;
			hero.velX = 2;
			if (hero.onGround && hero.velY >= 0)
				hero.animIndex = 1;
		}
		if (downHeld && oddWorld)
			hero.velY = 2;
		byte hittingTile = 0;
		try {
			// Tile under the hero's bottom centre; if the lookup throws, tile 0 is used.
			hittingTile = tileMap.getRawTile(hero.posX + 8, hero.posY + 16);
		} catch (Exception e) {}
		// tiles of type 6 hurt the hero
		if (tileMap.tileTypes[hittingTile] == 6)
		{
			// Type 6 tiles take 2 energy whenever the 4 frames of hitFlash have run out, and flash
			// the screen every 6th frame.
			if (hero.hitFlash == 0)
			{
				needsRedraw = true;
				hero.jitterCount = 4;
				hero.blinkTimer = 4;
				hero.hitFlash = 4;
				energy -= 2;
				if (energy <= 0)
					activeState = 1;
			}
			if (tick % 6 == 0)
			{
				flashTimer = 1;
				flashColor = 14483532;
			}
		}
	}

	/**
	 * Replaces all spawn points with the world's fixed table; world 0 also adds the kind 27 grid.
	 */
	private void loadSpawnTable() {
		char[] table = null;
		spawnPoints.removeAllElements();
		if (world == 0) table = GameUtil.world0Spawns;
		else if (world == 2) table = GameUtil.world2Spawns;
		else if (world == 6) table = GameUtil.world6Spawns;
		if (table != null) {
			// entries are (tileX, tileY, kind) triples
			for (int n = 0; n < table.length / 3; n++) {
				Spawn sp = new Spawn();
				sp.tileX = table[n * 3];
				sp.tileY = table[n * 3 + 1];
				sp.kind = (byte) table[n * 3 + 2];
				sp.oneShot = true;
				spawnPoints.addElement(sp);
			}
		}
		if (world == 0) {
			spawnCoinGrid();
		}
	}

	/**
	 * A 10 by 8 room filled by buildMap.
	 */
	private void loadLevel(boolean forPause)
	{
		buildMap(10, 8, forPause);
	}

	/**
	 * A 16 by 16 room; the index is row * 16 + col, so 228 is row 14, column 4 and 231 is row 14,
	 * column 7. Later worlds add tiles at columns 9 and 12.
	 */
	private void buildBossRoom()
	{
		buildMap(16, 16, true);
		tileMap.mapData[228] = 1;
		tileMap.mapData[231] = 3;
		tileMap.mapData[215] = 1;
		if (world > 0)
		{
			tileMap.mapData[233] = 3;
			tileMap.mapData[217] = 1;
			tileMap.mapData[201] = 1;
		}
		if (world > 3)
		{
			tileMap.mapData[236] = 3;
			tileMap.mapData[220] = 1;
		}
	}

	/**
	 * A new map filled with fillTile. Outside world 8 its bottom row gets a floor tile chosen by
	 * world, and preserveState picks the variants that buildBossRoom uses.
	 */
	private void buildMap(int width, int height, boolean preserveState)
	{
		tileMap.mapWidth = width;
		tileMap.mapHeight = height;
		byte[] mapData = new byte[tileMap.mapWidth * tileMap.mapHeight];
		for (int i = 0; i < mapData.length; i++)
		{
			mapData[i] = fillTile;
		}
		tileMap.mapData = mapData;
		if (world != 8)
		{
			// bottom row is the floor
			for (int x = 0; x < tileMap.mapWidth; x++)
			{
				tileMap.mapData[(tileMap.mapHeight - 1) * tileMap.mapWidth + x] =
						world == 2 ? (byte) (preserveState ? 17 : 15)
								: (world == 7 ? fillTile
								: (world == 1 ? fillTile
								: (world == 3 ? fillTile
								: (world == 5 ? fillTile
								: (world == 4 && preserveState ? (byte) 23
								: (byte) 19)))));
			}
			return;
		}
	}

	/** Shows the text screen that plays before a level starts. */
	private void showIntermission() {
		// On a restart nothing is shown.
		if (restarting) {
			return;
		}
		timeLeft = 99;
		resetHeroState();
		energy = maxEnergy;
		loadLevel(false);
		tileMap.scrollX = 0;
		tileMap.scrollY = 0;
		tileMap.mapWidth = 10;
		tileMap.mapHeight = 8;
		// The hero walks in from the left at 1 pixel per frame, unaffected by tiles.
		hero.posX = -16;
		hero.posY = 88;
		hero.velY = 0;
		hero.noClip = true;
		hero.velX = 1;
		hero.floating = true;
		activeState = 10;
		textChar = 0;
		textLine = 0;
		// -1 keeps the banner up for the whole intermission.
		textMode = -1;
		showingText = false;
		bannerHold = 0;
		blackoutFrames = 1;
		try {
			app.playMusic("/prelude.mid", false);
		} catch (Exception e) {}
		switch (world) {
			case 0:
				banner[0] = "PREPARE";
				banner[1] = "FOR A LONG";
				banner[2] = "JOURNAY, ";
				banner[3] = "PIT!";
				break;
			case 1:
			case 3:
			case 5:
				banner[0] = "YOU NEED SOME SLEEP!";
				banner[1] = "IN MY DREAM, YOU";
				banner[2] = "WILL FIGHT MEDUSA!";
				banner[3] = "HIT THE MIRRORS!";
				hero.posY = -24;
				flashImageTimer = 200;
				flashTimer = 1;
				flashColor = -572662307;
				hero.posY = -32;
				break;
			case 2:
			case 4:
			case 6:
				banner[0] = "IT WAS ONLY A DREAM";
				banner[1] = "BUT MY HEART WAS";
				banner[2] = "REPLENISHED WITH";
				banner[3] = "HOPENESS!";
				break;
			case 7:
				hero.posY = -24;
				banner[0] = "HIGH TIME TO HONOR";
				banner[1] = "PARTHENA AND WIN AT";
				banner[2] = "ULTIMATE BATTLE.";
				banner[3] = " ";
				break;
			default:
				break;
		}
		hero.lifetime = 0;
	}

	private void resetHeroState() {
		hero.animIndex = 0;
		firing = false;
		extraShotAlive = false;
	}

	/**
	 * New-game values; these differ from the field initializers, which only apply before the first
	 * reset.
	 */
	public final void resetGame() {
		restarting = false;
		extraShotAlive = false;
		world = 0;
		subLevel = 0;
		crystals = 0;
		app.score = 0;
		enhanceCount = 0;
		energy = maxEnergy;
		gold = 0;
		lives = 3;
		powerLevel = 1;
		redArrow = false;
		hasDoubleShot = false;
		helperCount = 0;
		needsRedraw = true;
		enhanceCount = 0;
	}

	/**
	 * hero becomes null, so loadWorld must follow before the next frame; both callers in
	 * updateScene do this.
	 */
	private void clearWorld() {
		scrollDone = false;
		for (int i = 0; i < 3; i++) {
			helpers[i] = null;
		}
		activeState = 0;
		oddWorld = false;
		hero.noClip = false;
		shotCount = 0;
		extraShotAlive = false;
		firing = false;
		shots[2] = null;
		shots[1] = null;
		shots[0] = null;
		guardian = null;
		hero = null;
		collidables.removeAllElements();
		actors.removeAllElements();
		energy = maxEnergy;
		timeLeft = 99;
		actors.removeAllElements();
		spawnPoints.removeAllElements();
	}

	private void markSolid(int[] tiles)
	{
		for (int i = 0; i < tiles.length; i++)
			tileMap.solid[tiles[i]] = true;
	}

	/** Counts down timed entities and tracks whether an entity is near the view. */
	private boolean updateEntity(PalthenaEntity m)
	{
		if (m.timed)
		{
			m.lifetime--;
			// During the last 16 frames, blinkTimer is set to the frames remaining.
			if (m.lifetime < 16 && m.blinksBeforeExpiry) m.blinkTimer = (char) m.lifetime;
			if (m.lifetime == 0)
			{
				m.dead = true;
				return true;
			}
		}
		// View test with a margin: with scrollX 100 and displayWidth 160, x from 68 to 275 counts
		// as on screen.
		if (m.posX + 32 >= tileMap.scrollX
				&& m.posX - 16 < tileMap.scrollX + app.displayWidth
				&& m.posY + 32 >= tileMap.scrollY
				&& m.posY - 16 < tileMap.scrollY + app.displayHeight)
		{
			m.onScreen = true;
		}
		else {
			m.onScreen = false;
			if (m.autoRemove)
				m.dead = true;
		}
		return false;
	}

	/**
	 * Boxes overlap when the centre distance plus 4 is below half the summed sizes on both axes;
	 * two 16-wide boxes 10 apart overlap (10 + 4 < 16), but 12 apart do not.
	 */
	private static boolean overlaps(PalthenaEntity a, PalthenaEntity b) {
		if ((Math.abs((a.posX + (a.width / 2)) - b.posX - (b.width / 2)) + 4 < (a.width + b.width) / 2)
				&& (Math.abs((a.posY + (a.height / 2)) - b.posY - (b.height / 2)) + 4 < (a.height + b.height) / 2))
			return true;
		return false;
	}

	/**
	 * Per-frame behaviour of an entity. It also counts down hitFlash and blinkTimer, so these run
	 * only for entities that are on screen or alwaysActive.
	 */
	private void updateMonsterAI(PalthenaEntity m)
	{
		if (m.waveAmplitude > 0) {
			// The table value is scaled by the amplitude and divided by 10000.
			m.posY = m.waveBaseY + m.waveAmplitude * GameUtil.sineTable[m.age * 16 % 360] / 10000;
		}
		if (m.bounceX && (m.posX + m.velX <= 0 || m.posX + m.velX + m.width >= tileMap.mapWidth * 16)) {
			m.velX *= -1;
		}
		if (m.bounceY && (m.posY + m.velY <= 0 || m.posY + m.velY + m.height >= tileMap.mapHeight * 16)) {
			m.velY *= -1;
		}
		// Fires every fireInterval ticks (32 by default) at 3 pixels per frame in the facing
		// direction.
		if (m.shotKind > 0 && tick % m.fireInterval == 0)
		{
			PalthenaEntity shot = spawnMonster(m.shotKind, m.posX, m.posY);
			shot.team = 2;
			shot.velX = (byte) (m.facing * 3);
			if (m.fireMode == 1)
			{
				PalthenaEntity upper = spawnMonster(m.shotKind, m.posX, m.posY);
				m.team = 2;
				PalthenaEntity lower = spawnMonster(m.shotKind, m.posX, m.posY);
				lower.team = 2;
				upper.velY = -1;
				upper.velX = (byte) (m.facing * 3);
				lower.velX = (byte) (m.facing * 3);
				lower.velY = 1;
			}
		}
		if (m.hitFlash > 0)
		{
			m.hitFlash--;
		}
		if (m.blinkTimer > 0) {
			m.blinkTimer--;
		}
		if (m.mirrorDirection)
		{
			m.facing *= -1;
		}
		byte direction = (byte) GameUtil.sign(hero.posX - m.posX);
		if (m.aimsAtHero) {
			m.facing = direction;
		}
		if (m.chasesX)
		{
			m.velX = direction;
		}
		if (m.chasesY)
		{
			m.velY = direction;
		}
		switch (m.kind)
		{
			// Kind 6 releases a falling child every 96 of its frames while below maxChildren.
			case 6:
			{
				PalthenaEntity child;
				if (m.lifetime++ % 96 == 0 && (child = spawnChild(m)) != null) {
					child.velX = 0;
					child.velY = 1;
					child.floating = false;
					return;
				}
				return;
			}
			// Homing kinds accelerate toward the hero on both axes.
			case 23:
			case 27:
			case 40:
			case 42:
				m.accelX = GameUtil.sign(-m.posX + hero.posX);
				m.facing = (byte) m.accelX;
				m.accelY = GameUtil.sign(-m.posY + hero.posY);
				m.scoreValue = 20;
				return;
			// Walkers move along facing only while on the ground.
			case 24:
			case 33:
			case 37:
			case 41:
			case 43:
				if (m.onGround) {
					m.velX = m.facing;
					return;
				}
				m.velX = 0;
				return;
			// Kind 28 hops toward the hero when it stands and tick is a multiple of 9.
			case 28:
				if (tick % 9 == 0 && m.onGround)
				{
					m.animIndex = 1;
					m.velY = -4;
					m.resetAnim();
					m.velX = (byte) GameUtil.sign(hero.posX - m.posX);
				}
				else if (m.onGround)
				{
					m.velX = 0;
					m.animIndex = 0;
					m.resetAnim();
				}
				m.aimsAtHero = true;
				return;
			// Kind 29 rises through tiles while tracking the hero's x, drops once above him, and
			// rises again after 16 frames on the ground.
			case 29:
				switch (m.aiState)
				{
					case -1:
						m.aiState = 0;
						m.noClip = true;
						m.lifetime = 0;
						m.aimsAtHero = true;
						return;
					case 0:
						m.velY = -2;
						m.chasesX = true;
						if (m.posY < hero.posY) {
							m.aiState = 1;
							m.floating = false;
							m.noClip = false;
							m.lifetime = 0;
							return;
						}
						return;
					case 1:
						m.chasesX = false;
						m.velX = 0;
						if (m.onGround && m.lifetime++ == 16) {
							m.aiState = 0;
							m.floating = true;
							m.noClip = true;
							m.lifetime = 0;
							break;
						}
						return;
					default:
						break;
				}
				return;
			// Kind 30 stays hidden until the hero comes within 40 by 32 pixels after 20 frames. It
			// shows for 15 frames, fires kind 26 until tick reaches a multiple of 100, then rests
			// 20 frames.
			case 30:
				switch (m.aiState)
				{
					case 0:
						if (m.lifetime > 20 && Math.abs(m.posX - hero.posX) < 40 && Math.abs(m.posY - hero.posY) < 32)
						{
							m.lifetime = 0;
							m.aiState = 1;
							m.resetAnim();
						}
						m.animIndex = 0;
						m.hidden = true;
						m.lifetime++;
						m.shotKind = 0;
						return;
					case 1:
						m.animIndex = 0;
						m.hidden = false;
						if (m.lifetime++ == 15)
						{
							m.aiState = 2;
						}
						return;
					case 2:
						m.animIndex = 1;
						m.shotKind = 26;
						m.facing = (byte) GameUtil.sign(hero.posX - m.posX);
						if (tick % 100 == 0)
						{
							m.lifetime = 0;
							m.animIndex = 0;
							m.aiState = 3;
							return;
						}
						return;
					case 3:
						if (m.lifetime++ == 20)
						{
							m.aiState = 0;
						}
						m.shotKind = 0;
						break;
					default:
						break;
				}
				return;
			// Kind 31 waits until the hero is level with it and within 48 pixels, then falls 32
			// frames later.
			case 31:
				if (m.aiState == -1)
				{
					if (Math.abs(hero.posY - 16 - m.posY) < 4 && Math.abs(hero.posX - m.posX) < 48)
					{
						m.aiState = 0;
						m.velY = 0;
						return;
					}
					return;
				}
				if (m.aiState == 0 && m.lifetime++ == 32) {
					m.accelY = 1;
					m.autoRemove = true;
					return;
				}
				return;
			case 32:
				if (m != null)
				{
					if (activeState != 0)
						break;
					m.hidden = false;
					return;
				}
				return;
			// Kind 34 drops once the hero is within 32 pixels sideways.
			case 34:
				if (Math.abs(hero.posX - m.posX) < 32)
				{
					m.hidden = false;
					m.velY = 3;
					return;
				}
				return;
			case 35:
				// Kind 35 spawns three orbiters 20 pixels apart during setup, then jitters up and
				// down.
				switch (m.aiState)
				{
					case -1:
						m.aiState = 0;
						for (int i = 0; i < 3; i++) {
							PalthenaEntity orbiter = spawnMonster(36, m.posX + (i - 1) * 20, m.posY);
							orbiter.aux = m.posX;
							orbiter.lifetime = i * 90;
						}
						return;
					case 0:
						m.velY = (byte) (m.lifetime++ / 2 % 2 == 0 ? 1 : -1);
						break;
					default:
						break;
				}
				return;
			case 36:
				// The start values i * 90 put the three orbiters 90 table steps apart; at 4 steps
				// per frame one swing of 32 pixels each way takes 90 frames.
				m.posX = m.aux + 32 * GameUtil.sineTable[(m.lifetime += 4) % 360] / 10000;
				return;
			case 44:
				// Kind 44 turns and jumps when counters mixed with the hero's position hit
				// multiples of 17 and 49.
				if ((m.aux++ + hero.posY) % 17 == 0)
				{
					m.velX *= -1;
				}
				if ((m.aux + hero.posX) % 49 == 0)
				{
					m.velY = -4;
					return;
				}
				return;
			case 666:
				// The world 7 guardian; in other sky worlds updateSkyWorld moves it.
				if (world == 7)
				{
					if (scrollDone)
					{
						fadeTimer = 1;
						flashTimer = 1;
						flashColor = 11341840;
						// Every 33 frames of age it fires two kind 26 lasers, left and right,
						// curving toward the hero's height.
						if (m.age % 33 == 0)
						{
							PalthenaEntity laser = spawnMonster(26, m.posX + 20, m.posY + 28);
							laser.accelY = GameUtil.sign(-laser.posY + hero.posY);
							laser.velX = -3;
							laser.autoRemove = true;
							laser.lifetime = 32;
							PalthenaEntity laser2 = spawnMonster(26, m.posX + 20, m.posY + 28);
							laser2.accelY = GameUtil.sign(-laser2.posY + hero.posY);
							laser2.velX = 3;
							laser2.autoRemove = true;
							laser2.lifetime = 32;
						}
					}
					// States: -1 waits for the scroll to end, 0 stays invulnerable for 200 frames,
					// 1 chases for 400, and 2 flies back to (56, 112).
					switch (m.aiState)
					{
						case -1:
							if (scrollDone) {
								m.aiState = 0;
								return;
							}
							return;
						case 0:
							if (scrollDone) {
								m.lifetime++;
								m.blinkTimer = 3;
								m.hitFlash = 3;
								if (m.lifetime == 200) {
									m.aiState = 1;
									m.lifetime = 0;
									return;
								}
								return;
							}
							m.hitFlash = 8;
							return;
						case 1:
							m.accelX = GameUtil.sign(-m.posX + hero.posX);
							m.accelY = GameUtil.sign(-m.posY + hero.posY);
							m.lifetime++;
							if (m.lifetime == 400)
							{
								m.aiState = 2;
								m.lifetime = 0;
								return;
							}
							return;
						case 2:
						{
							// returns to its home position
							m.accelY = 0;
							m.accelX = 0;
							m.velX = (byte) GameUtil.sign(56 - guardian.posX);
							m.velY = (byte) GameUtil.sign(112 - guardian.posY);
							if (Math.abs(guardian.posX - 56) < 8 && Math.abs(guardian.posY - 112) < 8)
							{
								m.aiState = 0;
								m.velX = 0;
								m.velY = 0;
								break;
							}
							return;
						}
						default:
							break;
					}
					return;
				}
				return;
			// Kind 667 jumps at velY -5 when its counter hits multiples of 40. Between jumps it
			// walks toward the hero, stopping when the counter hits a multiple of 22.
			case 667:
				m.team = 0;
				switch (m.aiState)
				{
					case -1:
						m.aimsAtHero = true;
						m.fireMode = 1;
						m.aiState = 0;
						m.fireInterval = 32;
						m.shotKind = 26;
						return;
					case 0:
						if (m.lifetime++ % 40 == 0)
						{
							m.aiState = 1;
							m.velY = -5;
							m.aimsAtHero = false;
						}
						if (m.lifetime % 30 == 0)
						{
							m.aiState = 2;
							return;
						}
						return;
					case 1:
						if (!m.onGround && m.posY + m.height <= tileMap.mapHeight * 16 - 16)
						{
							break;
						}
						m.velY = 0;
						m.aiState = 0;
						m.aimsAtHero = true;
						break;
					case 2:
						break;
					default:
						return;
				}
				m.velX = (byte) GameUtil.sign(hero.posX - m.posX);
				if (m.lifetime++ % 22 != 0)
				{
					return;
				}
				m.aiState = 0;
				m.velX = 0;
				m.aimsAtHero = true;
				return;
			case 668:
			{
				// Kind 668 is a snake of ten segments moving sideways on a sine wave.
				switch (m.aiState)
				{
					case -1:
						m.segments = new Vector();
						for (int a = 0; a < 10; a++) {
							PalthenaEntity seg = spawnMonster(32, m.posX + a, m.posY + a);
							m.segments.addElement(seg);
						}
						m.velX = -3;
						m.facing = -1;
						m.aux = m.posY + 4;
						m.aiState = 0;
						m.fireInterval = 32;
						m.shotKind = 26;
						m.floating = true;
						m.noClip = true;
						return;
					case 0:
						m.lifetime++;
						// The head swings up to 64 times the table value / 10000 around aux.
						// Segment a sits 8 * a pixels behind the head and follows the wave 3
						// frames later per segment.
						m.posY = m.aux + 64 * GameUtil.sineTable[m.lifetime * 4 % 360] / 10000;
						// body segments trail the head along the same wave
						for (int a = 0; a < 10; a++)
						{
							PalthenaEntity seg = (PalthenaEntity) m.segments.elementAt(a);
							seg.posX = m.posX + 4 + a * -8 * m.facing;
							int angle;
							// Brings negative angles into range by adding 360.
							for (angle = (m.lifetime - a * 3 - 3) * 4 % 360; angle < 0; angle += 360) {}
							seg.posY = m.aux + 64 * GameUtil.sineTable[angle] / 10000;
						}
						// Turns around 64 pixels beyond either map edge.
						if (m.posX < -64 || m.posX >= tileMap.mapWidth * 16 + 64)
						{
							m.velX *= -1;
							m.facing *= -1;
						}
						// Subtracting 90 is a full 360-step turn of the wave, so the phase is
						// unchanged: lifetime 91 becomes 1.
						if (m.lifetime * 4 > 360)
						{
							m.lifetime -= 90;
							return;
						}
						return;
					// State 1 falls through into state 2.
					case 1:
						if (m.onGround) {
							m.aiState = 0;
							m.aimsAtHero = true;
						}
					case 2:
						m.velX = (byte) GameUtil.sign(hero.posX - m.posX);
						if (m.lifetime++ % 22 != 0)
						{
							return;
						}
						m.aiState = 0;
						m.velX = 0;
						m.aimsAtHero = true;
						break;
					default:
						break;
				}
				return;
			}
			case 669:
				switch (m.aiState)
				{
					// Kind 669 bounces around the map with two kind 670 parts that move the other
					// way.
					case -1:
						m.floating = true;
						m.bounceY = true;
						m.bounceX = true;
						m.noClip = true;
						m.velX = -2;
						m.velY = 2;
						m.aiState = 0;
						m.partLeft = spawnMonster(670, m.posX + 16, m.posY);
						m.partLeft.velX = 1;
						m.partLeft.velY = 1;
						m.partRight = spawnMonster(670, m.posX - 16, m.posY);
						m.partRight.velX = -1;
						m.partRight.velY = -1;
						return;
					case 0:
						// Reverses sideways whenever the counter plus the hero's x is a multiple
						// of 100.
						if ((m.lifetime++ + hero.posX) % 100 == 0)
						{
							m.velX *= -1;
							break;
						}
						return;
					default:
						break;
				}
				return;
			case 670:
				// The parts hide during scripted sequences.
				m.hidden = activeState != 0;
				return;
			case 700:
				// helpers circle around the hero
				if (activeState != 0)
					break;
				// Helpers circle 24 pixels from the hero's centre. The step per frame is 4 + (100
				// - timeLeft) / 10, so 4 at timeLeft 99 and 10 at 40.
				m.posX = hero.posX + 8 - 2 + 24 * GameUtil.sineTable[(m.lifetime + 90) % 360] / 10000;
				m.posY = hero.posY + 12 - 2 + 24 * GameUtil.sineTable[m.lifetime % 360] / 10000;
				m.maxChildren = 4 + (100 - timeLeft) / 10;
				m.lifetime += m.maxChildren;
				// Only helpers whose aux is below enhanceCount are visible; with enhanceCount 2,
				// helpers 0 and 1 show.
				if (m.aux < enhanceCount) {
					m.hidden = false;
					return;
				}
				break;
			default:
				return;
		}
		// Only kinds 32 and 700 reach this line, through their break.
		m.hidden = true;
	}

	/** Spawns the flying enemies of the sky worlds and moves the guardian. */
	private void updateSkyWorld() {
		// Nothing here runs while the hero is dying.
		if (activeState != 2) {
			switch (world) {
				case 1:
				case 3:
				case 5:
					// The guardian catches up with the left edge of the view at 4 pixels per frame
					// and bobs around scrollY + 32.
					if (guardian.posX + 4 < tileMap.scrollX) {
						guardian.posX += 4;
					} else {
						guardian.posX = tileMap.scrollX;
					}
					guardian.lifetime += 2;
					guardian.posY = tileMap.scrollY + 32 + 48 * GameUtil.sineTable[guardian.lifetime % 360] / 10000;
					// Keeps its counter within one turn of the table.
					if (guardian.lifetime > 360) {
						guardian.lifetime -= 360;
					}
					// wrap the endless sky back to its start
					if (tileMap.scrollX + app.gameWidth >= tileMap.mapWidth * 16) {
						// Moving every actor left by the same distance keeps their places relative
						// to the view when the scroll resets.
						tileMap.scrollX = 0;
						for (int i = 0; i < actors.size(); i++) {
							PalthenaEntity actor = (PalthenaEntity) actors.elementAt(i);
							actor.posX -= tileMap.mapWidth * 16 - app.gameWidth;
						}
					}
					// Every 20 ticks a flyer enters at the right edge, 16, 32 or 48 pixels below
					// scrollY. It is usually kind 15, sometimes 4 or 28, and 28 wins when both
					// rolls hit.
					if (tick % 20 == 0 && guardian.hp > 0 && activeState == 0) {
						int kind = 15;
						if (random.nextInt() % 28 == 0) {
							kind = 4;
						}
						if (random.nextInt() % 5 == 0) {
							kind = 28;
						}
						PalthenaEntity flyer = spawnMonster(kind, tileMap.scrollX + 160, tileMap.scrollY + tick % 3 * 16 + 16);
						flyer.hp = 1;
						flyer.waveAmplitude = 12;
						flyer.waveBaseY = flyer.posY;
						flyer.noClip = true;
						flyer.floating = true;
						flyer.autoRemove = true;
					}
					// From world 3 on, the guardian also fires kind 999 every 25 ticks; from world
					// 5 a second stream follows 10 ticks later and 10 pixels further right.
					if (world > 1 && (tick + 16) % 25 == 0 && guardian.hp > 0 && activeState == 0) {
						PalthenaEntity ghostShot = spawnMonster(999, guardian.posX + 16 - 2, guardian.posY + 16 + 8 + 4);
						ghostShot.velX = 1;
						ghostShot.velY = guardian.velY;
						ghostShot.blinkTimer = 8;
					}
					if (world > 3 && (tick + 31) % 25 == 0 && guardian.hp > 0 && activeState == 0) {
						PalthenaEntity ghostShot = spawnMonster(999, 10 + guardian.posX + 16 - 2, guardian.posY + 16 + 8 + 4);
						ghostShot.velX = 1;
						ghostShot.velY = guardian.velY;
						ghostShot.blinkTimer = 8;
						return;
					}
					break;
				case 6:
					return;
				case 7:
					// Until the scroll ends in world 7, five kind 999 entities fall every 15
					// ticks; since nextInt can be negative, x ranges from scrollX - 159 to scrollX
					// + 159.
					if (!scrollDone && tick % 15 == 0 && activeState == 0) {
						for (int i = 0; i < 5; i++) {
							PalthenaEntity drop = spawnMonster(999, tileMap.scrollX + random.nextInt() % 160, random.nextInt() % 16);
							drop.velY = (byte) (random.nextInt() % 2 == 0 ? 0 : 1);
							drop.alwaysActive = true;
							drop.timed = true;
							drop.autoRemove = false;
							drop.lifetime = 80;
							drop.blinkTimer = 8;
						}
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Only sets flags; updatePlayer acts on them in the next frame.
	 */
	public final void keyPressed(int keyCode) {
		switch (getGameAction(keyCode)) {
			case UP:
				upHeld = true;
				return;
			case LEFT:
				moveLeft = true;
				break;
			case RIGHT:
				moveRight = true;
				return;
			case DOWN:
				downHeld = true;
				return;
			case FIRE:
				fireHeld = true;
				return;
			default:
				break;
		}
	}

	/**
	 * Any release clears every flag, so letting go of one of two held keys stops both.
	 */
	public final void keyReleased(int keyCode) {
		moveRight = false;
		moveLeft = false;
		downHeld = false;
		upHeld = false;
		fireHeld = false;
	}

	/**
	 * Copies bg.png into a mutable image so applyColorFilter can repaint it; the application exits
	 * if the file cannot be loaded.
	 */
	private void loadBackground()
	{
		Image bgImage = null;
		try {
			bgImage = Image.createImage("/bg.png");
		}
		catch (Exception e)
		{
			System.exit(1);
		}
		tileMap.backgroundImage = Image.createImage(bgImage.getWidth(), bgImage.getHeight());
		Graphics bgGraphics = tileMap.backgroundImage.getGraphics();
		bgGraphics.drawImage(bgImage, 0, 0, 0);
	}

	/** Tints the background image for the current world and time of day. */
	private void applyColorFilter(int filter) {
		// Reads every pixel, recolours it for the world (filter) and subLevel, and writes the
		// result back.
		Graphics g = tileMap.backgroundImage.getGraphics();
		int[] pixels = new int[tileMap.backgroundImage.getWidth() * tileMap.backgroundImage.getHeight()];
		tileMap.backgroundImage.getRGB(pixels, 0, tileMap.backgroundImage.getWidth(), 0, 0, tileMap.backgroundImage.getWidth(), tileMap.backgroundImage.getHeight());
		for (int n = 0; n < tileMap.backgroundImage.getWidth() * tileMap.backgroundImage.getHeight(); n++) {
			// subLevel 3 darkens first: (200, 100, 50) becomes (100, 50, 50 * 4 / 7 + 150 = 178),
			// and the world filter then works on that result.
			if (subLevel == 3) {
				int pixel = pixels[n];
				int blue = pixel & 0xff;
				int green = (pixel & 0xff00) / 256;
				int red = (pixel & 0xff0000) / 65536;
				int halfGreen = green / 2;
				int halfRed = red / 2;
				pixels[n] = rgb(halfRed, halfGreen, blue * 4 / 7 + (halfGreen + halfRed));
			}
			switch (filter) {
				case 0:
					// World 0 at subLevel 1 raises red and blue toward 128 and damps green.
					if (subLevel == 1) {
						int pixel = pixels[n];
						int blue = pixel & 0xff;
						int green = (pixel & 0xff00) / 256;
						int red = 128 + (pixel & 0xff0000) / 65536 / 2;
						int newBlue = 128 + blue / 2;
						pixels[n] = rgb(red, 64 + green / 4, newBlue);
					}
					break;
				case 2:
				{
					// World 2 scales red and green by 1.5 with blue halved at subLevel 0 or raised
					// by 10 at subLevel 2; subLevel 1 washes every channel toward 128.
					int pixel = pixels[n];
					int blue = pixel & 0xff;
					int green = (pixel & 0xff00) / 256;
					int red = (pixel & 0xff0000) / 65536;
					if (subLevel == 0) {
						green = 3 * green / 2;
						red = 3 * red / 2;
						blue /= 2;
					}
					if (subLevel == 2) {
						green = 3 * green / 2;
						red = 3 * red / 2;
						blue += 10;
						if (blue > 255) {
							blue = 255;
						}
					}
					if (subLevel == 1) {
						green = 128 + green / 2;
						red = 128 + red / 2;
						blue = 128 + blue / 2;
					}
					pixels[n] = rgb(red, green, blue);
					break;
				}
				case 4:
				{
					int pixel = pixels[n];
					int blue = pixel & 0xff;
					int green = (pixel & 0xff00) / 256;
					int red = (pixel & 0xff0000) / 65536;
					int newBlue;
					int newGreen;
					if (subLevel == 1) {
						red = 128 + red / 2;
						newBlue = 128 + blue / 2;
						// n / 160 grows by one every 160 pixels, a row of a 160-wide image, so
						// green fades down the picture from 256 (clamped to 255).
						newGreen = 256 - n / 160 * 2;
					} else {
						newGreen = green * 3 / 2;
						newBlue = blue * 3 / 2;
						red += 10;
					}
					pixels[n] = rgb(red, newGreen, newBlue);
					break;
				}
				case 6:
				{
					int pixel = pixels[n];
					int blue = pixel & 0xff;
					int green = (pixel & 0xff00) / 256;
					int red = (pixel & 0xff0000) / 65536;
					int newGreen;
					int newRed;
					int newBlue;
					switch (subLevel) {
						case 0:
							// World 6 turns the image grey and lets one channel ramp by row, a
							// different channel for each subLevel.
							newRed = newGreen = (red + green + blue) / 9;
							newBlue = n / 160;
							break;
						case 1:
							newRed = newBlue = (red + green + blue) / 6;
							newGreen = n / 160;
							break;
						default:
							newGreen = newBlue = (red + green + blue) / 3;
							newRed = n / 160;
							break;
					}
					pixels[n] = rgb(newRed, newGreen, newBlue);
					break;
				}
				case 7:
				{
					// World 7 swaps channels: red from blue, blue from red raised toward 128, and
					// green kept low at 16 + green / 16.
					int pixel = pixels[n];
					int blue = pixel & 0xff;
					int green = (pixel & 0xff00) / 256;
					int red = 128 + (pixel & 0xff0000) / 65536 / 2;
					int newGreen = 16 + green / 16;
					pixels[n] = rgb(32 + blue / 4, newGreen, red);
					break;
				}
				default:
					break;
			}
		}
		g.drawRGB(pixels, 0, tileMap.backgroundImage.getWidth(), 0, 0, tileMap.backgroundImage.getWidth(), tileMap.backgroundImage.getHeight(), true);
		// In world 7 the background is turned 180 degrees through a 160 by 128 copy.
		if (world == 7) {
			// the last world is shown upside down
			Image copy = Image.createImage(160, 128);
			Graphics copyGraphics = copy.getGraphics();
			copyGraphics.drawImage(tileMap.backgroundImage, 0, 0, 0);
			Graphics target = tileMap.backgroundImage.getGraphics();
			target.fillRect(0, 0, 160, 128);
			target.drawRegion(copy, 0, 0, copy.getWidth(), copy.getHeight(), Sprite.TRANS_ROT180, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * The score is capped at 999000.
	 */
	private void addScore(int points) {
		app.score += points;
		if (app.score > 999000) {
			app.score = 999000;
		}
	}

	/**
	 * Clamps each channel at 255 and packs the three with full alpha.
	 */
	private static int rgb(int red, int green, int blue)
	{
		if (red > 255) red = 255;
		if (green > 255) green = 255;
		if (blue > 255) blue = 255;
		return 0xff000000 | ((red << 16) | (green << 8) | (blue));
	}
}
