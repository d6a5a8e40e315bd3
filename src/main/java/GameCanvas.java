/*
 * Runs a side-scrolling fighting game on a MIDP canvas. A background thread repaints about every
 * 40 ms, and paint dispatches on state to draw the splash, the animated main menu, fade and wipe
 * transitions, loading screens, the stage briefing, the pause menu, the fail screen and live play.
 * During play, updateGame runs one tick in a fixed order: movement and scrolling, hero attacks
 * against enemies and flyers, background and tile map, enemy and flyer updates, effects, the HUD
 * with proximity checks, and finally the win check. Key handlers only set fields such as
 * heroAction, moveLeft and the combo flags, and the next paint acts on them. Images are loaded and
 * released in groups by the loading states. The static mapData and the scroll fields scrollX and
 * mapCol are shared by drawing, the tile probes and the scroll routines.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Logical screen size, used for full-screen fills and clips. Several clips use a fixed height
     * of 220 instead of screenHeight.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 204;
    /**
     * drawMap draws mapViewCols × mapViewRows tiles (10 × 4), starting at mapCol, mapRow.
     * scrollLeft stops at column 100 - mapViewCols, so the map is treated as 100 columns wide.
     */
    public static int mapViewCols = 10;
    public static int mapViewRows = 4;
    /**
     * Width in tiles of the current stage's tileset image. resetLevel sets it to 10, 5 or 4, and
     * drawMap divides tile ids by it to find the source row.
     */
    public int tilesetCols = 10;
    /**
     * Pixel size of a map tile. It is also the unit for turning a screen x into a map column, as
     * in (heroX - scrollX) / tileSize.
     */
    public static int tileSize = 24;
    /**
     * Base speed. Map scrolling uses moveSpeed / 5, which is 12 px per tick, and slope climbing
     * uses moveSpeed / 10, which is 6 px.
     */
    public static int moveSpeed = 60;

    /**
     * Camera thresholds on heroX. Moving left scrolls the map while heroX < cameraMaxX, and moving
     * right scrolls it while heroX > cameraMinX; otherwise the hero walks on screen. At the map
     * ends the scroll routines switch them to 20 and 130, which stops scrolling there.
     */
    public int cameraMaxX = 80;
    public int cameraMinX = 60;
    public int state = 0; //0:启动画面,1:主菜单,2:游戏,3:转到帮助,4:帮助,5:转到主菜单,6:音乐设置,7:转到音乐设置,
    //8:加载游戏,9:加载菜单,10:转到游戏,11:转到加载游戏,12:转到加载菜单,13:游戏菜单,14:转到游戏菜单,15:过场动画,16:任务失败;
    public int playTicks;
    /**
     * Current stage, 0..2. It selects the map, tileset, enemy layout, background and music.
     * checkWin advances it, and the main menu resets it to 0.
     */
    public int stage = 0;
    /**
     * Set by checkWin when every enemy and flyer is dead, and cleared in the same call once the
     * transition has started.
     */
    public boolean stageClear;
    /**
     * resetLevel rebuilds both arrays with four entries each, and every loop over them in this
     * class runs exactly four times.
     */
    public Enemy[] enemies;
    public Enemy2[] flyers;
    /**
     * The Graphics of the current paint call. Every draw helper writes through it, so the helpers
     * only work inside paint.
     */
    public Graphics graphics = null;
    public SoundPlayer soundPlayer;
    /**
     * flashX is the x of the 5 px highlight window that sweeps over the title during the intro.
     * logoX and logoY place the title.
     */
    public int flashX = -5;
    public int logoX = 22;
    public int logoY = -29;
    /**
     * Tile ids indexed as [row][column] and filled by loadMapData. Id 0 is empty: drawMap skips
     * it, and a 0 below the hero starts a fall.
     */
    public static byte[][] mapData;
    public int mapWidth;
    public int mapHeight;
    /**
     * Map column and row of the top-left tile on screen. scrollX is the pixel offset of that first
     * column and stays between -24 and 0 from tick to tick.
     */
    public int mapCol;
    public int mapRow;
    public int scrollX;
    public int scrollY;
    /**
     * Parallax offsets. bgScrollA drifts the stage 1 sky tiles every tick and wraps at 48.
     * bgScrollB follows scrolling at a quarter of the step and wraps at the width of the stage's
     * foreground strip.
     */
    public int bgScrollA;
    public int bgScrollB;
    /**
     * Screen position of the hero. The map scrolls beneath a hero who stays between the camera
     * thresholds.
     */
    public int heroX;
    public int heroY;
    /**
     * heroFrame indexes manFrames (0..13), and -1 draws nothing. heroAction is the hero's current
     * move as handled in updateAttack: 0 standing, 1 walking, 2 ground attack, 3 jump attack, 4
     * held pose on frame 3, 5 and 6 the two sliding combos, 7 falling.
     */
    public int heroFrame;
    public int heroAction;
    /**
     * Set by key presses and cleared by any key release. The scroll code and the backgrounds read
     * them.
     */
    public boolean moveLeft;
    public boolean moveRight;
    public boolean facingLeft;
    /**
     * Direction of the current combo slide. It is passed to moveHero and moveHeroBack in place of
     * the movement flags.
     */
    public boolean slideLeft;
    public boolean slideRight;
    public Image logoImage;
    public Image splashImage;
    /**
     * Counts painted splash frames. The splash hands over to the menu on the tenth.
     */
    public int splashTicks;
    /**
     * Vertical bob of the title during intro ticks 6..13, indexed by bobIndex 0..8.
     */
    public int[] bobOffsets = {0, -4, 0, -3, 0, -2, 0, -1, 0};
    public int bobIndex;
    /**
     * Selected main-menu item, 0..4. It starts on item 3.
     */
    public int menuIndex = 3;
    /**
     * Drives the menu intro in updateIntro. It stops counting once introDone is set at tick 86.
     */
    public int introTicks;
    /**
     * Frames the fail message has been shown. paint leaves state 16 after 11 of them.
     */
    public int failTicks;
    public boolean introDone;
    /**
     * Top-left positions of the five main-menu items. Every write to menuXs moves all five x
     * values together, so their spacing never changes.
     */
    public int[] menuXs = {109, 45, 201, 121, 223};
    public int[] menuYs = {30, 96, 8, 107, 135};
    /**
     * Main-menu, pause-menu and frame images. loadMenu creates them, and unloadMenu releases only
     * those that play does not need.
     */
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
    /**
     * HUD and effect images: the bar sheet, the head icon, the briefing portrait, items, and the
     * refill animations.
     */
    public Image bloodBar;
    public Image headIcon;
    public Image sirHeadImage;
    public Image itemImage;
    public Image addEnergyImage;
    public Image addBloodImage;
    /**
     * Frame and tick counters shared by the blood and energy refill effects.
     */
    public int refillFrame;
    public int refillTicks;
    public boolean energyRefill;
    public boolean bloodRefill;
    /**
     * Alternates between 0 and 1 to pick the intro flame frame.
     */
    public int flameFrame;
    /**
     * x of the intro's flying image. It moves from -90 to 30.
     */
    public int planeX = -90;
    /**
     * Horizontal offset of the main menu's tile background. It moves in step with menuXs.
     */
    public int tileScroll;
    /**
     * Pixels per tick that the menu items travel when the selection changes.
     */
    public int menuStep = 5;
    /**
     * Four rows of nine indices into menuIcons (0..4) for the main-menu tile background. Each cell
     * is 44 × 55 px.
     */
    public int[][] bgTiles = {
            {0, 1, 0, 2, 0, 1, 0, 3, 1},
            {2, 0, 3, 0, 1, 0, 0, 4, 2},
            {0, 4, 0, 1, 3, 0, 2, 0, 0},
            {3, 0, 0, 2, 0, 4, 0, 1, 4}};
    /**
     * x offsets of the four pause-menu rows: -80 is off screen and 0 is fully shown. animateMenu
     * slides the rows in and out one after another.
     */
    public int menuOffset0 = -80;
    public int menuOffset1 = -80;
    public int menuOffset2 = -80;
    public int menuOffset3 = -80;
    /**
     * Selected pause-menu row, 0..3, wrapping in both directions.
     */
    public int gameMenuIndex;
    /**
     * Choice on the music screen: 0 plays, 1 pauses.
     */
    public int musicOption;
    /**
     * Set when the pause menu is dismissed. animateMenu then slides the rows out and resumes play.
     */
    public boolean gameMenuClosing;
    /**
     * Per-stage images. mapImageN is the tileset drawn by drawMap, backImageN is the background
     * sheet, and dianImage holds the stage 1 lightning frames.
     */
    public Image gameMenuImage;
    public Image mapImage1;
    public Image backImage1;
    public Image dianImage;
    public Image mapImage2;
    public Image backImage2;
    public Image mapImage3;
    public Image backImage3;
    /**
     * bgFrame alternates between 0 and 1 to pick the lightning frame. randomTile places the bolt
     * at a multiple of 24, from 0 to 144.
     */
    public int bgFrame;
    public int randomTile;
    /**
     * Sprite sheets: 14 hero frames and 8 enemy frames. loadGame loads them and unloadGame clears
     * them.
     */
    public Image[] manFrames;
    public Image[] enemyFrames;
    public Image enemyFly0;
    public Image enemyFly1;
    public Image enemyFly2;
    public Image enemyDown;
    public Image enemyFire;
    /**
     * hitImage provides the flyer, guard and hurt sparks on enemies. playerHitImage provides the
     * hero's sparks and death explosion.
     */
    public Image hitImage;
    public Image playerHitImage;
    public Image explodeImage;
    /**
     * One-shot effect flags. When a flag is set, the matching draw method shows the effect once
     * and clears the flag.
     */
    public boolean guardHitFlag;
    public boolean enemyHurtFlag;
    public boolean flyerHitFlag;
    public boolean blocked;
    public boolean hurt;
    /**
     * Hero health and energy, 0..60, clamped by drawBars every frame. One point equals one pixel
     * of bar width.
     */
    public int hpBar = 60;
    /**
     * Vertical offset of the HUD. At -30 it is above the screen; after the briefing closes it
     * drops 10 px per frame to 0.
     */
    public int barY = -30;
    public int energyBar = 60;
    /**
     * The three 13-entry tables are indexed by fireComboIdx (action 5, all 13 frames) or
     * upComboIdx (action 6, which starts at index 5 and so plays 8 frames). Indices 5..9 of
     * slideSteps are each 12, giving 60 px of forward slide. jumpOffsets peaks at -35 at index 9.
     */
    public int[] comboFrames = {9, 9, 8, 10, 10, 11, 11, 12, 12, 12, 13, 13, 0};
    public int[] jumpOffsets = {0, 0, 0, 0, 0, 0, -5, -20, -30, -35, -30, -20, 0};
    public int[] slideSteps = {0, 0, 0, 0, 0, 12, 12, 12, 12, 12, 0, 0, 0};
    /**
     * Frame cycles. Walking repeats frames 1, 2 and 4, the ground attack plays 4 frames, and the
     * jump attack plays 7.
     */
    public int[] walkFrames = {1, 2, 4};
    public int[] attackFrames = {9, 8, 10, 10};
    public int[] jumpAttackFrames = {5, 6, 6, 6, 7, 7, 7};
    /**
     * Vertical lift for action 3, indexed by jumpAttackIdx 0..6, peaking at -34.
     */
    public int[] jumpAttackLift = {0, 0, -14, -24, -34, -24, -4};
    /**
     * Extra y of the falling hero. It grows by 15 px per tick during action 7.
     */
    public int dropY;
    public int fireComboIdx;
    /**
     * The resting values 0 and 5 both point at a jumpOffsets entry of 0. drawHeroSprite always
     * adds jumpOffsets[fireComboIdx] + jumpOffsets[upComboIdx], so any other resting index would
     * shift the standing hero.
     */
    public int upComboIdx = 5;
    /**
     * Current positions within walkFrames, attackFrames and jumpAttackFrames.
     */
    public int walkIdx;
    public int attackIdx;
    public int jumpAttackIdx;
    /**
     * Current frame of the death explosion, 0..2.
     */
    public int explodeFrame;
    /**
     * Combo state. KEY_NUM1 opens both windows when energy remains, and each window closes once
     * its counter passes 5. Pressing the second key while a window is open sets the pressed flag,
     * and a standing hero then starts action 5 or 6.
     */
    public boolean fireComboOpen;
    public boolean fireComboPressed;
    public int fireComboTicks;
    public boolean upComboOpen;
    public boolean upComboPressed;
    public int upComboTicks;
    /**
     * fadeX and fadeY shrink the area of the fade's random dots. fadeTicks counts the frames of
     * the current fade.
     */
    public int fadeX;
    public int fadeY;
    public int fadeTicks;
    /**
     * Wipe that opens the picture from the centre after each fade. drawWipe grows wipeX by 11 and
     * wipeY by 15 per frame.
     */
    public int wipeX;
    public int wipeY;
    public boolean wipeActive;
    /**
     * Loading progress, 0..100 in steps of 4, so each loading screen lasts 25 frames.
     */
    public int loadProgress;
    public Thread frameThread;
    /**
     * Briefing banner state. bannerDone starts the exit animation, textPage is the first of the
     * two visible lines, line1Width and line2Width are the revealed widths, and bannerY slides
     * from -50 to 0.
     */
    public boolean bannerDone;
    public int textPage;
    public int line1Width;
    public int line2Width;
    public int bannerY = -50;
    /**
     * Alternates between 0 and 2. It sets the colour of the skip text and the offset of the wedge.
     */
    public int skipBlink;
    /**
     * Briefing text for stages 0, 1 and 2, shown two entries at a time.
     */
    private String[] storyA = new String[]{"帝国的勇士们！", "为了我们伟大的", "复兴而英勇战斗", "的时刻到了！这", "几个星域自古就", "是我国的疆土，", "现在我们必须把", "它们从邪恶的奇", "戈星人的手中夺", "回来！",
        "你现在所在的星", "球是鲁加行星，", "消灭该星上的所", "有奇戈防御部队", "为后续部队的占", "领扫除障碍."};
    private String[] storyB = new String[]{"你在鲁加行星", "干得非常漂亮，", "司令部对你的评", "价很高，所以派", "遣你到特维斯行", "星来。现在你必", "须再接再厉，让", "奇戈人领教一下", "我们精锐的实力"};
    private String[] storyC = new String[]{"前两个行星的战", "斗毫无疑问地证", "明了你的能力，", "我们和奇戈人的", "战斗也到了最后", "的关头，只要再", "收复你现在所处", "的兰彻斯特卫星", "奇戈人就会失去", "空间跃迁的基地", "像老鼠一样逃回", "到他们在几十万", "光年的荒凉老家", "去。所以，在这", "最后的时刻，光", "荣地战斗吧！"};
    /**
     * First help line shown; drawTextBlock starts drawing from it.
     */
    public int helpIndex;
    /**
     * Help screen text: the story, the key guide and the about lines, one entry per line, blank
     * lines included.
     */
    private String[] helpText = new String[]{"", "", "帝国反击战", "", "阿鲁加帝国是银", "河系中最古老的", "文明之一。在辉", "煌了三万五千年", "之后，延续到现在", "已经腐朽不堪。", "垂涎帝国丰富资", "源的奇戈星人趁", "虚而入，占领了", "大片帝国星域。", "帝国新皇帝缪拉", "继位后，为了振", "兴帝国进行了一", "系列的改革，重", "建了军队。兼具", "最新技术装备和", "古老优良传统的", "新军队开始了收", "复领土的行动…", "", "按键控制", "", "方向键及2468：", "控制人物移动。", "上(2)键和下(8)键：", "跳跃攻击和格挡 ", "左(4)键和右(6)键：", "左和右    ", "5键：攻击", "1键+2键组合：", "升空击", "1键+5键组合：", "奋力击", "", "关于", "", "示例游戏", "工作室",
        "EXAMPLEGAME", "更多精彩游戏请登陆:", "www.game.example",
        ""};
    /**
     * Separate screen object. Its page, state and show are used on death, on stage clear, on the
     * pause key 22 and on the new-game item. run repaints it instead of this canvas while
     * SmsPurchaseCanvas.active is set.
     */
    public SmsPurchaseCanvas session;
    public Image exitImage;
    /**
     * 0 means no exit is in progress. Any positive value makes paint run drawExit until the count
     * reaches 31.
     */
    public int exitTimer;

    /**
     * The splash and menu images are loaded before the frame thread starts, because the first
     * paints draw the splash and then the menu without loading anything themselves.
     */
    public GameCanvas() {
        // The session is built from the static start.instance and start.display.
        session = new SmsPurchaseCanvas(start.instance, start.display);
        setFullScreenMode(true);
        soundPlayer = new SoundPlayer();
        menuIcons = new Image[5];
        menuPics = new Image[5];
        manFrames = new Image[14];
        enemyFrames = new Image[8];

        loadSplash();
        loadMenu();
        frameThread = new Thread(this);
        frameThread.start();
    }

    /**
     * Rebuilds the stage's four enemy/flyer pairs and resets the hero and HUD. It reads
     * manFrames[0], so it only works after loadGame. Enemy and flyer x values are tile
     * multiples, e.g. 480 is column 20.
     */
    private void resetLevel() {
        // Puts the hero back in a standing start with every animation index at its resting value,
        // upComboIdx included.
        bgScrollA = 0;
        bgScrollB = 0;
        heroAction = 0;
        heroFrame = 0;
        fireComboIdx = 0;
        upComboIdx = 5;
        walkIdx = 0;
        attackIdx = 0;
        jumpAttackIdx = 0;
        dropY = 0;
        bloodRefill = false;
        energyRefill = false;
        // Every stage case fills the same fields. Only tilesetCols, the enemy and flyer positions
        // and the map file differ.
        switch (stage) {
            case 0:
                tilesetCols = 10;
                enemies = new Enemy[4];
                for (int i = 0; i < 4; i++) {
                    enemies[i] = new Enemy(this);
                }
                enemies[0].setPosition(480, 95);
                enemies[1].setPosition(960, 143);
                enemies[2].setPosition(1536, 119);
                enemies[3].setPosition(2184, 119);
                // Enemies 0 and 2 carry a blood item and enemies 1 and 3 do not; all three stages
                // use the same split.
                enemies[0].bloodItem = true;
                enemies[1].bloodItem = false;
                enemies[2].bloodItem = true;
                enemies[3].bloodItem = false;
                flyers = new Enemy2[4];
                for (int i = 0; i < 4; i++) {
                    flyers[i] = new Enemy2(this);
                }
                // Flyer y values 21, 45 and 69 are one tile apart.
                flyers[0].setPosition(600, 21);
                flyers[1].setPosition(1056, 69);
                flyers[2].setPosition(1752, 45);
                flyers[3].setPosition(2352, 45);
                // Health and energy start full, at 60 each.
                hpBar = 60;
                energyBar = 60;
                scrollY = 0;
                scrollX = 0;
                mapRow = 0;
                mapCol = 0;
                manFrames[0].getHeight();
                heroX = 0;
                // The hero starts at screen x 0, y 134, with the map at column 0.
                heroY = 134;
                // Stage n reads map file n + 1.
                loadMapData(1);
                // playTicks restarts from 0, and run counts it up again once play begins.
                playTicks = 0;
                // Hides the pause-menu rows so the next pause slides them in from -80.
                menuOffset0 = menuOffset1 = menuOffset2 = menuOffset3 = -80;
                return;
            case 1:
                tilesetCols = 5;
                enemies = new Enemy[4];
                for (int i = 0; i < 4; i++) {
                    enemies[i] = new Enemy(this);
                }
                enemies[0].setPosition(192, 143);
                enemies[1].setPosition(696, 119);
                enemies[2].setPosition(1272, 143);
                enemies[3].setPosition(1992, 119);
                enemies[0].bloodItem = true;
                enemies[1].bloodItem = false;
                enemies[2].bloodItem = true;
                enemies[3].bloodItem = false;
                flyers = new Enemy2[4];
                for (int i = 0; i < 4; i++) {
                    flyers[i] = new Enemy2(this);
                }
                flyers[0].setPosition(312, 69);
                flyers[1].setPosition(840, 45);
                flyers[2].setPosition(1464, 69);
                flyers[3].setPosition(2160, 45);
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
                playTicks = 0;
                menuOffset0 = menuOffset1 = menuOffset2 = menuOffset3 = -80;
                return;
            case 2:
                tilesetCols = 4;
                enemies = new Enemy[4];
                for (int i = 0; i < 4; i++) {
                    enemies[i] = new Enemy(this);
                }
                enemies[0].setPosition(288, 143);
                enemies[1].setPosition(1128, 143);
                enemies[2].setPosition(1752, 119);
                enemies[3].setPosition(2112, 143);
                enemies[0].bloodItem = true;
                enemies[1].bloodItem = false;
                enemies[2].bloodItem = true;
                enemies[3].bloodItem = false;
                flyers = new Enemy2[4];
                for (int i = 0; i < 4; i++) {
                    flyers[i] = new Enemy2(this);
                }
                flyers[0].setPosition(432, 69);
                flyers[1].setPosition(1272, 69);
                flyers[2].setPosition(1896, 45);
                flyers[3].setPosition(2256, 69);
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
                playTicks = 0;
                menuOffset0 = menuOffset1 = menuOffset2 = menuOffset3 = -80;
                break;
            default:
                break;
        }
    }

    public final void paint(Graphics graphics) {
        // Stores the Graphics for the draw helpers. Each state then runs one frame of its own
        // logic and drawing.
        this.graphics = graphics;
        switch (state) {
            case 0:
                drawSplash();
                break;
            case 1:
                // States entered after a fade also call drawWipe after their own drawing, so the
                // opening wipe covers them.
                updateIntro();
                drawWipe(graphics);
                break;
            case 2:
                updateGame();
                break;
            case 3:
                // Transition states only run drawFade with the state to enter when it ends: 3 goes
                // to help, 5 to the main menu, 7 to music, 10 to play, 11 to game loading, 12 to
                // menu loading and 14 to the pause menu.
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
                drawMenuLoading(graphics);
                break;
            case 10:
                drawFade(graphics, 2);
                break;
            case 11:
                // Music is stopped on every frame of this fade.
                SoundPlayer.stop();
                drawFade(graphics, 8);
                break;
            case 12:
                drawFade(graphics, 9);
                break;
            case 13:
                // The pause menu, briefing and fail screen draw a frozen stage underneath.
                // drawStageN draws everything without calling the movement, attack or update
                // methods.
                if (stage == 0) {
                    drawStage1();
                } else if (stage == 1) {
                    drawStage2();
                } else if (stage == 2) {
                    drawStage3();
                }
                // animateMenu also switches back to play once the closing slide ends.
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
                // drawBanner switches to play once the briefing has closed.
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
                // Resets the clip left behind by the stage drawing before the message is drawn.
                graphics.setClip(0, 0, screenWidth, 220);
                graphics.setColor(255, 255, 255);
                graphics.drawString("任务失败！", 55, 99, 0);
                // The message stays for 11 frames, then the menu loading screen follows.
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

        // Requests garbage collection after every frame.
        System.gc();
    }

    private void drawBanner() {
        // Reveal widths are measured in characters of the small font. Each briefing line is laid
        // out as seven characters inside a 130 px box that starts at x 40.
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);
        int lineHeight = font.getHeight();
        int charWidth = font.stringWidth("一");
        // Closing has two phases. The banner rises 10 px per frame back to -50, then the HUD drops
        // 10 px per frame from -30 to 0. Only after that is the banner reset and play started with
        // the stage's song.
        if (bannerDone) {
            if (bannerY > -50) {
                bannerY -= 10;
            } else {
                if (barY < 0) {
                    barY += 10;
                } else {
                    textPage = 0;
                    line2Width = 0;
                    line1Width = 0;
                    bannerY = -50;
                    bannerDone = false;
                    state = 2;
                    if (stage == 0) {
                        soundPlayer.playSong(0);
                    } else {
                        if (stage == 1) {
                            soundPlayer.playSong(1);
                        } else {
                            if (stage == 2) {
                                soundPlayer.playSong(2);
                            }
                        }
                    }
                }
            }
        } else if (!wipeActive) {
            if (bannerY < 0) {
                bannerY += 10;
            } else {
                if (line1Width < charWidth * 7) {
                    line1Width += charWidth * 2;
                } else {
                    if (line2Width < charWidth * 7) {
                        line2Width += charWidth * 2;
                    }
                }
            }
        }
        // Each piece is cut by setting a clip and offsetting the image: the portrait, the filled
        // box, two vertical border strips and two horizontal ones.
        graphics.setClip(2, bannerY, 31, 42);
        graphics.drawImage(sirHeadImage, 2, bannerY, 0);
        graphics.setClip(0, bannerY, screenWidth, 50);
        graphics.setColor(21670);
        graphics.fillRect(35, bannerY, 140, 43);
        graphics.setClip(35, bannerY + 5, 5, 38);
        graphics.drawImage(borderV, 35, bannerY + 5, 0);
        graphics.setClip(170, bannerY + 5, 5, 38);
        graphics.drawImage(borderV, 165, bannerY + 5, 0);
        graphics.setClip(35, bannerY, 140, 5);
        graphics.drawImage(borderH, 35, bannerY, 0);
        graphics.setClip(35, bannerY + 40, 140, 5);
        // The image sits 5 px above its clip, so this strip shows rows 5..9 of borderH.
        graphics.drawImage(borderH, 35, bannerY + 40 - 5, 0);
        graphics.setColor(255, 255, 255);
        if (stage == 0) {
            if (textPage == 0) {
                // A clip width of line1Width hides the part of the first line not yet revealed.
                // The x centres a seven-character line in the 130 px box.
                graphics.setClip(40 + (130 - charWidth * 7) / 2, bannerY + 4, line1Width, lineHeight);
                graphics.drawString(storyA[textPage], 40 + (130 - charWidth * 7) / 2, bannerY + 4, 0);
            } else {
                // Past the first page the first line is drawn at full width. A page turn only
                // resets line2Width.
                graphics.setClip(40 + (130 - charWidth * 7) / 2, bannerY + 4, charWidth * 7, lineHeight);
                graphics.drawString(storyA[textPage], 40 + (130 - charWidth * 7) / 2, bannerY + 4, 0);
            }
            // The second line is clipped to line2Width. A page turn resets line2Width to 0, so the
            // line types out again.
            graphics.setClip(40 + (130 - charWidth * 7) / 2, bannerY + 3 + lineHeight, line2Width, lineHeight);
            graphics.drawString(storyA[textPage + 1], 40 + (130 - charWidth * 7) / 2, bannerY + 3 + lineHeight, 0);
        } else {
            if (stage == 1) {
                if (textPage == 0) {
                    graphics.setClip(40 + (130 - charWidth * 7) / 2, bannerY + 4, line1Width, lineHeight);
                    graphics.drawString(storyB[textPage], 40 + (130 - charWidth * 7) / 2, bannerY + 4, 0);
                } else {
                    graphics.setClip(40 + (130 - charWidth * 7) / 2, bannerY + 4, charWidth * 7, lineHeight);
                    graphics.drawString(storyB[textPage], 40 + (130 - charWidth * 7) / 2, bannerY + 4, 0);
                }
                graphics.setClip(40 + (130 - charWidth * 7) / 2, bannerY + 3 + lineHeight, line2Width, lineHeight);
                graphics.drawString(storyB[textPage + 1], 40 + (130 - charWidth * 7) / 2, bannerY + 3 + lineHeight, 0);
            } else {
                if (stage == 2) {
                    if (textPage == 0) {
                        graphics.setClip(40 + (130 - charWidth * 7) / 2, bannerY + 4, line1Width, lineHeight);
                        graphics.drawString(storyC[textPage], 40 + (130 - charWidth * 7) / 2, bannerY + 4, 0);
                    } else {
                        graphics.setClip(40 + (130 - charWidth * 7) / 2, bannerY + 4, charWidth * 7, lineHeight);
                        graphics.drawString(storyC[textPage], 40 + (130 - charWidth * 7) / 2, bannerY + 4, 0);
                    }
                    graphics.setClip(40 + (130 - charWidth * 7) / 2, bannerY + 3 + lineHeight, line2Width, lineHeight);
                    graphics.drawString(storyC[textPage + 1], 40 + (130 - charWidth * 7) / 2, bannerY + 3 + lineHeight, 0);
                }
            }
        }
        // Once the banner is within 2 px of its resting place, the blinking skip prompt and a
        // small wedge appear.
        if (bannerY > -2) {
            graphics.setClip(screenWidth - 160, screenHeight - 30, 40, 20);
            if (skipBlink == 0) {
                graphics.setColor(255, 125, 223);
            } else {
                graphics.setColor(0, 125, 223);
            }
            graphics.drawString("跳过", screenWidth - 160, screenHeight - 30, 0);
            // skipBlink goes 0, then 2, then 4, which is reset to 0, so it alternates between 0
            // and 2 every frame.
            skipBlink += 2;
            if (skipBlink > 2) {
                skipBlink = 0;
            }
            graphics.setColor(255, 255, 255);
            // Ten lines, starting at x 100..109 and meeting at x 104 eight px lower, form a
            // downward wedge that jumps 2 px with skipBlink.
            for (int i = 0; i < 10; i++) {
                graphics.setClip(100, 45 + skipBlink, 40, 40);
                graphics.drawLine(100 + i, 45 + skipBlink, 104, 45 + skipBlink + 8);
            }
        }
    }

    private void animateMenu() {
        // Closing moves each row 20 px left per frame. A row starts moving once the row above is
        // past -50, and when the last row passes -80, play resumes with the selection reset.
        if (gameMenuClosing) {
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
                gameMenuClosing = false;
                gameMenuIndex = 0;
                menuOffset0 = menuOffset1 = menuOffset2 = menuOffset3 = -80;
            }
        } else {
            // Opening moves each row 20 px right until it reaches 0. From -80 a row takes 4
            // frames, and the next row starts on the frame the one above reaches 0.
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
        // The selected row is drawn 10 px further right, using the other half of menuSprite
        // (shifted 65 px) and the left column of gameMenuImage. The other rows use the column 50
        // px in. Labels in gameMenuImage sit 12 px apart, so rows 0..3 show source y 0, 12, 24 and
        // 36.
        if (gameMenuIndex == 0) {
            graphics.setClip(menuOffset0 + 10, 50, menuSprite.getWidth() / 2, menuSprite.getHeight());
            graphics.drawImage(menuSprite, menuOffset0 - 65 + 10, 50, 0);
            graphics.setClip(menuOffset0 + 7 + 10, 56, 50, 12);
            graphics.drawImage(gameMenuImage, menuOffset0 + 7 + 10, 56, 0);
        } else {
            graphics.setClip(menuOffset0, 50, menuSprite.getWidth() / 2, menuSprite.getHeight());
            graphics.drawImage(menuSprite, menuOffset0, 50, 0);
            graphics.setClip(menuOffset0 + 7, 56, 50, 12);
            graphics.drawImage(gameMenuImage, menuOffset0 + 7 - 50, 56, 0);
        }
        if (gameMenuIndex == 1) {
            graphics.setClip(menuOffset1 + 10, 80, menuSprite.getWidth() / 2, menuSprite.getHeight());
            graphics.drawImage(menuSprite, menuOffset1 - 65 + 10, 80, 0);
            graphics.setClip(menuOffset1 + 7 + 10, 86, 50, 12);
            graphics.drawImage(gameMenuImage, menuOffset1 + 7 + 10, 74, 0);
        } else {
            graphics.setClip(menuOffset1, 80, menuSprite.getWidth() / 2, menuSprite.getHeight());
            graphics.drawImage(menuSprite, menuOffset1, 80, 0);
            graphics.setClip(menuOffset1 + 7, 86, 50, 12);
            graphics.drawImage(gameMenuImage, menuOffset1 + 7 - 50, 74, 0);
        }
        if (gameMenuIndex == 2) {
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
        if (gameMenuIndex == 3) {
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

    /**
     * Draws the same layers as drawStage1Bg without advancing bgScrollA or drawing lightning, then
     * the map, all sprites and the HUD. It serves as the frozen picture for the paused states.
     */
    private void drawStage1() {
        graphics.setColor(3291204);
        graphics.fillRect(0, 0, screenWidth, tileSize * 2);
        graphics.setColor(9077911);
        graphics.fillRect(0, tileSize * 3, screenWidth, tileSize * 3);
        graphics.setColor(3291204);
        graphics.fillRect(0, tileSize * 6, screenWidth, tileSize * 3);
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
            flyers[i].drawSprite(graphics);
        }
        drawHeroSprite();
        drawHud();
    }

    /**
     * Frozen stage 2 picture for the paused states. Sprites are drawn but not updated.
     */
    private void drawStage2() {
        drawStage2Bg();
        drawMap(mapCol, mapRow, scrollX, scrollY, mapImage2);
        for (int i = 0; i < 4; i++) {
            enemies[i].draw(graphics);
        }
        for (int i = 0; i < 4; i++) {
            flyers[i].drawSprite(graphics);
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
            flyers[i].drawSprite(graphics);
        }
        drawHeroSprite();
        drawHud();
    }

    private void drawLoading(Graphics g) {
        // Progress runs 4, 8, … 100, and each window below holds two of those values. So
        // unloadMenu, loadGame and resetLevel each run twice: at 12 and 16, at 52 and 56, and at
        // 72 and 76. The loaders skip images that are already present, and resetLevel simply
        // builds the level again.
        loadProgress += 4;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(21670);
        g.fillRect(38, 149, 100, 1);
        g.setColor(6737151);
        g.fillRect(38, 147, loadProgress, 2);
        g.drawString("读取中... " + loadProgress + " %", 40, 160, 0);
        if (loadProgress > 10 && loadProgress < 20) {
            unloadMenu();
        }
        if (loadProgress > 50 && loadProgress < 60) {
            loadGame();
        }
        // resetLevel must follow loadGame because it reads manFrames[0].
        if (loadProgress > 70 && loadProgress < 80) {
            resetLevel();
        }
        // Progress lands exactly on 100 after 25 frames, which starts the briefing.
        if (loadProgress == 100) {
            state = 15;
            loadProgress = 0;
        }
    }

    /**
     * Counterpart of drawLoading for returning to the menu. Game sprites are dropped at 12 and 16,
     * menu images are reloaded at 52 and 56, and at 100 the menu starts with song 3.
     */
    private void drawMenuLoading(Graphics g) {
        loadProgress += 4;
        // The cap keeps the bar within its 100 px track.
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
            soundPlayer.playSong(3);
        }
    }

    private void drawMusicConfirm(Graphics g) {
        drawMenuFrame(g);
        g.setClip(0, 0, screenWidth, 220);
        g.setColor(255, 255, 255);
        g.drawString("是否开启音乐？", 35, 55, 0);
        g.drawString("是", 35 + 20, 50 + 50, 0);
        g.drawString("否", 35 + 60, 50 + 50, 0);
        // The underline sits under the yes option at x 53 or under the no option at x 93,
        // depending on musicOption.
        g.fillRect(53 + (musicOption == 0 ? 0 : 40), 50 + 70, 15, 3);
    }

    /**
     * Draws a filled, bordered box centred horizontally. Its height is (204 - 40) / 5 × 5 = 160,
     * starting at y 25. It has horizontal strips at the top and bottom and five vertical segments
     * per side, spaced (204 - 45) / 5 = 31 px apart.
     */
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
        // The clip keeps the help text inside the framed box, and helpIndex picks the first line.
        g.setClip((screenWidth - borderH.getWidth()) / 2, 25, borderH.getWidth(), (screenHeight - 45) / 5 * 5);
        drawTextBlock(helpText, helpIndex);
    }

    /**
     * Black bars close in on a rectangle that grows from the centre point (88, 110). Both
     * directions are fully open after 8 frames (wipeX 88, wipeY 120). Frames 9 and 10 draw nothing
     * visible, and the 11th call ends the wipe.
     */
    private void drawWipe(Graphics g) {
        if (wipeActive) {
            if (wipeX < 110) {
                g.setClip(0, 0, screenWidth, 220);
                wipeX += 11;
                wipeY += 15;
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, 110 - wipeY);
                g.fillRect(0, 110 + wipeY, screenWidth, 110);
                g.fillRect(0, 0, 88 - wipeX, 220);
                g.fillRect(88 + wipeX, 0, 88, 220);
            } else {
                wipeActive = false;
            }
        }
    }

    private void drawFade(Graphics g, int nextState) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // A new Random each frame places the dots afresh, so the star field flickers.
        Random random = new Random();
        g.setColor(255, 255, 255);
        // Dots per frame are 8 × (200 + fadeX): 1600 at first, 1360 after one step, 160 at -180,
        // and none at -210. This is what thins the star field out.
        for (int dots = 200 + fadeX; dots > 0; dots--) {
            // Each coordinate takes a random int made non-negative by >>> 1, modulo the screen
            // size grown by the negative fade value. With steps of -30 and -35 the divisors run
            // 176, 146, … -34 and 204, 169, … -41 and never reach zero. Other step sizes could
            // divide by zero. A negative divisor still leaves a non-negative remainder in Java.
            g.fillRect((random.nextInt() >>> 1) % (screenWidth + fadeX) - fadeX / 2, (random.nextInt() >>> 1) % (screenHeight + fadeY) - fadeY / 2, 2, 2);
            g.fillRect((random.nextInt() >>> 1) % (screenWidth + fadeX) - fadeX / 2, (random.nextInt() >>> 1) % (screenHeight + fadeY) - fadeY / 2, 1, 2);
            g.fillRect((random.nextInt() >>> 1) % (screenWidth + fadeX) - fadeX / 2, (random.nextInt() >>> 1) % (screenHeight + fadeY) - fadeY / 2, 1, 1);
            g.fillRect((random.nextInt() >>> 1) % (screenWidth + fadeX) - fadeX / 2, (random.nextInt() >>> 1) % (screenHeight + fadeY) - fadeY / 2, 2, 1);
            g.fillRect((random.nextInt() >>> 1) % (screenWidth + fadeX) - fadeX / 2, (random.nextInt() >>> 1) % (screenHeight + fadeY) - fadeY / 2, 1, 1);
            g.fillRect((random.nextInt() >>> 1) % (screenWidth + fadeX) - fadeX / 2, (random.nextInt() >>> 1) % (screenHeight + fadeY) - fadeY / 2, 1, 1);
            g.fillRect((random.nextInt() >>> 1) % (screenWidth + fadeX) - fadeX / 2, (random.nextInt() >>> 1) % (screenHeight + fadeY) - fadeY / 2, 1, 1);
            g.fillRect((random.nextInt() >>> 1) % (screenWidth + fadeX) - fadeX / 2, (random.nextInt() >>> 1) % (screenHeight + fadeY) - fadeY / 2, 1, 1);
        }
        // The first 5 frames hold the full field. Frames 6..12 each shrink the fade values,
        // taking fadeY from 0 to -245. Frame 13 switches state, so every fade lasts 13 frames.
        fadeTicks++;
        if (fadeTicks > 5) {
            if (fadeY > -220) {
                fadeX -= 30;
                fadeY -= 35;
            } else {
                state = nextState;
                fadeTicks = 0;
                fadeX = 0;
                fadeY = 0;
                // Starting the wipe here gives the next drawing state an opening wipe. The loading
                // states do not draw it, so it is still pending when the briefing begins and holds
                // the banner back until it has opened.
                wipeX = wipeY = 0;
                wipeActive = true;
            }
        }
    }

    /**
     * The splash image is centred on white for frames 1..9. On the tenth frame the menu starts
     * with song 3 and the splash images are released.
     */
    private void drawSplash() {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        this.splashTicks++;
        if (this.splashTicks < 10) {
            graphics.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - splashImage.getHeight()) / 2, 0);
        } else {
            this.state = 1;
            soundPlayer.playSong(3);
            unloadSplash();
        }
    }

    private void updateIntro() {
        // Stage is forced to 0 on every menu frame, so a new game starts on stage 0 unless the
        // continue item sets another stage.
        stage = 0;
        if (!introDone) {
            introTicks++;
        }
        // introTicks starts counting at 1. Ticks 1..5 lower the logo by 50 (logoY -29 becomes
        // 21) and ticks 6..13 advance bobIndex to 8, the last bobOffsets entry. Ticks 14..40 sweep
        // flashX from -5 to 157. Ticks 41..85 lift the logo off screen and slide the menu items 90
        // px left. planeX gains 3 on each of ticks 1..40, ending at 30.
        if (introTicks < 6) {
            logoY += 10;
            planeX += 3;
        } else {
            if (introTicks < 14) {
                bobIndex++;
                planeX += 3;
            } else if (introTicks < 41) {
                flashX += 6;
                planeX += 3;
            } else if (introTicks < 86) {
                logoY -= 10;
                tileScroll -= 2;
                for (int i = 0; i < 5; i++) {
                    menuXs[i] -= 2;
                }
            } else {
                if (introTicks == 86) {
                    introDone = true;
                }
            }
        }
        // After ticks 41..85 the items have moved 90 px left, giving menuXs {19, -45, 111, 31,
        // 133}. The default item 3 at x 31 is therefore already inside the 30..35 window and
        // nothing moves.
        if (introDone) {
            switch (menuIndex) {
                // Whichever item is selected, all five shift together by menuStep (5) until that
                // item's x is inside 30..35. A window 6 px wide with a step of 5 always stops
                // inside it. The tile background moves with them through tileScroll.
                case 0:
                    if (menuXs[0] > 35) {
                        tileScroll -= menuStep;
                        for (int i = 0; i < 5; i++) {
                            menuXs[i] -= menuStep;
                        }
                    } else {
                        if (menuXs[0] < 30) {
                            tileScroll += menuStep;
                            for (int i = 0; i < 5; i++) {
                                menuXs[i] += menuStep;
                            }
                        }
                    }
                    break;
                case 1:
                    if (menuXs[1] > 35) {
                        tileScroll -= menuStep;
                        for (int i = 0; i < 5; i++) {
                            menuXs[i] -= menuStep;
                        }
                    } else {
                        if (menuXs[1] < 30) {
                            tileScroll += menuStep;
                            for (int i = 0; i < 5; i++) {
                                menuXs[i] += menuStep;
                            }
                        }
                    }
                    break;
                case 2:
                    if (menuXs[2] > 35) {
                        tileScroll -= menuStep;
                        for (int i = 0; i < 5; i++) {
                            menuXs[i] -= menuStep;
                        }
                    } else {
                        if (menuXs[2] < 30) {
                            tileScroll += menuStep;
                            for (int i = 0; i < 5; i++) {
                                menuXs[i] += menuStep;
                            }
                        }
                    }
                    break;
                case 3:
                    if (menuXs[3] > 35) {
                        tileScroll -= menuStep;
                        for (int i = 0; i < 5; i++) {
                            menuXs[i] -= menuStep;
                        }
                    } else {
                        if (menuXs[3] < 30) {
                            tileScroll += menuStep;
                            for (int i = 0; i < 5; i++) {
                                menuXs[i] += menuStep;
                            }
                        }
                    }
                    break;
                case 4:
                    if (menuXs[4] > 35) {
                        tileScroll -= menuStep;
                        for (int i = 0; i < 5; i++) {
                            menuXs[i] -= menuStep;
                        }
                    } else {
                        if (menuXs[4] < 30) {
                            tileScroll += menuStep;
                            for (int i = 0; i < 5; i++) {
                                menuXs[i] += menuStep;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Drawing order: tile background, all items, the selected item on top of them, then the
        // title and flame, which are only drawn during the intro.
        drawScrollingTiles(tileScroll);
        drawMenuItems();
        drawSelectedItem();
        drawLogo();
        drawFlame();
    }

    /**
     * Draws 36 cells of 44 × 55 px. speed is the current tileScroll offset, not a rate.
     */
    private void drawScrollingTiles(int speed) {
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 9; col++) {
                graphics.drawImage(menuIcons[bgTiles[row][col]], col * 44 + speed, row * 55, 0);
            }
        }
    }

    /**
     * Drawn only before introDone. titleRight is revealed through a 5 px window at flashX. The
     * star shows while flashX lies between titleRight's width and 15 px past it, which at 6 px
     * steps is two or three frames.
     */
    private void drawLogo() {
        if (!introDone) {
            graphics.setClip(logoX, logoY + bobOffsets[bobIndex], titleLeft.getWidth(), titleLeft.getHeight());
            graphics.drawImage(titleLeft, logoX, logoY + bobOffsets[bobIndex], 0);
            graphics.setClip(logoX + flashX + 2, logoY + 3, 5, titleRight.getHeight());
            graphics.drawImage(titleRight, logoX + 2, logoY + 3, 0);
            if (flashX > titleRight.getWidth()) {
                if (flashX < titleRight.getWidth() + 15) {
                    graphics.setClip(logoX + titleRight.getWidth(), logoY + bobOffsets[bobIndex], titleLeft.getWidth(), titleLeft.getHeight());
                    graphics.drawImage(starImage, logoX + titleRight.getWidth(), logoY + bobOffsets[bobIndex], 0);
                    return;
                }
            }
        }
    }

    /**
     * During the intro menuPics[3] is drawn here as the flying image; drawMenuItems draws it at
     * item 3 only after introDone. The second flame frame comes from source row 13 of fireImage
     * and is drawn 9 px further left.
     */
    private void drawFlame() {
        if (!introDone) {
            graphics.setClip(planeX, 107, 99, 58);
            graphics.drawImage(menuPics[3], planeX, 107, 0);
            flameFrame++;
            if (flameFrame > 1) {
                flameFrame = 0;
            }
            graphics.setClip(planeX - 3 - 9 * flameFrame, 118, 22, 13);
            graphics.drawImage(fireImage, planeX - 3 - 9 * flameFrame, 118 - 13 * flameFrame, 0);
        }
    }

    /**
     * Each item has a picture and a label plate. The picture's clip is half its height: the
     * selected item shows the top half and the others show the bottom half.
     */
    private void drawMenuItems() {
        graphics.setClip(menuXs[0], menuYs[0], menuPics[0].getWidth(), menuPics[0].getHeight() / 2);
        graphics.drawImage(menuPics[0], menuXs[0], menuYs[0] - ((menuIndex == 0) ? 0 : menuPics[0].getHeight() / 2), 0);
        // Plates use the unselected half of menuSprite. drawSelectedItem later covers the selected
        // plate.
        graphics.setClip(menuXs[0] + 20, menuYs[0] + 40, menuSprite.getWidth() / 2, menuSprite.getHeight());
        graphics.drawImage(menuSprite, menuXs[0] + 20, menuYs[0] + 40, 0);
        graphics.setClip(menuXs[0] + 14 + 20, menuYs[0] + 6 + 40, 36, 12);
        // The -96 offset shows the unselected variant of the label. drawSelectedItem redraws the
        // selected item without it.
        graphics.drawImage(fontImage, menuXs[0] + 14 + 20 - 96, menuYs[0] + 6 + 40, 0);
        graphics.setClip(menuXs[1], menuYs[1], menuPics[1].getWidth(), menuPics[1].getHeight() / 2);
        graphics.drawImage(menuPics[1], menuXs[1], menuYs[1] - ((menuIndex == 1) ? 0 : menuPics[1].getHeight() / 2), 0);
        graphics.setClip(menuXs[1], menuYs[1] + 60, menuSprite.getWidth() / 2, menuSprite.getHeight());
        graphics.drawImage(menuSprite, menuXs[1], menuYs[1] + 60, 0);
        graphics.setClip(menuXs[1] + 8, menuYs[1] + 6 + 60, 24, 12);
        graphics.drawImage(fontImage, menuXs[1] + 8 - 96, menuYs[1] - 12 + 6 + 60, 0);
        graphics.setClip(menuXs[1] + 24 + 8, menuYs[1] + 6 + 60, 24, 12);
        graphics.drawImage(fontImage, menuXs[1] + 24 - 12 + 8 - 96, menuYs[1] + 6 + 60, 0);
        graphics.setClip(menuXs[2], menuYs[2], menuPics[2].getWidth(), menuPics[2].getHeight() / 2);
        graphics.drawImage(menuPics[2], menuXs[2], menuYs[2] - ((menuIndex == 2) ? 0 : menuPics[2].getHeight() / 2), 0);
        graphics.setClip(menuXs[2] + 20, menuYs[2] + 60, menuSprite.getWidth() / 2, menuSprite.getHeight());
        graphics.drawImage(menuSprite, menuXs[2] + 20, menuYs[2] + 60, 0);
        graphics.setClip(menuXs[2] + 20 + 20, menuYs[2] + 6 + 60, 24, 12);
        graphics.drawImage(fontImage, menuXs[2] - 36 + 20 + 20 - 96, menuYs[2] + 6 + 60, 0);
        // Skipped during the intro because drawFlame is showing the same image as the flying
        // picture.
        if (introDone) {
            graphics.setClip(menuXs[3], menuYs[3], menuPics[3].getWidth(), menuPics[3].getHeight() / 2);
            graphics.drawImage(menuPics[3], menuXs[3], menuYs[3] - ((menuIndex == 3) ? 0 : menuPics[3].getHeight() / 2), 0);
        }
        graphics.setClip(menuXs[3] + 20, menuYs[3] + 60, menuSprite.getWidth() / 2, menuSprite.getHeight());
        graphics.drawImage(menuSprite, menuXs[3] + 20, menuYs[3] + 60, 0);
        graphics.setClip(menuXs[3] + 20 + 20, menuYs[3] + 6 + 60, 24, 12);
        graphics.drawImage(fontImage, menuXs[3] - 60 + 20 + 20 - 96, menuYs[3] + 6 + 60, 0);
        graphics.setClip(menuXs[4], menuYs[4], menuPics[4].getWidth(), menuPics[4].getHeight() / 2);
        graphics.drawImage(menuPics[4], menuXs[4], menuYs[4] - ((menuIndex == 4) ? 0 : menuPics[4].getHeight() / 2), 0);
        graphics.setClip(menuXs[4] + 20, menuYs[4] + 40, menuSprite.getWidth() / 2, menuSprite.getHeight());
        graphics.drawImage(menuSprite, menuXs[4] + 20, menuYs[4] + 40, 0);
        graphics.setClip(menuXs[4] + 20 + 20, menuYs[4] + 6 + 40, 24, 12);
        graphics.drawImage(fontImage, menuXs[4] - 24 + 20 + 20 - 96, menuYs[4] - 12 + 6 + 40, 0);
    }

    /**
     * Redraws the selected item's plate with the sprite shifted 65 px, and its label without the
     * 96 px shift. Label sources: item 0 at x 0 (36 px wide), item 2 at x 36, item 3 at x 60, item
     * 4 at x 24 one 12 px row down. Item 1 is two 24 px pieces, from x 0 one row down and from x
     * 12 on the first row.
     */
    private void drawSelectedItem() {
        switch (menuIndex) {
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
                // unselected until introDone even though menuIndex starts at 3.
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

    /**
     * Draws the exit picture over everything on every frame. exitTimer counts from 1 up to 31, so
     * start.instance.quit() is called after about 30 frames.
     */
    private void drawExit() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(exitImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        exitTimer = exitTimer > 31 ? 0 : exitTimer + 1;
        if (exitTimer > 30) {
            start.instance.quit();
        }
    }

    private void updateGame() {
        // Order matters. Movement and attacks update positions and hit flags before anything is
        // drawn, the guard and hurt sparks are drawn right after the enemies, and checkCollisions
        // inside drawHud sets playerNear for the next tick's updates.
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
        if (guardHitFlag) {
            drawGuardHitFx();
        }
        if (enemyHurtFlag) {
            drawEnemyHurtFx();
        }
        updateFlyers();
        drawItems();
        drawHeroSprite();
        if (blocked) {
            drawBlockSpark();
        }
        if (hurt) {
            drawHurtSpark();
        }
        drawHeroHit();
        drawEffects();
        drawHud();
        checkWin();
    }

    private void drawHeroHit() {
        // Once health reaches 0, the explosion plays at the hero, stepping 26 px through
        // playerHitImage each frame.
        if (hpBar <= 0) {
            graphics.setClip(heroX + (facingLeft ? 0 : 5), heroY + 20, 26, 26);
            graphics.drawImage(playerHitImage, heroX + (facingLeft ? 0 : 5) - 26 * explodeFrame, heroY + 20, 0);
            explodeFrame++;
            // The explosion sheet has 3 frames 26 px wide. After the third the session is shown on
            // page 1 (revive) and the game moves to the fail state.
            if (explodeFrame > 2) {
                session.page = 1;
                session.show();
                // heroFrame -1 matches no case in drawHeroSprite, so the hero disappears on the
                // frozen fail screen.
                heroFrame = -1;
                explodeFrame = 0;
                state = 16;
            }
        }
    }

    private void checkWin() {
        // The stage is cleared only when all four flyers are destroyed and all four enemies are
        // dead.
        if (flyers[0].dead && enemies[0].dead && flyers[1].dead && enemies[1].dead && flyers[2].dead && enemies[2].dead && flyers[3].dead && enemies[3].dead) {
            stageClear = true;
        }
        // Clearing goes through state 11, a fade to game loading. stage has already been advanced,
        // so loadGame picks the next stage's images. After the third stage, state 12 returns to
        // the menu instead.
        if (stageClear) {
            SoundPlayer.stop();
            state = 11;
            stage++;
            // The session screen is shown only when its state is 0.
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
        // bloodRefill adds 2 hp per frame for 20 frames (40 hp, capped at 60) and holds the hero
        // in action 4. energyRefill does the same for energyBar. The two effects share refillTicks
        // and refillFrame.
        if (bloodRefill) {
            moveLeft = false;
            moveRight = false;
            heroAction = 4;
            refillTicks++;
            hpBar += 2;
            if (refillTicks == 20) {
                heroAction = 0;
                refillTicks = 0;
                bloodRefill = false;
            }
            refillFrame++;
            if (refillFrame > 2) {
                refillFrame = 0;
            }
            // addBloodImage is a 3-frame strip of 34 px frames and addEnergyImage one of 30 px
            // frames, both stepped by refillFrame.
            graphics.setClip(heroX + 3, heroY + 25, 34, 35);
            graphics.drawImage(addBloodImage, heroX + 3 - 34 * refillFrame, heroY + 25, 0);
        }
        if (energyRefill) {
            moveLeft = false;
            moveRight = false;
            heroAction = 4;
            refillTicks++;
            energyBar += 2;
            if (refillTicks == 20) {
                heroAction = 0;
                refillTicks = 0;
                energyRefill = false;
            }
            refillFrame++;
            if (refillFrame > 2) {
                refillFrame = 0;
            }
            graphics.setClip(heroX + 3, heroY + 25, 30, 40);
            graphics.drawImage(addEnergyImage, heroX + 3 - 30 * refillFrame, heroY + 25, 0);
        }
    }

    private void drawItems() {
        for (int i = 0; i < 4; i++) {
            enemies[i].drawItem(graphics);
        }
    }

    /**
     * Every flyer is updated, dead or not, and only living ones are drawn. When a flyer hit was
     * registered, the hit image is drawn at every living flyer this tick and the flag is cleared.
     */
    private void updateFlyers() {
        for (int i = 0; i < 4; i++) {
            flyers[i].update();
            if (!flyers[i].dead) {
                flyers[i].drawSprite(graphics);
            }
        }
        if (flyerHitFlag) {
            for (int i = 0; i < 4; i++) {
                if (!flyers[i].dead) {
                    graphics.setClip(flyers[i].x + 17, flyers[i].y + 20, 20, 16);
                    graphics.drawImage(hitImage, flyers[i].x + 17 - 10, flyers[i].y + 20, 0);
                    flyerHitFlag = false;
                }
            }
        }
    }

    /**
     * Also runs checkCollisions, so the frozen stage pictures update playerNear and the enemy bars
     * as well.
     */
    private void drawHud() {
        drawBars();
        checkCollisions();
    }

    private void drawBars() {
        // Bars are clamped to 0..60 here, once per frame.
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
        // bloodBar holds the frame in rows 0..10, the health fill from row 11 and the energy fill
        // from row 15. Clipping to hpBar or energyBar pixels shows one pixel per point.
        graphics.setClip(20, barY + 10, 60, 11);
        graphics.drawImage(bloodBar, 20, barY + 10, 0);
        graphics.setClip(20, barY + 11, hpBar, 4);
        graphics.drawImage(bloodBar, 20, barY + 11 - 11, 0);
        graphics.setClip(20, barY + 16, energyBar, 4);
        graphics.drawImage(bloodBar, 20, barY + 16 - 15, 0);
        graphics.setClip(2, barY + 6, 18, 19);
        graphics.drawImage(headIcon, 2, barY + 6, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 0, 0);
        // The text ends at the screen's bottom-right corner.
        graphics.drawString("购买", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void checkCollisions() {
        for (int i = 0; i < 4; i++) {
            // Hero map column = mapCol + (heroX - scrollX) / 24; heroX 60, scrollX -12 and mapCol
            // 10 give 13. Enemies count as near within three columns of their range and flyers
            // within five, both bounds exclusive.
            if (mapCol + (heroX - scrollX) / tileSize < enemies[i].maxCol + 3 && mapCol + (heroX - scrollX) / tileSize > enemies[i].minCol - 3) {
                enemies[i].playerNear = true;
            } else {
                enemies[i].playerNear = false;
            }
            if (mapCol + (heroX - scrollX) / tileSize < flyers[i].rangeMax + 5 && mapCol + (heroX - scrollX) / tileSize > flyers[i].rangeMin - 5) {
                flyers[i].playerNear = true;
            } else {
                flyers[i].playerNear = false;
            }
            // Once flyer i is destroyed, enemy i's bar rises by 4 each frame. Index i pairs each
            // enemy with its flyer.
            if (flyers[i].dead && enemies[i].barY > 0) {
                enemies[i].barY -= 4;
            }
            // Bars for every enemy and flyer are drawn each tick.
            enemies[i].drawBar(graphics);
            flyers[i].drawBar(graphics);
        }
    }

    private void updateEnemies() {
        for (int i = 0; i < 4; i++) {
            // Each enemy runs its AI and is then drawn, in index order.
            enemies[i].updateAi();
            enemies[i].draw(graphics);
        }
    }

    /**
     * Draws the guard spark beside every enemy, on the side it faces, then clears the flag.
     */
    private void drawGuardHitFx() {
        for (int i = 0; i < 4; i++) {
            graphics.setClip(enemies[i].posX + (enemies[i].facingLeft ? 0 : 35), enemies[i].posY - 10, 10, 10);
            graphics.drawImage(hitImage, enemies[i].posX + (enemies[i].facingLeft ? 0 : 35), enemies[i].posY - 10, 0);
            guardHitFlag = false;
        }
    }

    /**
     * Draws the hurt spark from source x 10 of hitImage over every enemy, then clears the flag.
     */
    private void drawEnemyHurtFx() {
        for (int i = 0; i < 4; i++) {
            graphics.setClip(enemies[i].posX + (enemies[i].facingLeft ? 0 : 20), enemies[i].posY + 10, 20, 16);
            graphics.drawImage(hitImage, enemies[i].posX + (enemies[i].facingLeft ? 0 : 20) - 10, enemies[i].posY + 10, 0);
            enemyHurtFlag = false;
        }
    }

    private void drawBlockSpark() {
        // Follows the hero's drawn height: the jump lift in action 3 plus both combo offsets, so
        // the spark stays on an airborne hero.
        graphics.setClip(heroX + (facingLeft ? -10 : 25), heroY + 5 + ((heroAction == 3) ? jumpAttackLift[jumpAttackIdx] : 0) + jumpOffsets[fireComboIdx] + jumpOffsets[upComboIdx], 26, 26);
        graphics.drawImage(playerHitImage, heroX + (facingLeft ? -10 : 25), heroY + 5 + ((heroAction == 3) ? jumpAttackLift[jumpAttackIdx] : 0) + jumpOffsets[fireComboIdx] + jumpOffsets[upComboIdx], 0);
        blocked = false;
    }

    private void drawHurtSpark() {
        // Same placement scheme as the block spark but 15 px lower, using source x 26, the second
        // frame of playerHitImage.
        graphics.setClip(heroX + (facingLeft ? 0 : 5), heroY + 20 + ((heroAction == 3) ? jumpAttackLift[jumpAttackIdx] : 0) + jumpOffsets[fireComboIdx] + jumpOffsets[upComboIdx], 26, 26);
        graphics.drawImage(playerHitImage, heroX + (facingLeft ? 0 : 5) - 26, heroY + 20 + ((heroAction == 3) ? jumpAttackLift[jumpAttackIdx] : 0) + jumpOffsets[fireComboIdx] + jumpOffsets[upComboIdx], 0);
        hurt = false;
    }

    private void drawStage1Bg() {
        graphics.setColor(3291204);
        graphics.fillRect(0, 0, screenWidth, tileSize * 2);
        graphics.setColor(9077911);
        graphics.fillRect(0, tileSize * 3, screenWidth, tileSize * 3);
        graphics.setColor(3291204);
        graphics.fillRect(0, tileSize * 6, screenWidth, tileSize * 3);
        // The sky drifts 1 px per tick, or 2 px while moving left. Wrapping at 48 keeps the ten
        // tiles drawn from x -48 covering the screen.
        if (moveLeft) {
            bgScrollA += 2;
        } else {
            bgScrollA++;
        }
        if (bgScrollA > 48) {
            bgScrollA = 0;
        }
        for (int i = 0; i < 10; i++) {
            graphics.setClip(-48 + i * tileSize + bgScrollA, tileSize * 1, tileSize, tileSize);
            graphics.drawImage(backImage1, -48 + i * tileSize + bgScrollA, tileSize * 1, 0);
            graphics.setClip(-48 + i * tileSize + bgScrollA, tileSize * 2, tileSize, tileSize);
            // The second row draws the image one tile further left, so it shows a different source
            // tile than the first row.
            graphics.drawImage(backImage1, -48 - tileSize + (i * tileSize) + bgScrollA, tileSize * 2, 0);
        }
        for (int i = 0; i < 5; i++) {
            graphics.setClip(-48 + (i * tileSize * 2) + bgScrollB, tileSize * 5, tileSize * 2, tileSize * 2);
            graphics.drawImage(backImage1, -48 + (tileSize * 2 * i) + bgScrollB, tileSize * 5 - tileSize, 0);
        }

        // Each tick a fresh Random picks the lightning x (0..6 tiles) and gives a 1 in 11 chance
        // of a flash.
        Random random = new Random();
        bgFrame++;
        if (bgFrame > 1) {
            bgFrame = 0;
        }
        randomTile = (random.nextInt() >>> 1) % 7;
        // occasional lightning flash
        if ((random.nextInt() >>> 1) % 11 == 0) {
            graphics.setClip(0, 0, screenWidth, 220);
            graphics.setColor(7304577);
            graphics.fillRect(0, 0, screenWidth, tileSize * 2);
            graphics.setColor(13091284);
            graphics.fillRect(0, tileSize * 3, screenWidth, tileSize * 3);
            graphics.setColor(7304577);
            graphics.fillRect(0, tileSize * 6, screenWidth, tileSize * 3);
            // The flash redraws the sky rows and the lower strip from source x 48 of backImage1,
            // with the bolt from dianImage drawn between them.
            for (int i = 0; i < 10; i++) {
                graphics.setClip(-48 + i * tileSize + bgScrollA, tileSize * 1, tileSize, tileSize);
                graphics.drawImage(backImage1, -48 + i * tileSize + bgScrollA - 48, tileSize * 1, 0);
                graphics.setClip(-48 + i * tileSize + bgScrollA, tileSize * 2, tileSize, tileSize);
                graphics.drawImage(backImage1, -48 - tileSize + (i * tileSize) + bgScrollA - 48, tileSize * 2, 0);
            }
            // Lightning frame 0 is the left 40 px of dianImage at y 50. Frame 1 shows source x 40
            // onward in an 80 px clip at y 10.
            if (bgFrame == 0) {
                graphics.setClip(randomTile * 24, 50, 40, 101);
                graphics.drawImage(dianImage, randomTile * 24, 50, 0);
            } else if (bgFrame == 1) {
                graphics.setClip(randomTile * 24, 10, 80, 101);
                graphics.drawImage(dianImage, randomTile * 24 - 40, 10, 0);
            }
            for (int i = 0; i < 5; i++) {
                graphics.setClip(-48 + (i * tileSize * 2) + bgScrollB, tileSize * 5, tileSize * 2, tileSize * 2);
                graphics.drawImage(backImage1, -48 + (tileSize * 2 * i) + bgScrollB - 48, tileSize * 5 - tileSize, 0);
            }
        }
    }

    /**
     * Fills rows 0..4 with the single source tile at (144, 24) of backImage2, except one cell at
     * (48, 48) that gets the tile at (168, 24). Row 5 uses source (144, 0). Three 144 × 48 strips
     * from source (0, 0) are then scrolled by bgScrollB.
     */
    private void drawStage2Bg() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, 220);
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

    /**
     * Draws eight 24 × 72 columns from source (192, 0) of backImage3 at y 72, then three 192 × 72
     * strips from source (0, 0) at y 144, scrolled by bgScrollB, which wraps at 192.
     */
    private void drawStage3Bg() {
        graphics.setColor(10200782);
        graphics.fillRect(0, 0, screenWidth, 220);
        for (int k = 0; k < 8; k++) {
            graphics.setClip(tileSize * k, tileSize * 3, tileSize * 1, tileSize * 3);
            graphics.drawImage(backImage3, -8 * tileSize + (k * tileSize), (3 * tileSize), 0);
        }
        for (int k1 = 0; k1 < 3; k1++) {
            graphics.setClip(-192 + (k1 * tileSize * 8) + bgScrollB, tileSize * 6, tileSize * 8, tileSize * 3);
            graphics.drawImage(backImage3, -192 + (k1 * tileSize * 8) + bgScrollB, tileSize * 6, 0);
        }
    }

    /**
     * The map scrolls 12 px per tick in the held direction. moveHero and moveHeroBack then raise
     * or lower the hero 6 px on slope tiles, and checkTileMove slides a standing hero down slopes.
     */
    private void updateMovement() {
        if (moveRight) {
            scrollLeft(moveSpeed / 5);
        }
        if (moveLeft) {
            scrollRight(moveSpeed / 5);
        }
        moveHero(moveSpeed / 10, moveLeft, moveRight);
        moveHeroBack(moveSpeed / 10, moveLeft, moveRight);
        checkTileMove();
    }

    /**
     * Climbing. While moving, if the tile at the upper probe is one of the stage's uphill ids for
     * that direction, heroY goes up by step. Each stage has its own ids because the tilesets
     * differ.
     */
    private void moveHero(int step, boolean left, boolean right) {
        if (stage == 0) {
            if (right) {
                if (isTileAbove(25) || isTileAbove(9)) {
                    heroY -= step;
                }
            }
            if (left) {
                if (isTileAbove(26) || isTileAbove(19)) {
                    heroY -= step;
                }
            }
        } else {
            if (stage == 1) {
                if (right) {
                    if (isTileAbove(18) || isTileAbove(17)) {
                        heroY -= step;
                    }
                }
                if (left) {
                    if (isTileAbove(15) || isTileAbove(19)) {
                        heroY -= step;
                    }
                }
            } else if (stage == 2) {
                if (right) {
                    if (isTileAbove(5) || isTileAbove(2)) {
                        heroY -= step;
                    }
                }
                if (left) {
                    if (isTileAbove(3) || isTileAbove(8)) {
                        heroY -= step;
                    }
                }
            }
        }
    }

    /**
     * Descending. Uses the opposite pairing of direction and ids, tested at the lower probe. On
     * stage 0 the hero climbs over 25 and 9 going right and descends over them going left.
     */
    private void moveHeroBack(int step, boolean left, boolean right) {
        if (stage == 0) {
            if (left) {
                if (isTileBelow(25) || isTileBelow(9)) {
                    heroY += step;
                }
            }
            if (right) {
                if (isTileBelow(26) || isTileBelow(19)) {
                    heroY += step;
                }
            }
        } else {
            if (stage == 1) {
                if (left) {
                    if (isTileBelow(18) || isTileBelow(17)) {
                        heroY += step;
                    }
                }
                if (right) {
                    if (isTileBelow(15) || isTileBelow(19)) {
                        heroY += step;
                    }
                }
            } else if (stage == 2) {
                if (left) {
                    if (isTileBelow(5) || isTileBelow(2)) {
                        heroY += step;
                    }
                }
                if (right) {
                    if (isTileBelow(3) || isTileBelow(8)) {
                        heroY += step;
                    }
                }
            }
        }
    }

    /**
     * A standing hero over a slope id is scrolled downhill 12 px and lowered 6 px each tick, so it
     * slides until it is off the slope.
     */
    private void checkTileMove() {
        if (stage == 0) {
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
        // Each window stays open for 5 ticks after KEY_NUM1. The counter closes it on the 6th,
        // clearing any press that did not start a combo.
        if (fireComboOpen) {
            fireComboTicks++;
            if (fireComboTicks > 5) {
                fireComboOpen = false;
                fireComboPressed = false;
                fireComboTicks = 0;
            }
        }
        if (upComboOpen) {
            upComboTicks++;
            if (upComboTicks > 5) {
                upComboOpen = false;
                upComboPressed = false;
                upComboTicks = 0;
            }
        }
        // One tick of the current action. The ground attack and jump attack apply damage only
        // after their last frame; the combos apply it on every frame.
        switch (heroAction) {
            case 0:
                heroFrame = 0;
                if (fireComboOpen && fireComboPressed) {
                    heroAction = 5;
                }
                if (upComboOpen && upComboPressed) {
                    heroAction = 6;
                }
                // Id 0 below the hero means there is no ground, so standing or walking onto a gap
                // starts a fall.
                if (isTileBelow(0)) {
                    heroAction = 7;
                    return;
                }
                break;
            case 1:
                heroFrame = walkFrames[walkIdx];
                walkIdx++;
                if (walkIdx > 2) {
                    walkIdx = 0;
                }
                if (isTileBelow(0)) {
                    heroAction = 7;
                    return;
                }
                break;
            case 2:
                moveRight = false;
                moveLeft = false;
                heroFrame = attackFrames[attackIdx];
                attackIdx++;
                // Damage lands on the tick after the fourth frame is shown. A guarding enemy (mode
                // 2) loses 5 guard and may be pushed 4 px. If that takes guard to 0 or below, the
                // second test hurts it in the same tick: guard 5 becomes 0, then hp drops by 4.
                if (attackIdx > 3) {
                    attackIdx = 0;
                    heroAction = 0;
                    for (int i = 0; i < 4; i++) {
                        // The hero's hit box is 33 × 53, starting 30 px ahead of heroX on the
                        // facing side. The enemy's box is 44 × 53, at posX + 10 or posX + 2.
                        if (enemies[i].mode == 2 && rectOverlap(heroX + (facingLeft ? -30 : 30), heroY, 33, 53, enemies[i].posX + (enemies[i].facingLeft ? 10 : 2), enemies[i].posY, 44, 53)) {
                            if (facingLeft) {
                                // An enemy is pushed left only while its map column is above 24,
                                // and pushed right only while it is below 30.
                                if ((mapCol + (enemies[i].posX - scrollX) / tileSize) > 24) {
                                    enemies[i].posX -= 4;
                                }
                            } else if ((mapCol + (enemies[i].posX - scrollX) / tileSize) < 30) {
                                enemies[i].posX += 4;
                            }
                            enemies[i].guard -= 5;
                            if (enemies[i].animFrame < 8 && enemies[i].guard > 0) {
                                guardHitFlag = true;
                            }
                        }
                        if (enemies[i].mode != 1 && (enemies[i].mode != 2 || enemies[i].guard <= 0)
                                && rectOverlap(heroX + (facingLeft ? -30 : 30), heroY, 33, 53, enemies[i].posX + (enemies[i].facingLeft ? 10 : 2), enemies[i].posY, 44, 53)) {
                            enemies[i].mode = 4;
                            enemies[i].hp -= 4;
                            if (enemies[i].hp > 0) {
                                enemyHurtFlag = true;
                            }
                            // An hp of exactly 0 leaves the enemy in mode 4. Only a negative hp
                            // switches it to mode 5.
                            if (enemies[i].hp < 0) {
                                enemies[i].mode = 5;
                            }
                        }
                    }
                    return;
                }
                break;
            case 3:
                heroFrame = jumpAttackFrames[jumpAttackIdx];
                jumpAttackIdx++;
                if (jumpAttackIdx > 6) {
                    for (int i = 0; i < 4; i++) {
                        if (enemies[i].mode == 2 && rectOverlap(heroX + (facingLeft ? -30 : 30), heroY, 33, 53, enemies[i].posX + (enemies[i].facingLeft ? 10 : 2), enemies[i].posY, 44, 53)) {
                            if (facingLeft) {
                                if ((mapCol + (enemies[i].posX - scrollX) / tileSize) > 24) {
                                    enemies[i].posX -= 4;
                                }
                            } else if ((mapCol + (enemies[i].posX - scrollX) / tileSize) < 30) {
                                enemies[i].posX += 4;
                            }
                            enemies[i].guard -= 5;
                            if (enemies[i].animFrame < 8 && enemies[i].guard > 0) {
                                guardHitFlag = true;
                            }
                        }
                        if (enemies[i].mode != 1 && (enemies[i].mode != 2 || enemies[i].guard <= 0)
                                && rectOverlap(heroX + (facingLeft ? -30 : 30), heroY, 33, 53, enemies[i].posX + (enemies[i].facingLeft ? 10 : 2), enemies[i].posY, 44, 53)) {
                            enemies[i].mode = 4;
                            enemies[i].hp -= 4;
                            if (enemies[i].hp > 0) {
                                enemyHurtFlag = true;
                            }
                            if (enemies[i].hp < 0) {
                                enemies[i].mode = 5;
                            }
                        }
                        // jumpAttackIdx is reset inside the loop, so it is already 0 when the loop
                        // ends. The action then falls back to walking or idle depending on whether
                        // a direction is still held.
                        jumpAttackIdx = 0;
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
                // Action 4 only holds frame 3. It ends on key release, or when a refill finishes.
                heroFrame = 3;
                return;
            case 5:
                // The hero slides 12 px per tick in the facing direction during indices 5..9, and
                // half that, 6 px, is used for slope height.
                heroFrame = comboFrames[fireComboIdx];
                if (facingLeft) {
                    slideRight = false;
                    slideLeft = true;
                    scrollRight(slideSteps[fireComboIdx]);
                    moveHero(slideSteps[fireComboIdx] / 2, slideLeft, slideRight);
                    moveHeroBack(slideSteps[fireComboIdx] / 2, slideLeft, slideRight);
                } else {
                    slideRight = true;
                    slideLeft = false;
                    scrollLeft(slideSteps[fireComboIdx]);
                    moveHero(slideSteps[fireComboIdx] / 2, slideLeft, slideRight);
                    moveHeroBack(slideSteps[fireComboIdx] / 2, slideLeft, slideRight);
                }
                // The index advances before the hit test, so the hit box uses the next frame's
                // jump offset. After index 12 the combo resets and clears its flags.
                fireComboIdx++;
                if (fireComboIdx > 12) {
                    heroAction = 0;
                    fireComboIdx = 0;
                    fireComboOpen = false;
                    fireComboPressed = false;
                    fireComboTicks = 0;
                    slideRight = false;
                    slideLeft = false;
                }
                // Combos hit on every tick. A guarding enemy loses 2 guard, any other enemy loses
                // 1 hp, and each hit costs 1 energy.
                for (int i = 0; i < 4; i++) {
                    if (enemies[i].mode != 1 && enemies[i].mode == 2
                            && rectOverlap(heroX + (facingLeft ? -30 : 30), heroY + jumpOffsets[fireComboIdx], 33, 53, enemies[i].posX + (enemies[i].facingLeft ? 10 : 2), enemies[i].posY, 44, 53)) {
                        if (facingLeft) {
                            if ((mapCol + (enemies[i].posX - scrollX) / tileSize) > 24) {
                                enemies[i].posX -= 4;
                            }
                        } else if ((mapCol + (enemies[i].posX - scrollX) / tileSize) < 30) {
                            enemies[i].posX += 4;
                        }
                        energyBar--;
                        enemies[i].guard -= 2;
                        if (enemies[i].animFrame < 8 && enemies[i].guard > 0) {
                            guardHitFlag = true;
                        }
                    }
                    if (enemies[i].mode != 1 && (enemies[i].mode != 2 || enemies[i].guard <= 0)
                            && rectOverlap(heroX + (facingLeft ? -30 : 30), heroY + jumpOffsets[fireComboIdx], 33, 53, enemies[i].posX + (enemies[i].facingLeft ? 10 : 2), enemies[i].posY, 44, 53)) {
                        enemies[i].mode = 4;
                        enemies[i].hp--;
                        energyBar--;
                        if (enemies[i].hp < 0) {
                            enemies[i].mode = 5;
                        }
                        if (enemies[i].hp > 0) {
                            enemyHurtFlag = true;
                        }
                    }
                }
                return;
            case 6:
                // Starting at index 5 means the up combo slides from its first frame and lasts 8
                // ticks.
                heroFrame = comboFrames[upComboIdx];
                if (facingLeft) {
                    slideRight = false;
                    slideLeft = true;
                    scrollRight(slideSteps[upComboIdx]);
                    moveHero(slideSteps[upComboIdx] / 2, slideLeft, slideRight);
                    moveHeroBack(slideSteps[upComboIdx] / 2, slideLeft, slideRight);
                } else {
                    slideRight = true;
                    slideLeft = false;
                    scrollLeft(slideSteps[upComboIdx]);
                    moveHero(slideSteps[upComboIdx] / 2, slideLeft, slideRight);
                    moveHeroBack(slideSteps[upComboIdx] / 2, slideLeft, slideRight);
                }
                upComboIdx++;
                // Reset to 5, the resting index.
                if (upComboIdx > 12) {
                    heroAction = 0;
                    upComboIdx = 5;
                    upComboTicks = 0;
                    upComboOpen = false;
                    upComboPressed = false;
                    slideRight = false;
                    slideLeft = false;
                }
                for (int i = 0; i < 4; i++) {
                    if (enemies[i].mode != 1 && enemies[i].mode == 2
                            && rectOverlap(heroX + (facingLeft ? -30 : 30), heroY + jumpOffsets[upComboIdx], 33, 53, enemies[i].posX + (enemies[i].facingLeft ? 10 : 2), enemies[i].posY, 44, 53)) {
                        if (facingLeft) {
                            if ((mapCol + (enemies[i].posX - scrollX) / tileSize) > 24) {
                                enemies[i].posX -= 4;
                            }
                        } else if ((mapCol + (enemies[i].posX - scrollX) / tileSize) < 30) {
                            enemies[i].posX += 4;
                        }
                        enemies[i].guard -= 2;
                        energyBar--;
                        if (enemies[i].animFrame < 8 && enemies[i].guard > 0) {
                            guardHitFlag = true;
                        }
                    }
                    if (enemies[i].mode != 1 && (enemies[i].mode != 2 || enemies[i].guard <= 0)
                            && rectOverlap(heroX + (facingLeft ? -30 : 30), heroY + jumpOffsets[upComboIdx], 33, 53, enemies[i].posX + (enemies[i].facingLeft ? 10 : 2), enemies[i].posY, 44, 53)) {
                        enemies[i].mode = 4;
                        enemies[i].hp--;
                        energyBar--;
                        if (enemies[i].hp < 0) {
                            enemies[i].mode = 5;
                        }
                        if (enemies[i].hp > 0) {
                            enemyHurtFlag = true;
                        }
                    }
                }
                return;
            case 7:
                moveRight = false;
                moveLeft = false;
                // From heroY 134 the fall takes 5 ticks (dropY 15 … 75, and 134 + 75 > 204). The
                // hero is then moved 10 px at a time against the facing direction until the tile
                // below is solid, and loses 20 health.
                dropY += 15;
                heroFrame = 2;
                if (heroY + dropY > screenHeight) {
                    dropY = 0;
                    heroAction = 0;
                    while (isTileBelow(0)) {
                        heroX += facingLeft ? 10 : -10;
                    }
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
                // attackIdx > 2 is only true on the tick that shows the third attack frame. On
                // the fourth tick updateAttack has already reset the action to 0. So flyers are
                // hit one frame before enemies are.
                if (attackIdx > 2 && rectOverlap(heroX + (facingLeft ? -30 : 30), heroY, 33, 53, flyers[i].x, flyers[i].y + flyers[i].bobOffsets[flyers[i].bobIndex], 41, 50)) {
                    flyers[i].hp -= 2;
                    flyers[i].state = 4;
                    flyerHitFlag = true;
                }
            }
        }
        // Action 3 hurts flyers only on the ticks where jumpAttackIdx has just become 5 or 6, the
        // last two frames of the 7-frame move.
        if (heroAction == 3 && jumpAttackIdx > 4) {
            for (int i = 0; i < 4; i++) {
                if (rectOverlap(heroX + (facingLeft ? -30 : 30), heroY + jumpAttackLift[jumpAttackIdx], 24, 42, flyers[i].x, flyers[i].y + flyers[i].bobOffsets[flyers[i].bobIndex], 41, 50)) {
                    flyers[i].hp -= 3;
                    flyers[i].state = 4;
                    flyerHitFlag = true;
                }
            }
        }
        // The combos test flyers on every tick, with a narrower 22 px box at heroX - 10 when
        // facing left or heroX + 25 when facing right. The up combo uses a smaller 35 × 40 flyer
        // box.
        if (heroAction == 5) {
            for (int i = 0; i < 4; i++) {
                if (rectOverlap(heroX + (facingLeft ? -10 : 25), heroY + jumpOffsets[fireComboIdx], 22, 53, flyers[i].x, flyers[i].y + flyers[i].bobOffsets[flyers[i].bobIndex], 41, 50)) {
                    flyers[i].hp -= 2;
                    flyers[i].state = 4;
                    flyerHitFlag = true;
                }
            }
        }
        if (heroAction == 6) {
            for (int i = 0; i < 4; i++) {
                if (rectOverlap(heroX + (facingLeft ? -10 : 25), heroY + jumpOffsets[upComboIdx], 22, 53, flyers[i].x, flyers[i].y + flyers[i].bobOffsets[flyers[i].bobIndex], 35, 40)) {
                    flyers[i].hp -= 2;
                    flyers[i].state = 4;
                    flyerHitFlag = true;
                }
            }
        }
    }

    /**
     * Each frame has its own anchor so that frames of different sizes line up. Mirrored frames use
     * separate x offsets because drawMirrored also draws from the top-left. Frames 5..7 add the
     * jump lift only in action 3, frame 2 adds dropY, and frames 11..13 add both combo jump
     * offsets.
     */
    private void drawHeroSprite() {
        switch (heroFrame) {
            case 0:
                if (facingLeft) {
                    drawMirrored(heroX + 5, heroY, manFrames[0]);
                    return;
                } else {
                    graphics.setClip(heroX - 5, heroY, manFrames[0].getWidth(), manFrames[0].getHeight());
                    graphics.drawImage(manFrames[0], heroX - 5, heroY, 0);
                    return;
                }
            case 1:
                if (facingLeft) {
                    drawMirrored(heroX, heroY + 20, manFrames[1]);
                    return;
                } else {
                    graphics.setClip(heroX, heroY + 20, manFrames[1].getWidth(), manFrames[1].getHeight());
                    graphics.drawImage(manFrames[1], heroX, heroY + 20, 0);
                    return;
                }
            case 2:
                if (facingLeft) {
                    drawMirrored(heroX, heroY + 19 + dropY, manFrames[2]);
                    return;
                } else {
                    graphics.setClip(heroX, heroY + 19 + dropY, manFrames[2].getWidth(), manFrames[2].getHeight());
                    graphics.drawImage(manFrames[2], heroX, heroY + 19 + dropY, 0);
                    return;
                }
            case 3:
                if (facingLeft) {
                    drawMirrored(heroX, heroY + 7, manFrames[3]);
                    return;
                } else {
                    graphics.setClip(heroX, heroY + 7, manFrames[3].getWidth(), manFrames[3].getHeight());
                    graphics.drawImage(manFrames[3], heroX, heroY + 7, 0);
                    return;
                }
            case 4:
                if (facingLeft) {
                    drawMirrored(heroX, heroY + 20, manFrames[4]);
                    return;
                } else {
                    graphics.setClip(heroX, heroY + 20, manFrames[4].getWidth(), manFrames[4].getHeight());
                    graphics.drawImage(manFrames[4], heroX, heroY + 20, 0);
                    return;
                }
            case 5:
                if (facingLeft) {
                    drawMirrored(heroX, heroY + 1 + ((heroAction == 3) ? jumpAttackLift[jumpAttackIdx] : 0), manFrames[5]);
                    return;
                } else {
                    graphics.setClip(heroX - 15, heroY + 1 + ((heroAction == 3) ? jumpAttackLift[jumpAttackIdx] : 0), manFrames[5].getWidth(), manFrames[5].getHeight());
                    graphics.drawImage(manFrames[5], heroX - 15, heroY + 1 + ((heroAction == 3) ? jumpAttackLift[jumpAttackIdx] : 0), 0);
                    return;
                }
            case 6:
                if (facingLeft) {
                    drawMirrored(heroX, heroY + ((heroAction == 3) ? jumpAttackLift[jumpAttackIdx] : 0), manFrames[6]);
                    return;
                } else {
                    graphics.setClip(heroX - 27, heroY + ((heroAction == 3) ? jumpAttackLift[jumpAttackIdx] : 0), manFrames[6].getWidth(), manFrames[6].getHeight());
                    graphics.drawImage(manFrames[6], heroX - 27, heroY + ((heroAction == 3) ? jumpAttackLift[jumpAttackIdx] : 0), 0);
                    return;
                }
            case 7:
                if (facingLeft) {
                    drawMirrored(heroX - 24, heroY + ((heroAction == 3) ? jumpAttackLift[jumpAttackIdx] : 0), manFrames[7]);
                    return;
                } else {
                    graphics.setClip(heroX, heroY + ((heroAction == 3) ? jumpAttackLift[jumpAttackIdx] : 0), manFrames[7].getWidth(), manFrames[7].getHeight());
                    graphics.drawImage(manFrames[7], heroX, heroY + ((heroAction == 3) ? jumpAttackLift[jumpAttackIdx] : 0), 0);
                    return;
                }
            case 8:
                if (facingLeft) {
                    drawMirrored(heroX - 22, heroY + 21, manFrames[8]);
                    return;
                } else {
                    graphics.setClip(heroX, heroY + 21, manFrames[8].getWidth(), manFrames[8].getHeight());
                    graphics.drawImage(manFrames[8], heroX, heroY + 21, 0);
                    return;
                }
            case 9:
                if (facingLeft) {
                    drawMirrored(heroX - 22, heroY + 21, manFrames[9]);
                    return;
                } else {
                    graphics.setClip(heroX, heroY + 21, manFrames[9].getWidth(), manFrames[9].getHeight());
                    graphics.drawImage(manFrames[9], heroX, heroY + 21, 0);
                    return;
                }
            case 10:
                if (facingLeft) {
                    drawMirrored(heroX - 36, heroY + 31, manFrames[10]);
                    return;
                } else {
                    graphics.setClip(heroX, heroY + 31, manFrames[10].getWidth(), manFrames[10].getHeight());
                    graphics.drawImage(manFrames[10], heroX, heroY + 31, 0);
                    return;
                }
            case 11:
                if (facingLeft) {
                    drawMirrored(heroX, heroY + 20 + jumpOffsets[fireComboIdx] + jumpOffsets[upComboIdx], manFrames[11]);
                    return;
                } else {
                    graphics.setClip(heroX, heroY + 20 + jumpOffsets[fireComboIdx] + jumpOffsets[upComboIdx], manFrames[11].getWidth(), manFrames[11].getHeight());
                    graphics.drawImage(manFrames[11], heroX, heroY + 20 + jumpOffsets[fireComboIdx] + jumpOffsets[upComboIdx], 0);
                    return;
                }
            case 12:
                if (facingLeft) {
                    drawMirrored(heroX, heroY - 33 + jumpOffsets[fireComboIdx] + jumpOffsets[upComboIdx], manFrames[12]);
                    return;
                } else {
                    graphics.setClip(heroX + 20, heroY - 33 + jumpOffsets[fireComboIdx] + jumpOffsets[upComboIdx], manFrames[12].getWidth(), manFrames[12].getHeight());
                    graphics.drawImage(manFrames[12], heroX + 20, heroY - 33 + jumpOffsets[fireComboIdx] + jumpOffsets[upComboIdx], 0);
                    return;
                }
            case 13:
                if (facingLeft) {
                    drawMirrored(heroX, heroY + jumpOffsets[fireComboIdx] + jumpOffsets[upComboIdx], manFrames[13]);
                    return;
                } else {
                    graphics.setClip(heroX, heroY + jumpOffsets[fireComboIdx] + jumpOffsets[upComboIdx], manFrames[13].getWidth(), manFrames[13].getHeight());
                    graphics.drawImage(manFrames[13], heroX, heroY + jumpOffsets[fireComboIdx] + jumpOffsets[upComboIdx], 0);
                    return;
                }
            // Any other frame, such as -1 after death, draws nothing.
            default:
                break;
        }
    }

    /**
     * This runs while the hero moves left. The map scrolls while heroX is below cameraMaxX;
     * otherwise the hero walks. Enemies, their items and flyers are kept in screen coordinates,
     * so each scroll shifts them too.
     */
    private void scrollRight(int step) {
        if (heroX < cameraMaxX) {
            if (mapCol >= 0) {
                // At the map's left end cameraMaxX is 20, and a hero left of it cannot move any
                // further.
                if (cameraMaxX == 20) {
                    return;
                }
                // The foreground follows at a quarter of the step, 3 px for 12, and wraps at the
                // strip width drawn by the stage's background: 48, 144 or 192.
                bgScrollB += step / 4;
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
                scrollX += step;
                for (int i = 0; i < 4; i++) {
                    enemies[i].posX += step;
                }
                for (int i = 0; i < 4; i++) {
                    flyers[i].x += step;
                    enemies[i].itemX += step;
                }
                // When scrollX reaches 0, the next column on the left comes in: scrollX drops by
                // 24 and mapCol by 1. For example, -6 + 12 = 6 becomes -18.
                if (scrollX >= 0) {
                    // At column 0 the shift of the enemies, flyers and items is undone, and the
                    // overshoot moves the hero instead. For example, scrollX -6 + 12 = 6 moves
                    // heroX 6 px left, scrollX is pinned at 0, and cameraMaxX drops to 20.
                    if (mapCol == 0) {
                        if (scrollX != 0) {
                            for (int i = 0; i < 4; i++) {
                                enemies[i].posX -= step;
                            }
                            for (int i = 0; i < 4; i++) {
                                flyers[i].x -= step;
                                enemies[i].itemX -= step;
                            }
                            bgScrollB -= step / 4;
                        }
                        heroX -= scrollX;
                        scrollX = 0;
                        cameraMaxX = 20;
                        return;
                    }
                    scrollX -= tileSize;
                    mapCol--;
                }
            }
        } else {
            // Walking on screen restores the normal threshold of 80. heroX is clamped at 0.
            cameraMaxX = 80;
            heroX -= step;
            if (heroX < 0) {
                heroX = 0;
            }
        }
    }

    /**
     * Counterpart of scrollRight for moving right. It scrolls while heroX > cameraMinX and mapCol
     * is at most 90.
     */
    private void scrollLeft(int step) {
        if (heroX > cameraMinX) {
            if (mapCol <= 100 - mapViewCols) {
                if (cameraMinX == 130) {
                    return;
                }
                bgScrollB -= step / 4;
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
                scrollX -= step;
                for (int i = 0; i < 4; i++) {
                    enemies[i].posX -= step;
                }
                for (int i = 0; i < 4; i++) {
                    flyers[i].x -= step;
                    enemies[i].itemX -= step;
                }
                // When scrollX reaches -24, the next column comes in: scrollX gains 24 and mapCol
                // gains 1. For example, -18 - 12 = -30 becomes -6.
                if (scrollX <= -tileSize) {
                    // At the last column the overshoot goes to the hero. From scrollX -30, heroX
                    // becomes heroX + 30 - 24, a 6 px step, and cameraMinX 130 stops further
                    // scrolling.
                    if (mapCol == 100 - mapViewCols) {
                        if (scrollX != -tileSize) {
                            for (int i = 0; i < 4; i++) {
                                enemies[i].posX += step;
                            }
                            for (int i = 0; i < 4; i++) {
                                flyers[i].x += step;
                                enemies[i].itemX += step;
                            }
                            bgScrollB += step / 4;
                        }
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
            // Walking on screen resets the threshold to 60. heroX is clamped at 146.
            cameraMinX = 60;
            heroX += step;
            if (heroX > 146) {
                heroX = 146;
            }
        }
    }

    public final void hideNotify() {
        // If the canvas is hidden during play, the game drops into the pause menu, which shows a
        // frozen picture.
        if (state == 2) {
            state = 13;
        }
        System.out.println("hideNotify:");
    }

    /**
     * Key codes are taken as absolute values, so negative codes reach the same cases as positive
     * ones. Each state handles its own keys and returns.
     */
    public final void keyPressed(int keyCode) {
        // Menu keys are ignored until the intro has finished.
        if (state == 1 && introDone) {
            switch (Math.abs(keyCode)) {
                case 1:
                case KEY_NUM2:
                    if (menuIndex > 0) {
                        menuIndex--;
                    }
                    return;
                case 2:
                case KEY_NUM4:
                    if (menuIndex > 0) {
                        menuIndex--;
                    }
                    return;
                case 5:
                case KEY_NUM6:
                    if (menuIndex < 4) {
                        menuIndex++;
                    }
                    return;
                case 6:
                case KEY_NUM8:
                    if (menuIndex < 4) {
                        menuIndex++;
                    }
                    return;
                case 20:
                case 22:
                    // Item 0 starts a new game, showing the session screen first when its state is
                    // 1. Item 1 continues from the stage stored as the second '#'-separated field
                    // of the "game" record, provided the record has more than two fields.
                    if (menuIndex == 0) {
                        if (session.state == 1) {
                            session.show();
                        }
                        state = 11;
                        SoundPlayer.stop();
                        return;
                    }
                    if (menuIndex == 1) {
                        SoundPlayer.stop();
                        if (SaveManager.split(SaveManager.loadRecord("game"), "#").length > 2) {
                            stage = Integer.parseInt(SaveManager.split(SaveManager.loadRecord("game"), "#")[1]);
                        }
                        state = 11;
                        return;
                    }
                    if (menuIndex == 2) {
                        state = 7;
                        return;
                    }
                    if (menuIndex == 3) {
                        state = 3;
                        return;
                    }
                    if (menuIndex == 4) {
                        // Exit only starts the timer; drawExit makes the quit call when it runs
                        // out.
                        exitTimer = 1;
                        SoundPlayer.stop();
                    }
                    return;
                default:
                    return;
            }
        }
        if (state == 2) {
            // During play, most keys change heroAction or set flags, and updateAttack acts on them
            // on the next tick.
            switch (Math.abs(keyCode)) {
                case 1:
                case KEY_NUM2:
                    // Inside the combo window this key completes the key-49 combo (action 6 via
                    // upComboPressed) instead of starting action 3.
                    if (upComboOpen) {
                        upComboPressed = true;
                    }
                    if (!upComboPressed && (heroAction == 0 || heroAction == 1)) {
                        heroAction = 3;
                    }
                    return;
                case 2:
                case KEY_NUM4:
                    // Left and right start walking only from standing, and change direction only
                    // while walking or jump attacking, so the other actions cannot turn the hero.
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
                case KEY_NUM6:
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
                case KEY_NUM8:
                    // Down holds pose 4 from standing until the key is released.
                    if (heroAction == 0) {
                        heroAction = 4;
                    }
                    return;
                case 20:
                case KEY_NUM5:
                    // Inside the fire window this key only marks the combo, and a standing hero
                    // then starts action 5 instead of a plain attack.
                    if (fireComboOpen) {
                        fireComboPressed = true;
                    }
                    if (!fireComboPressed && (heroAction == 0 || heroAction == 1)) {
                        heroAction = 2;
                    }
                    return;
                // 21 pauses. 22 pauses and also shows the session screen on page 2.
                case 21:
                    state = 13;
                    return;
                case 22:
                    state = 13;
                    session.page = 2;
                    session.show();
                    return;
                case KEY_NUM1:
                    // Opens both combo windows at once when energy remains; the key pressed next
                    // decides which combo runs.
                    if (energyBar > 0) {
                        fireComboOpen = true;
                        upComboOpen = true;
                    }
                    return;
                default:
                    return;
            }
        }
        if (state == 4) {
            // Up stops at the first help line. Down wraps back to the start after the last line.
            switch (Math.abs(keyCode)) {
                case 1:
                case KEY_NUM2:
                    helpIndex--;
                    if (helpIndex <= 0) {
                        helpIndex = 0;
                    }
                    return;
                case 6:
                case KEY_NUM8:
                    helpIndex++;
                    if (helpIndex > helpText.length - 1) {
                        helpIndex = 0;
                    }
                    return;
                case 21:
                    // Back returns to the main menu when playTicks is 0, since only play counts it
                    // up and the main menu zeroes it. Otherwise it returns to the pause menu.
                    if (playTicks == 0) {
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
            // Left and right toggle the music choice and apply it at once: 0 resumes and 1 pauses.
            switch (Math.abs(keyCode)) {
                case 2:
                case KEY_NUM4:
                    musicOption--;
                    if (musicOption < 0) {
                        musicOption = 1;
                    }
                    if (musicOption == 0) {
                        SoundPlayer.resumeIfPaused();
                        return;
                    }
                    if (musicOption == 1) {
                        SoundPlayer.pause();
                    }
                    return;
                case 5:
                case KEY_NUM6:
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
                    if (playTicks == 0) {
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
            // Pause-menu rows wrap 0..3. Selecting row 0 or pressing back slides the menu closed.
            switch (Math.abs(keyCode)) {
                case 1:
                case KEY_NUM2:
                    gameMenuIndex--;
                    if (gameMenuIndex < 0) {
                        gameMenuIndex = 3;
                    }
                    return;
                case 6:
                case KEY_NUM8:
                    gameMenuIndex++;
                    if (gameMenuIndex > 3) {
                        gameMenuIndex = 0;
                    }
                    return;
                case 20:
                case 22:
                    if (gameMenuIndex == 0) {
                        gameMenuClosing = true;
                        return;
                    }
                    if (gameMenuIndex == 1) {
                        state = 7;
                        return;
                    }
                    if (gameMenuIndex == 2) {
                        state = 3;
                        return;
                    }
                    if (gameMenuIndex == 3) {
                        SoundPlayer.stop();
                        state = 12;
                    }
                    return;
                case 21:
                    gameMenuClosing = true;
                    return;
                default:
                    return;
            }
        }
        if (state == 15) {
            switch (Math.abs(keyCode)) {
                case 6:
                case KEY_NUM8:
                    if (stage == 0) {
                        if (textPage > storyA.length - 3) {
                            bannerDone = true;
                            return;
                        }
                        textPage++;
                        line2Width = 0;
                        return;
                    }
                    if (stage == 1) {
                        if (textPage > storyB.length - 3) {
                            bannerDone = true;
                            return;
                        }
                        textPage++;
                        line2Width = 0;
                        return;
                    }
                    if (stage == 2) {
                        if (textPage > storyC.length - 3) {
                            bannerDone = true;
                            return;
                        }
                        textPage++;
                        line2Width = 0;
                    }
                    return;
                case 21:
                    // Back skips the rest of the briefing.
                    bannerDone = true;
                    return;
                default:
                    return;
            }
        }
    }

    public final void keyReleased(int keyCode) {
        // Any released key stops movement, even while another direction is still held. In play,
        // releasing left or right ends walking, and releasing down ends the held pose.
        moveLeft = false;
        moveRight = false;
        if (state == 2) {
            switch (Math.abs(keyCode)) {
                case 2:
                case KEY_NUM4:
                    if (heroAction == 1) {
                        heroAction = 0;
                    }
                    return;
                case 5:
                case KEY_NUM6:
                    if (heroAction == 1) {
                        heroAction = 0;
                    }
                    return;
                case 6:
                case KEY_NUM8:
                    if (heroAction == 4) {
                        heroAction = 0;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Each loader creates only images that are still null, so repeat calls cost nothing. If one
     * image fails, the rest of that method's list is skipped and stays null.
     */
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

    /**
     * Drops both splash images once the menu starts.
     */
    private void unloadSplash() {
        try {
            logoImage = null;
            splashImage = null;
        } catch (Exception e) {
            System.out.println("loadimg e:" + e);
        }
    }

    /**
     * Loads the menu images together with the border, sprite, font and exit images that the pause
     * menu, help, music and briefing screens also use.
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
     * Releases only the intro and main-menu pictures. It keeps menuSprite, borderH, borderV and
     * exitImage, which the pause menu, framed screens, briefing and exit draw during play, and it
     * also keeps fontImage.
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
     * Loads the shared game images first, then the current stage's tileset and background, then
     * the enemy and hero frames. stage must already hold the stage to play, because only that
     * stage's map images are loaded.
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
     * Clears the stage 1 images and the enemy and hero frames. The other images stay loaded.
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

    /**
     * Row h of the view is drawn at screen y offsetY + (h + 5) × 24, so the map starts 120 px
     * down. Column j is drawn at offsetX + 24 × j.
     */
    private void drawMap(int col, int row, int offsetX, int offsetY, Image tileset) {
        int h = 0;

        for (int i = row; i < row + mapViewRows; i++) {
            int w = 0;
            for (int j = col; j < col + mapViewCols; j++) {
                // Tile ids are 1-based into a tileset tilesetCols tiles wide. With tilesetCols 10,
                // id 25 is source column 4, row 2, so the pixel offset is 96, 48.
                int x = (mapData[i][j] - 1) % tilesetCols;
                int y = (mapData[i][j] - 1) / tilesetCols;
                // Empty tiles with id 0 are skipped, leaving the background visible.
                if (mapData[i][j] != 0) {
                    drawClipped(offsetX + tileSize * w, offsetY + tileSize * (h + 5), tileSize, tileSize, x * tileSize, tileSize * y, tileset);
                }
                w++;
            }
            h++;
        }
    }

    /**
     * Probes the map cell 12 px right of heroX and 54 px above heroY; isTileBelow probes 42 px
     * above. For example, heroY 140, heroX 60 and scrollX 0 give rows 3 and 4 and column mapCol +
     * 3.
     */
    private boolean isTileAbove(int tile) {
        int h = heroY - 48 - 6;
        int w = heroX - scrollX + 12;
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

    /**
     * Edges count as overlap: a box at x 0 with width 10 and one starting at x 10 return true.
     */
    public static boolean rectOverlap(int x, int y, int w, int h, int x2, int y2, int w2,
            int h2) {
        return x2 <= x + w && x2 + w2 >= x && y2 <= y + h && y2 + h2 >= y;
    }

    /**
     * Draws the w × h region at (x2, y2) of the image at (x, y), then restores a full-screen clip
     * 220 px high.
     */
    private void drawClipped(int x, int y, int w, int h, int x2, int y2, Image image) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - x2, y - y2, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, screenWidth, 220);
    }

    /**
     * Draws the image mirrored at its top-left, for a hero facing left.
     */
    public final void drawMirrored(int x, int y, Image image) {
        graphics.setClip(x, y, image.getWidth(), image.getHeight());
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, 0);
    }

    /**
     * Reads /res/data/<mapId>.data through a DataInputStream and closes the stream in finally.
     */
    private boolean loadMapData(int mapId) {
        mapData = null;
        String path = "/res/data/" + mapId + ".data";
        InputStream stream = getClass().getResourceAsStream(path);
        DataInputStream in = new DataInputStream(stream);
        try {
            // Map file layout: a signed count byte, an unsigned count byte, then count × count
            // tile bytes in row-major order.
            mapWidth = in.readByte();
            // The row count is read unsigned, 0..255. The column count is used as a signed byte.
            mapHeight = unsignedByte(in.readByte());
            mapData = new byte[mapHeight][mapWidth];
            for (int i = 0; i < mapHeight; i++) {
                for (int j = 0; j < mapWidth; j++) {
                    mapData[i][j] = in.readByte();
                }
            }
            return true;
        } catch (Exception e) {
            System.out.println("loadMapData exception:" + e);
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Maps a signed byte to 0..255; for example, -112 becomes 144.
     */
    private static int unsignedByte(byte value) {
        int b = value;
        if (value < 0) {
            b = b + 256;
        }
        return b;
    }

    private void drawTextBlock(String text[], int firstLine) {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);
        int fontHeight = font.getHeight();
        int lineCount = screenHeight / fontHeight;

        graphics.setColor(255, 255, 255);
        // A firstLine past the end restarts at 0. A firstLine equal to the length draws nothing.
        if (firstLine < 0) {
            firstLine = 0;
        }
        if (firstLine > text.length) {
            firstLine = 0;
        }
        // Draws at most lineCount + 1 lines. With a 16 px font that is 204 / 16 = 12, so 13
        // lines. Lines are centred on x 88.
        for (int i = firstLine; i < text.length && i - firstLine <= lineCount; i++) {
            graphics.drawString(text[i], 88 - font.stringWidth(text[i]) / 2, (i - firstLine) * fontHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Fixed-rate loop of about 40 ms (25 frames per second). All game logic runs inside paint, so
     * each repaint is one tick. While the SMS screen is active it is repainted instead of this
     * canvas, and the game is frozen.
     */
    public final void run() {
        while (true) {
            long frameTime = System.currentTimeMillis();
            if (state == 2) {
                // playTicks only counts during play, capped at 50000, and is zeroed on the main
                // menu. The back key on help and music uses it to return to the main menu (0) or
                // the in-game menu.
                if (playTicks < 50000) {
                    playTicks++;
                }
            } else {
                if (state == 1) {
                    playTicks = 0;
                }
            }
            if (SmsPurchaseCanvas.active) {
                session.repaint();
            } else {
                repaint();
            }
            // Sleeps for whatever is left of the 40 ms budget: a 15 ms frame sleeps 25 ms, and a
            // frame over budget goes straight on to the next.
            if ((frameTime = System.currentTimeMillis() - frameTime) < 40L) {
                try {
                    Thread.yield();
                    Thread.sleep(40L - frameTime);
                } catch (InterruptedException e) {
                    System.out.println("run e:" + e);
                }
            }
        }
    }
}
