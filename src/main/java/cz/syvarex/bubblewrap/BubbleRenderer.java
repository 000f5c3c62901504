/*
 * Renders and steps a sprite game through OpenGL ES 2.0. The constructor fills direct buffers with
 * one quad and many texture-coordinate sets, and onSurfaceCreated loads textures and links the
 * shader program. onSurfaceChanged sets the viewport, the projection and the stored screen size,
 * and onDrawFrame runs once per frame. Each frame picks a branch from
 * StateMapper.stateIndex(gameState), draws that screen's sprite groups and calls an update method
 * that animates them and may change gameState, phase or stage. Builders such as initGroups,
 * buildBoard and startGame must create a screen's groups before its branch draws them, and scores
 * and times reach the screen as single digits written into bufferIndex fields.
 */
package cz.syvarex.bubblewrap;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView calls onSurfaceCreated, onSurfaceChanged and onDrawFrame on its own rendering
 * thread, so every GL call in this class runs there. The static fields are shared by every
 * instance. The sprite groups, counters and timing fields belong to one renderer and are read and
 * written by the per-frame update methods.
 */
public class BubbleRenderer implements GLSurfaceView.Renderer {
    /**
     * Location of a_Position in the program. onSurfaceCreated binds the three attribute names to
     * locations 0, 1 and 2 in array order before linking, so after a successful link this reads
     * back 0. Because it is static, it holds the value from the most recent onSurfaceCreated of
     * any instance.
     */
    static int positionHandle;
    /**
     * Size option from the stored preferences, which loadPreferences reads with a default of 2.
     * buildBoard lays out a different grid for each of 1, 2 and 3, and randomizeBubbles and
     * updateRisingBubbles take their start size and target scale from it. Any other value gives an
     * empty board, and updateRisingBubbles skips its bubbles.
     */
    public static int optionSize;
    /**
     * Chooses the board look in buildBoard. Values 1 to 5 select mainSprite's second constructor
     * argument 7 to 11 and the bubble textureIndex 30 to 34, and only mode 1 gives the bubbles
     * random rotations. Any other value leaves mainSprite null and textureIndex 0.
     */
    public static int gameMode;
    /**
     * Surface size in pixels. onSurfaceChanged writes it and screenToWorld reads it; both values
     * stay 0 until the first onSurfaceChanged.
     */
    private static float screenWidth;
    private static float screenHeight;
    /**
     * Six x, y, z vertices that form two triangles covering the square from -1 to 1. Every uv
     * buffer below supplies one (u, v) pair per vertex, in the same order.
     */
    final FloatBuffer quadVertices;
    private CompositeSprite backgroundGroup;
    CompositeSprite bubbleGroup;
    private CompositeSprite scoreGroup;
    CompositeSprite decorGroup;
    private CompositeSprite headerGroup;
    CompositeSprite flipperGroup;
    private CompositeSprite countdownGroup;
    private CompositeSprite levelGroup;
    private CompositeSprite timeGroup;
    private CompositeSprite timerGroup;
    private CompositeSprite hudGroup;
    CompositeSprite levelSelectGroup;
    private CompositeSprite bonusDigits;
    private int program;
    int mvpLocation;
    Context context;
    int texCoordHandle;
    int colorHandle;
    /**
     * Current stage number. startGame builds a different grid for each value from 1 to 6, and
     * updateBubbles moves it on by one when a stage ends. Stage 1 zeroes stageScore, stage 4 turns
     * on the colour cycle in updateStagePlay, and the level title shows the last two digits.
     */
    int stage = 0;
    /**
     * Set to 1 at the start of startGame and by updateBubbles. Every stage setup adds one after
     * marking bubbles, and startNextStage uses the value as the number of flags to clear.
     */
    int roundCount = 0;
    /**
     * score feeds the three digits written by updateGame and updateRisingBubbles. stageScore feeds
     * the nine digits of updateScoreDigits and grows while updateCountdown pays out
     * remainingScore. Only stage 1 in startGame sets stageScore back to 0, so later stages keep
     * adding to it.
     */
    int score = 0;
    int stageScore = 0;
    /**
     * viewMatrix is set once in onSurfaceCreated, and projectionMatrix is rebuilt on each
     * onSurfaceChanged. modelMatrix and mvpMatrix are not written by the methods of this class.
     * Each array is a 4x4 column-major matrix as used by android.opengl.Matrix.
     */
    float[] modelMatrix = new float[16];
    float[] viewMatrix = new float[16];
    float[] mvpMatrix = new float[16];
    float[] projectionMatrix = new float[16];
    TextureLoader textures;
    private Sprite mainSprite;
    private Sprite overlaySprite;
    public ScaledSprite cursorSprite;
    private Sprite leverSprite;
    private Sprite ringSprite;
    private Sprite upperSprite;
    private Sprite lowerSprite;
    private Sprite levelLabel;
    private Sprite levelTens;
    private Sprite levelUnits;
    public int totalScore = 0;
    int shotCount;
    /**
     * Stage time in milliseconds. startGame stores a positive allowance (5000 or 9000) and turns
     * it into stageDeadline. While timerRunning is set, updateStagePlay replaces it with now minus
     * the deadline and pins it to 0 once the deadline has passed. The digit updates and the bonus
     * formula read it in that negative form.
     */
    long remainingTime;
    /**
     * Time step passed to every update method. It is recomputed at the end of onDrawFrame, so each
     * frame animates with the step measured up to the previous frame. The start value of 16.5 is
     * used only until the first recomputation, and at a steady frame rate the value settles near
     * the frame time in seconds.
     */
    float deltaTime = 16.5f;
    /**
     * SystemClock.uptimeMillis of the last completed frame. A value of 0 makes the next frame use
     * deltaTime in place of a measured gap.
     */
    public long lastFrameTime;
    float frameDelta;
    private int remainingScore;
    /**
     * Running average of frame gaps in milliseconds, weighted 29 to 1 toward its previous value.
     */
    float smoothedFrameTime = 16.5f;
    /**
     * Screen and step selector. onDrawFrame switches on StateMapper.stateIndex(gameState), not on
     * this value directly. onSurfaceCreated sets it to 3 once the program is ready, and update
     * methods change it when a screen finishes: updateRisingBubbles sets 5, updateStageTransition
     * 12, updateCountdown 13, updateBubbles 9 and updateFlipper 15.
     */
    public int gameState = 1;
    /**
     * Score last written into the HUD digits. Starting at -1 makes the first comparison differ
     * from any score of 0 or more, so the digits are written on the first frame. updateGame and
     * updateRisingBubbles share the field, so a change is drawn by whichever of them runs first.
     */
    private int lastScoreShown = -1;
    /**
     * remainingTime as last written into the countdown digits. The -1 start forces the first
     * write, and after that the four digits are recomputed only when the value changes.
     */
    private long lastTimeShown = -1L;
    /**
     * Wall-clock time in milliseconds at which the stage clock reaches zero. The end of startGame
     * sets it to now plus remainingTime.
     */
    public long stageDeadline = 0L;
    /**
     * Multiplier for the time bonus, which is the remaining milliseconds times this value divided
     * by 1000. Every stage in startGame sets 1000, so each millisecond is worth one point, and
     * updateStageDigits shows the value as four digits.
     */
    int stageTimeLimit = 0;
    /**
     * Gates the stage clock in updateStagePlay and the stage 4 colour cycle. startGame sets it to
     * false and no method in this class sets it to true, so the clock keeps its starting value
     * until the field is set.
     */
    public boolean timerRunning = false;
    /**
     * Time of the last tally step in updateStageTransition. While the lever animates it is set to
     * now on every frame, which holds back the 400 ms timer. When the lever finishes it is set to
     * 0, which lets the next step fire at once.
     */
    long lastStepTime = 0L;
    int boundTextureId;
    /**
     * Sequence counter shared by updateStagePlay, which moves it from 0 to 4 for the level title,
     * and updateStageTransition, which moves it from 4 to 9 for the tally. onDrawFrame draws the
     * title only while it is below 4. startGame sets it back to 0.
     */
    private int phase = 0;

    /**
     * Texture-coordinate sets for the quad, 12 floats each: six (u, v) pairs matched to the six
     * quadVertices in order. The first pair goes to the (-1, 1) corner and the second to (-1, -1),
     * so v = 0 lies on the quad's top edge and larger v values lie toward its bottom.
     */
    public final FloatBuffer uvRegionD0;
    public final FloatBuffer uvRegionF0;
    public final FloatBuffer uvRegionG0;
    /**
     * Thirteen sets. Entries 0 to 10 are equal cells 0.0625 wide along the top 0.0625 of the
     * texture. Entries 11 and 12 are two more cells at v 0.125 to 0.1875.
     */
    public final FloatBuffer[] uvDigitStrips;
    /**
     * Eleven cells, each 0.0625 wide, in the band v 0.625 to 0.689. Entry k starts at u = k *
     * 0.0625.
     */
    public final FloatBuffer[] uvBarStrips;
    public final FloatBuffer uvRegionJ0;
    public final FloatBuffer uvRegionK0;
    public final FloatBuffer uvRegionL0;
    public final FloatBuffer uvRegionN0;
    public final FloatBuffer uvRegionM0;
    public final FloatBuffer uvRegionO0;
    public final FloatBuffer uvRegionP0;
    public final FloatBuffer uvRegionA0;
    public final FloatBuffer uvRegionB0;
    public final FloatBuffer uvRegionC0;
    public final FloatBuffer uvRegionD0Alt;
    public final FloatBuffer uvRegionE0;
    public final FloatBuffer uvRegionF0Alt;
    public final FloatBuffer uvRegionG0Alt;
    public final FloatBuffer uvRegionH0;
    public final FloatBuffer uvRegionE0Small;
    public final FloatBuffer uvRegionQ0;
    public final FloatBuffer uvRegionR0;
    public final FloatBuffer uvRegionS0;
    public final FloatBuffer uvRegionT0;
    public final FloatBuffer uvRegionU0;
    public final FloatBuffer uvRegionV0;
    public final FloatBuffer uvRegionW0;
    public final FloatBuffer uvRegionX0;
    public final FloatBuffer uvRegionY0;
    public final FloatBuffer uvRegionZ0;
    final FloatBuffer uvRegionH;
    final FloatBuffer uvRegionI;
    final FloatBuffer uvRegionJ;
    final FloatBuffer uvRegionK;
    final FloatBuffer uvRegionL;
    final FloatBuffer uvRegionM;
    final FloatBuffer uvRegionN;
    final FloatBuffer uvRegionO;
    final FloatBuffer uvRegionP;
    final FloatBuffer uvRegionQ;
    final FloatBuffer uvRegionR;
    final FloatBuffer uvRegionS;
    final FloatBuffer uvRegionT;
    public final FloatBuffer uvRegionU;
    public final FloatBuffer uvRegionV;
    public final FloatBuffer uvRegionW;
    public final FloatBuffer uvRegionX;
    public final FloatBuffer uvRegionY;
    public final FloatBuffer uvRegionZ;
    public final FloatBuffer uvRegionA0Alt;
    public final FloatBuffer uvRegionB0Alt;
    public final FloatBuffer uvRegionC0Alt;

