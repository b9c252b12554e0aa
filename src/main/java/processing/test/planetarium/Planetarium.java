/*
 * Runs a touch-driven drawing instrument as a Processing sketch on Android. Each drag leaves a
 * trail of star images and plays sampled notes taken from two note pools, built from the shared
 * tonality, mode, scale degree and arpeggio. surfaceTouchEvent sends each touch to the menu, to a
 * recorded trail, or to a new SystemObj. When the finger lifts, that SystemObj moves into
 * oldSystems, an SoS group or a Loop layer. draw runs and replays all systems every frame. Nothing
 * is drawn or handled until the background loadData thread sets finished.
 */
package processing.test.planetarium;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;
import processing.data.IntList;

public class Planetarium extends PApplet {
    /**
     * True from the first finger down until the last finger lifts (ACTION_UP). Erase only swaps in
     * fresh newSystems when this is false, so trails still being drawn are kept.
     */
    boolean onScreen;
    /**
     * Pointer id of the latest DOWN event. It indexes newSystems and idOnTrail. A button press
     * copies it into that button's id field, so later MOVE and UP events from the same finger are
     * not treated as drawing.
     */
    int pointerId;
    int pointerIndex;
    int pointerCount;
    int pointerUpId;
    int pointerUpIndex;
    int id;
    int newX;
    int newY;
    /**
     * Ids of the pointers currently down. Each DOWN appends an id and the matching UP removes it.
     */
    IntList fingerOnScreen;
    /**
     * Group number of the SoS most recently started by touching one of its trails.
     */
    int idTouchedSOS;
    /**
     * Star image indices (into imgs) that new particles pick from. It is refreshed from the
     * current degree button's starsSelected whenever the degree changes. With starMix[1] it holds
     * 5, 8, 13, 16, 17, 32. When it is empty, trails play notes but spawn no particles.
     */
    int[] etoilesSelected;
    SoundPool sounds;
    AssetManager assetManager;
    /**
     * SoundPool sample ids filled by loadData: five blocks of nbrSamples, one per instrument, then
     * the interface sounds. A note value n on instrument k plays notes[n + nbrSamples * k], so
     * note 21 on instrument 2 is notes[141].
     */
    int[] notes;
    IntList imagesSelected;

    int totalOfImages = 35;
    PImage[] imgs;
    PImage[] bgImgs;
    int bgImagesNbr = 3;
    /**
     * Default star mix per degree button. The constructor reads rows 1 to 6 for buttons 1 to 6.
     * The central button 0 skips its row and starts with no stars.
     */
    int[][] starMix = { { 31, 32, 33 }, { 5, 8, 13, 16, 17, 32 }, { 3, 19, 21, 27, 33 }, { 3, 8, 14, 28, 29 },
            { 2, 7, 17, 31, 32 }, { 0, 10, 12, 21, 30, 33 }, { 3, 4, 8, 9, 18, 20, 27 } };

    boolean melangeMode;
    /**
     * Base button diameter in pixels, set in setup to displayHeight / 15. br and br2 are its half
     * and quarter. With displayHeight 1080 this gives 72, 36 and 18, and every menu position in
     * setup is built from these.
     */
    int bd;
    int nbrRows = 7;
    int nbrCols = 7;
    int rowsSpace;
    int colsSpace;
    PImage titre;
    PImage[] nbr;

    /**
     * Rotation shared by every active button drawn with drawButton3. Each active button drawn in a
     * frame adds 0.04 radians to it.
     */
    float butAngle;

    PImage iconImg;
    PImage flecheLeft;
    PImage flecheRight;
    PImage tonUp;
    PImage tonLow;

    /**
     * Finished trails. draw runs and replays each one every frame. It removes a trail once its
     * particles are gone, except while send mode is on.
     */
    ArrayList<SystemObj> oldSystems;
    /**
     * Recorded groups. Each gathers the trails drawn during one activation of the group-record
     * button, keyed by its group number.
     */
    ArrayList<SoS> sosList;
    int recSoSIndex;
    /**
     * Loop layers in recording order. Entry 0 sets the pass timing that every later layer follows.
     */
    ArrayList<Loop> loopList;
    int recLoopIndex;
    /**
     * One trail in progress per pointer id, indexed by the id itself. Idle slots hold a
     * parameterless SystemObj with no particles and no recording lists.
     */
    SystemObj[] newSystems;
    /**
     * The star picker grid shown in mix mode, one cell per star image.
     */
    IconImages[] icons;
    /**
     * One slowly pulsing background image per bg file, drawn first each frame.
     */
    Nebuleuse[] nebula;

    // *****buttons
    Button onOffButton;
    Button infosButton;
    Button recButton;
    /**
     * False while single or group recording is on. Each new SystemObj sets eternal to its
     * negation, so recorded trails keep breathing particles and store their notes.
     */
    boolean canDie = true;
    Button recAllButton;
    Button recLoopButton;
    Button sendButton;
    Button eraseButton;
    Button tonLowButton;
    Button tonUPButton;
    Button modeButton;
    Button soundButton;
    Button melangeModeButton;
    Button leftRightButton;

    boolean recAll;
    int whichRec;
    /**
     * Each button id field holds its default (100 to 115) while idle. While a finger presses that
     * button, it holds that finger's pointer id. The touch handler compares every pointer against
     * all of these to skip drawing, and the UP handler restores the default.
     */
    int idRecButton = 100;
    int idSendButton = 101;
    int idRecAllButton = 103;
    int idDegButton = 104;
    int idUpTonButton = 105;
    int idLowTonButton = 106;
    int idModeButton = 107;
    int idOnOffButton = 108;
    int idLeftRightButton = 109;
    int idEraseButton = 110;
    int idRecLoopButton = 111;
    int idSoundButton = 112;
    int idMelangeModeButton = 113;
    int idIconButton = 114;
    int idInfosButton = 115;

    /**
     * Index 0 is the central button, which leaves the degree random after each trail. Buttons 1 to
     * 6 lock the harmony to that scale degree. oldActive holds the index of the lit one.
     */
    Button[] degreeButtons = new Button[7];
    /**
     * Set when the latest press landed on any degree button.
     */
    boolean degButInside;
    /**
     * Side of the screen for the menu. When false, every draw method mirrors its x to width minus
     * its left-side x.
     */
    boolean toLeft = true;
    /**
     * Set when a drag step has played a trail note. On the final finger lift the harmony then
     * changes at once instead of after the one-second delay.
     */
    boolean move;
    /**
     * Degree button whose star mix the mix-mode picker edits and displays.
     */
    int butSelected;

    // ****sound

    // scale degrees (in semitones) for each degree of the minor and major scales
    int[][] minor = { { 0, 2, 3, 5, 7, 8, 11 }, { 2, 3, 5, 7, 8, 11, 0 }, { 3, 5, 7, 8, 11, 0, 2 },
            { 5, 7, 8, 11, 0, 2, 3 }, { 7, 8, 11, 0, 2, 3, 5 }, { 8, 11, 0, 2, 3, 5, 7 } };
    /**
     * Same layout as minor, used when mode is 1. Each row is the scale rotated to start on a
     * degree. The row used is currentDegree - 1, so degrees 1 to 6 read rows 0 to 5.
     */
    int[][] major = { { 0, 2, 4, 5, 7, 9, 11 }, { 2, 4, 5, 7, 9, 11, 0 }, { 4, 5, 7, 9, 11, 0, 2 },
            { 5, 7, 9, 11, 0, 2, 4 }, { 7, 9, 11, 0, 2, 4, 5 }, { 9, 11, 0, 2, 4, 5, 7 } };
    /**
     * Positions within a minor or major row. Row 0 {0,2,4} builds the pool for a trail's first
     * note; rows 1 to 4, picked by selectedArpeggio, build the pool that drag steps walk through.
     */
    int[][] arpeggio = { { 0, 2, 4 }, { 0, 2, 3, 4 }, { 0, 2, 4, 5 }, { 0, 1, 2, 4 }, { 0, 2, 4, 6 } };
    String[] arpeggioNames = { "tonique tierce quinte", "tonique tierce quarte quinte",
            "tonique tierce quinte sixte", "tonique seconde tierce quinte", "tonique tierce quinte septieme",
            "tonique tierce quarte quinte septieme ", "tonique seconde tierce quinte sixte" };

    /**
     * Loop timing shared by every Loop object. now and firstLoopLength mark the start and length
     * of the current pass of layer 0. endOfFirstLoop is the frame when the first recording was
     * closed. firstRecord says layer 0 holds a trail and is waiting for that close.
     */
    int loopWait;
    int trailNbrInLoop;
    int trailEndTime;
    int firstLoopLength;
    int firstTrailBorn;
    int oldActive;
    int endOfFirstLoop;
    boolean firstRecord;
    boolean longTime;
    int diffTime;
    /**
     * Wait list of the last trail added to a loop or group, kept for display.
     */
    IntList waitTimesDisplay;
    IntList waitTimesDisplaySOS;

    /**
     * Position of the most recent DOWN. checkTrailsActions also reads it to find which recorded
     * trail was touched.
     */
    int posX, posY;
    /**
     * Frames of the two previous loop-button presses, used for multi-tap detection. They start 100
     * frames apart, so the first real presses cannot read as a triple tap.
     */
    int oldbutTouchTime = -100;
    int oldbutTouchTimeTwo = -200;

    /**
     * A slot holds a pointer id while that finger rests on a recorded trail, and -100 otherwise.
     * Such a finger neither draws nor leaves a new trail when lifted.
     */
    int[] idOnTrail = new int[10];
    int nbrOfTrailsIn;
    boolean onTrail;
    /**
     * Set by loadData after its sample loop. Until then draw shows the loading screen and touches
     * are ignored.
     */
    boolean finished;

    // values kept for display purposes
    int displayX;
    int displayY;
    int displayOldX;
    int displayOldY;
    int displayDistance;
    int displaynoteIndex;
    int displayNoteToPlay;
    int displayCurrentTrailNote;
    int displayxList;
    int displayPlayImageCounter;
    int partCounter;

    // *****loadSound
    int nbrSamples = 60;
    int loadFilesSize;
    int percent;
    int nbrOfInstru = 5;
    int nbrSamplesIcone = 2; // il faut mettre ça à jour si on ajoute ou enlève des sons bouton
    /**
     * Index in notes of the first interface sound, 5 * 60 = 300. The click for button presses
     * plays notes[iconeId], and a send plays notes[iconeId + 1].
     */
    int iconeId = nbrSamples * nbrOfInstru;
    int soundSel;
    /**
     * Sorted note values a trail's first note is chosen from, indexed by touch position in
     * playOneNote.
     */
    IntList uniteNotesPool = new IntList();
    /**
     * Sorted note values that drag steps move up and down through, one index at a time.
     */
    IntList trailNotesPool = new IntList();

    // *****menu
    int currentDegree = 1;
    int selectedArpeggio = 1;
    int now;
    int endLoopTime;
    int frameCounter;
    /**
     * True while the loop button is on. It makes new trails allocate and fill their recording
     * lists even though they can die.
     */
    boolean isLooped;
    /**
     * Semitone offset 0 to 11 added to every pool note; tonalityChange wraps it at both ends.
     */
    int tonality = 9; // do 0, re 2, la 9;
    int mode = 0; // majeur = 1 mineur = 0
    String modeActuel;
    /**
     * Recounted each frame in draw. When it is zero, the touch handler skips the hit test against
     * recorded trails.
     */
    int nbrOfEternal;
    String recButHelp;
    String recAllButHelp;
    String recLoopButHelp;
    String sendButHelp;
    String tonButHelp;
    String modeButHelp;
    String instruButHelp;
    String degButHelp;
    String mixButHelp;
    String expertButHelp;
    String helpButHelp;
    String eraseButHelp;
    String iconButHelp;
    String arrowButHelp;
    String childrenName = "";

    /**
     * One flag per help text, in the order displayHelpText checks them. A press in info mode
     * clears all flags and sets one, so at most one text shows.
     */
    boolean[] helpBool;

    /**
     * True while a numbered degree button is lit. It stops replays from restoring recorded degrees
     * and stops degreeChange from picking a random one.
     */
    boolean blocked = false;
    String tonActuel = "la";

    /**
     * True after a DOWN started a new trail, false after any button press. The delayed harmony
     * change in draw only fires when it is true.
     */
    boolean createNote;

    /**
     * Make only the first drawing touch after the record button is turned on open a new group or
     * layer. Later touches add to that one until the button is pressed again.
     */
    boolean createSoS = true;
    boolean createLoop = true;

    int br; // bouton radius
    int br2;

    boolean expertMode = false;
    boolean infosMode = false;

    /**
     * Wait list of the last trail filed into a group or loop.
     */
    IntList getOldwaitList = new IntList();

