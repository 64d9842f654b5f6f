/**
 * Drives the front-end menus and the tournament flow around each match: a splash sequence, a
 * language picker, a main menu, options, team and pick choices, results, a pause menu and a resume
 * prompt. runAction builds the menu for an action code. It uses the code directly, or, while mode
 * is 0 or 1, takes the next code from that mode's action sequence. handleInput turns the command a
 * menu returns back into runAction calls, and update advances the splash timer. Tournament state
 * sits in static fields, so it outlives any one instance, and it moves through the engine's record
 * buffer in saveSettings, loadSettings, saveProgress and loadProgress. render draws the splash,
 * the picker or the current menu, with team cells above and below menus 5, 6 and 8.
 */
public final class TournamentScreen extends Screen
{
    private GameEngine engine;
    /**
     * Set once the whole Menu.cheatSequence has been entered on menu 15; render then draws an
     * asterisk in the top-left corner and the sequence is no longer tracked.
     */
    public static boolean finished = false;
    private Menu menu;
    private int menuId;
    /**
     * Image bank handles are -1 when no bank is held; releaseImages closes whichever are held and
     * resets them, and render draws the splash while splashImageId or bannerTextId is not -1.
     */
    private int bgImageId = -1;
    private int splashImageId = -1;
    private int headerImageId = -1;
    private int bannerTextId = -1;
    /**
     * Frames left before update moves to the next splash stage; runAction(-1) sets it to 15 each
     * time it picks a splash.
     */
    private int waitTimer;
    /**
     * Splash stage 0 to 4; once update takes it to 5 the splash ends with the resume prompt or the
     * main menu.
     */
    private int splashStage;
    /**
     * Mode, step, menu and menu id captured when a menu with left label 7 opens pause menu 19, so
     * that choice 0 there or a 998 on menu 201 can put them back, and 201 can save progress from
     * them.
     */
    private static int savedMode;
    private int savedModeStep;
    private Menu savedMenu;
    private int savedMenuId;
    /**
     * Passed to Screen.requestScreen by action 100 and reset to 0 after it; menu 18 sets it to 1.
     */
    private int pendingAction = 0;
    private int cellImageId = -1;
    private int kitFrameImageId = -1;
    private int languageImageId = -1;
    /**
     * Short tables loaded by loadGraphics; drawTeamCells reads 16-entry blocks from them, one
     * block per index.
     */
    private short[] cellsA = null;
    private short[] cellsB = null;
    /**
     * Five team orders indexed by teamIndex; selectTeam copies one into rosterChoices, and
     * getTeamCount compares against LevelData.keyGroupD by reference.
     */
    public static final byte[][] teamOrders = {
        LevelData.keyGroupC, LevelData.keyGroupA, LevelData.keyGroupE, LevelData.keyGroupD, LevelData.keyGroupB};
    /**
     * Each layout row holds six shorts passed to ChoiceMenu. Several are static and runAction
     * patches them in place before use, so the changes persist. Pick values are stored with an
     * offset of 82, which handleInput and render subtract when they read the selection back.
     */
    private static final short[][] baseLayout =         {{0,10,21,0,0,0},{0,11,22,0,0,0},{0,18,15,0,0,0},{0,49,3,0,0,0},{0,8,1,0,0,0},{0,9,200,0,0,0}};
    private static final short[][] roundLayout =        {{3,-1,15,15,17,1},{3,-1,2,1,2,1},{3,-1,4,3,4,1}};
    private static final short[][] resultLayout =       {{0,48,999,0,0,0},{0,61,999,0,0,0},{0,5,999,0,0,0}};
    public static final short[][] confirmLayout =       {{0,46,999,0,0,0},{0,47,998,0,0,0}};
    private static final short[][] scoreLayout =        {{3,-1,82,82,110,1},{1,-1,0,0,0,0},{1,43,0,0,0,0},{1,-1,0,0,0,0},{3,-1,82,82,110,1}};
    private static final short[][] singleScoreLayout =  {{3,-1,82,82,110,1}};
    private static final short[][] matchLayout =        {{1,82,0,0,0,0},{1,-1,0,0,0,0},{1,43,0,0,0,0},{1,-1,0,0,0,0},{1,82,0,0,0,0}};
    private static final short[][] pairLayout =         {{2,82,0,0,0,0},{1,-1,0,0,0,0},{2,82,0,0,0,0}};
    private static final short[][] teamLayout =         {{0,55,999,0,0,0},{0,58,999,0,0,0},{0,56,999,0,0,0},{0,57,999,0,0,0},{0,59,999,0,0,0}};
    private static final short[][] rosterLayout =       {{4,82,0,0,0,0},{4,82,1,0,0,0},{4,82,2,0,0,0},{4,82,3,0,0,0},{4,82,4,0,0,0}};
    private static final short[][] endLayout =          {{1,23,0,0,0,0},{1,-1,0,0,0,0},{4,55,1,0,0,0},{4,58,2,0,0,0},{4,56,3,0,0,0},{4,57,4,0,0,0},{4,59,5,0,0,0}};
    public static final short[][] startLayout =         {{0,69,28,0,0,0},{0,70,29,0,0,0},{0,71,30,0,0,0},{0,72,31,0,0,0},{0,74,33,0,0,0}};
    /**
     * Seven bytes written and read in order by saveSettings and loadSettings.
     */
    public static byte[] settings = new byte[]{
        0, 22, 31, 27, 1, 9, 2
    };
    /**
     * Kept between 0 and 4 by the language picker in handleInput.
     */
    public static byte language = 0;
    public static byte soundSetting = 1;
    public static byte replaySetting = 1;
    public static final int timeLimits[] = new int[]{
        180, 360, 840
    };
    public static byte durationSetting = 0;
    /**
     * Default picks. Menus 5 and 6 update them and they are saved with the settings; selectTeam
     * leaves playerPicks[0] out of the roster.
     */
    private static byte playerPicks[] = {
        4, 14
    };
    /**
     * Opponents for the current team, filled from the end by selectTeam; only the first
     * getTeamCount entries are used.
     */
    private static byte rosterChoices[] = new byte[5];
    /**
     * Per roster slot, the two scores stored by action 9 in mode 1; countWins and the roster
     * labels compare them.
     */
    public static int matchScores[][] = new int[5][2];
    /**
     * The two indices of the current pairing and their running scores; action 8 zeroes the scores
     * and action 9 stores them.
     */
    public static int currentPair[] = new int[2];
    public static int currentScores[] = new int[2];
    public static int pairRanks[] = new int[2];
    /**
     * Per side, filled by loadPairDigits: pairSeeds holds the level code minus one, and the digit
     * arrays hold each of seven pattern values split into decimal digits.
     */
    public static byte pairSeeds[] = new byte[2];
    public static byte digit100000[][] = new byte[2][7];
    public static byte digit10000[][] = new byte[2][7];
    public static byte digit1000[][] = new byte[2][7];
    public static byte digit100[][] = new byte[2][7];
    public static byte digit10[][] = new byte[2][7];
    public static byte digit1[][] = new byte[2][7];
    /**
     * True once results menu 9 has been built for the current match. It keeps the score store and
     * the pick advance from running twice, and it is saved with progress.
     */
    public static boolean roundStarted = false;
    /**
     * Best win count per team order, -1 until a tournament with that order has been finished at
     * action 11.
     */
    public static byte bestWins[] = new byte[]{
        -1, -1, -1, -1, -1
    };
    /**
     * -1 when no sequence is active; 0 or 1 selects a row of actionSequences, and modeStep is the
     * index of the next code to run from it.
     */
    public static int mode = -1;
    public static int modeStep = 0;
    /**
     * teamIndex is -1 until selectTeam runs; pickIndex counts the opponents already played and
     * indexes rosterChoices and matchScores.
     */
    public static int teamIndex = -1;
    public static int pickIndex = 0;

