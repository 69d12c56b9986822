// Stage is the main class for each gamestage
public class Stage {
    /**
     * Holds the line count from the last wrapText call in reset. TextPager's scrollbar reads it,
     * and scrollRange is derived from it, so both are shared by every Stage and pager.
     */
    public static int lineCount;
    /**
     * While this is set, update and both key-state handlers return early, so nothing moves.
     * handleKey clears it when key 13 or 5 is not consumed by the text pager.
     */
    public static boolean cutscene; // true if we are showing an intermission scene
    /**
     * Set in draw only once the ending image at stage 8 has fully loaded.
     */
    public static boolean endingShown = false;
    /**
     * Values 0 to 7 make reset load that board level. Any other value, such as the 8 reached after
     * the last level, makes reset start loading an image instead, and update, draw and the key
     * handlers then treat the stage as the ending screen.
     */
    public int stage;
    public LevelManager board;  // main board with characters painted on
    public ImageLoader overlay;
    public TextPager textPanel;

    public boolean playerControlled;
    public int score;
    public int phase;
    /**
     * Counts down by dt on each update. Firing waits until it reaches zero or below, then it is
     * set to the weapon's column 6 value. draw also passes whether it is still positive to
     * board.draw.
     */
    private int cooldown;
    private LoadRunner host;
    private Assets game;

    /**
     * Crosshair position in 16.16 fixed point, clamped to 0..207 whole pixels. reset places it at
     * 104,104, which is 104 << 16 = 6815744.
     */
    private long posX, posY;
    // Input key state bits: 1 up, 2 down, 4 left, 8 right, 0x10 up-left,
    // 0x20 up-right, 0x40 down-left, 0x80 down-right, 0x100 fire
    public short heldMask, pressedMask, queuedMask;

    /**
     * Index 0..2 into the speed tables in update. It rises by one per update while a direction bit
     * is held and falls by one otherwise, so movement ramps up over three frames.
     */
    private int speedLevel;
    private MersenneRandom random;
    private int health, maxHealth, healAmount;
    private int frameCount;
    private boolean finished;
    /**
     * One row per weapon with the seven columns laid out in start. Column 3 is the current ammo,
     * and -1 there means unlimited.
     */
    private int attackTable[][];
    private int weaponIndex;

    // Create the level
    public Stage(Assets gameRes, MersenneRandom rand) {
        // board and host stay unset here, and reset, update and draw dereference them, so start
        // must run before any of those.
        game = gameRes;
        playerControlled = false;
        maxHealth = 1000;
        healAmount = 300; // when we hit an animal
        random = rand;
        textPanel = null;
        attackTable = null;
        overlay = null;
    }