    @Override
    public void setup() {
        background(0);

        textSize(25);
        orientation(LANDSCAPE);
        textAlign(CENTER, CENTER); // horizontal CENTER-RIGHT & LEFT,vertical CENTER-TOP & BASELINE
        fill(255);
        stroke(255);
        frameRate(24);

        imageMode(CENTER);
        // Every button size and position below depends on bd, so it must be set before any Button
        // is built.
        bd = displayHeight / 15;
        br = bd / 2;
        br2 = br / 2;
        soundSel = 0;

        // -100 matches no pointer id, so no finger starts out marked as resting on a trail.
        for (int i = 0; i < idOnTrail.length; i++) {
            idOnTrail[i] = -100;
        }

        // Cell size of the 7 x 7 grid that playOneNote maps touches onto. A 1400 x 700 screen
        // gives 200 px columns and 100 px rows.
        colsSpace = width / nbrCols;
        rowsSpace = height / nbrRows;
        // Pools are built here with degree 1, minor and tonality 9. modeChange(1) at the end of
        // setup rebuilds them for major.
        uniteNotesPoolSelection();
        trailNotesPoolSelection();

        // ****loadSound
        notes = new int[nbrSamples * nbrOfInstru + nbrSamplesIcone];

        // Up to 20 samples can sound at once. A further play call makes SoundPool stop a
        // lower-priority or older stream.
        sounds = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
        assetManager = getAssets();

        // Total assets loadData will load, 60 * 5 + 2 = 302. It is the denominator of the progress
        // bar.
        loadFilesSize = nbrSamples * nbrOfInstru + nbrSamplesIcone;

        // sounds are loaded in the background, draw() shows the progress
        thread("loadData");

        // *********************loadimg

        imgs = new PImage[totalOfImages];
        // Star images ts-0 to ts-34. Their index is the star id used in starMix, etoilesSelected
        // and butImgSelected.
        for (int i = 0; i < totalOfImages; i++) {

            imgs[i] = loadImage("ts-" + i + ".png");

        }

        bgImgs = new PImage[bgImagesNbr];
        for (int i = 0; i < bgImagesNbr; i++) {

            bgImgs[i] = loadImage("bg" + i + ".jpg");

        }

        // Built after bgImgs because each Nebuleuse reads its image from it by index.
        nebula = new Nebuleuse[bgImgs.length];

        for (int i = 0; i < nebula.length; i++) {
            nebula[i] = new Nebuleuse(i);
        }
        // Lays the picker out as five columns of seven. x is column * height / 13 and y is row *
        // height / 13 + bd + br. Icon 9 sits in column 1, row 2: x = height / 13, y = 2 * height /
        // 13 + bd + br.
        icons = new IconImages[totalOfImages];
        for (int i = 0; i < icons.length; i++) {
            if (i < 7) {
                icons[i] = new IconImages(loadImage("ts-" + i + ".png"), 0, (i) * height / 13 + bd + br);
            } else if (i < 14) {

                icons[i] = new IconImages(loadImage("ts-" + i + ".png"), height / 13, (i - 7) * height / 13 + bd + br);
            } else if (i < 21) {

                icons[i] = new IconImages(loadImage("ts-" + i + ".png"), height * 2 / 13,
                        (i - 14) * height / 13 + bd + br);
            } else if (i < 28) {
                icons[i] = new IconImages(loadImage("ts-" + i + ".png"), height * 3 / 13,
                        (i - 21) * height / 13 + bd + br);
            } else {
                icons[i] = new IconImages(loadImage("ts-" + i + ".png"), height * 4 / 13,
                        (i - 28) * height / 13 + bd + br);
            }

        }

        titre = loadImage("titre2.jpg");

        // Digit images labelling the seven degree buttons. The degree Button constructor reads
        // nbr[id], so these must load before those buttons are built.
        nbr = new PImage[7];
        for (int i = 0; i < nbr.length; i++) {

            nbr[i] = loadImage("nbr-" + i + ".png");

        }

        imagesSelected = new IntList();
        fingerOnScreen = new IntList();

        // objects
        newSystems = new SystemObj[15];

        // Every slot starts as a parameterless SystemObj, so run and addParticle can be called on
        // any index from 0 to 14.
        for (int i = 0; i < newSystems.length; i++) {
            newSystems[i] = new SystemObj();

        }

        oldSystems = new ArrayList<SystemObj>();
        sosList = new ArrayList<SoS>();
        loopList = new ArrayList<Loop>();

        // images
        iconImg = loadImage("icone.png");
        flecheRight = loadImage("fRight.png");
        flecheLeft = loadImage("fLeft.png");
        tonUp = loadImage("tonUp.png");
        tonLow = loadImage("tonLow.png");

        // Thirteen help flags, matching the indices displayHelpText tests.
        helpBool = new boolean[13];

        // construct menu buttons
        onOffButton = new Button(br, br, 0xffee82fc, "Options");
        // Placed at the top right. Since its draw mirrors x, it swaps to the top left when the
        // menu moves right.
        infosButton = new Button(width - (br), br, 0xffffffff, "Infos");

        recButton = new Button(br, bd * 3, 0xffff0a0a, "Individuel");
        recAllButton = new Button(br2 + (bd + br), bd * 3, 0xffff0ab6, "Groupe");
        recLoopButton = new Button(bd * 3, bd * 3, 0xffff7708, "Boucle");
        sendButton = new Button(br, bd * 4 + br2, 0xfffff415, "Envoyer");

        eraseButton = new Button(bd + br + br2, bd * 4 + br2, 0xff726ad6, "Effacer");

        tonLowButton = new Button(br, bd * 6 + br);
        tonUPButton = new Button(bd + br2, bd * 6 + br);
        modeButton = new Button(bd * 2 + br, bd * 6 + br, 0xff7a08ff, "Mineur");
        soundButton = new Button(bd + br, bd * 8 + br, 0xff00c5ff, "piano");
        melangeModeButton = new Button(br, height - bd * 2, 0xff6eff1c, "Melange");

        // Six numbered buttons ring the central button 0. Each degree constructor builds its star
        // decorations from the x2 and y it has just stored.
        degreeButtons[0] = new Button(bd + br, height - bd * 4, 0);
        degreeButtons[1] = new Button(bd + br, height - bd * 5, 1);
        degreeButtons[2] = new Button(bd * 2 + br, height - (bd * 3 + br), 2);
        degreeButtons[3] = new Button(br, height - (bd * 3 + br), 3);
        degreeButtons[4] = new Button(br, height - (bd * 4 + br), 4);
        degreeButtons[5] = new Button(bd * 2 + br, height - (bd * 4 + br), 5);
        degreeButtons[6] = new Button(bd + br, height - bd * 3, 6);

        oldActive = 0;
        leftRightButton = new Button(br, height - br);
        // Major is selected and the mode button lit at start. This rebuilds both pools that were
        // first built in minor.
        modeButton.isOnIt = true;
        modeChange(1);

        // The first trails use the star mix of degree 1.
        etoilesSelected = degreeButtons[currentDegree].starsSelected.array();

        helpSetup();
    }

    /**
     * A small star drawn around a degree button as decoration. It sits up to bd / 3.5 pixels off
     * the button centre on each axis, and the owning Button assigns its image.
     */
    class StarsButton {

        PImage img;
        int x, y, x2;

        StarsButton(int _x2, int _y) {

            x2 = (int) random(-bd / 3.5f, bd / 3.5f) + _x2;
            y = (int) random(-bd / 3.5f, bd / 3.5f) + _y;

        }

        /**
         * Recomputes x each frame, so switching toLeft mirrors the decoration with its button.
         */
        public void display() {
            if (toLeft) {
                x = x2;
            } else {
                x = width - x2;
            }

            image(img, x, y, 60, 60);
        }

    }

    /**
     * Serves every menu button. Constructor (x, y) makes an icon-only button, (x, y, num) a degree
     * button with a star mix, and (x, y, col, name) a tinted labelled button. x2 is the left-side
     * x; x is rewritten by each draw call and read by isIn and the help layout.
     */
    class Button {
        PImage degImg;
        int diam;
        String name;
        /**
         * 0 or 1 per star image, kept in step with starsSelected. The picker reads this table and
         * the touch handler rewrites both.
         */
        int[] butImgSelected;
        IntList starsSelected;
        int col;
        boolean isOnIt = false;
        int x, y, x2, y2, id;
        boolean inside = false;
        int size;
        int nbrImageSelected;

        StarsButton[] starsBut;

        Button(int _x2, int _y) {
            this.x2 = _x2;
            this.y = _y;
            diam = bd;
        }

        /**
         * Central button 0 gets a larger 70 px label and no stars. Numbered buttons get a 40 px
         * label plus their starMix row.
         */
        Button(int _x2, int _y, int num) {
            this.x2 = _x2;
            this.y = _y;
            diam = bd;
            id = num;
            degImg = nbr[id];
            if (id != 0) {
                size = 40;
            } else {
                size = 70;
            }

            butImgSelected = new int[totalOfImages];
            starsSelected = new IntList();
            for (int i = 0; i < totalOfImages; i++) {
                butImgSelected[i] = 0;

            }

            // Button 0 skips this block, so its starsBut stays null and its starsSelected empty.
            // drawDegButton checks the size before touching starsBut.
            if (id != 0) {
                for (int i = 0; i < starMix[id].length; i++) {
                    int imgIndex = starMix[id][i];
                    butImgSelected[imgIndex] = 1;
                    starsSelected.append(imgIndex);

                }

                starsBut = new StarsButton[20];
                for (int i = 0; i < starsBut.length; i++) {
                    starsBut[i] = new StarsButton(x2, y);

                }

                // cycle through the selected stars to fill the button decoration
                int x = 0;
                // Fills the 20 decorations by cycling through the selected stars. With the six
                // stars of starMix[1], stars at positions 0 and 1 are used four times and the
                // other four three times.
                for (int j = 0; j < starsBut.length; j++) {
                    int i = starsSelected.get(x);
                    x++;
                    x = x % (starsSelected.size());

                    starsBut[j].img = imgs[i];

                }
            }
        }

        Button(int _x2, int _y, int _col, String _name) {
            this.x2 = _x2;
            this.y = _y;
            col = _col;
            diam = bd;
            name = _name;
        }

        /**
         * Tests against x from the last draw call, so a button must have been drawn on the current
         * side for hits to match. The hit radius is 2/3 of the diameter, 48 px when bd is 72.
         */
        public void isIn(int px, int py) {
            if (dist(px, py, x, y) < diam * 2 / 3) {
                inside = true;
            } else {
                inside = false;
            }
        }

        /**
         * Plain tinted button. Its label is drawn centred on the icon.
         */
        public void drawButton1() {
            if (toLeft) {
                x = x2;

            } else {
                x = width - x2;
            }

            tint(col);
            image(iconImg, x, y, diam * 1.5f, diam * 1.5f);
            fill(255);
            text(name, x, y);
            noTint();

        }

        /**
         * Tinted button used for options and mix. Its appearance does not depend on isOnIt.
         */
        public void drawButton2() {
            tint(col);
            if (toLeft) {
                x = x2;

            } else {
                x = width - x2;
            }
            if (isOnIt) {

                image(iconImg, x, y, diam * 1.5f, diam * 1.5f);
            } else {

                image(iconImg, x, y, diam * 1.5f, diam * 1.5f);
            }
            fill(255);
            text(name, x, y);
            noTint();

        }

        /**
         * When mirrored, it shifts a further br to the left so the mode button keeps its spacing
         * next to the tonality arrows.
         */
        public void drawButtonMode() {
            tint(col);
            if (toLeft) {
                x = x2;

            } else {
                x = width - (x2 + br);
            }
            if (isOnIt) {

                image(iconImg, x, y, diam * 1.5f, diam * 1.5f);
            } else {

                image(iconImg, x, y, diam * 1.5f, diam * 1.5f);
            }
            fill(255);
            text(name, x, y);
            noTint();

        }

        /**
         * Rotation uses translate and rotate inside pushMatrix/popMatrix, so the image is drawn at
         * 0,0 and the transform does not leak into later drawing.
         */
        public void drawButton3() {

            if (toLeft) {
                x = x2;

            } else {
                x = width - (x2);

            }
            if (isOnIt) {
                // active button: untinted and rotating
                noTint();
                pushMatrix();
                translate(x, y);
                rotate(butAngle);
                butAngle += 0.04f;
                image(iconImg, 0, 0, 1.5f * diam, 1.5f * diam);
                popMatrix();
            } else {
                tint(col);
                image(iconImg, x, y, diam * 1.5f, diam * 1.5f);
            }
            fill(255);
            text(name, x, y);
            noTint();

        }

        /**
         * pushStyle and popStyle keep its fill and stroke from leaking. When on, it draws a filled
         * disc with dark text; otherwise an outline with coloured text.
         */
        public void drawButtonInfos() {
            pushStyle();
            if (toLeft) {
                x = x2;

            } else {
                x = width - (x2);
            }
            if (isOnIt) {

                fill(col);
                ellipse(x, y, diam * 2 / 3, diam * 2 / 3);
                fill(0);
                text(name, x, y);
            } else {

                noFill();
                stroke(col);
                ellipse(x, y, diam * 2 / 3, diam * 2 / 3);
                fill(col);
                text(name, x, y);

            }
            popStyle();

        }

        /**
         * The arrow image follows the menu side. The left arrow shows while the menu is on the
         * left.
         */
        public void drawButtonF() {
            noTint();
            if (toLeft) {
                x = x2;
                image(flecheLeft, x, y, diam * 2 / 3, diam * 2 / 3);
            } else {
                x = width - (x2);
                image(flecheRight, x, y, diam * 2 / 3, diam * 2 / 3);
            }
        }

        /**
         * Mirrored with the extra br offset, the same as drawButtonMode, so the tonality row stays
         * aligned.
         */
        public void drawButtonTonUp() {
            noTint();
            if (toLeft) {
                x = x2;

            } else {
                x = width - (x2 + br);
            }
            image(tonUp, x, y, diam * 2 / 3, diam * 2 / 3);
        }

        public void drawButtonTonLow() {
            noTint();
            if (toLeft) {
                x = x2;

            } else {
                x = width - (x2 + br);
            }
            image(tonLow, x, y, diam * 2 / 3, diam * 2 / 3);
        }

        /**
         * Draws the decorations first so the outline and digit sit on top. A red outline marks the
         * lit degree.
         */
        public void drawDegButton() {
            noTint();
            if (starsSelected.size() > 0) {

                for (int i = 0; i < starsBut.length; i++) {
                    starsBut[i].display();
                }
            }
            if (toLeft) {
                x = x2;

            } else {
                x = width - x2;
            }

            if (isOnIt) {

                stroke(255, 0, 0);
            } else {

                stroke(255);
            }
            ellipse(x, y, diam, diam);

            image(degImg, x, y, size, size);
        }

    }

    // ////////////CLASSES
    class Nebuleuse {
        PImage nebuleuseImg;
        float imgX;
        float imgY;
        float imgAlpha;
        int rdmW;
        int rdmH;
        int alphaMax = 150;
        float imgSinAlpha;
        float imgW;
        float imgSinW;
        float imgH;
        float imgSinH;
        float imgSinAlphaPlus;
        float imgSinHPlus;
        float imgSinWPlus;

        /**
         * Centres the image. Its target size is random between 2/3 and 3/4 of the screen on each
         * axis. Alpha starts at a random phase, and width, height and alpha advance at different
         * slow random rates, so the images never pulse in step.
         */
        Nebuleuse(int nbr) {
            nebuleuseImg = bgImgs[nbr];
            imgX = width / 2;
            imgY = height / 2;
            rdmW = (int) (random(width * 2 / 3, width * 3 / 4));
            rdmH = (int) (random(height * 2 / 3, height * 3 / 4));
            imgSinAlpha = random(TWO_PI);
            imgSinWPlus = random(0.0001f, 0.0005f);
            imgSinHPlus = random(0.0001f, 0.0005f);
            imgSinAlphaPlus = random(0.001f, 0.005f);

        }

        /**
         * Size and alpha follow sines of three phases. The alpha phase gains 0.001 to 0.005
         * radians per frame, so one fade cycle takes between about 1257 and 6283 frames. That is
         * roughly 52 seconds or more at 24 fps.
         */
        public void displayNebuleuse() {
            pushStyle();

            imgW = map(sin(imgSinW), -1, 1, width * 2 / 3, rdmW);
            imgSinW += imgSinWPlus;

            imgH = map(sin(imgSinH), -1, 1, height * 2 / 3, rdmH);
            imgSinH += imgSinHPlus;
            imgAlpha = map(sin(imgSinAlpha), -1, 1, 0, alphaMax);
            imgSinAlpha += imgSinAlphaPlus;

            // pick a new target size while the image is almost invisible
            if (imgAlpha < 2) {
                rdmW = (int) (random(width * 2 / 3, width * 3 / 4));
                rdmH = (int) (random(height * 2 / 3, height * 3 / 4));
            }

            tint(255, imgAlpha);
            image(nebuleuseImg, imgX, imgY, imgW, imgH);
            popStyle();

        }

    }

