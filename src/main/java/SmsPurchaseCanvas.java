/*
 * Full-screen canvas that asks the player to pay by text message for activation, a revive or a
 * shop item. It sends the message and applies the result to the shared game screen. show enters
 * the prompt state. keyPressed moves between pages and either sends or cancels. paint then turns
 * the sending state into success or failure from smsStatus, and in those final states calls
 * applySelection or confirm, which hand the display back to midlet.gameScreen. A record store
 * named charge holds an int counter, which the constructor creates or loads and which a paid
 * activation increments.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsPurchaseCanvas extends Canvas {

    /**
     * Gives access to gameScreen, whose hpBar, energyBar, stage, state and heroAction this canvas
     * changes.
     */
    public start midlet;
    public Display display;
    /**
     * Static flag: set by show and cleared by returnToMenu.
     */
    public static boolean active = false;
    // 10: prompt, 20: send failed, 30: sent, 40: cancelled, 50: sending
    public byte state;
    // 0: idle, 1: sent, 2: failed
    public byte smsStatus = 0;
    /**
     * Counter kept in the charge store. It starts at 10 when no record can be read.
     */
    public int coins = 10;
    // 0: activate game, 1: revive, 2: shop menu, 3: shop purchase prompt
    public int page;
    /**
     * Shop row 0..3. show sets it to 4, which matches no row, so nothing is highlighted until the
     * first arrow key.
     */
    public int selected;
    public String smsText = "BILLING_CODE";
    public String smsNumber = "000000";
    public String[] itemLabels = {
        "购买血量加满", "购买能量加满", "购买保存当前关卡", "进入下关并保存"
    };

    /**
     * Creates the charge store holding 10 when it has no records, and otherwise loads it. After a
     * fixed calendar point, a prefix is put in front of smsNumber before any send.
     */
    public SmsPurchaseCanvas(start midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
        if (!hasSaveData()) {
            saveCharge(this.coins);
        } else {
            loadCharge();
        }
        if (isDateAfter(2007, 9, 31)) {
            this.smsNumber = new StringBuffer("1066").append(this.smsNumber).toString();
        }
    }

    /**
     * page is not reset here, so it must already hold 0..3 for the prompt to draw anything.
     */
    public final void show() {
        state = 10;
        active = true;
        super.setFullScreenMode(true);
        display.setCurrent(this);
        selected = 4;
    }

    private void returnToMenu() {
        active = false;
        display.setCurrent(midlet.gameScreen);
    }

    /**
     * Besides drawing, paint drives the flow: applySelection and confirm run from here, so
     * purchases take effect on the repaint after the state changes.
     */
    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        switch (state) {
            case 10: {
                g.setColor(255, 255, 255);
                if (page == 0) {
                    g.drawString("发短信激活游戏?", 88, 90, 17);
                    g.drawString("信息费2元", 88, 110, 17);
                    // Anchors 17, 36 and 40 are HCENTER|TOP, LEFT|BOTTOM and RIGHT|BOTTOM. The yes
                    // and no labels therefore sit in the bottom corners.
                    g.drawString("是", 0, 220, 36);
                    g.drawString("否", 176, 220, 40);
                } else if (page == 1) {
                    g.drawString("发短信原地复活?", 88, 90, 17);
                    g.drawString("信息费2元", 88, 110, 17);
                    g.drawString("是", 0, 220, 36);
                    g.drawString("否", 176, 220, 40);
                } else if (page == 2) {
                    for (int i = 0; i < itemLabels.length; i++) {
                        if (i != selected) {
                            g.setColor(255, 255, 255);
                            // Rows are drawn at y 50, 70, 90 and 110 for indices 0..3.
                            g.drawString(itemLabels[i], 88, 110 + i * 20 - 60, 17);
                        } else {
                            g.setColor(255, 0, 0);
                            g.drawString(itemLabels[i], 88, 110 + i * 20 - 60, 17);
                        }
                    }
                    g.setColor(255, 255, 255);
                    g.drawString("购买", 0, 220, 36);
                    g.drawString("退出", 176, 220, 40);
                } else if (page == 3) {
                    g.drawString("发送短信", 88, 70, 17);
                    g.drawString("激活此功能?", 88, 90, 17);
                    g.drawString("信息费2元", 88, 110, 17);
                    g.drawString("是", 0, 220, 36);
                    g.drawString("否", 176, 220, 40);
                }
                return;
            }
            case 20: {
                g.setColor(255, 255, 255);
                g.drawString("发送失败", 88, 90, 17);
                g.drawString("继续发送?", 88, 110, 17);
                g.drawString("是", 0, 220, 36);
                g.drawString("否", 176, 220, 40);
                return;
            }
            case 30: {
                g.setColor(255, 255, 255);
                g.drawString("发送成功", 88, 90, 17);
                applySelection();
                return;
            }
            case 40: {
                confirm();
                return;
            }
            case 50: {
                g.setColor(255, 255, 255);
                g.drawString("发送中...", 88, 90, 17);
                // smsStatus is cleared once it has been read, so the next send starts from idle.
                if (smsStatus != 0) {
                    if (smsStatus == 1) {
                        state = 30;
                        smsStatus = 0;
                    } else if (smsStatus == 2) {
                        state = 20;
                        smsStatus = 0;
                    }
                }
                return;
            }
        }
    }

    /**
     * -6 acts as yes or buy and -7 as no or exit, matching the labels paint puts in the left and
     * right corners. -1 and -2 move the shop cursor.
     */
    public final void keyPressed(int key) {
        if (page == 0) {
            switch (state) {
                case 20: {
                    if (key == -6) {
                        startSend();
                        return;
                    } else if (key == -7) {
                        state = 40;
                        return;
                    } else {
                        return;
                    }
                }
                case 10: {
                    if (key == -6) {
                        startSend();
                        return;
                    } else if (key == -7) {
                        state = 40;
                        return;
                    } else {
                        return;
                    }
                }
                default: {
                    return;
                }
            }
        } else if (page == 1) {
            switch (state) {
                case 20: {
                    if (key == -6) {
                        startSend();
                        return;
                    } else if (key == -7) {
                        state = 40;
                        return;
                    } else {
                        return;
                    }
                }
                case 10: {
                    if (key == -6) {
                        startSend();
                        return;
                    } else if (key == -7) {
                        state = 40;
                        return;
                    } else {
                        return;
                    }
                }
                default: {
                    return;
                }
            }
        } else if (page == 2) {
            if (key == -1) {
                // Up from 0 wraps to 3, and down from 3 wraps to 0. From the initial 4, up gives 3
                // and down gives 0.
                selected = (selected < 1) ? (itemLabels.length - 1) : (selected - 1);
                return;
            } else if (key == -2) {
                selected = (selected > itemLabels.length - 2) ? 0 : (selected + 1);
                return;
            } else if (key == -6) {
                // A purchase reaches the confirm page only when it would change something: blood
                // or energy below 60, any save, or the next stage while stage is below 2.
                // Otherwise the key is ignored.
                if (selected == 0 && midlet.gameScreen.hpBar < 60) {
                    page = 3;
                    return;
                } else if (selected == 1 && midlet.gameScreen.energyBar < 60) {
                    page = 3;
                    return;
                } else if (selected == 2) {
                    page = 3;
                    return;
                } else if (selected == 3 && midlet.gameScreen.stage < 2) {
                    page = 3;
                    return;
                }
            } else if (key == -7) {
                state = 40;
                return;
            }
        } else if (page == 3) {
            switch (state) {
                case 20: {
                    if (key == -6) {
                        startSend();
                        return;
                    } else if (key == -7) {
                        // From the failed state, no returns to the shop and also restores the
                        // prompt state. From the prompt, only the page changes, since state is
                        // already 10.
                        page = 2;
                        state = 10;
                        return;
                    } else {
                        return;
                    }
                }
                case 10: {
                    if (key == -6) {
                        startSend();
                        return;
                    } else if (key == -7) {
                        page = 2;
                        return;
                    } else {
                        return;
                    }
                }
                default: {
                    return;
                }
            }
        }
    }

    /**
     * Runs on "no" or exit. On page 0 it ends the MIDlet, so refusing activation quits the game.
     * On page 1 it refills blood to 60 and sets heroAction 2 before leaving. Pages 2 and 3 just
     * leave, and any other page stays here.
     */
    private void confirm() {
        if (page == 0) {
            ((MIDlet) midlet).notifyDestroyed();
            return;
        } else if (page == 1) {
            midlet.gameScreen.hpBar = 60;
            midlet.gameScreen.heroAction = 2;
        } else if (page != 3 && page != 2) {
            return;
        }
        returnToMenu();
    }

    /**
     * Runs from paint after a successful send. Page 0 increments and stores the counter. Page 1
     * revives with full blood, heroAction 0 and game state 2. Page 3 applies the selected shop
     * row. Setting page to -1 means a later show needs a new page.
     */
    private void applySelection() {
        if (page == 0) {
            coins++;
            updateCharge(coins);
        } else if (page == 1) {
            midlet.gameScreen.heroAction = 0;
            midlet.gameScreen.state = 2;
            midlet.gameScreen.hpBar = 60;
        } else if (page == 3) {
            switch (selected) {
                case 0:
                    midlet.gameScreen.hpBar = 60;
                    break;
                case 1:
                    midlet.gameScreen.energyBar = 60;
                    break;
                case 2:
                    // The current stage goes into all three encodeProgress arguments and is saved
                    // under the key "game".
                    SaveManager.saveGame("game", SaveManager.encodeProgress(
                            midlet.gameScreen.stage, midlet.gameScreen.stage, midlet.gameScreen.stage));
                    break;
                case 3:
                    SoundPlayer.stop();
                    SoundPlayer.stopAndRelease();
                    midlet.gameScreen.state = 11;
                    // stage is incremented before saving, so stage 1 saves 2. Music is stopped and
                    // released before the game switches to state 11.
                    midlet.gameScreen.stage++;
                    SaveManager.saveGame("game", SaveManager.encodeProgress(
                            midlet.gameScreen.stage, midlet.gameScreen.stage, midlet.gameScreen.stage));
                    break;
            }
        }
        page = -1;
        returnToMenu();
    }

    /**
     * Enters state 50 before sending. sendSms runs in this thread and sets smsStatus, which the
     * next paint reads.
     */
    private void startSend() {
        state = 50;
        sendSms(smsText, smsNumber);
    }

    private void sendSms(String text, String number) {
        try {
            MessageConnection conn = (MessageConnection)
                    Connector.open(new StringBuffer("sms://").append(number).toString());
            TextMessage msg = (TextMessage) conn.newMessage("text");
            msg.setPayloadText(text);
            conn.send(msg);
            smsStatus = 1;
        } catch (Exception e) {
            smsStatus = 2;
        }
    }

    /**
     * Appends one record holding a 4-byte big-endian int. Errors are ignored, so the store can
     * stay empty.
     */
    private static void saveCharge(int amount) {
        try {
            RecordStore rs = RecordStore.openRecordStore("charge", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeInt(amount);
            byte[] data = baos.toByteArray();
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Overwrites record id 1, the first record added to the store. Failures are ignored and coins
     * in memory stays as it is.
     */
    private static void updateCharge(int amount) {
        try {
            RecordStore rs = RecordStore.openRecordStore("charge", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeInt(amount);
            byte[] data = baos.toByteArray();
            rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the record whose id equals the record count, which is the newest one when ids run
     * 1..n. On any error, coins keeps its current value.
     */
    private void loadCharge() {
        try {
            RecordStore rs = RecordStore.openRecordStore("charge", false);
            int num = rs.getNumRecords();
            byte[] data = rs.getRecord(num);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bais);
            coins = in.readInt();
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Opening without create throws when the store is missing, leaving count 0. A missing store
     * and an empty store both return false.
     */
    private static boolean hasSaveData() {
        int count = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore("charge", false);
            count = rs.getNumRecords();
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        if (count == 0) {
            return false;
        }
        return true;
    }

    /**
     * The target takes today's time of day with only the year, month and day replaced; Calendar
     * months are zero-based. The result is true only when now is strictly later.
     */
    private static boolean isDateAfter(int year, int month, int day) {
        Calendar now = Calendar.getInstance();
        Calendar target = Calendar.getInstance();
        target.set(Calendar.YEAR, year);
        target.set(Calendar.MONTH, month);
        target.set(Calendar.DATE, day);
        if (now.after(target)) {
            return true;
        }
        return false;
    }
}
