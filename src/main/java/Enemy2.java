/*
 * Drives one flying enemy that patrols a strip of map columns, lunges at the hero, dodges, takes
 * knockback and explodes, and draws its sprite and a sliding health bar. update runs a state
 * machine on the field state (0 patrol, 1 dash, 2 pause, 3 dodge, 4 knockback, 5 dying) and sets
 * frame, x and y. drawSprite and drawBar then read those fields, so update should run before
 * drawing each tick. Hero position, hero action, scroll and images come from the GameCanvas given
 * to the constructor, and dash damage is written back to it.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Enemy2 {

	
	public GameCanvas game;
	public Enemy2(GameCanvas g)
	{
		this.game=g;

	}
	
	
	public  int x, y, rangeMin, rangeMax;
	public  boolean dead, facingLeft=true;
	/**
	 * hp starts at 60, the same width in pixels as the health bar fill, and barX starts at 80, the
	 * far end of the bar's slide.
	 */
	public int state, frame, walkStep, bobIndex, dashStep, pauseTimer, hopTimer, hitTimer, deathTimer,hopStep,hp=60,barX=80,barY;
	/**
	 * Each table has its own counter: walkFrames uses walkStep, bobOffsets uses bobIndex, the dash
	 * tables use dashStep, hopOffsets uses hopStep and the shake tables use deathTimer.
	 */
	public int[] walkFrames=new int[]{0,1,2,1},bobOffsets = new int[]{0,7,14,21,14,7,0,-7,-14,-21,-14,-7},  dashDistances = new int[]{20,20,20,20,15,5,7,7,7,7,7},
	 dashDrops = new int[]{15, 15, 15, 15, 10, 0, -10, -15, -15, -15, -15},hopOffsets=new int[]{-20,-20,20,20},shakeX=new int[]{20,20,40,40,24,24,15,15,30,30,20,20,12};
	public  int[]shakeY=new int[]{30,30,50,50,65,65,35,35,40,40,45,45,25};
	public boolean playerNear,hopping;
	// Patrol range is kept in map columns of 24 pixels
	public final void setPosition(int x, int y)
	{
		this.x=x;
		this.y=y;
		// The range spans nine columns, from eight left of the spawn column up to it; a spawn at
		// column 20 gives 12 to 20.
		rangeMin = x / GameCanvas.tileSize - 8;
		rangeMax = x / GameCanvas.tileSize;
	}
	public int velocityX=0;
	public final void update()
	{
		// A negative hp forces the dying state, even over a hit in progress.
		if (hp < 0)
		{
			state = 5;
		}
		// States 4 and 5 skip all targeting, so knockback and death play out undisturbed.
		if (state == 4 || state == 5)
		{
			
		}
		 
		else
		{
			// The enemy's map column is the scrolled map column plus its screen x in whole tiles.
			if (game.mapCol + (x - game.scrollX) / GameCanvas.tileSize <= rangeMax && game.mapCol + (x - game.scrollX) / GameCanvas.tileSize >= rangeMin)
			{
				if (facingLeft)
				{
					if (x - game.heroX > 60 && x - game.heroX < 90)
					{
						Random random = new Random();
						// The unsigned shift keeps the value non-negative, so this is an even coin
						// toss on each update while the hero is 61 to 89 pixels ahead.
						if (((random.nextInt() >>> 1) % 2) == 0)
						{
							state = 1;
						}
					}
				}
				else
				{
					if (game.heroX - x > 60 && game.heroX - x < 90)
					{
						Random random = new Random();
						if (((random.nextInt() >>> 1)%2) == 0)
						{
							state = 1;
						}
					}
				}
				// Hero action 3 makes the enemy face the hero and dodge, by hopping or sliding,
				// unless it is already dashing or dodging.
				if ((state != 1) && (state != 3) && (game.heroAction == 3))
				{
					if (x > game.heroX)
					{
						facingLeft = true;
					}
					else
					{
						facingLeft = false;
					}
					Random random = new Random();
					if (((random.nextInt() >>> 1) % 2) == 0)
					{
						hopping = true;
					} else
					{
						hopping = false;
					}
					state = 3;
				}
			}
			else
			{
				// Outside its range the enemy turns back at 7 pixels per update; the speed takes
				// effect when the state handler adds velocityX to x.
				if (game.mapCol + (x - game.scrollX) / GameCanvas.tileSize > rangeMax)
				{
					facingLeft = true;
					velocityX = -7;
				}
				else if (game.mapCol + (x - game.scrollX) / GameCanvas.tileSize < rangeMin)
				{
					facingLeft = false;
					velocityX = 7;
				}
			}
		}
		switch (state)
		{
		case 0:
			frame = walkFrames[walkStep++];
			if (walkStep > 3)
			{
				walkStep = 0;
			}
			bobIndex++;
			if (bobIndex > bobOffsets.length-1)
			{
				bobIndex = 0;
			}
			if (game.mapCol + (x - game.scrollX) / GameCanvas.tileSize > rangeMax)
			{
				facingLeft = true;
				velocityX = -7;
			}
			else if (game.mapCol + (x - game.scrollX) / GameCanvas.tileSize < rangeMin)
			{
				facingLeft = false;
				velocityX = 7;
			}
			else if ((game.mapCol + (x - game.scrollX) / GameCanvas.tileSize < rangeMax) && (game.mapCol + (x - game.scrollX) / GameCanvas.tileSize > rangeMin))
			{
				if (x > game.heroX)
				{
					if (x - game.heroX < 90)
					{
						facingLeft = false;
						velocityX = 7;
					}
				}
				else if (x < game.heroX)
				{
					if (game.heroX - x < 90)
					{
						facingLeft = true;
						velocityX = -7;
					}
				}
				Random random = new Random();
				// Three separate draws must give 1 or 2, then 0 or 1, then exactly 1, so a pause
				// starts with chance 2/3 × 2/3 × 1/3 = 4/27 per update.
				if ((((random.nextInt() >>> 1) % 3) != 0)
						&& (((random.nextInt() >>> 1) % 3) != 2)
						&& (((random.nextInt() >>> 1) % 3) == 1))
				{
					state = 2;
				}
			}
			x += velocityX;
			break;
		case 1:
			// dashStep is advanced before use, so a dash uses indices 1 to 10 and then 0 on its
			// last update: 135 pixels sideways, while the drops sum to 0 and y ends where it
			// began.
			dashStep++;
			if ((dashStep == 3) || (dashStep == 4))
			{
				frame = 4;
			} else
			{
				frame = 3;
			}
			if (dashStep > dashDistances.length-1)
			{
				dashStep = 0;
				state = 0;
			}
			if (facingLeft)
			{
				x -= dashDistances[dashStep];
				y += dashDrops[dashStep];
			} else
			{
				x += dashDistances[dashStep];
				y += dashDrops[dashStep];
			}
			// Damage lands only on the two lunge frames (dashStep 3 and 4), 6 points each, so one
			// dash can take up to 12 from hpBar.
			if (frame == 4)
			{
				if ((game.heroAction == 0) || (game.heroAction == 1) || (game.heroAction == 2))
				{
					// The hero box is 30 by 50, shifted by both jump offsets; the enemy box is 41
					// by 37.
					if (GameCanvas.rectOverlap(game.heroX, game.heroY + game.jumpOffsets[game.fireComboIdx] + game.jumpOffsets[game.upComboIdx], 30, 50, x, y, 41, 37))
					{
						game.hpBar -= 6;
						game.hurt = true;
					}
				}
			}
			break;
		case 2:
			pauseTimer++;
			// The pause lasts 15 updates, turning toward the hero without moving.
			if (pauseTimer == 15)
			{
				state = 0;
				pauseTimer = 0;
			}
			frame = walkFrames[walkStep++];
			if (walkStep > 3)
			{
				walkStep = 0;
			}
			bobIndex++;
			if (bobIndex > bobOffsets.length-1)
			{
				bobIndex = 0;
			}
			velocityX = 0;
			if (x > game.heroX)
			{
				facingLeft = true;
			} else
			{
				facingLeft = false;
			}
			x += velocityX;
			break;
		case 3:
			hopTimer++;
			// The dodge lasts five updates; the state changes mid-update, so the fifth update
			// still moves.
			if (hopTimer == 5)
			{
				hopTimer = 0;
				state = 0;
			}
			frame = walkFrames[walkStep++];
			if (walkStep > 3)
			{
				walkStep = 0;
			}
			bobIndex++;
			if (bobIndex > bobOffsets.length-1)
			{
				bobIndex = 0;
			}
			if (hopping)
			{
				// hopStep is advanced before use, so a hop applies -20, 20, 20, -20 over four
				// updates and returns y to its start.
				hopStep++;
				if (hopStep == 4)
				{
					hopStep = 0;
					hopping = false;
				}
				y += hopOffsets[hopStep];
			}
			else if (!facingLeft)
			{
				velocityX = 20;
			}
			else
			{
				velocityX = -20;
			}
			x += velocityX;
			break;
		case 4:
			// update only leaves state 4 and never enters it; after two updates the enemy is
			// pushed 20 pixels in the direction given by game.facingLeft.
			hitTimer++;
			if (hitTimer == 2)
			{
				if (game.facingLeft)
				{
					x -= 20;
				}
				else
				{
					x += 20;
				}
				hitTimer = 0;
				state = 0;
			}
			frame = 4;
			break;
		case 5:
			deathTimer++;
			frame = 5;
			// After ten updates the enemy is marked dead and playerNear cleared, which sends the
			// health bar upward in drawBar.
			if (deathTimer == 10)
			{
				dead = true;
				playerNear=false;
				frame = -1;
				deathTimer = 0;
			}
			break;
		}
	}
	public final void drawBar(Graphics g)
	{
	
		if (dead)
		{
			// Once dead the bar rises 4 pixels per call until barY passes -30; starting from 0 it
			// stops at -32.
			if (barY > -30)
			{
				barY-=4;
			}
			g.setClip(barX + 96, 10+barY, 60, 6);
			 g.drawImage(game.bloodBar, barX + 96,10+barY, 0);
			 // The fill clip keeps its right edge at barX+156, so a lower hp shrinks the
			 // fill from the left.
			 g.setClip(barX + 96 - hp+60, 11+barY, hp, 4);
			 g.drawImage(game.bloodBar, barX + 96 - hp+60, barY, 0);
			 // The icon is drawn 18 pixels left of its clip, so the clip shows columns 18 to 35 of
			 // headIcon.
			 g.setClip(barX + 96 + 60, 6+barY, 18, 19);
			 g.drawImage(game.headIcon, barX + 96 + 60 -18, 6+barY, 0);
		}
		else
		{
		if(playerNear)
		{
		// While playerNear the bar slides left 10 pixels per call down to barX 0, otherwise back
		// to 80.
		if(barX>0)
		{
			barX-=10;
		}
		}else
		{
		if(barX<80)
		{
			barX+=10;
		}
			
		}
		 g.setClip(barX + 96, 10+barY, 60, 6);
		 g.drawImage(game.bloodBar, barX + 96,10+barY, 0);
		 g.setClip(barX + 96 - hp+60, 11+barY, hp, 4);
		 g.drawImage(game.bloodBar, barX + 96 - hp+60, barY, 0);
		 g.setClip(barX + 96 + 60, 6+barY, 18, 19);
		 g.drawImage(game.headIcon, barX + 96 + 60 -18, 6+barY, 0);
		}
	}
	
	public final void drawSprite(Graphics g)
	{
		if (!dead)
		{
			switch (frame)
			{
			case 0:
				// The images face left; drawMirrored flips them when the enemy faces right.
				if( ! facingLeft)
				{
					game.drawMirrored(x, y + bobOffsets[bobIndex], game.enemyFly0);
				}
				else
				{
					 g.setClip(x , y + bobOffsets[bobIndex], 52, 58);
					 g.drawImage(game.enemyFly0, x , y + bobOffsets[bobIndex], 0);
				}
				break;
			case 1:
				if( ! facingLeft)
				{
					game.drawMirrored(x, y + bobOffsets[bobIndex], game.enemyFly1);
				}
				else
				{
					 g.setClip(x , y + bobOffsets[bobIndex], 52, 58);
					 g.drawImage(game.enemyFly1, x , y + bobOffsets[bobIndex], 0);
				}
				break;
			case 2:
				
				if( ! facingLeft)
				{
					game.drawMirrored(x, y + bobOffsets[bobIndex], game.enemyFly2);
				}
				else
				{
					 g.setClip(x , y + bobOffsets[bobIndex], 52, 58);
					 g.drawImage(game.enemyFly2, x , y + bobOffsets[bobIndex], 0);
				}
				break;
			case 3:
				if( ! facingLeft)
				{
					game.drawMirrored(x - 5, y,game.enemyDown);
				}
				else
				{
					 g.setClip(x + 5, y, 41, 49);
					 g.drawImage(game.enemyDown, x + 5, y, 0);
				}
				break;
			case 4:
				if( ! facingLeft)
				{
					game.drawMirrored(x, y + 10, game.enemyFire);
				}
				else
				{
					 g.setClip(x , y+10, 47, 37);
					 g.drawImage(game.enemyFire, x , y + 10, 0);
				}
				break;
			case 5:
				if( ! facingLeft)
				{
					game.drawMirrored(x - 5,y,game.enemyDown);
				}
				else
				{
					 g.setClip(x + 5,y ,41 ,49);
					 g.drawImage(game.enemyDown, x + 5, y, 0);
				}
				// deathTimer runs from 0 to 10, so on 9 and 10 one larger explosion crop is shown.
				if (deathTimer > 8)
				{
					 g.setClip(x + 5, y+5, 30, 30);
					 g.drawImage(game.explodeImage, x + 5, y + 5,0);
				}
				else
				{
					
					 // Otherwise two small pieces jitter by the shake tables at indices 0 to 8:
					 // the first clip shows a 15-pixel square from column 30 of explodeImage, the
					 // second a 12-pixel square from column 30, row 15.
					 g.setClip(x - 22+shakeX[deathTimer], y - 30+shakeY[deathTimer], 15, 15);
					 g.drawImage(game.explodeImage, x - 22 - 30+shakeX[deathTimer], y - 30+shakeY[deathTimer], 0);
					 
					 g.setClip(x + 8 - 22+shakeX[deathTimer], y + 8 - 30+shakeY[deathTimer], 12, 12);
					 g.drawImage(game.explodeImage, x - 30 - 22 + 8+shakeX[deathTimer], y - 15 - 30 + 8+shakeY[deathTimer], 0);
				}
				break;
			}
		}
	}
}