    // Reset the Board
    public void reset() {
        // start sets frameCount to 0 after its own reset, so later level changes pass 1, 2, 3 and
        // so on to setSpeed.
        frameCount++;
        if (stage < 0 || stage > 7) {
            overlay = new ImageLoader();
            host.start(overlay, 0L);
        } else {
            // host must already be set, which is why start assigns it before calling reset.
            board.loadLevel(host, stage);
            board.setSpeed(frameCount);
            posX = Fixed.toFixed(104);
            posY = Fixed.toFixed(104);
            // Clearing all three masks stops keys held during the previous level from carrying
            // over.
            heldMask = queuedMask = pressedMask = 0;
            cooldown = 0;
            speedLevel = 0;
        }
        // Set text on cutscene
        if (playerControlled) {
            cutscene = true;
            String sampleText = "";
            switch (stage) {
            case 4:
                // Each "\\" in these literals is a single backslash character, which wrapText
                // treats as a forced line break.
                sampleText = "\u4f60\u51fa\u79df\u4e86\u4e00\u4e2a\u810f\u4e71\u7684\u516c\u5bd3\u60f3\u8ba9\\\u8d5b\u7279\u80fd\u627e\u5230\u4f60. \u4f60\u751a\u81f3\u8fd8\u628a\\\u81ea\u5df1\u5217\u5230\u7535\u8bdd\u7c3f\u91cc. \u5728\u5efa\u5546\\\u5e97\u8fc7\u7a0b\u4e2d, \u5904\u4e8e\u9053\u4e49\u4e0a\u7684\u8d23\\\u4efb\uff0c\u4f60\u60e9\u6cbb\u4e86\u8fd9\u4e9b\u4eba\u7269\uff0c\u8c61\u8d2a\\\u5a6a\u7684\u5df4\u5761\u5148\u751f\uff0c\u65e0\u671b\u7684\u65af\u8d1d\u514b\\ \u6234\u592b\u548c\u5438\u6bd2\u7684\u743c. \u8fd9\u4e9b\u4eba\\\u662f\u65e0\u8f9c\u7684,\u548c\u4f60\u6ca1\u4ec0\u4e48\u8fc7\u8282.\\ \u4f46\u5f53\u4ed6\u4eec\u548c\u8d5b\u7279\u7684\u4eba\u7ede\u5728\u4e00\\\u8d77\uff0c\u4f60\u63d2\u624b\u7684\u65f6\u95f4\u5c31\u5230\u4e86.\\";
                break;
            case 5:
                sampleText = "\u4f5c\u4e3a\u4e00\u4e2a\u8c03\u67e5\u5c40\u63a2\u5458,\\\u5f17\u5170\u514b\u4f60\u5f97\u5728\u8d5b\u7279\u7ecf\u6d4e\\\u5371\u673a\u65f6\u6253\u51fb\u4ed6-\u5c31\u662f\u4ed6\\\u7684\u4ff1\u4e50\u90e8. \u970d\u534e\u5fb7\\\u8d5b\u7279, \u867d\u7136\u80fd\u4fdd\u6301\u6240\\\u8c13\u7684\u5408\u6cd5\u751f\u610f, \u6d17\u9ed1\\\u94b1\u5f88\u6709\u540d. \u8e0f\u7f57\u5e2e,\\\u4e00\u4e2a\u5f53\u5730\u7684\u53e4\u5df4\u9ed1\u5e2e\u662f\\\u4ed6\u7684\u4e3b\u8981\u5ba2\u4eba. \u53bb\u57ce\\\u91cc\u7ed9\u90a3\u4e9b\u94b1\u67dc\u6765\u6b21\u5f7b\u5e95\\\u6e05\u6d01.\\ \\";
                break;
            case 6:
                sampleText = "\u4f60\u8f6c\u8d25\u4e3a\u80dc\uff0c\u5e76\u8bbe\u8ba1\u4e86\\\u4e00\u4e2a\u8d5b\u7279\u8001\u5a46\u5229\u7ef4\u96c5\u548c\\\u4ed6\u6700\u540e\u670b\u53cb\u6606\u5ef7\u7684\u6240\u8c13\\\u80ae\u810f\u76843\u89d2\u604b.\u5f53\u7136,\\\u4e00\u542c\u5230\u8fd9\u4e2a\u98ce\u6d41\u97f5\u4e8b,\\\u8d5b\u7279\u6740\u4e86\u6606\u5ef7\u5e76\u628a\u5229\u7ef4\\\u96c5\u627e\u4e86\u51fa\u6765;\u771f\u662f\u4e00\u6b21\\\u5f53\u5730\u4ea4\u901a\u7684\u89c2\u5149\u65c5\u6e38.\\\u8d5b\u7279\u628a\u5229\u7ef4\u96c5\u4ece\u4e00\u8f86\\\u706b\u8f66\u524d\u6254\u4e86\u4e0b\u53bb!\u662f\u65f6\\\u95f4\u4e86\u7ed3\u8e0f\u7f57\u5e2e\u4e86...\\  \\";
                break;
            case 7:
                sampleText = "\u662f\u8be5\u5230\u4e86\u6700\u540e\u60e9\u7f5a\u970d\u534e\\\u5fb7 \u8d5b\u7279\u7684\u65f6\u5019\u4e86. \\\u4f60\u8ddf\u8e2a\u4ed6\u5230\u8d5b\u7279\u4ff1\u4e50\u90e8\\\u5916\u9762\u7684\u505c\u8f66\u573a.\u624b\u4e0b\u628a\\\u5468\u56f4\u56f4\u7684\u6c34\u6cc4\u4e0d\u901a\uff0c\u7136\\\u540e\u4ed6\u8fdb\u5165\u8c6a\u534e\u8f7f\u8f66\u91cc\u81ea\\\u5df1\u5904\u7406\u4e8b\u60c5.\\";
                break;
            case 8:
                sampleText = "\u4f60\u62d6\u7740\u970d\u534e\u5fb7\u8840\u6dcb\u6dcb\u7684\\\u8eab\u4f53\u6765\u5230\u4ed6\u8f66\u7684\u540e\u9762\u7136\\\u540e\u628a\u4ed6\u7ed1\u5230\u7f13\u51b2\u5668\u4e0a.\\\u4f60\u544a\u8bc9\u4e86\u4f60\u5bf9\u4ed6\u6240\u505a\u7684\\\u6240\u6709\u60e9\u7f5a. '\u662f\u6211\u8ba9\\\u4f60\u6740\u4e86\u4f60\u7684\u670b\u53cb. \u662f\\\u6211\u8ba9\u4f60\u6740\u4e86\u4f60\u7684\u59bb\u5b50.\\ \u73b0\u5728\u6211\u8981\u6740\u4e86\u4f60\\'. \u4f60\u5b89\u9759\u7684\u8d70\u5f00\uff0c\\\u6ca1\u6709\u56de\u5934\u770b\u4e00\u773c\uff0c\u4f60\u6309\\\u4e0b\u4e86\u7559\u7ed9\u540e\u9762\u8fd9\u4e2a\u793c\u7269\\\u7684\u70b8\u836f\u7684\u6273\u673a...\\  \\";
                break;
            default:
                break;
            }
            // The new pager starts with scrollOffset and topLine at 0. Its lines vector and
            // scrollRange are static, so they are refilled and reset here.
            textPanel = new TextPager();
            // init stores pool string 40 + stage, but the lines that are drawn come from wrapText
            // on sampleText.
            textPanel.init(game.pool.getString(40 + stage), game.textRenderer);
             lineCount = textPanel.wrapText(sampleText, Menu.plainFont, 999);
             // Ten lines fit on screen, so this is the number of 18-pixel steps down before the
             // bottom: 14 lines give 4 steps.
             TextPager.scrollRange = lineCount - 10;
        } else {
            cutscene = false;
        }
    }


