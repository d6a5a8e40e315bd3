/*
 * Runs one patrolling enemy. updateAi picks and advances a behaviour mode from random rolls and
 * the hero state on the shared GameCanvas. draw renders the sprite frame that the mode left in
 * animFrame, drawItem animates the item the enemy drops, and drawBar slides its health panel in
 * and out. The methods share only the public fields: updateAi writes mode, animFrame, posX and
 * facingLeft, and draw reads them. A finishing hit on the fallen body sets hidden and itemShown,
 * which hands drawing over from draw to drawItem, and combat results go back to the canvas as
 * hpBar, hurt, blocked and the refill flags.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Enemy {

    /**
     * Shared canvas: every method reads hero position, hero action, scroll state or images from
     * it, and the combat and pickup code writes results back into it.
     */
    public GameCanvas game;
    /**
     * Top-left corner of the sprite, in the same coordinates as game.heroX and game.heroY. draw
     * uses these values directly as the drawing position.
     */
    public int posX,  posY;
    /**
     * Patrol bounds in tiles, set by setPosition. Walking, turning and knockback compare the
     * enemy's current tile column against them.
     */
    public int minCol,  maxCol;
    /**
     * Death spark counter. It runs 0..11 while the body is not yet dead and is reset to 0 when
     * dead is set.
     */
    public int deathFrame;
    /**
     * dead means the death sparks have finished and the fallen body is shown. itemShown makes
     * drawItem draw and test the drop, and the enemy starts out facing left.
     */
    public boolean itemShown,  dead,  facingLeft = true;
    /**
     * Chooses the case in draw, 0..7. Walking cycles it through 0..3 and every other mode pins it
     * to one frame.
     */
    public int animFrame;
    /**
     * 0 walks, 1 winds up an attack, 2 guards, 3 waits, 4 is pushed back and 5 holds the death
     * frame. Only 0 to 3 are chosen inside updateAi.
     */
    public int mode;
    /**
     * Pixels moved per walking tick.
     */
    public int step = 8;
    /**
     * Per-mode tick counters and the latest random rolls. Each counter is reset when its mode
     * ends.
     */
    public int chargeCount,  guardTicks,  idleRoll,  roll,  knockbackTicks;
    /**
     * Set when the finishing hit lands on the fallen body, and cleared in the same draw call after
     * the drop is spawned.
     */
    public boolean struck;
    /**
     * Widths in pixels of the two strips drawn by drawBar, 60 when full.
     */
    public int guard = 60,  hp = 60;
    /**
     * Offsets of the health panel. barX 80 keeps it just off the right edge and barX 0 shows it
     * fully.
     */
    public int barY = 20,  barX = 80;
    public boolean playerNear;
    public int itemFrame;
    public int itemX,  itemY,  itemRise;
    /**
     * true picks the first row of itemImage and sets bloodRefill on pickup; false picks the second
     * row and sets energyRefill.
     */
    public boolean bloodItem;
    /**
     * Once set, draw returns at once, so the enemy sprite disappears and only drawItem can still
     * show something.
     */
    public boolean hidden;
    /**
     * Spark offsets for each death frame. Frames 0..8 read from these tables, and so does the
     * mirrored index 12 - deathFrame.
     */
    public int[] offsetX = new int[]{20, 20, 40, 40, 24, 24, 15, 15, 30, 30, 20, 20, 12};
    public int[] offsetY = new int[]{30, 30, 50, 50, 65, 65, 35, 35, 40, 40, 45, 45, 25};

    /**
     * Keeps only the canvas. minCol and maxCol stay 0 until setPosition runs.
     */
    public Enemy(GameCanvas game) {
        this.game = game;
    }

    /**
     * minCol and maxCol are 24-pixel tiles: the patrol runs from the starting tile to six tiles
     * past it. Example: x = 120 gives minCol 5 and maxCol 11.
     */
    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
        minCol = x / GameCanvas.tileSize;
        maxCol = x / GameCanvas.tileSize + 6;
    }

    /**
     * One AI tick. A new mode is rolled only while walking or waiting: hero actions 2, 3, 5 or 6
     * trigger a roll of 0..5 at any distance, and hero actions 0, 1 or 4 trigger a roll of 0..4
     * only nearby. The switch then advances whichever mode is current by one step.
     */
    public final void updateAi() {
        if (mode == 0 || mode == 3) {
            if (game.heroAction == 2 || game.heroAction == 3 || game.heroAction == 5 || game.heroAction == 6) {
                // Shifting right by one clears the sign bit, so the remainder is 0..5. On roll 0
                // the enemy keeps walking: with the hero on its left it turns right unless it is
                // already at maxCol, and with the hero on its right it turns left unless it is at
                // minCol. Rolls 2 and 3 face the hero and guard. Rolls 1, 4 and 5 attack only if
                // the enemy already faces the hero.
                roll = (new Random().nextInt() >>> 1) % 6;
                if (roll == 0) {
                    if (posX > game.heroX) {
                        // Screen pixel to tile: mapCol plus (posX - scrollX) / tileSize.
                        if (game.mapCol + (posX - game.scrollX) / GameCanvas.tileSize >= maxCol) {
                            mode = 0;
                        } else {
                            mode = 0;
                            facingLeft = false;
                        }
                    } else if (game.mapCol + (posX - game.scrollX) / GameCanvas.tileSize <= minCol) {
                        mode = 0;
                    } else {
                        mode = 0;
                        facingLeft = true;
                    }
                } else if (roll == 2 || roll == 3) {
                    if (posX > game.heroX) {
                        facingLeft = true;
                    }
                    if (posX < game.heroX) {
                        facingLeft = false;
                    }
                    mode = 2;
                } else if (roll == 1 || roll == 4 || roll == 5) {
                    if (posX > game.heroX && facingLeft) {
                        mode = 1;
                    }
                    if (posX < game.heroX && !facingLeft) {
                        mode = 1;
                    }
                }
            } else if ((game.heroAction == 0 || game.heroAction == 1 || game.heroAction == 4) && posX - game.heroX < 50 && posX - game.heroX > -50) {
                // Rolls 0 and 1 attack, but only when the enemy faces the hero. Rolls 2 and 3
                // walk, and roll 4 waits.
                roll = (new Random().nextInt() >>> 1) % 5;
                if (roll == 1 || roll == 0) {
                    if (posX > game.heroX && facingLeft || posX < game.heroX && !facingLeft) {
                        mode = 1;
                    }
                } else if (roll == 3 || roll == 2) {
                    mode = 0;
                } else if (roll == 4) {
                    mode = 3;
                }
            }
        }
        switch (mode) {
            case 0:
                animFrame++;
                if (animFrame > 3) {
                    animFrame = 0;
                }
                // facingLeft makes the walk step decrease posX by 8. The right-edge check adds
                // 60, the sprite width, so the whole sprite stays inside maxCol.
                if (facingLeft) {
                    posX -= step;
                    if (game.mapCol + (posX - game.scrollX) / GameCanvas.tileSize < minCol) {
                        facingLeft = false;
                    }
                } else {
                    posX += step;
                    if (game.mapCol + (posX - game.scrollX + 60) / GameCanvas.tileSize > maxCol) {
                        facingLeft = true;
                    }
                }
                return;
            case 1:
                // Attack holds frame 4 and resolves on the third tick. The strike box is 48x53
                // pixels, placed 45 px ahead of posX in the facing direction, and is tested
                // against the hero's 33x53 box.
                animFrame = 4;
                chargeCount++;
                if (chargeCount > 2) {
                    // A block counts only if the hero is in action 4 and faces the enemy. That
                    // sets blocked but does not stop the damage test below from running.
                    if (game.heroAction == 4 && (game.heroX > posX && game.facingLeft || game.heroX < posX && !game.facingLeft) && GameCanvas.rectOverlap(game.heroX, game.heroY, 33, 53, posX + (facingLeft ? -45 : 45), posY, 48, 53)) {
                        game.blocked = true;
                    }
                    // Damage lands unless the hero is in action 4 while facing the enemy. Each hit
                    // costs 4 hpBar, and hurt is set only if hpBar stays above 0.
                    if ((game.heroAction != 4 || (game.heroAction == 4 && game.heroX < posX && game.facingLeft) || (game.heroAction == 4 && game.heroX > posX && !game.facingLeft)) && GameCanvas.rectOverlap(game.heroX, game.heroY, 33, 53, posX + (facingLeft ? -45 : 45), posY, 48, 53)) {
                        game.hpBar -= 4;
                        if (game.hpBar > 0) {
                            game.hurt = true;
                        }
                    }
                    // Hit or miss, the attack ends and walking restarts from frame 0.
                    chargeCount = 0;
                    mode = 0;
                    animFrame = 0;
                    return;
                }
                return;
            case 2:
                // Guard shows frame 7. guardTicks counts 1..11 and the mode ends once it passes
                // 10.
                animFrame = 7;
                guardTicks++;
                if (guardTicks > 10) {
                    mode = 0;
                    guardTicks = 0;
                    animFrame = 0;
                    return;
                }
                return;
            case 3:
                // Wait shows frame 3. Each tick ends it with a 1 in 5 chance, when the roll is 3.
                animFrame = 3;
                idleRoll = (new Random().nextInt() >>> 1) % 5;
                if (idleRoll == 3) {
                    idleRoll = 0;
                    mode = 0;
                    animFrame = 0;
                    return;
                }
                return;
            case 4:
                // Knockback lasts three ticks of 2 px each and follows game.facingLeft, the hero's
                // direction, not the enemy's. Moves stop at the patrol bounds, so the push is at
                // most 6 px.
                knockbackTicks++;
                animFrame = 5;
                if (game.facingLeft) {
                    if (game.mapCol + (posX - game.scrollX) / GameCanvas.tileSize > minCol) {
                        posX -= 2;
                    }
                } else if (game.mapCol + (posX - game.scrollX) / GameCanvas.tileSize < maxCol) {
                    posX += 2;
                }
                if (knockbackTicks == 3) {
                    knockbackTicks = 0;
                    mode = 0;
                    return;
                }
                return;
            case 5:
                // Only sets the frame: draw plays the death sequence, and no case here leaves mode
                // 5.
                animFrame = 6;
                return;
            default:
                return;
        }
    }

    /**
     * The dropped item rises 1 px per call up to 10 px and alternates two 16 px frames. It is
     * picked up only once fully risen and only in game state 1. It then stops and sets bloodRefill
     * or energyRefill.
     */
    public final void drawItem(Graphics g) {
        if (itemShown) {
            if (itemRise < 10) {
                itemRise++;
            }
            itemFrame++;
            if (itemFrame > 1) {
                itemFrame = 0;
            }
            if (bloodItem) {
                // Shifting the sheet left by itemFrame * 16 picks the frame inside the 16x16 clip.
                // The item is drawn at itemY + 20 - itemRise, so it climbs from itemY + 20 to
                // itemY + 10.
                g.setClip(itemX, itemY - itemRise + 20, 16, 16);
                g.drawImage(game.itemImage, itemX - (itemFrame * 16), itemY - itemRise + 20, 0);
            } else {
                g.setClip(itemX, itemY - itemRise + 20, 16, 16);
                // The energy item draws the sheet 16 px higher, so the clip shows its second row.
                g.drawImage(game.itemImage, itemX - (itemFrame * 16), (itemY - itemRise + 20) - 16, 0);
            }
            if (itemRise > 9 && game.heroAction == 1 && GameCanvas.rectOverlap(game.heroX, game.heroY, 33, 48, itemX, itemY - itemRise, 16, 16)) {
                itemShown = false;
                if (bloodItem) {
                    game.bloodRefill = true;
                } else {
                    game.energyRefill = true;
                }
            }
        }
    }

    /**
     * Left-moving frames go through game.drawMirrored; the others are drawn directly, clipped to
     * the frame size.
     */
    public final void draw(Graphics g) {
        if (hidden) {
            return;
        }
        // Frames 4 to 7 are shifted vertically (+9, +5, +36 for the body, -17) to line up images
        // of different sizes. The mirrored frame 4 also moves 30 px left.
        switch (animFrame) {
            case 0:
                if (facingLeft) {
                    game.drawMirrored(posX, posY, game.enemyFrames[0]);
                } else {
                    g.setClip(posX, posY, game.enemyFrames[0].getWidth(), game.enemyFrames[0].getHeight());
                    g.drawImage(game.enemyFrames[0], posX, posY, 0);
                }
                return;
            case 1:
                if (facingLeft) {
                    game.drawMirrored(posX, posY, game.enemyFrames[1]);
                } else {
                    g.setClip(posX, posY, game.enemyFrames[1].getWidth(), game.enemyFrames[1].getHeight());
                    g.drawImage(game.enemyFrames[1], posX, posY, 0);
                }
                return;
            case 2:
                if (facingLeft) {
                    game.drawMirrored(posX, posY, game.enemyFrames[2]);
                } else {
                    g.setClip(posX, posY, game.enemyFrames[2].getWidth(), game.enemyFrames[2].getHeight());
                    g.drawImage(game.enemyFrames[2], posX, posY, 0);
                }
                return;
            case 3:
                if (facingLeft) {
                    game.drawMirrored(posX, posY, game.enemyFrames[3]);
                } else {
                    g.setClip(posX, posY, game.enemyFrames[3].getWidth(), game.enemyFrames[3].getHeight());
                    g.drawImage(game.enemyFrames[3], posX, posY, 0);
                }
                return;
            case 4:
                if (facingLeft) {
                    game.drawMirrored(posX - 30, posY + 9, game.enemyFrames[4]);
                } else {
                    g.setClip(posX, posY + 9, game.enemyFrames[4].getWidth(), game.enemyFrames[4].getHeight());
                    g.drawImage(game.enemyFrames[4], posX, posY + 9, 0);
                }
                return;
            case 5:
                if (facingLeft) {
                    game.drawMirrored(posX, posY + 5, game.enemyFrames[5]);
                } else {
                    g.setClip(posX, posY + 5, game.enemyFrames[5].getWidth(), game.enemyFrames[5].getHeight());
                    g.drawImage(game.enemyFrames[5], posX, posY + 5, 0);
                }
                return;
            case 6:
                // Frame 6 has two phases. Before dead is set, it plays the sparks over frame 7;
                // afterwards it shows the fallen body and waits for the finishing hit.
                if (dead) {
                    if (facingLeft) {
                        game.drawMirrored(posX, posY + 36, game.enemyFrames[6]);
                    } else {
                        g.setClip(posX, posY + 36, game.enemyFrames[6].getWidth(), game.enemyFrames[6].getHeight());
                        g.drawImage(game.enemyFrames[6], posX, posY + 36, 0);
                    }
                    // The player's box is shifted 30 px the way the player faces. On a hit, the
                    // enemy hides and drops its item at posX + 10.
                    if (game.heroAction == 2 && game.attackIdx == 3 && GameCanvas.rectOverlap(game.heroX + (game.facingLeft ? -30 : 30), game.heroY, 33, 53, posX + (facingLeft ? 10 : 2), posY, 44, 53)) {
                        struck = true;
                    }
                    // The struck frame draws one explosion and spawns the drop at the body. It
                    // then sets hidden, so this is the last frame that draw renders.
                    if (struck) {
                        g.setClip(posX, posY + 10, 35, 31);
                        g.drawImage(game.explodeImage, posX - 30, posY + 10, 0);
                        struck = false;
                        itemShown = true;
                        itemX = posX + 10;
                        itemY = posY;
                        hidden = true;
                    }
                } else {
                    if (facingLeft) {
                        game.drawMirrored(posX, posY - 17, game.enemyFrames[7]);
                    } else {
                        g.setClip(posX, posY - 17, game.enemyFrames[7].getWidth(), game.enemyFrames[7].getHeight());
                        g.drawImage(game.enemyFrames[7], posX, posY - 17, 0);
                    }
                    // deathFrame cycles 0..11 and then sets dead. Frames 9..11 show one
                    // spark. Frames 0..8 index the 13-entry offset tables, and 12 - deathFrame
                    // stays within 4..12.
                    deathFrame++;
                    if (deathFrame > 11) {
                        deathFrame = 0;
                        dead = true;
                    }
                    // Example: deathFrame 4 puts the first spark clip at posX - 22 + 24 and posY -
                    // 30 + 65. deathFrame 10 draws the single 30x30 spark instead.
                    if (deathFrame > 8) {
                        g.setClip(posX + 5, posY + 5, 30, 30);
                        g.drawImage(game.explodeImage, posX + 5, posY + 5, 0);
                    } else {
                        g.setClip(posX - 22 + offsetX[deathFrame], posY - 30 + offsetY[deathFrame], 15, 15);
                        g.drawImage(game.explodeImage, (posX - 22 - 30) + offsetX[deathFrame], (posY - 30) + offsetY[deathFrame], 0);
                        g.setClip((posX + 8) - 22 + offsetX[deathFrame], (posY + 8) - 30 + offsetY[12 - deathFrame], 12, 12);
                        g.drawImage(game.explodeImage, (posX - 30 - 22 + 8) + offsetX[deathFrame], (posY - 15 - 30 + 8) + offsetY[deathFrame], 0);
                    }
                }
                return;
            case 7:
                if (facingLeft) {
                    game.drawMirrored(posX, posY - 17, game.enemyFrames[7]);
                } else {
                    g.setClip(posX, posY - 17, game.enemyFrames[7].getWidth(), game.enemyFrames[7].getHeight());
                    g.drawImage(game.enemyFrames[7], posX, posY - 17, 0);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Each call moves barX 10 px toward 80, or toward 0 while playerNear and the enemy is
     * alive. The bar starts at x = barX + 96, which is 176, the screen width, at 80
     * and 96 at 0.
     */
    public final void drawBar(Graphics g) {
        if (dead) {
            if (barX < 80) {
                barX += 10;
            }
        } else if (playerNear) {
            if (barX > 0) {
                barX -= 10;
            }
        } else if (barX < 80) {
            barX += 10;
        }
        // The panel frame is drawn first. The hp strip then draws the same sheet through a clip at
        // rows 11..14, and the guard strip shows sheet rows 15..18 through a clip at rows 16..19.
        g.setClip(barX + 96, 10 + barY, 60, 11);
        g.drawImage(game.bloodBar, barX + 96, 10 + barY, 0);
        // Both 4-px strips end at the bar's right edge, x + 60; hp and guard set how far
        // they reach left.
        g.setClip((barX + 96 - hp) + 60, 11 + barY, hp, 4);
        g.drawImage(game.bloodBar, (barX + 96 - hp) + 60, barY, 0);
        g.setClip((barX + 96 - guard) + 60, 16 + barY, guard, 4);
        g.drawImage(game.bloodBar, (barX + 96 - guard) + 60, 1 + barY, 0);
        // Head icon: an 18x19 clip just right of the bar. The sheet is drawn 36 px further left,
        // so the part of headIcon starting 36 px in shows through the clip.
        g.setClip(barX + 156, 6 + barY, 18, 19);
        g.drawImage(game.headIcon, (barX + 156) - 36, 6 + barY, 0);
    }
}