    /**
     * One cell of the star picker: a square of side bd holding one star image, drawn with
     * imageMode CORNER by draw.
     */
    class IconImages {
        PImage icon;

        PImage imageSelected;
        float x;
        float y;
        float w;
        float x2;
        boolean onOff;
        int index;

        IconImages(PImage img, float _x2, float _y) {
            x2 = _x2;
            y = _y;
            w = bd;

            onOff = false;
            icon = img;

        }

        /**
         * When mirrored, the cell is placed at width - (x2 + 1.1 * w), so it keeps a gap of a
         * tenth of a cell from the right edge.
         */
        public void run() {
            if (toLeft) {
                x = x2;

            } else {
                x = width - (x2 + 1.1f * w);
            }
            button();
            displayImage();
        }

        public void button() {
            if (onOff) {
                stroke(255, 0, 0);
            } else {
                stroke(255);
            }
            rect(x, y, w, w);
        }

        public void displayImage() {
            image(icon, x, y, w, w);
        }

        /**
         * Prints the given number near the bottom of the cell, with a different x offset per side.
         */
        public void writeText(int s) {
            index = s;
            if (toLeft) {
                text(index, x + 20, y + w - 5);
            } else {
                text(index, x + 10, y + w - 5);
            }
        }

        /**
         * Corner-based hit test matching the CORNER drawing. The caller in surfaceTouchEvent sets
         * onOff from the selected button's table before this call and writes it back after. A hit
         * also marks the pointer as an icon press, so the finger does not draw.
         */
        public void pressButton(int px, int py) {
            if ((px > x && px < x + w) && (py > y && py < y + w)) {
                if (infosMode) {
                    sounds.play(notes[iconeId], 1f, 1f, 1, 0, 1f);
                    createNote = false;

                    newSystems[pointerId] = new SystemObj();
                    idIconButton = pointerId;
                    for (int j = 0; j < helpBool.length; j++) {
                        helpBool[j] = false;
                    }

                    helpBool[12] = true;

                } else {
                    sounds.play(notes[iconeId], 1f, 1f, 1, 0, 1f);
                    createNote = false;

                    newSystems[pointerId] = new SystemObj();
                    idIconButton = pointerId;

                    // the central (random) degree button has no editable mix
                    if (butSelected != 0) {

                        if (onOff == false) {
                            onOff = true;
                        } else {
                            onOff = false;
                        }
                    }
                }

            }
        }

    }

    // particle systems
    class SystemObj {
        /**
         * Star particles of this trail. They are drawn and aged in run, and the trail counts as
         * dead once the list is empty.
         */
        ArrayList<Particle> particles;

        int x, y;
        /**
         * oldPositionX/Y is where the last trail note was played and sets the step direction.
         * lastFrameX/Y is the previous frame's position, used to add up the distance dragged.
         */
        int oldPositionX, oldPositionY;
        int lastFrameX, lastFrameY;
        int normX, normY;
        /**
         * Frame when the trail started. SoS and Loop replays use differences between these values
         * to rebuild the original spacing of trails.
         */
        int bornTime;
        boolean okPlay;
        boolean okPlayImage;
        int timeToWait;

        int startPlay;
        int instru;
        int playCounter;
        int playImageCounter;
        /**
         * recTrailNotes, waitTimeList and the four trail harmony lists are parallel, with one
         * entry per played note. xList and yList hold one entry per frame that added particles,
         * stored as 0 to 100 of the screen size.
         */
        IntList recTrailNotes;
        IntList waitTimeList;

        IntList xList;
        IntList yList;

        int currentTrailNote;
        int noteToPlay;
        int trailPoolIndex;

        int touchedTime;
        int oldTouch;
        boolean isTouched;

        int waitTime;
        int lastFrameCounter;
        boolean doubleTap;
        /**
         * Starts at -1 and counts frames that added particles. Note waits are measured in these
         * frames.
         */
        int imgFrameCounter = -1;
        int recXPos;
        int recYPos;

        boolean eternal = false;
        boolean isRec;
        boolean isRecAll;
        boolean isRecLoop;
        boolean okSend;
        boolean wasPlayed;
        int noteIndex;
        int pointerCellX;
        int pointerCellY;
        int pointerCell;
        int newDistance;
        int angleN;
        int angleD;
        int distance;
        float angle;

        int newFC;
        int newFCNotes;
        IntList trailDegree;
        IntList trailMode;
        IntList trailTonality;
        IntList trailArpeggio;
        int inWhichSoS;
        int inWhichLoop;
        int loopWaitTime;
        boolean started;
        int lastDegree;
        int lastArp;
        int lastMode;
        int lastTon;

        /**
         * Index in etoilesSelected used for the previous particle, so two consecutive particles
         * avoid the same image.
         */
        int lastStar = -1;

        /**
         * Placeholder with no position, no recording lists and no note. Used for idle newSystems
         * slots and for fingers pressing buttons.
         */
        SystemObj() {
            particles = new ArrayList<Particle>();
        }

        /**
         * Starts a trail at a touch. It copies the recording state of the buttons, spawns three
         * particles and plays the first note. Writes displayX/Y for display.
         */
        SystemObj(int _x, int _y) {
            x = _x;
            y = _y;
            oldPositionX = x;
            oldPositionY = y;
            lastFrameX = x;
            lastFrameY = y;
            displayX = x;
            displayY = y;
            bornTime = frameCount;
            instru = soundSel;

            if (recButton.isOnIt) {
                isRec = true;
            }
            if (recAllButton.isOnIt) {
                isRecAll = true;
            }
            if (recLoopButton.isOnIt) {
                isRecLoop = true;
            }

            if (!canDie) {
                eternal = true;
            } else {
                eternal = false;
            }

            // The recording lists exist only for eternal or looped trails. addParticle and
            // recordNotes write them under the matching condition.
            if (canDie == false || isLooped) {
                recTrailNotes = new IntList();
                waitTimeList = new IntList();
                trailDegree = new IntList();
                trailArpeggio = new IntList();
                trailMode = new IntList();
                trailTonality = new IntList();

                xList = new IntList();
                yList = new IntList();

                // positions are stored normalized to 0..100
                recImages((int) map(x, 0, width, 0, 100), (int) map(y, 0, height, 0, 100));

            }

            particles = new ArrayList<Particle>();

            // Three particles at the touch point. The redraw loop only runs when there is more
            // than one image, because a single image would always repeat lastStar and loop
            // forever.
            if (etoilesSelected.length != 0) {
                for (int i = 0; i < 3; i++) {
                    int randomStar = (int) random(etoilesSelected.length);
                    if (etoilesSelected.length > 1) {
                        while (randomStar == lastStar) {
                            randomStar = (int) random(etoilesSelected.length);
                        }
                    }

                    lastStar = randomStar;
                    int imgRdm = etoilesSelected[randomStar];
                    particles.add(new Particle(x, y, imgRdm, eternal));
                }
            }

            // The first note is recorded with wait -1, because imgFrameCounter is still -1 and
            // lastFrameCounter 0. On replay it therefore plays at once.
            playOneNote();

        }

        /**
         * Walks backwards so remove(i) does not skip the next particle. Eternal particles breathe,
         * sent ones fly off, and the rest move and shrink.
         */
        public void run() {
            for (int i = particles.size() - 1; i >= 0; i--) {
                Particle m = particles.get(i);
                if (m.isEternal) {
                    m.breath();
                } else if (m.isGone) {
                    m.leave();
                } else {
                    m.update();
                }
                m.displayImg();

                if (m.isDead()) {
                    particles.remove(i);
                }
            }

        }

        /**
         * Runs at most once per frame, since surfaceTouchEvent can fire several times in one
         * frame. Each accepted frame adds three jittered particles within 25 px and advances
         * imgFrameCounter.
         */
        public void addParticle(int px, int py) {
            if (newFC != frameCount) {
                imgFrameCounter++;
                if (etoilesSelected.length != 0) {
                    for (int i = 0; i < 3; i++) {
                        int randomStar = (int) random(etoilesSelected.length);
                        if (etoilesSelected.length > 1) {
                            while (randomStar == lastStar) {
                                randomStar = (int) random(etoilesSelected.length);
                            }
                        }

                        lastStar = randomStar;
                        int imgRdm = etoilesSelected[randomStar];
                        particles.add(new Particle(px + random(-25, 25), py + random(-25, 25), imgRdm, eternal));
                    }

                    // Recorded positions are normalised to 0 to 100, so a replay on another screen
                    // size maps them back with map in replayParticles.
                    if (eternal || isLooped) {
                        normX = (int) map(px, 0, width, 0, 100);
                        normY = (int) map(py, 0, height, 0, 100);
                        recImages(normX, normY);
                    }
                }
            }

            newFC = frameCount;
        }

        public void recImages(int _x, int _y) {

            xList.append(_x);
            yList.append(_y);
        }

        public boolean dead() {
            if (particles.size() < 1) {
                return true;
            } else {
                return false;
            }

        }

        public void applyForce(PVector f) {

            for (Particle m : particles) {
                m.applyForce(f);
            }
        }

        /**
         * Maps the touch to a 7 x 7 cell, counting rows from the bottom. The pool index is column
         * plus row, constrained to the pool. With 200 x 100 px cells, a touch at (450, 650) gives
         * column 2, row 0 and index 2; in the 13-note pool 9, 12, 16, ... that plays note 16.
         */
        public void playOneNote() {
            pointerCellX = x / colsSpace;

            pointerCellY = (height - y) / rowsSpace;

            pointerCell = pointerCellX + pointerCellY * nbrCols;
            noteIndex = (pointerCell % nbrCols) + (pointerCellY);
            noteIndex = constrain(noteIndex, 0, uniteNotesPool.size() - 1);
            displaynoteIndex = noteIndex;

            noteToPlay = uniteNotesPool.get(noteIndex);
            // Drag steps start from this note's position in the trail pool. whichNote clamps any
            // index below 1 or past the end.
            trailPoolIndex = trailNotesPool.index(noteToPlay);
            displayNoteToPlay = noteToPlay;
            // Each instrument's samples form a block of nbrSamples in notes, so instrument k
            // shifts the index by nbrSamples * k.
            switch (instru) {
            case 0:
                sounds.play(notes[noteToPlay], 1f, 1f, 1, 0, 1f);
                break;
            case 1:
                sounds.play(notes[noteToPlay + nbrSamples], 1f, 1f, 1, 0, 1f);
                break;
            case 2:
                sounds.play(notes[noteToPlay + nbrSamples * 2], 1f, 1f, 1, 0, 1f);
                break;
            case 3:
                sounds.play(notes[noteToPlay + nbrSamples * 3], 1f, 1f, 1, 0, 1f);
                break;
            case 4:
                sounds.play(notes[noteToPlay + nbrSamples * 4], 1f, 1f, 1, 0, 1f);
                break;
            default:
                sounds.play(notes[noteToPlay], 1f, 1f, 1, 0, 1f);
                break;
            }
            if (eternal || isLooped) {
                recordNotes();
            }
        }

        /**
         * Adds up the distance dragged since the last step, once per frame. When it reaches 400
         * px, the direction since the last note picks one step up or down in the trail pool, and
         * the distance restarts from zero.
         */
        public void playTrailNotes(int px, int py) {

            if (newFCNotes != frameCount) {
                newDistance = (int) (dist(lastFrameX, lastFrameY, px, py));
                distance += newDistance;
                lastFrameX = px;
                lastFrameY = py;

                displayDistance = distance;
                displayOldX = oldPositionX;
                displayOldY = oldPositionY;

                // a new note is played every 400 pixels, going up or down depending on the direction
                if (distance >= 400) {
                    angle = atan2(py - oldPositionY, px - oldPositionX);

                    // Maps atan2 from PI to -PI onto 0 to 100 on screen axes, where y grows
                    // downward. A move right gives 50 and straight up gives 75, so both step up.
                    // Straight down gives 25 and left gives 0, so both step down. Steps up cover
                    // angles from -0.92 PI to 0.1 PI.
                    angleD = (int) map(angle, PI, -PI, 0, 100);
                    if (angleD >= 45 && angleD < 96) {
                        angleN = 1;
                    } else {
                        angleN = -1;
                    }

                    distance = 0;
                    move = true;
                    whichNote(angleN);
                    oldPositionX = px;
                    oldPositionY = py;
                }
            }

            newFCNotes = frameCount;
        }

        /**
         * Clamps the moved index into the pool while avoiding index 0. Past the end it jumps back
         * 1 to 3 places, and below 1 it lands on 1, 2 or 3. With 18 notes, stepping to 18 gives
         * 15, 16 or 17.
         */
        public void whichNote(int _sens) {
            trailPoolIndex += _sens;
            if (trailPoolIndex >= trailNotesPool.size()) {
                int rd = (int) random(1, 4);
                trailPoolIndex = trailNotesPool.size() - rd;
            }
            if (trailPoolIndex < 1) {
                trailPoolIndex = (int) random(1, 4);
            }
            currentTrailNote = trailNotesPool.get(trailPoolIndex);
            displayCurrentTrailNote = currentTrailNote;
            switch (instru) {
            case 0:
                sounds.play(notes[currentTrailNote], 1f, 1f, 1, 0, 1f);
                break;
            case 1:
                sounds.play(notes[currentTrailNote + nbrSamples], 1f, 1f, 1, 0, 1f);
                break;
            case 2:
                sounds.play(notes[currentTrailNote + nbrSamples * 2], 1f, 1f, 1, 0, 1f);
                break;
            case 3:
                sounds.play(notes[currentTrailNote + nbrSamples * 3], 1f, 1f, 1, 0, 1f);
                break;
            case 4:
                sounds.play(notes[currentTrailNote + nbrSamples * 4], 1f, 1f, 1, 0, 1f);
                break;
            default:
                sounds.play(notes[noteToPlay], 1f, 1f, 1, 0, 1f);
                break;
            }
            if (eternal || isLooped) {
                recordNotes();
            }
        }

        /**
         * The wait is the number of particle-adding frames since the previous note. Notes at
         * imgFrameCounter 10 and 25 store 15. The current harmony is stored with the note, so
         * replay can restore it.
         */
        public void recordNotes() {
            waitTime = imgFrameCounter - (lastFrameCounter);
            recTrailNotes.append(trailPoolIndex);
            waitTimeList.append(waitTime);

            trailDegree.append(currentDegree);
            trailArpeggio.append(selectedArpeggio);
            trailTonality.append(tonality);
            trailMode.append(mode);

            lastFrameCounter = imgFrameCounter;

        }