    // start a game; returns 0
    public int start(LoadRunner host, boolean playerControlled, int gameStage) {
        // initalise main game class
        this.host = host;
        this.playerControlled = playerControlled;

        // A player starts at the given stage, otherwise a random stage from 5 to 7 is picked
        if (this.playerControlled) { stage = gameStage; } else { stage = (int) random.nextInt(3) + 5; }

        // first time board init
        board = new LevelManager(game, random);
        // reset needs host and board, so both are assigned first. The health, ammo and score setup
        // below does not depend on reset.
        this.reset();

        // clear
        health = maxHealth;
        score = 0;
        weaponIndex = 0;

        attackTable = new int[3][7];

        attackTable[0][0] = 1; // Weapon 0, shots per trigger
        attackTable[0][1] = 0; // spread of each shot
        // Column 2 at -1 makes draw show "--" instead of a number. Column 3 at -1 makes canFire
        // always succeed without counting down. The ammo bar then computes -1 * 100 / -1 = 100, a
        // full bar.
        attackTable[0][2] = -1; // infinite shots
        attackTable[0][3] = -1; // start ammo
        attackTable[0][4] = 100; // damage when we hit
        attackTable[0][5] = 0; // ammo added by a pickup
        attackTable[0][6] = 350; // weapon cooldown

        attackTable[1][0] = 4; // Weapon 1, shots per trigger
        attackTable[1][1] = 6; // spread of each shot
        attackTable[1][2] =  50; // max shots
        attackTable[1][3] =  25; // start ammo
        attackTable[1][4] =  70; // damage
        attackTable[1][5] =  10; // ammo added by a pickup, up to the max
        attackTable[1][6] = 350; // weapon cooldown

        attackTable[2][0] = 20; // Weapon 2
        attackTable[2][1] = 8; // spread of each shot
        attackTable[2][2] = 40; // max shots
        attackTable[2][3] = 10; // start ammo
        attackTable[2][4] = 20; // damage
        attackTable[2][5] = 10; // ammo added by a pickup, up to the max
        attackTable[2][6] = 350; // weapon cooldown

        frameCount = 0;
        finished = false;
        return 0;
    }