    /**
     * Action codes run in order, one per runAction call, for mode 0 and mode 1. Code 4, and code 8
     * in mode 0, move on by themselves without building a menu. In mode 1, menu 9 jumps back to
     * step 2 while opponents remain, so the second row repeats 10, 4, 8, 100 and 9 once per
     * opponent.
     */
    private final short actionSequences[][] = {
        {
            5, 4, 8, 100, 9, 0
        }, {
            6, 2, 10, 4, 8, 100, 9, 11, 0
        }
    };
    /**
     * Shared offset for the tiled background scroll, kept between 0 and the tile width by
     * updateBlinkFrame.
     */
    static int blinkPhase = 0;
    /**
     * Grey level of the picker highlight, moved by borderShadeStep each frame and bounced between
     * 0 and 255.
     */
    private int borderShade = 0;
    private int borderShadeStep = 80;

    // save "settings"
    public static final void saveSettings()
    {
        GameEngine g = GameEngine.getInstance();
        // The buffer size is 8 plus the three array lengths, 22 for the arrays here, which covers
        // the 4 single bytes and 14 array bytes written.
        int size = 8;

        size += settings.length;
        size += bestWins.length;
        size += playerPicks.length;
        g.initRecordBuffer(size);

        // The write order must match loadSettings exactly, since the record is read back byte by
        // byte with no markers.
        g.writeByte(TournamentScreen.language);
        g.writeByte(TournamentScreen.soundSetting);
        g.writeByte(TournamentScreen.replaySetting);
        g.writeByte(TournamentScreen.durationSetting);

        for(int i=0;i<settings.length;i++)
            g.writeByte(settings[i]);

        for(int i=0;i<bestWins.length;i++)
            g.writeByte(bestWins[i]);

        for(int i=0;i<playerPicks.length;i++)
            g.writeByte(playerPicks[i]);

        g.saveRecordStore("IRSSc");
        g.clearRecordBuffer();
    }

    // load "settings"
    public static final void loadSettings()
    {
        GameEngine g = GameEngine.getInstance();
        // If the store cannot be loaded, the fields keep their current values; the buffer is
        // cleared in either case.
        if(g.loadRecordStore("IRSSc"))
        {
            TournamentScreen.language = g.readByte();
            TournamentScreen.soundSetting = g.readByte();
            TournamentScreen.replaySetting = g.readByte();
            TournamentScreen.durationSetting = g.readByte();

            for(int i=0;i<settings.length;i++)
                settings[i] = g.readByte();

            for(int i=0;i<bestWins.length;i++)
                bestWins[i] = g.readByte();

            for(int i=0;i<playerPicks.length;i++)
                playerPicks[i] = g.readByte();
        }
        g.clearRecordBuffer();
    }

    // save "progress"
    public static final void saveProgress(boolean flag)
    {
        GameEngine g = GameEngine.getInstance();

        // The caller must have set up the record buffer; save does this with 2700 bytes and writes
        // the store afterwards. loadProgress does not read this leading flag, because menu 18 in
        // handleInput reads it first to decide whether to resume.
        g.writeBoolean(flag);
        g.writeBoolean(TournamentScreen.roundStarted);
        g.writeInt(TournamentScreen.mode);
        g.writeInt(TournamentScreen.modeStep);
        g.writeInt(TournamentScreen.teamIndex);
        g.writeInt(TournamentScreen.pickIndex);

        // Each roster slot is written as its pick followed by both match scores, which is the
        // layout loadProgress reads.
        for(int i=0;i<rosterChoices.length;i++)
        {
            g.writeByte(rosterChoices[i]);

            g.writeInt(matchScores[i][0]);
            g.writeInt(matchScores[i][1]);
        }

        for(int i=0;i<currentPair.length;i++)
        {
            g.writeInt(currentPair[i]);
            g.writeInt(currentScores[i]);
            g.writeInt(pairRanks[i]);
        }

        for(int n=0;n<pairSeeds.length;n++)
        {
            g.writeByte(pairSeeds[n]);

            // The six digit arrays are written as thousands, ones, hundred-thousands,
            // ten-thousands, tens, hundreds; loadProgress must keep this order.
            for(int i=0;i<digit1[n].length;i++)
            {
                g.writeByte(digit1000[n][i]);
                g.writeByte(digit1[n][i]);

                g.writeByte(digit100000[n][i]);
                g.writeByte(digit10000[n][i]);

                g.writeByte(digit10[n][i]);
                g.writeByte(digit100[n][i]);
            }
        }
    }