        /**
         * Counts eternal particles within 50 px of the touch. A hit within 20 frames of the
         * previous hit on this trail sets doubleTap; otherwise doubleTap is cleared. Either way
         * oldTouch is updated.
         */
        public void touch(int px, int py) {
            int countEters = 0;
            for (int i = particles.size() - 1; i >= 0; i--) {
                Particle m = particles.get(i);
                if (m.isEternal) {

                    if ((int) dist(px, py, m.loc.x, m.loc.y) < 50) {
                        countEters += 1;
                    } else {
                        countEters += 0;
                    }

                }
            }

            if (countEters != 0) {
                isTouched = true;

                // two touches within 20 frames count as a double tap
                touchedTime = frameCount;
                if (touchedTime - oldTouch <= 20) {
                    doubleTap = true;
                    oldTouch = touchedTime;
                    return;
                } else {
                    doubleTap = false;
                    oldTouch = touchedTime;
                }
            } else {
                isTouched = false;

            }
        }

        /**
         * Marks every current particle as old before replay, so replayParticles can fade particles
         * drawn earlier along the path. Both counters restart at the first note and point.
         */
        public void startReplay() {
            okPlay = true;
            okPlayImage = true;
            for (Particle m : particles) {
                m.justMade = false;
            }
            playCounter = 0;
            playImageCounter = 0;
        }

        /**
         * Loop replays reset only the counters, since loop particles are not eternal and fade
         * anyway.
         */
        public void startReplayLoop() {
            okPlay = true;
            okPlayImage = true;
            playCounter = 0;
            playImageCounter = 0;
        }

        public void replay() {
            playRecNotes();
            replayParticles();
        }

        public void replayLoop() {
            playRecNotes();
            replayParticlesLoop();
        }

        /**
         * Called every frame. Each note waits its stored wait after the frame the previous note
         * played. With a particle added every frame while drawing, replay roughly keeps the
         * drawing tempo. It stops once the list is used up.
         */
        public void playRecNotes() {
            if (okPlay) {
                if (playCounter < waitTimeList.size()) {
                    wasPlayed = true;
                    timeToWait = waitTimeList.get(playCounter);
                    if (startPlay + timeToWait <= frameCount) {
                        lastDegree = currentDegree;
                        lastArp = selectedArpeggio;
                        lastMode = mode;
                        lastTon = tonality;

                        // replay with the recorded harmony unless a degree button is locked
                        if (!blocked) {
                            currentDegree = trailDegree.get(playCounter);
                            selectedArpeggio = trailArpeggio.get(playCounter);
                            tonality = trailTonality.get(playCounter);
                            mode = trailMode.get(playCounter);

                            if (currentDegree != lastDegree || selectedArpeggio != lastArp || mode != lastMode
                                    || tonality != lastTon) {

                                uniteNotesPoolSelection();
                                trailNotesPoolSelection();
                                etoilesSelected = degreeButtons[currentDegree].starsSelected.array();
                            }

                        }

                        // The stored index is clamped into the current pool, which may be shorter
                        // after a harmony change. With 13 notes, a stored 15 becomes 10, 11 or 12,
                        // and a stored 0 becomes 1 to 3.
                        trailPoolIndex = recTrailNotes.get(playCounter);
                        int rd = (int) random(1, 4);
                        if (trailPoolIndex >= trailNotesPool.size()) {
                            trailPoolIndex = trailNotesPool.size() - rd;
                        }
                        rd = (int) random(1, 4);
                        if (trailPoolIndex < 1) {
                            trailPoolIndex = rd;
                        }
                        currentTrailNote = trailNotesPool.get(trailPoolIndex);
                        switch (instru) {
                        case 0:
                            sounds.play(notes[currentTrailNote], 1f, 1f, 1, 0, 1f);
                            break;
                        case 1:
                            sounds.play(notes[currentTrailNote + nbrSamples], 1f, 1f, 1, 0, 1f);
                            break;
                        case 2:
                            sounds.play(notes[currentTrailNote + nbrSamples * 2], 1f, 1f, 1, 0, 1f);
                            break;
                        case 3:
                            sounds.play(notes[currentTrailNote + nbrSamples * 3], 1f, 1f, 1, 0, 1f);
                            break;
                        case 4:
                            sounds.play(notes[currentTrailNote + nbrSamples * 4], 1f, 1f, 1, 0, 1f);
                            break;
                        default:
                            sounds.play(notes[currentTrailNote], 1f, 1f, 1, 0, 1f);
                            break;
                        }
                        playCounter += 1;
                        startPlay = frameCount;

                    }
                } else {
                    okPlay = false;
                }

            }
        }

        /**
         * Redraws one recorded point per frame with four particles. Old particles within 50 px of
         * that point lose their eternal flag and shrink, so the replay replaces the earlier
         * drawing with stars of the current mix.
         */
        public void replayParticles() {
            if (okPlayImage) {
                if (playImageCounter < xList.size()) {
                    displayxList = xList.size();
                    displayPlayImageCounter = playImageCounter;

                    recXPos = xList.get(playImageCounter);
                    recXPos = (int) map(recXPos, 0, 100, 0, width);
                    recYPos = yList.get(playImageCounter);
                    recYPos = (int) map(recYPos, 0, 100, 0, height);

                    if (etoilesSelected.length != 0) {
                        for (int j = 0; j < 4; j++) {
                            int randomStar = (int) random(etoilesSelected.length);
                            if (etoilesSelected.length > 1) {
                                while (randomStar == lastStar) {
                                    randomStar = (int) random(etoilesSelected.length);
                                }
                            }

                            lastStar = randomStar;
                            int imgRdm = etoilesSelected[randomStar];
                            particles.add(new Particle(recXPos + random(-25, 25),
                                    recYPos + random(-25, 25), imgRdm, eternal));
                        }
                    }

                    // older particles along the replayed path start to fade
                    for (Particle p : particles) {
                        if (p.justMade == false) {
                            if ((int) dist(recXPos, recYPos, p.birthX, p.birthY) < 50) {
                                p.isEternal = false;
                            }
                        }
                    }
                    playImageCounter += 1;

                } else {
                    okPlayImage = false;

                    // After a replay that played notes, a new random harmony is chosen unless a
                    // degree is locked. wasPlayed makes this fire once per replay.
                    if (wasPlayed && !blocked) {
                        degreeChange();
                        wasPlayed = false;
                    }
                }
            }

        }

        /**
         * Same redraw as replayParticles but without fading old particles.
         */
        public void replayParticlesLoop() {
            if (okPlayImage) {
                if (playImageCounter < xList.size()) {
                    displayxList = xList.size();
                    displayPlayImageCounter = playImageCounter;

                    recXPos = xList.get(playImageCounter);
                    recXPos = (int) map(recXPos, 0, 100, 0, width);
                    recYPos = yList.get(playImageCounter);
                    recYPos = (int) map(recYPos, 0, 100, 0, height);

                    if (etoilesSelected.length != 0) {
                        for (int j = 0; j < 4; j++) {
                            int randomStar = (int) random(etoilesSelected.length);
                            if (etoilesSelected.length > 1) {
                                while (randomStar == lastStar) {
                                    randomStar = (int) random(etoilesSelected.length);
                                }
                            }

                            lastStar = randomStar;
                            int imgRdm = etoilesSelected[randomStar];
                            particles.add(new Particle(recXPos + random(-25, 25),
                                    recYPos + random(-25, 25), imgRdm, eternal));
                        }
                    }
                    playImageCounter += 1;

                } else {
                    okPlayImage = false;
                }
            }

        }

        /**
         * Particles stop breathing and start shrinking through update until the trail dies.
         */
        public void killPart() {
            for (Particle p : particles) {
                p.isEternal = false;
            }
        }

        /**
         * Particles fly off right and upward while shrinking by 2 per frame. The largest, at 120,
         * are gone after 60 frames.
         */
        public void killPartSend() {
            for (Particle p : particles) {
                p.isEternal = false;
                p.isGone = true;
            }
        }

        /**
         * Writes the trail to a text file whose name is P_, the name with spaces replaced by
         * dashes, a two-digit year, month, day, hour, minute and second, and a three-digit random
         * number 000 to 099, all joined by underscores. The nine lines are x, y, note indices,
         * waits, degrees, arpeggios, tonalities and modes as comma lists, then the instrument.
         */
        public void sendSyst() {
            PrintWriter output;
            childrenName = childrenName.replaceAll("\\s", "-");
            String c1 = "P_";
            String c2 = childrenName;
            String c3 = "_";
            String c4 = nf(year() - 2000, 2);
            String c5 = "_";
            String c6 = nf(month(), 2);
            String c7 = "_";
            String c8 = nf(day(), 2);
            String c9 = "_";
            String c10 = nf(hour(), 2);
            String c11 = "_";
            String c12 = nf(minute(), 2);
            String c13 = "_";
            String c14 = nf(second(), 2);
            String c15 = "_";
            String c16 = nf((int) random(100), 3);

            String output_name = c1 + c2 + c3 + c4 + c5 + c6 + c7 + c8 + c9
                    + c10 + c11 + c12 + c13 + c14 + c15 + c16;
            // The name is cleared once used, so the next send starts empty.
            childrenName = "";
            output = createWriter("/storage/emulated/0/Processing/dropbox/tabParis/" + output_name + ".txt");

            String xPlace = join(str(xList.array()), ",");
            String yPlace = join(str(yList.array()), ",");
            String recNotes = join(str(recTrailNotes.array()), ",");
            String waitTimes = join(str(waitTimeList.array()), ",");
            String degs = join(str(trailDegree.array()), ",");
            String arpeg = join(str(trailArpeggio.array()), ",");
            String ton = join(str(trailTonality.array()), ",");
            String mods = join(str(trailMode.array()), ",");
            String ins = str(instru);

            output.println(xPlace);
            output.println(yPlace);
            output.println(recNotes);
            output.println(waitTimes);
            output.println(degs);
            output.println(arpeg);
            output.println(ton);
            output.println(mods);
            output.println(ins);

            output.flush();
            output.close();
            okSend = false;
        }

    }

    /**
     * One star image of size s pixels. It starts moving slowly and shrinking by deadSpeed per
     * frame, or breathes between 40 and its maximum while eternal. It is removed at size 1 or
     * below.
     */
    class Particle {
        boolean justMade;

        int sizeUp;
        int leaveSpeedX = (int) random(10, 25);
        int leaveSpeedY = (int) random(2, 10);
        /**
         * Faster shrinking when the frame rate drops: 24 fps maps to 1 and 15 fps to 5. The
         * constructor then clamps this to 1 to 5 and picks a random value up to 2 above it.
         */
        float deadSpeed = map(frameRate, 24, 15, 1, 5);
        float birthX, birthY;
        int imgId;
        float breathSpeed;
        PVector acc;
        PVector vel;
        PVector loc;
        PImage img;
        int tailleMax;

        float s;
        boolean isEternal;
        boolean isGone;

        Particle(float mx, float my, int imgRdm, boolean eternal) {

            deadSpeed = constrain(deadSpeed,1,5);
            deadSpeed = random(deadSpeed,deadSpeed+2);
            birthX = mx;
            birthY = my;
            imgId = imgRdm;

            acc = new PVector(0, 0);
            vel = new PVector(random(-0.5f, 0.5f), random(-0.5f, 0.5f));
            loc = new PVector(mx, my);

            img = imgs[imgId];
            breathSpeed = random(-3, 3);
            tailleMax = (int) (random(110, 120));
            s = random(60, 100);
            isEternal = eternal;

            justMade = true;
        }

        // //Method to update location
        public void update() {

            // Simple velocity step. acc is cleared after use, so an applied force acts for one
            // frame only.
            vel.add(acc);
            loc.add(vel);
            acc.mult(0);

            s -= deadSpeed;

            // Non-eternal particles below size 40 jitter by up to 1 px each frame as they fade.
            if (s < 40 && isEternal == false) {
                loc.x += random(-1, 1);
                loc.y += random(-1, 1);
            }

        }

        /**
         * Size moves by breathSpeed (between -3 and 3) per frame and reverses at the bounds. It
         * stays between 40 and tailleMax (110 to 120) and never reaches the death size.
         */
        public void breath() {

            s += breathSpeed;
            if (s > tailleMax) {
                s = tailleMax;
                breathSpeed *= -1;
            }
            if (s < 40) {
                s = 40;
                breathSpeed *= -1;
            }

        }

        /**
         * Drifts 12 to 40 px right and 3 to 15 px up per frame while shrinking by 2.
         */
        public void leave() {
            s -= 2;
            loc.x += leaveSpeedX + random(2, 15);
            loc.y -= leaveSpeedY + random(1, 5);

        }

        /**
         * partCounter counts every particle drawn, across all systems.
         */
        public void displayImg() {
            image(img, loc.x, loc.y, s, s);
            partCounter += 1;
        }

        public boolean isDead() {
            if (s <= 1) {

                return true;
            } else {
                return false;
            }
        }

        public void applyForce(PVector force) {
            acc.add(force);
        }
    }

    /**
     * A loop layer holding the trails drawn during one activation of the loop button. Layer 0
     * replays its trails at their original spacing each pass. Later layers start theirs by
     * loopWaitTime, counted from each pass start.
     */
    class Loop {
        ArrayList<SystemObj> trailList;

        int group;
        boolean okSend;
        boolean dead;
        boolean okPlay;

        int countTrail;
        int diffTime;
        int otherDiffTime;

        /**
         * Also resets the shared waitTimesDisplay.
         */
        Loop(int _group) {
            group = _group;
            trailList = new ArrayList<SystemObj>();
            waitTimesDisplay = new IntList();

        }

        /**
         * index is this layer's position in loopList. For later layers, diffTime is this Loop's
         * own field, which only startSyst sets, and startSyst only runs on layer 0, so here it
         * stays 0. Example: a pass started at frame 1000 and a trail born at 1030 give loopWaitTime
         * 30, so every later pass starts it 30 frames in.
         */
        public void addSystem(SystemObj syst, int index) {
            trailList.add(syst);
            // Only layer 0 marks firstRecord, which lets turning off the loop button start
            // playback.
            if (index == 0) {
                trailEndTime = frameCount;
                firstRecord = true;
                trailNbrInLoop = trailList.size();
                waitTimesDisplay = trailList.get(trailList.size() - 1).waitTimeList;
            } else {
                // later layers are timed relative to the start of the current pass of the first loop
                syst.loopWaitTime = syst.bornTime - (now + diffTime);
                loopWait = syst.loopWaitTime;

            }

        }

        /**
         * Starts a pass of layer 0 and sets the shared now. The pass length runs from the first
         * trail's birth to the recording close. Example: first trail born at 1000 and close at
         * 1200 give length 200; a pass started at 1200 has diffTime 200.
         */
        public void startSyst() {
            now = frameCount;
            firstTrailBorn = trailList.get(0).bornTime;

            firstLoopLength = endOfFirstLoop - firstTrailBorn;

            diffTime = now - firstTrailBorn;
            for (int i = 0; i < trailList.size(); i++) {
                trailList.get(i).started = false;
            }
            okPlay = true;
            countTrail = 0;
        }

        /**
         * Restarts a later layer's trails for the new pass. Their timing comes from the shared now
         * set by layer 0.
         */
        public void startSystOthers() {
            for (int i = 0; i < trailList.size(); i++) {
                trailList.get(i).started = false;
            }
            okPlay = true;
            countTrail = 0;
        }

