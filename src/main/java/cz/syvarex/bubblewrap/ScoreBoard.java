/*
 * Fetches the online score lists and status counters over HTTP, parses the JSON replies into
 * fields, and shows the lists as four swipeable pages with icon tabs. The constructor wires the
 * loader, pager and tab views from the activity. loadScores must succeed before showResults,
 * because showResults reads the lists, the world-wide count and the own scores that loadScores
 * fills. showResults rebuilds the pages and then posts setupTabs to the main thread, which
 * attaches the adapter, draws the tab icons, and swaps the loader for the pager.
 */
package cz.syvarex.bubblewrap;

import android.content.Context;
import android.net.ParseException;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreBoard {


    /**
     * Runs on the main thread via the post in showResults, after the pages have been added, so
     * getTabCount matches the page count. Setting the adapter again makes the pager and tabs
     * rebuild from the fresh pages. Each tab gets the custom layout before its image is set,
     * because setTabAlpha later reads the image from that custom view.
     */
    public static void setupTabs(ScoreBoard scoreBoard) {
        scoreBoard.pager.setAdapter(scoreBoard.pagerAdapter);
        // Set icons to tabs
        for (int i = 0; i < scoreBoard.tabLayout.getTabCount(); i++) {
            scoreBoard.tabLayout.getTabAt(i).setCustomView(R.layout.score_tab_item);
            // The first tab starts selected, so it keeps full alpha while tabs 1 to 3 start dimmed
            // to 80 of 255, the same values the selection listener uses.
            if (i == 0) {
                ((ImageView) scoreBoard.tabLayout.getTabAt(i).getCustomView().findViewById(R.id.image)).setImageResource(R.drawable.scores_daily);

            } else if (i == 1) {
                ((ImageView) scoreBoard.tabLayout.getTabAt(i).getCustomView().findViewById(R.id.image)).setImageResource(R.drawable.scores_monthly);
                ((ImageView) scoreBoard.tabLayout.getTabAt(i).getCustomView().findViewById(R.id.image)).setImageAlpha(80);
            } else if (i == 2) {
                ((ImageView) scoreBoard.tabLayout.getTabAt(i).getCustomView().findViewById(R.id.image)).setImageResource(R.drawable.scores_lifetime);
                ((ImageView) scoreBoard.tabLayout.getTabAt(i).getCustomView().findViewById(R.id.image)).setImageAlpha(80);

            } else if (i == 3) {
                ((ImageView) scoreBoard.tabLayout.getTabAt(i).getCustomView().findViewById(R.id.image)).setImageResource(R.drawable.scores_yours);
                ((ImageView) scoreBoard.tabLayout.getTabAt(i).getCustomView().findViewById(R.id.image)).setImageAlpha(80);
            }
        }


        // The spinner is hidden only once the tabs are built, so the user never sees an empty
        // pager.
        scoreBoard.loader.setVisibility(View.GONE);
        scoreBoard.pager.setVisibility(View.VISIBLE);

        // consume touches on the tab strip
        LinearLayout vg = (LinearLayout) scoreBoard.tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            View tabViewChild = vg.getChildAt(j);
            // Returning true consumes each touch on a tab view, so tapping a tab does nothing;
            // pages change only by swiping, and the tab selection follows the pager through
            // setupWithViewPager.
            tabViewChild.setOnTouchListener((v, event) -> true);
        }
    }

    /**
     * Returns a 1-based rank, or -1 when the list is null or has no match; both sides are trimmed
     * first, so for nicks ann then bob, the name " bob " gives 2.
     */
    private int findPosition(String name, ArrayList<ScoreEntry> scores) {
        if (scores != null) {
            for (int i = 0; i < scores.size(); i++) {
                if (scores.get(i).nick.trim().equals(name.trim())) {
                    return i + 1;
                }
            }
        }
        return -1;
    }

    /**
     * The context must be a BWActivity, since the views and the fragment manager come from it.
     */
    ScoreBoard(Context context) {
        BWActivity activity = (BWActivity) context;
        this.context = context;
        // Initialize the adapter
        loader = activity.findViewById(R.id.loader);
        pager = activity.findViewById(R.id.pager);
        pagerAdapter = new ScorePagerAdapter(activity.getSupportFragmentManager());
        tabLayout = activity.findViewById(R.id.tab_layout);
        // Links the tabs to the pager, so there is one tab per page and a swipe moves the selected
        // tab.
        tabLayout.setupWithViewPager(pager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            // onTabUnselected dims the tab image to 80 and onTabSelected restores it to 255. This
            // matches the initial state set in setupTabs.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                pagerAdapter.setTabAlpha(tab.getPosition(), tabLayout, 80);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pagerAdapter.setTabAlpha(tab.getPosition(), tabLayout, 255);
            }
        });
    }

    void hidePager() {
        pager.setVisibility(View.GONE);
    }

    void hideLoader() {
        loader.setVisibility(View.GONE);
    }

    boolean isPagerVisible() {
        return pager.getVisibility() == View.VISIBLE;
    }

    void showLoader() {
        loader.setVisibility(View.VISIBLE);

    }

    /**
     * Each position text is chosen by the rank from findPosition; any rank above zero shows the
     * number, and -1 shows the not-yet text.
     */
    void showResults() {
        String yourName = GameUtils.loadNick(((BWActivity) context));
        int positionDaily = findPosition(yourName, dailyScores);
        int positionMonthly = findPosition(yourName, monthlyScores);
        int positionAllTime = findPosition(yourName, allTimeScores);
        // For rank 7 the text is "your best position:" followed by two newlines and 7;
        // ScoresFragment enlarges the part after the colon and two newlines.
        String dailyPosition = positionDaily > 0 ? "your best position:\n\n" + positionDaily : "you are not\nin this score board\nyet :-)";
        String monthlyPosition = positionMonthly > 0 ? "your best position:\n\n" + positionMonthly : "you are not\nin this score board\nyet :-)";
        String allTimePosition = positionAllTime > 0 ? "your best position:\n\n" + positionAllTime : "you are not\nin this score board\nyet :-)";
        // Formats the count with the default locale's grouping, so 1234567 becomes 1,234,567 in an
        // English locale.
        String count = String.format(Locale.getDefault(), "%,d", worldPlayed);
        String countRelax = String.format(Locale.getDefault(), "%,d", 99999);

        // Pages are cleared before being re-added, so calling showResults again replaces the four
        // pages rather than appending more.
        pagerAdapter.clearPages();
        pagerAdapter.addPage(ScoresFragment.newInstance(dailyPosition, "You can swipe\nto side", dailyScores, yourName), "TODAYS");
        pagerAdapter.addPage(ScoresFragment.newInstance(monthlyPosition, "", monthlyScores, yourName), "MONTH");
        pagerAdapter.addPage(ScoresFragment.newInstance(allTimePosition, "total popped\n\n" + count, allTimeScores, yourName), "ALL TIME");
        // The own-score page gets "-1" as player name, so the row highlight only marks an entry
        // whose nick is exactly "-1".
        pagerAdapter.addPage(ScoresFragment.newInstance("", "carry on :-)\n\n", ownScores, "-1"), "YOUR");
        pager.setPageTransformer(true, new NoOpPageListener());
        // Posting to the main looper runs setupTabs on the UI thread after the current message
        // finishes, whatever thread called showResults.
        new Handler(Looper.getMainLooper()).post(() -> setupTabs(this));
    }

    /**
     * Returns false when the request or the read fails, leaving the previous lists untouched;
     * otherwise it replaces all three lists, worldPlayed and ownScores. It does network I/O, so it
     * must not run on the Android main thread.
     */
    boolean loadScores() {
        InputStream inputStream = null;
        try {
            BasicHttpParams params = new BasicHttpParams();
            // Connect waits up to 3000 ms and each socket read up to 5000 ms; a timeout throws and
            // ends in the catch below.
            HttpConnectionParams.setConnectionTimeout(params, 3000);
            HttpConnectionParams.setSoTimeout(params, 5000);
            HttpClient httpClient = new DefaultHttpClient(params);
            ClientConnectionManager mgr = httpClient.getConnectionManager();
            // The second client reuses the first client's connection manager and parameters, so it
            // keeps the same timeouts.
            httpClient = new DefaultHttpClient(mgr, httpClient.getParams());
            HttpGet httpGet = new HttpGet(new URI("https://scores.example/bubblewrap/getscores.php"));

            // Any failure here, including a bad URI or unreachable host, is caught below and
            // yields false before any field changes.
            HttpEntity httpEntity = httpClient.execute(httpGet).getEntity();
            inputStream = httpEntity.getContent();


        } catch (Exception e) {
            e.printStackTrace();
            return false;


        }
        String jsonString = "";

        try {
            // Reads with a buffer of only 8 chars; the size affects speed only, not the text read.
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(inputStream), 8);
            StringBuilder builder = new StringBuilder();
            // The first line is appended before the loop so that lines are joined with a newline
            // between them and no trailing newline.
            String line = reader.readLine();
            builder.append(line);
            while ((line = reader.readLine()) != null) {
                builder.append("\n").append(line);
            }
            inputStream.close();
            jsonString = builder.toString();

        } catch (Exception e) {

            e.printStackTrace();
            // Closing is attempted even after a read failure, and any exception from the close is
            // ignored.
            try { inputStream.close(); } catch (Exception closeE) { }
            return false;
        }
        try {
            // The reply is an array of arrays: index 0 holds all-time entries, 1 daily, 2 monthly,
            // and 3 objects carrying the world-wide count; each entry needs nick, score, date and
            // ver keys.
            JSONArray jA = new JSONArray(jsonString);
            allTimeScores = new ArrayList<>();
            // Index 0 fills the all-time list; a missing key throws JSONException, leaving that
            // list only partly filled.
            int limit = jA.getJSONArray(0).length();
            for (int i = 0; i < limit; i++) {
                JSONObject jsonObject = jA.getJSONArray(0).getJSONObject(i);
                ScoreBoard.ScoreEntry scre = new ScoreBoard.ScoreEntry();
                scre.nick = jsonObject.getString("nick");
                scre.score = jsonObject.getInt("score");
                scre.date = jsonObject.getString("date");
                scre.version = jsonObject.getString("ver");
                allTimeScores.add(scre);
            }

            monthlyScores = new ArrayList<>();

            // Index 2 is the monthly list, read before the daily one at index 1.
            int limitM = jA.getJSONArray(2).length();
            for (int i = 0; i < limitM; i++) {
                JSONObject jsonObject = jA.getJSONArray(2).getJSONObject(i);
                ScoreBoard.ScoreEntry scre = new ScoreBoard.ScoreEntry();
                scre.nick = jsonObject.getString("nick");
                scre.score = jsonObject.getInt("score");
                scre.date = jsonObject.getString("date");
                scre.version = jsonObject.getString("ver");
                monthlyScores.add(scre);
            }

            dailyScores = new ArrayList<>();

            // Index 1 is the daily list.
            int limitD = jA.getJSONArray(1).length();
            for (int i = 0; i < limitD; i++) {

                JSONObject jsonObject = jA.getJSONArray(1).getJSONObject(i);
                ScoreBoard.ScoreEntry scre = new ScoreBoard.ScoreEntry();
                scre.nick = jsonObject.getString("nick");
                scre.score = jsonObject.getInt("score");
                scre.date = jsonObject.getString("date");
                scre.version = jsonObject.getString("ver");
                dailyScores.add(scre);
            }

            // world-wide played count
            worldPlayed = jA.getJSONArray(3).getJSONObject(jA.getJSONArray(3).length()-1).getInt("worldplayed");

            // own scores
            GameDatabase gameDatabase = new GameDatabase(context);
            // The database is closed in finally, so it is released even if getTopScores throws;
            // the world-wide count above comes from the last object of index 3, so with three
            // objects it reads the one at index 2.
            try {
                ownScores = gameDatabase.getTopScores();
            } finally {
                gameDatabase.close();
            }


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return true;


    }

    /**
     * Uses the same request and read steps as loadScores on a different endpoint, then copies the
     * numbers of arrays 0, 2 and 1 into the all-time, monthly and daily status arrays. A failed
     * request or read returns early and leaves the arrays as they were.
     */
    void loadStatus() {
        Log.d("******", "##### Processing status data from API");
        long start = System.currentTimeMillis();
        InputStream inputStream = null;
        try {
            BasicHttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 3000);
            HttpConnectionParams.setSoTimeout(params, 5000);
            HttpClient httpClient = new DefaultHttpClient(params);
            ClientConnectionManager mgr = httpClient.getConnectionManager();
            httpClient = new DefaultHttpClient(mgr, httpClient.getParams());
            HttpGet httpGet = new HttpGet(new URI("https://scores.example/bubblewrap/getstatus.php"));

            HttpEntity httpEntity = httpClient.execute(httpGet).getEntity();
            inputStream = httpEntity.getContent();


        } catch (Exception e) {
            e.printStackTrace();
            return;

        }
        String jsonString = "";

        try {
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(inputStream), 8);
            StringBuilder builder = new StringBuilder();
            String line = reader.readLine();
            builder.append(line);
            while ((line = reader.readLine()) != null) {
                builder.append("\n").append(line);
            }
            inputStream.close();
            jsonString = builder.toString();

        } catch (Exception e) {

            e.printStackTrace();
            try { inputStream.close(); } catch (Exception closeE) { }
            return;
        }
        try {
            JSONArray jA = new JSONArray(jsonString);


            // Values are stored from slot 0 upward, so slots past the received count keep whatever
            // an earlier call stored there.
            int limit = jA.getJSONArray(0).length();
            for (int i = 0; i < limit; i++) {
                long num = jA.getJSONArray(0).getLong(i);
                allTimeStatus[i] = num;
            }

            int limitM = jA.getJSONArray(2).length();
            for (int i = 0; i < limitM; i++) {
                long num = jA.getJSONArray(2).getLong(i);
                monthlyStatus[i] = num;
            }

            int limitD = jA.getJSONArray(1).length();
            for (int i = 0; i < limitD; i++) {
                long num = jA.getJSONArray(1).getLong(i);
                dailyStatus[i] = num;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Logs the elapsed time in milliseconds from the start of the request to the end of
        // parsing.
        Log.d("******", "##### Done in " + (System.currentTimeMillis() - start) + "ms.............");


    }

    private final ScorePagerAdapter pagerAdapter;
    /**
     * These lists stay null until loadScores parses a reply; findPosition and the fragment's
     * adapter both accept null.
     */
    private ArrayList<ScoreBoard.ScoreEntry> allTimeScores;
    private ArrayList<ScoreBoard.ScoreEntry> monthlyScores;
    private ArrayList<ScoreBoard.ScoreEntry> dailyScores;
    /**
     * Package-visible and filled from the local database rather than the network reply.
     */
    ArrayList<ScoreBoard.ScoreEntry> ownScores;
    private final Context context;
    private final SpinKitView loader;
    private final ViewPager pager;
    private final TabLayout tabLayout;
    private int worldPlayed;
    /**
     * Each status array has a fixed capacity of 10000 slots.
     */
    private final long[] dailyStatus = new long[10000];
    private final long[] monthlyStatus = new long[10000];
    private final long[] allTimeStatus = new long[10000];

    // No-op implementation handed to the pager
    public static class NoOpPageListener implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
        }
    }


    /**
     * Serves pages from two parallel lists where the fragment and the title at the same index form
     * one page.
     */
    private static class ScorePagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public ScorePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            // saved state is ignored
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        /**
         * Appends to both lists together, so their sizes and indexes always match.
         */
        void addPage(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        void clearPages() {
            fragments.clear();
            titles.clear();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every item as changed makes the pager drop and recreate its fragments
            // after clearPages and addPage, rather than reusing old ones by position.
            return POSITION_NONE;
        }

        /**
         * Alpha runs from 0 to 255; the listener passes 255 for the selected tab and 80 for the
         * one just left.
         */
        public void setTabAlpha(int position, TabLayout tabLayout, int alpha) {
            // get View of tab
            View view = tabLayout.getTabAt(position).getCustomView();
            // The custom view is null until setupTabs assigns it, so selection events that come
            // before then are skipped.
            if (view != null) {
                ((ImageView) view.findViewById(R.id.image)).setImageAlpha(alpha);
            }
        }
    }

    /**
     * Serializable so that a list of entries can be put into a fragment Bundle with
     * putSerializable.
     */
    static class ScoreEntry implements Serializable {
        String nick;
        long score;
        String date;
        String version;
    }

}