    public static final void loadProgress()
    {
        GameEngine g = GameEngine.getInstance();

        // Expects the buffer to sit just past the leading flag written by saveProgress, so it only
        // works after that flag has been read.
        TournamentScreen.roundStarted = g.readBoolean();

        TournamentScreen.mode = g.readInt();
        TournamentScreen.modeStep = g.readInt();

        TournamentScreen.teamIndex = g.readInt();
        TournamentScreen.pickIndex = g.readInt();

        for(int i=0;i<rosterChoices.length;i++)
        {
            rosterChoices[i] = g.readByte();

            matchScores[i][0] = g.readInt();
            matchScores[i][1] = g.readInt();
        }

        for(int i=0;i<currentPair.length;i++)
        {
            currentPair[i] = g.readInt();
            currentScores[i] = g.readInt();
            pairRanks[i] = g.readInt();
        }

        for(int n=0;n<pairSeeds.length;n++)
        {
            pairSeeds[n] = g.readByte();

            for(int i=0;i<digit1[n].length;i++)
            {
                digit1000[n][i] = g.readByte();
                digit1[n][i] = g.readByte();

                digit100000[n][i] = g.readByte();
                digit10000[n][i] = g.readByte();

                digit10[n][i] = g.readByte();
                digit100[n][i] = g.readByte();
            }
        }
    }

    public TournamentScreen()
    {
        engine = GameEngine.getInstance();
        menu = null;
        menuId = -1;
        waitTimer = 0;
        splashStage = 0;
        pendingAction = 0;
    }

    public final void loadGraphics()
    {
        // Opens the frame image drawn over each team cell and loads the two colour tables that
        // drawTeamCells reads.
        kitFrameImageId = engine.openImageBank(20);
        cellsA = GameEngine.getInstance().loadShorts(21);
        cellsB = GameEngine.getInstance().loadShorts(22);
        GameEngine.getInstance().loadShorts(23);
    }

    public final void dispose()
    {
        // Frees the banks and tables this screen holds; releaseImages covers the splash banks.
        savedMenu = null;
        engine.closeImageBank(cellImageId);
        cellImageId = -1;
        engine.closeImageBank(kitFrameImageId);
        kitFrameImageId = -1;
        menu = null;
        releaseImages();
        cellsA = null;
        cellsB = null;
    }

    private int getRosterCode()
    {
        // Column 1 of the team's layout row also serves as the id of the roster menu built by
        // actions 10 and 11; selectTeam must already have set teamIndex.
        return teamLayout[teamIndex][1];
    }

    private void releaseImages()
    {
        if(bgImageId != -1)
        {
            engine.closeImageBank(bgImageId);
            bgImageId = -1;
        }
        if(splashImageId != -1)
        {
            engine.closeImageBank(splashImageId);
            splashImageId = -1;
        }
        if(headerImageId != -1)
        {
            engine.closeImageBank(headerImageId);
            headerImageId = -1;
        }
        // bannerTextId holds a string id rather than a bank, so it is reset without closing
        // anything.
        bannerTextId = -1;
    }