        /**
         * Starts each trail once the pass has run as long as the trail was born after the first
         * one. With diffTime 200, a trail born at 1060 starts when frameCount - 200 reaches 1060,
         * at frame 1260, and a length of 200 restarts everything at 1400.
         */
        public void launchTrailsFirst() {
            for (int i = 0; i < trailList.size(); i++) {
                SystemObj tr = trailList.get(i);
                if (tr.bornTime <= frameCount - diffTime && tr.started == false) {
                    tr.startReplayLoop();
                    tr.started = true;
                }
            }
            // restart the first loop and every layer on top of it
            if (frameCount >= firstLoopLength + now) {
                startSyst();
                for (int i = loopList.size() - 1; i >= 1; i--) {
                    Loop l = loopList.get(i);
                    l.startSystOthers();
                }
            }

        }

        /**
         * Starts each trail of a later layer once frameCount - now reaches its loopWaitTime.
         * okPlay stays true, so the layer waits for startSystOthers at the next pass.
         */
        public void launchTrailsOthers() {
            for (int i = 0; i < trailList.size(); i++) {
                SystemObj tr = trailList.get(i);
                // Example: with loopWaitTime 30 and a pass started at frame 1400, the trail starts
                // at frame 1430.
                if (tr.loopWaitTime <= frameCount - now && tr.started == false) {
                    tr.startReplayLoop();
                    tr.started = true;
                }
            }
        }
    }

    /**
     * A recorded group of trails drawn during one activation of the group-record button. startSyst
     * and launchTrails replay the trails with their original spacing, and sendSyst writes them all
     * to one file.
     */
    class SoS {
        ArrayList<SystemObj> trailList;

        int group, trailNbrIn;
        boolean okSend;
        boolean dead;
        boolean okPlay;

        int countTrail;
        int diffTime;
        int firstTrailBorn;

        SoS(int _group) {
            group = _group;

            trailList = new ArrayList<SystemObj>();
            waitTimesDisplaySOS = new IntList();
        }

        /**
         * The group's trail count and display list follow the latest trail added.
         */
        public void addSystem(SystemObj syst) {
            trailList.add(syst);
            trailNbrIn = trailList.size();
            waitTimesDisplaySOS = trailList.get(trailList.size() - 1).waitTimeList;
        }

        /**
         * Shifts the original birth frames onto the present. Example: trails born at 500, 530 and
         * 600 and a replay at frame 2000 give diffTime 1500, so they start at 2000, 2030 and 2100.
         */
        public void startSyst() {
            firstTrailBorn = trailList.get(0).bornTime;
            diffTime = frameCount - firstTrailBorn;
            for (int i = 0; i < trailList.size(); i++) {
                trailList.get(i).started = false;
            }
            okPlay = true;
            countTrail = 0;
        }

        public void launchTrails() {
            for (int i = 0; i < trailList.size(); i++) {
                SystemObj tr = trailList.get(i);
                if (tr.bornTime <= frameCount - diffTime && tr.started == false) {
                    tr.startReplay();
                    tr.started = true;
                    countTrail++;
                }
            }
            // okPlay ends once every trail has started. startSyst resets countTrail, so the group
            // can be replayed again.
            if (countTrail == trailList.size()) {
                okPlay = false;
            }
        }

        public void sendSyst() {
            // Retrieve current time, hook the results into string concatenation
            childrenName = childrenName.replaceAll("\\s", "-");

            String c1 = "P_";
            String c2 = childrenName;
            String c3 = "_";
            String c4 = nf(year() - 2000, 2);
            String c5 = "_";
            String c6 = nf(month(), 2);
            String c7 = "_";
            String c8 = nf(day(), 2);
            String c9 = "_";
            String c10 = nf(hour(), 2);
            String c11 = "_";
            String c12 = nf(minute(), 2);
            String c13 = "_";
            String c14 = nf(second(), 2);
            String c15 = "_";
            String c16 = nf((int) random(100), 3);

            String output_name = c1 + c2 + c3 + c4 + c5 + c6 + c7 + c8 + c9
                    + c10 + c11 + c12 + c13 + c14 + c15 + c16;

            PrintWriter output;

            childrenName = "";
            output = createWriter("/storage/emulated/0/Processing/dropbox/tabParis/" + output_name + ".txt");

            // ten lines per trail
            for (int i = 0; i < trailList.size(); i++) {
                // Each trail writes x, y, note indices, waits, degrees, arpeggios, tonalities and
                // modes as comma lists, then its birth frame and instrument. The birth frames keep
                // the spacing between trails. The file name follows the same pattern as
                // SystemObj.sendSyst.
                SystemObj syst = trailList.get(i);

                String xPlace = join(str(syst.xList.array()), ",");
                String yPlace = join(str(syst.yList.array()), ",");
                String recNotes = join(str(syst.recTrailNotes.array()), ",");
                String waitTimes = join(str(syst.waitTimeList.array()), ",");
                String degs = join(str(syst.trailDegree.array()), ",");
                String arpeg = join(str(syst.trailArpeggio.array()), ",");
                String ton = join(str(syst.trailTonality.array()), ",");
                String mods = join(str(syst.trailMode.array()), ",");
                String time = str(syst.bornTime);

                output.println(xPlace);
                output.println(yPlace);
                output.println(recNotes);
                output.println(waitTimes);
                output.println(degs);
                output.println(arpeg);
                output.println(ton);
                output.println(mods);
                output.println(time);
                output.println(syst.instru);

            }

            // Writes the remaining data to the file
            output.flush();

            // Finishes the file
            output.close();

            okSend = false;
        }

    }

    /**
     * Draws the recording, send, erase, tonality, mode and instrument buttons shown in expert mode
     * outside mix mode.
     */
    public void drawAllButton() {
        eraseButton.drawButton1();
        recButton.drawButton3();
        recAllButton.drawButton3();
        recLoopButton.drawButton3();
        sendButton.drawButton3();
        tonUPButton.drawButtonTonUp();
        tonLowButton.drawButtonTonLow();
        modeButton.drawButtonMode();
        soundButton.drawButton1();

    }

    /**
     * Draws the side arrow, mix button and degree buttons. These also show in mix mode. noFill
     * keeps the degree outlines hollow.
     */
    public void drawOtherBut() {

        leftRightButton.drawButtonF();
        melangeModeButton.drawButton2();

        pushStyle();
        noFill();
        for (int i = 0; i < degreeButtons.length; i++) {

            degreeButtons[i].drawDegButton();
        }
        popStyle();

    }

    /**
     * Hit-tests each visible button at a DOWN position. A hit plays the click, clears createNote,
     * puts a placeholder in the finger's newSystems slot and stores the pointer id in the button's
     * id field. In info mode the press only selects that button's help text; otherwise it performs
     * the button's action.
     */
    public void fingerInButton(int px, int py) {

        onOffButton.isIn(px, py);
        if (onOffButton.inside) {
            sounds.play(notes[iconeId], 1f, 1f, 1, 0, 1f);
            createNote = false;

            newSystems[pointerId] = new SystemObj();
            idOnOffButton = pointerId;
            if (infosMode) {
                for (int j = 0; j < helpBool.length; j++) {
                    helpBool[j] = false;
                }

                helpBool[0] = true;

            } else {
                // Toggling options also resets the harmony to central button 0 and picks a new
                // random degree.
                expertMode = !expertMode;
                degreeButtons[oldActive].isOnIt = false;
                oldActive = 0;
                degreeButtons[oldActive].isOnIt = true;
                degreeChange();

            }

            onOffButton.inside = false;

        }

        infosButton.isIn(px, py);
        if (infosButton.inside) {
            sounds.play(notes[iconeId], 1f, 1f, 1, 0, 1f);
            createNote = false;
            newSystems[pointerId] = new SystemObj();
            idInfosButton = pointerId;
            // Info mode toggles, and every help flag is cleared either way, so entering or leaving
            // it shows no button help.
            if (infosButton.isOnIt == false) {
                infosButton.isOnIt = true;
                infosMode = true;
            } else {
                infosButton.isOnIt = false;
                infosMode = false;
            }

            for (int j = 0; j < helpBool.length; j++) {
                helpBool[j] = false;
            }

            infosButton.inside = false;

        }

        // The remaining buttons respond only while options are shown, matching what draw displays.
        if (expertMode) {
            leftRightButton.isIn(px, py);
            if (leftRightButton.inside) {
                sounds.play(notes[iconeId], 1f, 1f, 1, 0, 1f);
                createNote = false;

                newSystems[pointerId] = new SystemObj();
                idLeftRightButton = pointerId;
                if (infosMode) {
                    for (int j = 0; j < helpBool.length; j++) {
                        helpBool[j] = false;
                    }

                    helpBool[11] = true;

                } else {
                    if (leftRightButton.isOnIt == false) {
                        toLeft = false;
                        leftRightButton.isOnIt = true;
                    } else {
                        toLeft = true;
                        leftRightButton.isOnIt = false;

                    }
                }
                leftRightButton.inside = false;

            }

            // In mix mode only the side arrow, mix and degree buttons respond, since the others
            // are hidden.
            if (melangeMode == false) {
                eraseButton.isIn(px, py);
                if (eraseButton.inside) {
                    sounds.play(notes[iconeId], 1f, 1f, 1, 0, 1f);
                    createNote = false;

                    newSystems[pointerId] = new SystemObj();
                    idEraseButton = pointerId;
                    if (infosMode) {
                        for (int j = 0; j < helpBool.length; j++) {
                            helpBool[j] = false;
                        }

                        helpBool[5] = true;

                    } else {
                        // Removes every finished trail and group. Layers in loopList are kept.
                        for (int i = oldSystems.size() - 1; i >= 0; i--) {
                            oldSystems.remove(i);

                        }

                        sosList.clear();

                        if (onScreen == false) {

                            for (int i = 0; i < newSystems.length; i++) {
                                newSystems[i] = new SystemObj();
                            }
                        }
                    }

                    eraseButton.inside = false;

                }

                recButton.isIn(px, py);
                if (recButton.inside) {
                    sounds.play(notes[iconeId], 1f, 1f, 1, 0, 1f);
                    createNote = false;

                    newSystems[pointerId] = new SystemObj();
                    idRecButton = pointerId;
                    if (infosMode) {

                        for (int j = 0; j < helpBool.length; j++) {
                            helpBool[j] = false;
                        }

                        helpBool[1] = true;

                    } else {
                        // Single, group, loop and send are exclusive: turning one on turns the
                        // others off. Turning single recording off lets trails die again, unlocks
                        // the degree and returns to central button 0.
                        if (recButton.isOnIt == false) {
                            recButton.isOnIt = true;
                            recAllButton.isOnIt = false;
                            recLoopButton.isOnIt = false;
                            sendButton.isOnIt = false;
                            canDie = false;
                        } else {
                            recButton.isOnIt = false;
                            canDie = true;
                            blocked = false;
                            degreeButtons[oldActive].isOnIt = false;
                            oldActive = 0;
                            degreeButtons[oldActive].isOnIt = true;
                            degreeChange();

                        }

                    }

                    recButton.inside = false;

                }

                recAllButton.isIn(px, py);
                if (recAllButton.inside) {
                    sounds.play(notes[iconeId], 1f, 1f, 1, 0, 1f);
                    createNote = false;

                    newSystems[pointerId] = new SystemObj();
                    idRecAllButton = pointerId;
                    if (infosMode) {
                        for (int j = 0; j < helpBool.length; j++) {
                            helpBool[j] = false;
                        }

                        helpBool[2] = true;

                    } else {
                        // Also arms createSoS, so the next drawing touch opens a fresh group.
                        if (recAllButton.isOnIt == false) {
                            recAllButton.isOnIt = true;
                            recButton.isOnIt = false;
                            recLoopButton.isOnIt = false;
                            sendButton.isOnIt = false;
                            createSoS = true;
                            canDie = false;
                        } else {
                            recAllButton.isOnIt = false;
                            canDie = true;
                            blocked = false;
                            degreeButtons[oldActive].isOnIt = false;
                            oldActive = 0;
                            degreeButtons[oldActive].isOnIt = true;
                            degreeChange();

                        }

                    }

                    recAllButton.inside = false;

                }

                recLoopButton.isIn(px, py);
                if (recLoopButton.inside) {
                    sounds.play(notes[iconeId], 1f, 1f, 1, 0, 1f);
                    createNote = false;

                    newSystems[pointerId] = new SystemObj();
                    idRecLoopButton = pointerId;
                    if (infosMode) {

                        for (int j = 0; j < helpBool.length; j++) {
                            helpBool[j] = false;
                        }

                        helpBool[3] = true;

                    } else {
                        // Loop recording keeps canDie true. Trails record through isLooped
                        // instead, so layers fade after drawing and only replay. createLoop arms a
                        // new layer for the next drawing touch.
                        if (recLoopButton.isOnIt == false) {
                            recLoopButton.isOnIt = true;
                            canDie = true;
                            recButton.isOnIt = false;
                            recAllButton.isOnIt = false;
                            sendButton.isOnIt = false;
                            createLoop = true;
                            isLooped = true;

                        } else {
                            recLoopButton.isOnIt = false;
                            isLooped = false;

                            blocked = false;
                            degreeButtons[oldActive].isOnIt = false;
                            oldActive = 0;
                            degreeButtons[oldActive].isOnIt = true;
                            degreeChange();

                            // closing the first recorded loop starts its playback
                            if (loopList.size() == 1 && firstRecord) {

                                // firstRecord is only set once layer 0 holds a trail, so startSyst,
                                // which reads that first trail, always has one. The release frame
                                // closes the first pass: firstLoopLength = endOfFirstLoop minus
                                // the first trail's birth frame.
                                endOfFirstLoop = frameCount;
                                firstRecord = false;
                                Loop l = loopList.get(0);
                                l.startSyst();

                            }
                        }
                        // Multi-tap timing counts presses in either state. Example: presses at
                        // frames 500, 515 and 530: the second press removes the last layer; the
                        // third removes another, then sees 515 - 500 within 20 frames and clears
                        // every layer.
                        int touchedTime = frameCount;

                        // double tap removes the last layer, triple tap removes all loops
                        if (loopList.size() > 0 && touchedTime - oldbutTouchTime <= 20) {
                            loopList.remove(loopList.size() - 1);
                            if (recLoopIndex > 1) {
                                recLoopIndex -= 1;
                            }
                            if (oldbutTouchTime - oldbutTouchTimeTwo <= 20) {
                                for (int i = loopList.size() - 1; i >= 0; i--) {
                                    loopList.remove(i);
                                }
                                recLoopIndex = 0;
                                recLoopButton.isOnIt = false;
                            }

                        }
                        // Whatever happened above, single and group recording end up off and new
                        // trails can die.
                        recAllButton.isOnIt = false;
                        recButton.isOnIt = false;
                        canDie = true;
                        oldbutTouchTimeTwo = oldbutTouchTime;
                        oldbutTouchTime = touchedTime;

                    }

                    recLoopButton.inside = false;

                }

                sendButton.isIn(px, py);
                if (sendButton.inside) {
                    sounds.play(notes[iconeId], 1f, 1f, 1, 0, 1f);
                    createNote = false;

                    newSystems[pointerId] = new SystemObj();
                    idSendButton = pointerId;
                    if (infosMode) {
                        for (int j = 0; j < helpBool.length; j++) {
                            helpBool[j] = false;
                        }

                        helpBool[4] = true;

                    } else {

                        // Turning send on lets trails die, so the touched trail is chosen among
                        // those already recorded. While it is on, draw keeps dead trails in
                        // oldSystems.
                        if (sendButton.isOnIt == false) {
                            sendButton.isOnIt = true;
                            recButton.isOnIt = false;
                            recAllButton.isOnIt = false;
                            recLoopButton.isOnIt = false;
                            canDie = true;
                        } else {
                            sendButton.isOnIt = false;
                        }
                    }

                }

                tonUPButton.isIn(px, py);
                if (tonUPButton.inside) {
                    sounds.play(notes[iconeId], 1f, 1f, 1, 0, 1f);
                    createNote = false;
                    newSystems[pointerId] = new SystemObj();
                    idUpTonButton = pointerId;
                    if (infosMode) {
                        for (int j = 0; j < helpBool.length; j++) {
                            helpBool[j] = false;
                        }

                        helpBool[6] = true;

                    } else {
                        // Raises tonality by one semitone and rebuilds both pools; 11 wraps to 0.
                        tonalityChange(+1);

                    }
                    tonUPButton.inside = false;

                }

                tonLowButton.isIn(px, py);
                if (tonLowButton.inside) {
                    sounds.play(notes[iconeId], 1f, 1f, 1, 0, 1f);
                    createNote = false;
                    newSystems[pointerId] = new SystemObj();
                    idLowTonButton = pointerId;
                    if (infosMode) {
                        for (int j = 0; j < helpBool.length; j++) {
                            helpBool[j] = false;
                        }

                        helpBool[6] = true;

                    } else {
                        tonalityChange(-1);

                    }
                    tonLowButton.inside = false;

                }

                modeButton.isIn(px, py);
                if (modeButton.inside) {
                    sounds.play(notes[iconeId], 1f, 1f, 1, 0, 1f);
                    createNote = false;

                    newSystems[pointerId] = new SystemObj();
                    idModeButton = pointerId;
                    if (infosMode) {
                        for (int j = 0; j < helpBool.length; j++) {
                            helpBool[j] = false;
                        }

                        helpBool[7] = true;

                    } else {
                        // The button's lit state tracks major. Pressing it switches to the other
                        // mode and rebuilds both pools.
                        if (modeButton.isOnIt == false) {
                            modeChange(1);
                            modeButton.isOnIt = true;
                        } else {
                            modeChange(0);
                            modeButton.isOnIt = false;
                        }
                    }

                    modeButton.inside = false;

                }

                soundButton.isIn(px, py);
                if (soundButton.inside) {
                    sounds.play(notes[iconeId], 1f, 1f, 1, 0, 1f);
                    createNote = false;

                    newSystems[pointerId] = new SystemObj();
                    idSoundButton = pointerId;

                    if (infosMode) {
                        for (int j = 0; j < helpBool.length; j++) {
                            helpBool[j] = false;
                        }

                        helpBool[8] = true;

                    } else {
                        // Cycles the instrument 0 to 4 and renames the button. New trails copy
                        // soundSel into instru, while existing trails keep their own.
                        soundSel += 1;
                        soundSel = soundSel % nbrOfInstru;
                        if (soundSel == 0) {
                            soundButton.name = "piano";
                        } else if (soundSel == 1) {
                            soundButton.name = "boite à musique";
                        } else if (soundSel == 2) {
                            soundButton.name = "boite à musique 2";
                        } else if (soundSel == 3) {
                            soundButton.name = "métallophone";
                        } else if (soundSel == 4) {
                            soundButton.name = "harpe";
                        }
                    }
                }
                soundButton.inside = false;

            }

            melangeModeButton.isIn(px, py);
            if (melangeModeButton.inside) {
                sounds.play(notes[iconeId], 1f, 1f, 1, 0, 1f);
                createNote = false;
                newSystems[pointerId] = new SystemObj();
                idMelangeModeButton = pointerId;
                if (infosMode) {
                    for (int j = 0; j < helpBool.length; j++) {
                        helpBool[j] = false;
                    }

                    helpBool[10] = true;

                } else {
                    // Mix mode hides the recording menu and shows the star picker for the selected
                    // degree button.
                    if (melangeModeButton.isOnIt == false) {
                        melangeMode = true;
                        melangeModeButton.isOnIt = true;
                    } else {
                        melangeMode = false;
                        melangeModeButton.isOnIt = false;
                    }
                }

                melangeModeButton.inside = false;

            }

            // A press on a numbered degree button locks the harmony to it, while central button 0
            // unlocks. Pressing an unlit button lights it, dims the previous one and applies the
            // degree at once. Pressing the lit button only dims it.
            degButInside = false;
            for (int i = 0; i < degreeButtons.length; i++) {
                degreeButtons[i].isIn(px, py);
                if (degreeButtons[i].inside) {
                    degButInside = true;
                    createNote = false;
                    newSystems[pointerId] = new SystemObj();
                    idDegButton = pointerId;
                    if (infosMode) {
                        for (int j = 0; j < helpBool.length; j++) {
                            helpBool[j] = false;
                        }

                        helpBool[9] = true;

                    } else {
                        if (i != 0) {
                            blocked = true;
                        } else {
                            blocked = false;

                        }

                        if (degreeButtons[i].isOnIt == false) {
                            degreeButtons[oldActive].isOnIt = false;
                            oldActive = i;
                            butSelected = i;
                            degreeButtons[oldActive].isOnIt = true;
                            degreeChange();
                        } else {
                            degreeButtons[i].isOnIt = false;
                        }
                    }
                }
            }
        }

    }