    // clear resources we used and reset values
    public void dispose() {
        attackTable = null;
        if (board != null) {
            board.reset();
            board = null;
        }
        if (overlay != null) { overlay.reset(); }
    }

    // take health for the damage reported by enemies of kind 1 and 3
    public void applyBurn() {
        // Called once per update after board.update. It walks the enemy list through getNext and
        // casts kinds 1 and 3 to CarSprite.
        Enemy nme = board.getFirstEnemy();
        int i;
        while (nme != null) {
            if (nme.getKind() == 1
                    || nme.getKind() == 3) {
                i = ((CarSprite) nme).consumeHits();
                if (i > 0) {
                    // The board clears it again at the start of its next update.
                    board.playerHit = true;
                }
                // Each hit costs 30 health, so two hits take 60 from the 1000 maximum.
                health -= 30 * i;
            }
            nme = nme.getNext();
        }
    }
    //***************************************************************
    //
    //                     Weapon Code
    //
    //***************************************************************
    public boolean canFire() {
        // Each call that returns true for a limited weapon uses up one round, so call it only when
        // a shot is really fired. Ammo 1 returns true and leaves 0, and the next call returns
        // false.
        if (attackTable[weaponIndex][3] == -1) {
            return true;
        } else if (attackTable[weaponIndex][3] == 0) {
            return false;
        } else {
            return (attackTable[weaponIndex][3]--) != 0;
        }
    }
    /**
     * Moves forward, wrapping 2 to 0, and skips weapons whose ammo is 0. Weapon 0's ammo stays -1
     * because canFire never changes -1 and pickups only refill weapons 1 and 2, so the loop stops
     * at weapon 0 at the latest.
     */
    public void nextWeapon() {
        while (true) {
            weaponIndex = (weaponIndex + 1) % 3;
            if (attackTable[weaponIndex][3] != 0) {
                break;
            }
        }
    }
    /**
     * Same as nextWeapon but backward, wrapping 0 to 2. Weapon 0 again guarantees the loop ends.
     */
    public void prevWeapon() {
        while (true) {
            if (weaponIndex == 0) {
                weaponIndex = 2;
            } else {
                weaponIndex--;
            }
            if (attackTable[weaponIndex][3] != 0) {
                break;
            }
        }

    }