    public final void runAction(int action)
    {
        // Splash banks are released before any action, so a new menu never starts with them still
        // held.
        releaseImages();
        int code = 0;

        switch (action)
        {
            // Actions 21 and 22 start mode 0 or mode 1 from step 0; the code then run is the first
            // of that mode's sequence, not 21 or 22.
            case 21:
                TournamentScreen.mode = 0;
                TournamentScreen.modeStep = 0;
                break;
            case 22:
                TournamentScreen.mode = 1;
                TournamentScreen.modeStep = 0;
                break;
            default:
                break;
        }
        // While a mode is active the action value is ignored (callers pass 97 as a plain advance)
        // and the next code comes from the sequence, with modeStep moved past it. For example,
        // mode 1 at step 2 runs code 10 and leaves modeStep at 3.
        if(TournamentScreen.mode == -1)
            code = action;
        else
            code = actionSequences[TournamentScreen.mode][TournamentScreen.modeStep++];
        switch (code)
        {
            // The loop tries one image bank per stage until one opens or stage 4 sets the banner.
            // Stage 4 always ends the loop, and update never calls this with splashStage at 5 or
            // more. releaseImages and gc run first so that each attempt starts with no banks held.
            case -1:
                do
                {
                    releaseImages();
                    System.gc();
                    switch (splashStage)
                    {
                        case 0:
                            splashImageId = engine.openImageBank(4);
                            break;
                        case 1:
                            splashImageId = engine.openImageBank(5);
                            break;
                        // Stage 2 falls through to stage 3 and opens the same bank.
                        case 2:
                            splashImageId = -1;
                        case 3:
                            splashImageId = engine.openImageBank(6);
                            break;
                        case 4:
                            bannerTextId = 140;
                            break;
                        default:
                            break;
                    }
                    if(splashImageId == -1 && bannerTextId == -1)
                        splashStage++;
                } while(splashImageId == -1 && bannerTextId == -1);
                waitTimer = 15;
                break;
            case 0:
                // Returns to the main menu and clears the mode and the chosen team.
                TournamentScreen.mode = -1;
                teamIndex = -1;
                menu = new ChoiceMenu(5, baseLayout, 1024, -1, 19);
                break;
            case 1:
                menu = new ChoiceMenu(8, startLayout, 0, 21, 19);
                break;
            case 2:
                menu = new ChoiceMenu(12, teamLayout, 0, 21, 19);
                break;
            case 3:
                menu = new ChoiceMenu(49, roundLayout, 1024, 5, -1);
                // Stored values are shown with fixed offsets. The options handler in handleInput
                // subtracts the same offsets.
                menu.items[1][2] = 1 + TournamentScreen.soundSetting;
                menu.items[2][2] = 3 + TournamentScreen.replaySetting;
                menu.items[0][2] = 15 + TournamentScreen.durationSetting;
                break;
            case 4:
                // Mode 0 pairs the two saved picks; mode 1 pairs the player's pick with the
                // opponent at pickIndex. Either way no menu is built and the sequence goes
                // straight on to action 8.
                if(TournamentScreen.mode == 0)
                {
                    TournamentScreen.currentPair[0] = playerPicks[0];
                    TournamentScreen.currentPair[1] = playerPicks[1];
                } else
                if(TournamentScreen.mode == 1)
                {
                    TournamentScreen.currentPair[0] = playerPicks[0];
                    TournamentScreen.currentPair[1] = getCurrentPick();
                }
                runAction(97);
                return;

            case 5:
                // Writes the saved picks into the static layout with the 82 offset so the menu
                // opens on them.
                scoreLayout[0][2] = (short)(82 + TournamentScreen.playerPicks[0]);
                scoreLayout[4][2] = (short)(82 + TournamentScreen.playerPicks[1]);
                menu = new ChoiceMenu(40, scoreLayout, 512, 21, 48);
                break;
            case 6:
                singleScoreLayout[0][2] = (short)(82 + TournamentScreen.playerPicks[0]);
                menu = new ChoiceMenu(40, singleScoreLayout, 0, 21, 48);
                break;
            case 8:
                // Splits the pair's pattern values into digits before the match and resets the
                // running scores.
                loadPairDigits();
                TournamentScreen.currentScores[0] = 0;
                TournamentScreen.currentScores[1] = 0;
                // In mode 0 no pairing menu is shown, and the sequence moves straight to action
                // 100.
                if(TournamentScreen.mode == 0)
                {
                    runAction(97);
                    return;
                }
                matchLayout[0][1] = (short)(byte)(82 + TournamentScreen.currentPair[0]);
                matchLayout[4][1] = (short)(byte)(82 + TournamentScreen.currentPair[1]);
                menu = new ChoiceMenu(41, matchLayout, 3136, 7, 6);
                break;
            case 9:
                if(TournamentScreen.mode == 1 && !roundStarted)
                {
                    TournamentScreen.matchScores[pickIndex][0] = TournamentScreen.currentScores[0];
                    TournamentScreen.matchScores[pickIndex][1] = TournamentScreen.currentScores[1];
                }
                // The scores are stored and the pick advances only the first time the results menu
                // is built. roundStarted is saved with progress, so rebuilding this menu after a
                // resume does not skip an opponent. handleInput clears it when the results menu is
                // left.
                if(!roundStarted && TournamentScreen.mode == 1)
                    advancePick();
                TournamentScreen.roundStarted = true;
                // The fourth argument is 7 in mode 1 and -1 in mode 0; on a 998, handleInput opens
                // the pause menu from any menu whose leftLabelId is 7.
                int id = 7;
                if(TournamentScreen.mode == 0)
                    id = -1;
                menu = new ChoiceMenu(42, pairLayout, 3136, id, 48);

                // Side values get the 82 offset, and the scores go in column 2 of the first and
                // third rows.
                menu.items[0][1] = 82 + TournamentScreen.currentPair[0];
                menu.items[0][2] = TournamentScreen.currentScores[0];

                menu.items[2][1] = 82 + TournamentScreen.currentPair[1];
                menu.items[2][2] = TournamentScreen.currentScores[1];

                break;
            // Action 10 shows the roster before a match and action 11 shows it after the last one;
            // only 10 sets up the next pairing.
            case 10:
            case 11:
                TournamentScreen.currentScores[0] = 0;
                TournamentScreen.currentScores[1] = 0;
                if(code == 10)
                {
                    TournamentScreen.currentPair[0] = playerPicks[0];
                    TournamentScreen.currentPair[1] = rosterChoices[pickIndex];
                }
                int teamCount = getTeamCount();

                // Row 4 is cleared first, so with a four-team order the fifth row keeps -1 rather
                // than the value left by an earlier five-team order.
                rosterLayout[4][1] = -1;
                for(int i=0;i<teamCount;i++)
                {
                    TournamentScreen.rosterLayout[i][1] = (short)(82 + TournamentScreen.rosterChoices[i]);
                    // Played slots show W, L or D with the score, so scores 3 and 1 give "W 3-1";
                    // the slot about to be played shows string 22, and later ones show a dash.
                    if(i < pickIndex)
                    {
                        int pairWins = TournamentScreen.matchScores[i][0];
                        int leftScore = TournamentScreen.matchScores[i][1];
                        String res = "D";
                        if(pairWins > leftScore)
                            res = "W";
                        else if(pairWins < leftScore)
                            res = "L";
                        Menu.labels[i] = (new StringBuffer()).append(res).append(" ").append(String.valueOf(pairWins)).append("-").append(String.valueOf(leftScore)).toString();
                    } else
                    if(i == pickIndex)
                        Menu.labels[i] = engine.getString(22);
                    else
                        Menu.labels[i] = "-";
                }

                int rosterId = getRosterCode();
                // Only the first roster of a tournament (action 10 before any pick is played) gets
                // left label 21; later rosters get 7 and can open the pause menu.
                menu = new ChoiceMenu(rosterId, rosterLayout, 3136, code == 10 && pickIndex == 0 ? 21 : 7, 48);
                // At the end of a tournament the win count becomes the team's best when no best is
                // set yet (-1) or when it is higher.
                if(code == 11)
                {
                    int wins = countWins();
                    byte best;
                    if((best = TournamentScreen.bestWins[teamIndex]) < 0 || wins > best)
                        TournamentScreen.bestWins[teamIndex] = (byte)wins;
                }
                break;

            case 15:
                // Labels 1 to 5 show each order's best, or a dash when unset; label 0 is not
                // written here.
                for(int i=0;i<teamOrders.length;i++)
                {
                    if(bestWins[i] == -1)
                        Menu.labels[i + 1] = "-";
                    else
                        Menu.labels[i + 1] = String.valueOf(bestWins[i]);
                }
                menu = new ChoiceMenu(18, endLayout, 10304, 21, -1);
                break;
            case 18:
                menu = new ChoiceMenu(64, confirmLayout, 1024, -1, 19);
                break;
            case 19:
                // The third row of the pause menu takes its text from the mode that was paused.
                if(savedMode == 0)
                    resultLayout[2][1] = 62;
                else
                    resultLayout[2][1] = 63;
                menu = new ChoiceMenu(7, resultLayout, 0, -1, 19);
                break;
            case 23:
                // No menu is built; menuId 23 by itself makes handleInput and render work as the
                // picker.
                languageImageId = engine.openImageBank(24);
                // Don't forget to set the 'menuId' to 23...
                menuId = 23;
                return;

            case 200:
            case 201:
                // Both confirmations open with row 1 selected, the row whose third column is 998.
                menu = new ChoiceMenu(9, confirmLayout, 0, -1, 19);
                menu.selected = 1;
                break;

            case 202:
                Screen.clearCurrent();
                menu = null;
                break;
            case 100:
                // Hands control to screen 1 with pendingAction and shows string 68; with no menu,
                // menuId becomes -1.
                Screen.requestScreen(1, pendingAction);
                engine.showMessage(68, MathTables.plainFont);
                pendingAction = 0;
                menu = null;
                break;
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                // Codes 28 to 33 map to consecutive string pairs; code 30, for example, gives ids
                // 71 and 147.
                int n = code - 28;
                menu = new ScrollingText(69+n, 145+n, 0, 21, -1);
                break;
            default:
                break;
        }
        // menuId records the code that built the current menu, and handleInput and render switch
        // on it; it is -1 when no menu was built.
        if(menu != null)
            menuId = code;
        else
            menuId = -1;
    }

