/*
 * Lists word search results as buttons and, when one is tapped, shows the word with its meaning in
 * a full-screen dialog. Rows reuse the item_msg layout and its button, recycled through a
 * SearchViewHolder kept in the view tag. Each tap builds a new dialog in showSearchResult and also
 * stores it in the shared G.dialog field.
 */
package com.obviria.EnglishToSwallow.supporter;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obviria.EnglishToSwallow.G;
import com.obviria.EnglishToSwallow.R;
import com.obviria.EnglishToSwallow.model.SequenceRecord;

import java.util.ArrayList;

public class SearchResultAdapter extends ArrayAdapter<SequenceRecord> {

    public SearchResultAdapter(ArrayList<SequenceRecord> results) {
        super(G.appContext, R.layout.item_msg, results);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SequenceRecord record = this.getItem(position);
        SearchViewHolder viewHolder;

        if (convertView == null) {
            convertView = G.layoutInflater.inflate(R.layout.item_msg, parent, false);
            viewHolder = new SearchViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SearchViewHolder) convertView.getTag();
        }

        viewHolder.bind(this, record, position);

        return convertView;
    }

    private static class SearchViewHolder {
        public Button button;
        private Dialog dialog;

        /**
         * Word and meaning are set as plain text, so any markup in them is shown as it stands
         * rather than parsed.
         */
        private void showSearchResult(String word, String meaning) {
            G.playSound(0);
            // The same translucent full-screen theme and DialogAnim window animation as the
            // message dialog are used here.
            this.dialog = new Dialog(G.currentActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.dialog.setContentView(R.layout.dialog_search_result);


            ImageButton backButton = (ImageButton) this.dialog.findViewById(R.id.DialogSearch_Result_ibtnBack);
            TextView wordTextView = (TextView) this.dialog.findViewById(R.id.DialogSearch_Result_tvWord);
            TextView meanTextView = (TextView) this.dialog.findViewById(R.id.DialogSearch_Result_tvMean);

            backButton.setSoundEffectsEnabled(false);

            wordTextView.setText(word);
            meanTextView.setText(meaning);

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);
                    dialog.dismiss();
                }
            });

            this.dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
            this.dialog.show();

            // The dialog is stored in G.dialog only after show, so the shared field refers to the
            // dialog now on screen.
            G.dialog = this.dialog;
        }

        public SearchViewHolder(View view) {
            this.button = (Button)view.findViewById(R.id.ItemMsg_btn);
            this.button.setTypeface(G.typeface);
            this.button.setSoundEffectsEnabled(false);
        }

        public void bind(final ArrayAdapter<SequenceRecord> adapter,
                         final SequenceRecord record, final int position) {
            // Every result gets the same warning background and black text, so a recycled row only
            // needs its label and listener replaced.
            G.setViewBackground(this.button, G.appContext.getResources().getDrawable(R.drawable.btn_warning));
            this.button.setTextColor(Color.BLACK);
            this.button.setText(record.word);
            this.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSearchResult(record.word, record.meaning);
                }
            });
        }
    }
}