    // update the board, returning true if finished
    public boolean update(int dt, GameMidlet midlet) {
        // Speeds in 16.16 fixed point per dt unit, and the diagonal values are about the straight
        // ones divided by the square root of two. At speedLevel 2 with dt 40, mul(4915, 40 << 16)
        // gives 4915 * 40 = 196600, which is 3 pixels.
        final long spd_norm[] = { 1638L, 3276L, 4915L };
        final long spd_diag[] = { 1158L, 2317L, 3475L };

        // The ending screen has no board to run. It only reports the finished flag that handleKey
        // sets.
        if (stage == 8) {
            return finished;
        }
        // Nothing moves while board.isActive() is false or a cutscene is showing.
        if (!board.isActive() || cutscene) {
            return false;
        }


        // Translate input into movement
        for (int i = 0; i < 11; i++) {
            // clear held bits that are also set in pressedMask
            if ((heldMask & (1 << i)) != 0
                    && (pressedMask & (1 << i)) != 0) {
                heldMask &= ~(1 << i);
            }
        }
        heldMask |= queuedMask;

        // Any diagonal bit wins over the straight ones, and within each group only the first bit
        // in the order checked moves, so one direction applies per update.
        if ((heldMask & 0xf0) != 0) {
            // Diagonal movement
            long spdx = Fixed.mul(spd_diag[speedLevel], Fixed
                    .toFixed(dt));
            if ((heldMask & 0x10) != 0) {
                posX -= spdx;
                posY -= spdx;
            } else if ((heldMask & 0x20) != 0) {
                posX += spdx;
                posY -= spdx;
            } else if ((heldMask & 0x40) != 0) {
                posX -= spdx;
                posY += spdx;
            } else if ((heldMask & 0x80) != 0) {
                posX += spdx;
                posY += spdx;
            }
        } else {
            long spdx = Fixed.mul(spd_norm[speedLevel], Fixed
                    .toFixed(dt));
            if ((heldMask & 1) != 0) {
                posY -= spdx;
            } else if ((heldMask & 2) != 0) {
                posY += spdx;
            } else if ((heldMask & 4) != 0) {
                posX -= spdx;
            } else if ((heldMask & 8) != 0) {
                posX += spdx;
            }
        }

        // 0xff covers the eight direction bits but not fire, so holding only fire lets speed
        // decay.
        if ((heldMask & 0xff) != 0) {
            speedLevel = Math.min(speedLevel + 1, 2);// see spd_norm
        } else {
            speedLevel = Math.max(speedLevel - 1, 0);
        }

        // Fixed.toFixed(207) is 207 << 16. Clamping in fixed point keeps the fractional part of
        // in-range positions.
        if (posX < 0) {
            posX = 0;
        } else if (posX > Fixed.toFixed(207)) {
            posX = Fixed.toFixed(207);
        }
        if (posY < 0) {
            posY = 0;
        } else if (posY > Fixed.toFixed(207)) {
            posY = Fixed.toFixed(207);
        }

        if (cooldown > 0) { cooldown -= dt; }

        // Fire
        if ((heldMask & 0x100) != 0 && cooldown <= 0) {
            // Ammo is spent once per trigger, not per shot: one round of weapon 2 fires 20 shots.
            if (this.canFire() == true) {

                Enemy hit;
                midlet.playSound(game.pool.getSound(0));
                int count = attackTable[weaponIndex][0];
                int numOffset = attackTable[weaponIndex][1];
                for (int i = 0; i < count; i++) {

                    int spread_x = 0, spread_y = 0;
                    // Every shot in the burst starts from the crosshair, not from the previous
                    // shot's spread position.
                    int x = Fixed.toInt(posX), y = Fixed.toInt(posY);
                    // Passed to findHit and read back as nmeta[0] to scale damage. It stays 0 if
                    // findHit does not write it.
                    int nmeta[] = new int[1];
                    if (numOffset > 0) {
                        // The offset is nextInt(2n) minus n on each axis. For weapon 1, n is 6, so
                        // a draw of 9 moves the shot by +3.
                        spread_x = (int) (random.nextInt(numOffset * 2) - numOffset);
                        spread_y = (int) (random.nextInt(numOffset * 2) - numOffset);
                        x += spread_x;
                        y += spread_y;
                    }

                    // find what lies under the shot
                    hit = board.findHit(x, y, nmeta);
                    if (hit != null) {

                        // Kind 2 hits are pickups: pickupTypes[0] heals, pickupTypes[1] refills
                        // weapon 1, and any other type refills weapon 2. Refills are capped at the
                        // max, so 45 + 10 gives 50.
                        if (hit.getKind() == 2) {

                            if (hit.type == game.pickupTypes[0]) {
                                health = Math.min(health + healAmount, maxHealth);
                            } else if (hit.type == game.pickupTypes[1]) {
                                attackTable[1][3] = Math.min(attackTable[1][3] + attackTable[1][5], attackTable[1][2]);
                            } else {
                                attackTable[2][3] = Math.min(attackTable[2][3] + attackTable[2][5], attackTable[2][2]);
                            }
                            board.pickupSpawned = false;

                            hit.dead = true;
                        } else {
                            int dmg = attackTable[weaponIndex][4];
                            // Damage is cut by half of nmeta[0] percent with integer division. For
                            // weapon 1, 70 damage with nmeta 40 gives 70 * 80 / 100 = 56.
                            hit.takeDamage(dmg * (100 - nmeta[0] / 2) / 100);

                            // make appropriate bang
                            Enemy spk = new Enemy(hit.order - 1, x, y,
                                    game.impactTypes[weaponIndex]);
                            spk.timer = 1000;
                            if (hit.getKind() == 1
                                    || hit.getKind() == 3) {
                                // Score uses the full nmeta reduction rather than half: 70 with
                                // nmeta 40 scores 70 * 60 / 100 = 42.
                                dmg = dmg * (100 - nmeta[0]) / 100;// u get damage score
                                score += dmg;
                                spk.frame = 1;// bang damage
                            } else {
                                spk.frame = 0;// scratch damage
                            }
                            board.addEnemy(spk);
                        }
                    } else {
                        // miss: add a graphic
                        Enemy spk = new Enemy(9999999, x, y,
                                game.impactTypes[weaponIndex]);
                        spk.timer = 1000;
                        spk.frame = 0;
                        board.addEnemy(spk);
                    }
                }

                // Set once per trigger, after the whole burst. All three weapons use 350.
                cooldown = attackTable[weaponIndex][6];

            }
        }

        // drop the bits set in pressedMask and clear the queues
        heldMask &= ~pressedMask;
        queuedMask = pressedMask = 0;

        // applyBurn follows board.update in each frame, so the health check below already includes
        // this frame's burns.
        board.update(dt);
        applyBurn();

        // A player advances one stage and gets true past stage 8. Otherwise a new random stage is
        // drawn until it differs from the current one. reset then loads the new level, or the
        // ending image at stage 8.
        if (board.isOver()) {
            board.reset();

            if (playerControlled) {
                if (stage >= 8) { return true; }

                stage++;
            } else {
                int next;
                do {

                    next = (int) random.nextInt(3) + 5;
                } while (next == stage);
                stage = next;
            }
            this.reset();
        }
        // Checked after any level change, so losing the last health still ends the game on a frame
        // that also finished the level.
        if (health <= 0) {
            return true;
        }
        return false;
    }

