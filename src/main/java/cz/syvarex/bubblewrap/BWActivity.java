/*
 * Runs the bubble-popping game's screen: it hosts the OpenGL renderer, turns touches and the back
 * key into changes to the renderer's public fields (gameState, score, stage and the counters),
 * plays sounds, and manages a banner and an interstitial ad. Each touch is routed by the
 * StateMapper index of game.gameState. A finished round goes through endRound, which adds the
 * round's score to the running total and then either submits it under the saved nick or posts
 * ActivityAction code 2. submitScore saves the score locally and posts it to a server on a
 * background task. loadSounds must run before any play method, because soundPool stays null until
 * then.
 */
package cz.syvarex.bubblewrap;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import cz.syvarex.bubblewrap.BubbleRenderer.Vector2;
import util.HashUtil;
import util.StateMapper;
import dialogs.ChoiceListener;
import dialogs.DismissListener;

public class BWActivity extends AppCompatActivity {

    /**
     * Maps each pointer id to the screen position of its down event. Entries are added on down
     * events in the play and board states and removed on up or cancel only in the board states.
     */
    private final SparseArray<PointF> pointers = new SparseArray<PointF>();
    public  ScoreBoard highScores;
    /**
     * Set only when a new game starts from the menu. submitScore measures the elapsed seconds from
     * this value.
     */
    private long sessionStart;
    public DialogHost menu;
    /**
     * Null until loadSounds creates it. The int fields below hold the sound IDs returned by
     * soundPool.load.
     */
    private SoundPool soundPool;
    private int popSound;
    private int pop2Sound;
    private int pop3Sound;
    private int pop4Sound;
    private int pop5Sound;
    private int reload1Sound;
    private int reload2Sound;
    private int reload3Sound;
    private int reload4Sound;
    private int reload5Sound;
    private int clickSound;
    private int gunBackSound;

    private InterstitialAd interstitialAd;
    /**
     * Counts calls to maybeShowInterstitial, which shows an ad only on every tenth call.
     */
    private int interstitialCounter = 0;
    public final AdManager adManager = new AdManager();

    public BubbleRenderer game;
    /**
     * Static, so it is shared by all instances of this activity. onCreate replaces it with a new
     * view each time it runs.
     */
    public static AdView adView;
    public static String deviceModel = Build.MODEL;

