import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static int screenWidth = 176;
    public static int screenHeight = 204;
    /**
     * 10 visible columns of 24 px is 240 px, wider than the 176 px screen, so a scroll offset of
     * up to one tile still leaves no gap.
     */
    public static int mapViewCols = 10;
    public static int mapViewRows = 4;
    /**
     * Tileset width in tiles for the current stage; resetLevel sets it to 10, 5 or 4. It must
     * match the map image or tiles come from the wrong cell.
     */
    public int mapCols = 10;
    public static int tileSize = 24;
    /**
     * Map scroll steps are moveSpeed / 5 = 12 px and vertical steps are moveSpeed / 10 = 6 px.
     */
    public static int moveSpeed = 60;

    /**
     * Screen-x limits for the hero before the map scrolls. Edge handling changes them to 20 and
     * 130.
     */
    public int cameraMaxX = 80;
    public int cameraMinX = 60;
    public int state = 0; //0:启动画面,1:主菜单,2:游戏,3:转到帮助,4:帮助,5:转到主菜单,6:音乐设置,7:转到音乐设置,
    //8:加载游戏,9:加载菜单,10:转到游戏,11:转到加载游戏,12:转到加载菜单,13:游戏菜单,14:转到游戏菜单,15:过场动画,16:任务失败;
    public int idleTicks;
    public int stage = 0;
    public boolean stageClear;
    /**
     * Both arrays always hold four entries after resetLevel, and every loop hard-codes 4.
     */
    public Enemy[] enemies;
    public Enemy2[] obstacles;
    public Graphics graphics = null;
    public SoundPlayer director;
    public int flashX = -5;
    public int heroBaseX = 22;
    public int heroBaseY = -29;
    public static byte[][] mapData;
    public int mapHeight;
    public int mapWidth;
    public int mapCol;
    public int mapRow;
    public int scrollX;
    public int scrollY;
    public int bgScrollA;
    public int bgScrollB;
    public int heroX;
    public int heroY;
    public int heroFrame;
    public int heroAction;
    public boolean moveLeft;
    public boolean moveRight;
    public boolean facingLeft;
    public boolean facingRight;
    public boolean attackRight;
    public Image logoImage;
    public Image splashImage;
    public int splashTicks;
    /**
     * Nine entries, indexed by bobIndex 0..8 during the intro.
     */
    public int[] bobOffsets = {0, -4, 0, -3, 0, -2, 0, -1, 0};
    public int bobIndex;
    /**
     * Main menu selection 0..4: new game, continue, music, help, exit.
     */
    public int charIndex = 3;
    public int introTicks;
    public int failTicks;
    public boolean introDone;
    public int[] menuXs = {109, 45, 201, 121, 223};
    public int[] menuYs = {30, 96, 8, 107, 135};
    public Image fontImage;
    public Image menuSprite;
    public Image starImage;
    public Image titleLeft;
    public Image titleRight;
    public Image borderH;
    public Image borderV;
    public Image[] menuIcons;
    public Image[] menuPics;
    public Image fireImage;
    public Image bloodBar;
    public Image headIcon;
    public Image sirHeadImage;
    public Image itemImage;
    public Image addEnergyImage;
    public Image addBloodImage;
    public int animFrame;
    public int effectTicks;
    public boolean bloodActive;
    public boolean energyActive;
    public int flameFrame;
    public int planeX = -90;
    public int planeSpeed;
    public int planeStep = 5;
    /**
     * Indices into menuIcons, so every value must stay below 5. The 9 × 4 grid is drawn in 44 × 55
     * px cells.
     */
    public int[][] bgTiles = {
            {0, 1, 0, 2, 0, 1, 0, 3, 1},
            {2, 0, 3, 0, 1, 0, 0, 4, 2},
            {0, 4, 0, 1, 3, 0, 2, 0, 0},
            {3, 0, 0, 2, 0, 4, 0, 1, 4}};
    public int menuOffset0 = -80;
    public int menuOffset1 = -80;
    public int menuOffset2 = -80;
    public int menuOffset3 = -80;
    public int menuSelect;
    public int musicOption;
    public boolean startPressed;
    public Image gameMenuImage;
    public Image mapImage1;
    public Image backImage1;
    public Image dianImage;
    public Image mapImage2;
    public Image backImage2;
    public Image mapImage3;
    public Image backImage3;
    public int bgFrame;
    public int randomTile;
    public Image[] manFrames;
    public Image[] enemyFrames;
    public Image enemyFly0;
    public Image enemyFly1;
    public Image enemyFly2;
    public Image enemyDown;
    public Image enemyFire;
    public Image hitImage;
    public Image playerHitImage;
    public Image explodeImage;
    public boolean hitEnemyFlag;
    public boolean hitPlayerFlag;
    public boolean hitObstacleFlag;
    public boolean skillFlagA;
    public boolean skillFlagB;
    public int hpBar = 60;
    public int barY = -30;
    public int energyBar = 60;
    /**
     * The three 13-entry tables are indexed by frameIdxA (action 5, all 13 frames) or frameIdxB
     * (action 6, which starts at index 5 and so plays 8 frames). Indices 5..9 of menuDeltas are
     * each 12, giving 60 px of forward slide. jumpOffsets peaks at -35 at index 9.
     */
    public int[] frameTable = {9, 9, 8, 10, 10, 11, 11, 12, 12, 12, 13, 13, 0};
    public int[] jumpOffsets = {0, 0, 0, 0, 0, 0, -5, -20, -30, -35, -30, -20, 0};
    public int[] menuDeltas = {0, 0, 0, 0, 0, 12, 12, 12, 12, 12, 0, 0, 0};
    /**
     * Walk cycle: manFrames indices looped while heroAction is 1.
     */
    public int[] attackFrames = {1, 2, 4};
    public int[] attackSeqA = {9, 8, 10, 10};
    public int[] attackSeqB = {5, 6, 6, 6, 7, 7, 7};
    /**
     * Vertical lift for action 3, indexed by bobIdx 0..6, peaking at -34.
     */
    public int[] bobTable = {0, 0, -14, -24, -34, -24, -4};
    public int dropY;
    public int frameIdxA;
    /**
     * The resting values 0 and 5 both point at a jumpOffsets entry of 0. drawHeroSprite always
     * adds jumpOffsets[frameIdxA] + jumpOffsets[frameIdxB], so any other resting index would shift
     * the standing hero.
     */
    public int frameIdxB = 5;
    public int attackIdxA;
    public int attackIdxB;
    public int bobIdx;
    public int explodeFrame;
    public boolean keyUpFlag;
    public boolean keyUpFlag2;
    public int keyUpTicks;
    public boolean keyDownFlag;
    public boolean keyDownFlag2;
    public int keyDownTicks;
    public int shakeX;
    public int shakeY;
    public int shakeTicks;
    public int wipeX;
    public int wipeY;
    public boolean wipeActive;
    public int loadProgress;
    public Thread loaderThread;
    public boolean bannerDone;
    public int textPage;
    public int textWidthA;
    public int textWidthB;
    public int bannerY = -50;
    public int skipBlink;
    private String[] storyA = new String[]{"帝国的勇士们！", "为了我们伟大的", "复兴而英勇战斗", "的时刻到了！这", "几个星域自古就", "是我国的疆土，", "现在我们必须把", "它们从邪恶的奇", "戈星人的手中夺", "回来！",
        "你现在所在的星", "球是鲁加行星，", "消灭该星上的所", "有奇戈防御部队", "为后续部队的占", "领扫除障碍."};
    private String[] storyB = new String[]{"你在鲁加行星", "干得非常漂亮，", "司令部对你的评", "价很高，所以派", "遣你到特维斯行", "星来。现在你必", "须再接再厉，让", "奇戈人领教一下", "我们精锐的实力"};
    private String[] storyC = new String[]{"前两个行星的战", "斗毫无疑问地证", "明了你的能力，", "我们和奇戈人的", "战斗也到了最后", "的关头，只要再", "收复你现在所处", "的兰彻斯特卫星", "奇戈人就会失去", "空间跃迁的基地", "像老鼠一样逃回", "到他们在几十万", "光年的荒凉老家", "去。所以，在这", "最后的时刻，光", "荣地战斗吧！"};
    public int helpIndex;
    private String[] helpText = new String[]{"", "", "帝国反击战", "", "阿鲁加帝国是银", "河系中最古老的", "文明之一。在辉", "煌了三万五千年", "之后，延续到现在", "已经腐朽不堪。", "垂涎帝国丰富资", "源的奇戈星人趁", "虚而入，占领了", "大片帝国星域。", "帝国新皇帝缪拉", "继位后，为了振", "兴帝国进行了一", "系列的改革，重", "建了军队。兼具", "最新技术装备和", "古老优良传统的", "新军队开始了收", "复领土的行动…", "", "按键控制", "", "方向键及2468：", "控制人物移动。", "上(2)键和下(8)键：", "跳跃攻击和格挡 ", "左(4)键和右(6)键：", "左和右    ", "5键：攻击", "1键+2键组合：", "升空击", "1键+5键组合：", "奋力击", "", "关于", "", "示例游戏", "工作室",
        "EXAMPLEGAME", "更多精彩游戏请登陆:", "www.game.example",
        ""};
    public SmsPurchaseCanvas session;
    public Image exitImage;
    public int exitTimer;

    /**
     * Image arrays are allocated before the loaders fill them. The frame thread starts last so run
     * cannot repaint before the splash and menu images exist.
     */
    public GameCanvas() {
        // not read anywhere
        int[] moveSteps = {0, 0, -34, 34, 0, 5, 15, 2, 2, 2, 2, 2, 0};
        session = new SmsPurchaseCanvas(start.instance, start.display);
        setFullScreenMode(true);
        director = new SoundPlayer();
        menuIcons = new Image[5];
        menuPics = new Image[5];
        manFrames = new Image[14];
        enemyFrames = new Image[8];

        loadSplash();
        loadMenu();
        loaderThread = new Thread(this);
        loaderThread.start();
    }

    /**
     * Rebuilds the stage's four enemy/obstacle pairs and resets the hero and HUD. It reads
     * manFrames[0], so it only works after loadGame. Enemy and obstacle x values are tile
     * multiples, e.g. 480 is column 20.
     */
    private void resetLevel() {
        bgScrollA = 0;
        bgScrollB = 0;
        heroAction = 0;
        heroFrame = 0;
        frameIdxA = 0;
        frameIdxB = 5;
        attackIdxA = 0;
        attackIdxB = 0;
        bobIdx = 0;
        dropY = 0;
        energyActive = false;
        bloodActive = false;
        switch (stage) {
            case 0:
                mapCols = 10;
                enemies = new Enemy[4];
                for (int i = 0; i < 4; i++) {
                    enemies[i] = new Enemy(this);
                }
                enemies[0].setPosition(480, 95);
                enemies[1].setPosition(960, 143);
                enemies[2].setPosition(1536, 119);
                enemies[3].setPosition(2184, 119);
                enemies[0].thrownUp = true;
                enemies[1].thrownUp = false;
                enemies[2].thrownUp = true;
                enemies[3].thrownUp = false;
                obstacles = new Enemy2[4];
                for (int i = 0; i < 4; i++) {
                    obstacles[i] = new Enemy2(this);
                }
                obstacles[0].setPosition(600, 21);
                obstacles[1].setPosition(1056, 69);
                obstacles[2].setPosition(1752, 45);
                obstacles[3].setPosition(2352, 45);
                hpBar = 60;
                energyBar = 60;
                scrollY = 0;
                scrollX = 0;
                mapRow = 0;
                mapCol = 0;
                manFrames[0].getHeight();
                heroX = 0;
                heroY = 134;
                loadMapData(1);
                idleTicks = 0;
                menuOffset0 = menuOffset1 = menuOffset2 = menuOffset3 = -80;
                return;
            case 1:
                mapCols = 5;
                enemies = new Enemy[4];
                for (int i = 0; i < 4; i++) {
                    enemies[i] = new Enemy(this);
                }
                enemies[0].setPosition(192, 143);
                enemies[1].setPosition(696, 119);
                enemies[2].setPosition(1272, 143);
                enemies[3].setPosition(1992, 119);
                enemies[0].thrownUp = true;
                enemies[1].thrownUp = false;
                enemies[2].thrownUp = true;
                enemies[3].thrownUp = false;
                obstacles = new Enemy2[4];
                for (int i = 0; i < 4; i++) {
                    obstacles[i] = new Enemy2(this);
                }
                obstacles[0].setPosition(312, 69);
                obstacles[1].setPosition(840, 45);
                obstacles[2].setPosition(1464, 69);
                obstacles[3].setPosition(2160, 45);
                hpBar = 60;
                energyBar = 60;
                scrollY = 0;
                scrollX = 0;
                mapRow = 0;
                mapCol = 0;
                manFrames[0].getHeight();
                heroX = 0;
                heroY = 134;
                loadMapData(2);
                idleTicks = 0;
                menuOffset0 = menuOffset1 = menuOffset2 = menuOffset3 = -80;
                return;
            case 2:
                mapCols = 4;
                enemies = new Enemy[4];
                for (int i = 0; i < 4; i++) {
                    enemies[i] = new Enemy(this);
                }
                enemies[0].setPosition(288, 143);
                enemies[1].setPosition(1128, 143);
                enemies[2].setPosition(1752, 119);
                enemies[3].setPosition(2112, 143);
                enemies[0].thrownUp = true;
                enemies[1].thrownUp = false;
                enemies[2].thrownUp = true;
                enemies[3].thrownUp = false;
                obstacles = new Enemy2[4];
                for (int i = 0; i < 4; i++) {
                    obstacles[i] = new Enemy2(this);
                }
                obstacles[0].setPosition(432, 69);
                obstacles[1].setPosition(1272, 69);
                obstacles[2].setPosition(1896, 45);
                obstacles[3].setPosition(2256, 69);
                hpBar = 60;
                energyBar = 60;
                scrollY = 0;
                scrollX = 0;
                mapRow = 0;
                mapCol = 0;
                manFrames[0].getHeight();
                heroX = 0;
                heroY = 134;
                loadMapData(3);
                idleTicks = 0;
                menuOffset0 = menuOffset1 = menuOffset2 = menuOffset3 = -80;
                break;
            default:
                break;
        }
    }

    /**
     * Every state both draws and advances one tick. Fade states pass their target: 3 goes to 4, 5
     * to 1, 7 to 6, 10 to 2, 11 to 8, 12 to 9 and 14 to 13.
     */
    public final void paint(Graphics graphics) {
        this.graphics = graphics;
        switch (state) {
            case 0:
                drawSplash();
                break;
            case 1:
                updateIntro();
                drawWipe(graphics);
                break;
            case 2:
                updateGame();
                break;
            case 3:
                drawFade(graphics, 4);
                break;
            case 4:
                drawHelp(graphics);
                drawWipe(graphics);
                break;
            case 5:
                drawFade(graphics, 1);
                break;
            case 6:
                drawMusicConfirm(graphics);
                drawWipe(graphics);
                break;
            case 7:
                drawFade(graphics, 6);
                break;
            case 8:
                drawLoading(graphics);
                break;
            case 9:
                drawLoadingDone(graphics);
                break;
            case 10:
                drawFade(graphics, 2);
                break;
            case 11:
                SoundPlayer.stop();
                drawFade(graphics, 8);
                break;
            case 12:
                drawFade(graphics, 9);
                break;
            case 13:
                // States 13, 15 and 16 redraw the stage without updating it, so the world stays
                // frozen behind the menu, banner or fail message.
                if (stage == 0) {
                    drawStage1();
                } else if (stage == 1) {
                    drawStage2();
                } else if (stage == 2) {
                    drawStage3();
                }
                animateMenu();
                drawWipe(graphics);
                break;
            case 14:
                drawFade(graphics, 13);
                break;
            case 15:
                if (stage == 0) {
                    drawStage1();
                } else if (stage == 1) {
                    drawStage2();
                } else if (stage == 2) {
                    drawStage3();
                }
                drawBanner();
                drawWipe(graphics);
                break;
            case 16:
                failTicks++;
                if (stage == 0) {
                    drawStage1();
                } else if (stage == 1) {
                    drawStage2();
                } else if (stage == 2) {
                    drawStage3();
                }
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(255, 255, 255);
                graphics.drawString("任务失败！", 55, 99, 0);
                // The fail message stays for 11 frames before the loader back to the menu.
                if (failTicks > 10) {
                    SoundPlayer.stop();
                    state = 12;
                    failTicks = 0;
                }
                break;
            default:
                break;
        }

        // once started, the exit screen runs in every state
        if (exitTimer > 0) {
            drawExit();
        }

        System.gc();
    }

    private void drawBanner() {
        int stringWidth;
        // 64, 0, 8 are Font FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL.
        Font font = Font.getFont(64, 0, 8);
        graphics.setFont(font);
        int i1 = font.getHeight();
        stringWidth = font.stringWidth("一");
        if (bannerDone) {
            if (bannerY > -50) {
                bannerY -= 10;
            } else {
                // Once the banner has slid up (5 frames of 10 px), the HUD slides down from -30 in
                // 3 frames. Only then does play start, with music track equal to the stage.
                if (barY < 0) {
                    barY += 10;
                } else {
                    textPage = 0;
                    textWidthB = 0;
                    textWidthA = 0;
                    bannerY = -50;
                    bannerDone = false;
                    state = 2;
                    if (stage == 0) {
                        director.playSong(0);
                    } else {
                        if (stage == 1) {
                            director.playSong(1);
                        } else {
                            if (stage == 2) {
                                director.playSong(2);
                            }
                        }
                    }
                }
            }
        } else if (!wipeActive) {
            // Banner text waits for the opening wipe to finish.
            if (bannerY < 0) {
                bannerY += 10;
            } else {
                // The first line is revealed by widening its clip two character widths per frame
                // up to seven widths (four frames). The second line is then revealed the same way.
                if (textWidthA < stringWidth * 7) {
                    textWidthA += stringWidth * 2;
                } else {
                    if (textWidthB < stringWidth * 7) {
                        textWidthB += stringWidth * 2;
                    }
                }
            }
        }
        graphics.setClip(2, bannerY, 31, 42);
        graphics.drawImage(sirHeadImage, 2, bannerY, 0);
        graphics.setClip(0, bannerY, 176, 50);
        graphics.setColor(21670);
        graphics.fillRect(35, bannerY, 140, 43);
        graphics.setClip(35, bannerY + 5, 5, 38);
        graphics.drawImage(borderV, 35, bannerY + 5, 0);
        graphics.setClip(170, bannerY + 5, 5, 38);
        graphics.drawImage(borderV, 165, bannerY + 5, 0);
        graphics.setClip(35, bannerY, 140, 5);
        graphics.drawImage(borderH, 35, bannerY, 0);
        graphics.setClip(35, bannerY + 40, 140, 5);
        graphics.drawImage(borderH, 35, bannerY + 40 - 5, 0);
        graphics.setColor(255, 255, 255);
        if (stage == 0) {
            if (textPage == 0) {
                // Line x is 40 + (130 - 7 × character width) / 2, which centres seven characters
                // in 130 px starting at x 40. With 12 px characters that is 40 + 46 / 2 = 63.
                graphics.setClip(40 + ((50 + (80 + 8 - 8)) - stringWidth * 7) / 2, bannerY + 4, textWidthA, i1);
                graphics.drawString(storyA[textPage], 40 + ((50 + (80 + 8 - 8))
                        - stringWidth * 7) / 2, bannerY + 4, 0);
            } else {
                // Past the first page the first line is drawn at full width. A page turn only
                // resets textWidthB.
                graphics.setClip(40 + ((50 + (80 + 8 - 8)) - stringWidth * 7) / 2, bannerY + 4, stringWidth * 7, i1);
                graphics.drawString(storyA[textPage], 40 + ((50 + (80 + 8 - 8))
                        - stringWidth * 7) / 2, bannerY + 4, 0);
            }
            graphics.setClip(40 + ((50 + (80 + 8 - 8)) - stringWidth * 7) / 2, bannerY + 3 + i1, textWidthB, i1);
            graphics.drawString(storyA[textPage + 1],
                    40 + ((50 + (80 + 8 - 8)) - stringWidth * 7) / 2, bannerY + 3 + i1, 0);
        } else {
            if (stage == 1) {
                if (textPage == 0) {
                    graphics.setClip(40 + ((50 + (80 + 8 - 8)) - stringWidth * 7) / 2, bannerY + 4, textWidthA, i1);
                    graphics.drawString(storyB[textPage], 40 + ((50 + (80 + 8 - 8)) - stringWidth * 7) / 2, bannerY + 4, 0);
                } else {
                    graphics.setClip(40 + ((50 + (80 + 8 - 8)) - stringWidth * 7) / 2, bannerY + 4, stringWidth * 7, i1);
                    graphics.drawString(storyB[textPage], 40 + ((50 + (80 + 8 - 8)) - stringWidth * 7) / 2, bannerY + 4, 0);
                }
                graphics.setClip(40 + ((50 + (80 + 8 - 8)) - stringWidth * 7) / 2, bannerY + 3 + i1, textWidthB, i1);
                graphics.drawString(storyB[textPage + 1], 40 + ((50 + (80 + 8 - 8)) - stringWidth * 7) / 2, bannerY + 3 + i1, 0);
            } else {
                if (stage == 2) {
                    if (textPage == 0) {
                        graphics.setClip(40 + ((50 + (80 + 8 - 8)) - stringWidth * 7) / 2, bannerY + 4, textWidthA, i1);
                        graphics.drawString(storyC[textPage], 40 + ((50 + (80 + 8 - 8)) - stringWidth * 7) / 2, bannerY + 4, 0);
                    } else {
                        graphics.setClip(40 + ((50 + (80 + 8 - 8)) - stringWidth * 7) / 2, bannerY + 4, stringWidth * 7, i1);
                        graphics.drawString(storyC[textPage], 40 + ((50 + (80 + 8 - 8)) - stringWidth * 7) / 2, bannerY + 4, 0);
                    }
                    graphics.setClip(40 + ((50 + (80 + 8 - 8)) - stringWidth * 7) / 2, bannerY + 3 + i1, textWidthB, i1);
                    graphics.drawString(storyC[textPage + 1], 40 + ((50 + (80 + 8 - 8)) - stringWidth * 7) / 2, bannerY + 3 + i1, 0);
                }
            }
        }
        // The skip hint only shows once the banner has come fully down (bannerY reaches 0 from
        // -50).
        if (bannerY > -2) {
            graphics.setClip(screenWidth - 160, screenHeight - 30, 40, 20);
            new Random();
            if (skipBlink == 0) {
                graphics.setColor(255, 125, 223);
            } else {
                graphics.setColor(0, 125, 223);
            }
            graphics.drawString("跳过", screenWidth - 160, screenHeight - 30, 0);
            // skipBlink alternates 0 and 2 each frame. It picks the hint colour and bobs the small
            // lines by 2 px.
            skipBlink += 2;
            if (skipBlink > 2) {
                skipBlink = 0;
            }
            graphics.setColor(255, 255, 255);
            for (int i = 0; i < 10; i++) {
                graphics.setClip(100, 45 + skipBlink, 40, 40);
                graphics.drawLine(100 + i, 45 + skipBlink, 104, 45 + skipBlink + 8);
            }
        }
    }

    /**
     * Opening slides each item in 20 px per frame (four frames from -80 to 0). Each item starts
     * once the one above passes -10. Closing pulls them out in the same cascade, and play resumes
     * once the last item is below -80.
     */
    private void animateMenu() {
        if (startPressed) {
            menuOffset0 -= 20;
            if (menuOffset0 < -50) {
                menuOffset1 -= 20;
            }
            if (menuOffset1 < -50) {
                menuOffset2 -= 20;
            }
            if (menuOffset2 < -50) {
                menuOffset3 -= 20;
            }
            if (menuOffset3 < -80) {
                state = 2;
                startPressed = false;
                menuSelect = 0;
                menuOffset0 = menuOffset1 = menuOffset2 = menuOffset3 = -80;
            }
        } else {
            if (menuOffset0 < 0) {
                menuOffset0 += 20;
            }
            if (menuOffset0 > -10) {
                if (menuOffset1 < 0) {
                    menuOffset1 += 20;
                }
            }
            if (menuOffset1 > -10) {
                if (menuOffset2 < 0) {
                    menuOffset2 += 20;
                }
            }
            if (menuOffset2 > -10) {
                if (menuOffset3 < 0) {
                    menuOffset3 += 20;
                }
            }
        }
        if (menuSelect == 0) {
            graphics.setClip(menuOffset0 + 10, 50, menuSprite.getWidth() / 2, menuSprite.getHeight());
            // The selected item sits 10 px further right and shows the sprite half 65 px in. This
            // assumes half the sprite width is 65 px, matching the clip width.
            graphics.drawImage(menuSprite, menuOffset0 - 65 + 10, 50, 0);
            graphics.setClip(menuOffset0 + 7 + 10, 56, 50, 12);
            graphics.drawImage(gameMenuImage, menuOffset0 + 7 + 10, 56, 0);
        } else {
            graphics.setClip(menuOffset0, 50, menuSprite.getWidth() / 2, menuSprite.getHeight());
            graphics.drawImage(menuSprite, menuOffset0, 50, 0);
            graphics.setClip(menuOffset0 + 7, 56, 50, 12);
            graphics.drawImage(gameMenuImage, menuOffset0 + 7 - 50, 56, 0);
        }
        if (menuSelect == 1) {
            graphics.setClip(menuOffset1 + 10, 80, menuSprite.getWidth() / 2, menuSprite.getHeight());
            graphics.drawImage(menuSprite, menuOffset1 - 65 + 10, 80, 0);
            graphics.setClip(menuOffset1 + 7 + 10, 86, 50, 12);
            // The label image holds rows 12 px apart, one per item. Clip y 86 with image y 74
            // shows rows 12..23. The -50 x offset in the unselected branch picks the second 50 px
            // column.
            graphics.drawImage(gameMenuImage, menuOffset1 + 7 + 10, 74, 0);
        } else {
            graphics.setClip(menuOffset1, 80, menuSprite.getWidth() / 2, menuSprite.getHeight());
            graphics.drawImage(menuSprite, menuOffset1, 80, 0);
            graphics.setClip(menuOffset1 + 7, 86, 50, 12);
            graphics.drawImage(gameMenuImage, menuOffset1 + 7 - 50, 74, 0);
        }
        if (menuSelect == 2) {
            graphics.setClip(menuOffset2 + 10, 110, menuSprite.getWidth() / 2, menuSprite.getHeight());
            graphics.drawImage(menuSprite, menuOffset2 - 65 + 10, 110, 0);
            graphics.setClip(menuOffset2 + 7 + 10, 116, 50, 12);
            graphics.drawImage(gameMenuImage, menuOffset2 + 7 + 10, 92, 0);
        } else {
            graphics.setClip(menuOffset2, 110, menuSprite.getWidth() / 2, menuSprite.getHeight());
            graphics.drawImage(menuSprite, menuOffset2, 110, 0);
            graphics.setClip(menuOffset2 + 7, 116, 50, 12);
            graphics.drawImage(gameMenuImage, menuOffset2 + 7 - 50, 92, 0);
        }
        if (menuSelect == 3) {
            graphics.setClip(menuOffset3 + 10, 140, menuSprite.getWidth() / 2, menuSprite.getHeight());
            graphics.drawImage(menuSprite, menuOffset3 - 65 + 10, 140, 0);
            graphics.setClip(menuOffset3 + 7 + 10, 146, 50, 12);
            graphics.drawImage(gameMenuImage, menuOffset3 + 7 + 10, 110, 0);
            return;
        }
        graphics.setClip(menuOffset3, 140, menuSprite.getWidth() / 2, menuSprite.getHeight());
        graphics.drawImage(menuSprite, menuOffset3, 140, 0);
        graphics.setClip(menuOffset3 + 7, 146, 50, 12);
        graphics.drawImage(gameMenuImage, menuOffset3 + 7 - 50, 110, 0);
    }

    private void drawStage1() {
        graphics.setColor(3291204);
        graphics.fillRect(0, 0, 176, tileSize * 2);
        graphics.setColor(9077911);
        graphics.fillRect(0, tileSize * 3, 176, tileSize * 3);
        graphics.setColor(3291204);
        graphics.fillRect(0, tileSize * 6, 176, tileSize * 3);
        for (int i = 0; i < 10; i++) {
            graphics.setClip(-48 + i * tileSize + bgScrollA, tileSize * 1, tileSize, tileSize);
            graphics.drawImage(backImage1, -48 + i * tileSize + bgScrollA, tileSize * 1, 0);
            graphics.setClip(-48 + i * tileSize + bgScrollA, tileSize * 2, tileSize, tileSize);
            graphics.drawImage(backImage1, -48 - tileSize + (i * tileSize) + bgScrollA, tileSize * 2, 0);
        }
        for (int i = 0; i < 5; i++) {
            graphics.setClip(-48 + (i * tileSize * 2) + bgScrollB, tileSize * 5, tileSize * 2, tileSize * 2);
            graphics.drawImage(backImage1, -48 + (i * tileSize * 2) + bgScrollB, tileSize * 5 - tileSize, 0);
        }
        drawMap(mapCol, mapRow, scrollX, scrollY, mapImage1);
        for (int i = 0; i < 4; i++) {
            enemies[i].draw(graphics);
        }
        for (int i = 0; i < 4; i++) {
            obstacles[i].drawSprite(graphics);
        }
        drawHeroSprite();
        drawHud();
    }

    private void drawStage2() {
        drawStage2Bg();
        drawMap(mapCol, mapRow, scrollX, scrollY, mapImage2);
        for (int i = 0; i < 4; i++) {
            enemies[i].draw(graphics);
        }
        for (int i = 0; i < 4; i++) {
            obstacles[i].drawSprite(graphics);
        }
        drawHeroSprite();
        drawHud();
    }

    private void drawStage3() {
        drawStage3Bg();
        drawMap(mapCol, mapRow, scrollX, scrollY, mapImage3);
        for (int i = 0; i < 4; i++) {
            enemies[i].draw(graphics);
        }
        for (int i = 0; i < 4; i++) {
            obstacles[i].drawSprite(graphics);
        }
        drawHeroSprite();
        drawHud();
    }

    private void drawLoading(Graphics g) {
        loadProgress += 4;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(21670);
        g.fillRect(38, 149, 100, 1);
        g.setColor(6737151);
        g.fillRect(38, 147, loadProgress, 2);
        g.drawString("读取中... " + loadProgress + " %", 40, 160, 0);
        // loadProgress rises by 4 per frame, so each open window (10, 20), (50, 60) and (70, 80)
        // is hit twice: at 12 and 16, 52 and 56, and 72 and 76. The loaders skip images that are
        // already present. resetLevel simply rebuilds the level a second time. resetLevel must
        // stay after loadGame because it reads manFrames[0].
        if (loadProgress > 10 && loadProgress < 20) {
            unloadMenu();
        }
        if (loadProgress > 50 && loadProgress < 60) {
            loadGame();
        }
        if (loadProgress > 70 && loadProgress < 80) {
            resetLevel();
        }
        // Only an exact 100 ends loading. That holds because 4 × 25 = 100; a step that does not
        // divide 100 would run past it.
        if (loadProgress == 100) {
            state = 15;
            loadProgress = 0;
        }
    }

    private void drawLoadingDone(Graphics g) {
        loadProgress += 4;
        // Clamping here lets loading back to the menu end at 100 whatever the step size.
        if (loadProgress >= 100) loadProgress = 100;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(21670);
        g.fillRect(38, 149, 100, 1);
        g.setColor(6737151);
        g.fillRect(38, 147, loadProgress, 2);
        g.drawString("读取中... " + loadProgress + " %", 40, 160, 0);
        if (loadProgress > 10 && loadProgress < 20) {
            unloadGame();
        }
        if (loadProgress > 50 && loadProgress < 60) {
            loadMenu();
        }
        if (loadProgress >= 100) {
            loadProgress = 0;
            state = 1;
            director.playSong(3);
        }
    }

    private void drawMusicConfirm(Graphics g) {
        drawMenuFrame(g);
        g.setClip(0, 0, 176, 220);
        g.setColor(255, 255, 255);
        g.drawString("是否开启音乐？", 35, 55, 0);
        g.drawString("是", 35 + 20, 50 + 50, 0);
        g.drawString("否", 35 + 60, 50 + 50, 0);
        g.fillRect(53 + (musicOption == 0 ? 0 : 40), 50 + 70, 15, 3);
    }

    private void drawMenuFrame(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        //最外一层边框线
        g.setColor(21670);
        g.fillRect((screenWidth - borderH.getWidth()) / 2, 25, borderH.getWidth(), (screenHeight - 40) / 5 * 5);
        //上下横边框线
        g.setClip((screenWidth - borderH.getWidth()) / 2, 20, borderH.getWidth(), borderH.getHeight() / 2);
        g.drawImage(borderH, (screenWidth - borderH.getWidth()) / 2, 20, 0);
        g.setClip((screenWidth - borderH.getWidth()) / 2, screenHeight - 20, borderH.getWidth(), borderH.getHeight() / 2);
        g.drawImage(borderH, (screenWidth - borderH.getWidth()) / 2, screenHeight - 20 - borderH.getHeight() / 2, 0);
        //左右竖边框线
        for (int i = 0; i < 5; i++) {
            g.setClip((screenWidth - borderH.getWidth()) / 2, 20 + borderH.getHeight() / 2 + i * ((screenHeight - 45) / 5), borderV.getWidth() / 2, borderV.getHeight());
            g.drawImage(borderV, (screenWidth - borderH.getWidth()) / 2, 20 + borderH.getHeight() / 2 + i * ((screenHeight - 45) / 5), 0);
            g.setClip((screenWidth - borderH.getWidth()) / 2 + borderH.getWidth() - borderV.getWidth() / 2, 20 + borderH.getHeight() / 2 + i * ((screenHeight - 45) / 5), borderV.getWidth() / 2, borderV.getHeight());
            g.drawImage(borderV, (screenWidth - borderH.getWidth()) / 2 - borderV.getWidth() / 2 + borderH.getWidth() - borderV.getWidth() / 2, 20 + borderH.getHeight() / 2 + i * ((screenHeight - 45) / 5), 0);
        }
    }

    private void drawHelp(Graphics g) {
        drawMenuFrame(g);
        // Both frame sizes use 5 × ((height - 45) / 5) style sums. With height 204 the side pieces
        // repeat every 31 px, and the filled box in drawMenuFrame is 164 / 5 × 5 = 160 px tall.
        g.setClip((screenWidth - borderH.getWidth()) / 2, 25, borderH.getWidth(), (screenHeight - 45) / 5 * 5);
        drawTextBlock(helpText, helpIndex);
    }

    private void drawWipe(Graphics g) {
        if (wipeActive) {
            // The iris opens over 10 frames: wipeX goes to 110 in steps of 11 and wipeY to 150 in
            // steps of 15.
            if (wipeX < 110) {
                g.setClip(0, 0, 176, 220);
                wipeX += 11;
                wipeY += 15;
                g.setColor(0);
                g.fillRect(0, 0, 176, 110 - wipeY);
                g.fillRect(0, 110 + wipeY, 176, 110);
                g.fillRect(0, 0, 88 - wipeX, 220);
                g.fillRect(88 + wipeX, 0, 88, 220);
            } else {
                wipeActive = false;
            }
        }
    }

    private void drawFade(Graphics graphics1, int i) {
        graphics1.setColor(0);
        graphics1.fillRect(0, 0, screenWidth, screenHeight);
        int i1;
        Random random = new Random();
        graphics1.setColor(255, 255, 255);
        // Dots per frame are 8 × (200 + shakeX): 1600 at first, 1360 after one step, 160 at -180,
        // and none at -210. This is what thins the star field out.
        for (i1 = 200 + shakeX; i1 > 0; i1--) {
            // Each coordinate takes a random int made non-negative by >>> 1, modulo the screen
            // size grown by the negative shake value. With steps of -30 and -35 the divisors run
            // 176, 146, … -34 and 204, 169, … -41 and never reach zero. Other step sizes could
            // divide by zero. A negative divisor still leaves a non-negative remainder in Java.
            graphics1.fillRect((random.nextInt() >>> 1) % (screenWidth + shakeX) - shakeX / 2, (random.nextInt() >>> 1) % (screenHeight + shakeY) - shakeY / 2, 2, 2);
            graphics1.fillRect((random.nextInt() >>> 1) % (screenWidth + shakeX) - shakeX / 2, (random.nextInt() >>> 1) % (screenHeight + shakeY) - shakeY / 2, 1, 2);
            graphics1.fillRect((random.nextInt() >>> 1) % (screenWidth + shakeX) - shakeX / 2, (random.nextInt() >>> 1) % (screenHeight + shakeY) - shakeY / 2, 1, 1);
            graphics1.fillRect((random.nextInt() >>> 1) % (screenWidth + shakeX) - shakeX / 2, (random.nextInt() >>> 1) % (screenHeight + shakeY) - shakeY / 2, 2, 1);
            graphics1.fillRect((random.nextInt() >>> 1) % (screenWidth + shakeX) - shakeX / 2, (random.nextInt() >>> 1) % (screenHeight + shakeY) - shakeY / 2, 1, 1);
            graphics1.fillRect((random.nextInt() >>> 1) % (screenWidth + shakeX) - shakeX / 2, (random.nextInt() >>> 1) % (screenHeight + shakeY) - shakeY / 2, 1, 1);
            graphics1.fillRect((random.nextInt() >>> 1) % (screenWidth + shakeX) - shakeX / 2, (random.nextInt() >>> 1) % (screenHeight + shakeY) - shakeY / 2, 1, 1);
            graphics1.fillRect((random.nextInt() >>> 1) % (screenWidth + shakeX) - shakeX / 2, (random.nextInt() >>> 1) % (screenHeight + shakeY) - shakeY / 2, 1, 1);
        }
        // The first 5 frames hold the full field. Frames 6..12 each shrink the shake values,
        // taking shakeY from 0 to -245. Frame 13 switches state, so every fade lasts 13 frames.
        shakeTicks++;
        if (shakeTicks > 5) {
            if (shakeY > -220) {
                shakeX -= 30;
                shakeY -= 35;
            } else {
                // Entering the target state also arms the opening wipe. States 8 and 9 never call
                // drawWipe, so after a fade into loading the wipe stays pending and plays once
                // loading hands over to state 15. drawBanner waits for that wipe before it reveals
                // text.
                state = i;
                shakeTicks = 0;
                shakeX = 0;
                shakeY = 0;
                wipeX = wipeY = 0;
                wipeActive = true;
            }
        }
    }

    private void drawSplash() {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        this.splashTicks++;
        // The splash shows for 9 frames, then the menu music starts and both splash images are
        // released.
        if (this.splashTicks < 10) {
            graphics.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, 0);
        } else {
            this.state = 1;
            director.playSong(3);
            unloadSplash();
        }
    }

    private void updateIntro() {
        // The main menu forces stage 0 every frame, so a new game starts at stage 0. Continue
        // overrides stage and goes straight to state 11, which never comes back here.
        stage = 0;
        if (!introDone) {
            introTicks++;
        }
        // introTicks starts counting at 1. Ticks 1..5 lower the logo by 50 (heroBaseY -29 becomes
        // 21) and ticks 6..13 advance bobIndex to 8, the last bobOffsets entry. Ticks 14..40 sweep
        // flashX from -5 to 157. Ticks 41..85 lift the logo off screen and slide the menu items 90
        // px left. planeX gains 3 on each of ticks 1..40, ending at 30.
        if (introTicks < 6) {
            heroBaseY += 10;
            planeX += 3;
        } else {
            if (introTicks < 14) {
                bobIndex++;
                planeX += 3;
            } else if (introTicks < 41) {
                flashX += 6;
                planeX += 3;
            } else if (introTicks < 86) {
                // After these 45 ticks menuXs[3] is 121 - 90 = 31, already inside the 30..35
                // window, so the default selection (3) does not drift.
                heroBaseY -= 10;
                planeSpeed -= 2;
                for (int i = 0; i < 5; i++) {
                    menuXs[i] -= 2;
                }
            } else {
                if (introTicks == 86) {
                    introDone = true;
                }
            }
        }
        if (introDone) {
            switch (charIndex) {
                // Whichever item is selected, all five shift together by planeStep (5) until that
                // item's x is inside 30..35. A window 6 px wide with a step of 5 always stops
                // inside it. The tile background moves with them through planeSpeed.
                case 0:
                    if (menuXs[0] > 35) {
                        planeSpeed -= planeStep;
                        for (int i = 0; i < 5; i++) {
                            menuXs[i] -= planeStep;
                        }
                    } else {
                        if (menuXs[0] < 30) {
                            planeSpeed += planeStep;
                            for (int i = 0; i < 5; i++) {
                                menuXs[i] += planeStep;
                            }
                        }
                    }
                    break;
                case 1:
                    if (menuXs[1] > 35) {
                        planeSpeed -= planeStep;
                        for (int i = 0; i < 5; i++) {
                            menuXs[i] -= planeStep;
                        }
                    } else {
                        if (menuXs[1] < 30) {
                            planeSpeed += planeStep;
                            for (int i = 0; i < 5; i++) {
                                menuXs[i] += planeStep;
                            }
                        }
                    }
                    break;
                case 2:
                    if (menuXs[2] > 35) {
                        planeSpeed -= planeStep;
                        for (int i = 0; i < 5; i++) {
                            menuXs[i] -= planeStep;
                        }
                    } else {
                        if (menuXs[2] < 30) {
                            planeSpeed += planeStep;
                            for (int i = 0; i < 5; i++) {
                                menuXs[i] += planeStep;
                            }
                        }
                    }
                    break;
                case 3:
                    if (menuXs[3] > 35) {
                        planeSpeed -= planeStep;
                        for (int i = 0; i < 5; i++) {
                            menuXs[i] -= planeStep;
                        }
                    } else {
                        if (menuXs[3] < 30) {
                            planeSpeed += planeStep;
                            for (int i = 0; i < 5; i++) {
                                menuXs[i] += planeStep;
                            }
                        }
                    }
                    break;
                case 4:
                    if (menuXs[4] > 35) {
                        planeSpeed -= planeStep;
                        for (int i = 0; i < 5; i++) {
                            menuXs[i] -= planeStep;
                        }
                    } else {
                        if (menuXs[4] < 30) {
                            planeSpeed += planeStep;
                            for (int i = 0; i < 5; i++) {
                                menuXs[i] += planeStep;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        drawScrollingTiles(planeSpeed);
        drawMenuCharacters();
        drawCharacterTrail();
        drawPlane();
        drawFlame();
    }

    private void drawScrollingTiles(int speed) {
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 9; col++) {
                graphics.drawImage(menuIcons[bgTiles[row][col]], col * 44 + speed, row * 55, 0);
            }
        }
    }

    private void drawPlane() {
        if (!introDone) {
            graphics.setClip(heroBaseX, heroBaseY + bobOffsets[bobIndex], titleLeft.getWidth(), titleLeft.getHeight());
            graphics.drawImage(titleLeft, heroBaseX, heroBaseY + bobOffsets[bobIndex], 0);
            // titleRight is drawn through a 5 px slit that moves with flashX. The star shows while
            // flashX is between the image width and 15 px past it.
            graphics.setClip(heroBaseX + flashX + 2, heroBaseY + 3, 5, titleRight.getHeight());
            graphics.drawImage(titleRight, heroBaseX + 2, heroBaseY + 3, 0);
            if (flashX > titleRight.getWidth()) {
                if (flashX < titleRight.getWidth() + 15) {
                    graphics.setClip(heroBaseX + titleRight.getWidth(), heroBaseY + bobOffsets[bobIndex], titleLeft.getWidth(), titleLeft.getHeight());
                    graphics.drawImage(starImage, heroBaseX + titleRight.getWidth(), heroBaseY + bobOffsets[bobIndex], 0);
                    return;
                }
            }
        }
    }

    private void drawFlame() {
        if (!introDone) {
            graphics.setClip(planeX, 107, 99, 58);
            graphics.drawImage(menuPics[3], planeX, 107, 0);
            flameFrame++;
            if (flameFrame > 1) {
                flameFrame = 0;
            }
            // The fire sheet holds two frames offset 9 px across and 13 px down. flameFrame
            // alternates 0 and 1 each frame.
            graphics.setClip(planeX - 3 - 9 * flameFrame, 118, 22, 13);
            graphics.drawImage(fireImage, planeX - 3 - 9 * flameFrame, 118 - 13 * flameFrame, 0);
        }
    }

    private void drawMenuCharacters() {
        graphics.setClip(menuXs[0], menuYs[0], menuPics[0].getWidth(), menuPics[0].getHeight() / 2);
        // Each menu picture holds two halves stacked vertically. The clip shows one half: the top
        // half for the selected item and the bottom half for the others.
        graphics.drawImage(menuPics[0], menuXs[0], menuYs[0] - ((charIndex == 0) ? 0 : menuPics[0].getHeight() / 2), 0);
        graphics.setClip(menuXs[0] + 20, menuYs[0] + 40, menuSprite.getWidth() / 2, menuSprite.getHeight());
        graphics.drawImage(menuSprite, menuXs[0] + 20, menuYs[0] + 40, 0);
        graphics.setClip(menuXs[0] + 14 + 20, menuYs[0] + 6 + 40, 36, 12);
        // The -96 offset shows the unselected variant of the label. drawCharacterTrail redraws the
        // selected item without it.
        graphics.drawImage(fontImage, menuXs[0] + 14 + 20 - 96, menuYs[0] + 6 + 40, 0);
        graphics.setClip(menuXs[1], menuYs[1], menuPics[1].getWidth(), menuPics[1].getHeight() / 2);
        graphics.drawImage(menuPics[1], menuXs[1], menuYs[1] - ((charIndex == 1) ? 0 : menuPics[1].getHeight() / 2), 0);
        graphics.setClip(menuXs[1], menuYs[1] + 60, menuSprite.getWidth() / 2, menuSprite.getHeight());
        graphics.drawImage(menuSprite, menuXs[1], menuYs[1] + 60, 0);
        graphics.setClip(menuXs[1] + 8, menuYs[1] + 6 + 60, 24, 12);
        graphics.drawImage(fontImage, menuXs[1] + 8 - 96, menuYs[1] - 12 + 6 + 60, 0);
        graphics.setClip(menuXs[1] + 24 + 8, menuYs[1] + 6 + 60, 24, 12);
        graphics.drawImage(fontImage, menuXs[1] + 24 - 12 + 8 - 96, menuYs[1] + 6 + 60, 0);
        graphics.setClip(menuXs[2], menuYs[2], menuPics[2].getWidth(), menuPics[2].getHeight() / 2);
        graphics.drawImage(menuPics[2], menuXs[2], menuYs[2] - ((charIndex == 2) ? 0 : menuPics[2].getHeight() / 2), 0);
        graphics.setClip(menuXs[2] + 20, menuYs[2] + 60, menuSprite.getWidth() / 2, menuSprite.getHeight());
        graphics.drawImage(menuSprite, menuXs[2] + 20, menuYs[2] + 60, 0);
        graphics.setClip(menuXs[2] + 20 + 20, menuYs[2] + 6 + 60, 24, 12);
        graphics.drawImage(fontImage, menuXs[2] - 36 + 20 + 20 - 96, menuYs[2] + 6 + 60, 0);
        if (introDone) {
            graphics.setClip(menuXs[3], menuYs[3], menuPics[3].getWidth(), menuPics[3].getHeight() / 2);
            graphics.drawImage(menuPics[3], menuXs[3], menuYs[3] - ((charIndex == 3) ? 0 : menuPics[3].getHeight() / 2), 0);
        }
        graphics.setClip(menuXs[3] + 20, menuYs[3] + 60, menuSprite.getWidth() / 2, menuSprite.getHeight());
        graphics.drawImage(menuSprite, menuXs[3] + 20, menuYs[3] + 60, 0);
        graphics.setClip(menuXs[3] + 20 + 20, menuYs[3] + 6 + 60, 24, 12);
        graphics.drawImage(fontImage, menuXs[3] - 60 + 20 + 20 - 96, menuYs[3] + 6 + 60, 0);
        graphics.setClip(menuXs[4], menuYs[4], menuPics[4].getWidth(), menuPics[4].getHeight() / 2);
        graphics.drawImage(menuPics[4], menuXs[4], menuYs[4] - ((charIndex == 4) ? 0 : menuPics[4].getHeight() / 2), 0);
        graphics.setClip(menuXs[4] + 20, menuYs[4] + 40, menuSprite.getWidth() / 2, menuSprite.getHeight());
        graphics.drawImage(menuSprite, menuXs[4] + 20, menuYs[4] + 40, 0);
        graphics.setClip(menuXs[4] + 20 + 20, menuYs[4] + 6 + 40, 24, 12);
        graphics.drawImage(fontImage, menuXs[4] - 24 + 20 + 20 - 96, menuYs[4] - 12 + 6 + 40, 0);
    }

    private void drawCharacterTrail() {
        switch (charIndex) {
            case 0:
                graphics.setClip(menuXs[0] + 20, menuYs[0] + 40, menuSprite.getWidth() / 2, menuSprite.getHeight());
                graphics.drawImage(menuSprite, menuXs[0] - 65 + 20, menuYs[0] + 40, 0);
                graphics.setClip(menuXs[0] + 14 + 20, menuYs[0] + 6 + 40, 36, 12);
                graphics.drawImage(fontImage, menuXs[0] + 14 + 20, menuYs[0] + 6 + 40, 0);
                return;
            case 1:
                graphics.setClip(menuXs[1], menuYs[1] + 60, menuSprite.getWidth() / 2, menuSprite.getHeight());
                graphics.drawImage(menuSprite, menuXs[1] - 65, menuYs[1] + 60, 0);
                graphics.setClip(menuXs[1] + 8, menuYs[1] + 6 + 60, 24, 12);
                graphics.drawImage(fontImage, menuXs[1] + 8, menuYs[1] - 12 + 6 + 60, 0);
                graphics.setClip(menuXs[1] + 24 + 8, menuYs[1] + 6 + 60, 24, 12);
                graphics.drawImage(fontImage, menuXs[1] + 24 - 12 + 8, menuYs[1] + 6 + 60, 0);
                return;
            case 2:
                graphics.setClip(menuXs[2] + 20, menuYs[2] + 60, menuSprite.getWidth() / 2, menuSprite.getHeight());
                graphics.drawImage(menuSprite, menuXs[2] - 65 + 20, menuYs[2] + 60, 0);
                graphics.setClip(menuXs[2] + 20 + 20, menuYs[2] + 6 + 60, 24, 12);
                graphics.drawImage(fontImage, menuXs[2] - 36 + 20 + 20, menuYs[2] + 6 + 60, 0);
                return;
            case 3:
                graphics.setClip(menuXs[3] + 20, menuYs[3] + 60, menuSprite.getWidth() / 2, menuSprite.getHeight());
                graphics.drawImage(menuSprite, menuXs[3] - (introDone ? 65 : 0) + 20, menuYs[3] + 60, 0);
                graphics.setClip(menuXs[3] + 20 + 20, menuYs[3] + 6 + 60, 24, 12);
                // Before the intro ends, item 3 gets the plain sprite and label offsets. It looks
                // unselected until introDone even though charIndex starts at 3.
                graphics.drawImage(fontImage, menuXs[3] - (introDone ? 0 : 96) - 60 + 20 + 20, menuYs[3] + 6 + 60, 0);
                return;
            case 4:
                graphics.setClip(menuXs[4] + 20, menuYs[4] + 40, menuSprite.getWidth() / 2, menuSprite.getHeight());
                graphics.drawImage(menuSprite, menuXs[4] - 65 + 20, menuYs[4] + 40, 0);
                graphics.setClip(menuXs[4] + 20 + 20, menuYs[4] + 6 + 40, 24, 12);
                graphics.drawImage(fontImage, menuXs[4] - 24 + 20 + 20, menuYs[4] - 12 + 6 + 40, 0);
                return;
            default:
                return;
        }
    }

    private void drawExit() {
        graphics.setClip(0, 0, 176, 204);
        // Anchor 20 is TOP | LEFT.
        graphics.drawImage(exitImage, 0, 0, 20);
        // Starting from 1, the exit picture is shown for 30 frames (about 1.2 s at 40 ms per
        // frame) before quitting.
        exitTimer = exitTimer > 31 ? 0 : exitTimer + 1;
        if (exitTimer > 30) {
            start.instance.quit();
        }
    }

    /**
     * Order matters: input state and hit tests run first, then drawing from back to front. The
     * spark flags set in updateAttack are drawn and cleared later in the same frame. drawHud also
     * runs proximity checks, and checkWin comes last so a clear changes state after a full frame.
     */
    private void updateGame() {
        updateMovement();
        updateAttack();
        updateHeroPose();
        if (stage == 0) {
            drawStage1Bg();
            drawMap(mapCol, mapRow, scrollX, scrollY, mapImage1);
        } else if (stage == 1) {
            drawStage2Bg();
            drawMap(mapCol, mapRow, scrollX, scrollY, mapImage2);
        } else if (stage == 2) {
            drawStage3Bg();
            drawMap(mapCol, mapRow, scrollX, scrollY, mapImage3);
        }
        updateEnemies();
        if (hitEnemyFlag) {
            drawEnemyHitFx();
        }
        if (hitPlayerFlag) {
            drawEnemyHitFx2();
        }
        drawObstacles();
        drawEnemies();
        drawHeroSprite();
        if (skillFlagA) {
            drawSkillA();
        }
        if (skillFlagB) {
            drawSkillB();
        }
        drawHeroHit();
        drawEffects();
        drawHud();
        checkWin();
    }

    private void drawHeroHit() {
        if (hpBar <= 0) {
            graphics.setClip(heroX + (facingLeft ? 0 : 5), heroY + 20, 26, 26);
            graphics.drawImage(playerHitImage, heroX + (facingLeft ? 0 : 5) - 26 * explodeFrame, heroY + 20, 0);
            explodeFrame++;
            // The explosion sheet has 3 frames 26 px wide. After the third the session is shown in
            // mode 1 and the game moves to the fail state.
            if (explodeFrame > 2) {
                session.page = 1;
                session.show();
                // Frame -1 matches no case in drawHeroSprite, so the hero disappears behind the
                // fail message.
                heroFrame = -1;
                explodeFrame = 0;
                state = 16;
            }
        }
    }

    private void checkWin() {
        // The stage is cleared only when all four obstacles are destroyed and all four enemies are
        // dead.
        if (obstacles[0].dead && enemies[0].swingDone && obstacles[1].dead && enemies[1].swingDone && obstacles[2].dead && enemies[2].swingDone && obstacles[3].dead && enemies[3].swingDone) {
            stageClear = true;
        }
        if (stageClear) {
            SoundPlayer.stop();
            state = 11;
            // stage advances before the fade into loading, so loadGame and resetLevel build the
            // next stage. After the third stage it goes to the menu loader (state 12) instead.
            stage++;
            if (session.state == 0) {
                session.show();
            }
            if (stage > 2) {
                state = 12;
            }
            stageClear = false;
        }
    }

    private void drawEffects() {
        // energyActive adds 2 hp per frame for 20 frames (40 hp, capped at 60) and holds the hero
        // in action 4. bloodActive does the same for energyBar. The two effects share effectTicks
        // and animFrame.
        if (energyActive) {
            moveLeft = false;
            moveRight = false;
            heroAction = 4;
            effectTicks++;
            hpBar += 2;
            if (effectTicks == 20) {
                heroAction = 0;
                effectTicks = 0;
                energyActive = false;
            }
            animFrame++;
            if (animFrame > 2) {
                animFrame = 0;
            }
            graphics.setClip(heroX + 3, heroY + 25, 34, 35);
            graphics.drawImage(addBloodImage, heroX + 3 - 34 * animFrame, heroY + 25, 0);
        }
        if (bloodActive) {
            moveLeft = false;
            moveRight = false;
            heroAction = 4;
            effectTicks++;
            energyBar += 2;
            if (effectTicks == 20) {
                heroAction = 0;
                effectTicks = 0;
                bloodActive = false;
            }
            animFrame++;
            if (animFrame > 2) {
                animFrame = 0;
            }
            graphics.setClip(heroX + 3, heroY + 25, 30, 40);
            graphics.drawImage(addEnergyImage, heroX + 3 - 30 * animFrame, heroY + 25, 0);
        }
    }

    private void drawEnemies() {
        for (int i = 0; i < 4; i++) {
            enemies[i].drawThrown(graphics);
        }
    }

    private void drawObstacles() {
        for (int i = 0; i < 4; i++) {
            obstacles[i].update();
            if (!obstacles[i].dead) {
                obstacles[i].drawSprite(graphics);
            }
        }
        if (hitObstacleFlag) {
            for (int i = 0; i < 4; i++) {
                if (!obstacles[i].dead) {
                    graphics.setClip(obstacles[i].x + 17, obstacles[i].y + 20, 20, 16);
                    graphics.drawImage(hitImage, obstacles[i].x + 17 - 10, obstacles[i].y + 20, 0);
                    hitObstacleFlag = false;
                }
            }
        }
    }

    private void drawHud() {
        drawBars();
        checkCollisions();
    }

    private void drawBars() {
        if (hpBar < 0) {
            hpBar = 0;
        }
        if (hpBar > 60) {
            hpBar = 60;
        }
        if (energyBar < 0) {
            energyBar = 0;
        }
        if (energyBar > 60) {
            energyBar = 60;
        }
        // The bar image holds the frame in rows 0..10, the hp strip in rows 11..14 and the energy
        // strip in rows 15..18. Each strip is clipped to the current value in pixels, 0..60.
        graphics.setClip(20, barY + 10, 60, 11);
        graphics.drawImage(bloodBar, 20, barY + 10, 0);
        graphics.setClip(20, barY + 11, hpBar, 4);
        graphics.drawImage(bloodBar, 20, barY + 11 - 11, 0);
        graphics.setClip(20, barY + 16, energyBar, 4);
        graphics.drawImage(bloodBar, 20, barY + 16 - 15, 0);
        graphics.setClip(2, barY + 6, 18, 19);
        graphics.drawImage(headIcon, 2, barY + 6, 0);
        graphics.setClip(0, 0, 176, 204);
        graphics.setColor(255, 0, 0);
        // Anchor 40 is BOTTOM | RIGHT, so the text ends at the screen's bottom-right corner.
        graphics.drawString("购买", 176, 204, 40);
    }

    private void checkCollisions() {
        for (int i = 0; i < 4; i++) {
            // Hero map column = mapCol + (heroX - scrollX) / 24; heroX 60, scrollX -12 and mapCol
            // 10 give 13. Enemies count as near within three columns of their range and obstacles
            // within five, both bounds exclusive.
            if (mapCol + (heroX - scrollX) / 24 < enemies[i].maxX + 3 && mapCol + (heroX - scrollX) / 24 > enemies[i].minX - 3) {
                enemies[i].fading = true;
            } else {
                enemies[i].fading = false;
            }
            if (mapCol + (heroX - scrollX) / 24 < obstacles[i].rangeMax + 5 && mapCol + (heroX - scrollX) / 24 > obstacles[i].rangeMin - 5) {
                obstacles[i].retracting = true;
            } else {
                obstacles[i].retracting = false;
            }
            // Once obstacle i is destroyed, enemy i's barrier drops by 4 each frame. Index i pairs
            // each enemy with its obstacle.
            if (obstacles[i].dead && enemies[i].cloudY > 0) {
                enemies[i].cloudY -= 4;
            }
            enemies[i].drawCloud(graphics);
            obstacles[i].drawBar(graphics);
        }
    }

    private void updateEnemies() {
        for (int i = 0; i < 4; i++) {
            enemies[i].updateAi();
            enemies[i].draw(graphics);
        }
    }

    private void drawEnemyHitFx() {
        for (int i = 0; i < 4; i++) {
            graphics.setClip(enemies[i].posX + (enemies[i].facingRight ? 0 : 35), enemies[i].posY - 10, 10, 10);
            graphics.drawImage(hitImage, enemies[i].posX + (enemies[i].facingRight ? 0 : 35), enemies[i].posY - 10, 0);
            hitEnemyFlag = false;
        }
    }

    private void drawEnemyHitFx2() {
        for (int i = 0; i < 4; i++) {
            graphics.setClip(enemies[i].posX + (enemies[i].facingRight ? 0 : 20), enemies[i].posY + 10, 20, 16);
            graphics.drawImage(hitImage, enemies[i].posX + (enemies[i].facingRight ? 0 : 20) - 10, enemies[i].posY + 10, 0);
            hitPlayerFlag = false;
        }
    }

    private void drawSkillA() {
        graphics.setClip(heroX + (facingLeft ? -10 : 25), heroY + 5 + ((heroAction == 3) ? bobTable[bobIdx] : 0) + jumpOffsets[frameIdxA] + jumpOffsets[frameIdxB], 26, 26);
        graphics.drawImage(playerHitImage, heroX + (facingLeft ? -10 : 25), heroY + 5 + ((heroAction == 3) ? bobTable[bobIdx] : 0) + jumpOffsets[frameIdxA] + jumpOffsets[frameIdxB], 0);
        skillFlagA = false;
    }

    private void drawSkillB() {
        graphics.setClip(heroX + (facingLeft ? 0 : 5), heroY + 20 + ((heroAction == 3) ? bobTable[bobIdx] : 0) + jumpOffsets[frameIdxA] + jumpOffsets[frameIdxB], 26, 26);
        graphics.drawImage(playerHitImage, heroX + (facingLeft ? 0 : 5) - 26, heroY + 20 + ((heroAction == 3) ? bobTable[bobIdx] : 0) + jumpOffsets[frameIdxA] + jumpOffsets[frameIdxB], 0);
        skillFlagB = false;
    }

    private void drawStage1Bg() {
        graphics.setColor(3291204);
        graphics.fillRect(0, 0, 176, tileSize * 2);
        graphics.setColor(9077911);
        graphics.fillRect(0, tileSize * 3, 176, tileSize * 3);
        graphics.setColor(3291204);
        graphics.fillRect(0, tileSize * 6, 176, tileSize * 3);
        if (moveLeft) {
            bgScrollA += 2;
        } else {
            bgScrollA++;
        }
        // bgScrollA advances 1 px per frame (2 while moving left) and wraps at 48.
        if (bgScrollA > 48) {
            bgScrollA = 0;
        }
        for (int i = 0; i < 10; i++) {
            graphics.setClip(-48 + i * tileSize + bgScrollA, tileSize * 1, tileSize, tileSize);
            graphics.drawImage(backImage1, -48 + i * tileSize + bgScrollA, tileSize * 1, 0);
            graphics.setClip(-48 + i * tileSize + bgScrollA, tileSize * 2, tileSize, tileSize);
            graphics.drawImage(backImage1, -48 - tileSize + (i * tileSize) + bgScrollA, tileSize * 2, 0);
        }
        for (int i = 0; i < 5; i++) {
            graphics.setClip(-48 + (i * tileSize * 2) + bgScrollB, tileSize * 5, tileSize * 2, tileSize * 2);
            graphics.drawImage(backImage1, -48 + (tileSize * 2 * i) + bgScrollB, tileSize * 5 - tileSize, 0);
        }

        Random random = new Random();
        bgFrame++;
        if (bgFrame > 1) {
            bgFrame = 0;
        }
        // >>> 1 makes the random int non-negative before %. The bolt lands at x 0..144 in 24 px
        // steps.
        randomTile = (random.nextInt() >>> 1) % 7;
        // occasional lightning flash
        if ((random.nextInt() >>> 1) % 11 == 0) {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(7304577);
            graphics.fillRect(0, 0, 176, tileSize * 2);
            graphics.setColor(13091284);
            graphics.fillRect(0, tileSize * 3, 176, tileSize * 3);
            graphics.setColor(7304577);
            graphics.fillRect(0, tileSize * 6, 176, tileSize * 3);
            for (int i = 0; i < 10; i++) {
                graphics.setClip(-48 + i * tileSize + bgScrollA, tileSize * 1, tileSize, tileSize);
                graphics.drawImage(backImage1, -48 + i * tileSize + bgScrollA - 48, tileSize * 1, 0);
                graphics.setClip(-48 + i * tileSize + bgScrollA, tileSize * 2, tileSize, tileSize);
                graphics.drawImage(backImage1, -48 - tileSize + (i * tileSize) + bgScrollA - 48, tileSize * 2, 0);
            }
            // bgFrame alternates the two 40 px halves of the bolt image.
            if (bgFrame == 0) {
                graphics.setClip(0 + randomTile * 24, 50, 40, 101);
                graphics.drawImage(dianImage, 0 + randomTile * 24, 50, 0);
            } else if (bgFrame == 1) {
                graphics.setClip(0 + randomTile * 24, 10, 80, 101);
                graphics.drawImage(dianImage, 0 + randomTile * 24 - 40, 10, 0);
            }
            for (int i = 0; i < 5; i++) {
                graphics.setClip(-48 + (i * tileSize * 2) + bgScrollB, tileSize * 5, tileSize * 2, tileSize * 2);
                graphics.drawImage(backImage1, -48 + (tileSize * 2 * i) + bgScrollB - 48, tileSize * 5 - tileSize, 0);
            }
        }
    }

    private void drawStage2Bg() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        for (int k = 0; k < 5; k++) {
            for (int l = 0; l < 8; l++) {
                graphics.setClip(tileSize * l, tileSize * k, tileSize * 1, tileSize * 1);
                graphics.drawImage(backImage2, -6 * tileSize + (l * tileSize), -1 * tileSize + (k * tileSize), 0);
            }
        }
        graphics.setClip(tileSize * 2, tileSize * 2, tileSize * 1, tileSize * 1);
        graphics.drawImage(backImage2, -7 * tileSize + (2 * tileSize), -1 * tileSize + (2 * tileSize), 0);
        for (int j1 = 0; j1 < 8; j1++) {
            graphics.setClip(tileSize * j1, tileSize * 5, tileSize * 1, tileSize * 1);
            graphics.drawImage(backImage2, -6 * tileSize + (j1 * tileSize), tileSize * 5, 0);
        }
        for (int k1 = 0; k1 < 3; k1++) {
            graphics.setClip(-144 + (k1 * tileSize * 6) + bgScrollB, tileSize * 6, tileSize * 6, tileSize * 2);
            graphics.drawImage(backImage2, -144 + (k1 * tileSize * 6) + bgScrollB, tileSize * 6, 0);
        }
    }

    private void drawStage3Bg() {
        graphics.setColor(10200782);
        graphics.fillRect(0, 0, 176, 220);
        for (int k = 0; k < 8; k++) {
            graphics.setClip(tileSize * k, tileSize * 3, tileSize * 1, tileSize * 3);
            graphics.drawImage(backImage3, -8 * tileSize + (k * tileSize), (3 * tileSize), 0);
        }
        for (int k1 = 0; k1 < 3; k1++) {
            graphics.setClip(-192 + (k1 * tileSize * 8) + bgScrollB, tileSize * 6, tileSize * 8, tileSize * 3);
            graphics.drawImage(backImage3, -192 + (k1 * tileSize * 8) + bgScrollB, tileSize * 6, 0);
        }
    }

    private void updateMovement() {
        if (moveRight) {
            scrollLeft(moveSpeed / 5);
        }
        if (moveLeft) {
            scrollRight(moveSpeed / 5);
        }
        // Arguments are (left, right). Vertical steps are 6 px against a map scroll of 12 px.
        moveHero(moveSpeed / 10, moveLeft, moveRight);
        moveHeroBack(moveSpeed / 10, moveLeft, moveRight);
        checkTileMove();
    }

    private void moveHero(int i, boolean x, boolean y) {
        if (stage == 0) {
            // On stage-specific tile ids under the upper probe, moving in the matching direction
            // raises the hero 6 px. moveHeroBack lowers it for the paired ids, and the ids must
            // match that stage's map data.
            if (y) {
                if (isTileAbove(25) || isTileAbove(9)) {
                    heroY -= i;
                }
            }
            if (x) {
                if (isTileAbove(26) || isTileAbove(19)) {
                    heroY -= i;
                }
            }
        } else {
            if (stage == 1) {
                if (y) {
                    if (isTileAbove(18) || isTileAbove(17)) {
                        heroY -= i;
                    }
                }
                if (x) {
                    if (isTileAbove(15) || isTileAbove(19)) {
                        heroY -= i;
                    }
                }
            } else if (stage == 2) {
                if (y) {
                    if (isTileAbove(5) || isTileAbove(2)) {
                        heroY -= i;
                    }
                }
                if (x) {
                    if (isTileAbove(3) || isTileAbove(8)) {
                        heroY -= i;
                    }
                }
            }
        }
    }

    private void moveHeroBack(int i, boolean x, boolean y) {
        if (stage == 0) {
            if (x) {
                if (isTileBelow(25) || isTileBelow(9)) {
                    heroY += i;
                }
            }
            if (y) {
                if (isTileBelow(26) || isTileBelow(19)) {
                    heroY += i;
                }
            }
        } else {
            if (stage == 1) {
                if (x) {
                    if (isTileBelow(18) || isTileBelow(17)) {
                        heroY += i;
                    }
                }
                if (y) {
                    if (isTileBelow(15) || isTileBelow(19)) {
                        heroY += i;
                    }
                }
            } else if (stage == 2) {
                if (x) {
                    if (isTileBelow(5) || isTileBelow(2)) {
                        heroY += i;
                    }
                }
                if (y) {
                    if (isTileBelow(3) || isTileBelow(8)) {
                        heroY += i;
                    }
                }
            }
        }
    }

    private void checkTileMove() {
        if (stage == 0) {
            // Only while idle: standing on these tiles scrolls the map and lowers the hero on its
            // own.
            if (heroAction == 0) {
                if (isTileBelow(25) || isTileBelow(9)) {
                    scrollRight(moveSpeed / 5);
                }
                if (isTileBelow(26) || isTileBelow(19)) {
                    scrollLeft(moveSpeed / 5);
                }
                moveHeroBack(moveSpeed / 10, true, true);
            }
        } else if (stage == 1) {
            if (heroAction == 0) {
                if (isTileBelow(18) || isTileBelow(17)) {
                    scrollRight(moveSpeed / 5);
                }
                if (isTileBelow(15) || isTileBelow(19)) {
                    scrollLeft(moveSpeed / 5);
                }
                moveHeroBack(moveSpeed / 10, true, true);
            }
        } else if (stage == 2) {
            if (heroAction == 0) {
                if (isTileBelow(5) || isTileBelow(2)) {
                    scrollRight(moveSpeed / 5);
                }
                if (isTileBelow(3) || isTileBelow(8)) {
                    scrollLeft(moveSpeed / 5);
                }
                moveHeroBack(moveSpeed / 10, true, true);
            }
        }
    }

    private void updateAttack() {
        // Combo windows last 6 frames after key 49; on expiry both halves of a combo are cleared.
        if (keyUpFlag) {
            keyUpTicks++;
            if (keyUpTicks > 5) {
                keyUpFlag = false;
                keyUpFlag2 = false;
                keyUpTicks = 0;
            }
        }
        if (keyDownFlag) {
            keyDownTicks++;
            if (keyDownTicks > 5) {
                keyDownFlag = false;
                keyDownFlag2 = false;
                keyDownTicks = 0;
            }
        }
        // heroAction values: 0 idle, 1 walking, 2 attack, 3 the 7-frame move on key 50, 4 held
        // pose, 5 and 6 combo moves, 7 falling.
        switch (heroAction) {
            case 0:
                heroFrame = 0;
                if (keyUpFlag && keyUpFlag2) {
                    heroAction = 5;
                }
                if (keyDownFlag && keyDownFlag2) {
                    heroAction = 6;
                }
                if (isTileBelow(0)) {
                    heroAction = 7;
                    return;
                }
                break;
            case 1:
                heroFrame = attackFrames[attackIdxA];
                attackIdxA++;
                if (attackIdxA > 2) {
                    attackIdxA = 0;
                }
                if (isTileBelow(0)) {
                    heroAction = 7;
                    return;
                }
                break;
            case 2:
                moveRight = false;
                moveLeft = false;
                heroFrame = attackSeqA[attackIdxB];
                attackIdxB++;
                if (attackIdxB > 3) {
                    attackIdxB = 0;
                    heroAction = 0;
                    for (int i = 0; i < 4; i++) {
                        if (enemies[i].mode == 2 && rectOverlap(heroX + (facingLeft ? -30 : 30), heroY, 33, 53, enemies[i].posX + (enemies[i].facingRight ? 10 : 2), enemies[i].posY, 44, 53)) {
                            if (facingLeft) {
                                // The knock-back of 4 px only applies while the enemy's map column
                                // is above 24 (pushed left) or below 30 (pushed right). Column =
                                // mapCol + (x - scrollX) / 24.
                                if ((mapCol + (enemies[i].posX - scrollX) / 24) > 24) {
                                    enemies[i].posX -= 4;
                                }
                            } else if ((mapCol + (enemies[i].posX - scrollX) / 24) < 30) {
                                enemies[i].posX += 4;
                            }
                            enemies[i].cloudWidth -= 5;
                            if (enemies[i].animFrame < 8 && enemies[i].cloudWidth > 0) {
                                hitEnemyFlag = true;
                            }
                        }
                        // The first block can drop guard to 0 or below. This block then lands in
                        // the same swing: guard 3 becomes -2 and the enemy also loses 4 hp. An hp
                        // of exactly 0 leaves the enemy in state 4 with no spark; only a negative
                        // hp sets state 5.
                        if (enemies[i].mode != 1 && (enemies[i].mode != 2 || enemies[i].cloudWidth <= 0)
                                && rectOverlap(heroX + (facingLeft ? -30 : 30), heroY, 33, 53, enemies[i].posX + (enemies[i].facingRight ? 10 : 2), enemies[i].posY, 44, 53)) {
                            enemies[i].mode = 4;
                            enemies[i].width -= 4;
                            if (enemies[i].width > 0) {
                                hitPlayerFlag = true;
                            }
                            if (enemies[i].width < 0) {
                                enemies[i].mode = 5;
                            }
                        }
                    }
                    return;
                }
                break;
            case 3:
                heroFrame = attackSeqB[bobIdx];
                bobIdx++;
                if (bobIdx > 6) {
                    for (int i = 0; i < 4; i++) {
                        if (enemies[i].mode == 2 && rectOverlap(heroX + (facingLeft ? -30 : 30), heroY, 33, 53, enemies[i].posX + (enemies[i].facingRight ? 10 : 2), enemies[i].posY, 44, 53)) {
                            if (facingLeft) {
                                if ((mapCol + (enemies[i].posX - scrollX) / 24) > 24) {
                                    enemies[i].posX -= 4;
                                }
                            } else if ((mapCol + (enemies[i].posX - scrollX) / 24) < 30) {
                                enemies[i].posX += 4;
                            }
                            enemies[i].cloudWidth -= 5;
                            if (enemies[i].animFrame < 8 && enemies[i].cloudWidth > 0) {
                                hitEnemyFlag = true;
                            }
                        }
                        if (enemies[i].mode != 1 && (enemies[i].mode != 2 || enemies[i].cloudWidth <= 0)
                                && rectOverlap(heroX + (facingLeft ? -30 : 30), heroY, 33, 53, enemies[i].posX + (enemies[i].facingRight ? 10 : 2), enemies[i].posY, 44, 53)) {
                            enemies[i].mode = 4;
                            enemies[i].width -= 4;
                            if (enemies[i].width > 0) {
                                hitPlayerFlag = true;
                            }
                            if (enemies[i].width < 0) {
                                enemies[i].mode = 5;
                            }
                        }
                        // bobIdx is reset inside the loop, so it is already 0 when the loop ends.
                        // The action then falls back to walking or idle depending on whether a
                        // direction is still held.
                        bobIdx = 0;
                        if (!moveLeft && !moveRight) {
                            heroAction = 0;
                        } else {
                            heroAction = 1;
                        }
                    }
                    return;
                }
                break;
            case 4:
                heroFrame = 3;
                return;
            case 5:
                heroFrame = frameTable[frameIdxA];
                if (facingLeft) {
                    attackRight = false;
                    facingRight = true;
                    scrollRight(menuDeltas[frameIdxA]);
                    moveHero(menuDeltas[frameIdxA] / 2, facingRight, attackRight);
                    moveHeroBack(menuDeltas[frameIdxA] / 2, facingRight, attackRight);
                } else {
                    attackRight = true;
                    facingRight = false;
                    scrollLeft(menuDeltas[frameIdxA]);
                    moveHero(menuDeltas[frameIdxA] / 2, facingRight, attackRight);
                    moveHeroBack(menuDeltas[frameIdxA] / 2, facingRight, attackRight);
                }
                frameIdxA++;
                if (frameIdxA > 12) {
                    heroAction = 0;
                    frameIdxA = 0;
                    keyUpFlag = false;
                    keyUpFlag2 = false;
                    keyUpTicks = 0;
                    attackRight = false;
                    facingRight = false;
                }
                for (int i = 0; i < 4; i++) {
                    if (enemies[i].mode != 1 && enemies[i].mode == 2
                            && rectOverlap(heroX + (facingLeft ? -30 : 30), heroY + jumpOffsets[frameIdxA], 33, 53, enemies[i].posX + (enemies[i].facingRight ? 10 : 2), enemies[i].posY, 44, 53)) {
                        if (facingLeft) {
                            if ((mapCol + (enemies[i].posX - scrollX) / 24) > 24) {
                                enemies[i].posX -= 4;
                            }
                        } else if ((mapCol + (enemies[i].posX - scrollX) / 24) < 30) {
                            enemies[i].posX += 4;
                        }
                        // Each frame the slide touches a guarding enemy costs 1 energy and 2
                        // guard. Hitting an unguarded enemy costs 1 energy and 1 hp.
                        energyBar--;
                        enemies[i].cloudWidth -= 2;
                        if (enemies[i].animFrame < 8 && enemies[i].cloudWidth > 0) {
                            hitEnemyFlag = true;
                        }
                    }
                    if (enemies[i].mode != 1 && (enemies[i].mode != 2 || enemies[i].cloudWidth <= 0)
                            && rectOverlap(heroX + (facingLeft ? -30 : 30), heroY + jumpOffsets[frameIdxA], 33, 53, enemies[i].posX + (enemies[i].facingRight ? 10 : 2), enemies[i].posY, 44, 53)) {
                        enemies[i].mode = 4;
                        enemies[i].width--;
                        energyBar--;
                        if (enemies[i].width < 0) {
                            enemies[i].mode = 5;
                        }
                        if (enemies[i].width > 0) {
                            hitPlayerFlag = true;
                        }
                    }
                }
                return;
            case 6:
                heroFrame = frameTable[frameIdxB];
                if (facingLeft) {
                    attackRight = false;
                    facingRight = true;
                    scrollRight(menuDeltas[frameIdxB]);
                    moveHero(menuDeltas[frameIdxB] / 2, facingRight, attackRight);
                    moveHeroBack(menuDeltas[frameIdxB] / 2, facingRight, attackRight);
                } else {
                    attackRight = true;
                    facingRight = false;
                    scrollLeft(menuDeltas[frameIdxB]);
                    moveHero(menuDeltas[frameIdxB] / 2, facingRight, attackRight);
                    moveHeroBack(menuDeltas[frameIdxB] / 2, facingRight, attackRight);
                }
                frameIdxB++;
                if (frameIdxB > 12) {
                    heroAction = 0;
                    frameIdxB = 5;
                    keyDownTicks = 0;
                    keyDownFlag = false;
                    keyDownFlag2 = false;
                    attackRight = false;
                    facingRight = false;
                }
                for (int i = 0; i < 4; i++) {
                    if (enemies[i].mode != 1 && enemies[i].mode == 2
                            && rectOverlap(heroX + (facingLeft ? -30 : 30), heroY + jumpOffsets[frameIdxB], 33, 53, enemies[i].posX + (enemies[i].facingRight ? 10 : 2), enemies[i].posY, 44, 53)) {
                        if (facingLeft) {
                            if ((mapCol + (enemies[i].posX - scrollX) / 24) > 24) {
                                enemies[i].posX -= 4;
                            }
                        } else if ((mapCol + (enemies[i].posX - scrollX) / 24) < 30) {
                            enemies[i].posX += 4;
                        }
                        enemies[i].cloudWidth -= 2;
                        energyBar--;
                        if (enemies[i].animFrame < 8 && enemies[i].cloudWidth > 0) {
                            hitEnemyFlag = true;
                        }
                    }
                    if (enemies[i].mode != 1 && (enemies[i].mode != 2 || enemies[i].cloudWidth <= 0)
                            && rectOverlap(heroX + (facingLeft ? -30 : 30), heroY + jumpOffsets[frameIdxB], 33, 53, enemies[i].posX + (enemies[i].facingRight ? 10 : 2), enemies[i].posY, 44, 53)) {
                        enemies[i].mode = 4;
                        enemies[i].width--;
                        energyBar--;
                        if (enemies[i].width < 0) {
                            enemies[i].mode = 5;
                        }
                        if (enemies[i].width > 0) {
                            hitPlayerFlag = true;
                        }
                    }
                }
                return;
            case 7:
                moveRight = false;
                moveLeft = false;
                dropY += 15;
                heroFrame = 2;
                // dropY grows by 15 per frame. From heroY 134 the fall needs dropY above 70, so it
                // lasts 5 frames and ends at 75.
                if (heroY + dropY > screenHeight) {
                    dropY = 0;
                    heroAction = 0;
                    // The hero is pushed 10 px at a time against the facing direction until the
                    // probe finds a non-zero tile. The loop only ends once such a tile is found.
                    while (isTileBelow(0)) {
                        heroX += facingLeft ? 10 : -10;
                    }
                    // A fall costs 20 of the 60 hp, so three falls from full health empty the bar.
                    hpBar -= 20;
                }
                break;
            default:
                break;
        }
    }

    private void updateHeroPose() {
        if (heroAction == 2) {
            for (int i = 0; i < 4; i++) {
                // attackIdxB > 2 is only true on the tick that shows the third attack frame. On
                // the fourth tick updateAttack has already reset the action to 0. So obstacles are
                // hit one frame before enemies are.
                if (attackIdxB > 2 && rectOverlap(heroX + (facingLeft ? -30 : 30), heroY, 33, 53, obstacles[i].x, obstacles[i].y + obstacles[i].bobOffsets[obstacles[i].bobIndex], 41, 50)) {
                    obstacles[i].barWidth -= 2;
                    obstacles[i].state = 4;
                    hitObstacleFlag = true;
                }
            }
        }
        // Action 3 hurts obstacles only on the ticks where bobIdx has just become 5 or 6, the last
        // two frames of the 7-frame move.
        if (heroAction == 3 && bobIdx > 4) {
            for (int i = 0; i < 4; i++) {
                if (rectOverlap(heroX + (facingLeft ? -30 : 30), heroY + bobTable[bobIdx], 24, 42, obstacles[i].x, obstacles[i].y + obstacles[i].bobOffsets[obstacles[i].bobIndex], 41, 50)) {
                    obstacles[i].barWidth -= 3;
                    obstacles[i].state = 4;
                    hitObstacleFlag = true;
                }
            }
        }
        if (heroAction == 5) {
            for (int i = 0; i < 4; i++) {
                if (rectOverlap(heroX + (facingLeft ? -10 : 25), heroY + jumpOffsets[frameIdxA], 22, 53, obstacles[i].x, obstacles[i].y + obstacles[i].bobOffsets[obstacles[i].bobIndex], 41, 50)) {
                    obstacles[i].barWidth -= 2;
                    obstacles[i].state = 4;
                    hitObstacleFlag = true;
                }
            }
        }
        if (heroAction == 6) {
            for (int i = 0; i < 4; i++) {
                if (rectOverlap(heroX + (facingLeft ? -10 : 25), heroY + jumpOffsets[frameIdxB], 22, 53, obstacles[i].x, obstacles[i].y + obstacles[i].bobOffsets[obstacles[i].bobIndex], 35, 40)) {
                    obstacles[i].barWidth -= 2;
                    obstacles[i].state = 4;
                    hitObstacleFlag = true;
                }
            }
        }
    }

    private void drawHeroSprite() {
        switch (heroFrame) {
            case 0:
                if (facingLeft) {
                    drawCentered(heroX + 5, heroY, manFrames[0]);
                    return;
                } else {
                    graphics.setClip(heroX + 0 - 5, heroY, manFrames[0].getWidth(), manFrames[0].getHeight());
                    graphics.drawImage(manFrames[0], heroX + 0 - 5, heroY, 0);
                    return;
                }
            case 1:
                if (facingLeft) {
                    drawCentered(heroX + 0, heroY + 20, manFrames[1]);
                    return;
                } else {
                    graphics.setClip(heroX + 0, heroY + 20, manFrames[1].getWidth(), manFrames[1].getHeight());
                    graphics.drawImage(manFrames[1], heroX + 0, heroY + 20, 0);
                    return;
                }
            case 2:
                if (facingLeft) {
                    drawCentered(heroX + 0, heroY + 19 + dropY, manFrames[2]);
                    return;
                } else {
                    graphics.setClip(heroX + 0, heroY + 19 + dropY, manFrames[2].getWidth(), manFrames[2].getHeight());
                    graphics.drawImage(manFrames[2], heroX + 0, heroY + 19 + dropY, 0);
                    return;
                }
            case 3:
                if (facingLeft) {
                    drawCentered(heroX + 0, heroY + 7, manFrames[3]);
                    return;
                } else {
                    graphics.setClip(heroX + 0, heroY + 7, manFrames[3].getWidth(), manFrames[3].getHeight());
                    graphics.drawImage(manFrames[3], heroX + 0, heroY + 7, 0);
                    return;
                }
            case 4:
                if (facingLeft) {
                    drawCentered(heroX + 0, heroY + 20, manFrames[4]);
                    return;
                } else {
                    graphics.setClip(heroX + 0, heroY + 20, manFrames[4].getWidth(), manFrames[4].getHeight());
                    graphics.drawImage(manFrames[4], heroX + 0, heroY + 20, 0);
                    return;
                }
            case 5:
                if (facingLeft) {
                    drawCentered(heroX + 0, heroY + 1 + ((heroAction == 3) ? bobTable[bobIdx] : 0), manFrames[5]);
                    return;
                } else {
                    graphics.setClip(heroX + 0 - 15, heroY + 1 + ((heroAction == 3) ? bobTable[bobIdx] : 0), manFrames[5].getWidth(), manFrames[5].getHeight());
                    graphics.drawImage(manFrames[5], heroX + 0 - 15, heroY + 1 + ((heroAction == 3) ? bobTable[bobIdx] : 0), 0);
                    return;
                }
            case 6:
                if (facingLeft) {
                    drawCentered(heroX + 0, heroY + ((heroAction == 3) ? bobTable[bobIdx] : 0), manFrames[6]);
                    return;
                } else {
                    graphics.setClip(heroX + 0 - 27, heroY + ((heroAction == 3) ? bobTable[bobIdx] : 0), manFrames[6].getWidth(), manFrames[6].getHeight());
                    graphics.drawImage(manFrames[6], heroX + 0 - 27, heroY + ((heroAction == 3) ? bobTable[bobIdx] : 0), 0);
                    return;
                }
            case 7:
                if (facingLeft) {
                    drawCentered(heroX + 0 - 24, heroY + ((heroAction == 3) ? bobTable[bobIdx] : 0), manFrames[7]);
                    return;
                } else {
                    graphics.setClip(heroX + 0, heroY + ((heroAction == 3) ? bobTable[bobIdx] : 0), manFrames[7].getWidth(), manFrames[7].getHeight());
                    graphics.drawImage(manFrames[7], heroX + 0, heroY + ((heroAction == 3) ? bobTable[bobIdx] : 0), 0);
                    return;
                }
            case 8:
                if (facingLeft) {
                    drawCentered(heroX + 0 - 22, heroY + 21, manFrames[8]);
                    return;
                } else {
                    graphics.setClip(heroX + 0, heroY + 21, manFrames[8].getWidth(), manFrames[8].getHeight());
                    graphics.drawImage(manFrames[8], heroX + 0, heroY + 21, 0);
                    return;
                }
            case 9:
                if (facingLeft) {
                    drawCentered(heroX + 0 - 22, heroY + 21, manFrames[9]);
                    return;
                } else {
                    graphics.setClip(heroX + 0, heroY + 21, manFrames[9].getWidth(), manFrames[9].getHeight());
                    graphics.drawImage(manFrames[9], heroX + 0, heroY + 21, 0);
                    return;
                }
            case 10:
                if (facingLeft) {
                    drawCentered(heroX + 0 - 36, heroY + 31, manFrames[10]);
                    return;
                } else {
                    graphics.setClip(heroX + 0, heroY + 31, manFrames[10].getWidth(), manFrames[10].getHeight());
                    graphics.drawImage(manFrames[10], heroX + 0, heroY + 31, 0);
                    return;
                }
            case 11:
                if (facingLeft) {
                    drawCentered(heroX + 0, heroY + 20 + jumpOffsets[frameIdxA] + jumpOffsets[frameIdxB], manFrames[11]);
                    return;
                } else {
                    graphics.setClip(heroX + 0, heroY + 20 + jumpOffsets[frameIdxA] + jumpOffsets[frameIdxB], manFrames[11].getWidth(), manFrames[11].getHeight());
                    graphics.drawImage(manFrames[11], heroX + 0, heroY + 20 + jumpOffsets[frameIdxA] + jumpOffsets[frameIdxB], 0);
                    return;
                }
            case 12:
                if (facingLeft) {
                    drawCentered(heroX + 0, heroY - 33 + jumpOffsets[frameIdxA] + jumpOffsets[frameIdxB], manFrames[12]);
                    return;
                } else {
                    graphics.setClip(heroX + 0 + 20, heroY - 33 + jumpOffsets[frameIdxA] + jumpOffsets[frameIdxB], manFrames[12].getWidth(), manFrames[12].getHeight());
                    graphics.drawImage(manFrames[12], heroX + 0 + 20, heroY - 33 + jumpOffsets[frameIdxA] + jumpOffsets[frameIdxB], 0);
                    return;
                }
            case 13:
                if (facingLeft) {
                    drawCentered(heroX + 0, heroY + jumpOffsets[frameIdxA] + jumpOffsets[frameIdxB], manFrames[13]);
                    return;
                } else {
                    graphics.setClip(heroX + 0, heroY + jumpOffsets[frameIdxA] + jumpOffsets[frameIdxB], manFrames[13].getWidth(), manFrames[13].getHeight());
                    graphics.drawImage(manFrames[13], heroX + 0, heroY + jumpOffsets[frameIdxA] + jumpOffsets[frameIdxB], 0);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * This runs while the hero moves left. The map scrolls while heroX is below cameraMaxX;
     * otherwise the hero walks. Enemies, their homeX and obstacles are kept in screen coordinates,
     * so each scroll shifts them too.
     */
    private void scrollRight(int counts) {
        if (heroX < cameraMaxX) {
            if (mapCol >= 0) {
                if (cameraMaxX == 20) {
                    return;
                }
                // Far background moves a quarter as fast: 12 px of map scroll gives 3 px. It wraps
                // at 48, 144 or 192 px depending on the stage image.
                bgScrollB += counts / 4;
                if (stage == 0) {
                    if (bgScrollB > 48) {
                        bgScrollB -= 48;
                    }
                } else if (stage == 1) {
                    if (bgScrollB > tileSize * 6) {
                        bgScrollB -= tileSize * 6;
                    }
                } else if (stage == 2) {
                    if (bgScrollB > tileSize * 8) {
                        bgScrollB -= tileSize * 8;
                    }
                }
                scrollX += counts;
                for (int i = 0; i < 4; i++) {
                    enemies[i].posX += counts;
                }
                for (int i = 0; i < 4; i++) {
                    obstacles[i].x += counts;
                    enemies[i].thrownX += counts;
                }
                // scrollX stays within -24..0. Crossing 0 takes one tile off it and steps mapCol
                // back by one.
                if (scrollX >= 0) {
                    if (mapCol == 0) {
                        // At the left edge of the map the overshoot is undone for every entity and
                        // passed to the hero instead. For example, scrollX -6 plus 12 gives 6: the
                        // hero moves 6 px left and scrollX returns to 0.
                        if (scrollX != 0) {
                            for (int i = 0; i < 4; i++) {
                                enemies[i].posX -= counts;
                            }
                            for (int i = 0; i < 4; i++) {
                                obstacles[i].x -= counts;
                                enemies[i].thrownX -= counts;
                            }
                            bgScrollB -= counts / 4;
                        }
                        heroX -= scrollX;
                        scrollX = 0;
                        // cameraMaxX 20 marks the left edge. While it holds, a hero below x 20
                        // does not move. Walking right until heroX reaches 20 restores 80.
                        cameraMaxX = 20;
                        return;
                    }
                    scrollX -= tileSize;
                    mapCol--;
                }
            }
        } else {
            cameraMaxX = 80;
            heroX -= counts;
            if (heroX < 0) {
                heroX = 0;
            }
        }
    }

    private void scrollLeft(int counts) {
        if (heroX > cameraMinX) {
            // mapCol may reach 100 - mapViewCols = 90, so the visible 10 columns end at column 99.
            if (mapCol <= 100 - mapViewCols) {
                if (cameraMinX == 130) {
                    return;
                }
                bgScrollB -= counts / 4;
                if (stage == 0) {
                    if (bgScrollB < 0) {
                        bgScrollB += 48;
                    }
                } else if (stage == 1) {
                    if (bgScrollB < 0) {
                        bgScrollB += tileSize * 6;
                    }
                } else if (stage == 2) {
                    if (bgScrollB < 0) {
                        bgScrollB += tileSize * 8;
                    }
                }
                scrollX -= counts;
                for (int i = 0; i < 4; i++) {
                    enemies[i].posX -= counts;
                }
                for (int i = 0; i < 4; i++) {
                    obstacles[i].x -= counts;
                    enemies[i].thrownX -= counts;
                }
                if (scrollX <= -tileSize) {
                    if (mapCol == 100 - mapViewCols) {
                        if (scrollX != -tileSize) {
                            for (int i = 0; i < 4; i++) {
                                enemies[i].posX += counts;
                            }
                            for (int i = 0; i < 4; i++) {
                                obstacles[i].x += counts;
                                enemies[i].thrownX += counts;
                            }
                            bgScrollB += counts / 4;
                        }
                        // At the right edge scrollX is pinned at -24. The overshoot past -24 is
                        // added to heroX instead of scrolling, and cameraMinX 130 locks further
                        // scrolling.
                        heroX = heroX - scrollX - tileSize;
                        scrollX = -tileSize;
                        cameraMinX = 130;
                        return;
                    }
                    scrollX += tileSize;
                    mapCol++;
                }
            }
        } else {
            cameraMinX = 60;
            heroX += counts;
            // 146 keeps the hero's x 30 px inside the 176 px screen.
            if (heroX > 146) {
                heroX = 146;
            }
        }
    }

    public final void hideNotify() {
        // Hiding the canvas during play drops into the in-game menu, so play does not run while
        // hidden.
        if (state == 2) {
            state = 13;
        }
        System.out.println("hideNotify:");
    }

    public final void keyPressed(int i) {
        if (state == 1 && introDone) {
            // Math.abs folds negative key codes onto the same cases. Each small code shares a case
            // with a digit key code (50, 52, 53, 54, 56).
            switch (Math.abs(i)) {
                case 1:
                case 50:
                    if (charIndex > 0) {
                        charIndex--;
                    }
                    return;
                case 2:
                case 52:
                    if (charIndex > 0) {
                        charIndex--;
                    }
                    return;
                case 5:
                case 54:
                    if (charIndex < 4) {
                        charIndex++;
                    }
                    return;
                case 6:
                case 56:
                    if (charIndex < 4) {
                        charIndex++;
                    }
                    return;
                case 20:
                case 22:
                    if (charIndex == 0) {
                        if (session.state == 1) {
                            session.show();
                        }
                        state = 11;
                        SoundPlayer.stop();
                        return;
                    }
                    if (charIndex == 1) {
                        SoundPlayer.stop();
                        // The "game" record is split on "#" and field 1 is the stage to resume. It
                        // is only read when there are more than two fields, and a non-numeric
                        // field makes parseInt throw.
                        if (SaveManager.split(SaveManager.loadRecord("game"), "#").length > 2) {
                            stage = Integer.parseInt(SaveManager.split(SaveManager.loadRecord("game"), "#")[1]);
                        }
                        state = 11;
                        return;
                    }
                    if (charIndex == 2) {
                        state = 7;
                        return;
                    }
                    if (charIndex == 3) {
                        state = 3;
                        return;
                    }
                    if (charIndex == 4) {
                        exitTimer = 1;
                        SoundPlayer.stop();
                    }
                    return;
                default:
                    return;
            }
        }
        if (state == 2) {
            switch (Math.abs(i)) {
                case 1:
                case 50:
                    // Inside the combo window this key completes the key-49 combo (action 6 via
                    // keyDownFlag2) instead of starting action 3.
                    if (keyDownFlag) {
                        keyDownFlag2 = true;
                    }
                    if (!keyDownFlag2 && (heroAction == 0 || heroAction == 1)) {
                        heroAction = 3;
                    }
                    return;
                case 2:
                case 52:
                    if (heroAction == 0) {
                        heroAction = 1;
                    }
                    if (heroAction != 1 && heroAction != 3) {
                        return;
                    }
                    facingLeft = true;
                    moveLeft = true;
                    moveRight = false;
                    return;
                case 5:
                case 54:
                    if (heroAction == 0) {
                        heroAction = 1;
                    }
                    if (heroAction != 1 && heroAction != 3) {
                        return;
                    }
                    facingLeft = false;
                    moveRight = true;
                    moveLeft = false;
                    return;
                case 6:
                case 56:
                    if (heroAction == 0) {
                        heroAction = 4;
                    }
                    return;
                case 20:
                case 53:
                    // Inside the combo window this key completes the combo as action 5 instead of
                    // starting the normal attack.
                    if (keyUpFlag) {
                        keyUpFlag2 = true;
                    }
                    if (!keyUpFlag2 && (heroAction == 0 || heroAction == 1)) {
                        heroAction = 2;
                    }
                    return;
                case 21:
                    state = 13;
                    return;
                case 22:
                    state = 13;
                    session.page = 2;
                    session.show();
                    return;
                case 49:
                    // Key 49 opens both combo windows, but only with energy left. updateAttack
                    // closes them after 6 frames.
                    if (energyBar > 0) {
                        keyUpFlag = true;
                        keyDownFlag = true;
                    }
                    return;
                default:
                    return;
            }
        }
        if (state == 4) {
            switch (Math.abs(i)) {
                case 1:
                case 50:
                    helpIndex--;
                    if (helpIndex <= 0) {
                        helpIndex = 0;
                    }
                    return;
                case 6:
                case 56:
                    helpIndex++;
                    // Scrolling down past the last line wraps to the top; scrolling up stops at 0.
                    if (helpIndex > helpText.length - 1) {
                        helpIndex = 0;
                    }
                    return;
                case 21:
                    if (idleTicks == 0) {
                        state = 5;
                        return;
                    }
                    state = 14;
                    return;
                default:
                    return;
            }
        }
        if (state == 6) {
            switch (Math.abs(i)) {
                case 2:
                case 52:
                    musicOption--;
                    if (musicOption < 0) {
                        musicOption = 1;
                    }
                    // The choice takes effect immediately. 0 turns sound on and 1 turns it off.
                    if (musicOption == 0) {
                        SoundPlayer.resumeIfPaused();
                        return;
                    }
                    if (musicOption == 1) {
                        SoundPlayer.pause();
                    }
                    return;
                case 5:
                case 54:
                    musicOption++;
                    if (musicOption > 1) {
                        musicOption = 0;
                    }
                    if (musicOption == 0) {
                        SoundPlayer.resumeIfPaused();
                        return;
                    }
                    if (musicOption == 1) {
                        SoundPlayer.pause();
                    }
                    return;
                case 21:
                    if (idleTicks == 0) {
                        state = 5;
                        return;
                    }
                    state = 14;
                    return;
                default:
                    return;
            }
        }
        if (state == 13) {
            switch (Math.abs(i)) {
                case 1:
                case 50:
                    menuSelect--;
                    if (menuSelect < 0) {
                        menuSelect = 3;
                    }
                    return;
                case 6:
                case 56:
                    menuSelect++;
                    if (menuSelect > 3) {
                        menuSelect = 0;
                    }
                    return;
                case 20:
                case 22:
                    // Item 0 resumes by sliding the menu out (animateMenu then sets state 2).
                    // Items 1..3 open music, help, or return to the main menu.
                    if (menuSelect == 0) {
                        startPressed = true;
                        return;
                    }
                    if (menuSelect == 1) {
                        state = 7;
                        return;
                    }
                    if (menuSelect == 2) {
                        state = 3;
                        return;
                    }
                    if (menuSelect == 3) {
                        SoundPlayer.stop();
                        state = 12;
                    }
                    return;
                case 21:
                    startPressed = true;
                    return;
                default:
                    return;
            }
        }
        if (state == 15) {
            switch (Math.abs(i)) {
                case 6:
                case 56:
                    if (stage == 0) {
                        // Each press moves down one line, so the old second line becomes the
                        // first. The last page is textPage = length - 2, which keeps textPage + 1
                        // inside the array. Every story needs at least two lines.
                        if (textPage > storyA.length - 3) {
                            bannerDone = true;
                            return;
                        }
                        textPage++;
                        textWidthB = 0;
                        return;
                    }
                    if (stage == 1) {
                        if (textPage > storyB.length - 3) {
                            bannerDone = true;
                            return;
                        }
                        textPage++;
                        textWidthB = 0;
                        return;
                    }
                    if (stage == 2) {
                        if (textPage > storyC.length - 3) {
                            bannerDone = true;
                            return;
                        }
                        textPage++;
                        textWidthB = 0;
                    }
                    return;
                case 21:
                    bannerDone = true;
                    return;
                default:
                    return;
            }
        }
    }

    public final void keyReleased(int i) {
        // Any release stops walking, even of an unrelated key.
        moveLeft = false;
        moveRight = false;
        if (state == 2) {
            switch (Math.abs(i)) {
                case 2:
                case 52:
                    if (heroAction == 1) {
                        heroAction = 0;
                    }
                    return;
                case 5:
                case 54:
                    if (heroAction == 1) {
                        heroAction = 0;
                    }
                    return;
                case 6:
                case 56:
                    if (heroAction == 4) {
                        heroAction = 0;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    private void loadSplash() {
        try {
            if (logoImage == null) {
                logoImage = Image.createImage("/res/cmcc.png");
            }
            if (splashImage != null) {
                return;
            }
            splashImage = Image.createImage("/res/sp.png");
        } catch (Exception e) {
            System.out.println("loadimg e:" + e);
        }
    }

    private void unloadSplash() {
        try {
            logoImage = null;
            splashImage = null;
        } catch (Exception e) {
            System.out.println("loadimg e:" + e);
        }
    }

    /**
     * Writes into menuIcons and menuPics, so those arrays must exist first; the constructor
     * allocates them before calling this.
     */
    private void loadMenu() {
        try {
            for (int i = 0; i < 5; i++) {
                if (menuIcons[i] == null) {
                    menuIcons[i] = Image.createImage("/res/menu/" + i + ".png");
                }
            }
            for (int i = 0; i < 5; i++) {
                if (menuPics[i] == null) {
                    menuPics[i] = Image.createImage("/res/menu/pic" + i + ".png");
                }
            }
            if (fireImage == null) {
                fireImage = Image.createImage("/res/menu/fire.png");
            }
            if (fontImage == null) {
                fontImage = Image.createImage("/res/menu/menufont.png");
            }
            if (menuSprite == null) {
                menuSprite = Image.createImage("/res/menu/menu.png");
            }
            if (titleLeft == null) {
                titleLeft = Image.createImage("/res/menu/logo1.png");
            }
            if (titleRight == null) {
                titleRight = Image.createImage("/res/menu/logo2.png");
            }
            if (starImage == null) {
                starImage = Image.createImage("/res/menu/imgstar.png");
            }
            if (borderH == null) {
                borderH = Image.createImage("/res/menu/heng.png");
            }
            if (borderV == null) {
                borderV = Image.createImage("/res/menu/shu.png");
            }
            if (exitImage == null) {
                exitImage = Image.createImage("/res/menu/exit.png");
            }
        } catch (Exception e) {
            System.out.println("loadimg e:" + e);
        }
    }

    /**
     * menuSprite, borderH, borderV, fontImage and exitImage are kept. The in-game menu, story
     * banner, help and music screens still draw some of them.
     */
    private void unloadMenu() {
        try {
            for (int i = 0; i < 5; i++) {
                menuIcons[i] = null;
            }
            for (int i = 0; i < 5; i++) {
                menuPics[i] = null;
            }
            fireImage = null;
            titleLeft = null;
            titleRight = null;
            starImage = null;
        } catch (Exception e) {
            System.out.println("loadimg e:" + e);
        }
    }

    /**
     * Every image is loaded only if still null, so repeated calls from the loading screen cost
     * nothing once loaded. A failed load is printed and leaves its field null.
     */
    private void loadGame() {
        try {
            if (addBloodImage == null) {
                addBloodImage = Image.createImage("/res/addblood.png");
            }
            if (addEnergyImage == null) {
                addEnergyImage = Image.createImage("/res/addenergy.png");
            }
            if (itemImage == null) {
                itemImage = Image.createImage("/res/item.png");
            }
            if (sirHeadImage == null) {
                sirHeadImage = Image.createImage("/res/sirhead.png");
            }
            if (gameMenuImage == null) {
                gameMenuImage = Image.createImage("/res/gamemenu.png");
            }
            if (hitImage == null) {
                hitImage = Image.createImage("/res/hitimg.png");
            }
            if (playerHitImage == null) {
                playerHitImage = Image.createImage("/res/playerhit.png");
            }
            if (explodeImage == null) {
                explodeImage = Image.createImage("/res/explode.png");
            }
            if (bloodBar == null) {
                bloodBar = Image.createImage("/res/blood.png");
            }
            if (headIcon == null) {
                headIcon = Image.createImage("/res/head.png");
            }
            if (stage == 0) {
                if (mapImage1 == null) {
                    mapImage1 = Image.createImage("/res/map/map.png");
                }
                if (backImage1 == null) {
                    backImage1 = Image.createImage("/res/map/back.png");
                }
                if (dianImage == null) {
                    dianImage = Image.createImage("/res/map/dian.png");
                }
            } else if (stage == 1) {
                if (mapImage2 == null) {
                    mapImage2 = Image.createImage("/res/map/map2.png");
                }
                if (backImage2 == null) {
                    backImage2 = Image.createImage("/res/map/back2.png");
                }
            } else if (stage == 2) {
                if (mapImage3 == null) {
                    mapImage3 = Image.createImage("/res/map/map3.png");
                }
                if (backImage3 == null) {
                    backImage3 = Image.createImage("/res/map/back3.png");
                }
            }
            if (enemyFly0 == null) {
                enemyFly0 = Image.createImage("/res/enemy/enemyfly0.png");
            }
            if (enemyFly1 == null) {
                enemyFly1 = Image.createImage("/res/enemy/enemyfly1.png");
            }
            if (enemyFly2 == null) {
                enemyFly2 = Image.createImage("/res/enemy/enemyfly2.png");
            }
            if (enemyDown == null) {
                enemyDown = Image.createImage("/res/enemy/enemydown.png");
            }
            if (enemyFire == null) {
                enemyFire = Image.createImage("/res/enemy/enemyfire.png");
            }
            for (int i = 0; i < 8; i++) {
                if (enemyFrames[i] == null) {
                    enemyFrames[i] = Image.createImage("/res/enemy/g0" + i + ".png");
                }
            }
            for (int i = 0; i < 14; i++) {
                if (manFrames[i] == null) {
                    manFrames[i] = Image.createImage("/res/man/" + i + ".png");
                }
            }
        } catch (Exception e) {
            System.out.println("loadimg e:" + e);
        }
    }

    /**
     * Only stage 1's map images and the sprite frames are released. loadGame reloads just the
     * fields that are null.
     */
    private void unloadGame() {
        try {
            mapImage1 = null;
            backImage1 = null;
            dianImage = null;
            for (int i = 0; i < 8; i++) {
                enemyFrames[i] = null;
            }
            for (int i = 0; i < 14; i++) {
                manFrames[i] = null;
            }
        } catch (Exception e) {
            System.out.println("loadimg e:" + e);
        }
    }

    private void drawMap(int a, int i2, int posX, int posY, Image mapsource) {
        int h = 0;

        for (int i = i2; i < i2 + mapViewRows; i++) {
            int w = 0;
            for (int j = a; j < a + mapViewCols; j++) {
                // Tile ids are 1-based into a tileset mapCols tiles wide. With mapCols 10, id 25
                // is source column 4, row 2, so the pixel offset is 96, 48.
                int x = (mapData[i][j] - 1) % mapCols;
                int y = (mapData[i][j] - 1) / mapCols;
                if (mapData[i][j] != 0) {
                    // Map rows are drawn from screen row 5, so the four map rows cover y 120..215.
                    drawClipped(posX + tileSize * w, posY + tileSize * (h + 5), tileSize, tileSize, x * tileSize, tileSize * y, mapsource);
                }
                w++;
            }
            h++;
        }
    }

    private boolean isTileAbove(int tile) {
        int h = heroY - 48 - 6;
        int w = heroX - scrollX + 12;
        // Probe point: x = heroX - scrollX + 12, y = heroY - 54 (isTileBelow uses heroY - 42).
        // With heroX 0, scrollX 0 and heroY 134, both probes land on row mapRow + 3 (80 / 24 and
        // 92 / 24) and column mapCol + 0.
        if (mapData[mapRow + h / tileSize][mapCol + w / tileSize] == tile) {
            return true;
        }
        return false;
    }

    private boolean isTileBelow(int tile) {
        int h = heroY - 48 + 6;
        int w = heroX - scrollX + 12;
        if (mapData[mapRow + h / tileSize][mapCol + w / tileSize] == tile) {
            return true;
        }
        return false;
    }

    public static boolean rectOverlap(int x, int y, int w, int h, int x2, int y2, int w2,
            int h2) {
        boolean flag = false;
        int j = 0;
        int k = 0;
        // Edges are inclusive, so touching rectangles count: (0, 0, 10, 10) and (10, 0, 5, 5)
        // overlap.
        if (x2 <= x + w && x2 + w2 >= x) {
            j++;
        }
        if (y2 <= y + h && y2 + h2 >= y) {
            k++;
        }
        if (j > 0 && k > 0) {
            flag = true;
        }
        return flag;
    }

    private void drawClipped(int x, int y, int w, int h, int x2, int y2, Image image) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - x2, y - y2, 20);
        graphics.setClip(0, 0, 176, 220);
    }

    /**
     * Despite the name, this draws the image mirrored at its top-left, for a hero facing left.
     */
    public final void drawCentered(int i, int j, Image image) {
        graphics.setClip(i, j, image.getWidth(), image.getHeight());
        // transform 2 mirrors the image horizontally
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, i, j, 0);
    }

    private boolean loadMapData(int mapId) {
        mapData = null;
        String s = "/res/data/" + String.valueOf(mapId) + ".data";
        InputStream inputstream = getClass().getResourceAsStream(s);
        DataInputStream datainputstream = new DataInputStream(inputstream);
        try {
            // Map file layout: a signed count byte, an unsigned count byte, then count × count
            // tile bytes in row-major order. The name mapHeight holds the first byte even though
            // it sizes the column dimension.
            mapHeight = datainputstream.readByte();
            mapWidth = unsignedByte(datainputstream.readByte());
            // The first index is the one drawMap and the tile probes use as the row, and the
            // second is the column. So the second header byte (unsigned, 0..255) sets the row
            // count and the first byte sets the column count. The first byte is read signed, so it
            // must stay at or below 127, and scrolling to mapCol 90 reads up to column 99, which
            // needs at least 100.
            mapData = new byte[mapWidth][mapHeight];
            for (int i = 0; i < mapWidth; i++) {
                for (int j = 0; j < mapHeight; j++) {
                    // Tile bytes are stored signed, so an id above 127 reads back negative. An id
                    // of 0 is an empty cell: drawMap skips it and isTileBelow(0) starts a fall.
                    mapData[i][j] = datainputstream.readByte();
                }
            }
            return true;
        } catch (Exception exception) {
            System.out.println("loadMapData exception:" + exception);
        } finally {
            try {
                datainputstream.close();
            } catch (Exception exception) {
            }
        }
        return true;
    }

    private static int unsignedByte(byte bY) {
        int b = bY;
        if (bY < 0) {
            // Maps a signed byte back to 0..255, e.g. -1 becomes 255 and 100 stays 100.
            b = b + 256;
        }
        return b;
    }

    private void drawTextBlock(String text[], int textindex) {
        Font font = Font.getFont(64, 0, 8);
        graphics.setFont(font);
        int filldrawarea_Height = screenHeight;
        int font_Height = font.getHeight();
        int lineDisplay = filldrawarea_Height / font_Height;

        graphics.setColor(255, 255, 255);
        if (textindex < 0) {
            textindex = 0;
        }
        // An index equal to the length draws nothing; only a larger one wraps to 0.
        if (textindex > text.length) {
            textindex = 0;
        }
        // Draws at most lineDisplay + 1 lines. With a 16 px font that is 204 / 16 = 12, so 13
        // lines. Lines are centred on x 88.
        for (int i = textindex; i < text.length && i - textindex <= lineDisplay; i++) {
            graphics.drawString(text[i], 88 - font.stringWidth(text[i]) / 2, (i - textindex) * font_Height, 20);
        }
    }

    /**
     * Fixed-rate loop of about 40 ms (25 frames per second). All game logic runs inside paint, so
     * each repaint is one tick. While a GameSession is active it is repainted instead of this
     * canvas, and the game is frozen.
     */
    public final void run() {
        while (true) {
            long l = System.currentTimeMillis();
            if (state == 2) {
                // idleTicks only counts during play, capped at 50000, and is zeroed on the main
                // menu. The back key on help and music uses it to return to the main menu (0) or
                // the in-game menu.
                if (idleTicks < 50000) {
                    idleTicks++;
                }
            } else {
                if (state == 1) {
                    idleTicks = 0;
                }
            }
            if (SmsPurchaseCanvas.active) {
                session.repaint();
            } else {
                repaint();
            }
            if ((l = System.currentTimeMillis() - l) < 40L) {
                try {
                    Thread.yield();
                    Thread.sleep(40L - l);
                } catch (InterruptedException interruptedexception) {
                    System.out.println("run e:" + interruptedexception);
                }
            }
        }
    }
}