    /**
     * For each eternal trail, the last DOWN point is tested against it. In no recording mode, a
     * hit marks the finger as on a trail so it will not draw. A double tap erases the trail or its
     * group. A single tap either selects it for sending, then asks for a name, or replays it.
     */
    public void checkTrailsActions() {
        for (int i = oldSystems.size() - 1; i >= 0; i--) {
            SystemObj tr = oldSystems.get(i);
            if (tr.eternal) {

                tr.touch(posX, posY);
                if (tr.isTouched == true) {
                    if (recAllButton.isOnIt == false && recButton.isOnIt == false
                            && recLoopButton.isOnIt == false) {
                        onTrail = true;
                        idOnTrail[pointerId] = pointerId;
                    }

                    // a double tap erases the trail (or its whole group)
                    if (tr.doubleTap == true) {
                        if (tr.isRecAll == true) {

                            // Every trail of the touched group fades, and the group is marked
                            // dead, so draw drops it at the end of the frame.
                            int tmp = tr.inWhichSoS;
                            for (int j = 0; j < oldSystems.size(); j++) {
                                SystemObj t = oldSystems.get(j);
                                if (t.inWhichSoS == tmp) {
                                    t.okPlayImage = false;
                                    t.okPlay = false;
                                    t.killPart();
                                }
                            }

                            for (int l = sosList.size() - 1; l >= 0; l--) {
                                SoS s = sosList.get(l);
                                if (s.group == tmp) {
                                    s.dead = true;
                                }
                            }

                        } else if (tr.isRec == true) {
                            tr.okPlayImage = false;
                            tr.okPlay = false;
                            tr.killPart();

                        }
                    } else {
                        if (tr.isRec == true) {
                            if (sendButton.isOnIt == true) {
                                recAll = false;
                                whichRec = i;
                                showVirtualKeyboard();
                                println("sysRec index : " + i);
                            } else if (recButton.isOnIt == false && recAllButton.isOnIt == false) {

                                tr.startReplay();
                                println("sysRec replay index : " + i);
                            }

                        } else if (tr.isRecAll == true) {

                            if (sendButton.isOnIt == true) {
                                recAll = true;
                                whichRec = i;

                                showVirtualKeyboard();
                            } else if (recAllButton.isOnIt == false && recButton.isOnIt == false) {
                                // Replaying a group restarts all its trails with their original
                                // spacing through SoS.startSyst.
                                int tmp = tr.inWhichSoS;
                                idTouchedSOS = tmp;
                                for (int j = 0; j < sosList.size(); j++) {
                                    SoS rec = sosList.get(j);
                                    if (rec.group == tmp) {

                                        rec.startSyst();
                                        nbrOfTrailsIn = rec.trailNbrIn;
                                    }
                                }
                            }

                        }
                    }

                }

            }

        }

    }

    /**
     * Called after a name is entered. The group's trails fly off, and the group is flagged to send
     * and to be removed. draw writes the file before the dead check removes it in the same frame.
     */
    public void sendRecAll() {

        int tmp = oldSystems.get(whichRec).inWhichSoS;
        for (int j = 0; j < oldSystems.size(); j++) {
            SystemObj t = oldSystems.get(j);
            if (t.inWhichSoS == tmp) {
                t.okPlayImage = false;
                t.okPlay = false;
                t.killPartSend();
            }
        }

        for (int l = sosList.size() - 1; l >= 0; l--) {
            SoS s = sosList.get(l);
            if (s.group == tmp) {
                s.okSend = true;
                s.dead = true;
            }
        }
        sendButton.isOnIt = false;

    }

    /**
     * Flags the chosen trail for draw to write on its next frame and sends its particles flying
     * off. Send mode is turned off, so the trail is dropped once they are gone.
     */
    public void sendRec() {

        SystemObj syst = oldSystems.get(whichRec);

        syst.okSend = true;
        sendButton.isOnIt = false;
        syst.okPlayImage = false;
        syst.okPlay = false;
        syst.killPartSend();

    }

    /**
     * A DOWN checks buttons, the star picker and recorded trails, and otherwise starts a new
     * trail. Every event then feeds every drawing finger's position to its trail. An UP files the
     * finger's trail and clears its button and on-trail marks. The final ACTION_UP schedules the
     * harmony change.
     */
    @Override
    public boolean surfaceTouchEvent(MotionEvent event) {
        if (finished) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                    || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                onScreen = true;
                onTrail = false;
                // The action index only names the finger that went down; other fingers are handled
                // in the loop below.
                pointerIndex = event.getActionIndex();
                pointerId = event.getPointerId(pointerIndex);
                posX = (int) event.getX(pointerIndex);
                posY = (int) event.getY(pointerIndex);

                fingerOnScreen.append(pointerId);

                fingerInButton(posX, posY);

                // In mix mode every picker cell is loaded from the selected button's table,
                // hit-tested and copied back. starsSelected is rebuilt from scratch in icon order,
                // and the button's decorations are refilled with the same cycling as its
                // constructor.
                if (melangeMode) {
                    degreeButtons[butSelected].starsSelected.clear();
                    for (int i = 0; i < icons.length; i++) {
                        icons[i].onOff = false;
                        if (degreeButtons[butSelected].butImgSelected[i] == 1) {
                            icons[i].onOff = true;
                        }
                        icons[i].pressButton(posX, posY);

                        if (butSelected != 0) {

                            if (icons[i].onOff) {
                                degreeButtons[butSelected].butImgSelected[i] = 1;

                                degreeButtons[butSelected].starsSelected.append(i);
                            } else {
                                degreeButtons[butSelected].butImgSelected[i] = 0;

                            }
                        }

                    }

                    // When this finger pressed a picker cell, the stars used for new particles
                    // come from the current degree, which may differ from the button being edited.
                    if (pointerId == idIconButton) {
                        etoilesSelected = degreeButtons[currentDegree].starsSelected.array();
                    }

                    if (degreeButtons[butSelected].starsSelected.size() > 0) {

                        int x = 0;
                        for (int j = 0; j < degreeButtons[butSelected].starsBut.length; j++) {
                            int i = degreeButtons[butSelected].starsSelected.get(x);
                            x++;
                            x = x % (degreeButtons[butSelected].starsSelected.size());

                            degreeButtons[butSelected].starsBut[j].img = imgs[i];

                        }
                    }
                }

                // Any finger that just pressed a button, icon or info control is excluded here, so
                // it starts no trail.
                if (pointerId != idRecButton && pointerId != idRecAllButton
                        && pointerId != idSendButton && pointerId != idRecLoopButton
                        && pointerId != idDegButton && pointerId != idUpTonButton && pointerId != idLowTonButton
                        && pointerId != idModeButton && pointerId != idOnOffButton && pointerId != idLeftRightButton
                        && pointerId != idEraseButton && pointerId != idSoundButton
                        && pointerId != idMelangeModeButton && pointerId != idIconButton && pointerId != idInfosButton) {

                    if (nbrOfEternal != 0) {
                        checkTrailsActions();
                    }

                    if (onTrail == false) {
                        // The first drawing touch after arming opens a group or layer with the
                        // next index. Later trails are filed into it by that index on UP.
                        if (recAllButton.isOnIt == true && createSoS == true) {
                            createSoS = false;
                            recSoSIndex += 1;
                            sosList.add(new SoS(recSoSIndex));
                        }

                        if (recLoopButton.isOnIt == true && createLoop == true) {
                            createLoop = false;
                            recLoopIndex += 1;
                            loopList.add(new Loop(recLoopIndex));
                        }

                        // Constructing the trail plays its first note immediately.
                        newSystems[pointerId] = new SystemObj(posX, posY);
                        longTime = false;
                        createNote = true;

                    }

                }
            }

            // Runs on every event, including DOWN and UP. Every finger not on a trail and not
            // pressing a button extends its trail. The once-per-frame guards in addParticle and
            // playTrailNotes keep several events in one frame from stacking.
            pointerCount = event.getPointerCount();
            for (int i = 0; i < pointerCount; i++) {
                newX = (int) event.getX(i);
                newY = (int) event.getY(i);
                id = event.getPointerId(i);

                int test = 0;
                for (int j = 0; j < idOnTrail.length; j++) {
                    if (id == idOnTrail[j]) {
                        test = 1;
                    }
                }
                if (test == 0 && id != idRecButton && id != idRecAllButton && id != idRecLoopButton
                        && id != idSendButton && id != idDegButton && id != idUpTonButton && id != idLowTonButton
                        && id != idModeButton && id != idOnOffButton && id != idLeftRightButton
                        && id != idEraseButton && id != idSoundButton && id != idMelangeModeButton
                        && id != idIconButton && id != idInfosButton) {

                    newSystems[id].addParticle(newX, newY);
                    newSystems[id].playTrailNotes(newX, newY);
                }

            }

            // Only the lifted finger's trail is finished; other fingers keep drawing.
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                pointerUpIndex = event.getActionIndex();
                pointerUpId = event.getPointerId(pointerUpIndex);