    public void drawAt(GameCanvas cnv, int x, int y) {
        // Pool entries 9 to 11 hold one icon per weapon, centered on x, y using half the bitmap's
        // width and height.
        Bitmap im = game.pool.getEntry(9 + weaponIndex);
        cnv.drawSprite(im, new Point(x - im.getWidth2() / 2, y
                - im.getHeight2() / 2));
    }

    public void drawCutscene(GameCanvas canvas) {
        canvas.clearScreen();
        // The title is pool string 31 + stage, centered at the top with a white rule under it at y
        // 18.
        game.textRenderer.drawTextShadow(canvas, game.pool.getString(31 + stage), canvas
                .getWidth()
                / 2, 1, Menu.plainFont, 0xffffff, 0);
        canvas.setCurrentColor(0xffffff);
        canvas.drawHorizontalLine(18, 0, canvas.getWidth());
        textPanel.draw(canvas, Menu.plainFont);
    }

    public void draw(GameCanvas cnv) {
        // At the ending stage the text is shown first. After handleKey clears cutscene, the loaded
        // image is drawn centered, but only once its progress reaches 100.
        if (stage == 8) {
            if (cutscene) {
                drawCutscene(cnv);
            } else {
                if (overlay.getProgress() == 100) {
                    endingShown = true;
                    Bitmap im = overlay.getEntry(0);
                    cnv.clearScreen();
                    cnv.drawSprite(im, im.centerIn(cnv.getBounds()));
                }
            }
            return;
        }
        if (!board.isActive()) {
            return;
        }
        if (cutscene) {
            drawCutscene(cnv);
            return;
        }

        board.draw(cnv, Fixed.toInt(posX), Fixed.toInt(posY),
                cooldown > 0);

        Rect wpnPnl = new Rect(0, 0, cnv.getWidth(), 19);
        // boundary
        cnv.drawBevelBox(wpnPnl, 0x80, 0x20, 0x20, false);
        // weapon icon
        Bitmap bmp = game.pool.getEntry(12 + weaponIndex);
        cnv.drawSprite(bmp, new Point(1, wpnPnl.getHeight()
                - (bmp.getHeight2() + 1)));
        // ammo bar
        int perc = attackTable[weaponIndex][3] * 100
                / attackTable[weaponIndex][2];
        LevelManager.drawBar(cnv,
                1 + (bmp.getWidth2() + 2),//x
                wpnPnl.getHeight() - (wpnPnl.getHeight() / 4 + 2),//y
                wpnPnl.getWidth() / 4,//width
                wpnPnl.getHeight() / 4,//height
                0xff, perc, true);
        this.drawAt(cnv, 1 + (bmp.getWidth2() + 2)
                + wpnPnl.getWidth() / 4 / 2 - 2, (wpnPnl.getHeight()
                - (wpnPnl.getHeight() - (wpnPnl.getHeight() / 4 + 2)))
                / 2 + 3);
        // numerical value
        cnv.setCurrentColor(0);
        // A black 13 by 11 box behind the ammo digits, so the old number is painted over each
        // frame.
        Rect r = new Rect(1 + (bmp.getWidth2() + 2) + wpnPnl.getWidth()
                / 4 + 4, wpnPnl.getHeight() - (11 + 2), 13, 11);
        cnv.fillRect(r);
        // Column 2 at -1 marks an unlimited weapon, so "--" is shown instead of its ammo count.
        if (attackTable[weaponIndex][2] == -1) {
            game.digitFont.drawText(cnv, "--", 1 + (bmp.getWidth2() + 2)
                    + wpnPnl.getWidth() / 4 + 4 + 1, wpnPnl.getHeight()
                    - 4, 0);
        } else {
            game.digitFont.drawText(cnv, attackTable[weaponIndex][3] + "", 1
                    + (bmp.getWidth2() + 2) + wpnPnl.getWidth() / 4
                    + 4 + 1, wpnPnl.getHeight() - 4, 0);
        }

        // health icon
        Bitmap heart = game.pool.getEntry(5);
        cnv.drawSprite(heart, new Point(1 + (bmp.getWidth2() + 2) + wpnPnl.getWidth() / 4
                + 4 + 13 + 2, wpnPnl.getHeight() - (11 + 2)));
        // health bar
        LevelManager.drawBar(cnv, 1 + (bmp.getWidth2() + 2)
                + wpnPnl.getWidth() / 4 + 4 + 13 + 2
                + heart.getWidth2() + 2, 2, wpnPnl.getHeight() - 4, 3, 0xff0000,
                health * 100 / maxHealth, false);

        // score value
        cnv
                .setCurrentColor(0);
        // The score box starts past the health bar and fills the rest of the panel width.
        r = new Rect(1 + (bmp.getWidth2() + 2) + wpnPnl.getWidth() / 4
                + 4 + 13 + 2 + heart.getWidth2() + 2 + 3 + 4,
                (wpnPnl.getHeight() - 11) / 2, wpnPnl.getWidth()
                - (1 + (bmp.getWidth2() + 2) + wpnPnl.getWidth() / 4 + 4
                + 13 + 2 + heart.getWidth2() + 2 + 3 + 4 + 2), 11);
        cnv.fillRect(r);
        game.digitFont.drawText(cnv, score + "", wpnPnl.getWidth() - 4,
                wpnPnl.getHeight() - 6, 1);
    }