    public final void handleInput()
    {
        if(!engine.isAnyKeyPressed())
            return;

        if(menuId == 23)
        {
            // The language ranges from 0 to 4. This matches the five rows that render divides
            // the picker image into.
            if(engine.isKeyJustPressed(3))
            {
                if(TournamentScreen.language > 0)
                    TournamentScreen.language--;
            }
            else if(engine.isKeyJustPressed(4))
            {
                if(TournamentScreen.language < 4)
                    TournamentScreen.language++;
            }
            // confirm: close the picker and apply the selection
            else if(engine.isKeyJustPressed(5) ||
                    engine.isKeyJustPressed(10) ||
                    engine.isKeyJustPressed(11))
            {
                    // The picker bank is closed before runAction(-1), so the splash resumes at the
                    // current stage without the picker image.
                    engine.closeImageBank(languageImageId);
                    languageImageId = -1;
                    engine.setLanguage(TournamentScreen.language);
                    runAction(-1);
            }
            return;
        }
        
        if(menu != null)
        {
            // The sequence is tracked only on menu 15 until finished; on any other menu its
            // progress is reset to 0.
            if(menuId == 15 && !finished)
                Menu.cheatEnabled = true;
            else
            {
                Menu.cheatEnabled = false;
                Menu.cheatIndex = 0;
            }
            int command = menu.handleInput();
            // A complete sequence marks finished and stops tracking.
            if(Menu.cheatIndex == Menu.cheatSequence.length)
            {
                finished = true;
                Menu.cheatEnabled = false;
            }
            if(command != -1)
                switch(command)
                {
                    // Command 999 is handled per menu, 998 steps back or cancels, and any other
                    // command is run as an action code.
                    case 999:
                        switch(menuId)
                        {
                            case 2:
                                // Builds the roster for the chosen team before the sequence moves
                                // on.
                                selectTeam(menu.selected);
                                runAction(97);
                                break;
                            case 5:
                                // Reads the picks back from the menu rows by removing the 82
                                // offset.
                                playerPicks[0] = (byte)(menu.items[0][2] - 82);
                                playerPicks[1] = (byte)(menu.items[4][2] - 82);
                                runAction(97);
                                break;
                            case 6:
                                playerPicks[0] = (byte)(menu.items[0][2] - 82);
                                runAction(97);
                                break;
                            case 7:
                                runAction(0);
                                break;
                            case 9:
                                roundStarted = false;
                                // Sends mode 1 back to step 2 (action 10) while opponents remain;
                                // otherwise the sequence goes on to action 11.
                                if(mode == 1 && !isPicksFull())
                                    modeStep = 2;
                                runAction(97);
                                break;
                            case 18:
                                // Menu 18 resumes saved progress, and reads the leading flag
                                // written by saveProgress first. When the flag is false, the store
                                // is left in place and screen 1 is requested with pendingAction 1.
                                // When it is true, the rest is loaded, the store is deleted and
                                // the saved sequence resumes.
                                engine.loadRecordStore("IRSSt");
                                if(!engine.readBoolean())
                                {
                                    engine.clearRecordBuffer();
                                    pendingAction = 1;
                                    runAction(100);
                                } else
                                {
                                    loadProgress();
                                    engine.clearRecordBuffer();
                                    engine.deleteRecordStore("IRSSt");
                                    runAction(97);
                                }

                                break;
                            case 19:
                                // Pause menu choices: 0 restores the paused menu as it was, 1 asks
                                // to save and leave, and 2 abandons the round for the main menu.
                                switch(menu.selected)
                                {
                                case 0:
                                    mode = savedMode;
                                    modeStep = savedModeStep;
                                    menu = savedMenu;
                                    savedMenu = null;
                                    menuId = savedMenuId;
                                    break;
                                case 1:
                                    runAction(201);
                                    break;
                                case 2:
                                    roundStarted = false;
                                    runAction(0);
                                    break;
                                default:
                                    break;
                                }
                                break;
                            case 100:
                                runAction(97);
                                break;
                            case 200:
                                runAction(202);
                                break;
                            case 201:
                                mode = savedMode;
                                // One step back, because modeStep already pointed past the paused
                                // menu's code; resuming with runAction(97) then rebuilds that same
                                // menu.
                                modeStep = savedModeStep - 1;
                                save();
                                Screen.clearCurrent();
                                break;
                            default:
                                runAction(97);
                                break;
                        }
                        break;
                    case 998:
                        // Backing out of the first roster returns to the team menu, since mode 1
                        // step 1 is action 2.
                        if(menuId == 10 && pickIndex == 0)
                        {
                            mode = 1;
                            modeStep = 1;
                            runAction(97);
                            return;
                        }

                        else if(menuId >= 28 && menuId <= 32 )
                            runAction(1);

                        else if(menuId == 33)
                        {
                            runAction(1);
                        }
                        else if(menuId == 3)
                        {
                            // Sound is applied to the engine at once.
                            soundSetting = (byte)(menu.items[1][2] - 1);
                            engine.setSoundEnabled(TournamentScreen.soundSetting != 0);
                            replaySetting = (byte)(menu.items[2][2] - 3);
                            durationSetting = (byte)(menu.items[0][2] - 15);
                            runAction(0);
                        } else
                        if(menuId == 18)
                        {
                            // Declining to resume deletes the saved progress.
                            engine.deleteRecordStore("IRSSt");
                            runAction(0);
                        } else
                        if(menuId == 200)
                            runAction(0);
                        else
                        if(menuId == 201)
                        {
                            mode = savedMode;
                            modeStep = savedModeStep;
                            menu = savedMenu;
                            savedMenu = null;
                            menuId = savedMenuId;
                        } else
                        if(menu.leftLabelId == 7)
                        {
                            savedMode = mode;
                            savedModeStep = modeStep;
                            savedMenu = menu;
                            savedMenuId = menuId;
                            mode = -1;
                            runAction(19);
                        } else
                        if(mode == -1)
                        {
                            runAction(0);
                        } else
                        {
                            // modeStep points past the current menu's code, so stepping back two
                            // rebuilds the previous menu. On the mode 1 team menu, for example,
                            // modeStep is 2, drops to 0 and rebuilds menu 6. Before the first step
                            // it falls below 0 and the main menu is shown.
                            modeStep -= 2;
                            if(modeStep < 0)
                            {
                                mode = -1;
                                runAction(0);
                            } else
                            {
                                runAction(97);
                            }
                        }
                        break;
                    default:
                        // Leaving results menu 9 through another command clears roundStarted, so
                        // the next results menu stores its scores.
                        if(menuId == 9)
                            roundStarted = false;
                        runAction(command);
                        break;
                }
        }
    }