    /**
     * Does nothing for an empty nick. Otherwise it sends seven fields to the score server in the
     * background and saves the nick and stageScore in the local GameDatabase.
     */
    private void submitScore(String nick) {
        if (!nick.isEmpty()) {
            // The submitted level is stageScore, which grows by 1000 for each pop during play.
            int level = game.stageScore;
            // Integer division truncates to whole seconds; for example, 95,400 ms since
            // sessionStart gives 95.
            int totalTime = (int)((System.currentTimeMillis() - sessionStart) / 1000);
            int totalScore = game.totalScore;

            GameDatabase o = new GameDatabase(this);
            String usr = "";
            try {
                // Reads a stored device id. On first use it creates a random UUID and stores it,
                // so later submissions from this device carry the same id.
                usr = o.getValue("deviceuuid", "").toString();
                if (usr.equals("")) {
                    usr = UUID.randomUUID().toString();
                    o.setValue("deviceuuid", usr, "String");
                }
            } finally {
                // Closed in finally so the database is released even if reading or writing fails.
                o.close();
            }

            String model = deviceModel;
            // Models longer than 20 characters are cut to their first 20; shorter ones pass
            // unchanged.
            if (model.length() > 20)
                model = model.substring(0, 20);

            nick.replaceAll("[^\\p{ASCII}]", "");
            String hash = HashUtil.concat(new StringBuilder().append("4").append(level), model, "x2X");
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(hash.getBytes());
                byte messageDigest[] = md.digest();
                StringBuilder hexString = new StringBuilder();
                for (byte aMessageDigest : messageDigest) {
                    StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & aMessageDigest));
                    while (h.length() < 2)
                        h.insert(0, "0");
                    hexString.append(h);
                }
                hash = hexString.toString();
            } catch (NoSuchAlgorithmException e) {
            }

            // Accented letters are replaced by their plain ASCII counterparts
            final String alphaOnly1 = "\u00e1\u00e4\u010d\u010f\u011b\u00e9\u00ed\u013a\u013e\u0148\u00f3\u00f6\u00f4\u0155\u0159\u0161\u0165\u00fa\u00fc\u00fd\u017e\u017a\u00c1\u00c4\u010c\u010e\u011a\u00c9\u00cd\u0139\u0147\u00d3\u00d6\u00d4\u0154\u0158\u00dd\u017d\u0150\u0151\u00d6\u00f6\u0170\u0171\u00dc\u00fc";
            final String alphaOnly2 = "aacdeeillnooorrstuuyzzAACDEEILNOOORRYZOoOoUuUu`";
            StringBuilder sb = new StringBuilder();
            // Each character found at index c of alphaOnly1 is replaced by the character at the
            // same index of alphaOnly2. Characters not in the table are copied as they are.
            for (int i = 0; i < nick.length(); i++) {
                int c = alphaOnly1.indexOf(nick.charAt(i));
                if (c != -1)
                    sb.append(alphaOnly2.charAt(c));
                else
                    sb.append(nick.charAt(i));
            }
            // Removes any non-ASCII character still left after the table lookup, so a letter
            // missing from the table is dropped rather than sent.
            String asciiNick = sb.toString().replaceAll("[^\\p{ASCII}]", "");

            // Stays empty if the package lookup fails. An empty version is then sent and saved.
            String version = "";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) { }

            // The order matters: ScoreSubmitTask reads these by position into p1..p7, so p2 is the
            // level and p7 the device id.
            String[] myTaskParams = { asciiNick, String.valueOf(level),
                    model, String.valueOf(totalTime), version, String.valueOf(totalScore), usr };

            // Runs the network post off the UI thread. submitScore does not wait for it, and the
            // local save below runs whatever the post's outcome.
            new ScoreSubmitTask().execute(myTaskParams);

            o = new GameDatabase(this);
            try {
                String version2 = "";
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    version2 = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) { }

                String dateString = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()).toString();
                // Stores the nick as typed, not the ASCII form. endRound later reads it as
                // lastNick when autosave is on.
                o.setValue("lastNick", nick, "String");
                // The local record stores stageScore, not totalScore.
                o.saveScore(nick, game.stageScore, dateString, version2);

            } finally {
                o.close();
            }
        }
    }


    /**
     * Static, so the task holds no reference to the activity while the request runs.
     */
    private static class ScoreSubmitTask extends AsyncTask<String, Void, Void> {

        /**
         * Expects exactly seven strings, in the order submitScore builds them. Any exception
         * during the post is caught, and the task returns normally.
         */
        @Override protected Void doInBackground(String... m) {
            // Capacity 8 leaves room for the seven form fields.
            List<NameValuePair> p = new ArrayList<NameValuePair>(8);
            p.add(new BasicNameValuePair("p1", m[0]));
            p.add(new BasicNameValuePair("p2", m[1]));
            p.add(new BasicNameValuePair("p3", m[2]));
            p.add(new BasicNameValuePair("p4", m[3]));
            p.add(new BasicNameValuePair("p5", m[4]));
            p.add(new BasicNameValuePair("p6", m[5]));
            p.add(new BasicNameValuePair("p7", m[6]));
            HttpResponse response;
            HttpClient mClient = null;
            try {
                HttpParams params = new BasicHttpParams();
                // Allows 3 seconds to connect and 5 seconds of inactivity per read.
                HttpConnectionParams.setConnectionTimeout(params, 3000);
                HttpConnectionParams.setSoTimeout(params, 5000);
                mClient = new DefaultHttpClient(params);
                ClientConnectionManager mgr = mClient.getConnectionManager();
                HttpParams mParams = mClient.getParams();
                // The second client reuses the first client's connection manager and params, so
                // the timeouts set above still apply.
                mClient = new DefaultHttpClient(mgr, mParams);
                HttpPost httpPost = new HttpPost("https://scores.example/bubblewrap/s.php");
                // The fields go in a URL-encoded form body.
                httpPost.setEntity(new UrlEncodedFormEntity(p));
                response = mClient.execute(httpPost);
                // Only the status code is logged; the response body is never read.
                Log.d("", String.valueOf(response.getStatusLine().getStatusCode()));

            } catch (Exception e) {
            } finally {
                // Shutting the manager down closes its connection, with any response left unread.
                if (mClient != null) mClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Handles the nick dialog's confirm action. The autosave choice is stored before the score is
     * submitted, so the next endRound reads the new setting.
     */
    public static void confirmNick (BWActivity bw, AlertDialog alertDialog, CheckBox autosaveBox, View view) {
        EditText nicknameText = (EditText)alertDialog.findViewById(R.id.nick);
        String nick = nicknameText.getText().toString();
        // An empty name shows a toast and leaves the dialog open. A name of only spaces is not
        // empty and passes this check.
        if (nick.length() == 0)
            GameUtils.showToast(bw, "Please enter your name.");
        else {
            alertDialog.dismiss();

            GameDatabase o = new GameDatabase(bw);
            o.setValue("autosave", autosaveBox.isChecked(), "boolean");
            o.close();
            // The nick is read again from the EditText; it holds the same text checked above.
            bw.submitScore(nicknameText.getText().toString());
            bw.maybeShowInterstitial();
            bw.showBanner();
        }
    }
    /**
     * Sets up a full-screen, keep-awake window, the adaptive banner, the first interstitial load,
     * and the GL renderer when the device supports it. It then creates the menu and score-board
     * helpers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final ActivityManager activityManager = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means OpenGL ES
        // 2.0.
        final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

        setContentView(R.layout.main);
        RelativeLayout adBg = (RelativeLayout) findViewById(R.id.ad_view_container);
        adView = new AdView(this);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adBg.addView(adView);

	Display display = getWindowManager().getDefaultDisplay();
	DisplayMetrics outMetrics = new DisplayMetrics ();
	display.getMetrics(outMetrics);

	float widthPixels = outMetrics.widthPixels;
	float density = outMetrics.density;

	// Converts the screen width to density-independent pixels; for example, 1080 px at density
	// 2.625 gives 411 dp.
	int adWidth = (int) (widthPixels / density);

	// Get adaptive ad size.
	AdSize adSize = AdSize.getPortraitAnchoredAdaptiveBannerAdSize(
	  BWActivity.this, adWidth);

	// Set the adaptive ad size on the ad view.
	adView.setAdSize(adSize);
	AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // When a banner finishes loading, it is made visible unless the game is in state 7, 8 or
        // 9.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded()
            {
                if (game == null) return;
                int gameState = game.gameState;
                // 7, 8 and 9 are the states the menu's touch handlers enter together with
                // hideBanner(). A banner that loads in one of them stays hidden.
                if (gameState != 7 && gameState != 9)
                if (gameState != 8)
                {
                    hideBanner();
                    showBanner();
                }
            }
        });
        // The interstitial is loaded here, again each time the menu opens and after each show.
        adManager.loadInterstitialAd();

        final GLSurfaceView glSurfaceView = (GLSurfaceView)findViewById(R.id.glSurface);

        // Without ES 2 support, game stays null. Later code that guards on game, such as onResume
        // and onDestroy, skips its game work in that case.
        if(supportsEs2) {
        	glSurfaceView.setEGLContextClientVersion(2);
        	game = new BubbleRenderer(this);
            glSurfaceView.setRenderer(game);
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom).setMessage("Your device does not support OpenGL ES 2.0")
            .setCancelable(false).setPositiveButton("OK", new ChoiceListener(this, 0)).create();
            alertDialog.show();
        }

        // Volume control should set media sound level
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        menu = new DialogHost(this, "Bubble Wrap", null, Color.parseColor("#f7d9ff"), Color.parseColor("#a95ebc"));
        highScores = new ScoreBoard(this);
    }

    /**
     * Always returns true, so every touch is consumed here. Any exception thrown while handling it
     * is caught and logged with empty text.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
	try {
            float x = event.getX();
            float y = event.getY();
            Vector2 mouse = new Vector2();
            int action = event.getActionMasked();
            int index = event.getActionIndex();
            int id = event.getPointerId(index);

            // The cases are StateMapper indices, while the values written to game.gameState below
            // are raw states. The two numberings must not be mixed up.
            switch(StateMapper.stateIndex(game.gameState)) {
            // Reacts to any touch action, not only a down, by advancing to the next stage from
            // round 1 and restarting play in state 9.
            case 12:
                {
                    game.gameState = 9;
                    game.stage++;
                    game.roundCount = 1;
                    game.startGame();
                    break;
                }
            case 1:
                // getAction() equals ACTION_DOWN only when the first finger goes down. Later
                // fingers arrive as ACTION_POINTER_DOWN and are ignored here.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mouse.x = x;
                    mouse.y = y;
                    Vector2 worldPos = game.screenToWorld(mouse);
                    Sprite hitSprite = game.findSpriteAt(worldPos, game.decorGroup);
                    if (hitSprite != null) {
                        // bufferIndex tells which menu sprite was touched. Indices with no case do
                        // nothing.
                        switch (hitSprite.bufferIndex) {
                        case 0:
                            playShot(1);
                            game.score = 0;
                            game.buildLevelSelect();
                            game.gameState = 4;
                            break;
			case 1:
                            playShot(1);
                            AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom)
                                    .setMessage("You will be surprised in the next version :-)")
                                    .setCancelable(false).setPositiveButton("OK", DismissListener.INSTANCE).create();

                            alertDialog.show();
			    break;
                        case 9:
                            playShot(1);
                            confirmQuit();
                            break;
                        case 10:
                            playShot(1);
                            game.gameState = 7;
                            hideBanner();
                            menu.show();
                            // AsyncTask.execute(Runnable) runs ActivityAction code 0 on a
                            // background thread, after the menu is shown.
                            AsyncTask.execute(new ActivityAction(this, 0));
                            break;
                        case 11:
                            {
                                playShot(1);
                                // A new game resets the stage, round, stage score and round score,
                                // leaves totalScore as it is, and starts timing the session.
                                game.stage = 1;
                                game.roundCount = 1;
                                game.stageScore = 0;
                                game.score = 0;
                                game.startGame();
                                game.gameState = 9;
                                hideBanner();
                                sessionStart = System.currentTimeMillis();
                            }
                            break;
                        case 12:
                            playShot(1);
                            hideBanner();
                            highScores.showLoader();
                            game.gameState = 8;
                            // Shows the score loader first, then runs ActivityAction code 1 in the
                            // background.
                            AsyncTask.execute(new ActivityAction(this, 1));
                            break;
                        }
                    }
                }
                break;
            case 13:
                {
                    // The first finger down ends the round: it moves to state 15 and runs
                    // endRound.
                    if (action == MotionEvent.ACTION_DOWN) {
                        game.gameState = 15;
                        endRound();
                    }
                    break;
                }
            case 14:
                if (action == MotionEvent.ACTION_DOWN) {
                    game.gameState = 2;
                }
                break;
            case 8:
                {
                    // In play, only down events are handled; each one records the pointer and
                    // hit-tests the bubble group.
                    switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN: {
                            PointF f = new PointF();
                            f.x = event.getX(index);
                            f.y = event.getY(index);

                            pointers.put(id, f);

                            Vector2 v = new Vector2();

                            v.x = f.x;
                            v.y = f.y;


                            Vector2 worldPos = game.screenToWorld(v);

                            Sprite clickedBubble = game.findSpriteAt(worldPos, game.bubbleGroup);
                            if (clickedBubble != null) {
                                // alternateFrame marks a bubble as popped. Only an unpopped bubble
                                // scores, counts a shot and advances the stage logic.
                                if (!clickedBubble.alternateFrame) {
                                    playShot(BubbleRenderer.gameMode);
                                    game.score++;
                                    clickedBubble.alternateFrame = true;

                                    // The first pop starts the countdown: stageDeadline is set to
                                    // now plus remainingTime.
                                    if (!game.timerRunning) {
                                        game.timerRunning = true;
                                        game.stageDeadline = System.currentTimeMillis() + game.remainingTime;
                                    }

                                    // Each pop adds 1000 to stageScore, and submitScore sends
                                    // stageScore as the level and saves it locally. For example, 25
                                    // pops give 25000.
                                    game.stageScore += 1000;
                                    game.shotCount++;
                                    int s = game.stage;
                                    // Each stage ends on its own count: 25 shots in stage 1, 7 in
                                    // stage 2, roundCount 16 in stage 3, and 12 shots in stage 4.
                                    // A negative delta means the deadline has not yet passed; for
                                    // example, a deadline 30,000 ms after the first pop reached at
                                    // 28,000 ms gives -2000 and state 10.
                                    if (s == 1 && game.shotCount == 25) {
                                        long currentTime = System.currentTimeMillis();
                                        long deltaTime = currentTime - game.stageDeadline;
                                        // state 10 when finished before the deadline, 11 otherwise
                                        if (deltaTime < 0)
                                            game.gameState = 10;
                                        else
                                            game.gameState = 11;
                                        // Returning here skips the checks for the other stages.
                                        return true;
                                    }
                                    if (s == 2) {
                                        if (game.shotCount == 7) {
                                            long currentTime = System.currentTimeMillis();
                                            long deltaTime = currentTime - game.stageDeadline;
                                            if (deltaTime < 0) {
                                                game.gameState = 10;
                                            } else {
                                                game.gameState = 11;
                                            }
                                            return true;
                                        }
                                        // For example, with roundCount 4 the next stage starts on
                                        // the third shot.
                                        if (game.shotCount == game.roundCount - 1)
                                            game.startNextStage();
                                    }
                                    // This check reads game.stage again instead of the local s.
                                    if (game.stage == 3) {
                                    	if (game.roundCount == 16) {
                                            long currentTime = System.currentTimeMillis();
                                            long deltaTime = currentTime - game.stageDeadline;
                                            if (deltaTime < 0)
                                                game.gameState = 10;
                                            else
                                                game.gameState = 11;
                                            return true;
                                    	}
                                        // The bonus stage starts on the first shot counted in
                                        // stage 3.
                                        if (game.shotCount == 1) {
                                            game.startBonusStage();
                                        }
                                    }
                                    // Has no return, but nothing after it changes state, so the
                                    // outcome matches the other stages.
                                    if (game.stage == 4 && game.shotCount == 12) {
                                        long currentTime = System.currentTimeMillis();
                                        long deltaTime = currentTime - game.stageDeadline;
                                        if (deltaTime < 0)
                                            game.gameState = 10;
                                        else
                                        	game.gameState = 11;
                                    }
                                }
                                else if (game.timerRunning) {
                                    // Flipper 0 is placed at posY 2 and angle 90, and flipper 1 at
                                    // the mirrored -2 and -90, both with amplitude 1.3. Touching
                                    // an already popped bubble while the timer runs moves the game
                                    // to state 14.
                                    game.flipperGroup.get(0).posY = 2;
                                    game.flipperGroup.get(0).angle = 90;
                                    game.flipperGroup.get(0).rotation = 0;
                                    game.flipperGroup.get(0).amplitude = 1.3f;
                                    game.flipperGroup.get(1).posY = -2;
                                    game.flipperGroup.get(1).angle = -90;
                                    game.flipperGroup.get(1).rotation = 0;
                                    game.flipperGroup.get(1).amplitude = 1.3f;
                                    game.gameState = 14;
                                }
                            }
                        }
                        break;
                    }
                }
                break;
            // Level-select sprites 1..15 form five groups of three: gameMode = (i-1)/3 + 1 and
            // optionSize = (i-1)%3 + 1. For example, sprite 8 gives mode 3 and size 2.
            case 3:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Vector2 point = new Vector2();
                    point.x = x;
                    point.y = y;
                    Vector2 worldPos = game.screenToWorld(point);
                    Sprite hitSprite = game.findSpriteAt(worldPos, game.levelSelectGroup);
                    if (hitSprite != null) {
                        int i = hitSprite.bufferIndex;
                        switch (i) {
                        case 1:
                        case 2:
                        case 3: 
                            BubbleRenderer.optionSize = i;
                            BubbleRenderer.gameMode = 1;
                            game.buildBoard();
                            game.gameState = 5;
                            break;
                        case 4:
                        case 5:
                        case 6:
                            BubbleRenderer.optionSize = i - 3;
                            BubbleRenderer.gameMode = 2;
                            game.buildBoard();
                            game.gameState = 5;
                            break;
                        case 7:
                        case 8:
                        case 9:
                            BubbleRenderer.optionSize = i - 6;
                            BubbleRenderer.gameMode = 3;
                            game.buildBoard();
                            game.gameState = 5;
                            break;
                        case 10:
                        case 11:
                        case 12:
                            BubbleRenderer.optionSize = i - 9;
                            BubbleRenderer.gameMode = 4;
                            game.buildBoard();
                            game.gameState = 5;
                            break;
                        case 13:
                        case 14:
                        case 15:
                            BubbleRenderer.optionSize = i - 12;
                            BubbleRenderer.gameMode = 5;
                            game.buildBoard();
                            game.gameState = 5;
                            break;
                        }
                        // Plays for any sprite that was hit, including indices outside 1..15.
                        // Those keep the previous gameMode and do not build a board.
                        playShot(BubbleRenderer.gameMode);

                    }
                }
                break;
            // Free popping on a board: the cursor sprite is tested first, and only a miss falls
            // through to the bubbles.
            case 4:
            case 5:
                {
                    switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN: {
		        PointF f = new PointF();
	                f.x = event.getX(index);
	                f.y = event.getY(index);

	                pointers.put(id, f);

		        Vector2 v = new Vector2();
		        v.x = f.x;
		        v.y = f.y;

	                Vector2 worldPos = game.screenToWorld(v);

	                // Hit test against the cursor sprite's bounding box
        	        Sprite hitSprite = game.cursorSprite;
        	        float halfWidth = hitSprite.width / 2.0f;
        	        float halfHeight = hitSprite.height / 2.0f;
        	        // The bounds are strict, so a touch exactly on the edge misses. For example, a
        	        // cursor at (0,0) with width 2 and height 1 accepts x in (-1,1) and y in
        	        // (-0.5,0.5).
        	        if (!(worldPos.x > hitSprite.posX - halfWidth && worldPos.x < hitSprite.posX + halfWidth
        	                && worldPos.y > hitSprite.posY - halfHeight && worldPos.y < hitSprite.posY + halfHeight)) {
        	            hitSprite = null;
        	        }
	                // A cursor hit plays the reload sound, reshuffles the bubbles, moves to state
	                // 6, and hides the cursor until the next pop.
	                if (hitSprite != null) {
	                    playReloadSound(BubbleRenderer.gameMode);
	                    game.randomizeBubbles();
        	            game.gameState = 6;
                            game.cursorSprite.active = false;
	                    return true;
	                }
		        hitSprite = game.findSpriteAt(worldPos, game.bubbleGroup);
		        if (hitSprite != null) {
	                    if (!hitSprite.alternateFrame) {
		    	        // Popping a bubble makes the cursor available, so the reload button
		    	        // appears only after at least one pop.
		    	        game.cursorSprite.active = true;
		    	        game.cursorSprite.enabled = true;
		    	        playShot(BubbleRenderer.gameMode);
	                        game.score++;
        	                // Sprites of type 34 keep their rotation; all other popped bubbles get
        	                // a random angle from 0 to 360.
        	                if (hitSprite.type != 34) {
                	            hitSprite.rotation = GameUtils.randomRange(0, 360);
        	                }
	                        hitSprite.alternateFrame = true;
	                     } else {
        	                // Touching an already popped bubble only spins it again, with no sound
        	                // and no score.
        	                if (hitSprite.type != 34) {
                	            hitSprite.rotation = GameUtils.randomRange(0, 360);
		                }
		            }
		        }
                    }
                    break;
                    // Up, cancel and pointer-up all remove the pointer's stored position.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        pointers.remove(id);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                        pointers.remove(id);
                        break;
                    }
                }
                break;
            }
    } catch (Exception ex) {
	Log.d("", "");
    }

        // Also reached after a caught exception, so a failed touch is still reported as handled.
        return true;
    }

    public void onFlipperSwing() {
        // Plays the gun-back sound.
        playGunBackSound();
    }

    /**
     * The flippers came to rest: the round ends as a tap in that state ends it.
     */
    public void onFlipperStopped() {
        // runOnUiThread runs endRound at once when already on the UI thread, and otherwise posts
        // it there.
        runOnUiThread(this::endRound);
    }

    public void onTallyStep() {
        // Plays the plain pop sound.
        playPop();
    }

    public void playPop() {
        soundPool.play(popSound, 1, 1, 1, 0, 1f);
    }

    /**
     * Picks the pop sound by game mode; mode 1 and any unknown mode use popSound. Volumes are
     * random per channel for a varied stereo pop.
     */
    public void playShot(int mode) {
        float leftVol = GameUtils.randomRange(0.1f, 1);
        float rightVol = GameUtils.randomRange(0.1f, 1);

        if (mode == 3) {
            // Mode 3 is quieter, with each channel between 0 and 0.6, and played at a higher rate
            // of 1.5 to 2.5.
            soundPool.play(pop2Sound, GameUtils.randomRange(0, 0.6f), GameUtils.randomRange(0, 0.6f), 1, 0, GameUtils.randomRange(1.5f, 2.5f));
        }
        else if (mode == 2) {
        	soundPool.play(pop3Sound, leftVol, rightVol, 1, 0, GameUtils.randomRange(0.75f, 1));
        }
        else if (mode == 4) {
        	soundPool.play(pop4Sound, leftVol, rightVol, 1, 0, GameUtils.randomRange(0.75f, 1));
        }
        else if (mode == 5) {
        	soundPool.play(pop5Sound, leftVol, rightVol, 1, 0, GameUtils.randomRange(0.75f, 1));
        }
        else {
            soundPool.play(popSound, leftVol, rightVol, 1, 0, GameUtils.randomRange(0.75f, 1));
        }
    }

    /**
     * Picks the reload sound by game mode, with mode 1 and unknown modes falling back to reload1.
     * Mode 3 is slightly louder on the left channel.
     */
    public void playReloadSound(int mode) {
        if (mode == 3) {
            soundPool.play(reload3Sound, 0.5f, 0.4f, 1, 0, GameUtils.randomRange(1.0f, 1));
        }
        else if (mode == 2) {
        	soundPool.play(reload2Sound, 0.5f, 0.5f, 1, 0, GameUtils.randomRange(1.0f, 1));
        }
        else if (mode == 4) {
        	soundPool.play(reload4Sound, 0.5f, 0.5f, 1, 0, GameUtils.randomRange(1.0f, 1));
        }
        else if (mode == 5) {
        	soundPool.play(reload5Sound, 0.5f, 0.5f, 1, 0, GameUtils.randomRange(1.0f, 1));
        }
        else {
            soundPool.play(reload1Sound, 0.5f, 0.5f, 1, 0, GameUtils.randomRange(1.0f, 1));
        }
    }

    /**
     * Shows the banner view and enables it again.
     */
    public void showBanner() {
        adView.setVisibility(View.VISIBLE);
        adView.setEnabled(true);
    }

    /**
     * Adds the round's score to totalScore and clears it. Then, if autosave is on, it submits
     * under the last nick (default "Guest") and posts ActivityAction code 3. Otherwise it posts
     * code 2.
     */
    public void endRound() {
        game.totalScore += game.score;
        game.score = 0;
        game.updateHighScoreDigits();

        // While the activity is finishing, the score is still added to the total, but nothing is
        // read, submitted or posted.
        if (!isFinishing()) {
            GameDatabase o = new GameDatabase(BWActivity.this);
            // The defaults apply when no value is stored: autosave false and nick "Guest".
            boolean autosave = (Boolean)o.getValue("autosave", false);
            String lastNick = (String)o.getValue("lastNick", "Guest");
            o.close();
            if (!autosave) {
                // Posting to the main looper's Handler keeps the dialog step on the UI thread,
                // even when endRound runs elsewhere.
                new Handler(Looper.getMainLooper()).post(new ActivityAction(BWActivity.this, 2));
            } else {
                submitScore(lastNick);
                new Handler(Looper.getMainLooper()).post(new ActivityAction(BWActivity.this, 3));
            }
        }
    }

    @Override
    public void onDestroy() {
	// optionSize and totalScore are persisted before sounds, sprite groups and the banner are
	// released. Without GLES 2 there is no game, and without its loading frame no sounds.
	if (game != null) {
	GameDatabase bwDb = new GameDatabase(this);
	try {
	    bwDb.setValue("optionSize", BubbleRenderer.optionSize, "int");
	    bwDb.setValue("totalScore", game.totalScore, "int");
	} finally {
	    bwDb.close();
	}

        if (soundPool != null) soundPool.release();

	game.clearGroups();
	}
        // The banner is destroyed even when there is no game.
        adView.destroy();
        super.onDestroy();

    }

    /**
     * Only the back key is handled, routed by the same StateMapper index as touches. Every path
     * returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch(StateMapper.stateIndex(game.gameState)) {
                case 1:
                    // From the main menu, back asks whether to quit.
                    confirmQuit();
                    return false;
                case 3:
                    playShot(1);
                    game.updateHighScoreDigits();
                    // Returns to state 2 and shows the banner again.
                    game.gameState = 2;
            showBanner();
            break;

            case 4:
                playShot(1);
                // Adds the round's score to the total and stays in state 4.
                game.totalScore += game.score;
                game.score = 0;
                game.gameState = 4;
                maybeShowInterstitial();
                return false;
            case 7:
                playShot(1);
                // With the score pager hidden, back does nothing. With it shown, back hides it and
                // returns to state 2.
                if (!highScores.isPagerVisible()) {
                    return false;
                } else {
                    highScores.hidePager();
                    game.gameState = 2;
                }
                maybeShowInterstitial();
            showBanner();
            break;

            case 6:
                playShot(1);
                // Closes the menu dialog only if it is open; the interstitial counter advances
                // either way.
                if (menu.isShowing()) {
                    game.gameState = 2;
                    menu.hide();
                    showBanner();
                }
                maybeShowInterstitial();
                return false;

            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                // Leaving any of the play indices adds the round's score to the total, refreshes
                // the high-score digits and returns to state 2.
                game.totalScore += game.score;
                game.score = 0;
                game.updateHighScoreDigits();
                game.gameState = 2;
                maybeShowInterstitial();
            showBanner();
            break;

            default:
                return false;
            }

        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        KeyguardManager manager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
        while (manager.inKeyguardRestrictedInputMode());
    }

    @Override
    protected void onResume() {
	// game is null when ES 2 is unsupported, hence the guard; otherwise lastFrameTime is reset to
	// 0 before the activity resumes.
	if (game != null) game.lastFrameTime = 0;
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The dialog cannot be cancelled, so the player must pick Yes, handled by ChoiceListener code
     * 1, or No, which only dismisses.
     */
    public void confirmQuit() {
            AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom).setMessage("Quit the game?")
            .setCancelable(false).setPositiveButton("Yes", new ChoiceListener(this, 1)).setNegativeButton("No", DismissListener.INSTANCE).create();
            alertDialog.show();
        
    }

    /**
     * GONE, unlike INVISIBLE, also removes the banner from the layout so it takes no space.
     */
    public void hideBanner() {
        adView.setVisibility(View.GONE);
        adView.setEnabled(false);
    }

    /**
     * Loads the interstitial into interstitialAd. maybeShowInterstitial skips showing while the
     * reference is null.
     */
    public class AdManager {
        public void loadInterstitialAd() {
	AdRequest adRequest2 = new AdRequest.Builder().build();

        InterstitialAd.load(BWActivity.this, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest2,
	    new InterstitialAdLoadCallback() {
	        @Override
	        public void onAdLoaded(@NonNull InterstitialAd ads) {
	            // The interstitialAd reference will be null until
	            // an ad is loaded.
	            interstitialAd = ads;
	            Log.d("BWActivity", "onAdLoaded");
	        }

	        @Override
	        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
	            Log.d("BWActivity", loadAdError.getMessage());
	            interstitialAd = null;
	        }
	    });
        }
    }

    /**
     * Counts every call, but shows only on every tenth call when an ad is loaded; for example, on
     * calls 10, 20 and 30. If nothing is loaded on call 10, the next chance is call 20.
     */
    public void maybeShowInterstitial() {
	interstitialCounter++;
	if (interstitialAd != null && interstitialCounter % 10 == 0) {
	    interstitialAd.show(this);
	    // An interstitial shows once: the next one is loaded in its place.
	    interstitialAd = null;
	    adManager.loadInterstitialAd();
	}
    }

    /**
     * Creates a pool that plays at most 4 sounds at once and loads all twelve clips. SoundPool
     * loads them asynchronously, so a clip played before its load finishes stays silent.
     */
    public void loadSounds(Context context) {
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        popSound = soundPool.load(context, R.raw.pop, 1);
        pop2Sound = soundPool.load(context, R.raw.pop2, 1);
        pop3Sound = soundPool.load(context, R.raw.pop3, 1);
        pop4Sound = soundPool.load(context, R.raw.pop4, 1);
        pop5Sound = soundPool.load(context, R.raw.pop5, 1);
        reload1Sound = soundPool.load(context, R.raw.reload1, 1);
        reload2Sound = soundPool.load(context, R.raw.reload2, 1);
        reload3Sound = soundPool.load(context, R.raw.reload3, 1);
        reload4Sound = soundPool.load(context, R.raw.reload4, 1);
        reload5Sound = soundPool.load(context, R.raw.reload5, 1);
        clickSound = soundPool.load(context, R.raw.click, 1);
        gunBackSound = soundPool.load(context, R.raw.gunback, 1);
    }

    public void playClickSound() {
        // Both bounds of the rate are 1.0; the click plays at half volume on both channels.
        soundPool.play(clickSound, 0.5f, 0.5f, 1, 0, GameUtils.randomRange(1.0f, 1));
    }

    public void playGunBackSound() {
        // Uses the same fixed half volume and rate bounds as the click.
        soundPool.play(gunBackSound, 0.5f, 0.5f, 1, 0, GameUtils.randomRange(1.0f, 1));
    }
}
