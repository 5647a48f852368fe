/*
 * Lists promoted apps as buttons and pays a one-time in-game coin reward once an app is installed.
 * bind checks G.isPackageInstalled on every draw to give installed apps the warning background.
 * The tap checks it again together with a GET_COIN_ flag per package name. The first tap after
 * installing adds a random award to the MONEY preference and sets the flag; any other tap opens
 * the app's market page.
 */
package com.obviria.EnglishToSwallow.supporter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.obviria.EnglishToSwallow.G;
import com.obviria.EnglishToSwallow.R;
import com.obviria.EnglishToSwallow.model.CodeRecord;

import java.util.ArrayList;

public class RewardMessageAdapter extends ArrayAdapter<CodeRecord> {

    public RewardMessageAdapter(ArrayList<CodeRecord> apps) {
        super(G.appContext, R.layout.item_msg, apps);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CodeRecord record = this.getItem(position);
        RewardViewHolder viewHolder;

        if (convertView == null) {
            convertView = G.layoutInflater.inflate(R.layout.item_msg, parent, false);
            viewHolder = new RewardViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (RewardViewHolder) convertView.getTag();
        }

        viewHolder.bind(this, record, position);

        return convertView;
    }

    private static class RewardViewHolder {
        public Button button;

        public RewardViewHolder(View view) {
            this.button = (Button)view.findViewById(R.id.ItemMsg_btn);
            this.button.setTypeface(G.typeface);
            this.button.setSoundEffectsEnabled(false);
        }

        public void bind(final ArrayAdapter<CodeRecord> adapter,
                         final CodeRecord record, final int position) {
            // Gray is the reset state for recycled rows; the warning background marks an installed
            // app whether or not its reward has been taken.
            G.setViewBackground(this.button, G.appContext.getResources().getDrawable(R.drawable.btn_gray));
            if(G.isPackageInstalled(record.packageName)){
                G.setViewBackground(this.button, G.appContext.getResources().getDrawable(R.drawable.btn_warning));
            }
            this.button.setText(record.title);
            this.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both conditions are read at tap time, so an app installed while the list is
                    // on screen still pays on its next tap.
                    if(G.isPackageInstalled(record.packageName) && !G.getPrefBool("GET_COIN_" + record.packageName, false)){
                        int award = G.randomInt(4000, 8000);
                        // MONEY is stored as a string, so it is parsed, summed and written back:
                        // with MONEY at 10000 and an award of 5000 the stored value becomes 15000.
                        // G.defaultMoney is used when nothing is saved yet.
                        G.setPrefString("MONEY", "" + (Integer.parseInt(G.getPrefString("MONEY", G.defaultMoney)) + award));
                        G.showLongToast("کیف\u200cپول شما به مبلغ <font color='YELLOW'>"+G.formatNumber(award)+"</font> ریال شارژ گردید.");
                        // Setting the flag after paying makes every later tap fall through to the
                        // market page.
                        G.setPrefBool("GET_COIN_" + record.packageName, true);
                    }else{
                        try {
                            // An app already rewarded reaches this branch too, but skips the
                            // reminder toast and just opens its market page; when no app handles
                            // the market URI, the failure is only logged.
                            if(!G.getPrefBool("GET_COIN_" + record.packageName, false)) G.showLongToast("بعد از نصب برای گرفتن جایزه برگرد.");
                            G.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + record.packageName)));
                        }catch (ActivityNotFoundException e){
                            G.logMessage("NO INSTALL MARKET");
                        }
                    }
                }
            });
        }
    }
}