    public final void update()
    {
        // Runs only while no menu is shown and a splash wait is in progress.
        if(menuId == -1 && waitTimer > 0)
        {
            // On the banner stage the countdown holds at 2 until audio is available or a key has
            // been pressed. Audio is then stopped and the wait ends at once.
            if(splashStage == 4 && waitTimer == 2)
            {
                if(engine.isAudioAvailable() || engine.isAnyKeyPressed())
                {
                    engine.stopAudio();
                    waitTimer = 0;
                }
            } else
            {
                waitTimer--;
            }
            if(waitTimer == 0)
            {
                // After stage 4 the splash ends: a progress store that loads leads to resume
                // prompt 18, otherwise to the main menu.
                splashStage++;
                if(splashStage >= 5)
                {
                    if(engine.loadRecordStore("IRSSt"))
                        runAction(18);
                    else
                        runAction(0);
                } else
                {
                    runAction(-1);
                }
            }
        }
    }

    public final void updateBlinkFrame()
    {
        int w;
        int x0;
        engine.resetClip();
        // The tile bank is closed whenever no menu is shown and reopened on the next frame that
        // has a menu; if it fails to open, nothing is drawn.
        if(menuId == -1)
        {
            engine.closeImageBank(cellImageId);
            cellImageId = -1;
        } else
        if(cellImageId == -1)
            cellImageId = engine.openImageBank(8);
        if(cellImageId == -1)
            return;
        engine.setActiveBank(cellImageId);
        // The offset is blinkPhase masked with width minus 1, since - binds tighter than &; a
        // 16-pixel tile at phase 19 gives 3. The tiling is drawn shifted up and left by that
        // offset.
        if((w = engine.getBankValue(0, 2))>0)
        {
            x0 = blinkPhase & w - 1;
            engine.drawTiled(-x0, -x0);
        }
        // The phase wraps at the width, and it resets to 0 every frame when the width is 0 or
        // less.
        blinkPhase++;
        if(blinkPhase >= w)
            blinkPhase = 0;
    }

