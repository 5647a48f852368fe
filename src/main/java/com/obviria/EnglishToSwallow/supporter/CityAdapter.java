/*
 * Fills a list with one row per LayoutRecord. Each row shows a lock, done or play icon and opens
 * SelectActivity when the row is unlocked. getView reuses rows through a CityViewHolder kept in
 * the view tag. bind reads unlock state and the current stage from preferences through G on every
 * draw, so the look follows saved progress whenever the list redraws. A preference flag picks one
 * of two modes: travel mode takes the country from the record, while stage mode works out the
 * country and city from the list position itself.
 */
package com.obviria.EnglishToSwallow.supporter;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obviria.EnglishToSwallow.G;
import com.obviria.EnglishToSwallow.Activity.SelectActivity;
import com.obviria.EnglishToSwallow.R;
import com.obviria.EnglishToSwallow.model.LayoutRecord;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;

public class CityAdapter extends ArrayAdapter<LayoutRecord> {

    public CityAdapter(ArrayList<LayoutRecord> cities) {
        super(G.appContext, R.layout.item_city_name, cities);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LayoutRecord record = this.getItem(position);

        CityViewHolder viewHolder;
        // A recycled row already carries its holder in its tag, so the child views are looked up
        // only once per inflated row.
        if (convertView == null) {
            convertView = G.layoutInflater.inflate(R.layout.item_city_name, parent, false);
            viewHolder = new CityViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CityViewHolder) convertView.getTag();
        }

        viewHolder.bind(this, record, position);

        return convertView;
    }

    /**
     * Caches the four child views of one row; the same holder is rebound to different records as
     * the list scrolls, so bind must reset every view it touches.
     */
    private static class CityViewHolder {
        public LinearLayout cityLayout;
        public TextView cityName;
        public TextView counter;
        public ImageView icon;

        public CityViewHolder(View view) {
            this.cityLayout = (LinearLayout)view.findViewById(R.id.CityItem_llCity);
            this.cityName = (TextView)view.findViewById(R.id.CityItem_tvCityName);
            this.counter = (TextView)view.findViewById(R.id.CityItem_tvCounter);
            this.icon = (ImageView) view.findViewById(R.id.CityItem_ivIcon);
        }

        public void bind(final ArrayAdapter<LayoutRecord> adapter,
                         final LayoutRecord record, final int position) {
            boolean isUnlocked;
            int playingCity;

            // The default background is set first because a recycled row may still carry the
            // unlocked background from an earlier record.
            try {
                G.setViewBackground(this.cityLayout, G.appContext.getResources().getDrawable(R.drawable.btn_item1));
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }

            // In travel mode the record supplies the country and the 1-based row number is the
            // city, so the third row of country 2 reads the key IS_CITY3_UNBLOCK_OF_COUNTRY2.
            if(G.getPrefBool("GAMEPLAY_UI_TRAVEL", false)){
                    this.icon.setImageResource(R.drawable.location);
                    this.cityName.setText("شهر " + record.faName);
                    this.counter.setText("." + (position + 1));
                    playingCity = G.getPrefInt("PLAY_THIS_CITY_FROM_THIS_COUNTRY"+record.country, 1);
                    isUnlocked = G.getPrefBool("IS_CITY" + (position + 1) + "_UNBLOCK_OF_COUNTRY" + record.country, false);
            }else{
                this.icon.setImageResource(R.drawable.lock);
                this.cityName.setText("( " + G.formatNumberWords(record.endWord - record.startWord + 1) + " لغت )");
                this.counter.setText("مرحله " + record.id);

                // map the overall stage number to a city index within its country
                int mainPosition = (position + 1);
                // Only one branch can apply, since each subtraction drops the value below the next
                // range: stage 12 becomes city 2 of country 3, stage 5 becomes city 1 of country
                // 2, and stages 1 to 4 keep country 1. A stage above 34 matches no range and keeps
                // its number with country 1.
                int country = 1;
                if(mainPosition > 4 && mainPosition < 11){
                    mainPosition = (mainPosition - 4);
                    country = 2;
                }
                if(mainPosition > 10 && mainPosition < 19){
                    mainPosition = (mainPosition - 10);
                    country = 3;
                }
                if(mainPosition > 18 && mainPosition < 27){
                    mainPosition = (mainPosition - 18);
                    country = 4;
                }
                if(mainPosition > 26 && mainPosition < 35){
                    mainPosition = (mainPosition - 26);
                    country = 5;
                }

                // Stage mode compares against the saved PLAY_STAGE rather than a per-country
                // value, still matched against the 1-based row number below.
                playingCity = G.getPrefInt("PLAY_STAGE", 1);
                isUnlocked = G.getPrefBool("IS_CITY" + mainPosition + "_UNBLOCK_OF_COUNTRY" + country, false);
            }

            // An unlocked row replaces the lock or location icon with the done icon and switches
            // to the btn_item background.
            if (isUnlocked) {
                this.icon.setImageResource(R.drawable.okey);
                G.setViewBackground(this.cityLayout, G.appContext.getResources().getDrawable(R.drawable.btn_item));
            }

            // The play icon replaces the done icon only on the unlocked row whose 1-based number
            // equals the current city or stage.
            if (isUnlocked && playingCity == (position + 1)) {
                this.icon.setImageResource(R.drawable.play);
            }

            // Copied into a final local so the click listener can read it.
            final boolean finalIsUnlock = isUnlocked;
            this.cityLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (finalIsUnlock) {
                        G.playSound(0);
                        // The record's word range is loaded before SelectActivity starts, and the
                        // extras pass the record id, its country and the 1-based row number as the
                        // city.
                        G.loadWordRange(record.startWord, record.endWord);

                        Intent intent = new Intent(G.currentActivity, SelectActivity.class);
                        intent.putExtra("ID", record.id);
                        intent.putExtra("COUNTRY", record.country);
                        intent.putExtra("CITY", position + 1);
                        G.currentActivity.startActivity(intent);
                    } else {
                        // The toast naming the city appears only in travel mode; both modes shake
                        // the row for 500 ms and play sound 2.
                        if(G.getPrefBool("GAMEPLAY_UI_TRAVEL", false)){
                            G.showShortToast("اجازه ورود به شهر <font color = 'yellow'>" + record.faName + "</font> را ندارید.");
                        }
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(cityLayout);
                        G.playSound(2);
                    }
                }
            });
        }
    }
}
