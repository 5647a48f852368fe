/*
 * Lists stored messages as buttons and, when one is tapped, opens a full-screen dialog with the
 * message and its contact shortcuts. getView recycles rows through a MessageViewHolder kept in the
 * view tag. bind gives unread messages the warning background and wires the tap, which calls
 * showDialog and then marks the message seen in the MSG table and in memory. showDialog builds a
 * fresh dialog on every call and shows only the shortcut buttons whose strings are non-empty. Each
 * shortcut hands its string to an Android intent or an alert, and plays sound 0 itself, which is
 * why platform click sounds are turned off.
 */
package com.obviria.EnglishToSwallow.supporter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obviria.EnglishToSwallow.G;
import com.obviria.EnglishToSwallow.R;
import com.obviria.EnglishToSwallow.model.Message;

import java.util.ArrayList;

public class MessageAdapter extends ArrayAdapter<Message> {

    public MessageAdapter(ArrayList<Message> messages) {
        // Rows use the item_msg layout, whose single button shows the message title.
        super(G.appContext, R.layout.item_msg, messages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Message record = this.getItem(position);
        MessageViewHolder viewHolder;

        if (convertView == null) {
            convertView = G.layoutInflater.inflate(R.layout.item_msg, parent, false);
            viewHolder = new MessageViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MessageViewHolder) convertView.getTag();
        }

        viewHolder.bind(this, record, position);

        return convertView;
    }

    /**
     * Holds the row button and the dialog most recently opened from it.
     */
    private static class MessageViewHolder {
        public Button button;
        private Dialog dialog;