    private void drawTeamCells(int menuTop, int menuBottom, int i, int j)
    {
        // Draws the first cell centred in the gap above the menu and, unless j is -1, the second
        // centred in the gap below it.
        for(int k = 0; k < 2; k++)
        {
            if(k == 1 && j == -1)
                break;
            int x = (GameScreen.screenWidth - 32) / 2;
            int y;
            if(k == 0)
                y = Menu.bgColors.length + ((menuTop - Menu.bgColors.length) - 32) / 2;
            else
                y = menuBottom + ((GameScreen.screenHeight - Menu.gradientColors.length - menuBottom - 32) / 2);
            int cell;
            // Each cell takes four colours from entries 3, 11, 7 and 13 of its 16-entry block; the
            // second cell reads cellsB instead of cellsA when Match.blocksMatch is true for the
            // pair.
            if(k == 0)
                cell = cellsA[16 * i + 3];
            else if (!Match.blocksMatch(cellsA, cellsB, i, j))
                cell = cellsA[16 * j + 3];
            else
                cell = cellsB[16 * j + 3];
            // For example 0x5F3 becomes 0x50F030: each 4-bit channel lands in the top half of its
            // byte.
            int c1 = ((cell & 0xf00) << 12) + ((cell & 0xf0) << 8) + ((cell & 0xf) << 4);// expand 4-4-4 RGB to 24-bit
            if(k == 0)
                cell = cellsA[16 * i + 11];
            else if (!Match.blocksMatch(cellsA, cellsB, i, j))
                cell = cellsA[16 * j + 11];
            else
                cell = cellsB[16 * j + 11];
            int c2 = ((cell & 0xf00) << 12) + ((cell & 0xf0) << 8) + ((cell & 0xf) << 4);
            if(k == 0)
                cell = cellsA[16 * i + 7];
            else if (!Match.blocksMatch(cellsA, cellsB, i, j))
                cell = cellsA[16 * j + 7];
            else
                cell = cellsB[16 * j + 7];
            int c3 = ((cell & 0xf00) << 12) + ((cell & 0xf0) << 8) + ((cell & 0xf) << 4);
            if(k == 0)
                cell = cellsA[16 * i + 13];
            else if (!Match.blocksMatch(cellsA, cellsB, i, j))
                cell = cellsA[16 * j + 13];
            else
                cell = cellsB[16 * j + 13];
            int c4 = ((cell & 0xf00) << 12) + ((cell & 0xf0) << 8) + ((cell & 0xf) << 4);
            // The filled shapes go down first, and the frame image is drawn last over them at the
            // same origin.
            engine.setColor(c2);
            engine.fillRect(x + 8, y, 16, 18);
            engine.setColor(c3);
            engine.fillRect(x + 8, y + 10, 16, 3);
            engine.setColor(c1);
            engine.fillRect(x, y, 9, 17);
            engine.fillRect(x + 23, y, 8, 18);
            engine.setColor(c4);
            engine.fillRect(x, y + 18, 31, 12);
            int n = LevelData.levelCodes[ k==0 ? i : j ];
            // Five squares to the right of the cell show the level code: square l is bright once
            // the code plus l reaches 5, so a code of 3 lights the last three.
            for(int l = 0; l < 5; l++)
            {
                if(n < 5)
                    engine.setColor(0x808000);
                else
                    engine.setColor(0xffff00);
                n++;
                engine.fillRect(x + 34, y + l * 6, 5, 5);
            }

            engine.setActiveBank(kitFrameImageId);
            engine.drawBankImage(x, y, 0);
        }

    }