    /**
     * Listener body for requestReviewFlow. On success it casts context to Activity and starts the
     * flow through the same ReviewManager, and it ignores the outcome. A failed Task, a context
     * that is not an Activity (a ClassCastException) or any other exception is caught and logged,
     * so nothing escapes into the Task listener. Task listeners added without an executor run on
     * the main thread, not on the GL thread.
     */
    public static void launchReviewFlow(BubbleRenderer renderer, ReviewManager manager, Task task) {
        try {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = (ReviewInfo) task.getResult();

                manager.launchReviewFlow((Activity) renderer.context, reviewInfo).addOnCompleteListener(flowTask -> {
                });
            } else {
                Log.d("", "");
            }
        } catch (Exception e) {
            Log.d("", "");
        }
    }

    /**
     * Rebuilds hudGroup from scratch on every call. It adds nine digit sprites in three groups of
     * three, 0.06 apart within a group and 0.08 between groups, then one wider sprite on the left.
     * updateScoreDigits, updateGame and updateRisingBubbles rewrite indices 0 to 8 by position, so
     * the order of the adds matters.
     */
    private void buildMenu(boolean slidingMenu) {
        hudGroup = new CompositeSprite();

        ScaledSprite digit1 = new ScaledSprite(this, 29, -0.030000001f, 1.3f, 0.125f, 0.125f);
        digit1.bufferIndex = 0;
        hudGroup.items.add(digit1);
        ScaledSprite digit2 = new ScaledSprite(this, 29, 0.030000001f, 1.3f, 0.125f, 0.125f);
        digit2.bufferIndex = 0;
        hudGroup.items.add(digit2);

        ScaledSprite digit3 = new ScaledSprite(this, 29, 0.09f, 1.3f, 0.125f, 0.125f);
        digit3.bufferIndex = 0;
        hudGroup.items.add(digit3);

        ScaledSprite digit4 = new ScaledSprite(this, 29, 0.17f, 1.3f, 0.125f, 0.125f);
        digit4.bufferIndex = 0;
        hudGroup.items.add(digit4);

        ScaledSprite digit5 = new ScaledSprite(this, 29, 0.23f, 1.3f, 0.125f, 0.125f);
        digit5.bufferIndex = 0;
        hudGroup.items.add(digit5);

        ScaledSprite digit6 = new ScaledSprite(this, 29, 0.29000002f, 1.3f, 0.125f, 0.125f);
        digit6.bufferIndex = 0;
        hudGroup.items.add(digit6);

        ScaledSprite digit7 = new ScaledSprite(this, 29, 0.37f, 1.3f, 0.125f, 0.125f);
        digit7.bufferIndex = 0;
        hudGroup.items.add(digit7);

        ScaledSprite digit8 = new ScaledSprite(this, 29, 0.43f, 1.3f, 0.125f, 0.125f);
        digit8.bufferIndex = 0;
        hudGroup.items.add(digit8);

        ScaledSprite digit9 = new ScaledSprite(this, 29, 0.49f, 1.3f, 0.125f, 0.125f);
        digit9.bufferIndex = 0;
        hudGroup.items.add(digit9);

        // startGame passes false and buildBoard passes true. Only the tenth item differs, so
        // hudGroup.get(9) is the one sprite whose constructor argument and x position follow the
        // flag.
        boolean isMenuExpanded = slidingMenu;
        ScaledSprite menuButtonSprite;

        if (!isMenuExpanded) {
            menuButtonSprite = new ScaledSprite(this, 36, -0.26999998f, 1.3f, 0.5f, 0.125f);
        } else {
            menuButtonSprite = new ScaledSprite(this, 35, -0.31f, 1.3f, 0.5f, 0.125f);
        }
        hudGroup.items.add(menuButtonSprite);

        // With gameState 4 only the first three digits stay active. These are the same six items
        // that updateGame hides whenever score changes.
        if (gameState == 4) {
            hudGroup.get(3).active = false;
            hudGroup.get(4).active = false;
            hudGroup.get(5).active = false;
            hudGroup.get(6).active = false;
            hudGroup.get(7).active = false;
            hudGroup.get(8).active = false;
        }
    }

    /**
     * Creates the title-screen groups. Each block runs only while its field is null, so repeated
     * calls keep the existing sprites and their animation angles. updateDecor and the title branch
     * of onDrawFrame need all four groups to exist.
     */
    private void initGroups() {
        if (backgroundGroup == null) {
            backgroundGroup = new CompositeSprite();
            // Ten rows (y from -2 to 2.5) by fourteen columns (x from -3 to 3.5) give 140 tiles on
            // a 0.5 pitch. Steps of 0.5 are exact in binary floating point, so the loop counts do
            // not drift. Each tile is 0.5009 wide, so neighbours overlap by 0.0009 and leave no
            // gap between them.
            for (float row = -2.0f; row < 3.0f; row += 0.5f) {
                for (float col = -3.0f; col < 4.0f; col += 0.5f) {
                    ScaledSprite tile = new ScaledSprite(this, 1, col, row, 0.5009f, 0.5009f);
                    backgroundGroup.items.add(tile);
                }
            }
        }
        // Five animated sprites. updateDecor reads them by index 0 to 4, so this order decides
        // which pulse rate and size range each one gets.
        if (decorGroup == null) {
            decorGroup = new CompositeSprite();
            ScaledSprite decor1 = new ScaledSprite(this, 42, 0.0f, -0.3f, 0.875f, 0.25f);
            decor1.bufferIndex = 0;
            decorGroup.items.add(decor1);
            ScaledSprite decor2 = new ScaledSprite(this, 43, 0.0f, -0.9f, 0.625f, 0.25f);
            decor2.bufferIndex = 9;
            decorGroup.items.add(decor2);
            ScaledSprite decor3 = new ScaledSprite(this, 46, 0.2f, 0.1f, 0.25f, 0.25f);
            decor3.bufferIndex = 10;
            decorGroup.items.add(decor3);
            ScaledSprite decor4 = new ScaledSprite(this, 47, 0.0f, -0.6f, 1.75f, 0.25f);
            decor4.bufferIndex = 11;
            decorGroup.items.add(decor4);
            ScaledSprite decor5 = new ScaledSprite(this, 48, -0.2f, 0.1f, 0.25f, 0.25f);
            decor5.bufferIndex = 12;
            // updateDecor uses angle as the pulse phase. Indices 2 and 4 advance by the same
            // fastStep, so starting this one at 45 keeps the two pulses about a quarter cycle
            // apart.
            decor5.angle = 45.0f;
            decorGroup.items.add(decor5);
        }
        if (headerGroup == null) {
            headerGroup = new CompositeSprite();
            ScaledSprite header1 = new ScaledSprite(this, 2, 0.0f, 1.1f, 1.5f, 0.3f);
            headerGroup.items.add(header1);
            ScaledSprite header2 = new ScaledSprite(this, 3, 0.0f, 0.75f, 1.5f, 0.3f);
            headerGroup.items.add(header2);
        }
        // Nine digits of totalScore at indices 0 to 8 for updateHighScoreDigits, in groups of
        // three spaced 0.05 within a group and 0.06 between groups. The label is at index 9.
        if (scoreGroup == null) {
            scoreGroup = new CompositeSprite();
            ScaledSprite digit1 = new ScaledSprite(this, 4, 0.05f, 0.5f, 0.09f, 0.07f);
            digit1.bufferIndex = 0;
            scoreGroup.items.add(digit1);
            ScaledSprite digit2 = new ScaledSprite(this, 4, 0.1f, 0.5f, 0.09f, 0.07f);
            digit2.bufferIndex = 0;
            scoreGroup.items.add(digit2);
            ScaledSprite digit3 = new ScaledSprite(this, 4, 0.15f, 0.5f, 0.09f, 0.07f);
            digit3.bufferIndex = 0;
            scoreGroup.items.add(digit3);
            ScaledSprite digit4 = new ScaledSprite(this, 4, 0.21f, 0.5f, 0.09f, 0.07f);
            digit4.bufferIndex = 0;
            scoreGroup.items.add(digit4);
            ScaledSprite digit5 = new ScaledSprite(this, 4, 0.26f, 0.5f, 0.09f, 0.07f);
            digit5.bufferIndex = 0;
            scoreGroup.items.add(digit5);
            ScaledSprite digit6 = new ScaledSprite(this, 4, 0.31f, 0.5f, 0.09f, 0.07f);
            digit6.bufferIndex = 0;
            scoreGroup.items.add(digit6);
            ScaledSprite digit7 = new ScaledSprite(this, 4, 0.37f, 0.5f, 0.09f, 0.07f);
            digit7.bufferIndex = 0;
            scoreGroup.items.add(digit7);
            ScaledSprite digit8 = new ScaledSprite(this, 4, 0.42f, 0.5f, 0.09f, 0.07f);
            digit8.bufferIndex = 0;
            scoreGroup.items.add(digit8);
            ScaledSprite digit9 = new ScaledSprite(this, 4, 0.47f, 0.5f, 0.09f, 0.07f);
            digit9.bufferIndex = 0;
            scoreGroup.items.add(digit9);
            ScaledSprite label = new ScaledSprite(this, 5, -0.26f, 0.5f, 0.72f, 0.07f);
            scoreGroup.items.add(label);
        }
    }

    /**
     * Per-frame update for the running stage, called by onDrawFrame after the frame is drawn. It
     * refreshes the nine stageScore digits and runs the stage clock against stageDeadline. It
     * rewrites the four countdown digits when the time has changed, turns mainSprite, plays the
     * level-title sequence while phase is below 4, and in stage 4 cycles each bubble's color[0].
     */
    private void updateStagePlay(float delta) {
        updateScoreDigits();
        if (timerRunning) {
            // While time is left, remainingTime holds now minus the deadline, a negative count of
            // milliseconds. Once the deadline passes it stays at 0, and color[0] of all six
            // countdown sprites drops by delta on every frame.
            if (System.currentTimeMillis() - stageDeadline < 0L) {
                remainingTime = System.currentTimeMillis() - stageDeadline;
            } else {
                remainingTime = 0L;
                for (int i = 0; i < 6; i++) {
                    countdownGroup.get(i).color[0] -= delta;
                }
            }
        }
        if (lastTimeShown != remainingTime) {
            lastTimeShown = remainingTime;
            // Each digit is the last decimal character of a truncated quotient. For a
            // remainingTime of -3800, the quotients -3, -38, -380 and -3800 give the digits 3, 8,
            // 0 and 0. Before the clock starts, the positive 5000 shows 5, 0, 0, 0.
            countdownGroup.get(0).bufferIndex = lastDigit(String.valueOf(remainingTime / 1000L));
            countdownGroup.get(1).bufferIndex = lastDigit(String.valueOf(remainingTime / 100L));
            countdownGroup.get(2).bufferIndex = lastDigit(String.valueOf(remainingTime / 10L));
            countdownGroup.get(3).bufferIndex = lastDigit(String.valueOf(remainingTime));
        }
        // The background turns by 20 degrees per unit of delta here and in the other stage
        // updates, which is one full turn every 18 units.
        mainSprite.rotation -= 20.0f * delta;

        // Level title: pop in the label and both digits, then slide them away
        if (phase < 4) {
            Sprite first = levelLabel;
            // Label pop: wave is sin(angle) / 8. As the angle climbs from 0 toward 150, the label
            // grows to at most 0.7 wide and 0.175 tall at 90 degrees and then shrinks a little. At
            // 170 degrees per unit the climb takes about 0.88 units, after which the angle is
            // pinned at 150 and phase becomes 1.
            if (first.animating) {
                float wave = (float) (Math.sin((float) Math.toRadians(first.angle)) / 8.0);
                first.scaleX = 4.0f * wave + 0.2f;
                first.scaleY = wave + 0.05f;
                first.angle = delta * 170.0f + first.angle;
                if (first.angle > 150.0f) {
                    first.animating = false;
                    first.angle = 150.0f;
                    phase++;
                }
            }
            // Tens digit: it runs once phase is past 0, while its angle is under 150 and
            // levelGroup.animating holds. Its scale is square, 0.05 plus the same wave, so at most
            // 0.175.
            if (phase > 0) {
                float angle = levelTens.angle;
                if (angle < 150.0f && levelGroup.animating) {
                    float wave = (float) (Math.sin((float) Math.toRadians(angle)) / 8.0);
                    Sprite second = levelTens;
                    second.scaleY = second.scaleX = wave + 0.05f;
                    float next = delta * 170.0f + second.angle;
                    second.angle = next;
                    // Once the tens digit passes 50 degrees, about 0.29 units after it starts,
                    // phase moves from 1 to 2 and the units digit begins. The two digits therefore
                    // overlap instead of popping one after the other. The check on current == 1
                    // stops later frames from moving phase any further.
                    if (next > 50.0f) {
                        int current = phase;
                        if (current == 1) {
                            phase = current + 1;
                        }
                    }
                    if (next > 150.0f) {
                        second.animating = false;
                        second.angle = 150.0f;
                    }
                }
            }
            // Units digit: the same square pop as the tens digit. When it finishes, phase becomes
            // 3 and levelLabel.angle is reused as the slide angle for the next block.
            if (phase == 2 && levelGroup.animating) {
                float wave = (float) (Math.sin((float) Math.toRadians(levelUnits.angle)) / 8.0);
                Sprite third = levelUnits;
                third.scaleY = third.scaleX = wave + 0.05f;
                third.angle = 170.0f * delta + third.angle;
                if (third.angle > 150.0f) {
                    third.animating = false;
                    third.angle = 150.0f;
                    phase++;
                    levelLabel.angle = 90.0f;
                }
            }
            // Phase 3: all three slide left by cos(angle) / 30 per frame. The label moves a third
            // as far and the tens digit half as far as the units digit, so they spread apart. At
            // 90 degrees cos is 0, so the slide starts from rest as the angle falls by 200 per
            // unit of delta. color[0] drops by 1.3 per unit, so from 1 it reaches 0 after
            // about 0.77 units. Phase 4 then ends the sequence.
            if (phase == 3) {
                float shift = (float) (Math.cos(Math.toRadians(levelLabel.angle)) / 30.0);
                levelLabel.posX -= shift / 3.0f;
                levelTens.posX -= shift / 2.0f;
                levelUnits.posX -= shift;
                levelLabel.angle -= 200.0f * delta;
                float[] colors = levelLabel.color;
                float fade = 1.3f * delta;
                colors[0] = colors[0] - fade;
                levelTens.color[0] -= fade;
                levelUnits.color[0] -= fade;
                if (colors[0] <= 0.0f) {
                    phase++;
                }
            }
        }
        // In stage 4, while the timer runs, each bubble's color[0] cycles. It rises by 3 per
        // unit of delta until it reaches 1, then falls by 1 per unit until it reaches -2. One
        // cycle lasts 4 units: 3 units going down and 1 unit coming back up. The value is above 0
        // for only about 1.33 of those units.
        if (stage == 4 && timerRunning) {
            int size = bubbleGroup.items.size();
            for (int i = 0; i < size; i++) {
                Sprite bubble = bubbleGroup.get(i);
                if (bubble.fadingIn) {
                    float[] colors = bubble.color;
                    if (colors[0] < 1.0f) {
                        colors[0] = delta * 3.0f + colors[0];
                    } else {
                        bubble.fadingIn = false;
                    }
                } else {
                    float[] colors = bubble.color;
                    if (colors[0] > -2.0f) {
                        colors[0] -= delta;
                    } else {
                        bubble.fadingIn = true;
                    }
                }
            }
        }
    }

    /**
     * Per-frame update for the flipper screen. Item 0 bounces above y = 0.15 and item 1 below y =
     * -0.15, each along a half-sine whose amplitude drops by 0.25 after every 180-degree
     * half-swing. The angle step is 300 / amplitude per unit of delta, so a half-swing lasts
     * amplitude * 0.6 units. Starting at an amplitude of 1, the swings take 0.6, 0.45, 0.3 and
     * 0.15 units before it reaches 0.
     */
    private void updateFlipper(float delta) {
        mainSprite.rotation -= deltaTime * 20.0f;
        Sprite upper = flipperGroup.get(0);
        Sprite lower = flipperGroup.get(1);
        float drift = delta * 0.0f;
        upper.rotation = upper.rotation + drift;
        // sin is positive from 0 to 180 degrees, so on each half-swing the upper sprite rises from
        // 0.15 and comes back. Once the amplitude is 0 or less, the else branch parks it at 0.15.
        if (upper.amplitude > 0.0f) {
            double sin = Math.sin((float) Math.toRadians(upper.angle));
            float amplitude = upper.amplitude;
            upper.posY = (float) (sin * amplitude) + 0.15f;
            float angle = 1.0f / amplitude * 300.0f * delta + upper.angle;
            upper.angle = angle;
            // Each completed upper half-swing sets mainSprite's color[1..3] to 2 and
            // notifies the activity. The block at the end of this method brings the values back
            // down.
            if (angle > 180.0f) {
                // Subtracting 180 keeps any overshoot past 180 degrees, so the next half-swing
                // starts slightly in rather than from exactly 0.
                upper.angle = angle - 180.0f;
                upper.amplitude = amplitude - 0.25f;
                float[] colors = mainSprite.color;
                colors[1] = 2.0f;
                colors[2] = 2.0f;
                colors[3] = 2.0f;
                ((BWActivity) context).onFlipperSwing();
            }
        } else {
            upper.posY = 0.15f;
        }
        lower.rotation += drift;
        // The lower sprite mirrors the upper one. Its angle decreases and sin of a negative angle
        // is negative, so it dips below -0.15 and comes back.
        if (lower.amplitude > 0.0f) {
            double sin = Math.sin((float) Math.toRadians(lower.angle));
            float amplitude = lower.amplitude;
            lower.posY = (float) (sin * amplitude) + -0.15f;
            float angle = lower.angle - 1.0f / amplitude * 300.0f * delta;
            lower.angle = angle;
            if (angle < -180.0f) {
                lower.angle = angle + 180.0f;
                lower.amplitude = amplitude - 0.25f;
            }
        } else {
            // When the lower amplitude is spent, the flipper screen ends: gameState becomes 15 and
            // the activity is told. The upper sprite has its own amplitude, so at this point it
            // may still be swinging or may already be parked.
            lower.posY = -0.15f;
            gameState = 15;
            ((BWActivity) context).onFlipperStopped();
        }
        // color[1..3] values above 1 fall by 5 per unit of delta. Once they are at or below
        // 1 they are set back to exactly 1, so a flash starting at 2 lasts 0.2 units.
        float[] colors = mainSprite.color;
        if (colors[1] > 1.0f) {
            float fade = 5.0f * delta;
            colors[1] = colors[1] - fade;
            colors[2] -= fade;
            colors[3] -= fade;
        } else {
            resetFlash();
        }
    }

    /**
     * Per-frame update for the end-of-stage tally. First the lever pops, up to 0.875 wide because
     * of the 5 * wave term. Then a 400 ms timer advances phase to 9, flashing mainSprite on some
     * steps. Every frame rewrites the time, limit, bonus and score digits and shrinks the bubbles
     * through updateBubbles.
     */
    private void updateStageTransition(float delta) {
        mainSprite.rotation -= 20.0f * delta;
        Sprite lever = leverSprite;
        if (lever.animating) {
            float wave = (float) (Math.sin((float) Math.toRadians(lever.angle)) / 8.0);
            lever.scaleX = wave * 5.0f + 0.25f;
            lever.scaleY = wave + 0.05f;
            long stepTime;
            lever.angle = 170.0f * delta + lever.angle;
            if (lever.angle > 150.0f) {
                lever.animating = false;
                lever.angle = 150.0f;
                phase++;
                ((BWActivity) context).onTallyStep();
                // A step time of 0 makes currentTimeMillis() - lastStepTime far above 400 in this
                // same call, so the first timed step follows the lever at once. phase goes from 4
                // to 5 and then to 6 within one frame, and onTallyStep is called twice.
                stepTime = 0L;
            } else {
                stepTime = System.currentTimeMillis();
            }
            lastStepTime = stepTime;
        }
        // One tally step every 400 ms, up to phase 9. Counting from phase 4, where the level-title
        // sequence stops, the lever adds one step, and the timer then walks 5 to 6 to 7 to 8 to 9.
        // The steps leaving 5, 6 and 7 flash mainSprite. onDrawFrame shows the time and stage rows
        // from phase 6, lowerSprite from 7 and the bonus digits from 8.
        if (phase < 9 && System.currentTimeMillis() - lastStepTime > 400L) {
            int current = phase;
            if (current > 4 && current < 8) {
                float[] colors = mainSprite.color;
                colors[1] = 2.0f;
                colors[2] = 2.0f;
                colors[3] = 2.0f;
            }
            phase = current + 1;
            lastStepTime = System.currentTimeMillis();
            if (phase == 9) {
                // Reaching phase 9 turns the time into points with -remainingTime * stageTimeLimit
                // / 1000. For example, -4321 ms with the limit of 1000 gives 4321, which
                // updateCountdown then pays into stageScore.
                remainingScore = (int) (-remainingTime * stageTimeLimit / 1000L);
                gameState = 12;
            } else {
                ((BWActivity) context).onTallyStep();
            }
        }
        float[] colors = mainSprite.color;
        if (colors[1] > 1.0f) {
            float fade = 5.0f * delta;
            colors[1] = colors[1] - fade;
            colors[2] -= fade;
            colors[3] -= fade;
        } else {
            resetFlash();
        }
        // These run on every frame rather than only on a change, so the tally rows already hold
        // current digits when onDrawFrame first draws them.
        updateTimeDigits();
        updateStageDigits();
        // Uses the same formula as at phase 9, so the bonus digits show the points before they
        // are paid out.
        updateBonusDigits((int) (-remainingTime * stageTimeLimit / 1000L));
        updateScoreDigits();
        updateBubbles(delta);
    }

    /**
     * Per-frame update for the free board. When score changes, it writes the last three digits of
     * score into hudGroup 0 to 2 and hides 3 to 8; it then animates the cursor and turns
     * mainSprite. Hiding happens only on a change, so while score equals lastScoreShown the
     * visibility stays as buildMenu or updateRisingBubbles left it.
     */
    private void updateGame(float delta) {
        if (lastScoreShown != score) {
            lastScoreShown = score;
            hudGroup.get(0).bufferIndex = lastDigit(String.valueOf(score / 100));
            hudGroup.get(1).bufferIndex = lastDigit(String.valueOf(score / 10));
            hudGroup.get(2).bufferIndex = lastDigit(String.valueOf(score));
            hudGroup.get(3).active = false;
            hudGroup.get(4).active = false;
            hudGroup.get(5).active = false;
            hudGroup.get(6).active = false;
            hudGroup.get(7).active = false;
            hudGroup.get(8).active = false;
        }
        updateIndicator(delta);
        mainSprite.rotation -= delta * 20.0f;
    }

    /**
     * Empties the bubble, background, header, decor, HUD and countdown lists and removes the
     * textures registered as game and title. The group objects stay non-null, so the null checks
     * in initGroups and startGame do not rebuild them. scoreGroup, levelSelectGroup, flipperGroup,
     * levelGroup and the tally groups are left as they are.
     */
    void clearGroups() {
        if (bubbleGroup != null) {
            bubbleGroup.items.clear();
        }
        if (backgroundGroup != null) {
            backgroundGroup.items.clear();
        }
        if (headerGroup != null) {
            headerGroup.items.clear();
        }
        if (decorGroup != null) {
            decorGroup.items.clear();
        }
        if (hudGroup != null) {
            hudGroup.items.clear();
        }
        if (countdownGroup != null) {
            countdownGroup.items.clear();
        }

        textures.removeTexture("game");
        textures.removeTexture("title");
    }

    /**
     * Prepares the level-select screen. Each call creates a new full-size overlay sprite and new
     * random swing phases, while the fifteen level sprites are created only once. The sprites sit
     * in five rows of three at x -0.562, 0 and 0.562, each row stepping down about 0.08 per
     * column, and carry bufferIndex 1 to 15 in the order they are added.
     */
    void buildLevelSelect() {
        overlaySprite = new ScaledSprite(this, 12, 0.0f, 0.0f, 3.75f, 3.75f);
        if (levelSelectGroup == null) {
            levelSelectGroup = new CompositeSprite();
            ScaledSprite level1 = new ScaledSprite(this, 14, -0.562f, 1.08f, 0.45f, 0.45f);
            level1.bufferIndex = 1;
            levelSelectGroup.items.add(level1);
            ScaledSprite level2 = new ScaledSprite(this, 15, 0.0f, 0.99f, 0.45f, 0.45f);
            level2.bufferIndex = 2;
            levelSelectGroup.items.add(level2);
            ScaledSprite level3 = new ScaledSprite(this, 16, 0.562f, 0.90999997f, 0.45f, 0.45f);
            level3.bufferIndex = 3;
            levelSelectGroup.items.add(level3);
            ScaledSprite level4 = new ScaledSprite(this, 17, -0.562f, 0.608f, 0.45f, 0.45f);
            level4.bufferIndex = 4;
            levelSelectGroup.items.add(level4);
            ScaledSprite level5 = new ScaledSprite(this, 18, 0.0f, 0.528f, 0.45f, 0.45f);
            level5.bufferIndex = 5;
            levelSelectGroup.items.add(level5);
            ScaledSprite level6 = new ScaledSprite(this, 19, 0.562f, 0.44799998f, 0.45f, 0.45f);
            level6.bufferIndex = 6;
            levelSelectGroup.items.add(level6);
            ScaledSprite level7 = new ScaledSprite(this, 20, -0.562f, 0.146f, 0.45f, 0.45f);
            level7.bufferIndex = 7;
            levelSelectGroup.items.add(level7);
            ScaledSprite level8 = new ScaledSprite(this, 21, 0.0f, 0.066f, 0.45f, 0.45f);
            level8.bufferIndex = 8;
            levelSelectGroup.items.add(level8);
            ScaledSprite level9 = new ScaledSprite(this, 22, 0.562f, -0.013999999f, 0.45f, 0.45f);
            level9.bufferIndex = 9;
            levelSelectGroup.items.add(level9);
            ScaledSprite level10 = new ScaledSprite(this, 23, -0.562f, -0.316f, 0.45f, 0.45f);
            level10.bufferIndex = 10;
            levelSelectGroup.items.add(level10);
            ScaledSprite level11 = new ScaledSprite(this, 24, 0.0f, -0.396f, 0.45f, 0.45f);
            level11.bufferIndex = 11;
            levelSelectGroup.items.add(level11);
            ScaledSprite level12 = new ScaledSprite(this, 25, 0.562f, -0.476f, 0.45f, 0.45f);
            level12.bufferIndex = 12;
            levelSelectGroup.items.add(level12);
            ScaledSprite level13 = new ScaledSprite(this, 26, -0.562f, -0.778f, 0.45f, 0.45f);
            level13.bufferIndex = 13;
            levelSelectGroup.items.add(level13);
            ScaledSprite level14 = new ScaledSprite(this, 27, 0.0f, -0.858f, 0.45f, 0.45f);
            level14.bufferIndex = 14;
            levelSelectGroup.items.add(level14);
            ScaledSprite level15 = new ScaledSprite(this, 28, 0.562f, -0.938f, 0.45f, 0.45f);
            level15.bufferIndex = 15;
            levelSelectGroup.items.add(level15);
        }
        int size = levelSelectGroup.items.size();
        // Stepping by three and reading i + 1 and i + 2 needs an item count that is a multiple of
        // three, as the fifteen here are. Each row of three gets one random base angle plus 0, 1
        // and 2 degrees. Its sprites therefore swing almost in step in updateLevelSelect, while
        // different rows swing independently.
        for (int i = 0; i < size; i += 3) {
            float angle = GameUtils.randomRange(0.0f, 360.0f);
            levelSelectGroup.get(i).angle = angle;
            levelSelectGroup.get(i + 1).angle = 1.0f + angle;
            levelSelectGroup.get(i + 2).angle = angle + 2.0f;
        }
    }

    /**
     * Resets the countdown fade, rebuilds the level title, lever, tally sprites and flippers,
     * builds the bubble grid for the current stage and sets stageDeadline. countdownGroup,
     * timeGroup, timerGroup and bonusDigits are built only once and then reused.
     */
    void startGame() {
        Sprite item1;

        // The countdown sprites fade out when a stage's time runs out. Setting
        // color[0] back to 1 shows them again, which needs the six items built on an earlier
        // call.
        if (countdownGroup != null) {
            for (int i = 0; i < 6; i = i + 1) {
                countdownGroup.get(i).color[0] = 1f;
            }
        }

        // roundCount starts at 1 here, and each stage case below adds one after marking, so the
        // startNextStage call in stage 2 clears exactly one flag. Setting timerRunning to false
        // stops the clock and the stage 4 colour cycle until it is set again.
        roundCount = 1;
        timerRunning = false;

        Sprite sprite2;
        float oY, oX;

        // levelGroup is rebuilt on every call, which also restarts each title sprite's angle.
        // Index 0 is the label, 1 the tens digit and 2 the units digit, matching the fields
        // assigned below.
        levelGroup = new CompositeSprite();
        ScaledSprite sprite = new ScaledSprite(BubbleRenderer.this, 40, -0.09f, 0f, 1.2f, 0);
        sprite.angle = 0.0f;
        levelGroup.items.add(sprite);
        sprite2 = new ScaledSprite(BubbleRenderer.this, 29, 0.35f, 0f, 0.3f, 0);
        // For stage 6, stage / 10 is 0 and stage is 6, so the title shows 0 and 6.
        sprite2.bufferIndex = lastDigit(String.valueOf(stage / 10));
        levelGroup.items.add(sprite2);
        item1 = new ScaledSprite(BubbleRenderer.this, 29, 0.5f, 0f, 0.3f, 0);
        item1.bufferIndex = lastDigit(String.valueOf(stage));
        levelGroup.items.add(item1);

        // updateStagePlay animates these three. The label's angle starts at 0, so its pop
        // begins from nothing.
        levelLabel = levelGroup.get(0);
        levelTens = levelGroup.get(1);
        levelUnits = levelGroup.get(2);

        // The lever and the two tally sprites are rebuilt with fresh animation state, and phase
        // returns to 0, so updateStagePlay starts the title from the beginning.
        leverSprite = new ScaledSprite(this, 41, 0.0f, 0.5f, 1.5f, 0);
        upperSprite = new ScaledSprite(this, 29, -0.0f, 0.1f, 0.25f, 0.25f);
        upperSprite.bufferIndex = 11;
        lowerSprite = new ScaledSprite(this, 29, 0.0f, -0.2f, 0.25f, 0.25f);
        lowerSprite.bufferIndex = 12;
        phase = 0;

        // Two flipper sprites start at y 2 and -2, outside the visible range of -1.5 to 1.5 on the
        // z = 0 plane. updateFlipper and the flipper rest branch in onDrawFrame overwrite posY.
        // Index 0 must stay the upper sprite, because updateFlipper reads them by index.
        flipperGroup = new CompositeSprite();

        sprite2 = new ScaledSprite(BubbleRenderer.this, 38, 0.0f, 2f, 0.8f, 0.4f);
        flipperGroup.items.add(sprite2);
        item1 = new ScaledSprite(BubbleRenderer.this, 39, 0.0f, -2f, 0.8f, 0.4f);
        flipperGroup.items.add(item1);

        // Rebuilds hudGroup in its false variant, which discards any digits and visibility changes
        // left from the previous screen.
        buildMenu(false);

        // updateStagePlay writes the four countdown digits at indices 0 to 3. Index 4 is a wider
        // sprite, and index 5 carries bufferIndex 10 at x 0.49, between the first and second
        // digits. The reset loop at the top of this method and the fade in updateStagePlay both
        // touch six items, so the group needs all six.
        if (countdownGroup == null) {
            countdownGroup = new CompositeSprite();
            item1 = new ScaledSprite(this, 29, 0.46000004f, 1.2f, 0.075f, 0.075f);
            item1.bufferIndex = 0;
            countdownGroup.items.add(item1);
            item1 = new ScaledSprite(this, 29, 0.52000004f, 1.2f, 0.075f, 0.075f);
            item1.bufferIndex = 0;
            countdownGroup.items.add(item1);
            item1 = new ScaledSprite(this, 29, 0.56f, 1.2f, 0.075f, 0.075f);
            item1.bufferIndex = 0;
            countdownGroup.items.add(item1);
            item1 = new ScaledSprite(this, 29, 0.6f, 1.2f, 0.075f, 0.075f);
            item1.bufferIndex = 0;
            countdownGroup.items.add(item1);
            ScaledSprite sprite15 = new ScaledSprite(BubbleRenderer.this, 37, 0.34000003f, 1.2f, 0.3f, 0.075f);
            countdownGroup.items.add(sprite15);
            item1 = new ScaledSprite(this, 29, 0.49f, 1.2f, 0.075f, 0.075f);
            item1.bufferIndex = 10;
            countdownGroup.items.add(item1);
        }

        // Time row of the tally. updateTimeDigits writes indices 0 to 3, and index 4, with
        // bufferIndex 10, sits at x -0.585 in the wider 0.21 gap between the first and second
        // digits.
        if (timeGroup == null) {
            timeGroup = new CompositeSprite();
            item1 = new ScaledSprite(this, 29, -0.69f, 0.1f, 0.25f, 0.25f);
            item1.bufferIndex = 0;
            timeGroup.items.add(item1);
            item1 = new ScaledSprite(this, 29, -0.48000002f, 0.1f, 0.25f, 0.25f);
            item1.bufferIndex = 0;
            timeGroup.items.add(item1);
            item1 = new ScaledSprite(this, 29, -0.34f, 0.1f, 0.25f, 0.25f);
            item1.bufferIndex = 0;
            timeGroup.items.add(item1);
            item1 = new ScaledSprite(this, 29, -0.2f, 0.1f, 0.25f, 0.25f);
            item1.bufferIndex = 0;
            timeGroup.items.add(item1);
            item1 = new ScaledSprite(this, 29, -0.585f, 0.1f, 0.25f, 0.25f);
            item1.bufferIndex = 10;
            timeGroup.items.add(item1);
        }

        // Limit row for updateStageDigits, laid out like the time row: a 0.21 gap after the first
        // digit and 0.14 between the others.
        if (timerGroup == null) {
            timerGroup = new CompositeSprite();
            item1 = new ScaledSprite(this, 29, 0.20999998f, 0.1f, 0.25f, 0.25f);
            item1.bufferIndex = 0;
            timerGroup.items.add(item1);
            item1 = new ScaledSprite(this, 29, 0.42f, 0.1f, 0.25f, 0.25f);
            item1.bufferIndex = 0;
            timerGroup.items.add(item1);
            item1 = new ScaledSprite(this, 29, 0.56f, 0.1f, 0.25f, 0.25f);
            item1.bufferIndex = 0;
            timerGroup.items.add(item1);
            item1 = new ScaledSprite(this, 29, 0.7f, 0.1f, 0.25f, 0.25f);
            item1.bufferIndex = 0;
            timerGroup.items.add(item1);
        }

        // Six bonus digits placed symmetrically about x = 0 in two groups of three, 0.14 apart
        // within a group and 0.21 across the middle.
        if (bonusDigits == null) {
            bonusDigits = new CompositeSprite();
            oY = -0.5f;
            item1 = new ScaledSprite(this, 29, -0.385f, oY, 0.25f, 0.25f);
            item1.bufferIndex = 0;
            bonusDigits.items.add(item1);
            item1 = new ScaledSprite(this, 29, -0.24499999f, oY, 0.25f, 0.25f);
            item1.bufferIndex = 0;
            bonusDigits.items.add(item1);
            item1 = new ScaledSprite(this, 29, -0.10499999f, oY, 0.25f, 0.25f);
            item1.bufferIndex = 0;
            bonusDigits.items.add(item1);
            item1 = new ScaledSprite(this, 29, 0.10500002f, oY, 0.25f, 0.25f);
            item1.bufferIndex = 0;
            bonusDigits.items.add(item1);
            item1 = new ScaledSprite(this, 29, 0.245f, oY, 0.25f, 0.25f);
            item1.bufferIndex = 0;
            bonusDigits.items.add(item1);
            item1 = new ScaledSprite(this, 29, 0.385f, oY, 0.25f, 0.25f);
            item1.bufferIndex = 0;
            bonusDigits.items.add(item1);
        }

        phase = 0;

        // Each case builds a new bubbleGroup, sets the clock allowance and replaces mainSprite. A
        // stage not listed keeps the previous bubbleGroup, mainSprite and remainingTime, and
        // stageDeadline is still computed from that remainingTime.
        switch (stage) {
            case 1:
                // Only stage 1 clears stageScore, so later stages add to the points already won.
                stageScore = 0;
                bubbleGroup = new CompositeSprite();

                // Rows i = 0, 2, 4, 6, 8 hold 5 bubbles each, and the 4 offset rows between them
                // hold another 5 each, 45 in all. Every bubble starts flagged, with a random
                // shrinkRate of 5 to 10 for updateBubbles.
                for (int i = 0; i < 10; i = i + 2) {
                    for (int j = 0; j < 5; j++) {
                        oX = j * 0.28f;
                        oY = i * 0.25f;
                        item1 = new ScaledSprite(this, 32, oX + -0.625f, oY + -1.08f, 0.25f, 0.25f);
                        item1.rotation = GameUtils.randomRange(0f, 360f);
                        item1.alternateFrame = true;
                        item1.shrinkRate = GameUtils.randomRange(5f, 10f);
                        bubbleGroup.items.add(item1);

                        if (i < 8) {
                            item1 = new ScaledSprite(this, 32, oX + -0.5f, oY + -0.83f, 0.25f, 0.25f);
                            item1.rotation = GameUtils.randomRange(0f, 360f);
                            item1.alternateFrame = true;
                            item1.shrinkRate = GameUtils.randomRange(5f, 10f);
                            bubbleGroup.items.add(item1);
                        }
                    }
                }

                // With a limit of 1000 the bonus is one point per remaining millisecond. Stage 1
                // allows 5000 ms and the later stages allow 9000 ms.
                stageTimeLimit = 1000;
                shotCount = 0;
                remainingTime = 5000L;
                // Of the 45 flagged bubbles, 25 lose the flag, leaving 20 with alternateFrame set.
                markRandomBubbles(25);
                roundCount++;

                mainSprite = new ScaledSprite(this, 8, 0.0f, 0.0f, 3.75f, 3.75f);
                break;

            case 2:
                bubbleGroup = new CompositeSprite();
                float bgY = -0.88f;

                // Stage 2 uses larger bubbles: three main rows of three (columns j = 2 to 4) and
                // two offset rows of three, 15 in all. Offset rows sit half the 0.5 column pitch
                // (0.25) across and half the 0.88 row pitch (0.44) up, so the rows interlock.
                for (int i = 0; i < 6; i = i + 2) {
                    for (int j = 2; j < 5; j++) {
                        oX = j * 0.5f;
                        item1 = new ScaledSprite(this, 30, oX + -1.607f, bgY, 0.45f, 0.45f);
                        item1.rotation = GameUtils.randomRange(0f, 360f);
                        item1.alternateFrame = true;
                        item1.shrinkRate = GameUtils.randomRange(5f, 10f);
                        bubbleGroup.items.add(item1);

                        if (i < 4) {
                            item1 = new ScaledSprite(this, 30, oX + -1.357f, bgY + 0.44f, 0.45f, 0.45f);
                            item1.rotation = GameUtils.randomRange(0f, 360f);
                            item1.alternateFrame = true;
                            item1.shrinkRate = GameUtils.randomRange(5f, 10f);
                            bubbleGroup.items.add(item1);
                        }
                    }

                    bgY = bgY + 0.88f;
                }

                // startNextStage marks roundCount bubbles. roundCount is 1 at this point, so one
                // flag is cleared and 14 remain, and the 9000 ms allowance is set.
                startNextStage();
                mainSprite = new ScaledSprite(this, 7, 0.0f, 0.0f, 3.75f, 3.75f);
                break;

            case 3:
                bubbleGroup = new CompositeSprite();

                for (int i = 0; i < 10; i = i + 2) {
                    for (int j = 0; j < 5; j++) {
                        oX = j * 0.28f;
                        oY = i * 0.25f;
                        item1 = new ScaledSprite(this, 31, oX + -0.625f, oY + -1.08f, 0.25f, 0.25f);
                        item1.rotation = GameUtils.randomRange(0f, 360f);
                        item1.alternateFrame = true;
                        item1.shrinkRate = GameUtils.randomRange(5f, 10f);
                        bubbleGroup.items.add(item1);

                        if (i < 8) {
                            item1 = new ScaledSprite(this, 31, oX + -0.5f, oY + -0.83f, 0.25f, 0.25f);
                            item1.rotation = GameUtils.randomRange(0f, 360f);
                            item1.alternateFrame = true;
                            item1.shrinkRate = GameUtils.randomRange(5f, 10f);
                            bubbleGroup.items.add(item1);
                        }
                    }
                }

                // startBonusStage clears one of the 45 flags and sets the same 9000 ms allowance.
                startBonusStage();
                mainSprite = new ScaledSprite(this, 9, 0.0f, 0.0f, 3.75f, 3.75f);
                break;

            case 4:
                bubbleGroup = new CompositeSprite();

                for (int i = 0; i < 10; i = i + 2) {
                    for (int j = 0; j < 5; j++) {
                        oX = j * 0.28f;
                        oY = i * 0.25f;
                        item1 = new ScaledSprite(this, 33, oX + -0.625f, oY + -1.08f, 0.25f, 0.25f);
                        item1.rotation = GameUtils.randomRange(0f, 360f);
                        item1.alternateFrame = true;
                        item1.shrinkRate = GameUtils.randomRange(5f, 10f);
                        bubbleGroup.items.add(item1);

                        if (i < 8) {
                            item1 = new ScaledSprite(this, 33, oX + -0.5f, oY + -0.83f, 0.25f, 0.25f);
                            item1.rotation = GameUtils.randomRange(0f, 360f);
                            item1.alternateFrame = true;
                            item1.shrinkRate = GameUtils.randomRange(5f, 10f);
                            bubbleGroup.items.add(item1);
                        }
                    }
                }

                stageTimeLimit = 1000;
                shotCount = 0;
                remainingTime = 9000L;
                // Stage 4 clears 12 flags, leaving 33.
                markRandomBubbles(12);
                roundCount++;

                mainSprite = new ScaledSprite(this, 10, 0.0f, 0.0f, 3.75f, 3.75f);
                break;

            case 5:
                bubbleGroup = new CompositeSprite();

                for (int i = 0; i < 10; i = i + 2) {
                    for (int j = 0; j < 5; j++) {
                        oX = j * 0.28f;
                        oY = i * 0.25f;
                        item1 = new ScaledSprite(this, 34, oX + -0.625f, oY + -1.08f, 0.25f, 0.25f);
                        item1.rotation = GameUtils.randomRange(0f, 360f);
                        item1.alternateFrame = true;
                        item1.shrinkRate = GameUtils.randomRange(5f, 10f);
                        bubbleGroup.items.add(item1);

                        if (i < 8) {
                            item1 = new ScaledSprite(this, 34, oX + -0.5f, oY + -0.83f, 0.25f, 0.25f);
                            item1.rotation = GameUtils.randomRange(0f, 360f);
                            item1.alternateFrame = true;
                            item1.shrinkRate = GameUtils.randomRange(5f, 10f);
                            bubbleGroup.items.add(item1);
                        }
                    }
                }

                stageTimeLimit = 1000;
                shotCount = 0;
                remainingTime = 9000L;
                // Stages 5 and 6 build the same grid and clear one flag each. They differ only in
                // mainSprite's constructor argument.
                markRandomBubbles(1);
                roundCount++;

                mainSprite = new ScaledSprite(this, 11, 0.0f, 0.0f, 3.75f, 3.75f);
                break;

            case 6:
                bubbleGroup = new CompositeSprite();

                for (int i = 0; i < 10; i = i + 2) {
                    for (int j = 0; j < 5; j++) {
                        oX = j * 0.28f;
                        oY = i * 0.25f;
                        item1 = new ScaledSprite(this, 34, oX + -0.625f, oY + -1.08f, 0.25f, 0.25f);
                        item1.rotation = GameUtils.randomRange(0f, 360f);
                        item1.alternateFrame = true;
                        item1.shrinkRate = GameUtils.randomRange(5f, 10f);
                        bubbleGroup.items.add(item1);

                        if (i < 8) {
                            item1 = new ScaledSprite(this, 34, oX + -0.5f, oY + -0.83f, 0.25f, 0.25f);
                            item1.rotation = GameUtils.randomRange(0f, 360f);
                            item1.alternateFrame = true;
                            item1.shrinkRate = GameUtils.randomRange(5f, 10f);
                            bubbleGroup.items.add(item1);
                        }
                    }
                }

                stageTimeLimit = 1000;
                shotCount = 0;
                remainingTime = 9000L;
                markRandomBubbles(1);
                roundCount++;

                mainSprite = new ScaledSprite(this, 8, 0.0f, 0.0f, 3.75f, 3.75f);
                break;

            default:
                break;
        }

        // updateStagePlay counts down against this deadline.
        stageDeadline = System.currentTimeMillis() + remainingTime;
    }

    /**
     * Builds the free board: a hidden cursor at zero scale, the ring, the mainSprite chosen by
     * gameMode, hudGroup in its true variant and a fresh bubbleGroup laid out by optionSize. These
     * bubbles get no flag and no shrinkRate here. randomizeBubbles, which reads this bubbleGroup,
     * gives them start scales and marks them growing for updateRisingBubbles.
     */
    void buildBoard() {
        // enabled and active both start false. updateRisingBubbles shows the cursor at random
        // while bubbles grow and then copies enabled into active, so the cursor stays hidden until
        // enabled is set. The zero scale lasts until updateIndicator first rewrites it.
        cursorSprite = new ScaledSprite(this, 6, 0.62f, 1.28f, 0.2f, 0.2f);
        cursorSprite.enabled = false;
        cursorSprite.active = false;
        cursorSprite.scaleX = 0f;
        cursorSprite.scaleY = 0f;

        ringSprite = new ScaledSprite(this, 13, 0.0f, 0.0f, 2.4f, 2.4f);

        if (mainSprite != null) {
            mainSprite = null;
        }

        switch (BubbleRenderer.gameMode) {
            case 1:
                mainSprite = new ScaledSprite(this, 7, 0.0f, 0.0f, 3.75f, 3.75f);
                break;
            case 2:
                mainSprite = new ScaledSprite(this, 8, 0.0f, 0.0f, 3.75f, 3.75f);
                break;
            case 3:
                mainSprite = new ScaledSprite(this, 9, 0.0f, 0.0f, 3.75f, 3.75f);
                break;
            case 4:
                mainSprite = new ScaledSprite(this, 10, 0.0f, 0.0f, 3.75f, 3.75f);
                break;
            case 5:
                mainSprite = new ScaledSprite(this, 11, 0.0f, 0.0f, 3.75f, 3.75f);
                break;
        }

        buildMenu(true);

        int textureIndex = 0;
        switch (BubbleRenderer.gameMode) {
            case 1:
                textureIndex = 30;
                break;
            case 2:
                textureIndex = 31;
                break;
            case 3:
                textureIndex = 32;
                break;
            case 4:
                textureIndex = 33;
                break;
            case 5:
                textureIndex = 34;
                break;
        }

        // The old list is emptied before the field is replaced. The new group stays empty if
        // optionSize is not 1, 2 or 3.
        if (bubbleGroup != null) {
            bubbleGroup.items.clear();
            bubbleGroup = null;
        }

        bubbleGroup = new CompositeSprite();

        float yPos;
        // In every layout the offset rows sit half a column pitch to the right, between two main
        // rows. Layouts 1 and 3 add no offset row above the last main row, while layout 2 gives
        // every main row one.
        switch (BubbleRenderer.optionSize) {
            case 1:
                yPos = -1.042f;
                // Layout 1: nine main rows of twelve (columns 6 to 17, pitch 0.145, x from -0.78
                // to 0.815) plus eight offset rows of twelve, 204 bubbles of size 0.14. Main rows
                // are 0.26 apart, and each offset row sits 0.13 above its main row.
                for (int row = 0; row < 18; row += 2) {
                    for (int col = 6; col < 18; col++) {
                        float xPos = col * 0.145f;
                        ScaledSprite s = new ScaledSprite(this, textureIndex, xPos + -1.65f, yPos, 0.14f, 0.14f);
                        if (BubbleRenderer.gameMode == 1) {
                            s.rotation = GameUtils.randomRange(0f, 360f);
                        }
                        this.bubbleGroup.items.add(s);

                        if (row < 16) {
                            ScaledSprite s2 = new ScaledSprite(this, textureIndex, xPos + -1.5775f, yPos + 0.13f, 0.14f, 0.14f);
                            if (BubbleRenderer.gameMode == 1) {
                                s2.rotation = GameUtils.randomRange(0f, 360f);
                            }
                            this.bubbleGroup.items.add(s2);
                        }
                    }
                    yPos += 0.26f;
                }
                break;
            case 2:
                yPos = -0.99f;
                // Layout 2: five main rows of seven (columns 3 to 9, pitch 0.26, x from -0.87 to
                // 0.69), each followed by an offset row 0.13 right and 0.22 up, 70 bubbles of size
                // 0.25.
                for (int row = 0; row < 10; row += 2) {
                    for (int col = 3; col < 10; col++) {
                        float xPos = col * 0.26f;
                        ScaledSprite s = new ScaledSprite(this, textureIndex, xPos + -1.65f, yPos, 0.25f, 0.25f);
                        if (BubbleRenderer.gameMode == 1) {
                            s.rotation = GameUtils.randomRange(0f, 360f);
                        }
                        this.bubbleGroup.items.add(s);
                        ScaledSprite s2 = new ScaledSprite(this, textureIndex, xPos + -1.52f, yPos + 0.22f, 0.25f, 0.25f);
                        if (BubbleRenderer.gameMode == 1) {
                            s2.rotation = GameUtils.randomRange(0f, 360f);
                        }
                        this.bubbleGroup.items.add(s2);
                    }
                    yPos += 0.44f;
                }
                break;
            case 3:
                yPos = -0.88f;
                // Layout 3: three main rows of five (columns 1 to 5, pitch 0.5, x from -1.107 to
                // 0.893) and two offset rows of five, 25 bubbles of size 0.45.
                for (int row = 0; row < 6; row += 2) {
                    for (int col = 1; col < 6; col++) {
                        float xPos = col * 0.5f;
                        ScaledSprite s = new ScaledSprite(this, textureIndex, xPos + -1.607f, yPos, 0.45f, 0.45f);
                        if (BubbleRenderer.gameMode == 1) {
                            s.rotation = GameUtils.randomRange(0f, 360f);
                        }
                        this.bubbleGroup.items.add(s);
                        if (row < 4) {
                            ScaledSprite s2 = new ScaledSprite(this, textureIndex, xPos + -1.357f, yPos + 0.44f, 0.45f, 0.45f);
                            if (BubbleRenderer.gameMode == 1) {
                                s2.rotation = GameUtils.randomRange(0f, 360f);
                            }
                            this.bubbleGroup.items.add(s2);
                        }
                    }
                    yPos += 0.88f;
                }
                break;
        }
    }

    /**
     * Each frame picks a branch from StateMapper.stateIndex(gameState), clears and draws that
     * screen's groups and runs its update, then measures the frame gap and recomputes deltaTime.
     * The stage branches draw before they update, so an update's changes show on the next frame.
     * Every branch dereferences its screen's groups, so the matching builder must already have
     * run.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        try {
            long thisFrameTime;

            // The switch uses the index returned by StateMapper, not gameState itself. The
            // case labels need not equal the values assigned to gameState.
            switch (util.StateMapper.stateIndex(gameState)) {
                case 1:
                    // Each drawing branch enables standard alpha blending (source alpha, one minus
                    // source alpha) and clears only the colour buffer. onSurfaceCreated turns
                    // depth testing off, so draw order alone decides what lands on top.
                    GLES20.glEnable(GLES20.GL_BLEND);
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                    updateDecor(deltaTime);

                    backgroundGroup.draw(this);
                    headerGroup.draw(this);
                    scoreGroup.draw(this);
                    decorGroup.draw(this);
                    break;

                // Loading branch; it draws nothing. updateHighScoreDigits needs totalScore from
                // loadPreferences and scoreGroup from initGroups, so the three calls must keep
                // this order. Setting lastFrameTime to 0 keeps the time spent loading out of the
                // next frame's delta.
                case 2:
                    ((BWActivity) context).loadSounds(context);
                    loadPreferences();
                    initGroups();
                    updateHighScoreDigits();
                    System.gc();
                    lastFrameTime = 0L;
                    gameState = 2;

                    // Once totalScore exceeds 400, requestReviewFlow is started through
                    // ReviewManagerFactory. It completes asynchronously, and its listener passes
                    // the Task to launchReviewFlow. The request repeats on every pass through this
                    // branch while the total stays above 400.
                    if (totalScore > 400) {
                        final ReviewManager manager = ReviewManagerFactory.create(context);
                        Task<ReviewInfo> request = manager.requestReviewFlow();
                        request.addOnCompleteListener(task -> launchReviewFlow(this, manager, task));
                    }
                    break;

                case 3:
                    GLES20.glEnable(GLES20.GL_BLEND);
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                    updateLevelSelect(deltaTime);

                    overlaySprite.draw(this);
                    levelSelectGroup.draw(this);
                    break;

                // Free-board branch. updateGame runs before the draw calls, so unlike the stage
                // branches this screen shows the current frame's changes. The cursor is drawn
                // last, on top.
                case 4:
                    GLES20.glEnable(GLES20.GL_BLEND);
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                    updateGame(deltaTime);

                    mainSprite.draw(this);
                    ringSprite.draw(this);
                    hudGroup.draw(this);
                    bubbleGroup.draw(this);
                    cursorSprite.draw(this);
                    break;

                // Same drawing as the free board, driven by updateRisingBubbles, which sets
                // gameState to 5 once every bubble has reached its target size.
                case 5:
                    GLES20.glEnable(GLES20.GL_BLEND);
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                    updateRisingBubbles(deltaTime);

                    mainSprite.draw(this);
                    ringSprite.draw(this);
                    hudGroup.draw(this);
                    bubbleGroup.draw(this);
                    cursorSprite.draw(this);
                    break;

                case 6:
                case 7:
                    GLES20.glEnable(GLES20.GL_BLEND);
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                    updateDecor(deltaTime);

                    backgroundGroup.draw(this);
                    break;

                // Stage play. The title group is drawn only while phase is below 4, the same range
                // in which updateStagePlay animates it.
                case 8:
                    GLES20.glEnable(GLES20.GL_BLEND);
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                    mainSprite.draw(this);
                    hudGroup.draw(this);
                    countdownGroup.draw(this);
                    bubbleGroup.draw(this);
                    if (phase < 4)
                        levelGroup.draw(this);

                    updateStagePlay(deltaTime);
                    break;

                case 9:
                    GLES20.glEnable(GLES20.GL_BLEND);
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                    mainSprite.draw(this);
                    hudGroup.draw(this);
                    countdownGroup.draw(this);
                    bubbleGroup.draw(this);
                    leverSprite.draw(this);

                    if (phase > 5) {
                        timeGroup.draw(this);
                        upperSprite.draw(this);
                        timerGroup.draw(this);
                    }
                    if (phase > 6)
                        lowerSprite.draw(this);
                    if (phase > 7)
                        bonusDigits.draw(this);

                    updateStageTransition(deltaTime);
                    break;

                case 10:
                    GLES20.glEnable(GLES20.GL_BLEND);
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                    mainSprite.draw(this);
                    hudGroup.draw(this);
                    bubbleGroup.draw(this);

                    // Shrink branch: updateBubbles runs here as well, and when any bubble reaches
                    // zero width while gameState is 11 it starts the next stage.
                    float frameStep = deltaTime;
                    updateBubbles(frameStep);

                    mainSprite.rotation -= frameStep * 20f;
                    break;

                case 11:
                case 12:
                    GLES20.glEnable(GLES20.GL_BLEND);
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                    mainSprite.draw(this);
                    hudGroup.draw(this);
                    countdownGroup.draw(this);
                    bubbleGroup.draw(this);
                    leverSprite.draw(this);
                    timeGroup.draw(this);
                    upperSprite.draw(this);
                    timerGroup.draw(this);
                    lowerSprite.draw(this);
                    bonusDigits.draw(this);

                    // Both cases share the full tally drawing; updateCountdown checks gameState
                    // itself to decide whether a finished payout moves on.
                    updateCountdown(deltaTime);
                    break;

                case 13:
                    GLES20.glEnable(GLES20.GL_BLEND);
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                    mainSprite.draw(this);
                    hudGroup.draw(this);
                    countdownGroup.draw(this);
                    flipperGroup.draw(this);

                    updateFlipper(deltaTime);
                    break;

                case 14:
                    GLES20.glEnable(GLES20.GL_BLEND);
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                    mainSprite.draw(this);
                    hudGroup.draw(this);
                    countdownGroup.draw(this);
                    flipperGroup.draw(this);

                    // Flipper rest: both flippers are pinned at their rest heights and only the
                    // flash fade runs, so no amplitude or angle changes here.
                    flipperGroup.get(0).posY = 0.15f;
                    flipperGroup.get(1).posY = -0.15f;

                    mainSprite.rotation -= 20f * deltaTime;

                    float[] colors = mainSprite.color;
                    if (colors[1] > 1f) {
                        float fade = deltaTime * 5f;
                        colors[1] -= fade;
                        colors[2] -= fade;
                        colors[3] -= fade;
                        break;
                    }
                    resetFlash();
                    break;

                default:
                    break;
            }

            // frameDelta is the measured gap in milliseconds. When lastFrameTime is 0, on the
            // first frame or after the loading branch resets it, deltaTime itself is used as the
            // sample instead.
            thisFrameTime = SystemClock.uptimeMillis();

            if (lastFrameTime > 0L) {
                frameDelta = (float) (thisFrameTime - lastFrameTime);
            } else {
                frameDelta = deltaTime;
            }

            // smoothedFrameTime is a moving average that gives each new gap 1/30 of the weight.
            // deltaTime then moves 10% of the way toward that average and is divided by 100. At a
            // steady value d = (0.1 * s + 0.9 * d) / 100, so d = s / 991, and 16.7 ms frames
            // settle near 0.0168. From the start values of 16.5 and 16.5, the first frame gives
            // 0.165, and later frames pull it down toward that steady value.
            smoothedFrameTime = (smoothedFrameTime * 29f + frameDelta) / 30f;
            deltaTime = ((smoothedFrameTime - deltaTime) * 0.1f + deltaTime) / 100f;
            lastFrameTime = thisFrameTime;
        } catch (Exception ex) {
            Log.e("BubbleRenderer", "frame failed", ex);
        }
    }

    /**
     * Runs when the GL context is created. It loads textures, sets the constant GL state and the
     * camera, compiles and links the shader program, looks up its handles and finally sets
     * gameState to 3.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        textures = new TextureLoader();
        textures.loadTextures(this, context);

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        // Back faces are culled, and the GL defaults cull back faces and treat counter-clockwise
        // as front. Both quadVertices triangles wind counter-clockwise as seen from the camera, so
        // reversing a triangle's vertex order would make it disappear.
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        GLES20.glDisable(GLES20.GL_DITHER);
        GLES20.glDisable(GL10.GL_LIGHTING);
        float centerX = 0;
        float centerY = 0;
        float upX = 0.0f, upY = 1.0f, upZ = 0.0f;

        // The eye sits at z = 1.5, looking toward negative z with y up. With the frustum from
        // onSurfaceChanged (near plane at 1, half-height 1), the z = 0 plane shows y from -1.5 to
        // 1.5 and x from -1.5 * aspect to 1.5 * aspect. These are the ranges screenToWorld maps
        // touches into.
        Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, 1.5f, centerX, centerY, -2.0f, upX, upY, upZ);

        program = GLES20.glCreateProgram();

        final String vertexShader =
                "uniform mat4 u_MVPMatrix;\t\t \n"      // A constant representing the combined model/view/projection matrix.

                        + "attribute vec4 a_Position;\t\t \n"     // Per-vertex position information we will pass in.

                        + "attribute vec2 a_TexCoordinate; \n"
                        + "attribute vec4 a_ColorValues;   \n"
                        + "varying vec2 v_TexCoordinate;   \n"
                        + "varying vec4 v_ColorValues;     \n"

                        + "void main()                     \n"     // The entry point for our vertex shader.

                        + "{                               \n"
                        // Pass through the texture coordinate.
                        + "\tv_TexCoordinate = a_TexCoordinate;      \n"

                        // Pass through the color values.
                        + "\tv_ColorValues = a_ColorValues; \t\t\t\n"

                        // gl_Position is a special variable used to store the final position.
                        // Multiply the vertex by the matrix to get the final point in normalized screen coordinates.
                        + "\tgl_Position = u_MVPMatrix * a_Position; \n"

                        + "} \n";


        // The fragment shader samples the texture, multiplies alpha by a_ColorValues[0], and
        // multiplies red, green and blue by [1], [2] and [3]. A factor above 1 brightens a channel
        // until the output clamps at 1. A first component of 0 gives full transparency under the
        // blend function set in onDrawFrame.
        final String fragmentShader =
                "precision lowp float;       \t\n"

                        + "uniform sampler2D u_Texture;   \n"

                        + "varying vec2 v_TexCoordinate;  \n"
                        + "varying vec4 v_ColorValues;    \n"

                        + "void main()                    \n"
                        + "{                              \n"
                        + "   gl_FragColor = texture2D(u_Texture, v_TexCoordinate); \n"
                        + "   gl_FragColor.a *= v_ColorValues[0];\t\n"
                        + "\tgl_FragColor.g *= v_ColorValues[2];\t\n"
                        + "   gl_FragColor.b *= v_ColorValues[3];\t\n"
                        + "   gl_FragColor.r *= v_ColorValues[1];\t} \t\t\n";

        // Load in the vertex shader.
        int vertexShaderHandle = GameUtils.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);

        int fragmentShaderHandle = GameUtils.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);

        // glBindAttribLocation takes effect only at the next link, so these bindings to locations
        // 0, 1 and 2 must stay ahead of glLinkProgram.
        String[] attributeNames = {"a_Position", "a_TexCoordinate", "a_ColorValues"};
        int programHandle;
        programHandle = program;

        // glCreateProgram returns 0 when it fails, so attaching and linking run only for a real
        // handle.
        if (programHandle != 0) {
            // Bind the vertex shader to the program.
            GLES20.glAttachShader(programHandle, vertexShaderHandle);

            // Bind the fragment shader to the program.
            GLES20.glAttachShader(programHandle, fragmentShaderHandle);

            // Bind attributes
            int attributeHandleN = 0;

            for (String attributeName : attributeNames) {
                GLES20.glBindAttribLocation(programHandle, attributeHandleN, attributeName);
                attributeHandleN++;
            }

            // Link the two shaders together into a program.
            GLES20.glLinkProgram(programHandle);

            // Get the link status.
            int[] linkStatus = new int[1];
            // When the link fails, the info log is written and the program is deleted; handle 0
            // then leads to the exception below.
            GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);

            // If the link failed, delete the program.
            if (linkStatus[0] == 0) {
                Log.e("ShaderHelper", "Error compiling program: " + GLES20.glGetProgramInfoLog(programHandle));

                GLES20.glDeleteProgram(programHandle);
                programHandle = 0;
            }
        }

        // A program that could not be created or linked ends here with an exception, so nothing
        // below runs with handle 0.
        if (programHandle == 0) {
            throw new RuntimeException("Error creating program.");
        } else {
            program = programHandle;
        }

        // Set program handles. These will later be used to pass in values to the program.
        GLES20.glUseProgram(programHandle);

        // glGetUniformLocation and glGetAttribLocation return -1 for a name the linked program
        // lacks, so renaming a shader variable without changing these strings leaves that handle
        // at -1.
        mvpLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
        GLES20.glGetUniformLocation(program, "u_MVMatrix");

        positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
        texCoordHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");

        colorHandle = GLES20.glGetAttribLocation(program, "a_ColorValues");

        // glUseProgram above keeps this program current for later draws on this context. Vertex
        // arrays are enabled here for position and texture coordinates.
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glEnableVertexAttribArray(positionHandle);

        gameState = 3;
    }

    /**
     * Allocates every vertex and texture-coordinate buffer once. All are direct buffers in native
     * byte order, as GLES20 vertex attribute pointers need, and each is rewound to position 0
     * after filling so that a draw reads from the first float.
     */
    public BubbleRenderer(Context context) {

        this.context = context;

        // Initialize the buffers.
        quadVertices = ByteBuffer.allocateDirect(12 * 6).order(ByteOrder.nativeOrder()).asFloatBuffer();

        // 72 bytes, or 18 floats, for six vertices of x, y, z: the triangles (-1,1), (-1,-1),
        // (1,1) and (-1,-1), (1,-1), (1,1).
        quadVertices.put(new float[]{
                // X, Y, Z
                -1.0f, 1.0f, 0.0f,
                -1.0f, -1.0f, 0.0f,
                1.0f, 1.0f, 0.0f,
                -1.0f, -1.0f, 0.0f,
                1.0f, -1.0f, 0.0f,
                1.0f, 1.0f, 0.0f
        }).position(0);

        // 48 bytes hold 12 floats, six (u, v) pairs. This region spans u 0 to 0.9375 and v 0 to
        // 0.1875, and uvRegionF0 is the band directly below it, from v 0.1875 to 0.375.
        uvRegionD0 = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionD0.put(new float[]{
                0f, 0f,
                0f, 0.1875f,
                0.9375f, 0f,

                0f, 0.1875f,
                0.9375f, 0.1875f,
                0.9375f, 0f
        }).position(0);

        uvRegionF0 = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionF0.put(new float[]{
                0f, 0.1875f,
                0f, 0.375f,
                0.9375f, 0.1875f,

                0f, 0.375f,
                0.9375f, 0.375f,
                0.9375f, 0.1875f
        }).position(0);

        // A half-width band, u 0 to 0.5 and v 0.689 to 0.7498, directly below the band of the bar
        // cells, which ends at v 0.689.
        uvRegionG0 = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionG0.put(new float[]{
                0f, 0.689f,
                0f, 0.7498f,
                0.5f, 0.689f,

                0f, 0.7498f,
                0.5f, 0.7498f,
                0.5f, 0.689f
        }).position(0);

        // Digit textures
        int digitIndex = 0;
        uvDigitStrips = new FloatBuffer[13];
        while (digitIndex < 11) {
            float[] digit = new float[12];

            // Cell k covers u from k * 0.0625 to (k + 1) * 0.0625 and v from 0 to 0.0625. For k =
            // 3 the pairs run (0.1875, 0), (0.1875, 0.0625), (0.25, 0), (0.1875, 0.0625), (0.25,
            // 0.0625), (0.25, 0), in the same corner order as quadVertices. The eleven cells end
            // at u = 0.6875.
            digit[0] = 0f + (digitIndex * 0.0625f);
            digit[1] = 0f;
            digit[2] = 0f + (digitIndex * 0.0625f);
            digit[3] = 0.0625f;
            digit[4] = 0.0625f + (digitIndex * 0.0625f);
            digit[5] = 0f;
            digit[6] = 0f + (digitIndex * 0.0625f);
            digit[7] = 0.0625f;
            digit[8] = 0.0625f + (digitIndex * 0.0625f);
            digit[9] = 0.0625f;
            digit[10] = 0.0625f + (digitIndex * 0.0625f);
            digit[11] = 0f;

            uvDigitStrips[digitIndex] = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            uvDigitStrips[digitIndex].put(digit).position(0);

            // Entry 11 covers u 0.875 to 0.9375 and entry 12 covers u 0.9375 to 1, both at v 0.125
            // to 0.1875. Their first pair has the larger u, so u falls from the left vertices to
            // the right ones and each cell appears mirrored left to right.
            uvDigitStrips[11] = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            uvDigitStrips[11].put(new float[]{
                    0.9375f, 0.125f,
                    0.9375f, 0.1875f,
                    0.875f, 0.125f,

                    0.9375f, 0.1875f,
                    0.875f, 0.1875f,
                    0.875f, 0.125f
            }).position(0);

            uvDigitStrips[12] = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            uvDigitStrips[12].put(new float[]{
                    1.0f, 0.125f,
                    1.0f, 0.1875f,
                    0.9375f, 0.125f,

                    1.0f, 0.1875f,
                    0.9375f, 0.1875f,
                    0.9375f, 0.125f
            }).position(0);

            digitIndex++;
        }

        int barIndex = 0;
        uvBarStrips = new FloatBuffer[11];
        while (barIndex < 11) {
            float[] bar = new float[12];

            // Same corner order as the digit cells, in the band v 0.625 to 0.689; cell 10 ends at
            // u 0.6875.
            bar[0] = 0f + (barIndex * 0.0625f);
            bar[1] = 0.625f;
            bar[2] = 0f + (barIndex * 0.0625f);
            bar[3] = 0.689f;
            bar[4] = 0.0625f + (barIndex * 0.0625f);
            bar[5] = 0.625f;
            bar[6] = 0f + (barIndex * 0.0625f);
            bar[7] = 0.689f;
            bar[8] = 0.0625f + (barIndex * 0.0625f);
            bar[9] = 0.689f;
            bar[10] = 0.0625f + (barIndex * 0.0625f);
            bar[11] = 0.625f;

            uvBarStrips[barIndex] = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            uvBarStrips[barIndex].put(bar).position(0);

            barIndex++;
        }

        // A column of regions 0.1875 wide at u 0.6875 to 0.875, each 0.0625 tall: J0 at v 0 to
        // 0.0625, with K0, L0 and N0 below it. M0 continues the column but extends to u = 1.
        uvRegionJ0 = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionJ0.put(new float[]{
                0.6875f, 0f,
                0.6875f, 0.0625f,
                0.875f, 0f,

                0.6875f, 0.0625f,
                0.875f, 0.0625f,
                0.875f, 0f
        }).position(0);

        uvRegionK0 = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionK0.put(new float[]{
                0.6875f, 0.0625f,
                0.6875f, 0.125f,
                0.875f, 0.0625f,

                0.6875f, 0.125f,
                0.875f, 0.125f,
                0.875f, 0.0625f
        }).position(0);

        uvRegionL0 = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionL0.put(new float[]{
                0.6875f, 0.125f,
                0.6875f, 0.1875f,
                0.875f, 0.125f,

                0.6875f, 0.1875f,
                0.875f, 0.1875f,
                0.875f, 0.125f
        }).position(0);

        uvRegionN0 = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionN0.put(new float[]{
                0.6875f, 0.1875f,
                0.6875f, 0.25f,
                0.875f, 0.1875f,

                0.6875f, 0.25f,
                0.875f, 0.25f,
                0.875f, 0.1875f
        }).position(0);

        uvRegionM0 = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionM0.put(new float[]{
                0.6875f, 0.25f,
                0.6875f, 0.3125f,
                1f, 0.25f,

                0.6875f, 0.3125f,
                1f, 0.3125f,
                1f, 0.25f
        }).position(0);

        // O0 and P0 fill the top two rows of the last column, u 0.875 to 1, each 0.0625 tall.
        uvRegionO0 = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionO0.put(new float[]{
                0.875f, 0f,
                0.875f, 0.0625f,
                1f, 0f,
                0.875f, 0.0625f,
                1f, 0.0625f,
                1f, 0f
        }).position(0);

        uvRegionP0 = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionP0.put(new float[]{
                0.875f, 0.0625f,
                0.875f, 0.125f,
                1f, 0.0625f,
                0.875f, 0.125f,
                1f, 0.125f,
                1f, 0.0625f
        }).position(0);

        // A0 spans u 0 to 0.4375 and v 0.375 to 0.5. B0 is the right half of the band v 0.5 to
        // 0.625, whose full width is G0Alt, and C0 runs along the bottom edge from u 0.375.
        uvRegionA0 = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionA0.put(new float[]{
                0f, 0.375f,
                0f, 0.5f,
                0.4375f, 0.375f,
                0f, 0.5f,
                0.4375f, 0.5f,
                0.4375f, 0.375f
        }).position(0);

        uvRegionB0 = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionB0.put(new float[]{
                0.5f, 0.5f,
                0.5f, 0.625f,
                1f, 0.5f,
                0.5f, 0.625f,
                1f, 0.625f,
                1f, 0.5f
        }).position(0);

        uvRegionC0 = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionC0.put(new float[]{
                0.375f, 0.875f,
                0.375f, 1f,
                1f, 0.875f,
                0.375f, 1f,
                1f, 1f,
                1f, 0.875f
        }).position(0);

        // D0Alt sits to the right of A0 in the same band but stops at v 0.49 instead of 0.5.
        uvRegionD0Alt = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionD0Alt.put(new float[]{
                0.4375f, 0.375f,
                0.4375f, 0.49f,
                0.75f, 0.375f,
                0.4375f, 0.49f,
                0.75f, 0.49f,
                0.75f, 0.375f
        }).position(0);

        // E0 and F0Alt are stacked cells 0.1245 wide at u 0.2505 to 0.375. F0Alt covers v 0.75 to
        // 0.875, and E0 lies below it, reaching v 1.
        uvRegionE0 = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionE0.put(new float[]{
                0.2505f, 0.875f,
                0.2505f, 1f,
                0.375f, 0.875f,
                0.2505f, 1f,
                0.375f, 1f,
                0.375f, 0.875f
        }).position(0);

        uvRegionF0Alt = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionF0Alt.put(new float[]{
                0.2505f, 0.75f,
                0.2505f, 0.875f,
                0.375f, 0.75f,
                0.2505f, 0.875f,
                0.375f, 0.875f,
                0.375f, 0.75f
        }).position(0);

        uvRegionG0Alt = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionG0Alt.put(new float[]{
                0f, 0.5f,
                0f, 0.625f,
                1f, 0.5f,
                0f, 0.625f,
                1f, 0.625f,
                1f, 0.5f
        }).position(0);

        // H0 is the quarter-width square at the bottom left; it ends at v 0.999 rather than 1.
        uvRegionH0 = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionH0.put(new float[]{
                0f, 0.75f,
                0f, 0.999f,
                0.25f, 0.75f,
                0f, 0.999f,
                0.25f, 0.999f,
                0.25f, 0.75f
        }).position(0);

        // A single 0.0625 cell at u 0 to 0.0625 and v 0.25 to 0.3125.
        uvRegionE0Small = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionE0Small.put(new float[]{
                0f, 0.25f,
                0f, 0.3125f,
                0.0625f, 0.25f,
                0f, 0.3125f,
                0.0625f, 0.3125f,
                0.0625f, 0.25f
        }).position(0);

        // Q0 to Z0 are ten 0.0625 cells arranged as five columns of two. Each pair shares a column
        // (Q0 and R0 at u 0, S0 and T0 at 0.0625, up to Y0 and Z0 at 0.25); the first of each pair
        // starts at v 0.0625 and the second at v 0.125.
        uvRegionQ0 = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionQ0.put(new float[]{
                0f, 0.0625f,
                0f, 0.125f,
                0.0625f, 0.0625f,
                0f, 0.125f,
                0.0625f, 0.125f,
                0.0625f, 0.0625f
        }).position(0);

        uvRegionR0 = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionR0.put(new float[]{
                0f, 0.125f,
                0f, 0.1875f,
                0.0625f, 0.125f,
                0f, 0.1875f,
                0.0625f, 0.1875f,
                0.0625f, 0.125f
        }).position(0);

        uvRegionS0 = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionS0.put(new float[]{
                0.0625f, 0.0625f,
                0.0625f, 0.125f,
                0.125f, 0.0625f,
                0.0625f, 0.125f,
                0.125f, 0.125f,
                0.125f, 0.0625f
        }).position(0);

        uvRegionT0 = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionT0.put(new float[]{
                0.0625f, 0.125f,
                0.0625f, 0.1875f,
                0.125f, 0.125f,
                0.0625f, 0.1875f,
                0.125f, 0.1875f,
                0.125f, 0.125f
        }).position(0);

        uvRegionU0 = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionU0.put(new float[]{
                0.125f, 0.0625f,
                0.125f, 0.125f,
                0.1875f, 0.0625f,
                0.125f, 0.125f,
                0.1875f, 0.125f,
                0.1875f, 0.0625f
        }).position(0);

        uvRegionV0 = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionV0.put(new float[]{
                0.125f, 0.125f,
                0.125f, 0.1875f,
                0.1875f, 0.125f,
                0.125f, 0.1875f,
                0.1875f, 0.1875f,
                0.1875f, 0.125f
        }).position(0);

        uvRegionW0 = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionW0.put(new float[]{
                0.1875f, 0.0625f,
                0.1875f, 0.125f,
                0.25f, 0.0625f,
                0.1875f, 0.125f,
                0.25f, 0.125f,
                0.25f, 0.0625f
        }).position(0);

        uvRegionX0 = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionX0.put(new float[]{
                0.1875f, 0.125f,
                0.1875f, 0.1875f,
                0.25f, 0.125f,
                0.1875f, 0.1875f,
                0.25f, 0.1875f,
                0.25f, 0.125f
        }).position(0);

        uvRegionY0 = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionY0.put(new float[]{
                0.25f, 0.0625f,
                0.25f, 0.125f,
                0.3125f, 0.0625f,
                0.25f, 0.125f,
                0.3125f, 0.125f,
                0.3125f, 0.0625f
        }).position(0);

        uvRegionZ0 = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionZ0.put(new float[]{
                0.25f, 0.125f,
                0.25f, 0.1875f,
                0.3125f, 0.125f,
                0.25f, 0.1875f,
                0.3125f, 0.1875f,
                0.3125f, 0.125f
        }).position(0);

        // A 0.125 square covering u and v from 0.375 to 0.5.
        uvRegionH = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionH.put(new float[]{
                0.375f, 0.375f,
                0.375f, 0.5f,
                0.5f, 0.375f,
                0.375f, 0.5f,
                0.5f, 0.5f,
                0.5f, 0.375f
        }).position(0);

        uvRegionI = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionI.put(new float[]{
                0f, 0.1875f,
                0f, 0.25f,
                0.0625f, 0.1875f,
                0f, 0.25f,
                0.0625f, 0.25f,
                0.0625f, 0.1875f
        }).position(0);

        uvRegionJ = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionJ.put(new float[]{
                0.0625f, 0.1875f,
                0.0625f, 0.25f,
                0.125f, 0.1875f,
                0.0625f, 0.25f,
                0.125f, 0.25f,
                0.125f, 0.1875f
        }).position(0);

        uvRegionK = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionK.put(new float[]{
                0.125f, 0.1875f,
                0.125f, 0.25f,
                0.1875f, 0.1875f,
                0.125f, 0.25f,
                0.1875f, 0.25f,
                0.1875f, 0.1875f
        }).position(0);

        uvRegionL = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionL.put(new float[]{
                0.1875f, 0.1875f,
                0.1875f, 0.25f,
                0.25f, 0.1875f,
                0.1875f, 0.25f,
                0.25f, 0.25f,
                0.25f, 0.1875f
        }).position(0);

        uvRegionM = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionM.put(new float[]{
                0.25f, 0.1875f,
                0.25f, 0.25f,
                0.3125f, 0.1875f,
                0.25f, 0.25f,
                0.3125f, 0.25f,
                0.3125f, 0.1875f
        }).position(0);

        // N through C0Alt form a grid of thirds across and sixths down: the rows are N O P, Q R S,
        // T U V, W X Y and Z A0Alt B0Alt, with C0Alt alone in the last row. The edges are written
        // as 0.33, 0.666, 0.166, 0.333, 0.334 and 0.833, so, for example, row T starts at v 0.334
        // while row Q ends at 0.333.
        uvRegionN = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionN.put(new float[]{
                0.0f, 0.0f,
                0.0f, 0.166f,
                0.33f, 0.0f,
                0.0f, 0.166f,
                0.33f, 0.166f,
                0.33f, 0.0f
        }).position(0);

        uvRegionO = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionO.put(new float[]{
                0.33f, 0.0f,
                0.33f, 0.166f,
                0.666f, 0.0f,
                0.33f, 0.166f,
                0.666f, 0.166f,
                0.666f, 0.0f
        }).position(0);

        uvRegionP = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionP.put(new float[]{
                0.666f, 0.0f,
                0.666f, 0.166f,
                1f, 0.0f,
                0.666f, 0.166f,
                1f, 0.166f,
                1f, 0.0f
        }).position(0);

        uvRegionQ = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionQ.put(new float[]{
                0.0f, 0.166f,
                0.0f, 0.333f,
                0.33f, 0.166f,
                0.0f, 0.333f,
                0.33f, 0.333f,
                0.33f, 0.166f
        }).position(0);

        uvRegionR = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionR.put(new float[]{
                0.33f, 0.166f,
                0.33f, 0.333f,
                0.666f, 0.166f,
                0.33f, 0.333f,
                0.666f, 0.333f,
                0.666f, 0.166f
        }).position(0);

        uvRegionS = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionS.put(new float[]{
                0.666f, 0.166f,
                0.666f, 0.333f,
                1f, 0.166f,
                0.666f, 0.333f,
                1f, 0.333f,
                1f, 0.166f
        }).position(0);

        uvRegionT = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionT.put(new float[]{
                0.0f, 0.334f,
                0.0f, 0.5f,
                0.33f, 0.334f,
                0.0f, 0.5f,
                0.33f, 0.5f,
                0.33f, 0.334f
        }).position(0);

        uvRegionU = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionU.put(new float[]{
                0.33f, 0.334f,
                0.33f, 0.5f,
                0.666f, 0.334f,
                0.33f, 0.5f,
                0.666f, 0.5f,
                0.666f, 0.334f
        }).position(0);

        uvRegionV = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionV.put(new float[]{
                0.666f, 0.334f,
                0.666f, 0.5f,
                1f, 0.334f,
                0.666f, 0.5f,
                1f, 0.5f,
                1f, 0.334f
        }).position(0);

        uvRegionW = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionW.put(new float[]{
                0.0f, 0.5f,
                0.0f, 0.666f,
                0.33f, 0.5f,
                0.0f, 0.666f,
                0.33f, 0.666f,
                0.33f, 0.5f
        }).position(0);

        uvRegionX = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionX.put(new float[]{
                0.33f, 0.5f,
                0.33f, 0.666f,
                0.666f, 0.5f,
                0.33f, 0.666f,
                0.666f, 0.666f,
                0.666f, 0.5f
        }).position(0);

        uvRegionY = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionY.put(new float[]{
                0.666f, 0.5f,
                0.666f, 0.666f,
                1f, 0.5f,
                0.666f, 0.666f,
                1f, 0.666f,
                1f, 0.5f
        }).position(0);

        uvRegionZ = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionZ.put(new float[]{
                0.0f, 0.666f,
                0.0f, 0.833f,
                0.33f, 0.666f,
                0.0f, 0.833f,
                0.33f, 0.833f,
                0.33f, 0.666f
        }).position(0);

        uvRegionA0Alt = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionA0Alt.put(new float[]{
                0.33f, 0.666f,
                0.33f, 0.833f,
                0.666f, 0.666f,
                0.33f, 0.833f,
                0.666f, 0.833f,
                0.666f, 0.666f
        }).position(0);

        uvRegionB0Alt = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionB0Alt.put(new float[]{
                0.666f, 0.666f,
                0.666f, 0.833f,
                1f, 0.666f,
                0.666f, 0.833f,
                1f, 0.833f,
                1f, 0.666f
        }).position(0);

        uvRegionC0Alt = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvRegionC0Alt.put(new float[]{
                0.0f, 0.833f,
                0.0f, 1f,
                0.33f, 0.833f,
                0.0f, 1f,
                0.33f, 1f,
                0.33f, 0.833f
        }).position(0);
    }

    /**
     * Writes the four digits of stageTimeLimit; with the 1000 that every stage sets, the row reads
     * 1, 0, 0, 0.
     */
    private void updateStageDigits() {
        timerGroup.get(0).bufferIndex = lastDigit(String.valueOf(stageTimeLimit / 1000));
        timerGroup.get(1).bufferIndex = lastDigit(String.valueOf(stageTimeLimit / 100));
        timerGroup.get(2).bufferIndex = lastDigit(String.valueOf(stageTimeLimit / 10));
        timerGroup.get(3).bufferIndex = lastDigit(String.valueOf(stageTimeLimit));
    }

    /**
     * Six digits of n, most significant first. For 4321 the quotients 0, 0, 4, 43, 432 and 4321
     * give 0, 0, 4, 3, 2, 1. A negative n shows the digits of its absolute value, and digits above
     * the hundred-thousands place are dropped.
     */
    private void updateBonusDigits(int n) {
        bonusDigits.get(0).bufferIndex = lastDigit(String.valueOf(n / 100000));
        bonusDigits.get(1).bufferIndex = lastDigit(String.valueOf(n / 10000));
        bonusDigits.get(2).bufferIndex = lastDigit(String.valueOf(n / 1000));
        bonusDigits.get(3).bufferIndex = lastDigit(String.valueOf(n / 100));
        bonusDigits.get(4).bufferIndex = lastDigit(String.valueOf(n / 10));
        bonusDigits.get(5).bufferIndex = lastDigit(String.valueOf(n));
    }

    /**
     * Nine digits of stageScore into hudGroup 0 to 8, most significant first: 1234567 gives 0, 0,
     * 1, 2, 3, 4, 5, 6, 7. The stage updates call it on every frame, whether or not those items
     * are active.
     */
    private void updateScoreDigits() {
        hudGroup.get(0).bufferIndex = lastDigit(String.valueOf(stageScore / 100000000));
        hudGroup.get(1).bufferIndex = lastDigit(String.valueOf(stageScore / 10000000));
        hudGroup.get(2).bufferIndex = lastDigit(String.valueOf(stageScore / 1000000));
        hudGroup.get(3).bufferIndex = lastDigit(String.valueOf(stageScore / 100000));
        hudGroup.get(4).bufferIndex = lastDigit(String.valueOf(stageScore / 10000));
        hudGroup.get(5).bufferIndex = lastDigit(String.valueOf(stageScore / 1000));
        hudGroup.get(6).bufferIndex = lastDigit(String.valueOf(stageScore / 100));
        hudGroup.get(7).bufferIndex = lastDigit(String.valueOf(stageScore / 10));
        hudGroup.get(8).bufferIndex = lastDigit(String.valueOf(stageScore));
    }

    /**
     * The same four-digit split as the stage countdown: a remainingTime of -4321 shows 4, 3, 2, 1.
     */
    private void updateTimeDigits() {
        timeGroup.get(0).bufferIndex = lastDigit(String.valueOf(remainingTime / 1000L));
        timeGroup.get(1).bufferIndex = lastDigit(String.valueOf(remainingTime / 100L));
        timeGroup.get(2).bufferIndex = lastDigit(String.valueOf(remainingTime / 10L));
        timeGroup.get(3).bufferIndex = lastDigit(String.valueOf(remainingTime));
    }

    /**
     * Title-screen animation. All background tiles share one offset computed from tile 0's angle
     * before it advances, x = sin / 3 and y = cos / 1.6. The whole grid therefore circles an
     * ellipse with radii 0.333 and 0.625, completing a lap every 24 units at 15 degrees per unit.
     * Each of the five decor sprites pulses through one sine hump and restarts at 0 when its angle
     * passes 180.
     */
    private void updateDecor(float timeSeconds) {
        Sprite bgSprite = backgroundGroup.get(0);
        double angleRad = (float) Math.toRadians(bgSprite.angle);
        float inputX = (float) Math.sin(angleRad) / 3.0F;
        float inputY = (float) Math.cos(angleRad) / 1.6F;

        bgSprite.angle += timeSeconds * 15.0F;
        if (bgSprite.angle > 360.0F) {
            bgSprite.angle = 0.0F;
        }

        int size = backgroundGroup.items.size();
        for (int i = 0; i < size; i++) {
            bgSprite = backgroundGroup.get(i);
            bgSprite.offsetX = inputX;
            bgSprite.offsetY = inputY;
        }

        // Decor 0: scaleX runs from 0.435 to 0.535 and scaleY from 0.125 to 0.175, one pulse every
        // 1.8 units at 100 degrees per unit.
        Sprite decorSprite = decorGroup.get(0);
        float sinVal = (float) (Math.sin((float) Math.toRadians(decorSprite.angle)) / 20.0D);
        decorSprite.scaleX = sinVal * 2.0F + 0.435F;
        decorSprite.scaleY = sinVal + 0.125F;

        decorSprite.angle = timeSeconds * 100.0F + decorSprite.angle;
        if (decorSprite.angle > 180.0F) {
            decorSprite.angle = 0.0F;
        }

        // Decor 1: sin / 30 gives scaleX from 0.25 to about 0.317 and scaleY from 0.08 to about
        // 0.113, one pulse every 2.25 units.
        decorSprite = decorGroup.get(1);
        sinVal = (float) (Math.sin((float) Math.toRadians(decorSprite.angle)) / 30.0D);
        decorSprite.scaleX = sinVal * 2.0F + 0.25F;
        decorSprite.scaleY = sinVal + 0.08F;

        decorSprite.angle = timeSeconds * 80.0F + decorSprite.angle;
        if (decorSprite.angle > 180.0F) {
            decorSprite.angle = 0.0F;
        }

        // Decor 2 scales evenly from 0.1 to about 0.142, one pulse every 0.9 units at 200 degrees
        // per unit.
        decorSprite = decorGroup.get(2);
        decorSprite.scaleY = decorSprite.scaleX = (float) (Math.sin((float) Math.toRadians(decorSprite.angle)) / 24.0D) + 0.1F;

        float fastStep = timeSeconds * 200.0F;
        decorSprite.angle = decorSprite.angle + fastStep;
        if (decorSprite.angle > 180.0F) {
            decorSprite.angle = 0.0F;
        }

        // Decor 3: scaleX runs from 0.85 to 1.0 and scaleY from 0.115 to 0.165, the fastest pulse
        // at 0.75 units.
        decorSprite = decorGroup.get(3);
        sinVal = (float) (Math.sin((float) Math.toRadians(decorSprite.angle)) / 20.0D);
        decorSprite.scaleX = 3.0F * sinVal + 0.85F;
        decorSprite.scaleY = sinVal + 0.115F;

        decorSprite.angle = timeSeconds * 240.0F + decorSprite.angle;
        if (decorSprite.angle > 180.0F) {
            decorSprite.angle = 0.0F;
        }

        decorSprite = decorGroup.get(4);
        decorSprite.scaleY = decorSprite.scaleX = (float) (Math.sin((float) Math.toRadians(decorSprite.angle)) / 24.0D) + 0.1F;

        decorSprite.angle += fastStep;
        if (decorSprite.angle > 180.0F) {
            decorSprite.angle = 0.0F;
        }
    }

    // Returns the last decimal digit of the given number text.
    private byte lastDigit(String v) {
        // Only the final character is read, so a leading minus sign is ignored: "-38" gives 8 and
        // "7" gives 7. Callers pass String.valueOf of a truncated quotient to pick a decimal
        // place, and the result fits a byte because it is a single digit.
        return Byte.parseByte(v.substring(v.length() - 1));
    }

    /**
     * Each bubble's scaleX shrinks by shrinkRate / 10 per unit of delta, and scaleY is untouched. Stage
     * bubbles have shrinkRate from 5 to 10, so they shrink by 0.5 to 1 per unit. Once any bubble
     * reaches 0 while gameState is 11, the next stage is built: gameState 9, stage plus one,
     * roundCount reset, then startGame.
     */
    private void updateBubbles(float deltaTimeSeconds) {
        boolean isStageEnd = false;
        Sprite bubbleSprite;
        int bubbleCount = bubbleGroup.items.size();

        if (stage != 1) {
            for (int i = 0; i < bubbleCount; i++) {
                bubbleSprite = bubbleGroup.get(i);

                // A bubble at or below 0 is pinned to 0 and marks the stage end. A width that
                // overshoots below 0 on this frame is pinned only on the next call. With a
                // shrinkRate of 8 and a delta of 0.0168, each frame removes about 0.0134.
                if (bubbleSprite.scaleX > 0.0F) {
                    bubbleSprite.scaleX = bubbleSprite.scaleX - bubbleSprite.shrinkRate * deltaTimeSeconds / 10.0F;
                } else {
                    bubbleSprite.scaleX = 0.0F;
                    isStageEnd = true;
                }
            }
        } else {
            for (int i = 0; i < bubbleCount; i++) {
                bubbleSprite = bubbleGroup.get(i);

                if (bubbleSprite.scaleX > 0.0F) {
                    bubbleSprite.scaleX = bubbleSprite.scaleX - bubbleSprite.shrinkRate * deltaTimeSeconds / 10.0F;
                } else {
                    bubbleSprite.scaleX = 0.0F;
                    isStageEnd = true;
                }
            }
        }

        // The stage end takes effect only under gameState 11. Under any other state the bubbles
        // still shrink and stay at 0 without starting a new stage.
        if (isStageEnd && gameState == 11) {
            gameState = 9;
            stage++;
            roundCount = 1;

            startGame();
        }
    }

    /**
     * Reads the size option with a default of 2 and totalScore with a default of 0. The casts need
     * the database to return Integer for both keys, and finally closes the database even if a cast
     * throws.
     */
    private void loadPreferences() {
        GameDatabase db = new GameDatabase(BubbleRenderer.this.context);
        try {
            Object storedValue = db.getValue("optionSize", 2);
            BubbleRenderer.optionSize = (Integer) storedValue;

            storedValue = db.getValue("totalScore", 0);
            totalScore = (Integer) storedValue;
        } finally {
            db.close();
        }
    }

    /**
     * Ends a flash by setting mainSprite's color[1..3] back to exactly 1. color[0] is left alone,
     * so any fade in progress on it continues.
     */
    private void resetFlash() {
        float[] colors = mainSprite.color;
        colors[1] = 1f;
        colors[2] = 1f;
        colors[3] = 1f;
    }

    /**
     * Cursor pulse: the scale follows sin(angle) / 30 + 0.1, from 0.1 to about 0.133, restarting
     * every 0.9 units at 200 degrees per unit. The rotation step of 0.5 degrees is applied per
     * frame rather than scaled by delta, so its speed follows the frame rate.
     */
    private void updateIndicator(float speedValue) {
        cursorSprite.rotation -= 0.5F;
        cursorSprite.angle = speedValue * 200.0F + cursorSprite.angle;
        if (cursorSprite.angle > 180.0F)
            cursorSprite.angle = 0.0F;
        float wave = (float) (Math.sin((float) Math.toRadians(cursorSprite.angle)) / 30.0D);
        cursorSprite.scaleY = cursorSprite.scaleX = wave + 0.1F;
    }

    /**
     * Clears alternateFrame on count bubbles. A random pick that is still flagged is cleared
     * directly. If the pick is already clear, the first flagged bubble in list order is cleared
     * instead. Each counted round clears exactly one flag, so the flagged count drops by count; in
     * stage 1, 45 flags minus 25 leaves 20.
     */
    private void markRandomBubbles(int count) {
        int index;
        Sprite sprite;
        int size = bubbleGroup.items.size();
        int marked = 0;

        while (marked < count) {
            index = (int) GameUtils.randomRange(0.0F, size - 1);
            sprite = bubbleGroup.get(index);

            if (!sprite.alternateFrame) {
                boolean cleared = false;
                for (int i = 0; i < size; i++) {
                    Sprite sp = bubbleGroup.get(i);
                    if (sp.alternateFrame) {
                        sp.alternateFrame = false;
                        cleared = true;
                        break;
                    }
                }
                // Nothing was left to clear: pick again without counting this round
                if (!cleared) {
                    continue;
                }
            } else {
                sprite.alternateFrame = false;
            }
            marked++;
        }
    }

    /**
     * Per-frame update for the growing board. The cursor is shown or hidden at random each frame,
     * and the three score digits refresh when score changes. Every bubble still growing moves its
     * scale by 0.3125 per unit of delta toward the target for the current option.
     */
    private void updateRisingBubbles(float speedValue) {
        cursorSprite.active = GameUtils.randomRange(0.0F, 1.0F) >= 0.5D;

        if (lastScoreShown != score) {
            lastScoreShown = score;

            hudGroup.get(0).bufferIndex = lastDigit(String.valueOf(score / 100));
            hudGroup.get(1).bufferIndex = lastDigit(String.valueOf(score / 10));
            hudGroup.get(2).bufferIndex = lastDigit(String.valueOf(score));
        }
        updateIndicator(speedValue);

        int size = bubbleGroup.items.size();
        boolean allStopped = true;

        for (int i = 0; i < size; i++) {
            Sprite bubble = bubbleGroup.get(i);

            if (!bubble.growing)
                continue;

            float next;
            switch (optionSize) {
                // Option 1 moves the scale down to 0.07, and options 2 and 3 move it up to 0.125
                // and 0.225. A bubble that reaches its target is pinned there and leaves the
                // growing set, and that frame does not count it as moved. For option 3, a climb
                // from 0.05 covers 0.175 in 0.56 units.
                case 1:
                    if (!(bubble.scaleX > 0.07D)) {
                        bubble.scaleX = 0.07F;
                        bubble.scaleY = 0.07F;
                        bubble.growing = false;
                        continue;
                    }
                    next = (float) ((double) bubble.scaleX - (double) speedValue * 0.3125D);
                    break;

                case 2:
                    if (!(bubble.scaleX < 0.125D)) {
                        bubble.growing = false;
                        bubble.scaleX = 0.125F;
                        bubble.scaleY = 0.125F;
                        continue;
                    }
                    next = (float) ((double) speedValue * 0.3125D + (double) bubble.scaleX);
                    break;

                case 3:
                    if (!(bubble.scaleX < 0.225D)) {
                        bubble.growing = false;
                        bubble.scaleX = 0.225F;
                        bubble.scaleY = 0.225F;
                        continue;
                    }
                    next = (float) ((double) speedValue * 0.3125D + (double) bubble.scaleX);
                    break;

                default:
                    continue;
            }
            bubble.scaleX = next;
            bubble.scaleY = next;
            allStopped = false;
        }

        // allStopped stays true when no bubble moved this frame, which includes an empty board and
        // any optionSize outside 1 to 3. gameState then becomes 5 and the cursor's visibility
        // returns to its enabled flag.
        if (allStopped) {
            gameState = 5;
            cursorSprite.active = cursorSprite.enabled;
        }
    }

    /**
     * Each frame moves 132 points from remainingScore into stageScore. The last step can overshoot
     * below zero, and the next frame adds that negative remainder to stageScore, so the total paid
     * is exact. Example: 300 pays 132 three times and leaves -96, then -96 is added, and 396 - 96
     * = 300. The rate is per frame, not per unit of delta. Only gameState 12 moves on to 13 when
     * payment is done.
     */
    private void updateCountdown(float speedValue) {
        int left = remainingScore;
        if (left > 0) {
            left -= 132;
            remainingScore = left;
            stageScore += 132;
            ((BWActivity) context).playClickSound();
        } else {
            stageScore += left;
            remainingScore = 0;
            if (gameState == 12) {
                gameState = 13;
            }
        }

        updateTimeDigits();
        updateStageDigits();
        updateBonusDigits(remainingScore);
        updateScoreDigits();

        mainSprite.rotation -= speedValue * 20F;
    }

    /**
     * Level-select animation: each sprite's rotation swings between -10 and 10 degrees as
     * sin(angle) * 10. The angle advances 200 per unit and restarts at 0 after 360, so a full
     * swing takes 1.8 units. The overlay turns steadily at 30 degrees per unit.
     */
    private void updateLevelSelect(float deltaTime) {
        int size = levelSelectGroup.items.size();
        for (int i = 0; i < size; i++) {
            Sprite part = levelSelectGroup.get(i);
            part.rotation = (float) (Math.sin((float) Math.toRadians(part.angle)) * 10.0D);
            part.angle = 200.0F * deltaTime + part.angle;
            if (part.angle > 360.0F)
                part.angle = 0.0F;
        }
        overlaySprite.rotation = deltaTime * 30.0F + overlaySprite.rotation;
    }

    /**
     * Hit test: returns the first active sprite in list order whose box, centred on posX, posY
     * with the sprite's width and height, contains the point, or null if none does. The edges are
     * strict, so a point exactly on a border misses, and rotation and scale are not considered.
     * The point must be in the same space as posX and posY, such as a point returned by
     * screenToWorld.
     */
    Sprite findSpriteAt(Vector2 screenPos, CompositeSprite group) {
        int size = group.items.size();
        for (int i = 0; i < size; i++) {
            Sprite part = group.get(i);

            if (!part.active)
                continue;

            float halfWidth = part.width / 2.0F;
            if (screenPos.x > part.posX - halfWidth && screenPos.x < halfWidth + part.posX) {
                float halfHeight = part.height / 2.0F;
                if (screenPos.y > part.posY - halfHeight && screenPos.y < halfHeight + part.posY) {
                    return part;
                }
            }
        }
        return null;
    }

    /**
     * Maps a touch in pixels, with the origin at the top left and y pointing down, onto the z = 0
     * plane. It first maps to -1..1 with y flipped, then multiplies x by aspect * 1.5 and y by
     * 1.5. On a 1080 x 1920 surface, (540, 0) becomes (0, 1.5) and (1080, 1920) becomes (0.84375,
     * -1.5). It needs onSurfaceChanged to have stored a non-zero size.
     */
    Vector2 screenToWorld(Vector2 screenPos) {
        Vector2 vector = new Vector2(screenPos.x * 2.0F / screenWidth - 1.0F, screenPos.y * -2.0F / screenHeight + 1.0F);
        vector.x = screenWidth / screenHeight * 1.5F * vector.x;
        vector.y *= 1.5F;
        return vector;
    }

    /**
     * Nine digits of totalScore into scoreGroup 0 to 8. Index 9, the label, is left alone.
     */
    void updateHighScoreDigits() {
        scoreGroup.get(0).bufferIndex = lastDigit(String.valueOf(totalScore / 100000000));
        scoreGroup.get(1).bufferIndex = lastDigit(String.valueOf(totalScore / 10000000));
        scoreGroup.get(2).bufferIndex = lastDigit(String.valueOf(totalScore / 1000000));
        scoreGroup.get(3).bufferIndex = lastDigit(String.valueOf(totalScore / 100000));
        scoreGroup.get(4).bufferIndex = lastDigit(String.valueOf(totalScore / 10000));
        scoreGroup.get(5).bufferIndex = lastDigit(String.valueOf(totalScore / 1000));
        scoreGroup.get(6).bufferIndex = lastDigit(String.valueOf(totalScore / 100));
        scoreGroup.get(7).bufferIndex = lastDigit(String.valueOf(totalScore / 10));
        scoreGroup.get(8).bufferIndex = lastDigit(String.valueOf(totalScore));
    }

    /**
     * Clears roundCount flags through markRandomBubbles and then counts the round. It also sets
     * the shared limit of 1000 and the 9000 ms allowance.
     */
    void startNextStage() {
        stageTimeLimit = 1000;
        shotCount = 0;
        remainingTime = 9000L;
        markRandomBubbles(roundCount);
        roundCount++;
    }

    /**
     * Works like startNextStage, except that it clears exactly one flag whatever roundCount is.
     */
    void startBonusStage() {
        stageTimeLimit = 1000;
        shotCount = 0;
        remainingTime = 9000L;
        markRandomBubbles(1);
        roundCount++;
    }

    /**
     * Runs after surface creation and on every size change. It stores the size for screenToWorld,
     * sets the viewport to the whole surface and rebuilds the projection.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        screenHeight = height;
        screenWidth = width;
        GLES20.glViewport(0, 0, width, height);

        float aspect = (float) width / height;
        // A frustum with left and right at plus and minus aspect, bottom and top at -1 and 1, near
        // 1 and far 10. With the camera at z = 1.5, the sprites on the z = 0 plane lie inside that
        // depth range.
        Matrix.frustumM(projectionMatrix, 0, -aspect, aspect, -1f, 1f, 1f, 10f);
    }

    /**
     * Prepares the free board for updateRisingBubbles by clearing every flag, giving each bubble a
     * random start scale for the current option and marking it growing. Option 1 adds 0.05 to 0.15
     * to the existing scale, option 2 sets a value from -0.1 to 0, and option 3 sets one from 0 to
     * 0.1. Any other option leaves the scale unchanged.
     */
    void randomizeBubbles() {
        float yPos;

        int size = bubbleGroup.items.size();
        for (int i = 0; i < size; i++) {
            Sprite part = bubbleGroup.get(i);
            part.alternateFrame = false;

            switch (optionSize) {
                case 1:
                    yPos = GameUtils.randomRange(0.05f, 0.15f);
                    part.scaleX += yPos;
                    part.scaleY += yPos;
                    break;

                case 2:
                    yPos = GameUtils.randomRange(-0.1f, 0.0f);
                    part.scaleX = yPos;
                    part.scaleY = yPos;
                    break;

                case 3:
                    yPos = GameUtils.randomRange(0.0f, 0.1f);
                    part.scaleX = yPos;
                    part.scaleY = yPos;
                    break;
            }

            part.growing = true;

            // Type 30 is the gameMode 1 bubble, which buildBoard gives random rotations. Those
            // rotations are kept, and all others are straightened.
            if (part.type != 30) {
                part.rotation = 0.0f;
            }
        }
    }

    /**
     * A plain mutable x, y pair, passed to and returned from screenToWorld and findSpriteAt.
     */
    public static class Vector2 {
        float x;
        float y;

        public Vector2() {
            this.x = 0.0f;
            this.y = 0.0f;
        }

        public Vector2(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