        public MessageViewHolder(View view) {
            // The custom typeface and muted click sound are applied once per inflated row, since
            // recycled rows keep them.
            this.button = (Button)view.findViewById(R.id.ItemMsg_btn);
            this.button.setTypeface(G.typeface);
            this.button.setSoundEffectsEnabled(false);
        }
        /**
         * All nine strings must be non-null, since length() is called on each of them; an empty
         * string hides the matching view.
         */
        private void showDialog(String title, String text, String address, String tel, String web, String link, String email, String instagram, String telegram) {
            G.playSound(0);
            // A translucent full-screen theme on the current activity lets the dialog_msg layout
            // draw its own frame; the window animation is attached just before show.
            this.dialog = new Dialog(G.currentActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.dialog.setContentView(R.layout.dialog_msg);


            ImageButton showMsgBackButton = (ImageButton) this.dialog.findViewById(R.id.DialogMassage_Msg_ibtnBack);
            TextView showMsgTitleTextView = (TextView) this.dialog.findViewById(R.id.DialogMassage_Msg_tvTitle);
            TextView showMsgTextTextView = (TextView) this.dialog.findViewById(R.id.DialogMassage_Msg_tvText);
            ImageButton showMsgIbtnAddress = (ImageButton) this.dialog.findViewById(R.id.DialogMassage_Msg_ibtnAddress);
            ImageButton showMsgIbtnTel = (ImageButton) this.dialog.findViewById(R.id.DialogMassage_Msg_ibtnTel);
            ImageButton showMsgIbtnWeb = (ImageButton) this.dialog.findViewById(R.id.DialogMassage_Msg_ibtnWeb);
            ImageButton showMsgIbtnLink = (ImageButton) this.dialog.findViewById(R.id.DialogMassage_Msg_ibtnLink);
            ImageButton showMsgIbtnEmail = (ImageButton) this.dialog.findViewById(R.id.DialogMassage_Msg_ibtnEmail);
            ImageButton showMsgIbtnInstagram = (ImageButton) this.dialog.findViewById(R.id.DialogMassage_Msg_ibtnInstagram);
            ImageButton showMsgIbtnTelegram = (ImageButton) this.dialog.findViewById(R.id.DialogMassage_Msg_ibtnTelegram);

            showMsgBackButton.setSoundEffectsEnabled(false);
            showMsgIbtnAddress.setSoundEffectsEnabled(false);
            showMsgIbtnTel.setSoundEffectsEnabled(false);
            showMsgIbtnWeb.setSoundEffectsEnabled(false);
            showMsgIbtnLink.setSoundEffectsEnabled(false);
            showMsgIbtnEmail.setSoundEffectsEnabled(false);
            showMsgIbtnInstagram.setSoundEffectsEnabled(false);
            showMsgIbtnTelegram.setSoundEffectsEnabled(false);

            // An empty title becomes INVISIBLE so its space stays in the layout, while an empty
            // text and every empty shortcut become GONE and free their space; title and text are
            // parsed as HTML.
            if(title.length() > 0) { showMsgTitleTextView.setVisibility(View.VISIBLE); showMsgTitleTextView.setText(Html.fromHtml(title)); } else { showMsgTitleTextView.setVisibility(View.INVISIBLE); }
            if(text.length() > 0) { showMsgTextTextView.setVisibility(View.VISIBLE); showMsgTextTextView.setText(Html.fromHtml(text)); } else { showMsgTextTextView.setVisibility(View.GONE); }
            if(address.length() > 0) { showMsgIbtnAddress.setVisibility(View.VISIBLE); } else { showMsgIbtnAddress.setVisibility(View.GONE); }
            if(tel.length() > 0) { showMsgIbtnTel.setVisibility(View.VISIBLE); } else { showMsgIbtnTel.setVisibility(View.GONE); }
            if(web.length() > 0) { showMsgIbtnWeb.setVisibility(View.VISIBLE); } else { showMsgIbtnWeb.setVisibility(View.GONE); }
            if(link.length() > 0) { showMsgIbtnLink.setVisibility(View.VISIBLE); } else { showMsgIbtnLink.setVisibility(View.GONE); }
            if(email.length() > 0) { showMsgIbtnEmail.setVisibility(View.VISIBLE); } else { showMsgIbtnEmail.setVisibility(View.GONE); }
            if(instagram.length() > 0) { showMsgIbtnInstagram.setVisibility(View.VISIBLE); } else { showMsgIbtnInstagram.setVisibility(View.GONE); }
            if(telegram.length() > 0) { showMsgIbtnTelegram.setVisibility(View.VISIBLE); } else { showMsgIbtnTelegram.setVisibility(View.GONE); }

            // The address is only shown as the message of a plain alert on the current activity;
            // no map intent is sent.
            showMsgIbtnAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(G.currentActivity);
                        builder.setMessage(address);
                        builder.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            showMsgIbtnTel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);
                    try {
                        // ACTION_DIAL opens the dialer with the number filled in and leaves
                        // placing the call to the user.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + tel));

                        G.currentActivity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Unlike the other shortcuts, this one adds FLAG_ACTIVITY_NEW_TASK and writes the
            // current activity and any failure through G.logMessage instead of printing a stack
            // trace.
            showMsgIbtnWeb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse(web));
                        G.logMessage(""+G.currentActivity);
                        G.currentActivity.startActivity(intent);
                    } catch (Exception e) {
                        G.logMessage(""+e.toString());
                    }
                }
            });

            showMsgIbtnLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The link string is parsed as it stands, so it has to be a full URI for
                        // an app to accept it.
                        intent.setData(Uri.parse(link));
                        G.currentActivity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            showMsgIbtnEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);
                    try {
                        // ACTION_SEND with EXTRA_EMAIL as a one-element array fills in the
                        // recipient, and the chooser lets the user pick the sending app each time.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                        G.currentActivity.startActivity(Intent.createChooser(intent, "ارسال با..."));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            showMsgIbtnInstagram.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);
                    try {
                        // The instagram string is treated as a profile name appended to the site
                        // address.
                        Uri uri = Uri.parse("http://instagram.com/" + instagram);
                        Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);
                        // Pinning the package tries the Instagram app first; if no activity in it
                        // matches, ActivityNotFoundException sends the same address without a
                        // package so a browser can open it.
                        instagramIntent.setPackage("com.instagram.android");
                        try {
                            G.currentActivity.startActivity(instagramIntent);
                        } catch (ActivityNotFoundException e) {
                            G.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/" + instagram)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            showMsgIbtnTelegram.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);
                    try {
                        // Unlike instagram, the telegram string is used as a complete URI.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(telegram));
                        G.currentActivity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            showMsgBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);
                    dialog.dismiss();
                }
            });

            this.dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
            this.dialog.show();
        }
        /**
         * Gray is set first for every row, so a recycled row that showed an unread message does
         * not keep the warning look.
         */
        public void bind(final ArrayAdapter<Message> adapter,
                         final Message message, int position) {
            G.setViewBackground(this.button, G.appContext.getResources().getDrawable(R.drawable.btn_gray));
            if(message.seen == 0){
                G.setViewBackground(this.button, G.appContext.getResources().getDrawable(R.drawable.btn_warning));
            }
            this.button.setText(message.title);
            this.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(message.title, message.text, message.address, message.tel, message.web, message.link, message.email, message.instagram, message.telegram);
                    // The row and the in-memory flag are both marked seen, so the button loses its
                    // warning look at once and the update runs only once.
                    if(message.seen == 0) {
                        G.database.execSQL("UPDATE MSG SET SEE = 1 WHERE ID = "+ message.id);
                        message.seen = 1;
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }
}