    // Translate a key code into a bit of pressedMask
    public void onKeyPressed(int keyCode) {
        // Key codes 1 to 9 map like a 3 by 3 grid: 1 up-left, 2 up, 3 up-right, 4 left, 5 fire, 6
        // right, 7 down-left, 8 down, 9 down-right. Codes 13 to 18 repeat fire and the four
        // straight directions.
        if (stage == 8) { return; }
        if (!board.isActive() || cutscene) {
            return;
        }
        switch (keyCode) {
        case 1:
            pressedMask |= 0x10;
            break;
        case 2:
        case 15:
            pressedMask |= 1;
            break;
        case 3:
            pressedMask |= 0x20;
            break;
        case 4:
        case 17:
            pressedMask |= 4;
            break;
        case 5:
        case 13:
            pressedMask |= 0x100;
            break;
        case 6:
        case 18:
            pressedMask |= 8;
            break;
        case 7:
            pressedMask |= 0x40;
            break;
        case 8:
        case 16:
            pressedMask |= 2;
            break;
        case 9:
            pressedMask |= 0x80;
            break;
        default:
            break;
        }
    }

    // Translate a key code into a bit of queuedMask
    public void onKeyReleased(int keyCode) {
        // Uses the same mapping as onKeyPressed, except that only code 5 queues fire; code 13 does
        // not.
        if (stage == 8) { return; }
        if (!board.isActive() || cutscene) {
            return;
        }
        switch (keyCode) {
        case 1:
            queuedMask |= 0x10;
            break;
        case 2:
        case 15:
            queuedMask |= 1;
            break;
        case 3:
            queuedMask |= 0x20;
            break;
        case 4:
        case 17:
            queuedMask |= 4;
            break;
        case 5:
            queuedMask |= 0x100;
            break;
        case 6:
        case 18:
            queuedMask |= 8;
            break;
        case 7:
            queuedMask |= 0x40;
            break;
        case 8:
        case 16:
            queuedMask |= 2;
            break;
        case 9:
            queuedMask |= 0x80;
            break;
        default:
            break;
        }
    }

    public void handleKey(int key, GameMidlet midlet) {
        // At the ending stage the first key 13 or 5 the pager does not consume closes the text.
        // The next one sets finished, which update then returns.
        if (stage == 8) {
            if (cutscene) {
                if (!textPanel.handleKey(key)) {
                    if (key == 13
                            || key == 5) {
                        cutscene = false;
                    }
                }
            } else if (key == 13 || key == 5) {
                finished = true;
            }
            return;
        }
        if (!board.isActive()) {
            return;
        }
        if (cutscene) {
            // The pager consumes its scroll keys 2, 15, 8 and 16 and returns true, so those never
            // close the text.
            if (!textPanel.handleKey(key)) {
                if (key == 13
                        || key == 5) {
                    cutscene = false;
                }
            }
            return;
        }
        // Codes 10 and 11 cycle weapons forward and 12 backward, skipping weapons with no ammo.
        switch (key) {
        case 10:
        case 11:
            nextWeapon();
            break;
        case 12:
            prevWeapon();
            break;
        default:
            break;
        }
    }
    public void clearHeld() {
        // Only heldMask is cleared. Any pressedMask or queuedMask bits still apply on the next
        // update.
        heldMask = 0;
    }
}