                for (int i = 0; i < fingerOnScreen.size(); i++) {
                    if (fingerOnScreen.get(i) == pointerUpId) {
                        fingerOnScreen.remove(i);
                    }
                }
                if (pointerUpId != idRecButton && pointerUpId != idRecAllButton && pointerUpId != idRecLoopButton
                        && pointerUpId != idSendButton
                        && pointerUpId != idDegButton && pointerUpId != idUpTonButton && pointerUpId != idLowTonButton
                        && pointerUpId != idModeButton
                        && pointerUpId != idOnOffButton && pointerUpId != idLeftRightButton
                        && pointerUpId != idEraseButton
                        && pointerUpId != idSoundButton && pointerUpId != idMelangeModeButton
                        && pointerUpId != idIconButton && pointerUpId != idInfosButton) {
                    int test = 0;
                    for (int j = 0; j < idOnTrail.length; j++) {
                        if (pointerUpId == idOnTrail[j]) {
                            test = 1;
                        }
                    }
                    if (test == 0) {
                        // the finished trail becomes an old system
                        SystemObj syst = newSystems[pointerUpId];
                        newSystems[pointerUpId] = new SystemObj();
                        oldSystems.add(syst);

                        // The trail joins the SoS whose group matches the current group index.
                        if (recAllButton.isOnIt == true) {
                            getOldwaitList = syst.waitTimeList;
                            syst.inWhichSoS = recSoSIndex;

                            for (int j = 0; j < sosList.size(); j++) {
                                SoS rec = sosList.get(j);
                                if (rec.group == recSoSIndex) {
                                    rec.addSystem(syst);
                                }
                            }
                        }
                        if (recLoopButton.isOnIt == true) {
                            getOldwaitList = syst.waitTimeList;
                            syst.inWhichLoop = recLoopIndex;

                            for (int j = 0; j < loopList.size(); j++) {
                                Loop rec = loopList.get(j);
                                if (rec.group == recLoopIndex) {
                                    // The position j in loopList is passed, so layer 0 sets up the
                                    // first pass while later layers compute their offset.
                                    rec.addSystem(syst, j);
                                }
                            }

                        }
                    } else {
                        // A finger that rested on a trail made no new trail, so only its on-trail
                        // mark is cleared.
                        if (test != 0) {
                            idOnTrail[pointerUpId] = -100;
                        }

                    }

                }

                // retombe