    public final void render()
    {
        // Language picker: a flat background, the picker image centred, and a pulsing two-pixel
        // frame around the selected fifth.
        if(menuId == 23)
        {
            engine.resetClip();
            // Packs the RGB triple 115, 140, 165 into one int.
            engine.setColor(115*65536+140*256+165);
            engine.fillClipArea();
            engine.setActiveBank(languageImageId);
            engine.setBankFrame(0);

            int imageWidth = engine.getBankValue(0, 2);
            int imageHeight = engine.getBankValue(0, 3);

            int x = (engine.getScreenWidth()-imageWidth)/2;
            int y = (engine.getScreenHeight()-imageHeight)/2;

            int height = imageHeight/5;

            // The highlight box moves down one fifth of the image per language.
            y += height*language;

            engine.setColor(borderShade*65536+borderShade*256+borderShade);
            engine.drawRect(x-1, y-1, imageWidth + 1, height +1);
            engine.drawRect(x-2, y-2, imageWidth + 3, height +3);

            // borderShadeStep flips sign at 0 and 255, so the grey level pulses; with step 80 it
            // runs 0, 80, 160, 240, 255, 175 and so on.
            borderShade += borderShadeStep;
            if(borderShade < 0)
            {
                borderShade = 0;
                borderShadeStep = -borderShadeStep;
            }
            if(borderShade > 255)
            {
                borderShade = 255;
                borderShadeStep = -borderShadeStep;
            }

            return;
        }

        if(splashImageId != -1 || bannerTextId != -1)
        {
            engine.resetClip();

            // With no background bank the screen is filled with a flat colour, white for the first
            // two stages.
            if(bgImageId == -1)
            {
                if(splashStage < 2)
                    engine.setColor(16777215);
                else
                    engine.setColor(565264);
                engine.fillClipArea();
            } else
            {
                engine.setActiveBank(bgImageId);
                engine.drawTiled(0, 0);
            }
            if(bannerTextId != -1)
            {
                engine.setFontBank(MathTables.plainFont);
                int x = 0;
                int fheight = engine.getFontHeight();
                // Centres a band of five text lines, string ids 140 to 144, on a black strip.
                int y = (GameScreen.screenHeight - 5 * fheight) / 2 ;

                engine.setColor(0);
                engine.fillRect(0, y,GameScreen.screenWidth, fheight*5);
                for(int i = 0; i < 5; i++)
                {
                    engine.drawStringCentered( y, engine.getString(140 + i));
                    y += fheight;
                }

            } else
            {
                if(headerImageId == -1)
                {
                    engine.setActiveBank(splashImageId);
                    engine.setBankFrame(0);
                } else
                {
                    engine.setActiveBank(headerImageId);
                    int j = engine.getBankValue(0, 3);
                    engine.setActiveBank(splashImageId);
                    int k = engine.getBankValue(0, 3);
                    int l;
                    // The free height is split into three equal gaps, with the splash image after
                    // the first and the header after the second. With height 320, splash 100 and
                    // header 40, l = 60, so the splash sits at 60 and the header at 220.
                    l = (GameScreen.screenHeight - k - j) / 3;
                    engine.drawBankImage((GameScreen.screenWidth - engine.getBankValue(0, 2)) / 2, l, 0);
                    engine.setActiveBank(headerImageId);
                    engine.drawBankImage((GameScreen.screenWidth - engine.getBankValue(0, 2)) / 2, 2 * l + k, 0);
                }
            }
        }
        if(menu != null)
        {
            updateBlinkFrame();
            engine.resetClip();
            engine.setFontBank(MathTables.plainFont);
            int titleFont = MathTables.plainFont;
            int itemFont = MathTables.plainFont;
            // Menus 28 to 33 keep the plain font for titles; all others use bold.
            if(menuId >= 28 && menuId <= 32 )
            {
            } else if (menuId == 33) {

            } else
            {
                engine.setFontBank(MathTables.boldFont);
                titleFont = MathTables.boldFont;
            }
            // The menu block is font height times item count tall, and k centres it: 5 items of 12
            // pixels on a 320 screen give k = 130. drawTeamCells takes k and k + j as the menu's
            // top and bottom.
            int j = engine.getFontHeight() * menu.size();
            int k;
            k = ((GameScreen.screenHeight - j) / 2);
            Menu.setClip( 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

            menu.draw(titleFont, itemFont);
            if(finished)
                engine.drawStringAt(0, 0, "*");
            int i = -1;
            int j1 = -1;
            // Menus 5 and 6 show the picks highlighted in their rows, and menu 8 shows the
            // pairing; i stays -1 for other menus, so no cells are drawn.
            if(menuId == 5)
            {
                i = menu.items[0][2] - 82;
                j1 = menu.items[4][2] - 82;
            } else
            if(menuId == 6)
            {
                i = menu.items[0][2] - 82;
            } else
            if(menuId == 8)
            {
                i = currentPair[0];
                j1 = currentPair[1];
            }
            if(i >= 0)
                drawTeamCells(k, k + j, i, j1);
        }
    }

    public static final void loadPairDigits()
    {
        // For each side, pairSeeds gets the level code minus one, and each of the seven pattern
        // values is split into six decimal digits. For example, 123456 gives 1, 2, 3, 4, 5, 6 from
        // hundred-thousands down to ones; digits above the sixth are dropped.
        for(int i = 0; i <= 1; i++)
        {
            int level = TournamentScreen.currentPair[i];
            TournamentScreen.pairSeeds[i] = (byte)(LevelData.levelCodes[level] - 1);
            for(int j = 0; j < 7; j++)
            {
                int team = LevelData.patternRows[level][j];
                TournamentScreen.digit100000[i][j] = (byte)(team / 100000 % 10);

                TournamentScreen.digit10000[i][j] = (byte)(team / 10000 % 10);

                TournamentScreen.digit1000[i][j] = (byte)(team / 1000 % 10);

                TournamentScreen.digit100[i][j] = (byte)(team / 100 % 10);

                TournamentScreen.digit10[i][j] = (byte)(team / 10 % 10);

                TournamentScreen.digit1[i][j] = (byte)(team % 10);
            }

        }

    }

    public final void selectTeam(int index)
    {
        teamIndex = index;
        pickIndex = 0;
        byte playerAn = playerPicks[0];
        byte t[] = teamOrders[teamIndex];
        int l = getTeamCount() - 1;

        // Walks the order from its end, skipping playerPicks[0], and fills rosterChoices from slot
        // getTeamCount() - 1 down to 0. With four slots, order a b c d e and the player's pick c,
        // slots 3 to 0 get e, d, b, a.
        for(int i = t.length - 1; i >= 0; i--)
        {
            int j = t[i];
            if(j == playerAn)
                continue;
            rosterChoices[l] = (byte)j;
            l--;
            if(l < 0)
                break;
        }

    }

    private int getTeamCount()
    {
        // Compares array identity, so only the keyGroupD entry gives five opponents.
        if(teamOrders[teamIndex] == LevelData.keyGroupD)
            return 5;
        else
            return 4;
    }

    public final int getCurrentPick()
    {
        return rosterChoices[pickIndex];
    }

    public final boolean isPicksFull()
    {
        // True once pickIndex reaches the opponent count, that is after advancePick has run once
        // per opponent.
        if(pickIndex == getTeamCount())
            return true;
        else
            return false;
    }

    public final void advancePick()
    {
        pickIndex++;
    }

    public final int countWins()
    {
        int wins = 0;

        // A slot counts as a win only when its first score is strictly greater; draws do not
        // count.
        for(int i = 0; i < getTeamCount(); i++)
            if(matchScores[i][0] > matchScores[i][1])
                wins++;

        return wins;
    }

    public final void save()
    {
        // Nothing is saved outside a sequence. Otherwise progress, with a true leading flag, goes
        // to the progress store that the splash end and menu 18 check.
        if(mode == -1)
        {
            return;
        } else
        {
            engine.initRecordBuffer(2700);
            saveProgress(true);
            engine.saveRecordStore("IRSSt");
            engine.clearRecordBuffer();
            return;
        }
    }

}
