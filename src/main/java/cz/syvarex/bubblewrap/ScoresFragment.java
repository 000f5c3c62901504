/*
 * Shows one score page: a left text with the player's rank, a right text, and a list of entries in
 * a RecyclerView. newInstance packs the texts, entries and player name into a Bundle; onCreate
 * unpacks them into fields, and onCreateView builds the views from those fields. The inner adapter
 * colours the rows by rank, makes the top three bold, and highlights rows whose nick matches the
 * player name.
 */
package cz.syvarex.bubblewrap;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ScoresFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ScoresFragment extends Fragment {
    /**
     * Starts as an empty list so the adapter has something to show when no arguments are given;
     * onCreate may replace it with a null list, which getItemCount treats as zero rows.
     */
    private ArrayList<ScoreBoard.ScoreEntry> scores = new ArrayList<>();
    private String textLeft;
    private String textRight;
    /**
     * Defaults to empty so the trimmed comparison in the adapter works without arguments.
     */
    private String playerName = "";

    public ScoresFragment() {
    }

    /**
     * Shows a toast with the player name and the stored "u" preference on its own line, which
     * reads "null" when the preference is unset. Returns true so the long click counts as handled.
     */
    public static boolean shareScores(ScoresFragment fragment, View view) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(fragment.getContext());
        String u = sharedPref.getString("u", null);
        GameUtils.showToast(Objects.requireNonNull(fragment.getContext()), fragment.playerName + "\n" + u);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching to the container, since the pager adds the view itself.
        View viewRoot = inflater.inflate(R.layout.fragment_scores, container, false);

        // Set up the recycler view
        RecyclerView recyclerView = (RecyclerView) viewRoot.findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // The adapter gets the list read in onCreate, so onCreate must run before this method.
        recyclerView.setAdapter(new ScoreListAdapter(scores));

        TextView textLeftView = viewRoot.findViewById(R.id.textLeft);
        // An empty left text hides the view entirely, so the own-score page, which gets an empty
        // left text, shows no rank panel.
        if (textLeft.length() > 0) {

            SpannableString spanString = new SpannableString(textLeft);
            // Starts the span 3 chars after the colon to skip the colon and two newlines; in "your
            // best position:" plus two newlines plus 7, the colon is at index 18, so "7" from
            // index 21 is enlarged 3x and turned yellow. With no colon, indexOf gives -1 and the
            // span starts at index 2.
            spanString.setSpan(new RelativeSizeSpan(3.0f), textLeft.indexOf(":") + 3, textLeft.length(), 0); // set size
            spanString.setSpan(new ForegroundColorSpan(Color.YELLOW), textLeft.indexOf(":") + 3, textLeft.length(), 0);// set color
            textLeftView.setText(spanString);
        } else {
            textLeftView.setVisibility(View.GONE);

        }
        // Only pages created with an empty right text get the long-click toast on their left text.
        if (textRight.isEmpty()) {
            textLeftView.setOnLongClickListener(v -> shareScores(this, v));
        }

        ((TextView) viewRoot.findViewById(R.id.textRight)).setText(textRight);

        return viewRoot;
    }

    /**
     * Passing the data through arguments lets the fragment be recreated from its Bundle, which is
     * why the scores must be Serializable.
     */
    static ScoresFragment newInstance(String textLeft, String textRight, ArrayList<ScoreBoard.ScoreEntry> scores, String playerName) {
        ScoresFragment fragment = new ScoresFragment();
        Bundle args = new Bundle();
        args.putString("text_left", textLeft);
        args.putString("text_right", textRight);
        args.putSerializable("scores", scores);
        args.putString("player_name", playerName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults and textLeft and textRight stay null.
        if (getArguments() != null) {
            scores = (ArrayList<ScoreBoard.ScoreEntry>) getArguments().getSerializable("scores");
            textLeft = getArguments().getString("text_left");
            textRight = getArguments().getString("text_right");
            playerName = getArguments().getString("player_name");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * This adapter binds the score entries to the recycler view.
     */
    public class ScoreListAdapter
            extends RecyclerView.Adapter {

        private final List<ScoreBoard.ScoreEntry> scores;

        ScoreListAdapter(List<ScoreBoard.ScoreEntry> scores) {
            this.scores = scores;
        }

        @Override
        public int getItemCount() {
            // A null list gives zero rows rather than failing.
            return (scores != null ? scores.size() : 0);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.scores_row_view, parent, false);

            return new ScoreViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            String color;
            ScoreViewHolder viewHolder = (ScoreViewHolder) holder;
            // Row 0 is yellow, row 1 white, and row 2 and beyond all fall through to the orange
            // default.
            switch (position) {
                case 0:
                    color = "#FFFF00";
                    break;
                case 1:
                    color = "#FFFFFF";
                    break;
                case 2:
                default:
                    color = "#dd7a00";

            }
            viewHolder.position.setTextColor(Color.parseColor(color));
            viewHolder.name.setTextColor(Color.parseColor(color));
            viewHolder.score.setTextColor(Color.parseColor(color));
            viewHolder.date.setTextColor(Color.parseColor(color));

            // Both branches set the typeface because rows are recycled; a reused view from the top
            // three would otherwise stay bold.
            if (position < 3) {
                viewHolder.position.setTypeface(null, Typeface.BOLD);
                viewHolder.name.setTypeface(null, Typeface.BOLD);
                viewHolder.score.setTypeface(null, Typeface.BOLD);
            } else {
                viewHolder.position.setTypeface(null, Typeface.NORMAL);
                viewHolder.name.setTypeface(null, Typeface.NORMAL);
                viewHolder.score.setTypeface(null, Typeface.NORMAL);
            }

            // highlight

            if (scores.get(position).nick.trim().equals(playerName.trim())) {
                // Matches by trimmed nick, so " ann" and "ann " count as the same player; the else
                // branch clears the colour left on a recycled row.
                viewHolder.highlight.setBackgroundColor(Color.parseColor("#22fdb600"));
            } else {
                viewHolder.highlight.setBackgroundColor(0);
            }


            // Positions are shown 1-based with a dot, so position 0 reads "1.".
            viewHolder.position.setText(MessageFormat.format("{0}.", position + 1));
            viewHolder.name.setText(scores.get(position).nick);
            String scoreString = String.valueOf(scores.get(position).score);
            viewHolder.score.setText(scoreString);
            String date = scores.get(position).date;
            String ver = scores.get(position).version;
            if (date != null && ver != null) {
                // Drops the last three characters of the date before adding " / " and the version,
                // so a 16-char date shows its first 13 chars.
                viewHolder.date.setText(String.format("%s / %s", date.substring(0, date.length() - 3), ver));
                viewHolder.date.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the row height the same whether or not a date
                // is shown.
                viewHolder.date.setVisibility(View.INVISIBLE);
            }
        }

        // Stores and recycles views as they are scrolled off screen
        class ScoreViewHolder
                extends RecyclerView.ViewHolder {

            TextView name;
            TextView position;
            TextView score;
            TextView date;
            View highlight;

            /**
             * Looks up the row's views once, so binding reuses them rather than searching the
             * layout on each scroll.
             */
            ScoreViewHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.textName);
                position = itemView.findViewById(R.id.textPosition);
                score = itemView.findViewById(R.id.textScore);
                date = itemView.findViewById(R.id.textDate);
                highlight = itemView.findViewById(R.id.highlight);
            }
        }
    }
}