                if (pointerUpId == idRecButton) {
                    // Restores the default, so the freed pointer id can draw again on its next
                    // DOWN.
                    idRecButton = 100;

                }
                if (pointerUpId == idRecAllButton) {
                    idRecAllButton = 103;
                }
                if (pointerUpId == idSendButton) {
                    idSendButton = 101;
                }
                if (pointerUpId == idDegButton) {
                    idDegButton = 104;
                }
                if (pointerUpId == idUpTonButton) {
                    idUpTonButton = 105;
                }
                if (pointerUpId == idLowTonButton) {
                    idLowTonButton = 106;
                }
                if (pointerUpId == idModeButton) {
                    idModeButton = 107;
                }
                if (pointerUpId == idOnOffButton) {
                    idOnOffButton = 108;
                }
                if (pointerUpId == idLeftRightButton) {
                    idLeftRightButton = 109;
                }
                if (pointerUpId == idEraseButton) {
                    idEraseButton = 110;
                }
                if (pointerUpId == idRecLoopButton) {
                    idRecLoopButton = 111;
                }
                if (pointerUpId == idSoundButton) {
                    idSoundButton = 112;
                }
                if (pointerUpId == idMelangeModeButton) {
                    idMelangeModeButton = 113;
                }
                if (pointerUpId == idIconButton) {
                    idIconButton = 114;
                }
                if (pointerUpId == idInfosButton) {
                    idInfosButton = 115;
                }

            }
            // Only the last finger lifting schedules a harmony change. If a drag played trail
            // notes, degreeChange runs now; otherwise draw runs it about a second later, provided
            // the press started a trail.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                onScreen = false;
                longTime = true;
                frameCounter = frameCount;
                if (move) {
                    degreeChange();
                    move = false;
                    longTime = false;
                }
            }
        }
        // Passes the event on, so Processing still updates its own mouse state.
        return super.surfaceTouchEvent(event);
    }

    /**
     * Fills the help strings that displayHelpText shows next to each button.
     */
    public void helpSetup() {
        helpButHelp = "Cliquez sur les différents boutons pour obtenir des informations les concernant. Recliquez sur ce bouton infos pour sortir du mode aide.";
        expertButHelp = "Cliquez sur ce bouton pour accéder aux différentes options. Lorsque les options ne sont pas affichées, les couleurs des étoiles et les accords musicaux changent automatiquement après chaque ligne tracée sur l’écran.";
        recButHelp = "Ce bouton permet d’enregistrer des éléments audiovisuels (lignes, points, etc.) en tant qu’unité, c’est-à-dire que chaque élément enregistré peut être rejoué indépendamment des autres. Tant que ce bouton est enclenché (il est blanc et tourne sur lui-même), on peut enregistrer de nouveaux éléments. Pour rejouer ces éléments, il faut désactiver ce bouton (il redevient rouge et immobile), et cliquer sur l’élément que l’on désire rejouer. Pour effacer un élément, il suffit de double-cliquer sur ce dernier. En changeant d’accord /mélange d’étoiles (voir les boutons chiffrés situés plus bas), les éléments audiovisuels rejoués sont redessinés en utilisant le mélange d’étoiles sélectionné et recomposé selon les notes correspondant à ce mélange. Si plusieurs éléments audiovisuels sont joués en même temps, ils s’harmonisent entre eux et prennent la même couleur. Pour rejouer l’élément audiovisuel comme il fut enregistré, sélectionner le bouton multifléché situé au centre des boutons chiffrés affichés plus bas.";
        recAllButHelp = "Ce bouton permet d’enregistrer une succession d’éléments (lignes, points, etc.) en tant que groupe. Utilisez ce bouton si vous désirez par exemple enregistrer un dessin composé de plusieurs parties, écrire un nom composé de plusieurs lettres, etc. Tant que ce bouton est enclenché (il est blanc et tourne sur lui-même), on peut rajouter de nouveaux éléments au dessin global. Pour rejouer l’élément dessiné, il faut désactiver ce bouton (il redevient fuchsia et immobile) et cliquer n’importe où sur le dessin enregistré. Si le bouton multifléché qui est situé au centre des boutons chiffrés affichés plus bas est enclenché, les différents éléments du dessin seront rejoués comme ils furent enregistrés (couleur et succession temporelle). Si un bouton accord/mélange d’étoiles (boutons chiffrés situés plus bas) est enclenché, les différents éléments de ce dessin seront rejoués selon les notes et les couleurs correspondant. Pour effacer le dessin, il suffit double-cliquer dessus.";
        recLoopButHelp = "Ce bouton permet d’enregistrer un empilement de boucles mélodico-rythmiques. Lorsque ce bouton est enclenché (il est blanc et tourne sur lui-même), on enregistre une 1ere boucle (succession de notes qui se répètent). Lorsque l’on désactive ce bouton, cette 1ere boucle est rejouées. Si l’on réactive ce bouton, on peut réenregistrer d’autres évènements audiovisuels par-dessus la 1ere boucle musicale enregistrée. En désactivant/réactivant ce bouton, on peut rajouter autant de couches de boucles musicales que l’on désire. Pour supprimer la dernière couche jouée, double-cliquer (cliquer deux fois rapidement) sur ce bouton. Pour supprimer toutes les boucles, triple-cliquer (cliquer trois fois très rapidement) sur ce bouton.";
        sendButHelp = "Ce bouton permet d’envoyer un dessin réalisé en mode enregistrement individuel (bouton rouge) ou enregistrement en groupe (bouton fuchsia) afin qu’il soit affiché sur l’écran de télévision de l’installation principale. Pour ce faire, il faut activer ce bouton (il devient blanc et tourne sur lui-même), puis cliquer sur l’élément audiovisuel que l’on désire envoyer. Le clavier apparait pour que l’enfant puisse écrire son nom s’il le désire (s’il ne veut pas signer, il peut directement appuyer sur le bouton entré du clavier). Une fois que l’enfant a écrit son nom, il appuie sur le bouton entré du clavier et son dessin est envoyé vers un dossier en ligne. Pour qu’il puisse être affiché sur l’écran de l’installation principale, les thérapeutes devront d’abord le confirmer à partir de leur application dédiée).";
        eraseButHelp = "Ce bouton permet d’effacer tous les dessins enregistrés affichés sur l’écran (plus rapide que de double-cliquer sur tous les éléments enregistrés affichés).";
        tonButHelp = "Ce bouton permet de changer de tonalité musicale : par exemple, en cliquant sur le bouton +, on passe de ré à ré#. De même, en appuyant sur le bouton -, on peut par exemple passer de fa à mi.";
        modeButHelp = "Ce bouton permet de passer du mode majeur (mode relativement joyeux) au mode mineur (mode un peu plus triste) et inversement. Si on change ce mode pendant qu’un élément audiovisuel enregistré est rejoué, il est joué selon le mode sélectionné.";
        instruButHelp = "Cliquez sur ce bouton pour changer de sonorité.";
        degButHelp = "Chacun de ces boutons numérotés correspond à un mélange d’étoiles (de couleurs différentes) et à un ensemble de notes différentes (notes faisant partie du 1er degré de la tonalité sélectionnée, du 2e, etc.). Si l’on clique sur le bouton fléché situé au milieu, on change de couleurs/ensemble de notes de manière aléatoire après chaque ligne tracée, et les éléments audiovisuels enregistrés seront rejoués avec leurs couleurs/notes d’origines. Lorsque l’on est en mode mélange (en activant le bouton vert situé juste en dessous), on peut modifier le mélange d’étoiles correspondant à chacun de ces boutons numérotés.";
        mixButHelp = "Ce bouton permet d’activer/désactiver le mode mélange. À chaque bouton numéroté situé plus haut correspond un assortiment d’étoiles. Lorsque l’on est en mode mélange, on peut modifier ce mélange. Pour ce faire, sélectionner le bouton numéroté dont on veut modifier le mélange d’étoiles. Les étoiles qui composent ce mélange sont encadrées de rouge dans le tableau de dessin d’étoiles situé au-dessus des boutons numérotés. En cliquant sur d’autres dessins d’étoiles, on ajoute ces derniers au mélange (elles deviennent encadrées de rouge). Pour enlever des étoiles du mélange, il suffit de recliquer dessus (elles redeviennent encadrées de blanc). On ne peut pas ajouter/supprimer des étoiles lorsque le bouton central fléché est sélectionné (car il ne s’agit pas à proprement parlé d’un bouton de mélange, mais du bouton qui permet de sélectionner de manière aléatoire les mélanges correspondant aux boutons numérotés qui l’entoure.";
        arrowButHelp = "Ce bouton permet de positionner les icônes des boutons d’option sur la gauche ou la droite de l'écran (il est plus pratique pour un enfant droitier de les avoir sur la gauche, et inversement).";
        iconButHelp = "En cliquant sur ces différents dessins d’étoiles, vous les ajoutez (l’étoile est alors encadrée de rouge) ou les enlevez (l’étoile est alors encadrée de blanc) du mélange d’étoiles correspondant au bouton chiffré sélectionné (boutons situés juste en dessus. On ne peut pas ajouter/supprimer des étoiles lorsque le bouton central fléché est sélectionné, car il ne s’agit pas à proprement parlé d’un bouton de mélange, mais du bouton qui permet de sélectionner de manière aléatoire les mélanges correspondant aux boutons numérotés qui l’entoure).";

    }

    /**
     * Shows the info-button text plus the first selected help text, in a box beside the matching
     * button. Left-side menus align text right of the buttons; right-side menus use right
     * alignment, with corners measured leftward from the button.
     */
    public void displayHelpText() {
        if (infosMode) {

            pushStyle();
            rectMode(CORNERS);
            if (toLeft) {
                textAlign(RIGHT);
                text(helpButHelp, infosButton.x - bd, infosButton.y, infosButton.x - bd - 500, height);
                textAlign(LEFT);

                if (helpBool[0] == true) {
                    text(expertButHelp, onOffButton.x + bd, onOffButton.y, width * 2 / 3, height);
                } else if (helpBool[1] == true) {
                    text(recButHelp, recLoopButton.x + bd, recButton.y, width * 2 / 3, height);
                } else if (helpBool[2] == true) {
                    text(recAllButHelp, recLoopButton.x + bd, recAllButton.y, width * 2 / 3, height);
                } else if (helpBool[3] == true) {
                    text(recLoopButHelp, recLoopButton.x + bd, recLoopButton.y, width * 2 / 3, height);
                } else if (helpBool[4] == true) {
                    text(sendButHelp, recLoopButton.x + bd, eraseButton.y, width * 2 / 3, height);
                } else if (helpBool[5] == true) {
                    text(eraseButHelp, recLoopButton.x + bd, eraseButton.y, width * 2 / 3, height);
                } else if (helpBool[6] == true) {
                    text(tonButHelp, recLoopButton.x + bd, tonUPButton.y, width * 2 / 3, height);
                } else if (helpBool[7] == true) {
                    text(modeButHelp, recLoopButton.x + bd, modeButton.y, width * 2 / 3, height);
                } else if (helpBool[8] == true) {
                    text(instruButHelp, soundButton.x + bd, soundButton.y, width * 2 / 3, height);
                } else if (helpBool[9] == true) {
                    text(degButHelp, degreeButtons[5].x + bd, degreeButtons[5].y, width * 2 / 3, height);
                } else if (helpBool[10] == true) {
                    text(mixButHelp, melangeModeButton.x + bd, melangeModeButton.y, width, height);
                } else if (helpBool[11] == true) {
                    text(arrowButHelp, leftRightButton.x + bd, leftRightButton.y, width, height);
                } else if (helpBool[12] == true) {
                    text(iconButHelp, recLoopButton.x + bd * 4, eraseButton.y, width * 2 / 3, height);
                }
            } else {
                textAlign(LEFT);
                text(helpButHelp, infosButton.x + bd, infosButton.y, 500, 500);
                textAlign(RIGHT);
                if (helpBool[0] == true) {
                    text(expertButHelp, onOffButton.x - bd, onOffButton.y, onOffButton.x - bd - width * 2 / 3, height);
                } else if (helpBool[1] == true) {
                    text(recButHelp, recLoopButton.x - bd, recButton.y, recLoopButton.x - bd - width * 2 / 3, height);
                } else if (helpBool[2] == true) {
                    text(recAllButHelp, recLoopButton.x - bd, recAllButton.y, recLoopButton.x - bd - width * 2 / 3,
                            height);
                } else if (helpBool[3] == true) {
                    text(recLoopButHelp, recLoopButton.x - bd, recLoopButton.y,
                            recLoopButton.x - bd - width * 2 / 3, height);
                } else if (helpBool[4] == true) {
                    text(sendButHelp, recLoopButton.x - bd, eraseButton.y, eraseButton.x - bd - width * 2 / 3, height);
                } else if (helpBool[5] == true) {
                    text(eraseButHelp, recLoopButton.x - bd, eraseButton.y, eraseButton.x - bd - width * 2 / 3, height);
                } else if (helpBool[6] == true) {
                    text(tonButHelp, modeButton.x - bd, tonUPButton.y, tonUPButton.x - bd - width * 2 / 3, height);
                } else if (helpBool[7] == true) {
                    text(modeButHelp, modeButton.x - bd, modeButton.y, modeButton.x - bd - width * 2 / 3, height);
                } else if (helpBool[8] == true) {
                    text(instruButHelp, soundButton.x - bd, soundButton.y, soundButton.x - bd - width * 2 / 3, height);
                } else if (helpBool[9] == true) {
                    text(degButHelp, degreeButtons[5].x - bd, degreeButtons[5].y,
                            degreeButtons[5].x - bd - width * 2 / 3, height);
                } else if (helpBool[10] == true) {
                    text(mixButHelp, melangeModeButton.x - bd, melangeModeButton.y,
                            melangeModeButton.x - bd - width, height);
                } else if (helpBool[11] == true) {
                    text(arrowButHelp, leftRightButton.x - bd, leftRightButton.y,
                            leftRightButton.x - bd - width, height);
                } else if (helpBool[12] == true) {
                    text(iconButHelp, recLoopButton.x - bd * 4, eraseButton.y,
                            recLoopButton.x - bd * 2 - width / 3, height);
                }

            }
            popStyle();
        }
    }

    public void infosDisplay() {

    }

    /**
     * Forces the soft keyboard open and sets the flag that routes key releases into the name.
     */
    public void showVirtualKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        keyBoardIsOn = true;

    }

    public void hideVirtualKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        keyBoardIsOn = false;
    }

    /**
     * True while a name is being typed. It gates keyReleased and the name display.
     */
    boolean keyBoardIsOn;

    /**
     * Draws the name being typed in large text at the screen centre.
     */
    public void showNameScreen() {
        if (keyBoardIsOn) {
            pushStyle();
            textSize(60);
            fill(255);

            text(childrenName, width / 2, height / 2);

            popStyle();
        }

    }

    /**
     * Delete removes the last character. Enter closes the keyboard and sends the chosen trail or
     * group under the name, or NO-NAME if empty. Other keys are appended, uppercased and stripped
     * of anything but ASCII letters, digits and whitespace, so accented letters are dropped.
     */
    @Override
    public void keyReleased() {

        if (keyBoardIsOn) {

            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (childrenName.length() > 0) {
                    childrenName = childrenName.substring(0, childrenName.length() - 1);
                }
            } else if (key == ENTER) {
                hideVirtualKeyboard();
                if (childrenName.length() == 0) {
                    childrenName = "NO-NAME";
                }
                if (recAll) {
                    sendRecAll();
                    sounds.play(notes[iconeId + 1], 1f, 1f, 1, 0, 1f);
                } else {
                    sendRec();
                    sounds.play(notes[iconeId + 1], 1f, 1f, 1, 0, 1f);
                }
            } else {

                childrenName += key;
                childrenName = childrenName.toUpperCase();
                childrenName = childrenName.replaceAll("[^A-Za-z0-9\\s]", "");
            }

        }

    }

    /**
     * Runs on its own thread from setup. Indices 0 to 59 load piano samples, then blocks of 60 for
     * the four other instruments, then the interface sounds from 300. Each step raises percent for
     * the loading bar.
     */
    public void loadData() {
        try {

            for (int i = 0; i < nbrSamples * nbrOfInstru + nbrSamplesIcone; i++) {
                AssetFileDescriptor afd;

                if (i < nbrSamples) {

                    afd = assetManager.openFd("piano-" + i + ".mp3");

                } else if (i < nbrSamples * 2) {

                    afd = assetManager.openFd("mb-" + (i - nbrSamples) + ".mp3");

                } else if (i < nbrSamples * 3) {

                    afd = assetManager.openFd("mbEffect-" + (i - nbrSamples * 2) + ".mp3");

                } else if (i < nbrSamples * 4) {
                    afd = assetManager.openFd("cgk-" + (i - nbrSamples * 3) + ".mp3");

                } else if (i < nbrSamples * 5) {

                    afd = assetManager.openFd("harp-" + (i - nbrSamples * 4) + ".mp3");

                } else {
                    afd = assetManager.openFd("inter-" + (i - nbrSamples * nbrOfInstru) + ".mp3");

                }
                // SoundPool keeps its own copy of the descriptor, so this one is closed at once
                notes[i] = sounds.load(afd, 0);
                afd.close();
                percent += 1;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        soundSel = 0;
        finished = true;
    }

    /**
     * After loading, each frame draws, in order: backgrounds, typed name, picker, menus, trails in
     * progress, finished trails with replay, send and removal, groups, loop layers, the delayed
     * harmony change and help text.
     */
    @Override
    public void draw() {
        background(0);
        infosDisplay();
        if (finished) {
            for (int i = 0; i < nebula.length; i++) {
                nebula[i].displayNebuleuse();
            }
            showNameScreen();

            // Lights each picker cell from the selected button's table before drawing. imageMode
            // CORNER matches the picker's corner hit test.
            if (melangeMode && expertMode) {

                noFill();
                imagesSelected.clear();
                for (int i = 0; i < totalOfImages; i++) {
                    if (degreeButtons[butSelected].butImgSelected[i] == 1) {
                        icons[i].onOff = true;
                        imagesSelected.append(i);

                    }
                }

                pushStyle();
                imageMode(CORNER);
                for (int i = 0; i < icons.length; i++) {
                    icons[i].run();
                }
                popStyle();
            }
            onOffButton.drawButton2();
            infosButton.drawButtonInfos();
            if (expertMode) {

                if (melangeMode == false) {
                    drawAllButton();
                    drawOtherBut();
                    pushStyle();
                    textAlign(LEFT);
                    textSize(30);
                    if (toLeft) {
                        text("Enregistrement", br2, bd * 2 + br2);
                        text("Gamme : " + tonActuel + " " + modeActuel, br2, bd * 6 - br2);
                    } else {
                        text("Enregistrement", recLoopButton.x - br, bd * 2 + br2);
                        text("Gamme : " + tonActuel + " " + modeActuel, modeButton.x - br, bd * 6 - br2);
                    }
                    popStyle();
                } else {
                    drawOtherBut();
                }

            }

            for (int i = 0; i < newSystems.length; i++) {

                newSystems[i].run();
            }

            // nbrOfEternal is rebuilt here each frame for the next touch. Finished trails are
            // removed only when no particles remain and send mode is off.
            nbrOfEternal = 0;
            for (int i = oldSystems.size() - 1; i >= 0; i--) {
                SystemObj tr = oldSystems.get(i);
                if (tr.eternal) {
                    nbrOfEternal += 1;
                }
                tr.run();
                tr.replay();

                if (tr.okSend == true) {

                    tr.sendSyst();

                }
                if (tr.dead()) {
                    if (sendButton.isOnIt == false) {
                        oldSystems.remove(i);

                    }
                }
            }

            // Groups are started, sent and then removed, so a group marked both to send and dead
            // still writes its file first.
            for (int i = sosList.size() - 1; i >= 0; i--) {
                SoS tr = sosList.get(i);
                if (tr.okPlay) {
                    tr.launchTrails();
                }

                if (tr.okSend == true) {
                    tr.sendSyst();
                }

                if (tr.dead) {
                    sosList.remove(i);
                }

            }

            for (int i = loopList.size() - 1; i >= 0; i--) {
                Loop l = loopList.get(i);
                // the first loop drives the timing of the others
                if (i == 0) {
                    if (l.okPlay) {

                        l.launchTrailsFirst();
                    }
                } else {

                    if (l.okPlay) {
                        l.launchTrailsOthers();
                    }
                }

                // Every layer's trails are drawn and fed their recorded notes and points each
                // frame, whether or not the layer is playing.
                for (int j = l.trailList.size() - 1; j >= 0; j--) {
                    SystemObj tr = l.trailList.get(j);
                    tr.run();
                    tr.replayLoop();

                }
            }

            // change the harmony about one second after the finger was lifted
            if (longTime) {
                if (createNote) {
                    if (frameCount > frameCounter + frameRate) {
                        degreeChange();

                        longTime = false;
                    }
                }
            }

            displayHelpText();
        } else {
            // Loading screen with a 400 px bar filled in proportion to samples loaded. At 151 of
            // 302 it is 200 px wide.
            image(titre, width / 2, height / 2, width, height);
            stroke(255);
            noFill();
            rect(width / 2 - 215, height - 100, 400, 20);
            fill(150);
            float loadPercent = map(percent, 0, loadFilesSize, 0, 400);
            rect(width / 2 - 215, height - 100, loadPercent, 20);
            fill(255);
            text("Chargement", width / 2 - 15, height - 130);
        }
    }

    /**
     * A lit numbered button fixes the degree. Otherwise a random degree from 1 to 6 is drawn until
     * it differs from the current one. A random arpeggio from 1 to 4 is picked either way, then
     * the star mix and both note pools are updated.
     */
    public void degreeChange() {
        blocked = false;
        int x = currentDegree;
        for (int i = 0; i < degreeButtons.length; i++) {
            if (degreeButtons[i].isOnIt == true) {
                if (i != 0) {
                    blocked = true;
                    currentDegree = i;
                }
            }
        }
        // no degree locked: pick a random different degree
        if (!blocked) {
            x = currentDegree;
            currentDegree = (int) (random(1, 7));
            while (currentDegree == x) {
                currentDegree = (int) (random(1, 7));
            }
        }

        etoilesSelected = degreeButtons[currentDegree].starsSelected.array();
        selectedArpeggio = (int) (random(1, 5));
        uniteNotesPoolSelection();
        trailNotesPoolSelection();

    }

    /**
     * Wraps at both ends, so 0 - 1 becomes 11 and 11 + 1 becomes 0. The pools are rebuilt, and the
     * label follows the semitone from do upward.
     */
    public void tonalityChange(int _add) {
        tonality += _add;

        if (tonality < 0) {
            tonality = 11;
        }
        if (tonality > 11) {
            tonality = 0;
        }
        uniteNotesPoolSelection();
        trailNotesPoolSelection();
        switch (tonality) {
        case 0:
            tonActuel = "do";
            break;
        case 1:
            tonActuel = "do dièse";
            break;
        case 2:
            tonActuel = "ré";
            break;
        case 3:
            tonActuel = "ré dièse";
            break;
        case 4:
            tonActuel = "mi";
            break;
        case 5:
            tonActuel = "fa";
            break;
        case 6:
            tonActuel = "fa dièse";
            break;
        case 7:
            tonActuel = "sol";
            break;
        case 8:
            tonActuel = "sol dièse";
            break;
        case 9:
            tonActuel = "la";
            break;
        case 10:
            tonActuel = "la dièse";
            break;
        case 11:
            tonActuel = "si";
            break;
        }

    }

    /**
     * Anything but 0 means major. It updates the button label and the scale name shown in the
     * menu, then rebuilds both pools.
     */
    public void modeChange(int _m) {
        if (_m == 0) {
            mode = 0;
            modeButton.name = "Mineur";
            modeActuel = "mineur";
        } else {
            mode = 1;
            modeButton.name = "Majeur";
            modeActuel = "majeur";

        }
        uniteNotesPoolSelection();
        trailNotesPoolSelection();

    }

    // ****Selection notes

    public void uniteNotesPoolSelection() {
        // Takes scale positions 0, 2 and 4 of the degree's row and repeats each every 12 semitones
        // above the tonality, keeping values under 60. Minor, degree 1, tonality 9 gives 9, 12,
        // 16, 21, 24, 28, 33, 36, 40, 45, 48, 52, 57 after sorting.
        uniteNotesPool.clear();

        int index = currentDegree;
        index -= 1;
        if (mode == 0) {

            for (int j = 0; j < 3; j++) {
                int i = arpeggio[0][j];
                for (int l = 0; l < nbrSamples; l += 12) {
                    int noteDgr = minor[index][i];

                    int noteToPlay = noteDgr + l + tonality;

                    if (noteToPlay < nbrSamples) {
                        uniteNotesPool.append(noteToPlay);
                    }
                }
            }
        } else {

            for (int j = 0; j < 3; j++) {
                int i = arpeggio[0][j];
                for (int l = 0; l < nbrSamples; l += 12) {
                    int noteDgr = major[index][i];

                    int noteToPlay = noteDgr + l + tonality;

                    if (noteToPlay < nbrSamples) {
                        uniteNotesPool.append(noteToPlay);
                    }
                }

            }
        }

        uniteNotesPool.sort();

    }

    public void trailNotesPoolSelection() {
        // Same construction with the positions of the selected arpeggio. Major, degree 1, arpeggio
        // 1 {0,2,3,4}, tonality 9: the semitones are 0, 4, 5 and 7, plus 9, giving 9, 13, 14, 16
        // and their octaves under 60, 18 notes in all.
        trailNotesPool.clear();

        int index = currentDegree;
        index -= 1;

        if (mode == 0) {

            for (int j = 0; j < arpeggio[selectedArpeggio].length; j++) {
                int i = arpeggio[selectedArpeggio][j];
                for (int l = 0; l < nbrSamples; l += 12) {
                    int noteDgr = minor[index][i];
                    int noteToPlay = noteDgr + l + tonality;

                    if (noteToPlay < nbrSamples) {
                        trailNotesPool.append(noteToPlay);
                    }
                }

            }
        } else {

            for (int j = 0; j < arpeggio[selectedArpeggio].length; j++) {
                int i = arpeggio[selectedArpeggio][j];
                for (int l = 0; l < nbrSamples; l += 12) {
                    int noteDgr = major[index][i];
                    int noteToPlay = noteDgr + l + tonality;

                    if (noteToPlay < nbrSamples) {
                        trailNotesPool.append(noteToPlay);
                    }
                }

            }
        }

        trailNotesPool.sort();

    }

    /**
     * Draws the 7 x 7 grid of cells that playOneNote maps touches onto.
     */
    public void drawRowsCols() {
        for (int i = 0; i < nbrRows; i++) {
            line(0, i * rowsSpace, width, i * rowsSpace);
        }
        for (int i = 0; i < nbrCols; i++) {
            line(i * colsSpace, 0, i * colsSpace, height);
        }
    }

    /**
     * The sketch fills the whole display.
     */
    @Override
    public int sketchWidth() {
        return displayWidth;
    }

    @Override
    public int sketchHeight() {
        return displayHeight;
    }

    /**
     * P2D is required for tint and rotated images to draw through the GPU renderer.
     */
    @Override
    public String sketchRenderer() {
        return P2D;
    }
}
