/**
 * Per-frame behaviour updates for every screen object ("sprite"). Each
 * behaviour kind sets the sprite's velocity, animation frame and related
 * state; kinds not handled here are passed on to {@code SpriteBehavior}.
 */
public class ActorUpdater {
    /**
     * Shared game state that every behaviour reads and writes: the per-slot sprite arrays
     * (position, velocity, frame, age, health), the input keys, and the cross-sprite flags such as
     * the force and boss fields. The class keeps no other state of its own, so everything carried
     * between calls lives here.
     */
    GameCanvas world;
    /**
     * Receives every behaviour kind that has no case in updateActor, through the default branch.
     */
    SpriteBehavior fallback;

    /** Creates the behaviour updater that controls moving actors each frame. */
    public ActorUpdater(GameCanvas world) {
        this.world = world;
        // Built from the same world instance, so the fallback and this class act on identical
        // sprite arrays.
        fallback = new SpriteBehavior(world);
    }

    /** Runs the per-type behaviour logic for the sprite at the given index. */
    public void updateActor(int index) {
        // The kind is found in two steps: the slot's id from spriteIds, then that id's entry in
        // behaviorKind. Every slot with the same id runs the same case, and many cases then branch
        // again on the id itself. The dispatch label lets the switch inside kind 173 leave this
        // outer switch at once with break dispatch.
        dispatch:
        switch (world.behaviorKind[world.spriteIds[index]]) {
            // Kind 0 drives the player when the id is 1. Throughout this method slot 0 is read as
            // the player: its position, velocity, half sizes and frames are taken from index 0
            // whichever slot is being updated.
            case 0:
                // The right soft key opens the pause menu before anything else runs this frame.
                if (world.keyRightSoft) world.pauseGame();
                // One extra life per threshold, and the index moves to the next entry after each
                // award. The check runs once per call, so a score that jumps past two thresholds
                // at once gets the second life on the following call. bonusThresholds needs an
                // entry at every bonusIndex reached.
                if (world.score >= world.bonusThresholds[world.bonusIndex]) {
                    world.lives++;
                    world.bonusIndex++;
                    // Set after lives change so the status display can be redrawn.
                    world.hudDirty = true;
                }

                // Player ship
                if (world.spriteIds[index] == 1) {
                    // The same step serves as the ship's velocity and, in the end sequence, as the
                    // half-width of the dead zone around the target point.
                    short speed = world.fixedPoint(world.shipSpeeds[world.speedLevel]);

                    // While the end sequence runs, player input is replaced. The ship is steered
                    // towards the point (45000, 90000). It holds still on an axis once it is
                    // within one step of that point, which keeps it from jittering across the
                    // target.
                    if (world.endSequenceActive) {
                        // Fire is cleared along with the four directions, so the ship cannot shoot
                        // while the end sequence steers it; only direction keys are set again
                        // below.
                        world.keyUp = world.keyDown = world.keyLeft = world.keyRight = world.keyFire = false;

                        // forceAttached is passed on through forceRecall, which the kind 4 case
                        // reads and then clears.
                        if (world.forceAttached) {
                            world.forceRecall = false;
                        } else {
                            world.forceRecall = true;
                        }
                        // Example with speed 2000: x 48000 is above 47000, so left is pressed; x
                        // 46500 lies inside 43000..47000, so no horizontal key is set and the ship
                        // stops on that axis.
                        if (world.spriteX[0] > 45000 + speed) {
                            world.keyLeft = true;
                        } else if (world.spriteX[0] < 45000 - speed) {
                            world.keyRight = true;
                        }
                        if (world.spriteY[0] > 90000 + speed) {
                            world.keyUp = true;
                        } else if (world.spriteY[0] < 90000 - speed) {
                            world.keyDown = true;
                        }
                    }

                    // The intro runs after the end-sequence block, so if both flags were set the
                    // intro's key choices would win. Its steps read spriteVelX[0], which at this
                    // point still holds the previous call's value because velocity is reset only
                    // further down.
                    if (world.introRunning) {
                        world.keyUp = world.keyDown = world.keyLeft = world.keyRight = false;
                        // At player age 0 the intro pushes right at speed level 1.
                        if (world.spriteAge[0] == 0) {
                            world.keyRight = true;
                            world.speedLevel = 1;
                        } else if (world.spriteX[0] < 180000 - world.spriteHalfWidth[0] * 2 && world.spriteVelX[0] > 0) {
                            world.keyRight = true;
                            world.spriteFrame[0] = (byte) ((4 - (world.spriteX[index] / 1000) / 36) * ((world.spriteFrames[0].length - 1) / 4));
                        } else if (world.spriteX[0] >= 180000 - world.spriteHalfWidth[0] * 2) {
                            world.keyLeft = true;
                            world.speedLevel = 0;
                            world.removeSprite(world.introSprite);
                        } else if (world.spriteX[0] > 60000 && world.spriteVelX[0] < 0) {
                            world.keyLeft = true;
                        } else {
                            world.introRunning = false;
                        }
                    }

                    // Velocity is zeroed on every call, so the ship moves only on calls where a
                    // key is held and its edge test passes; a failed test leaves that axis at 0.
                    world.spriteVelX[0] = 0;
                    world.spriteVelY[0] = 0;
                    // Only the vertical keys clear idle, so the tilt frame drifts back to centre
                    // while the ship moves purely sideways.
                    boolean idle = true;

                    // Up is allowed while the top edge (y minus half height) is above 0. Each such
                    // call also steps the frame one towards 0, giving a gradual tilt rather than a
                    // jump.
                    if (world.keyUp && world.spriteY[0] - world.spriteHalfHeight[0] > 0) {
                        if (world.spriteFrame[0] > 0) world.spriteFrame[0]--;
                        idle = false;
                        world.spriteVelY[0] = (short) -speed;
                    }
                    // The bottom edge is tested in whole units (divided by 1000) against 180. If
                    // up and down are both held, both blocks run: the frame steps down and then up
                    // again, and the velocity ends as down.
                    if (world.keyDown && (world.spriteY[0] + world.spriteHalfHeight[0]) / 1000 < 180) {
                        if (world.spriteFrame[0] < world.spriteFrames[0].length - 1) world.spriteFrame[0]++;
                        idle = false;
                        world.spriteVelY[0] = speed;
                    }
                    if (world.keyLeft && world.spriteX[0] - world.spriteHalfWidth[0] > 0) {
                        world.spriteVelX[0] = (short) -speed;
                    }
                    // Right stops at the same 180 limit, except when playerMode is 2, where the
                    // ship may run past the right edge.
                    if (world.keyRight && ((world.spriteX[0] + world.spriteHalfWidth[0]) / 1000 < 180 || world.playerMode == 2)) {
                        world.spriteVelX[0] = speed;
                    }

                    // Example with 5 frames: the centre is (5 - 1) / 2 = 2, so from frame 0 it
                    // takes two idle calls to get back to frame 2.
                    if (idle) {
                        // Return to centre frame
                        if (world.spriteFrame[0] < (world.spriteFrames[0].length - 1) / 2) {
                            world.spriteFrame[0]++;
                        } else if (world.spriteFrame[0] > (world.spriteFrames[0].length - 1) / 2) {
                            world.spriteFrame[0]--;
                        }
                    }
                }
                // Final frame?
                else if (world.spriteFrame[index] == world.spriteFrames[world.frameSet[world.spriteIds[index]]].length - 1) {
                    world.setPhase(5);
                }
                break;
            // Kinds 1 and 40 only raise behaviorFlag. Within this class behaviorFlag is only ever
            // set to true, and behaviorFlagB is set false only by kind 208.
            case 1:
                world.behaviorFlag = true;
                break;
            // These kinds do nothing here, so their velocity and frame carry over unchanged;
            // having a case keeps them away from the fallback.
            case 2:
            case 199:
            case 245:
                break;
            // For this kind, as for 22, 252, 272 and 275, spriteTimer holds a slot index: the
            // sprite copies that slot's velocity and so moves rigidly with it. Kind 65 uses the
            // same field to hold a speed instead.
            case 3:
                world.spriteVelX[index] = world.spriteVelX[world.spriteTimer[index]];
                world.spriteVelY[index] = world.spriteVelY[world.spriteTimer[index]];
                break;
            // Kind 4 is a detachable companion run by shared flags: attached (copies the player's
            // velocity), returning (launched away once), launched (flies at speed1 until an edge
            // or a tile stops it), moving (chases the player's x) and otherwise patrolling near
            // one of two x positions chosen by forceReady.
            case 4:
            {
                // speed1 is the launch speed; speed2 and speed3 are the leftward and rightward
                // drift used for patrol and chase; speed4 is the vertical tracking step.
                short speed1 = world.fixedPoint(11250), speed2 = world.fixedPoint(-1563), speed3 = world.fixedPoint(1875), speed4 = world.fixedPoint(2000);
                // pos1 and pos2 are the patrol centres for forceReady true and false; pos3 and
                // pos4, both 90000, are the middle lines used to decide when a parked companion
                // switches sides.
                int pos1 = 45000, pos2 = 135000, pos3 = 90000, pos4 = 90000;
                boolean move = false;

                // While launched, the horizontal velocity from earlier calls is kept, which is how
                // the flight continues; in every other state it starts from 0.
                if (!world.forceLaunched) {
                    world.spriteVelX[index] = 0;
                }
                world.spriteVelY[index] = 0;

                // A recall request is consumed once: when attached it triggers the launch below,
                // otherwise it starts the chase. Clearing it stops the same request acting again
                // on the next call.
                if (world.forceRecall) {
                    if (world.forceAttached) {
                        world.forceReturning = true;
                    } else {
                        world.forceMoving = true;
                    }
                    world.forceRecall = false;
                }

                // Chasing sets only the horizontal velocity; vertical tracking comes from the
                // block after the tile checks, which forceMoving lets through.
                if (world.forceMoving && !world.forceLaunched) {
                    // Chase player mode
                    if (world.spriteX[index] < world.spriteX[0]) {
                        world.spriteVelX[index] = speed3;
                    } else if (world.spriteX[index] > world.spriteX[0]) {
                        world.spriteVelX[index] = speed2;
                    }
                } else if (world.forceLaunched) {
                    // End turn
                    if (world.spriteX[index] - world.spriteHalfWidth[index] - speed1 < 0 || world.spriteX[index] + world.spriteHalfWidth[index] + speed1 > 180000) {
                        world.forceLaunched = false;
                    }
                } else if (world.forceAttached) {
                    // Turn around mode
                    if (world.forceReturning) {
                        // The sprite turns away from the player at speed1 and picks the patrol
                        // side to match. When it heads right, the sprite in chargeSprite (if set) is
                        // moved 12000 to the left.
                        if (world.spriteX[index] > world.spriteX[0]) {
                            world.spriteVelX[index] = speed1;
                            world.forceReady = false;
                            if (world.chargeSprite != -1) {
                                world.spriteX[world.chargeSprite] -= 12000;
                            }
                        } else {
                            world.spriteVelX[index] = (short) -speed1;
                            world.forceReady = true;
                        }
                        world.forceLaunched = true;
                        world.forceReturning = false;
                        world.forceAttached = false;
                    } else {
                        // When attached and not returning, the companion copies the player's
                        // velocity, so it keeps the same offset from the ship.
                        world.spriteVelX[index] = world.spriteVelX[0];
                        world.spriteVelY[index] = world.spriteVelY[0];
                    }
                } else {
                    // Patrol mode
                    if (world.forceReady) {
                        if (world.spriteX[index] < pos1 - 3000) {
                            world.spriteVelX[index] = speed3;
                        } else if (world.spriteX[index] > pos1 + 3000) {
                            world.spriteVelX[index] = speed2;
                        }
                    } else {
                        if (world.spriteX[index] < pos2 - 3000) {
                            world.spriteVelX[index] = speed3;
                        } else if (world.spriteX[index] > pos2 + 3000) {
                            world.spriteVelX[index] = speed2;
                        }
                    }

                    // While drifting, it swaps sides as soon as the player moves towards it from
                    // the far side. When parked, it swaps only once the player is past the middle
                    // line and still moving that way.
                    if (world.spriteVelX[index] != 0) {
                        // Auto-turn around when player moves other way
                        if (world.keyRight && world.spriteX[0] > world.spriteX[index]) {
                            world.forceReady = true;
                        }
                        if (world.keyLeft && world.spriteX[0] < world.spriteX[index]) {
                            world.forceReady = false;
                        }
                    } else {
                        if (world.keyRight && world.spriteX[0] > pos4 && !world.forceReady) {
                            world.forceReady = true;
                        }
                        if (world.keyLeft && world.spriteX[0] < pos3 && world.forceReady) {
                            world.forceReady = false;
                        }
                    }
                }

                // Tile pushback: if the next step would enter a tile that reads above 0 in the
                // false lookup, and the true lookup there is not 59, the sprite is moved back by
                // its velocity plus the scroll amount and any launch ends. 59 is the value kinds
                // 203 to 208 write, so tiles they mark never block it.
                if (!world.forceAttached) {
                    if ((world.spriteVelX[index] < 0 && world.tileAt(world.spriteX[index] - world.spriteHalfWidth[index] + speed2, world.spriteY[index], false) > 0 && world.tileAt(world.spriteX[index] - world.spriteHalfWidth[index] + speed2, world.spriteY[index], true) != 59) ||
                            (world.spriteVelX[index] > 0 && world.tileAt(world.spriteX[index] + world.spriteHalfWidth[index] + speed3, world.spriteY[index], false) > 0 && world.tileAt(world.spriteX[index] + world.spriteHalfWidth[index] + speed3, world.spriteY[index], true) != 59)) {
                        // scrollSpeed is multiplied by 1000 to match the position scale used
                        // everywhere in this method.
                        world.spriteX[index] -= world.spriteVelX[index] + world.scrollSpeed * 1000;
                        world.forceLaunched = false;
                        move = true;
                    } else if (world.spriteVelX[index] == 0 && world.tileAt(world.spriteX[index] + world.spriteHalfWidth[index] + world.scrollSpeed * 1000, world.spriteY[index], false) > 0 && world.tileAt(world.spriteX[index] + world.spriteHalfWidth[index] + world.scrollSpeed * 1000, world.spriteY[index], true) != 59) {
                        world.spriteX[index] -= world.scrollSpeed * 1000;
                        move = true;
                    }
                }
                // Vertical tracking runs while parked, after a pushback, or while chasing, moving
                // at speed4 until y is within 3000 of the player's. A companion drifting on patrol
                // without a pushback keeps its vertical velocity at 0.
                if (!world.forceAttached && (world.spriteVelX[index] == 0 || (world.spriteVelX[index] != 0 && move) || world.forceMoving)) {
                    if (world.spriteY[index] < world.spriteY[0] - 3000) {
                        world.spriteVelY[index] = speed4;
                    } else if (world.spriteY[index] > world.spriteY[0] + 3000) {
                        world.spriteVelY[index] = (short) -speed4;
                    }
                }
                // Same tile rule as the horizontal check, applied to the leading top or bottom
                // edge one speed4 step ahead.
                if (!world.forceAttached) {
                    if ((world.spriteVelY[index] < 0 && world.tileAt(world.spriteX[index], world.spriteY[index] - world.spriteHalfHeight[index] - speed4, false) > 0 && world.tileAt(world.spriteX[index], world.spriteY[index] - world.spriteHalfHeight[index] - speed4, true) != 59) ||
                            (world.spriteVelY[index] > 0 && world.tileAt(world.spriteX[index], world.spriteY[index] + world.spriteHalfHeight[index] + speed4, false) > 0 && world.tileAt(world.spriteX[index], world.spriteY[index] + world.spriteHalfHeight[index] + speed4, true) != 59)) {
                        world.spriteY[index] -= world.spriteVelY[index];
                    }
                    // Fall off left of screen?
                    if (world.spriteX[index] + world.spriteWidth(index) * 1000 < 0) {
                        world.spriteX[index] = -world.spriteWidth(index) * 1000;
                        world.spriteY[index] = 84000;
                        if (!world.forceMoving) world.forceReady = true;
                    }
                }
            }
            break;
            // Kind 8 copies the player's velocity, so it moves rigidly with slot 0.
            case 8:
                world.spriteVelX[index] = world.spriteVelX[0];
                world.spriteVelY[index] = world.spriteVelY[0];
                break;
            case 9:
            // Follow the player at an offset
            {
                world.spriteVelX[index] = world.spriteVelX[0];
                world.spriteVelY[index] = world.spriteVelY[0];

                // x and y are the displacement from the desired spot, which is the player's
                // position plus the per-id tileOffsetX and tileOffsetY scaled by 1000; positive x
                // means the sprite is right of that spot.
                int x = world.spriteX[index] - world.tileOffsetX[world.spriteIds[index]] * 1000 - world.spriteX[0];
                int y = world.spriteY[index] - world.tileOffsetY[world.spriteIds[index]] * 1000 - world.spriteY[0];
                short speed1 = world.fixedPoint(20000);
                short speed2 = world.fixedPoint(15000);
                short speed3 = world.fixedPoint(5000);
                // With no horizontal key the sprite is nudged by speed3 per call back towards the
                // spot. With left held it is nudged right, trailing behind the moving ship, until
                // x reaches speed1; right held mirrors this. The vertical block does the same with
                // speed2 as the limit.
                if (!world.keyLeft && !world.keyRight) {
                    if (x < 0) {
                        world.spriteVelX[index] += speed3;
                    } else if (x > 0) {
                        world.spriteVelX[index] -= speed3;
                    }
                } else if (world.keyLeft && x < speed1) {
                    world.spriteVelX[index] += speed3;
                } else if (world.keyRight && x > -speed1) {
                    world.spriteVelX[index] -= speed3;
                }
                if (!world.keyUp && !world.keyDown) {
                    if (y < 0) {
                        world.spriteVelY[index] += speed3;
                    } else if (y > 0) {
                        world.spriteVelY[index] -= speed3;
                    }
                } else if (world.keyUp && y < speed2) {
                    world.spriteVelY[index] += speed3;
                } else if (world.keyDown && y > -speed2) {
                    world.spriteVelY[index] -= speed3;
                }
            }
            break;
            case 16:
            {
                int delta = 5000;

                // delta sets the size of the rising curve: 4000 for id 66, 3000 for id 16 and 5000
                // for any other id with this kind.
                if (world.spriteIds[index] == 66) {
                    delta = 4000;
                } else if (world.spriteIds[index] == 16) {
                    delta = 3000;
                }
                // For the first 64 frames the upward speed follows an angle curve. The + 32 shifts
                // the phase. After that the existing velocity grows by 1200 thousandths a frame.
                if (world.spriteAge[index] < 64) {
                    world.spriteVelY[index] = (short) -world.fixedPoint(world.angleScale(delta, 2812, world.spriteAge[index] + 32));
                } else {
                    world.spriteVelY[index] = (short) GameCanvas.scaleMilli(world.spriteVelY[index], 1200);
                }
                // The frame is derived from spriteDirection on every call, so the picture follows
                // the current heading; direction 1 maps to frame 0.
                world.spriteFrame[index] = (byte) (world.spriteDirection(index) - 1);
            }
            break;
            case 17:
            {
                int speed1 = -10000, speed2 = -6000, speed3 = 3000;
                // Each speed grows by difficultyFactor thousandths of itself. Example with factor
                // 500: -10000 becomes -15000, -6000 becomes -9000 and 3000 becomes 4500.
                speed1 += speed1 * world.difficultyFactor / 1000;
                speed2 += speed2 * world.difficultyFactor / 1000;
                speed3 += speed3 * world.difficultyFactor / 1000;

                // Id 68 takes the fastest leftward speed, id 17 the slower one, and every other id
                // moves right.
                if (world.spriteIds[index] == 68) {
                    world.spriteVelX[index] = world.fixedPoint(speed1);
                } else if (world.spriteIds[index] == 17) {
                    world.spriteVelX[index] = world.fixedPoint(speed2);
                } else {
                    world.spriteVelX[index] = world.fixedPoint(speed3);
                }
            }
            break;
            case 22:
                world.spriteVelX[index] = world.spriteVelX[world.spriteTimer[index]];
                world.spriteVelY[index] = world.spriteVelY[world.spriteTimer[index]];
                // While the age is below 4 the frame is held at -1.
                if (world.spriteAge[index] < 4) {
                    world.spriteFrame[index] = -1;
                }
                break;
            // This and the similar short kinds below (28, 31, 33, 42 to 45, 54, 108 to 121) set a
            // constant velocity on every call through fixedPoint, so any change made to it between
            // calls is overwritten.
            case 23:
                world.spriteVelX[index] = world.fixedPoint(10313);
                break;
            case 28:
                world.spriteVelX[index] = world.fixedPoint(10000);
                break;
            // Kind 29 is a homing shot for ids 29 and 30, each with its own shared target field:
            // orbiterTargetA for id 29, orbiterTargetB otherwise. -1 means still searching; -2
            // means the target's health ran out, after which the velocity is no longer changed.
            case 29:
            {
                short speed1 = world.fixedPoint(2000), speed2 = world.fixedPoint(6000);
                final int MAX_TURN = 15000, ACCEL_FACTOR = 1200;

                // While the age is below 4 it flies diagonally at speed1, up for id 29 and down
                // otherwise.
                if (world.spriteAge[index] < 4) {
                    world.spriteVelX[index] = speed1;
                    world.spriteVelY[index] = speed1;
                    if (world.spriteIds[index] == 29) {
                        world.spriteVelY[index] = (short) -world.spriteVelY[index];
                    }
                    // The target fields are shared, so any kind-29 sprite with age below 4 clears
                    // both, including a target another shot was following.
                    world.orbiterTargetA = world.orbiterTargetB = -1;
                } else if (world.spriteAge[index] >= 4) {
                    if ((world.spriteIds[index] == 29 && world.orbiterTargetA == -1) ||
                            (world.spriteIds[index] == 30 && world.orbiterTargetB == -1)) {
                        // Look for a target to latch on to
                        if (world.spriteVelX[index] < GameCanvas.scaleMilli(speed2, ACCEL_FACTOR)) {
                            world.spriteVelX[index] = (short) GameCanvas.scaleMilli(world.spriteVelX[index], ACCEL_FACTOR);
                        }
                        world.spriteVelY[index] = world.fixedPoint(125);
                        if (world.spriteIds[index] == 29) {
                            world.spriteVelY[index] = (short) -world.spriteVelY[index];
                        }
                        if (world.spriteVelX[index] >= speed2) {
                            // Once at speed2 it scans all 64 slots in index order for a category 5
                            // or 6 sprite with health left that overlaps a strip from its own x to
                            // x plus its width, spanning y 0 to 168000, and not already taken by
                            // the other shot. The first match is kept.
                            for (int i = 0; i < 64; i++) {
                                if (((world.typeCategory[world.spriteIds[i]] == 5 || world.typeCategory[world.spriteIds[i]] == 6)) &&
                                        world.rectsOverlap(
                                                world.spriteX[index], 0, world.spriteX[index] + world.spriteWidth(index) * 1000, 168000,
                                                world.spriteX[i] - world.spriteHalfWidth[i], world.spriteY[i] - world.spriteHalfHeight[i],
                                                world.spriteX[i] + world.spriteHalfWidth[i], world.spriteY[i] + world.spriteHalfHeight[i]) &&
                                        world.spriteHealth[i] > 0 && i != world.orbiterTargetA && i != world.orbiterTargetB) {
                                    if (world.spriteIds[index] == 29) {
                                        world.orbiterTargetA = i;
                                    } else {
                                        world.orbiterTargetB = i;
                                    }
                                    break;
                                }
                            }
                        }
                    } else {
                        // Track the chosen target
                        if (world.spriteIds[index] == 29) {
                            // A target whose health has gone is marked -2 rather than -1, so this
                            // shot never searches again and carries on with its last velocity.
                            if (world.orbiterTargetA != -2) {
                                if (world.spriteHealth[world.orbiterTargetA] <= 0) {
                                    world.orbiterTargetA = -2;
                                } else {
                                    // Steers towards the target at speed2, with the change per
                                    // call limited by MAX_TURN.
                                    world.setSpriteVelocityAim(index, world.orbiterTargetA, speed2, MAX_TURN);
                                }
                            }
                        } else {
                            if (world.orbiterTargetB != -2) {
                                if (world.spriteHealth[world.orbiterTargetB] <= 0) {
                                    world.orbiterTargetB = -2;
                                } else {
                                    world.setSpriteVelocityAim(index, world.orbiterTargetB, speed2, MAX_TURN);
                                }
                            }
                        }
                    }
                }
                // The frame offset adds orbiterSpacing * frameCycle to the direction frame.
                world.spriteFrame[index] = (byte) (world.spriteDirection(index) - 1 + world.orbiterSpacing * world.frameCycle);
            }
            break;
            case 31:
                world.spriteVelX[index] = world.fixedPoint(16250);
                break;
            case 33:
                world.spriteVelX[index] = world.fixedPoint(22500);
                break;
            case 40:
                world.behaviorFlag = true;
                break;
            case 42:
                world.spriteVelX[index] = world.fixedPoint(15000);
                world.spriteVelY[index] = world.fixedPoint(-4500);
                break;
            case 43:
                world.spriteVelX[index] = world.fixedPoint(15000);
                world.spriteVelY[index] = world.fixedPoint(4500);
                break;
            case 44:
                world.spriteVelY[index] = world.fixedPoint(-20000);
                break;
            case 45:
                world.spriteVelY[index] = world.fixedPoint(20000);
                break;
            case 54:
                world.spriteVelX[index] = world.fixedPoint(-10000);
                break;
            // Kind 65 runs a cycle keyed on the age: 0 to 95 walking, 96 to 99 frame 0, 100 to 107
            // choosing a shot speed, 108 to 179 firing, 180 to 191 frames 17 then 0, and at 192
            // the age returns to 0.
            case 65:
            {
                short speed = world.fixedPoint(2875);
                int MIN_MULTIPLIER = 6;

                if (world.spriteAge[index] < 96) {
                    // The walking choice is made only when the age is a multiple of 6; between
                    // those calls the velocity from the last choice carries on.
                    if (world.spriteAge[index] % MIN_MULTIPLIER == 0) {
                        // The default velocity is minus the scroll amount. Less than 60000 right
                        // of the player it walks right at speed unless the tile six steps to its
                        // right reads 1; more than 90000 right of the player it subtracts speed
                        // from the default unless the tile six steps to its left reads 1. This
                        // keeps it 60000 to 90000 to the right of the ship.
                        world.spriteVelX[index] = (short) (-world.scrollSpeed * 1000);
                        if (world.spriteX[index] < world.spriteX[0] + 60000) {
                            if (world.tileAt(world.spriteX[index] + world.spriteHalfWidth[index] + speed * MIN_MULTIPLIER, world.spriteY[index], false) != 1) {
                                world.spriteVelX[index] = speed;
                            }
                        } else if (world.spriteX[index] > world.spriteX[0] + 90000) {
                            if (world.tileAt(world.spriteX[index] - world.spriteHalfWidth[index] - speed * MIN_MULTIPLIER, world.spriteY[index], false) != 1) {
                                world.spriteVelX[index] -= speed;
                            }
                        }
                    }
                    // While the velocity is still that default value, the frame is stepped back by
                    // one.
                    if (world.spriteVelX[index] == (short) -(world.scrollSpeed * 1000)) {
                        world.spriteFrame[index]--;
                    }
                    // Walking frames stay below 17: on reaching 17 the frame returns to -1.
                    if (world.spriteFrame[index] >= 17) {
                        world.spriteFrame[index] = -1;
                    }
                } else if (world.spriteAge[index] < 100) {
                    world.behaviorFlag = true;
                    world.spriteFrame[index] = 0;
                } else if (world.spriteAge[index] < 108) {
                    world.spriteFrame[index] = 17;
                    // spriteTimer stores the horizontal shot speed: -2000 when the player is to
                    // the left, otherwise 1000. The spawns below pass it as the x velocity.
                    if (world.spriteX[0] < world.spriteX[index]) {
                        world.spriteTimer[index] = world.fixedPoint(-2000);
                    } else {
                        world.spriteTimer[index] = world.fixedPoint(1000);
                    }
                } else if (world.spriteAge[index] < 180) {
                    // A shot is fired each time the animation reaches frame 27, and the frame is
                    // reset to 18 so the firing loop repeats until age 180.
                    if (world.spriteFrame[index] == 27) {
                        world.spriteFrame[index] = 18;
                        // Fire one of three projectile types at random
                        int choice = Math.abs(world.random.nextInt() % 3);
                        if (choice == 0) {
                            world.spawnSpriteAt(world.spriteX[index], world.spriteY[index], world.spriteTimer[index], 0, 16, -1);
                        } else if (choice == 1) {
                            world.spawnSpriteAt(world.spriteX[index], world.spriteY[index], world.spriteTimer[index], 0, 66, -1);
                        } else {
                            world.spawnSpriteAt(world.spriteX[index], world.spriteY[index], world.spriteTimer[index], 0, 67, -1);
                        }
                    }
                } else if (world.spriteAge[index] < 188) {
                    world.spriteFrame[index] = 17;
                } else if (world.spriteAge[index] < 192) {
                    world.spriteFrame[index] = 0;
                } else { // finish
                    world.spriteAge[index] = 0;
                }
            }
            break;
            // Only ids 83 and 94 get a velocity here; any other id with this kind only has its
            // frame updated.
            case 67:
                if (world.spriteIds[index] == 83) {
                    world.spriteVelX[index] = world.fixedPoint(-3125);
                    // The vertical speed is an angleScale wave of the age while the horizontal
                    // speed is constant, giving a wavy leftward path.
                    world.spriteVelY[index] = world.fixedPoint(world.angleScale(2000, 8000, world.spriteAge[index]));
                } else if (world.spriteIds[index] == 94) {
                    // Id 94 waits fixedPoint(8) frames before starting the same wave as id 83,
                    // with the wave phase shifted so that it starts from zero.
                    if (world.spriteAge[index] >= world.fixedPoint(8)) {
                        world.spriteVelX[index] = world.fixedPoint(-3125);
                        world.spriteVelY[index] = world.fixedPoint(world.angleScale(2000, 8000, world.spriteAge[index] - world.fixedPoint(8)));
                    }
                }
                world.spriteFrame[index] = (byte) (world.spriteDirection(index) - 1);
                break;
            // Kind 68 picks a diagonal towards the player when its age is 0 and keeps it.
            // behaviorFlagB is raised at that moment on every level except 4.
            case 68:
            {
                short speed1 = world.fixedPoint(1500), speed2 = world.fixedPoint(2000);
                if (world.spriteAge[index] == 0) {
                    if (world.levelNumber != 4) {
                        world.behaviorFlagB = true;
                    }
                    if (world.spriteX[0] < world.spriteX[index]) {
                        world.spriteVelX[index] = (short) -speed1;
                    } else {
                        world.spriteVelX[index] = speed1;
                    }
                    if (world.spriteY[0] < world.spriteY[index]) {
                        world.spriteVelY[index] = (short) -speed2;
                    } else {
                        world.spriteVelY[index] = speed2;
                    }
                }
                // Instead of reversing, a step that would enter a solid tile is undone by shifting
                // the position back by the same speed, so the sprite stops against walls while
                // still pressing into them.
                if (world.spriteVelX[index] < 0 && world.tileAt(world.spriteX[index] - world.spriteHalfWidth[index] - speed1, world.spriteY[index], false) > 0) {
                    world.spriteX[index] += speed1;
                } else if (world.spriteVelX[index] > 0 && world.tileAt(world.spriteX[index] + world.spriteHalfWidth[index] + speed1, world.spriteY[index], false) > 0) {
                    world.spriteX[index] -= speed1;
                }
                if (world.spriteVelY[index] < 0 && world.tileAt(world.spriteX[index], world.spriteY[index] - world.spriteHalfHeight[index] - speed2, false) > 0) {
                    world.spriteY[index] += speed2;
                } else if (world.spriteVelY[index] > 0 && world.tileAt(world.spriteX[index], world.spriteY[index] + world.spriteHalfHeight[index] + speed2, false) > 0) {
                    world.spriteY[index] -= speed2;
                }
                // At age 64 the age is set to -1, so it comes back through 0 and a new diagonal
                // towards the player is chosen.
                if (world.spriteAge[index] == 64) world.spriteAge[index] = -1;
            }
            break;
            case 69:
                // Id 125 stays idle while its age is below 8; every other id of this kind moves
                // from the start.
                if (!(world.spriteIds[index] == 125 && world.spriteAge[index] < 8)) {
                    world.behaviorFlagB = true;
                    world.spriteVelX[index] = world.fixedPoint(-1875);
                }
                break;
            case 70:
                world.spriteVelX[index] = world.fixedPoint(-3125);
                // Same wave as id 83 of kind 67, with its phase advanced by 8.
                world.spriteVelY[index] = world.fixedPoint(world.angleScale(2000, 8000, world.spriteAge[index] + 8));
                break;
            case 72:
            // Face towards the player
            {
                world.behaviorFlag = true;
                int dx = world.spriteX[index] - world.spriteX[0];
                int dy = world.spriteY[index] - world.spriteY[0];
                // When the horizontal distance is larger, the frame is 1 with the player to the
                // right (dx below 0) and -1 with the player to the left; when the vertical
                // distance is equal or larger, it is 0. Example: dx -5000 and dy 2000 give frame
                // 1.
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (dx < 0) {
                        world.spriteFrame[index] = 1;
                    } else {
                        world.spriteFrame[index] = -1;
                    }
                } else {
                    world.spriteFrame[index] = 0;
                }
            }
            break;
            case 75:
                world.behaviorFlagB = true;
                world.spriteVelX[index] = world.fixedPoint(-625);
                break;
            // Kind 76 crawls around solid tiles, turning at corners. It runs several sub-steps per
            // call and drags a companion slot along with it.
            case 76:
            {
                int speedMulTimer = 0;
                short speed1 = 0;

                if (!world.mapComplete) {
                    // speed1 is minus a quarter of the scroll amount; example: scrollSpeed 2 gives
                    // -500. Once mapComplete is set it stays 0.
                    speed1 = (short) (-world.scrollSpeed * 250);
                }
                final int MAX_DIST = world.scalePercent(41000, 75);

                // Ids 186 and 187 take six sub-steps per call and all others four, so they travel
                // further per call.
                if ((world.spriteIds[index] == 186) || (world.spriteIds[index] == 187)) {
                    speedMulTimer = 6;
                } else {
                    speedMulTimer = 4;
                }
                final int SPEED2 = 1000;

                // At age 0 the start direction comes from the id: one group heads left, one right,
                // one down and every other id up, each at SPEED2 on top of speed1.
                if (world.spriteAge[index] == 0) {
                    world.spriteVelX[index] = speed1;
                    if (world.spriteIds[index] == 92
                            || world.spriteIds[index] == 175 || world.spriteIds[index] == 187) {
                        world.spriteVelX[index] -= SPEED2;
                    } else if (world.spriteIds[index] == 176 || world.spriteIds[index] == 177 || world.spriteIds[index] == 186) {
                        world.spriteVelX[index] += SPEED2;
                    } else if (world.spriteIds[index] == 178 || world.spriteIds[index] == 179 || world.spriteIds[index] == 185 || world.spriteIds[index] == 180 || world.spriteIds[index] == 200 || world.spriteIds[index] == 201) {
                        world.spriteVelY[index] = (short) SPEED2;
                    } else {
                        world.spriteVelY[index] = (short) -SPEED2;
                    }
                }

                // fallLeft selects which way corners are turned; every test below is mirrored
                // between the two groups.
                boolean fallLeft = false;
                switch (world.spriteIds[index]) {
                    case 175:
                    case 176:
                    case 178:
                    case 179:
                    case 181:
                    case 182:
                    case 185:
                    case 200:
                        fallLeft = true;
                        break;
                }

                // Each sub-step checks four corner cases in order and applies only the first that
                // matches: a wall ahead while moving horizontally, or a floor or ceiling while
                // moving vertically. Horizontal probes sit one third of the height above centre;
                // vertical probes sit at a fixed MAX_DIST / 2 to the left of centre.
                for (int j = 0; j < speedMulTimer; j++) {
                    if ((fallLeft && world.spriteVelX[index] < speed1 && world.tileAt(world.spriteX[index] - world.spriteHalfWidth[index] - MAX_DIST + world.spriteVelX[index], world.spriteY[index] - world.spriteHeight(index) / 3 * 1000, false) > 0) || (!fallLeft && world.spriteVelX[index] > speed1 && world.tileAt(world.spriteX[index] + world.spriteHalfWidth[index] + world.spriteVelX[index], world.spriteY[index] - world.spriteHeight(index) / 3 * 1000, false) > 0)) {
                        world.spriteVelX[index] = speed1;
                        world.spriteVelY[index] = (short) -SPEED2;
                    } else if ((fallLeft && world.spriteVelY[index] > 0 && world.tileAt(world.spriteX[index] - MAX_DIST / 2, world.spriteY[index] + world.spriteHalfHeight[index] + world.spriteVelY[index], false) > 0) || (!fallLeft && world.spriteVelY[index] < 0 && world.tileAt(world.spriteX[index] - MAX_DIST / 2, world.spriteY[index] - world.spriteHalfHeight[index] + world.spriteVelY[index], false) > 0)) {
                        world.spriteVelX[index] = (short) (speed1 - SPEED2);
                        world.spriteVelY[index] = 0;
                    } else if ((fallLeft && world.spriteVelX[index] > speed1 && world.tileAt(world.spriteX[index] + world.spriteHalfWidth[index] + world.spriteVelX[index], world.spriteY[index] - world.spriteHeight(index) / 3 * 1000, false) > 0) || (!fallLeft && world.spriteVelX[index] < speed1 && world.tileAt(world.spriteX[index] - world.spriteHalfWidth[index] - MAX_DIST + world.spriteVelX[index], world.spriteY[index] - world.spriteHeight(index) / 3 * 1000, false) > 0)) {
                        world.spriteVelX[index] = speed1;
                        world.spriteVelY[index] = SPEED2;
                    } else if ((fallLeft && world.spriteVelY[index] < 0 && world.tileAt(world.spriteX[index] - MAX_DIST / 2, world.spriteY[index] - world.spriteHalfHeight[index] + world.spriteVelY[index], false) > 0) || (!fallLeft && world.spriteVelY[index] > 0 && world.tileAt(world.spriteX[index] - MAX_DIST / 2, world.spriteY[index] + world.spriteHalfHeight[index] + world.spriteVelY[index], false) > 0)) {
                        world.spriteVelX[index] = (short) (speed1 + SPEED2);
                        world.spriteVelY[index] = 0;
                    }

                    // Find companion sprite
                    int boss = 0;
                    // The companion is the slot with id 199 whose spriteTimer holds this index. A
                    // result of 0 also means not found, so a companion in slot 0 would be ignored.
                    for (int i = 0; i < 64; i++) {
                        if (world.spriteIds[i] == 199 && world.spriteTimer[i] == index) {
                            boss = i;
                            break;
                        }
                    }
                    // The companion is given the crawler's velocity on every sub-step.
                    if (boss > 0) {
                        world.spriteVelX[boss] = world.spriteVelX[index];
                        world.spriteVelY[boss] = world.spriteVelY[index];
                    }

                    // Example with four sub-steps: the position is advanced three times here, and
                    // the velocity from the fourth check is left in place without being applied
                    // here.
                    if (j < speedMulTimer - 1) { // don't apply on final time
                        world.spriteX[index] += world.spriteVelX[index];
                        world.spriteY[index] += world.spriteVelY[index];
                        if (boss > 0) {
                            world.spriteX[boss] += world.spriteVelX[index];
                            world.spriteY[boss] += world.spriteVelY[index];
                        }
                    }
                }
            }
            break;
            // Kind 81 is a walker whose age encodes its state: 0 and above fly on a wave, -1
            // falls, -2 walks, -3 to -9 jump, and -10 is set when a jump is due. The fall and walk
            // states decrement the age, which keeps the state from call to call when the age rises
            // by one between calls, as the waits elsewhere in this method assume.
            case 81:
            {
                // While off screen, id 250 has spriteFlip set, so it enters moving right.
                if (!world.spriteOnScreen[index]) {
                    if (world.spriteIds[index] == 250) {
                        world.spriteFlip[index] = true;
                    }
                }
                world.behaviorFlagB = true;
                world.spriteVelX[index] = 0;
                short speed1 = world.fixedPoint(675), speed2 = world.fixedPoint(1250);
                // Flying: speed2 in the facing direction and a vertical angleScale wave of the
                // age. Touching floor or ceiling zeroes the vertical speed and sets the age to -2.
                if (world.spriteAge[index] >= 0) {
                    if (!world.spriteFlip[index]) {
                        world.spriteVelX[index] -= speed2;
                    } else {
                        world.spriteVelX[index] += speed2;
                    }
                    world.spriteVelY[index] = world.fixedPoint(world.angleScale(4000, 8000, world.spriteAge[index]));

                    // Hit floor or ceiling?
                    if ((world.spriteVelY[index] > 0 && world.tileAt(world.spriteX[index], world.spriteY[index] + world.spriteHalfHeight[index] + world.spriteVelY[index], false) > 0) || (world.spriteVelY[index] < 0 && world.tileAt(world.spriteX[index], world.spriteY[index] - world.spriteHalfHeight[index] + world.spriteVelY[index], false) > 0)) {
                        world.spriteVelY[index] = 0;
                        world.spriteAge[index] = -2;
                    }
                    if (world.spriteFrame[index] != 12) {
                        world.spriteFrame[index] = 12;
                    }
                } else if (world.spriteAge[index] == -1) {
                    // Fall until hit floor
                    final short MAX_YVEL = 2000;
                    short vel = 1000;
                    // Probes 1000 and then 2000 below both bottom corners for tile 1, stopping at
                    // the first hit. Example: ground at 1000 gives vel 1000, so it lands and the
                    // age becomes -3; ground only at 2000, or none, leaves vel at 2000 or more, so
                    // it keeps falling at 2000 and the age is decremented.
                    while (vel <= MAX_YVEL) {
                        if ((world.tileAt(world.spriteX[index] - world.spriteHalfWidth[index], world.spriteY[index] + world.spriteHalfHeight[index] + vel, false) == 1 || world.tileAt(world.spriteX[index] + world.spriteHalfWidth[index], world.spriteY[index] + world.spriteHalfHeight[index] + vel, false) == 1)) {
                            break;
                        }
                        vel += 1000;
                    }
                    if (vel >= MAX_YVEL) {
                        world.spriteVelY[index] = MAX_YVEL;
                        world.spriteAge[index]--;
                    } else {
                        world.spriteVelY[index] = vel;
                        world.spriteAge[index] = -3; // land
                    }
                    if (world.spriteFrame[index] != 12) {
                        world.spriteFrame[index] = 12;
                    }
                } else if (world.spriteAge[index] == -2) {
                    // Patrol & avoid falling/crashing into walls
                    int x = 0;
                    // x is the probe point one speed1 step ahead on the facing side.
                    if (!world.spriteFlip[index]) {
                        x = world.spriteX[index] - world.spriteHalfWidth[index] - speed1;
                    } else {
                        x = world.spriteX[index] + world.spriteHalfWidth[index] + speed1;
                    }
                    // A wall tile at body height ahead flips the direction; a missing tile 12000
                    // below the probe, a ledge, does not. Both set the age to -10, -11 after the
                    // decrement below, which ends the walk; the age then climbs into the jump
                    // range.
                    if (world.tileAt(x, world.spriteY[index] + world.spriteHeight(index) / 3 * 1000, false) == 1) {
                        if (!world.spriteFlip[index]) {
                            world.spriteFlip[index] = true;
                        } else {
                            world.spriteFlip[index] = false;
                        }
                        world.spriteAge[index] = -10;
                    } else if (world.tileAt(x, world.spriteY[index] + world.spriteHeight(index) / 3 * 1000 + 12000, false) == 0) {
                        world.spriteAge[index] = -10;
                    } else {
                        if (!world.spriteFlip[index]) {
                            world.spriteVelX[index] -= speed1;
                        } else {
                            world.spriteVelX[index] += speed1;
                        }
                    }
                    world.spriteVelY[index] = 0;
                    world.spriteAge[index]--;
                    // Walking frames run up to 10; reaching 11 returns the frame to -1.
                    if (world.spriteFrame[index] >= 11) world.spriteFrame[index] = -1;
                } else if (world.spriteAge[index] >= -9 && world.spriteAge[index] <= -3) {
                    // Jump
                    if (!world.spriteFlip[index]) {
                        world.spriteVelX[index] -= speed2;
                    } else {
                        world.spriteVelX[index] += speed2;
                    }
                    world.spriteVelY[index] = -1000;
                    if (world.spriteAge[index] < -7) {
                        world.spriteFrame[index] = 13;
                    } else if (world.spriteAge[index] < -5) {
                        world.spriteFrame[index] = 11;
                    } else {
                        world.spriteFrame[index] = 12;
                    }
                    if (world.spriteAge[index] == -3) {
                        world.spriteAge[index] = 25;
                    }
                }
            }
            break;
            case 82:
            {
                // Age 0 is replaced at once, so this setup runs only on the first call.
                if (world.spriteAge[index] == 0) {
                    // These ids get a negative start age of fixedPoint(-9). While the age stays
                    // negative they move with no velocity set here, and reaching -1 starts the
                    // path.
                    switch (world.spriteIds[index]) {
                        case 98:
                        case 100:
                        case 102:
                        case 104:
                        case 106:
                            world.spriteAge[index] = world.fixedPoint(-9);
                            break;
                        default:
                            world.spriteAge[index] = 1;
                    }
                }
                // -1 is turned into 1, skipping 0 so the setup above does not run again for the
                // delayed ids.
                if (world.spriteAge[index] == -1) {
                    world.spriteAge[index] = 1;
                }
                world.behaviorFlagB = true;
                world.spriteVelX[index] = 0;

                // Path: ages 1 to 15 move down at 4000; 16 to 35 curve with angleScale on both
                // axes, the x phase starting at 0 and the y phase 20 ahead; from 36 on it moves
                // straight left at 4000.
                if (world.spriteAge[index] > 0) {
                    if (world.spriteAge[index] < 16) {
                        world.spriteVelY[index] = world.fixedPoint(4000);
                    } else if (world.spriteAge[index] < 36) {
                        world.spriteVelX[index] -= world.fixedPoint(world.angleScale(4000, 4500, world.spriteAge[index] - 16));
                        world.spriteVelY[index] = world.fixedPoint(world.angleScale(4000, 4500, world.spriteAge[index] + 4));
                    } else {
                        world.spriteVelX[index] -= world.fixedPoint(4000);
                        world.spriteVelY[index] = 0;
                    }
                }
                world.spriteFrame[index] = (byte) (world.spriteDirection(index) - 1);
            }
            break;
            case 93:
            {
                // Id 108 gets a delayed start through a negative age; id 109 starts at once by
                // jumping from 0 to 1; other ids of this kind start once their age passes 0.
                if (world.spriteAge[index] == 0) {
                    if (world.spriteIds[index] == 108) {
                        world.spriteAge[index] = world.fixedPoint(-9);
                    }
                }
                if ((world.spriteAge[index] == -1) || (world.spriteIds[index] == 109 && world.spriteAge[index] == 0)) {
                    world.spriteAge[index] = 1;
                }
                if (world.spriteAge[index] > 0) {
                    world.behaviorFlagB = true;
                    world.spriteVelX[index] = 0;
                    world.spriteVelX[index] -= world.fixedPoint(2500);

                    // The path climbs, then curves using an angle curve whose phase is shifted by
                    // 37, then falls. All the phase limits are scaled by fixedPoint.
                    if (world.spriteAge[index] < world.fixedPoint(37)) {
                        world.spriteVelY[index] = world.fixedPoint(-2000);
                    } else if (world.spriteAge[index] < world.fixedPoint(63)) {
                        world.spriteVelY[index] = world.fixedPoint(world.angleScale(4000, 4500, world.spriteAge[index] + 37));
                    } else {
                        world.spriteVelY[index] = world.fixedPoint(4000);
                    }
                }
                world.spriteFrame[index] = (byte) (world.spriteDirection(index) - 1);
            }
            break;
            case 94:
            {
                final short MAX_VEL = world.fixedPoint(-4000);

                final short AGE1 = world.fixedPoint(128);
                // The thresholds build on each other. Example: if AGE1 is 128, the limits are
                // 152, 172, 196 and 260. At the last one, x is set to -180.
                final int AGE2 = AGE1 + 24;
                final int AGE3 = AGE1 + 24 + 20;
                final int AGE4 = AGE1 + 24 + 20 + 24;
                final int AGE5 = AGE1 + 24 + 20 + 24 + 64;

                world.spriteVelX[index] = 0;
                world.spriteVelY[index] = 0;
                // When spriteHit is set, only the scroll term below is applied.
                if (!world.spriteHit[index]) {
                    if (world.spriteAge[index] >= AGE1) {
                        if (world.spriteAge[index] < AGE2) {
                            // Below AGE1 the vertical speed stays 0; after that it follows an
                            // angleScale curve, then MAX_VEL, then a second curve, then half of
                            // MAX_VEL, and at AGE5 x is moved to -180.
                            world.spriteVelY[index] = world.fixedPoint(-world.angleScale(4000, 2800, world.spriteAge[index] - AGE1));
                        } else if (world.spriteAge[index] < AGE3) {
                            world.spriteVelY[index] = MAX_VEL;
                        } else if (world.spriteAge[index] < AGE4) {
                            world.spriteVelY[index] = world.fixedPoint(-world.angleScale(4000, 2800, world.spriteAge[index] - AGE2));
                        } else if (world.spriteAge[index] < AGE5) {
                            world.spriteVelY[index] = (short) (MAX_VEL / 2);
                        } else {
                            world.spriteX[index] = -180;
                        }
                    }

                    // The horizontal speed is derived from the vertical one through scaleMilli
                    // with 488, before the mirroring below.
                    world.spriteVelX[index] -= GameCanvas.scaleMilli(488, world.spriteVelY[index]);

                    // Ids 111 and 113 are mirrored horizontally and ids 112 and 113 vertically, so
                    // id 113 is mirrored on both axes.
                    if ((world.spriteIds[index] == 111) || ((world.spriteIds[index] == 113))) {
                        world.spriteVelX[index] = (short) -world.spriteVelX[index];
                    }

                    if (world.spriteIds[index] == 113 || world.spriteIds[index] == 112) {
                        world.spriteVelY[index] = (short) -world.spriteVelY[index];
                    }
                }
                // The scroll term is added after mirroring, so it points the same way for every
                // id.
                world.spriteVelX[index] += (short) -(world.scrollSpeed * 1000);
            }
            break;
            case 98:
            {
                if (world.spriteAge[index] == 0) {
                    // Only every (4 - difficulty)th spawn of this kind survives. Difficulty must stay below
                    // 4, or the modulo divides by zero. Example: difficulty 1 keeps every third spawn.
                    if (++world.fireCounter % (4 - world.difficulty) != 0) world.removeSprite(index);
                }
                // REL is age / 4. diveDelay is how long each id waits before diving. Ids not listed
                // use 99.
                final int REL = 3 * world.spriteAge[index] / 12;
                int diveDelay = 99;
                switch (world.spriteIds[index]) {
                    case 115:
                        diveDelay = 2;
                        break;
                    case 165:
                        diveDelay = 9;
                        break;
                    case 166:
                        diveDelay = 14;
                        break;
                    case 167:
                        diveDelay = 18;
                        break;
                    case 168:
                        diveDelay = 21;
                        break;
                }
                // Once the dive has set the age to 999, the case ends early on every later call,
                // so the dive velocity is never changed again.
                if (world.spriteAge[index] >= 999) break;
                // With difficulty 0 the sprite never dives and keeps its wave path.
                if (REL >= diveDelay && world.difficulty > 0) {
                    // Dive towards the player
                    int dy = world.spriteY[0] - world.spriteY[index];
                    int dx = world.spriteX[0] - world.spriteX[index];
                    // dx is nudged to 1 when the sprite is directly above or below the player, so
                    // that the slope below can be computed.
                    if (dx == 0) dx++; // catch divide by zero
                    // slope is |dy / dx| in thousandths; example: dy 30000 and dx 10000 give 3000.
                    // angleFromRatio turns it into a direction, and the signs are restored from
                    // the relative positions below.
                    int slope = Math.abs(1000 * (dy) / (dx));
                    int dir = world.angleFromRatio(slope);
                    final int BASE_VEL1 = 5000;
                    final int BASE_VEL2 = 7500;
                    // Each axis speed is half its base plus a difficulty share of the other half.
                    // Example with difficultyFactor 500: variance1 is 2500 + 1250 = 3750 and
                    // variance2 is 3750 + 1875 = 5625.
                    int variance1 = BASE_VEL1 / 2 + BASE_VEL1 / 2 * world.difficultyFactor / 1000;
                    int variance2 = BASE_VEL2 / 2 + BASE_VEL2 / 2 * world.difficultyFactor / 1000;
                    int velX = world.fixedPoint(GameCanvas.scaleMilli(world.cosTable(dir), variance1));
                    int velY = world.fixedPoint(GameCanvas.scaleMilli(world.sinTable(dir), variance2));
                    if (world.spriteX[0] < world.spriteX[index]) {
                        velX = -velX;
                    }
                    if (world.spriteY[0] < world.spriteY[index]) {
                        velY = -velY;
                    }
                    world.spriteVelX[index] = (short) velX;
                    world.spriteVelY[index] = (short) velY;
                    world.spriteAge[index] = 999;
                } else {
                    world.behaviorFlagB = true;
                    world.spriteVelX[index] = world.fixedPoint(-1875);
                    // Before diving it drifts left while its vertical speed follows minus an
                    // angleScale curve of its age.
                    world.spriteVelY[index] = world.fixedPoint(-world.angleScale(800, 7000, world.spriteAge[index]));
                }
            }
            break;
            case 106:
                world.behaviorFlagB = true;
                // Both axes follow angleScale with the same 1882 argument, the x curve 48 ahead of
                // the y curve.
                world.spriteVelY[index] = world.fixedPoint(world.angleScale(2800, 1882, world.spriteAge[index]));
                world.spriteVelX[index] = world.fixedPoint(world.angleScale(3000, 1882, world.spriteAge[index] + 48));
                // On its first call each sprite records its own position as the chain origin,
                // moves 12000 right per remaining copy and uses up one copy. Example with
                // chainCopiesLeft 3: it moves 36000 right and leaves 2.
                if (world.spriteAge[index] == 0) {
                    world.chainOriginX = world.spriteX[index];
                    world.chainOriginY = world.spriteY[index];
                    world.spriteX[index] += 12000 * world.chainCopiesLeft;
                    world.spriteX[index] += 0;
                    world.chainCopiesLeft--;
                }
                // At age 12 the next copy is spawned fixedPoint(64) units to the left of the
                // saved point. This continues until chainCopiesLeft reaches 0.
                if (world.spriteAge[index] == 12 && world.chainCopiesLeft > 0) {
                    // Each new copy records its own spawn point as the origin at its age 0, so the
                    // spawn point steps fixedPoint(64) * 1000 further left per copy. The origin
                    // and the count are shared by all sprites of this kind.
                    world.spawnSprite(world.chainOriginX - world.fixedPoint(64) * 1000, world.chainOriginY, world.spriteIds[index]);
                }
                break;
            case 107:
                // Follow ground
                world.behaviorFlagB = true;
                // When its top-left or bottom-left corner touches tile 1 it stops and climbs, up
                // for id 123 and down otherwise; otherwise it moves left. Nothing is probed on the
                // right side.
                if ((world.tileAt(world.spriteX[index] - world.spriteHalfWidth[index], world.spriteY[index] - world.spriteHalfHeight[index], false) == 1 || world.tileAt(world.spriteX[index] - world.spriteHalfWidth[index], world.spriteY[index] + world.spriteHalfHeight[index], false) == 1)) {
                    world.spriteVelX[index] = 0;
                    if (world.spriteIds[index] == 123) {
                        world.spriteVelY[index] = world.fixedPoint(-2000);
                    } else {
                        world.spriteVelY[index] = world.fixedPoint(2000);
                    }
                } else {
                    world.spriteVelY[index] = 0;
                    world.spriteVelX[index] = world.fixedPoint(-1250);
                }
                break;
            case 108:
                world.spriteVelX[index] = 0;
                world.spriteVelY[index] = world.fixedPoint(-4500);
                break;
            case 109:
                world.spriteVelX[index] = world.fixedPoint(1750);
                world.spriteVelY[index] = world.fixedPoint(-4250);
                break;
            case 110:
                world.spriteVelX[index] = world.fixedPoint(3500);
                world.spriteVelY[index] = world.fixedPoint(-3500);
                break;
            case 111:
                world.spriteVelX[index] = world.fixedPoint(4500);
                world.spriteVelY[index] = world.fixedPoint(-2000);
                break;
            case 113:
                world.spriteVelX[index] = world.fixedPoint(3500);
                world.spriteVelY[index] = world.fixedPoint(3500);
                break;
            case 114:
                world.spriteVelX[index] = world.fixedPoint(1750);
                world.spriteVelY[index] = world.fixedPoint(4250);
                break;
            case 116:
                world.spriteVelX[index] = world.fixedPoint(-1750);
                world.spriteVelY[index] = world.fixedPoint(4250);
                break;
            case 117:
                world.spriteVelX[index] = world.fixedPoint(-3500);
                world.spriteVelY[index] = world.fixedPoint(3500);
                break;
            case 118:
                world.spriteVelX[index] = world.fixedPoint(-4500);
                world.spriteVelY[index] = world.fixedPoint(2000);
                break;
            case 119:
                world.spriteVelX[index] = world.fixedPoint(-4500);
                world.spriteVelY[index] = world.fixedPoint(-2000);
                break;
            case 120:
                world.spriteVelX[index] = world.fixedPoint(-3500);
                world.spriteVelY[index] = world.fixedPoint(-3500);
                break;
            case 121:
                world.spriteVelX[index] = world.fixedPoint(-1750);
                world.spriteVelY[index] = world.fixedPoint(-4250);
                break;
            case 173:
            // Bounce back and forth horizontally or vertically
            {
                final short SPEED1 = world.fixedPoint(1750);
                final short SPEED2 = world.fixedPoint(2000);
                // On the first call the start direction comes from the id, and break dispatch
                // leaves the outer switch, so no bounce test runs on that call. Ids other than 189
                // to 191 get no velocity here.
                if (world.spriteAge[index] == 0) {
                    world.behaviorFlagB = true;
                    world.spriteVelX[index] = 0;
                    switch (world.spriteIds[index]) {
                        case 189:
                            world.spriteVelX[index] -= SPEED2;
                            break dispatch;
                        case 190:
                            world.spriteVelY[index] = (short) -SPEED1;
                            break dispatch;
                        case 191:
                            world.spriteVelY[index] = SPEED1;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (world.spriteIds[index] == 189) {
                    // With mapComplete set, the scroll amount is added unless the velocity is
                    // exactly plus or minus SPEED2.
                    if (world.mapComplete && world.spriteVelX[index] + SPEED2 != 0 && world.spriteVelX[index] - SPEED2 != 0) {
                        world.spriteVelX[index] += world.scrollSpeed * 1000;
                    }
                    // The direction reverses when the next step would take an edge outside 0 to
                    // 180000, or when the tile at the leading edge's next position reads 0 in the
                    // direction of travel.
                    if (world.spriteX[index] + world.spriteVelX[index] - world.spriteHalfWidth[index] < 0 || world.spriteX[index] + world.spriteVelX[index] + world.spriteHalfWidth[index] > 180000 || (world.tileAt(world.spriteX[index] + world.spriteVelX[index] + world.spriteHalfWidth[index], world.spriteY[index], false) == 0 && world.spriteVelX[index] + world.scrollSpeed * 1000 > 0) || (world.tileAt(world.spriteX[index] + world.spriteVelX[index] - world.spriteHalfWidth[index], world.spriteY[index], false) == 0 && world.spriteVelX[index] + world.scrollSpeed * 1000 < 0)) {
                        // The scroll part is removed, the rest is negated and the scroll part is
                        // put back. Example with a scroll of 1000 and velocity -3000: -2000, then
                        // 2000, then 1000.
                        if (!world.mapComplete) world.spriteVelX[index] += world.scrollSpeed * 1000;
                        world.spriteVelX[index] = (short) -world.spriteVelX[index];
                        if (!world.mapComplete) world.spriteVelX[index] -= world.scrollSpeed * 1000;
                    }
                } else {
                    // Vertical movers reverse as soon as the tile at the next position of either
                    // the bottom or the top edge reads 0.
                    if (!(world.tileAt(world.spriteX[index], world.spriteY[index] + world.spriteVelY[index] + world.spriteHalfHeight[index], false) != 0 && world.tileAt(world.spriteX[index], world.spriteY[index] + world.spriteVelY[index] - world.spriteHalfHeight[index], false) != 0)) {
                        world.spriteVelY[index] = (short) -world.spriteVelY[index];
                    }
                }
            }
            break;
            case 203:
                // Tiles - move left
                world.behaviorFlagB = true;
                world.spriteVelX[index] = world.fixedPoint(-3125);
                // If the tile under the sprite's centre reads 0 in the true lookup it is set to
                // 59; kind 4 ignores tiles reading 59 there when testing for walls. Kinds 204,
                // 205, 206 and 208 mark tiles the same way.
                if (world.tileAt(world.spriteX[index], world.spriteY[index], true) == 0) {
                    world.setTile(world.spriteX[index], world.spriteY[index], (short) 59);
                }
                break;
            case 204:
                // Tiles - move right
                world.behaviorFlagB = true;
                world.spriteVelX[index] = world.fixedPoint(3125);
                if (world.tileAt(world.spriteX[index], world.spriteY[index], true) == 0) {
                    world.setTile(world.spriteX[index], world.spriteY[index], (short) 59);
                }
                break;
            case 205:
                // Tiles - move down
                world.behaviorFlagB = true;
                world.spriteVelX[index] = 0;
                world.spriteVelY[index] = world.fixedPoint(5000);
                if (world.tileAt(world.spriteX[index], world.spriteY[index], true) == 0) {
                    world.setTile(world.spriteX[index], world.spriteY[index], (short) 59);
                }
                break;
            case 206:
                // Tiles - move up
                world.behaviorFlagB = true;
                world.spriteVelX[index] = 0;
                world.spriteVelY[index] = world.fixedPoint(-5000);
                if (world.tileAt(world.spriteX[index], world.spriteY[index], true) == 0) {
                    world.setTile(world.spriteX[index], world.spriteY[index], (short) 59);
                }
                break;
            case 208:
            {
                world.behaviorFlagB = true;
                // START and TIME come from the shared wave tables: the sprite moves down at 4200
                // until START, then follows setSpriteVelocity pattern (1, 0) for seven
                // wavePhaseSteps[1] steps.
                final int START = world.wavePhaseOffsets[1];
                final int TIME = START + world.wavePhaseSteps[1] * 7;
                if (world.spriteAge[index] < START) {
                    world.spriteVelX[index] = 0;
                    world.spriteVelY[index] = world.fixedPoint(4200);
                } else if (world.spriteAge[index] < TIME) {
                    world.setSpriteVelocity(1, 0, world.spriteAge[index] - START, true, index);
                } else {
                    // In this state behaviorFlagB is raised at the top of the case and cleared
                    // here, so it ends the call false.
                    world.behaviorFlagB = false;
                }
                if (world.tileAt(world.spriteX[index], world.spriteY[index], true) == 0) {
                    world.setTile(world.spriteX[index], world.spriteY[index], (short) 59);
                }
            }
            break;
            case 210:
            // Spawn a chain of followers
            {
                // Spawns one sprite of id + 1 and five of id + 2 at its own position, giving the
                // five ages -5, -10, -15, -20 and -25. Kinds 211 to 216 do nothing while the age
                // is negative, so the followers set off one after another along the same path.
                final int MAX_FRUIT = 6, SPACING = -5;

                for (int i = 0; i < MAX_FRUIT; i++) {
                    if (i == 0) { // first
                        world.spawnSprite(world.spriteX[index], world.spriteY[index], world.spriteIds[index] + 1);
                    } else {
                        int follower = world.spawnSprite(world.spriteX[index], world.spriteY[index], world.spriteIds[index] + 2);
                        // A result of -1 means no slot was given, and no age is set.
                        if (follower > -1)
                            world.spriteAge[follower] = (short) (i * SPACING);
                    }
                }
                // The spawner removes itself in the same call, so it exists for a single update.
                world.removeSprite(index);
            }
            break;
            case 211:
                if (world.spriteAge[index] >= 0) {
                    // Segment ends are cumulative sums from the wave tables, and each segment
                    // passes the time since its own start. After N3 no velocity is set, so the
                    // last one carries on.
                    final int N1 = world.wavePhaseSteps[1], N2 = N1 + world.wavePhaseOffsets[1], N3 = N2 + world.wavePhaseSteps[1] * 3;

                    if (world.spriteAge[index] < N1) {
                        world.setSpriteVelocity(1, 2, world.spriteAge[index] - 0, true, index);
                    } else if (world.spriteAge[index] < N2) {
                        world.setSpriteVelocity(1, 5, world.spriteAge[index] - N1, false, index);
                    } else if (world.spriteAge[index] <= N3) {
                        world.setSpriteVelocity(1, 1, world.spriteAge[index] - N2, true, index);
                    }
                }
                break;
            case 212:
                if (world.spriteAge[index] >= 0) {
                    // The empty branches below are pauses: the velocity from the previous segment
                    // continues unchanged.
                    final int N1 = world.wavePhaseSteps[0], N2 = N1 + world.wavePhaseOffsets[1], N3 = N2 + world.wavePhaseSteps[1] * 2, N4 = N3 + world.wavePhaseSteps[1] * 3, N5 = N4 + world.wavePhaseSteps[0], N6 = N5 + world.wavePhaseSteps[0] * 3, N7 = N6 + world.wavePhaseSteps[0], N8 = N7 + world.wavePhaseOffsets[1], N9 = N8 + world.wavePhaseOffsets[0] * 2;

                    if (world.spriteAge[index] < N1) {
                        world.setSpriteVelocity(0, 3, world.spriteAge[index] - 0, true, index);
                    } else if (world.spriteAge[index] < N2) {
                        world.setSpriteVelocity(1, 5, world.spriteAge[index] - N1, false, index);
                    } else if (world.spriteAge[index] < N3) {
                        // pause
                    } else if (world.spriteAge[index] < N4) {
                        world.setSpriteVelocity(1, 1, world.spriteAge[index] - N3, true, index);
                    } else if (world.spriteAge[index] < N5) {
                        // pause
                    } else if (world.spriteAge[index] < N6) {
                        world.setSpriteVelocity(0, 4, world.spriteAge[index] - N5, true, index);
                    } else if (world.spriteAge[index] < N7) {
                        world.setSpriteVelocity(0, 1, world.spriteAge[index] - N6, false, index);
                    } else if (world.spriteAge[index] < N8) {
                        world.setSpriteVelocity(1, 6, world.spriteAge[index] - N7, true, index);
                    } else if (world.spriteAge[index] <= N9) {
                        world.setSpriteVelocity(0, 0, world.spriteAge[index] - N8, false, index);
                    }
                }
                break;
            case 213:
                if (world.spriteAge[index] >= 0) {
                    // Rises at 4200 until N1, then one pattern segment up to N2; after N2 the
                    // velocity stays as it was.
                    final int N1 = world.wavePhaseOffsets[1], N2 = N1 + world.wavePhaseOffsets[0] * 2;
                    if (world.spriteAge[index] < N1) {
                        world.spriteVelY[index] = world.fixedPoint(-4200);
                    } else if (world.spriteAge[index] <= N2) {
                        world.setSpriteVelocity(0, 4, world.spriteAge[index] - N1, true, index);
                    }
                }
                break;
            case 214:
            {
                // Between N2 and N3 nothing is set, so the segment ending at N2 carries on; the
                // final segment runs from just after N3 to N4.
                final int N1 = world.wavePhaseOffsets[1] * 2, N2 = N1 + world.wavePhaseOffsets[0] * 2, N3 = N2 + world.wavePhaseOffsets[1] + world.wavePhaseSteps[0], N4 = N3 + world.wavePhaseOffsets[0];
                if (world.spriteAge[index] >= 0) {
                    if (world.spriteAge[index] < N1) {
                        world.spriteVelY[index] = world.fixedPoint(4200);
                    } else if (world.spriteAge[index] <= N2) {
                        world.setSpriteVelocity(0, 0, world.spriteAge[index] - N1, false, index);
                    } else if (world.spriteAge[index] > N2) {
                        if (world.spriteAge[index] > N3 && world.spriteAge[index] <= N4) {
                            world.setSpriteVelocity(0, 4, world.spriteAge[index] - N3, true, index);
                        }
                    }
                }
            }
            break;
            case 215:
                if (world.spriteAge[index] >= 0) {
                    final int N1 = world.wavePhaseSteps[0], N2 = N1 + world.wavePhaseOffsets[1], N3 = N2 + world.wavePhaseOffsets[1];
                    if (world.spriteAge[index] < N1) {
                        world.setSpriteVelocity(0, 2, world.spriteAge[index] - 0, true, index);
                    } else if (world.spriteAge[index] < N2) {
                        world.setSpriteVelocity(1, 5, world.spriteAge[index] - N1, false, index);
                    } else {
                        world.setSpriteVelocity(1, 1, world.spriteAge[index] - N2, true, index);
                        // Loop back to repeat the last segment
                        if (world.spriteAge[index] == N3 - 1) {
                            // Example: reaching N3 - 1 sets the age to N1 - 1, so the following
                            // age is N1 and the second and third segments play again in turn.
                            world.spriteAge[index] = (short) (N1 - 1);
                        }
                    }
                }
                break;
            case 216:
                if (world.spriteAge[index] >= 0) {
                    final int N1 = world.wavePhaseOffsets[1], N2 = N1 + world.wavePhaseOffsets[0] * 2;
                    if (world.spriteAge[index] < N1) {
                        world.spriteVelY[index] = world.fixedPoint(4200);
                    } else if (world.spriteAge[index] <= N2) {
                        world.setSpriteVelocity(0, 0, world.spriteAge[index] - N1, true, index);
                    }
                }
                break;
            case 217:
            {
                final int N1 = world.wavePhaseOffsets[1] * 2, N2 = N1 + world.wavePhaseOffsets[0] * 2;
                if (world.spriteAge[index] >= 0) {
                    if (world.spriteAge[index] < N1) {
                        world.spriteVelX[index] = world.fixedPoint(-4200);
                    } else if (world.spriteAge[index] <= N2) {
                        world.setSpriteVelocity(0, 6, world.spriteAge[index] - N1, false, index);
                    }
                }
                // Ids 235 and 236 mirror the vertical component; the negation runs on every call,
                // after any velocity set above.
                if (world.spriteIds[index] == 235 || world.spriteIds[index] == 236) {
                    world.spriteVelY[index] = (short) -world.spriteVelY[index];
                }
            }
            break;
            case 230:
            {
                world.behaviorFlag = true;
                // Frame timeline: -1 until fixedPoint(64), then 0, 1 and 0 again; at
                // fixedPoint(160) the age goes to -1 and the cycle begins again.
                if (world.spriteAge[index] < world.fixedPoint(64)) {
                    world.spriteFrame[index] = -1;
                } else if (world.spriteAge[index] < world.fixedPoint(80)) {
                    world.spriteFrame[index] = 0;
                } else if (world.spriteAge[index] < world.fixedPoint(144)) {
                    world.spriteFrame[index] = 1;
                } else if (world.spriteAge[index] < world.fixedPoint(160)) {
                    world.spriteFrame[index] = 0;
                } else { // finish
                    world.spriteAge[index] = -1;
                    world.spriteFrame[index] = -1;
                }
            }
            break;
            case 231:
            {
                // Pick a vertical direction once, relative to the player
                if (world.spriteAge[index] == 6) {
                    // moveDir is shared by all kind-231 sprites, and 99 marks it unset. The first
                    // sprite to reach age 6 chooses -1 (player above by more than its height), 1
                    // (player below by more) or 0, and the others use that value until kind 232
                    // resets it to 99.
                    if (world.moveDir == 99) {
                        if (world.spriteY[0] < world.spriteY[index] - world.spriteHeight(index) * 1000) {
                            world.moveDir = -1;
                        } else if (world.spriteY[0] > world.spriteY[index] + world.spriteHeight(index) * 1000) {
                            world.moveDir = 1;
                        } else {
                            world.moveDir = 0;
                        }
                    }
                }
                world.spriteVelX[index] = world.fixedPoint(-8000);
                if (world.spriteAge[index] >= 6) {
                    // The vertical wave is multiplied by moveDir, so with 0 the path is a straight
                    // leftward line.
                    world.spriteVelY[index] = world.fixedPoint(world.angleScale(3000, 6000, world.spriteAge[index] - 6) * world.moveDir);
                }
            }
            break;
            case 232:
            {
                world.behaviorFlag = true;
                // This is a timeline. Hidden until fixedPoint(256), with three id 39 sprites
                // spawned at the halfway point. Then a gap. Then over 12 frames an id 271 sprite
                // spawns every third frame. Then frame 24 is shown. At the end the age rewinds to
                // fixedPoint(280), so everything after the first part repeats.
                if (world.spriteAge[index] < world.fixedPoint(256)) {
                    world.moveDir = 99;
                    world.bossVulnerable = false;
                    // While hidden, bossVulnerable is cleared and the current health is stored in
                    // bossHealthDefault on every call.
                    world.bossHealthDefault = world.spriteHealth[index];
                    world.spriteFrame[index] = -1;
                    if (world.spriteAge[index] == world.fixedPoint(128)) {
                        world.spawnSprite(world.spriteX[index], world.spriteY[index] - world.spriteHalfHeight[index] / 2, 39);
                        world.spawnSprite(world.spriteX[index] - world.spriteHalfWidth[index] / 2, world.spriteY[index], 39);
                        world.spawnSprite(world.spriteX[index] + world.spriteHalfWidth[index] / 2, world.spriteY[index] + world.spriteHalfHeight[index] / 2, 39);
                    }
                } else if (world.spriteAge[index] < world.fixedPoint(280)) {
                } else if (world.spriteAge[index] < world.fixedPoint(280) + 24) {
                    if (world.spriteAge[index] >= world.fixedPoint(280) + 12) {
                        if (world.spriteAge[index] % 3 == 0) {
                            world.spawnSprite(world.spriteX[index], world.spriteY[index], 271);
                        }
                    }
                } else if (world.spriteAge[index] < world.fixedPoint(280) + 24 + world.fixedPoint(64)) {
                    world.spriteFrame[index] = 24;
                } else { // go back
                    world.moveDir = 99;
                    // Each rewind sets bossVulnerable and clears moveDir, so the next kind-231
                    // wave chooses a new direction.
                    world.bossVulnerable = true;
                    world.spriteFrame[index] = 24;
                    world.spriteAge[index] = world.fixedPoint(280);
                }
            }
            break;
            case 233:
            // Expanding path, scaled by sprite id
            {
                world.behaviorFlagB = true;
                // number counts from 1 for id 273. The scale is number tenths, so higher ids trace
                // a larger path. The phase offsets (number * 2 - 18 and - 20) stagger the sprites.
                int number = world.spriteIds[index] - 273 + 1;
                // Example: id 275 gives number 3 and scale 300; its phase offsets are -12 and -14.
                int scale = number * 1000 / 10;
                world.spriteVelX[index] = world.fixedPoint(GameCanvas.scaleMilli(scale, world.angleScale(3000, 5000, world.spriteAge[index] + number * 2 - 18)));
                world.spriteVelY[index] = world.fixedPoint(GameCanvas.scaleMilli(scale, -world.angleScale(3000, 5000, world.spriteAge[index] + number * 2 - 20)));
            }
            break;
            case 243:
            {
                world.behaviorFlag = true;
                // The age works as a state: a negative age counts up through a phase with
                // bossVulnerable cleared, -1 is replaced by health + 1, and a non-negative age is
                // held as long as the health has not changed.
                if (world.spriteAge[index] == 0) {
                    world.spriteAge[index] = world.fixedPoint(-128);
                }
                if (world.spriteAge[index] == -1) {
                    world.spriteAge[index] = (short) (world.spriteHealth[index] + 1);
                }

                if (world.spriteAge[index] < 0) {
                    world.bossVulnerable = false;
                    world.bossHealthDefault = world.spriteHealth[index];
                    // In the negative phase, frame 0 is replaced by -1.
                    if (world.spriteFrame[index] == 0) world.spriteFrame[index] = -1;
                } else {
                    world.bossVulnerable = true;
                    // Example with health 10: at -1 the age becomes 11; 11 - 1 equals 10, so it is
                    // set to 10, and after rising to 11 again the test still holds. If the health
                    // drops to 9, 11 - 1 no longer matches and the fixedPoint(-128) countdown
                    // restarts.
                    if (world.spriteAge[index] - 1 != world.spriteHealth[index]) {
                        world.spriteAge[index] = world.fixedPoint(-128);
                    } else {
                        world.spriteAge[index] = (short) world.spriteHealth[index];
                    }
                }
                // Bomb: a random shooter fires a six-way spread
                if (world.mapComplete) {
                    world.bombTimer++;
                    // The interval shrinks by difficultyFactor thousandths of half its base.
                    // Example: bombInterval 100 with difficultyFactor 500 gives 100 - 25 = 75.
                    if (world.bombTimer >= world.bombInterval - world.bombInterval / 2 * world.difficultyFactor / 1000) {
                        // Collects the slots of every id-284 sprite; firing needs between one and
                        // ten of them present.
                        int[] shooter = new int[10];
                        int sortTemp = 0;
                        for (int i = 0; i < 64; i++) {
                            if (world.spriteIds[i] == 284) {
                                shooter[sortTemp] = i;
                                sortTemp++;
                            }
                        }
                        // A random collected shooter is picked; the abs of the remainder gives 0
                        // up to the count minus 1.
                        sortTemp = Math.abs(world.random.nextInt() % sortTemp);
                        short speed = world.fixedPoint(world.bulletSpeedBase + (world.bulletSpeedBase * world.difficultyFactor) / 1000);
                        // Six shots of id 290 leave the chosen shooter at the same speed, using
                        // table arguments 0 to 300000 in equal steps of 60000.
                        world.spawnSpriteAt(world.spriteX[shooter[sortTemp]], world.spriteY[shooter[sortTemp]], GameCanvas.scaleMilli(world.cosTable(0), speed), GameCanvas.scaleMilli(world.sinTable(0), speed), 290, -1);
                        world.spawnSpriteAt(world.spriteX[shooter[sortTemp]], world.spriteY[shooter[sortTemp]], GameCanvas.scaleMilli(world.cosTable(60000), speed), GameCanvas.scaleMilli(world.sinTable(60000), speed), 290, -1);
                        world.spawnSpriteAt(world.spriteX[shooter[sortTemp]], world.spriteY[shooter[sortTemp]], GameCanvas.scaleMilli(world.cosTable(120000), speed), GameCanvas.scaleMilli(world.sinTable(120000), speed), 290, -1);
                        world.spawnSpriteAt(world.spriteX[shooter[sortTemp]], world.spriteY[shooter[sortTemp]], GameCanvas.scaleMilli(world.cosTable(180000), speed), GameCanvas.scaleMilli(world.sinTable(180000), speed), 290, -1);
                        world.spawnSpriteAt(world.spriteX[shooter[sortTemp]], world.spriteY[shooter[sortTemp]], GameCanvas.scaleMilli(world.cosTable(240000), speed), GameCanvas.scaleMilli(world.sinTable(240000), speed), 290, -1);
                        world.spawnSpriteAt(world.spriteX[shooter[sortTemp]], world.spriteY[shooter[sortTemp]], GameCanvas.scaleMilli(world.cosTable(300000), speed), GameCanvas.scaleMilli(world.sinTable(300000), speed), 290, -1);
                        world.bombTimer = 0;
                    }
                }
            }
            break;
            case 244:
            // Long scripted path, repeated 24 times
            {
                // N1 to N37 are cumulative segment ends built from the wave tables. Each branch
                // below passes setSpriteVelocity the time since its segment began, and empty
                // branches keep the previous velocity.
                final int N1 = world.wavePhaseOffsets[0], N2 = N1 + world.wavePhaseOffsets[0], N3 = N2 + world.wavePhaseOffsets[0], N4 = N3 + world.wavePhaseOffsets[0], N5 = N4 + world.wavePhaseOffsets[0] + world.wavePhaseSteps[0], N6 = N5 + world.wavePhaseOffsets[0], N7 = N6 + world.wavePhaseOffsets[1] * 2, N8 = N7 + world.wavePhaseOffsets[1], N9 = N8 + world.wavePhaseOffsets[0] * 2, N10 = N9 + world.wavePhaseOffsets[0], N11 = N10 + world.wavePhaseSteps[0], N12 = N11 + world.wavePhaseSteps[1] * 7, N13 = N12 + world.wavePhaseSteps[1] * 5 + world.wavePhaseSteps[0], N14 = N13 + world.wavePhaseOffsets[1] * 2, N15 = N14 + world.wavePhaseOffsets[1] * 3 + world.wavePhaseSteps[1], N16 = N15 + world.wavePhaseOffsets[1] * 3, N17 = N16 + world.wavePhaseSteps[1] + world.wavePhaseOffsets[1], N18 = N17 + world.wavePhaseOffsets[0] * 4, N19 = N18 + world.wavePhaseOffsets[0] * 2, N20 = N19 + world.wavePhaseOffsets[1], N21 = N20 + world.wavePhaseOffsets[1] * 3, N22 = N21 + world.wavePhaseOffsets[0] * 2, N23 = N22 + world.wavePhaseOffsets[0] * 5, N24 = N23 + world.wavePhaseOffsets[1], N25 = N24 + world.wavePhaseOffsets[1] * 8, N26 = N25 + world.wavePhaseSteps[2], N27 = N26 + world.wavePhaseOffsets[0] * 5, N28 = N27 + world.wavePhaseOffsets[1] + world.wavePhaseOffsets[0], N29 = N28 + world.wavePhaseOffsets[1], N30 = N29 + world.wavePhaseOffsets[1], N31 = N30 + world.wavePhaseOffsets[1] * 8, N32 = N31 + world.wavePhaseOffsets[2], N33 = N32 + world.wavePhaseSteps[0], N34 = N33 + world.wavePhaseOffsets[0] * 4, N35 = N34 + world.wavePhaseOffsets[2], N36 = N35 + world.wavePhaseOffsets[0], N37 = N36 + world.wavePhaseOffsets[1];
                if (world.spriteAge[index] >= 0) {
                    if (world.spriteAge[index] < N1) {
                        // The first segment resets both hold positions and the cycle count, so
                        // they start fresh for each new run.
                        world.holdX = world.holdY = world.holdX2 = world.holdY2 = -1;
                        world.cycles = 0;
                        world.setSpriteVelocity(0, 5, world.spriteAge[index] - 0, false, index);
                    } else if (world.spriteAge[index] < N2) {
                        world.setSpriteVelocity(0, 1, world.spriteAge[index] - N1, true, index);
                    } else if (world.spriteAge[index] < N3) {
                        world.setSpriteVelocity(0, 5, world.spriteAge[index] - N2, false, index);
                    } else if (world.spriteAge[index] < N4) {
                        world.setSpriteVelocity(0, 1, world.spriteAge[index] - N3, true, index);
                    } else if (world.spriteAge[index] < N5) {
                        world.setSpriteVelocity(0, 5, world.spriteAge[index] - N4, false, index);
                    } else if (world.spriteAge[index] < N6) {
                        // Some segments call setSpriteVelocity only on their first age, or at N11
                        // on their last, setting a velocity that then carries through the rest of
                        // the segment.
                        if (world.spriteAge[index] == N5) {
                            world.setSpriteVelocity(0, 0, world.spriteAge[index] - N5, false, index);
                        }
                    } else if (world.spriteAge[index] < N7) {
                        world.setSpriteVelocity(1, 0, world.spriteAge[index] - N6, false, index);
                    } else if (world.spriteAge[index] < N8) {
                        if (world.spriteAge[index] == N7) {
                            world.setSpriteVelocity(1, 4, world.spriteAge[index] - N7, false, index);
                        }
                    } else if (world.spriteAge[index] < N9) {
                        world.setSpriteVelocity(0, 4, world.spriteAge[index] - N8, true, index);
                    } else if (world.spriteAge[index] < N10) {
                    } else if (world.spriteAge[index] < N11) {
                        if (world.spriteAge[index] == N11 - 1) {
                            world.setSpriteVelocity(0, 7, world.spriteAge[index] - N10, true, index);
                        }
                    } else if (world.spriteAge[index] < N12) {
                        world.setSpriteVelocity(1, 0, world.spriteAge[index] - N11, true, index);
                    } else if (world.spriteAge[index] < N13) {
                        world.setSpriteVelocity(1, 1, world.spriteAge[index] - N12, false, index);
                    } else if (world.spriteAge[index] < N14) {
                    } else if (world.spriteAge[index] < N15) {
                        world.setSpriteVelocity(1, 7, world.spriteAge[index] - N14, false, index);
                    } else if (world.spriteAge[index] < N16) {
                        world.setSpriteVelocity(1, 2, world.spriteAge[index] - N15, true, index);
                    } else if (world.spriteAge[index] < N17) {
                        world.setSpriteVelocity(1, 0, world.spriteAge[index] - N16, false, index);
                    } else if (world.spriteAge[index] < N18) {
                        world.setSpriteVelocity(0, 5, world.spriteAge[index] - N17, true, index);
                    } else if (world.spriteAge[index] < N19) {
                        world.setSpriteVelocity(0, 3, world.spriteAge[index] - N18, false, index);
                    } else if (world.spriteAge[index] < N20) {
                    } else if (world.spriteAge[index] < N21) {
                        world.setSpriteVelocity(1, 1, world.spriteAge[index] - N20, true, index);
                    } else if (world.spriteAge[index] < N22) {
                    } else if (world.spriteAge[index] < N23) {
                        world.setSpriteVelocity(0, 1, world.spriteAge[index] - N22, false, index);
                    } else if (world.spriteAge[index] < N24) {
                    } else if (world.spriteAge[index] < N25) {
                        // Hold position
                        if (world.holdX == -1) {
                            // The hold point is recorded only while holdX is -1, and holdX is
                            // reset only in the first segment, so every repeat of the cycle snaps
                            // the sprite back to the point from the first pass.
                            world.holdX = world.spriteX[index];
                            world.holdY = world.spriteY[index];
                        }
                        world.spriteX[index] = world.holdX;
                        world.spriteY[index] = world.holdY;
                    } else if (world.spriteAge[index] < N26) {
                        world.setSpriteVelocity(2, 6, world.spriteAge[index] - N25, false, index);
                    } else if (world.spriteAge[index] < N27) {
                        world.setSpriteVelocity(0, 0, world.spriteAge[index] - N26, true, index);
                    } else if (world.spriteAge[index] < N28) {
                    } else if (world.spriteAge[index] < N29) {
                        world.setSpriteVelocity(1, 6, world.spriteAge[index] - N28, false, index);
                    } else if (world.spriteAge[index] < N30) {
                        world.setSpriteVelocity(1, 0, world.spriteAge[index] - N29, true, index);
                    } else if (world.spriteAge[index] < N31) {
                        // Hold position
                        if (world.holdX2 == -1) {
                            world.holdX2 = world.spriteX[index];
                            world.holdY2 = world.spriteY[index];
                        }
                        world.spriteX[index] = world.holdX2;
                        world.spriteY[index] = world.holdY2;
                    } else if (world.spriteAge[index] < N32) {
                        world.setSpriteVelocity(2, 2, world.spriteAge[index] - N31, false, index);
                    } else if (world.spriteAge[index] < N33) {
                        world.setSpriteVelocity(0, 4, world.spriteAge[index] - N32, true, index);
                    } else if (world.spriteAge[index] < N34) {
                        world.setSpriteVelocity(0, 3, world.spriteAge[index] - N33, false, index);
                    } else if (world.spriteAge[index] < N35) {
                        world.setSpriteVelocity(2, 5, world.spriteAge[index] - N34, true, index);
                    } else if (world.spriteAge[index] < N36) {
                        world.setSpriteVelocity(0, 1, world.spriteAge[index] - N35, false, index);
                    } else if (world.spriteAge[index] < N37) {
                    } else { // continue cycle until 24
                        // After the final segment the age rewinds to N24, replaying from the first
                        // hold; after 24 passes the health is set to 0 instead.
                        world.cycles++;
                        if (world.cycles < 24) {
                            world.spriteAge[index] = (short) N24;
                        } else {
                            world.spriteHealth[index] = 0;
                        }
                    }
                }
                // The last frame of the sprite's frame list is replaced by 0, so the animation
                // loops without showing it.
                if (world.spriteFrame[index] + 1 == world.spriteFrames[world.frameSet[world.spriteIds[index]]].length) {
                    world.spriteFrame[index] = 0;
                }
            }
            break;
            case 251:
            {
                // At age 0, id 300 moves up at 2500 while its top edge stays below 0, holding the
                // age at 0 and clearing focusIndex; once there, the first slot holding an id from
                // 301 to 310 becomes focusIndex. Other ids move right at 2000 and hold the age
                // while x plus velocity stays within 180000.
                if (world.spriteAge[index] == 0) {
                    if (world.spriteIds[index] == 300) {
                        world.bossVulnerable = false;
                        world.bossHealthDefault = world.spriteHealth[index];
                        if ((world.spriteY[index] + world.spriteVelY[index] - world.spriteHalfHeight[index]) > 0) {
                            world.spriteVelY[index] = world.fixedPoint(-2500);
                            world.focusIndex = -1;
                            world.spriteAge[index]--;
                        } else {
                            for (int j = 0; j < 64; j++) {
                                if (world.spriteIds[j] == 301 || world.spriteIds[j] == 302 || world.spriteIds[j] == 303 || world.spriteIds[j] == 304 || world.spriteIds[j] == 305 || world.spriteIds[j] == 306 || world.spriteIds[j] == 307 || world.spriteIds[j] == 308 || world.spriteIds[j] == 309 || world.spriteIds[j] == 310) {
                                    world.focusIndex = j;
                                    break;
                                }
                            }
                        }
                    } else {
                        world.bossVulnerable = true;
                        if ((world.spriteX[index] + world.spriteVelX[index]) <= 180000) {
                            world.spriteVelX[index] = world.fixedPoint(2000);
                            world.spriteAge[index]--;
                        }
                    }
                } else {
                    // Pick a new random direction when about to leave the screen
                    if ((world.spriteX[index] - world.spriteHalfWidth[index] + world.spriteVelX[index] < 0) ||
                            (world.spriteX[index] + world.spriteHalfWidth[index] + world.spriteVelX[index] > 180000) ||
                            (world.spriteY[index] - world.spriteHalfHeight[index] + world.spriteVelY[index] < 0) ||
                            (world.spriteY[index] + world.spriteHalfHeight[index] + world.spriteVelY[index] > 180000)) {
                        // A new random direction is picked only when the next step would take an
                        // edge outside 0 to 180000 on either axis. Example: if baseSpeed is 3200
                        // and difficultyFactor 0, variance is 1600 and each component is -1599 to
                        // 1599; id 300 then halves both.
                        short baseSpeed = world.fixedPoint(3200);
                        int variance = baseSpeed / 2 + baseSpeed / 2 * world.difficultyFactor / 1000;
                        world.spriteVelX[index] = (short) (world.random.nextInt() % variance);
                        world.spriteVelY[index] = (short) (world.random.nextInt() % variance);
                        if (world.spriteIds[index] == 300) { // moves slower
                            world.spriteVelX[index] /= 2;
                            world.spriteVelY[index] /= 2;
                        }
                        // Small components are pushed away from 0 by 320; example: 200 becomes 520
                        // and 0 becomes 320.
                        if (world.spriteVelX[index] > -500 && world.spriteVelX[index] < 500) {
                            if (world.spriteVelX[index] < 0) {
                                world.spriteVelX[index] -= 320;
                            } else {
                                world.spriteVelX[index] += 320;
                            }
                        }
                        if (world.spriteVelY[index] > -500 && world.spriteVelY[index] < 500) {
                            if (world.spriteVelY[index] < 0) {
                                world.spriteVelY[index] -= 320;
                            } else {
                                world.spriteVelY[index] += 320;
                            }
                        }
                        // Turn back towards the centre when near an edge
                        if (world.spriteX[index] < 22000 && world.spriteVelX[index] < 0 ||
                                (world.spriteX[index] > 158000 && world.spriteVelX[index] > 0)) {
                            world.spriteVelX[index] = (short) -world.spriteVelX[index];
                        }
                        if (world.spriteY[index] < 21000 && world.spriteVelY[index] < 0 ||
                                (world.spriteY[index] > 159000 && world.spriteVelY[index] > 0)) {
                            world.spriteVelY[index] = (short) -world.spriteVelY[index];
                        }
                    }
                    // Show the bar once all minions are gone
                    if (world.spriteIds[index] == 300) {
                        // Nothing in this wander branch clears bossVulnerable, so once set here it
                        // stays set.
                        if (world.countSprites(301) + world.countSprites(302) + world.countSprites(303) +
                                world.countSprites(304) + world.countSprites(305) + world.countSprites(306) +
                                world.countSprites(307) + world.countSprites(308) + world.countSprites(309) +
                                world.countSprites(310) == 0) {
                            world.bossVulnerable = true;
                        }
                    }
                }
            }
            break;
            case 252:
            {
                final short BASE_FIRE_DELAY = world.fixedPoint(80);
                // The firing delay shrinks with difficulty, down to half of BASE_FIRE_DELAY.
                final int FIRE_DELAY = BASE_FIRE_DELAY - (BASE_FIRE_DELAY / 2 * world.difficultyFactor / 1000);
                // spriteTimer holds the slot this turret rides with, so it copies that slot's
                // velocity on every call.
                world.spriteVelX[index] = world.spriteVelX[world.spriteTimer[index]];
                world.spriteVelY[index] = world.spriteVelY[world.spriteTimer[index]];

                if (world.spriteIds[index] == 292 || world.spriteIds[index] == 296) {
                    // Ids 292 and 296 fire id 69 only when the player is further off sideways than
                    // vertically, and to the right.
                    if (Math.abs(world.spriteY[index] - world.spriteY[0]) < Math.abs(world.spriteX[index] - world.spriteX[0])) {
                        if (world.spriteX[0] > world.spriteX[index]) { // player to right
                            // Firing resets the age to 0, so the age doubles as a cooldown.
                            // Example: with BASE_FIRE_DELAY 80 and difficultyFactor 1000,
                            // FIRE_DELAY is 80 - 40 = 40.
                            if (world.spriteAge[index] > FIRE_DELAY) {
                                world.spawnSprite(world.spriteX[index], world.spriteY[index], 69);
                                world.spriteAge[index] = 0;
                            }
                        }
                    }
                }
                if (world.spriteIds[index] == 299 || world.spriteIds[index] == 297 || world.spriteIds[index] == 298) { // shooter
                    int x = world.spriteX[index] - world.spriteX[0];
                    int y = world.spriteY[index] - world.spriteY[0];
                    // Ids 297 to 299 show frame 1 or -1 when the player is mostly below or above,
                    // and fire only when the player is level with them and to the left.
                    if (Math.abs(y) > Math.abs(x)) {
                        if (y < 0) {
                            world.spriteFrame[index] = 1;
                        } else {
                            world.spriteFrame[index] = -1;
                        }
                    } else {
                        world.spriteFrame[index] = 0;
                        if (world.spriteX[0] < world.spriteX[index]) { // player to left
                            if (world.spriteAge[index] > FIRE_DELAY) {
                                final int MAX_VEL = 3000;
                                // Example with difficultyFactor 1000: 3000 + 3000 = 6000 is passed
                                // to computeAim as the speed argument.
                                int variance = MAX_VEL + (MAX_VEL * world.difficultyFactor) / 1000;
                                int[] vel = world.computeAim(world.spriteX[index], world.spriteY[index], world.spriteX[0], world.spriteY[0], variance);
                                world.spawnSpriteAt(world.spriteX[index], world.spriteY[index], vel[0], vel[1], 15, -1);
                                world.spriteAge[index] = 0;
                            }
                        }
                    }
                }
            }
            break;
            case 260:
            {
                // Kind 260 is a formation member that takes turns diving at the player. focusIndex
                // names the member whose turn it is, and the age is its state: 0 in formation, 1
                // aim, 2 fly, 3 aim home, 4 rejoin.
                final short SPEED1 = world.fixedPoint(5400);
                final int MIN_VEL = SPEED1 / 2 + SPEED1 / 2 * world.difficultyFactor / 1000;
                // companion is the first slot holding id 300, the formation's anchor; at least one
                // must exist, because -1 would be used as an index below.
                int companion = -1;
                for (int i = 0; i < 64; i++) {
                    if (world.spriteIds[i] == 300) {
                        companion = i;
                        break;
                    }
                }

                // If focus is set and its slot no longer holds a category 6 sprite, this member
                // takes the turn.
                if (world.focusIndex != -1) {
                    if (world.typeCategory[world.spriteIds[world.focusIndex]] != 6) {
                        world.focusIndex = index;
                    }
                }
                if (world.spriteAge[index] == 0) {
                    world.spriteVelX[index] = world.spriteVelX[companion];
                    world.spriteVelY[index] = world.spriteVelY[companion];
                    // The member in focus records its offset from the anchor and lets its age
                    // advance; the others hold at age 0 and move with the anchor.
                    if (world.focusIndex == index) {
                        world.offsetX = world.spriteX[index] - world.spriteX[companion];
                        world.offsetY = world.spriteY[index] - world.spriteY[companion];
                        world.alignedX = world.alignedY = false;
                    } else {
                        world.spriteAge[index]--; // wait
                    }
                } else if (world.spriteAge[index] == 1) {
                    // Aims at the player once; the velocity set here carries through state 2.
                    int[] move = world.computeAim(world.spriteX[index], world.spriteY[index], world.spriteX[0], world.spriteY[0], MIN_VEL);
                    world.spriteVelX[index] = (short) move[0];
                    world.spriteVelY[index] = (short) move[1];
                } else if (world.spriteAge[index] == 2) { // move back to screen
                    // The age is held while the next position stays on screen; once the dive is
                    // about to leave the screen it advances to state 3.
                    if ((world.spriteX[index] + world.spriteVelX[index] > 0 && world.spriteX[index] + world.spriteVelX[index] < 180000) && (world.spriteY[index] + world.spriteVelY[index] > 0 && world.spriteY[index] + world.spriteVelY[index] < 180000)) {
                        world.spriteAge[index]--;
                    }
                } else if (world.spriteAge[index] == 3) { // head back to the formation position
                    int[] move = world.computeAim(world.spriteX[index], world.spriteY[index], world.spriteX[companion] + world.offsetX, world.spriteY[companion] + world.offsetY, MIN_VEL);
                    world.spriteVelX[index] = (short) move[0];
                    world.spriteVelY[index] = (short) move[1];
                } else if (world.spriteAge[index] == 4) {
                    // Each axis counts as aligned once within MIN_VEL of the formation spot, and
                    // is then snapped to it and given the anchor's velocity.
                    if ((world.spriteX[index] > world.spriteX[companion] + world.offsetX - MIN_VEL) && (world.spriteX[index] < world.spriteX[companion] + world.offsetX + MIN_VEL)) {
                        world.alignedX = true;
                    }
                    if ((world.spriteY[index] > world.spriteY[companion] + world.offsetY - MIN_VEL) && (world.spriteY[index] < world.spriteY[companion] + world.offsetY + MIN_VEL)) {
                        world.alignedY = true;
                    }

                    // Check if will fall off screen
                    if ((world.spriteX[index] + world.spriteVelX[index] < 0) || (world.spriteX[index] + world.spriteVelX[index] > 180000) || (world.spriteY[index] + world.spriteVelY[index] < 0) || (world.spriteY[index] + world.spriteVelY[index] > 180000)) {
                        // If the next step would leave the screen, the member re-aims at its
                        // formation spot and both alignments are cleared.
                        int[] move = world.computeAim(world.spriteX[index], world.spriteY[index], world.spriteX[companion] + world.offsetX, world.spriteY[companion] + world.offsetY, MIN_VEL);
                        world.spriteVelX[index] = (short) move[0];
                        world.spriteVelY[index] = (short) move[1];
                        world.alignedX = world.alignedY = false;
                    }

                    if (world.alignedX) {
                        world.spriteX[index] = world.spriteX[companion] + world.offsetX;
                        world.spriteVelX[index] = world.spriteVelX[companion];
                    }
                    if (world.alignedY) {
                        world.spriteY[index] = world.spriteY[companion] + world.offsetY;
                        world.spriteVelY[index] = world.spriteVelY[companion];
                    }

                    if (world.alignedX && world.alignedY) {
                        // Back in place: hand over to the next one
                        world.spriteAge[index] = -1;
                        // The turn passes to the next slot after this one that holds an id from
                        // 301 to 310, wrapping round to the first such slot; the age -1 returns
                        // this member to state 0.
                        int firstMissile = 0;
                        for (int i = 0; i < 64; i++) {
                            if (world.spriteIds[i] == 301 || world.spriteIds[i] == 302 || world.spriteIds[i] == 303 || world.spriteIds[i] == 304 || world.spriteIds[i] == 305 || world.spriteIds[i] == 306 || world.spriteIds[i] == 307 || world.spriteIds[i] == 308 || world.spriteIds[i] == 309 || world.spriteIds[i] == 310) {
                                if (firstMissile == 0) {
                                    firstMissile = i;
                                }
                                if (i > index) {
                                    world.focusIndex = i;
                                    break;
                                }
                            }
                        }
                        if (world.focusIndex == index) {
                            world.focusIndex = firstMissile;
                        }
                    } else {
                        world.spriteAge[index]--; // wait
                    }
                }
            }
            break;
            case 271:
            {
                short speed = world.fixedPoint(90);
                // Example: if speed is 90, difficultyFactor 0 gives an interval of 45 + 45 = 90
                // and 1000 gives 45, so spawns come more often at higher difficulty.
                int interval = speed / 2 + speed / 2 * (1000 - world.difficultyFactor) / 1000;
                world.behaviorFlag = true;
                // Before fixedPoint(256) the frame is held at -1 and the break skips the rest.
                if (world.spriteAge[index] < world.fixedPoint(256)) {
                    world.spriteFrame[index] = -1;
                    break;
                }
                if (world.spriteAge[index] > world.fixedPoint(315)) {
                    world.spriteFrame[index]--;
                    // After fixedPoint(315), on each age that is a multiple of interval there is
                    // an even chance of spawning one id from 314 to 319, followed by an even
                    // chance of an id-321 sprite if none exists. nextInt() % 2 is -1, 0 or 1, and
                    // 0 comes up about half the time.
                    if (world.spriteAge[index] % interval == 0 && world.random.nextInt() % 2 == 0) {
                        int pick = world.random.nextInt() % 6;
                        if (pick < 0) {
                            pick = -pick;
                        }
                        world.spawnSprite(world.spriteX[index], world.spriteY[index], 314 + pick);
                        if (world.random.nextInt() % 2 == 0 && world.countSprites(321) == 0) {
                            world.spawnSprite(world.spriteX[index], world.spriteY[index], 321);
                        }
                    }
                }
            }
            break;
            case 272:
                world.spriteVelX[index] = world.spriteVelX[world.spriteTimer[index]];
                world.spriteVelY[index] = world.spriteVelY[world.spriteTimer[index]];
                // On the first call bossVulnerable is cleared and the health stored.
                if (world.spriteAge[index] == 0) {
                    world.bossVulnerable = false;
                    world.bossHealthDefault = world.spriteHealth[index];
                    break;
                }
                // With mapComplete set, bossVulnerable follows the left edge: cleared with health
                // stored once the left edge is at or beyond 180000, set again once it comes back
                // inside.
                if (world.mapComplete) {
                    if (world.bossVulnerable && world.spriteX[index] - world.spriteHalfWidth[index] >= 180000) {
                        world.bossVulnerable = false;
                        world.bossHealthDefault = world.spriteHealth[index];
                        break;
                    }
                    if (!world.bossVulnerable && world.spriteX[index] - world.spriteHalfWidth[index] < 180000) {
                        world.bossVulnerable = true;
                    }
                }
                break;
            case 273:
            {
                world.behaviorFlagB = true;
                // Cycle: still until 256, left for 32, still for 64, right for 32, still for 64,
                // then the age is set to 255 so the next age is 256 and the left move starts
                // again. Id 313 spawns id 328 whenever the age equals 256, once per cycle.
                final int N1 = 256;
                final short N2 = (short) (N1 + 32);
                final short N3 = (short) (N2 + 64);
                final short N4 = (short) (N3 + 32);
                final short N5 = (short) (N4 + 64);
                if (world.spriteAge[index] < N1) {
                    world.spriteVelX[index] = 0;
                } else if (world.spriteAge[index] < N2) {
                    if (world.spriteAge[index] == N1 && world.spriteIds[index] == 313) {
                        world.spawnSprite(world.spriteX[index], world.spriteY[index], 328);
                    }
                    world.spriteVelX[index] = world.fixedPoint(-2000);
                } else if (world.spriteAge[index] < N3) {
                    world.spriteVelX[index] = 0;
                } else if (world.spriteAge[index] < N4) {
                    world.spriteVelX[index] = world.fixedPoint(2000);
                } else if (world.spriteAge[index] < N5) {
                    world.spriteVelX[index] = 0;
                } else {
                    world.spriteAge[index] = (short) (N1 - 1);
                }
            }
            break;
            case 274:
            {
                short speed = world.fixedPoint(5000);
                // Example: if speed is 5000, difficultyFactor 0 gives 2500 and 1000 gives 5000.
                int fallSpeed = speed / 2 + speed / 2 * world.difficultyFactor / 1000;
                world.spriteVelY[index] = (short) fallSpeed;
                // Lose health on hitting a wall tile or the bottom
                if (world.tileAt(world.spriteX[index], world.spriteY[index], false) != 1 && world.spriteY[index] <= 168000) {
                    break;
                }
                world.spriteHealth[index]--;
            }
            break;
            case 275:
                world.spriteVelX[index] = world.spriteVelX[world.spriteTimer[index]];
                world.spriteVelY[index] = world.spriteVelY[world.spriteTimer[index]];
                break;
            case 276:
            {
                // Rises while the age is below 62, hovers until 190 firing aimed id-15 shots at
                // ages 105 and 148, sinks until 252, and then has its health set to 0.
                if (world.spriteAge[index] < 62) {
                    world.spriteVelY[index] = world.fixedPoint(-1000);
                } else if (world.spriteAge[index] < 190) {
                    world.spriteVelY[index] = 0;
                    if (world.spriteAge[index] == 105 || world.spriteAge[index] == 148) {
                        // Example with difficultyFactor 500: 3000 + 1500 = 4500.
                        int variance = 3000 + 3000 * world.difficultyFactor / 1000;
                        int[] vel = world.computeAim(world.spriteX[index], world.spriteY[index], world.spriteX[0], world.spriteY[0], variance);
                        world.spawnSpriteAt(world.spriteX[index], world.spriteY[index], world.fixedPoint(vel[0]), world.fixedPoint(vel[1]), 15, -1);
                    }
                } else if (world.spriteAge[index] < 252) {
                    world.spriteVelY[index] = world.fixedPoint(1000);
                } else {
                    world.spriteHealth[index] = 0;
                }
                // Facing uses the same rule as kind 72.
                int dx = world.spriteX[index] - world.spriteX[0];
                int dy = world.spriteY[index] - world.spriteY[0];
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (dx < 0) {
                        world.spriteFrame[index] = 1;
                    } else {
                        world.spriteFrame[index] = -1;
                    }
                } else {
                    world.spriteFrame[index] = 0;
                }
            }
            break;
            case 282:
            {
                world.behaviorFlag = true;
                world.bossVulnerable = true;
                // With STEP 19 the timeline limits are 163, 227 and 308: hidden until 162, frame
                // capped at 28 until 226, frame 0 turned into -1 until 307, and at 308 the age
                // goes to -1. Kind 283 uses the same limits.
                final int STEP = 19;
                // While hidden, each time the timer runs out the summon counter goes up. When it
                // reaches 3 - difficulty, the lowest missing helper (id 325, then 326, then 327) is
                // summoned and the counter resets.
                if (world.spriteAge[index] < 8 * STEP + 11) {
                    world.spriteFrame[index] = -1;
                    if (world.spriteAge[index] + 1 == 8 * STEP + 11) {
                        // Every few rounds summon the next missing helper
                        if (world.summonCounter == 3 - world.difficulty) {
                            // Example: with difficulty 0 the counter must reach 3, so a helper is
                            // summoned on every fourth pass; difficulty 2 summons on every second
                            // pass.
                            if (world.countSprites(325) == 0) {
                                world.spawnSprite(world.spriteX[index], world.spriteY[index], 325);
                                world.bossHidden = false;
                            } else if (world.countSprites(326) == 0) {
                                world.spawnSprite(world.spriteX[index], world.spriteY[index], 326);
                            } else if (world.countSprites(327) == 0) {
                                world.spawnSprite(world.spriteX[index], world.spriteY[index], 327);
                            }
                            world.summonCounter = 0;
                            // The break skips the counter increment, leaving it at 0 after a
                            // summon.
                            break;
                        }
                        world.summonCounter++;
                    }
                } else if (world.spriteAge[index] < 8 * STEP + 11 + 64) {
                    if (world.bossHidden) {
                        world.spriteFrame[index] = -1;
                        break;
                    }
                    if (world.spriteFrame[index] > 28) {
                        world.spriteFrame[index] = 28;
                    }
                } else if (world.spriteAge[index] < 8 * STEP + 11 + 128 + 17) {
                    if (world.bossHidden) {
                        world.spriteFrame[index] = -1;
                        break;
                    }
                    if (world.spriteFrame[index] == 0) {
                        world.spriteFrame[index] = -1;
                    }
                } else {
                    // bossHidden is set when exactly one id-327 sprite exists; within this case it
                    // is cleared only when id 325 is summoned.
                    if (world.countSprites(327) == 1) {
                        world.bossHidden = true;
                    }
                    world.spriteAge[index] = -1;
                    world.spriteFrame[index] = -1;
                }
            }
            break;
            case 283:
            {
                world.behaviorFlag = true;
                final int STEP = 19;
                if (world.spriteAge[index] < 8 * STEP) {
                    // Every 19 ages in the first 152 the frame is reset to 0.
                    if (world.spriteAge[index] % STEP == 0) {
                        world.spriteFrame[index] = 0;
                    }
                } else if (world.spriteAge[index] < 8 * STEP + 11) {
                    if (world.spriteAge[index] == 8 * STEP) {
                        world.spriteFrame[index] = (byte) STEP;
                    }
                    if (world.spriteAge[index] + 1 == 8 * STEP + 11) {
                        // Just before age 163 x moves 180000 to the right, the width tested
                        // against elsewhere; the same amount is taken back just before 291.
                        world.spriteX[index] += 180000;
                    }
                } else if (world.spriteAge[index] < 8 * STEP + 11 + 128) {
                    world.spriteFrame[index] = 32;
                    if (world.spriteAge[index] + 1 == 8 * STEP + 11 + 128) {
                        world.spriteX[index] -= 180000;
                    }
                } else if (world.spriteAge[index] < 8 * STEP + 11 + 128 + 17) {
                    // The frame is reduced modulo 175, that is 19 + 11 + 128 + 17.
                    world.spriteFrame[index] = (byte) (world.spriteFrame[index] % (STEP + 11 + 128 + 17));
                } else {
                    world.spriteAge[index] = -1;
                    world.spriteFrame[index] = 0;
                }
            }
            break;
            case 285:
            {
                // Enters left at 6800 until N1, then pattern (0, 2), a pause, and from N3 pattern
                // (0, 3). At N4 - 1 the age goes to N3 - 1, so the following age N3 replays only
                // this last segment.
                final short N1 = (short) (world.wavePhaseSteps[1] * 2);
                final short N2 = (short) (N1 + world.wavePhaseSteps[0]);
                final short N3 = (short) (N2 + world.wavePhaseSteps[0]);
                final short N4 = (short) (N3 + world.wavePhaseOffsets[0] * 4);
                if (world.spriteAge[index] < N1) {
                    world.spriteVelX[index] = world.fixedPoint(-6800);
                } else if (world.spriteAge[index] < N2) {
                    world.setSpriteVelocity(0, 2, world.spriteAge[index] - N1, true, index);
                } else if (world.spriteAge[index] < N3) {
                } else {
                    world.setSpriteVelocity(0, 3, world.spriteAge[index] - N3, true, index);
                    // Repeat the last segment
                    if (world.spriteAge[index] == N4 - 1) {
                        world.spriteAge[index] = (short) (N3 - 1);
                    }
                }
            }
            break;
            case 286:
            {
                // Same entry as kind 285 with an extra segment; the loop at N5 - 1 replays only
                // the final (1, 6) segment.
                final short N1 = (short) (world.wavePhaseSteps[1] * 2);
                final short N2 = (short) (N1 + world.wavePhaseSteps[0]);
                final short N3 = (short) (N2 + world.wavePhaseSteps[0]);
                final short N4 = (short) (N3 + world.wavePhaseSteps[0] * 3);
                final short N5 = (short) (N4 + world.wavePhaseOffsets[1] * 4);
                if (world.spriteAge[index] < N1) {
                    world.spriteVelX[index] = world.fixedPoint(-6800);
                } else if (world.spriteAge[index] < N2) {
                    world.setSpriteVelocity(0, 2, world.spriteAge[index] - N1, true, index);
                } else if (world.spriteAge[index] < N3) {
                } else if (world.spriteAge[index] < N4) {
                    world.setSpriteVelocity(0, 3, world.spriteAge[index] - N3, true, index);
                } else {
                    world.setSpriteVelocity(1, 6, world.spriteAge[index] - N4, true, index);
                    // Repeat the last segment
                    if (world.spriteAge[index] == N5 - 1) {
                        world.spriteAge[index] = (short) (N4 - 1);
                    }
                }
            }
            break;
            case 287:
            {
                // Id 327 halves the pause lengths N4 to N5 and N6 to N7.
                int pauseMul = 2;
                if (world.spriteIds[index] == 327) {
                    pauseMul = 1;
                }
                final short N1 = (short) (world.wavePhaseSteps[1] * 2);
                final short N2 = (short) (N1 + world.wavePhaseSteps[0]);
                final short N3 = (short) (N2 + world.wavePhaseSteps[0] * 2);
                final short N4 = (short) (N3 + world.wavePhaseOffsets[0] * 2);
                final short N5 = (short) (N4 + world.wavePhaseOffsets[0] * pauseMul);
                final short N6 = (short) (N5 + world.wavePhaseOffsets[0] * 2);
                final short N7 = (short) (N6 + world.wavePhaseOffsets[0] * pauseMul);
                // Id 198 enters faster and has the vertical component mirrored in every moving
                // segment.
                if (world.spriteAge[index] < N1) {
                    world.spriteVelX[index] = world.fixedPoint(-6800);
                    if (world.spriteIds[index] == 198) {
                        world.spriteVelX[index] = world.fixedPoint(-9800);
                    }
                } else if (world.spriteAge[index] < N2) {
                    world.setSpriteVelocity(0, 6, world.spriteAge[index] - N1, false, index);
                    if (world.spriteIds[index] == 198) {
                        world.spriteVelY[index] = (short) -world.spriteVelY[index];
                    }
                } else if (world.spriteAge[index] < N3) {
                } else if (world.spriteAge[index] < N4) {
                    world.setSpriteVelocity(0, 7, world.spriteAge[index] - N3, false, index);
                    if (world.spriteIds[index] == 198) {
                        world.spriteVelY[index] = (short) -world.spriteVelY[index];
                    }
                } else if (world.spriteAge[index] < N5) {
                } else if (world.spriteAge[index] < N6) {
                    world.setSpriteVelocity(0, 3, world.spriteAge[index] - N5, false, index);
                    if (world.spriteIds[index] == 198) {
                        world.spriteVelY[index] = (short) -world.spriteVelY[index];
                    }
                } else if (world.spriteAge[index] == N7 - 1) {
                    // Loop back to the second segment
                    world.spriteAge[index] = (short) (N3 - 1);
                }
            }
            break;
            case 288:
                // Left at 2000 while the age is below 32, still until 64, then left at 2500. In
                // that last phase velY is only ever raised: it is replaced when the curve value is
                // larger and otherwise kept, so it never decreases.
                if (world.spriteAge[index] < 32) {
                    world.spriteVelX[index] = world.fixedPoint(-2000);
                } else if (world.spriteAge[index] < 64) {
                    world.spriteVelX[index] = 0;
                } else {
                    world.spriteVelX[index] = world.fixedPoint(-2500);
                    if (world.fixedPoint(world.angleScale(4000, 4500, world.spriteAge[index] - 64)) > world.spriteVelY[index]) {
                        world.spriteVelY[index] = world.fixedPoint(world.angleScale(4000, 4500, world.spriteAge[index] - 64));
                    }
                }
                break;
            case 289:
            // Timed spawn sequence
            {
                // Until mapComplete is set the age is held, so the spawn timetable starts only
                // after that.
                if (!world.mapComplete) {
                    world.spriteAge[index]--; // wait
                    break;
                }
                // Every 64 ages from 64 to 1024 one sprite of id 200 or 201 is spawned at (0, 0),
                // 16 in all; nothing happens from then until age 1280, when endSequenceActive
                // hands the ship to the scripted steering in kind 0.
                int spawnInterval = 64;
                if (world.spriteAge[index] == spawnInterval * 1) {
                    world.spawnSprite(0, 0, 200);
                } else if (world.spriteAge[index] == spawnInterval * 2) {
                    world.spawnSprite(0, 0, 201);
                } else if (world.spriteAge[index] == spawnInterval * 3) {
                    world.spawnSprite(0, 0, 201);
                } else if (world.spriteAge[index] == spawnInterval * 4) {
                    world.spawnSprite(0, 0, 200);
                } else if (world.spriteAge[index] == spawnInterval * 5) {
                    world.spawnSprite(0, 0, 201);
                } else if (world.spriteAge[index] == spawnInterval * 6) {
                    world.spawnSprite(0, 0, 200);
                } else if (world.spriteAge[index] == spawnInterval * 7) {
                    world.spawnSprite(0, 0, 200);
                } else if (world.spriteAge[index] == spawnInterval * 8) {
                    world.spawnSprite(0, 0, 201);
                } else if (world.spriteAge[index] == spawnInterval * 9) {
                    world.spawnSprite(0, 0, 200);
                } else if (world.spriteAge[index] == spawnInterval * 10) {
                    world.spawnSprite(0, 0, 201);
                } else if (world.spriteAge[index] == spawnInterval * 11) {
                    world.spawnSprite(0, 0, 201);
                } else if (world.spriteAge[index] == spawnInterval * 12) {
                    world.spawnSprite(0, 0, 201);
                } else if (world.spriteAge[index] == spawnInterval * 13) {
                    world.spawnSprite(0, 0, 200);
                } else if (world.spriteAge[index] == spawnInterval * 14) {
                    world.spawnSprite(0, 0, 201);
                } else if (world.spriteAge[index] == spawnInterval * 15) {
                    world.spawnSprite(0, 0, 200);
                } else if (world.spriteAge[index] == spawnInterval * 16) {
                    world.spawnSprite(0, 0, 200);
                } else if (world.spriteAge[index] == spawnInterval * 20) {
                    world.endSequenceActive = true;
                }
            }
            break;
            default:
                // Every kind without a case above goes to the fallback; kinds with an empty case,
                // such as 2, never reach it.
                fallback.updateSprite(index);
                break;

        }
    }
}
