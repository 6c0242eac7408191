/**
 * Drives per-call movement, animation and spawning for sprites held in the parallel arrays of a
 * shared GameCanvas. updateSprite(s) looks up the behavior kind of sprite s's id and runs one
 * case. That case writes the sprite's velocity, frame, health or age, and may spawn or remove
 * sprites through the canvas. Most cases treat spriteAge as a phase clock: they compare it with
 * thresholds, and sometimes step it back by one or jump it to hold, repeat or skip a phase. Sprite
 * 0, the player, is what the cases aim at, follow or shoot toward.
 */
public class SpriteBehavior
{
/**
 * Canvas whose arrays and helpers every case reads and writes; this class keeps no state of its
 * own, so all progress between calls lives in the canvas arrays.
 */
GameCanvas game;
public SpriteBehavior(GameCanvas game)
	{
	this.game=game;
	}
/**
 * Updates sprite slot s once; s must index the canvas sprite arrays, and kinds without a case
 * leave the sprite untouched.
 */
public void updateSprite(int s)
		{
			// Several sprite ids can map to one behavior kind, which is why some cases branch
			// further on spriteIds[s].
			switch (game.behaviorKind[game.spriteIds[s]])
				{
				
				case 20:
					//moves left, loses health inside solid ground
					game.spriteVelX[s]=game.fixedPoint(-9*1000);
					// A tile value of 1 counts as solid ground; health drops by one for every call
					// spent inside it.
					int tile=game.tileAt(game.spriteX[s],game.spriteY[s],false);
					if(tile==1)
						game.spriteHealth[s]--;
					break;
					
				case 21:
					//steers, loses health inside solid ground
					short spd=game.fixedPoint(4*1000);
					game.setSpriteVelocityAim(s,0,spd,4000);
					
					int steerTile=game.tileAt(game.spriteX[s],game.spriteY[s],false);
					if(steerTile==1)
						game.spriteHealth[s]--;		
						// Without braces only the health line belongs to the if; the frame is set
						// from spriteDirection on every call, a direction of 1 giving frame 0.
						game.spriteFrame[s]=(byte)(game.spriteDirection(s)-1);
					break;
					
				case 34:
					//crawls along free space, turning when blocked
					short spdb=game.fixedPoint(16*1000);
					// Ids 64 and 65 crawl left and down, 62 and 63 left and up, 58 and 59 right
					// and down, every other id right and up.
					int dirX=1;
					if(game.spriteIds[s]==62||game.spriteIds[s]==63||game.spriteIds[s]==64||game.spriteIds[s]==65)
						dirX=-1;
					int dirY=-1;
					if(game.spriteIds[s]==58||game.spriteIds[s]==59||game.spriteIds[s]==64||game.spriteIds[s]==65)
						dirY=1;
				
				// A negative age leaves the velocity untouched, so ages below zero act as a delay
				// before crawling; age 32 then sets health to zero.
				if(game.spriteAge[s]>=0)
					{
					if(game.spriteAge[s]==32)
						game.spriteHealth[s]=0;
					// Tries, in order, the primary vertical direction, the primary horizontal one,
					// the reverse vertical, the reverse horizontal, else stops vertically; the
					// first test is skipped while the sprite is already moving opposite to dirY.
					if(game.tileAt(game.spriteX[s],game.spriteY[s]+(spdb*dirY),false)==0&&game.spriteVelY[s]!=(spdb*-dirY))
						{
						game.spriteVelY[s]=(short)(spdb*dirY);
						game.behaviorFlag=true;
						}
					else if(game.tileAt(game.spriteX[s]-game.scrollSpeed*1000+(spdb*dirX),game.spriteY[s],false)==0
						&&game.spriteVelX[s]*dirX+game.scrollSpeed*1000>=0)
						{
						// Horizontal probes subtract scrollSpeed*1000 from X, and this branch also
						// needs velX*dirX + scrollSpeed*1000 >= 0; with dirX=-1 and scrollSpeed 1
						// any velX up to 1000 passes.
						game.spriteVelY[s]=0;
						game.spriteVelX[s]=(short)(spdb*dirX);
						game.behaviorFlagB=true;				
						}
					else if(game.tileAt(game.spriteX[s],game.spriteY[s]+(spdb*-dirY),false)==0)
						{
						game.behaviorFlag=true;
						game.spriteVelY[s]=(short)(spdb*-dirY);
						}
					else if(game.tileAt(game.spriteX[s]-game.scrollSpeed*1000-(spdb*dirX),game.spriteY[s],false)==0)
							{
							game.spriteVelY[s]=0;
							game.spriteVelX[s]=(short)(-(spdb*dirX));
							game.behaviorFlagB=true;
							}
					else
						{
						game.behaviorFlag=true;
						// Only vertical velocity is cleared when boxed in; the vertical branches
						// likewise leave velX from earlier calls in place.
						game.spriteVelY[s]=0;
						}
					}
					break;
					
				case 66:
					//falls to the ground, walks along it and jumps at edges
					short moveX=game.fixedPoint(0-938);
					short moveXB=game.fixedPoint(1563);
					if(game.spriteFlip[s])
						moveX=moveXB;
					int maxY=6000;
					// The base X velocity cancels the scroll each call, so the walk and jump
					// additions below are relative to it, and age 3, which no branch handles, just
					// drifts with the scroll.
					game.spriteVelX[s]=(short)(0-(game.scrollSpeed*1000));
				if(game.spriteAge[s]==0)
					{
					short moveYb;
					// Falling probes below the feet, a third of the width left and right of
					// centre, in steps of 1000 up to maxY, and stops at the first depth where
					// either probe hits tile 1.
					for(moveYb=1*1000;moveYb<=maxY;moveYb+=1000)
						{
						if(game.tileAt(game.spriteX[s]-((game.spriteWidth(s)/3)*1000),
							game.spriteY[s]+game.spriteHalfHeight[s]+moveYb,false)!=1
							&&game.tileAt(game.spriteX[s]+((game.spriteWidth(s)/3)*1000),
							game.spriteY[s]+game.spriteHalfHeight[s]+moveYb,false)!=1)
								continue;
						else
							break;
						}
					// With no ground the loop exits at 7000; that and a hit exactly at 6000 both
					// fall 6000 and step the age back to stay falling. Ground 3000 below gives
					// velY 3000 and lets the age move on.
					if(moveYb>=maxY)
						{
						game.spriteVelY[s]=(short)maxY;
						game.spriteAge[s]--;
						}
					else
					game.spriteVelY[s]=moveYb;
					// Keeps the fall animation below frame 5 by resetting to -1.
					if(game.spriteFrame[s]>=5)game.spriteFrame[s]=-1;
					}
				else if(game.spriteAge[s]==1)
					{
					 // Age 1 is the landing: frame 17 with vertical motion stopped.
					 game.spriteFrame[s]=17;
					 game.spriteVelY[s]=0;
					}
				else if(game.spriteAge[s]==2)
				{
				
				// dirZ picks the leading edge: -1 faces left, +1 when flipped.
				int dirZ=-1;
				if(game.spriteFlip[s])dirZ=1;
				
				// A solid tile just past the leading edge, a third of the height below centre, is
				// a wall (age 3); otherwise empty space 12000 further down marks an edge (age 4).
				if(game.tileAt(game.spriteX[s]+(dirZ*game.spriteHalfWidth[s])+moveX,
				game.spriteY[s]+((game.spriteHeight(s)/3)*1000),false)==1)
					game.spriteAge[s]=3;
				else if(game.tileAt(game.spriteX[s]+(dirZ*game.spriteHalfWidth[s])+moveX,
				game.spriteY[s]+((game.spriteHeight(s)/3)*1000)+12*1000,false)==0)
					game.spriteAge[s]=4;
				else
					{
				// Otherwise it walks one step, steps the age back to stay at 2 and keeps the walk
				// frames within 5..16.
				game.spriteVelX[s]+=moveX;
				game.spriteAge[s]--;					
					if(game.spriteFrame[s]>=17)game.spriteFrame[s]=5;
				
				}
				
				// Vertical velocity is zeroed for every age-2 outcome.
				game.spriteVelY[s]=0;
				
				}
				else if(game.spriteAge[s]==4)
					{
					// Only a wall reaches age 4 (set to 3, then the frame's advance): the walker
					// stands there on frame 18. An edge's age 4 has advanced to 5, the jump.
					game.spriteVelY[s]=0;					
					game.spriteFrame[s]=18;				
					game.spriteAge[s]--;
					}
			else if(game.spriteAge[s]>=5&&game.spriteAge[s]<7)game.spriteFrame[s]=16;
				else if (game.spriteAge[s]>=7&&game.spriteAge[s]<30)
				{
				// Ages 7..29 are the jump: twice the walking step forward plus an upward speed
				// from angleScale over steps 0..22. Age 30 then goes to -1, so the next advance
				// restarts at the fall check of age 0.
				game.spriteVelX[s]+=(moveX*2);
				game.spriteVelY[s]=(short)(0-game.angleScale(2000,16000,game.spriteAge[s]-7));
				if(game.spriteFrame[s]>=5)game.spriteFrame[s]=-1;
					}
				else if(game.spriteAge[s]==30)
					game.spriteAge[s]=-1;
					break;					
								
				case 73:
					// zardA..zardD bound horizontal distance bands compared with dis, which is in
					// units of 1000; zardE..zardG are the speeds used in each band.
					short zardA=game.fixedPoint(3*16);
					short zardB=game.fixedPoint(5*16);
					short zardC=game.fixedPoint(8*16);
					short zardD=game.fixedPoint(10*16);					
					
					short zardE=game.fixedPoint(2000);
					short zardF=game.fixedPoint(2700);
					short zardG=game.fixedPoint(1500);				
					
					// Ages 0 and 16 run the follow code further down; other ages below 32 keep
					// their velocity, and ages 15 and 31 go to -1 to restart.
					if(game.spriteAge[s]!=0&&game.spriteAge[s]!=16)
						{
					if (game.spriteAge[s]<(32))								
						{
						if(game.spriteAge[s]==15||game.spriteAge[s]==31)
							game.spriteAge[s]=-1;
						else if(game.spriteAge[s]<15)
							{
							//start attacking when level with the player
							int near=(game.spriteY[s]-game.spriteY[0])/1000;
							// Integer division truncates, so near lies within -1..1 when the two Y
							// values are less than 2000 apart.
							if(near>=-1&&near<=1)
								{
							game.spriteVelX[s]=0;
							game.spriteVelY[s]=0;
							// If the age advances to 32 this becomes the first attack step; a call
							// still at age 31 would send it to -1 instead.
							game.spriteAge[s]=31;
								}
							}
						}
					else if (game.spriteAge[s]>=(32))
						{
						//attack
						int attackStep=game.spriteAge[s]-(32);
						game.spriteVelY[s]=0;
						
						// Attack timing attackStep = age - 32: steps 0..1 and 14..15 stand still, 2..7 move
						// right, 8..13 move left; step 15 sends age to 15 to end the cycle.
						if(attackStep<2||attackStep>13)
							{
							game.spriteVelX[s]=0;
							if(attackStep==15)
								game.spriteAge[s]=15;
							}
						else if(attackStep>1&&attackStep<8)
							{
							if(attackStep==2) //shoot
								{
								// At difficulty 0 or below, a timer of -1 becomes -2 and that
								// attack fires nothing; any other timer fires.
								if(game.spriteTimer[s]==-1&&game.difficulty<=0)
									game.spriteTimer[s]=-2;
								else
									{
									// Both shots start at the shooter's position and differ only
									// in the third argument (-6*1000 versus 0) and the fifth (18
									// versus 19).
									int shotX=game.spriteX[s];							
									game.spawnSpriteAt
										(shotX,game.spriteY[s],-6*1000,0,18,-1);
									game.spawnSpriteAt
										(shotX,game.spriteY[s],0,0,19,-1);
									}
								}
							game.spriteVelX[s]=game.fixedPoint(2000);									
							}
					else if(attackStep>7&&attackStep<14)
						game.spriteVelX[s]=game.fixedPoint(-2000);
						}
					}
				else
					{
				//movement, follow player
		int dis=(game.spriteX[s]-game.spriteX[0])/1000;
		
		// dis is positive when this sprite is right of sprite 0; between zardA and zardD it closes
		// in vertically, and inside zardB..zardC it stops horizontally and chases Y at zardF.
		if(dis>=zardA&&dis<=zardD)
			{
				if(dis>=zardB&&dis<=zardC)
					{
                    game.spriteVelX[s]=0;
                   if(game.spriteY[s]<game.spriteY[0]) game.spriteVelY[s]=zardF;
                    else game.spriteVelY[s]=(short)-zardF;
					}

				else
					{
                    // In the outer parts of the band it drifts back toward zardB..zardC at zardG
                    // while also moving toward sprite 0's Y at zardG.
                    if (dis<zardB) game.spriteVelX[s]=zardG;
                    else game.spriteVelX[s]=(short)-zardG;
                    
            		if(game.spriteY[s]<game.spriteY[0]) game.spriteVelY[s]=zardG;
                    else game.spriteVelY[s]=(short)-zardG;    
                    }
                 
        		}
			else
				{
		                // Outside the band it moves only horizontally at zardE: rightward when dis
		                // < zardA, which includes a negative dis, leftward when beyond zardD.
		                game.spriteVelY[s]=0;
				if (dis<zardA) game.spriteVelX[s]=zardE;
				else game.spriteVelX[s]=(short)-zardE;    
				}
					}

			// Runs for every age in this case: if the next step's leading edge lands on a nonzero
			// tile, the velocity is subtracted from the position and kept as it is.
			if(game.spriteVelX[s]<0&&game.tileAt(game.spriteX[s]-game.spriteHalfWidth[s]+game.spriteVelX[s],game.spriteY[s],false)>0
				||game.spriteVelX[s]>0&&game.tileAt(game.spriteX[s]+game.spriteHalfWidth[s]+game.spriteVelX[s],game.spriteY[s],false)>0)
                game.spriteX[s]-=game.spriteVelX[s];                    
            if(game.spriteVelY[s]<0&&game.tileAt(game.spriteX[s],game.spriteY[s]-game.spriteHalfHeight[s]+game.spriteVelY[s],false)>0
				||game.spriteVelY[s]>0&&game.tileAt(game.spriteX[s],game.spriteY[s]+game.spriteHalfHeight[s]+game.spriteVelY[s],false)>0)
                game.spriteY[s]-=game.spriteVelY[s];                      
            // Frame 2 when still, 1 for up or left, 0 for down or right; horizontal motion
            // overrides vertical.
            game.spriteFrame[s]=2;
			if(game.spriteVelY[s]<0)game.spriteFrame[s]=1;
			else if(game.spriteVelY[s]>0)game.spriteFrame[s]=0;
			if(game.spriteVelX[s]<0)
				{game.spriteFrame[s]=1;
				}
			else if(game.spriteVelX[s]>0)game.spriteFrame[s]=0;
				
				break;
					
				case 74:
					//phase thresholds by sprite age
					int buildA=0;         
					// Age 0 and below falls, 1..2 shows frame 0, then frame -1 until buildE. Next
					// come 32 ages rising and moving, 32 idle, 2*buildStep moving, 32 idle, one
					// falling age, and two ages on frame 0; after that it shows frame -1.
					int buildB=buildA+1;
					int buildC=buildB+2;
					short buildStep=game.fixedPoint(32);
					int buildD=buildC+buildStep;
					int buildE=buildD+buildStep;
					int buildF=buildE+32;
					int buildG=buildF+32;
					int buildH=buildG+buildStep*2;
					int buildI=buildH+32;
					int buildJ=buildI+1;
					int buildK=buildJ+2;
					
					// Frame targets are these values minus one: frames 0 and -1 for poses, 1 as
					// the lowest looping frame.
					int frBuildA=0;
					int frBuildB=frBuildA+1;
					int frBuildC=frBuildB+1;
				// Velocity is cleared each call, so each phase below builds it from zero.
				game.spriteVelX[s]=0;
				game.behaviorFlagB=true;
				game.spriteVelY[s]=0;
				
				if(game.spriteAge[s]<buildB)
					{
					short moveYb;
					// Probes 1000 and 2000 below the feet; with no solid tile, or a hit only at
					// 2000, it falls 2000 and steps the age back, otherwise it drops exactly 1000.
					for(moveYb=1*1000;moveYb<=2*1000;moveYb+=1000)
						{
						if(game.tileAt(game.spriteX[s],
							game.spriteY[s]+game.spriteHalfHeight[s]+moveYb,false)!=1)
							continue;
						else
							break;
						}
					if(moveYb>=2*1000)
						{
						game.spriteVelY[s]=2000;
						game.spriteAge[s]--;
						}
					else
					game.spriteVelY[s]=moveYb;
						// Keeps the frame between 1 and the second-to-last index of the sprite's
						// frame set; the same clamp repeats in later phases.
						if(game.spriteFrame[s]<frBuildC-1)
							game.spriteFrame[s]=(byte)(frBuildC-1);
						if(game.spriteFrame[s]==game.spriteFrames[game.frameSet[game.spriteIds[s]]].length-1)
							game.spriteFrame[s]=(byte)(frBuildC-1);
					}
				else if(game.spriteAge[s]<buildC)
					{
					game.spriteFrame[s]=(byte)(frBuildB-1);
					}
				else if(game.spriteAge[s]<buildD)
					{
					game.spriteFrame[s]=(byte)(frBuildA-1);
					}
				else if(game.spriteAge[s]<buildE)
					{
					game.spriteFrame[s]=(byte)(frBuildA-1);				
					}
				else if(game.spriteAge[s]<buildF)
					{
					game.spriteVelY[s]=game.fixedPoint(-2000);
					// velX ends at exactly 1000 because it was zeroed at the top of this case.
					game.spriteVelX[s]+=1000;
						if(game.spriteFrame[s]<frBuildC-1)
							game.spriteFrame[s]=(byte)(frBuildC-1);
						if(game.spriteFrame[s]==game.spriteFrames[game.frameSet[game.spriteIds[s]]].length-1)
							game.spriteFrame[s]=(byte)(frBuildC-1);
					}				
				else if(game.spriteAge[s]<buildG)
					{
						if(game.spriteFrame[s]<frBuildC-1)
							game.spriteFrame[s]=(byte)(frBuildC-1);
						if(game.spriteFrame[s]==game.spriteFrames[game.frameSet[game.spriteIds[s]]].length-1)
							game.spriteFrame[s]=(byte)(frBuildC-1);
					}				
				else if(game.spriteAge[s]<buildH)
					{
					game.spriteVelX[s]+=game.fixedPoint(3000);
						if(game.spriteFrame[s]<frBuildC-1)
							game.spriteFrame[s]=(byte)(frBuildC-1);
						if(game.spriteFrame[s]==game.spriteFrames[game.frameSet[game.spriteIds[s]]].length-1)
							game.spriteFrame[s]=(byte)(frBuildC-1);
					}								
				else if(game.spriteAge[s]<buildI)
					{
						if(game.spriteFrame[s]<frBuildC-1)
							game.spriteFrame[s]=(byte)(frBuildC-1);
						if(game.spriteFrame[s]==game.spriteFrames[game.frameSet[game.spriteIds[s]]].length-1)
							game.spriteFrame[s]=(byte)(frBuildC-1);
					}				
				else if(game.spriteAge[s]<buildJ)
					{				
					game.spriteVelX[s]+=game.fixedPoint(2000);
					short moveYb;
					for(moveYb=1*1000;moveYb<=2*1000;moveYb+=1000)
						{
						if(game.tileAt(game.spriteX[s],
							game.spriteY[s]+game.spriteHalfHeight[s]+moveYb,false)!=1)
							continue;
						else
							break;
						}
					// An age held here by a fall repeats this one-age phase until ground is within
					// 1000.
					if(moveYb>=2000)
						{
						game.spriteVelY[s]=2000;
						game.spriteAge[s]--;
						}
					else
					game.spriteVelY[s]=moveYb;
						if(game.spriteFrame[s]<frBuildC-1)
							game.spriteFrame[s]=(byte)(frBuildC-1);
						if(game.spriteFrame[s]==game.spriteFrames[game.frameSet[game.spriteIds[s]]].length-1)
							game.spriteFrame[s]=(byte)(frBuildC-1);
					}												
				else if(game.spriteAge[s]<buildK)
					{
					game.spriteFrame[s]=(byte)(frBuildB-1);
					}
				else
					{
					game.spriteFrame[s]=(byte)(frBuildA-1);
					}

				// Every age divisible by 80 (0, 80, -80, since Java's % keeps the age's sign)
				// emits sprite 21 once, plus once more for each of difficulty or forceLevel above
				// 0, 1 and 2, up to four.
				if(game.spriteAge[s]%(10*8)==0)
					{
							game.spawnSpriteAt
									(game.spriteX[s],game.spriteY[s],
									-1,0,21,-1);
							if(game.difficulty>0||game.forceLevel>0)
							game.spawnSpriteAt
									(game.spriteX[s],game.spriteY[s],
									-1,-1,21,-1);
							if(game.difficulty>1||game.forceLevel>1)
							game.spawnSpriteAt
									(game.spriteX[s],game.spriteY[s],
									0,-1,21,-1);
							if(game.difficulty>2||game.forceLevel>2)
							game.spawnSpriteAt
									(game.spriteX[s],game.spriteY[s],
									1,-1,21,-1);
					}
				
					// Fire interval shrinks by one per shot level; a difficulty of 9 or more makes
					// this zero or negative and the modulo fails or misbehaves.
					int fireRate=9-game.difficulty;
					game.fixedPoint((-9-game.difficulty)*1000);
					// Difficulty 2 gives fireRate 7, so the test passes at ages 0, 7, 14 and so
					// on.
					if(game.spriteAge[s]%fireRate==0)
		            {
		            		//shoot when the player is in front and roughly level
		            		if(game.spriteX[0]<game.spriteX[s]&&
		            		game.spriteY[0]>game.spriteY[s]-game.spriteHalfHeight[s]*2
		            		&&game.spriteY[0]<game.spriteY[s]+game.spriteHalfHeight[s]/2)
		            		{
		                game.spawnSprite(
		                    game.spriteX[s],
		                    game.spriteY[s],
		                    20);
			      		}
		            }
					break;
					
				case 77:
					// velX is cleared before the probe, so it tests the tile at the right edge: a
					// nonzero tile keeps it still, an empty one moves it at 1500, a raw value not
					// passed through fixedPoint.
					game.spriteVelX[s]=0;
					game.behaviorFlagB=true;
				
						if(game.tileAt(game.spriteX[s]+game.spriteHalfWidth[s]
							+game.spriteVelX[s],game.spriteY[s],false)!=0)
							;
						else
							game.spriteVelX[s]=1*1500;
		
					break;
					
				case 100:
					game.behaviorFlag=true;
					
									// Ages below 32 stay on frame -1, 32..47 move vertically,
									// 48..127 play, and from 128 the frame drops by two each call
									// until it becomes -1.
									int waitEnd=32;
									int moveEnd=waitEnd+16;
									int playEnd=moveEnd+80;
					
									if(game.spriteAge[s]<(waitEnd))
										game.spriteFrame[s]=-1;
									else if(game.spriteAge[s]<(moveEnd))
											{
										// Id 116 rises while the others sink during the waitEnd..moveEnd
										// phase.
										if(game.spriteIds[s]==116)
											game.spriteVelY[s]=game.fixedPoint(-1000);
										else
											game.spriteVelY[s]=game.fixedPoint(1000);
										game.spriteFrame[s]=-1;
											}
									else if(game.spriteAge[s]<(playEnd))
									{
									game.spriteVelY[s]=0;
									// A frame at the last index of its set is pulled back to the
									// second-to-last.
									if(game.spriteFrame[s]==game.spriteFrames[game.frameSet[game.spriteIds[s]]].length-1)
										game.spriteFrame[s]-=1;
									}
									else if(game.spriteFrame[s]>1)
										game.spriteFrame[s]-=2;
										else
										game.spriteFrame[s]=-1;
									
					break;
					
				case 101:
						//phase thresholds by sprite age
						int h78A=game.fixedPoint(96);
						int h78B=h78A+32;
						// Phase lengths come from game.wavePhaseOffsets and game.wavePhaseSteps, so changing
						// those tables retimes every sprite of this kind.
						int h78C=h78B+game.wavePhaseOffsets[0]*3;
						int h78D=h78C+game.wavePhaseSteps[2];
						int h78E=h78D+16;
						int vanishTime=64;
						int h78F=h78E+vanishTime;
					
					short moveH;         
					
					if(game.spriteAge[s]<h78A)
					{
               	    game.behaviorFlagB=true;
               	    game.spriteVelX[s]=0;
               	    game.spriteFrame[s]=-1;
               	    }
				else if(game.spriteAge[s]<h78B)
					{
					//rise 
               	    game.behaviorFlagB=true;
               	    
               	    game.spriteVelX[s]=0;               
                   	moveH=game.fixedPoint(-5000);
      		      	game.spriteVelY[s]=moveH;
    	
					// A hit in any moving phase jumps the age to h78D, straight into the pause.
					if(game.spriteHit[s])
						game.spriteAge[s]=(short)h78D;
					// The moving frames loop below 7.
					if(game.spriteFrame[s]==7)game.spriteFrame[s]=-1;
                    // Ids above 118 move vertically mirrored, since their Y velocity is negated
                    // after it is set.
                    if(game.spriteIds[s]>118) game.spriteVelY[s]=(short)
                    	-game.spriteVelY[s]; 
									}      
				else if(game.spriteAge[s]<h78C)
				{
				game.behaviorFlagB=true;
				// setSpriteVelocity gets the age relative to the phase start, so each phase begins
				// at step 0.
				game.setSpriteVelocity(0,4,game.spriteAge[s]-h78B,false,s);
				
				if(game.spriteHit[s])
					game.spriteAge[s]=(short)h78D;
				if(game.spriteFrame[s]==7)game.spriteFrame[s]=-1;
                if(game.spriteIds[s]>118) game.spriteVelY[s]=(short)
                 	-game.spriteVelY[s]; 
				}
				else if(game.spriteAge[s]<h78D)
				{
				game.behaviorFlagB=true;
				game.setSpriteVelocity(2,6,game.spriteAge[s]-h78C,true,s);
				
				if(game.spriteHit[s])
					game.spriteAge[s]=(short)h78D;
				if(game.spriteFrame[s]==7)game.spriteFrame[s]=-1;
                if(game.spriteIds[s]>118) game.spriteVelY[s]=(short)
                 	-game.spriteVelY[s]; 
				}
				else if(game.spriteAge[s]<h78E)
					{
					//pause 
               	    game.behaviorFlagB=true;
               	    game.spriteVelX[s]=0;               
      		      	game.spriteVelY[s]=0; 

					// The pause shows frame 8 or later.
					if(game.spriteFrame[s]<=7)
						game.spriteFrame[s]=8;
					// Health rises by one for each pause call in which spriteHit is set.
					if(game.spriteHit[s])
						game.spriteHealth[s]++;
										
									}         
				else if(game.spriteAge[s]<=h78F)
					{
					// Reaching h78F sends the age back to h78E-1, a pause age, so the sprite stops
					// again and then picks a new heading at h78E.
					game.behaviorFlagB=false;
					if(game.spriteAge[s]==h78F)
						game.spriteAge[s]=(short)(h78E-1);
					// Roaming frames loop within 23..34.
					if(game.spriteFrame[s]==35)game.spriteFrame[s]=23;   
					// A Y velocity of exactly 8*1000 marks the drop started by a hit; once Y
					// passes (180-8)*1000 the drop ends and the age returns to the pause.
					if(game.spriteVelY[s]==8*1000)
						{     
						game.spriteFrame[s]=23;   
						if(game.spriteY[s]>(180-8)*1000)
							{
							game.spriteAge[s]=(short)(h78E-1);
							game.spriteVelY[s]=0;
							}
						}
					else if(game.spriteHit[s])
						{
                    	// A hit stops horizontal motion and sets Y velocity to 8*1000, which the
                    	// test above recognises on later calls.
                    	game.spriteVelX[s]=0;
                    	game.spriteVelY[s]=8*1000;
                    	}
					else
						{
        	        //pick a random velocity that stays inside the field
        	        if(game.spriteAge[s]==h78E)
				    {                
				    // Runs only at the first roaming age. nextInt()%3250 lies in -3249..3249, and
				    // candidates are redrawn until X after vanishTime steps, widened by
				    // width*1000, stays within 0..1800*100. With X 90000 and width 16, velX 1000
				    // gives 170000 and is accepted; velX 1500 gives 202000 and is redrawn.
				    do
            	        {
        	        game.spriteVelX[s]=game.fixedPoint(game.random.nextInt()%3250);
            	        }
            	    while(game.spriteX[s]+(game.spriteVelX[s])
            	     *vanishTime-(game.spriteWidth(s))*1000<0||game.spriteX[s]
            	     +(game.spriteVelX[s])*vanishTime+(game.spriteWidth(s))*1000>1800*100);
       				// Y is drawn the same way from -1999..1999 and kept within 0..180*1000 using
       				// the height.
       				do
        	            {
        	        game.spriteVelY[s]=game.fixedPoint(game.random.nextInt()%2000);
        	            }
            	    while(game.spriteY[s]+(game.spriteVelY[s])*vanishTime-
            	    	(game.spriteHeight(s))*1000<0||game.spriteY[s]+
            	    	(game.spriteVelY[s])*vanishTime+(game.spriteHeight(s))*1000>180*1000);
            	    }
	     		        	}
					}
					
					break;
					
				case 153:
					//lines up with the player on one axis, then the other
				short alignSpeed=game.fixedPoint(2*1000);
				
				// The age doubles as the phase: 0 start, 1 horizontal, 2 vertical.
				int startPhase=0;
				int horizontalPhase=1;
				int verticalPhase=2;
				
				game.behaviorFlagB=true;
				game.spriteVelX[s]=0;
				// At the start id 174 aligns horizontally first and every other id vertically
				// first.
				if(game.spriteAge[s]==startPhase)
					{
					if(game.spriteIds[s]==174)
						 game.spriteAge[s]=(short)horizontalPhase;
					else
						game.spriteAge[s]=(short)verticalPhase;
					}
				if(game.spriteAge[s]==verticalPhase)
					{
						// Y velocity persists across calls, so it is started only when zero and
						// then held until within alignSpeed of sprite 0's Y.
						if(game.spriteVelY[s]==0)
						{				
                    		if(game.spriteY[s]<game.spriteY[0]) game.spriteVelY[s]=alignSpeed;
                      	  else if(game.spriteY[s]>game.spriteY[0]) game.spriteVelY[s]=(short)-alignSpeed;
                                        	
						}
						
					if(game.spriteY[s]>=game.spriteY[0]-alignSpeed&&
						game.spriteY[s]<=game.spriteY[0]+alignSpeed)
							{
								game.spriteVelY[s]=0;
								game.spriteAge[s]=(short)horizontalPhase;
							}
					
				// Each phase steps its age back by one after deciding, so an advance of one
				// between calls returns it to the stored phase number.
				game.spriteAge[s]--;
					}
					else
						{
						// velX was zeroed at the top of this case, so this test always passes and
						// the horizontal step is rebuilt every call; any age other than 2 runs
						// this branch.
						if(game.spriteVelX[s]==0)
						{
						
                    		if(game.spriteX[s]<game.spriteX[0]) game.spriteVelX[s]+=alignSpeed;
                      	  else if(game.spriteX[s]>game.spriteX[0]) game.spriteVelX[s]-=alignSpeed;
                                        	
						}
						
					// Within alignSpeed of sprite 0's X it switches to the vertical phase.
					if(game.spriteX[s]>=game.spriteX[0]-alignSpeed
									&&game.spriteX[s]<=game.spriteX[0]+alignSpeed)
						game.spriteAge[s]=(short)verticalPhase;
					
				game.spriteAge[s]--;
					}
					break;
					
				case 192:
					//initial direction by sprite id, then steers
					if(game.spriteAge[s]==0)
						{
					// The seed happens only at age 0; ids not listed keep whatever velocity they
					// already have.
					switch (game.spriteIds[s])
								{
					
								case 251:
						
									// Initial velocities of 1 or -1 only seed a direction for
									// setSpriteVelocityAim.
									game.spriteVelY[s]=1;
									break;
								case 252:
								case 253:
									game.spriteVelX[s]=-1;
									game.spriteVelY[s]=1;
									break;
								case 254: 
								case 255:		
									game.spriteVelX[s]=-1;
									game.spriteVelY[s]=-1;
									break;
								case 256:
								
									game.spriteVelY[s]=-1;
									break;				
								case 192:
						
									game.spriteVelX[s]=1;
									game.spriteVelY[s]=1;
									break;
								default:
									break;		
								}
						}
						short aimSpeed=game.fixedPoint(45*100);
					// Aiming runs on every call after the seed, with speed fixedPoint(45*100) and
					// 35*100 as the last argument.
					game.setSpriteVelocityAim(s,0,aimSpeed,35*100);
	                               
						game.spriteFrame[s]=(byte)(game.spriteDirection(s)-1);
							
					break;
					
				case 202:
					//spawns staggered sprites, then removes itself
					int masks=8;
				// Child i gets age -(i*8): 0, -8, ..., -56, staggering the eight children by 8
				// ages.
				int maskdt=8;
					for(int i=0;i<masks;i++)
						{
						// A negative index from spawnSprite is skipped, so fewer than eight
						// children may appear.
						int spawned=game.spawnSprite(game.spriteX[s],game.spriteY[s],284);
						if(spawned>-1)game.spriteAge[spawned]=(short)-(i*maskdt);
					}
						
					// The spawner removes itself right after spawning.
					game.removeSprite(s);
			
					break;
					
				case 240:
					// At age 0, ids 240, 242, 244, 246 and 248 get age fixedPoint(-9) while other
					// ids start at 1.
					if(game.spriteAge[s]==0)
						{
						switch(game.spriteIds[s])
							{
							case 240: case 242: case 244: case 246: case 248:
								game.spriteAge[s]=game.fixedPoint(-9);
							break;
							default:
								game.spriteAge[s]=1;
							break;
							}
						}
					// Age -1 jumps to 1, skipping 0, so the id switch above does not rerun once a
					// delayed sprite catches up.
					if(game.spriteAge[s]==-1)game.spriteAge[s]=1;
					
					game.behaviorFlagB=true;
					// Horizontal velocity is cleared each call, so it is nonzero only in the
					// leftward phase, while Y velocity carries across phases.
					game.spriteVelX[s]=0;
					
					
					if(game.spriteAge[s]>=0)
						{
						// Phase ends accumulate from the tables; steps[1]=20, offsets[1]=10 and
						// offsets[2]=30 give ends 20, 30, 50, 80 and 90, the turn ends inclusive.
						int dropEnd=game.wavePhaseSteps[1];
						int firstTurnEnd=dropEnd+game.wavePhaseOffsets[1];
						int leftEnd=firstTurnEnd+game.wavePhaseSteps[1];
						int curveEnd=leftEnd+game.wavePhaseOffsets[2];
						int lastTurnEnd=curveEnd+game.wavePhaseOffsets[1];
						
						if(game.spriteAge[s]<(dropEnd))
							game.spriteVelY[s]=game.fixedPoint(3*1400);
						else if (game.spriteAge[s]<=(firstTurnEnd))
					     	game.setSpriteVelocity(1,0,
						game.spriteAge[s]-dropEnd,true,s);        
						else if(game.spriteAge[s]<(leftEnd))
							game.spriteVelX[s]=game.fixedPoint(-3*1400);
						else if(game.spriteAge[s]<(curveEnd))
							game.setSpriteVelocity(2,6,
							game.spriteAge[s]-leftEnd,false,s);
						else if(game.spriteAge[s]<=(lastTurnEnd))
					 		game.setSpriteVelocity(1,0,
					 		game.spriteAge[s]-curveEnd,true,s);
						}
					
					// The frame follows spriteDirection on every call, a direction of 1 giving
					// frame 0.
					game.spriteFrame[s]=(byte)(game.spriteDirection(s)-1);

					break;
					
				default:break;
				}
				
		}
	}
