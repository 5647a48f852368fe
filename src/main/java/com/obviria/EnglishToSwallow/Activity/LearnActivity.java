/*
 * Runs a flashcard session that shows one source/target pair at a time, from G.words or, in review
 * mode, from G.wordsBuffer. wordPosition indexes that list. advanceWord and retreatWord change it
 * only from the end callbacks of the intro or slide animations, and showWord then renders the
 * text, the counter, the edge arrows and optional speech. isAnimating blocks navigation until the
 * current slide's fade-in finishes. In memorize mode the meaning stays hidden until tapped; the
 * learner's answer is then written to the WORDS table, and missed pairs are queued for a review
 * pass that the back button can launch. Settings, text-to-speech and ad-reward dialogs all read
 * and write the preferences held by G.
 */
package com.obviria.EnglishToSwallow.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obviria.EnglishToSwallow.G;
import com.obviria.EnglishToSwallow.R;
import com.obviria.EnglishToSwallow.model.SourceTargetPair;
import com.obviria.EnglishToSwallow.util.SwipeGestureHandler;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;

import ir.adad.AdListener;
import ir.adad.Adad;
import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;

import java.util.ArrayList;

public class LearnActivity extends Activity {

	private TextView wordView, meaningView, counterView, totalView,
			memorizeTextView;
	private RelativeLayout swipeLayout;
	private LinearLayout contentLayout, counterBox, settingBox, wrongAlertLayout, memorizeBox;
	private ImageView rightHand, leftHand;
	private ImageButton speechButton, backWordButton, nextWordButton,
			backButton, menuButton, memorizeYesButton,memorizeNoButton;
	private Dialog coinDialog;
	/**
	 * Target text of the current pair in memorize mode; meaningView shows a placeholder until a
	 * tap reveals this value.
	 */
	private String answerText;

	private boolean isLeftHandVisible, isRightHandVisible, isBackPressedOnce,
			isMenuOpen, isAnimating, isLastWord, isInitialDisplay,
			isMemorizeMode, isWrongMode,isMemorizeBoxVisible;
	/**
	 * Volatile because the spelling thread reads it while UI handlers clear it; a cleared flag
	 * ends the spelling loop at its next check.
	 */
	private volatile boolean isSpelling = true;
	/**
	 * The most recently started spelling thread; an older loop sees it is no longer this thread
	 * and exits, so only one spelling runs.
	 */
	private volatile Thread spellingThread;
	/**
	 * Starts true so that a back swipe before the first advanceWord is ignored.
	 */
	private boolean isFirstWord = true;

	/**
	 * Starts at -1 so the first advanceWord, run by the intro animation, lands on index 0.
	 */
	private int wordPosition = -1;
	/**
	 * Source texts already added to G.wordsBuffer by this activity, so a word marked as not known
	 * twice is queued only once.
	 */
	private ArrayList<String> wrongWords = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_learn);

		// bindViews must run first: every later step uses the bound views, and it sets
		// G.currentActivity, which setupAds passes to the video SDK.
		bindViews();
		setupListeners();
		setupAds();
		// The mode flags must be read before the intro animation, because its advanceWord calls
		// showWord, which chooses the list and the meaning display from them.
		readIntentExtras();
		// One is subtracted because the intro's advanceWord adds it back. A saved value of 5
		// becomes 4 and then 5 again; a saved -1 (nothing shown yet) becomes max(0,-1)-1 = -1 and
		// then 0.
		if (savedInstanceState != null)
			wordPosition = Math.max(0, savedInstanceState.getInt("KEY_WORD_POSITION")) - 1;
		playIntroAnimation();
		
		memorizeNoButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setMemorizeState(2);
			}
		});
		
		memorizeYesButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setMemorizeState(1);
			}
		});
		
		// A tap does nothing outside memorize mode. In memorize mode it reveals answerText in
		// white and opens the box that holds the known and not-known buttons.
		meaningView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isMemorizeMode) {
					G.playSound(0);
					meaningView.setText(answerText);
					meaningView.setTextColor(Color.WHITE);
					showMemorizeBox();
				}
			}
		});
	}

	/**
	 * Maps state to the MEM column: 0, 1 and 2 each write that value and show a matching label and
	 * background. State 2 also shows the wrong-answer alert and queues the pair for review. All
	 * states then move to the next word.
	 */
	private void setMemorizeState(int state){
		
		G.playSound(0);
		
		// The row id is found by the displayed source text, so G.wordIds needs an entry for every
		// source text this screen can show.
		int currentWordId = G.wordIds.get(wordView.getText().toString());
		
		switch (state) {
		case 0:
			memorizeTextView.setText("بلد بودی؟");
			memorizeBox.setBackgroundResource(R.drawable.btn_circle_black_alpha);
			G.database.execSQL("UPDATE WORDS SET MEM = 0 WHERE ID = "+currentWordId);
			break;
		case 1:
			memorizeTextView.setText("بلد بودم.");
			memorizeBox.setBackgroundResource(R.drawable.btn_circle_green);
			G.database.execSQL("UPDATE WORDS SET MEM = 1 WHERE ID = "+currentWordId);
			break;
		case 2:
			memorizeTextView.setText("بلد نبودم!");
			memorizeBox.setBackgroundResource(R.drawable.btn_circle_red);
			G.database.execSQL("UPDATE WORDS SET MEM = 2 WHERE ID = "+currentWordId);
			YoYo.with(Techniques.FadeIn)
			.duration(100)
			.playOn(findViewById(R.id.Learn_tvWrongAlart));
			findViewById(R.id.Learn_tvWrongAlart).setVisibility(View.VISIBLE);
			
			// Because the box opens from the meaningView tap, meaningView holds the revealed
			// answer at this point, not the placeholder.
			String sourceText = wordView.getText().toString();
			String targetText = meaningView.getText().toString();
			
			if (!wrongWords.contains(wordView.getText().toString())) {
				wrongWords.add(sourceText);
				SourceTargetPair pair = new SourceTargetPair();
				pair.source = sourceText;
				pair.target = targetText;
				G.wordsBuffer.add(pair);
			}
			
			break;
		default:
			break;
		}
		// The database row is already updated, so this still counts even when showNextWord does
		// nothing because an animation is running or the last word was reached.
		showNextWord();
		// Fades the box out. The end callback hides it and clears the flag, so a second fade is not
		// started for an already hidden box.
		if (isMemorizeBoxVisible) {
			YoYo.with(Techniques.FadeOut)
			.duration(250)
			.withListener(new AnimatorListener() {
				
				@Override
				public void onAnimationRepeat(Animator animator) {
					
				}
				
				@Override
				public void onAnimationCancel(Animator animator) {
					
				}
				
				@Override
				public void onAnimationEnd(Animator animator) {
					isMemorizeBoxVisible = false;
					memorizeBox.setVisibility(View.GONE);	
				}
				
				@Override
				public void onAnimationStart(Animator animator) {

					
				}
			})
			.playOn(memorizeBox);
		}
		
	}
	
	/**
	 * Fades the box in and shows the MEM state already stored for the current word, so the learner
	 * sees their earlier answer before choosing again.
	 */
	private void showMemorizeBox() {
		YoYo.with(Techniques.FadeIn)
		.duration(250)
		.playOn(memorizeBox);
		memorizeBox.setVisibility(View.VISIBLE);
		isMemorizeBoxVisible = true;
		
		int wordId = G.wordIds.get(wordView.getText().toString());
		
		Cursor c = G.database.rawQuery("SELECT * FROM WORDS WHERE ID = "+wordId, null);
		// Stays 0 if no row matches; if several rows match, the last one read wins.
		int memState = 0;
		while (c.moveToNext()) {
			memState = c.getInt(c.getColumnIndex("MEM"));
		}
		c.close();
		
		switch (memState) {
		case 0:
			memorizeTextView.setText("بلد بودی؟");
			memorizeBox.setBackgroundResource(R.drawable.btn_circle_black_alpha);
			break;
		case 1:
			memorizeTextView.setText("بلد بودم.");
			memorizeBox.setBackgroundResource(R.drawable.btn_circle_green);
			break;
		case 2:
			memorizeTextView.setText("بلد نبودم!");
			memorizeBox.setBackgroundResource(R.drawable.btn_circle_red);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Slides the empty card out and back in, loading the first word, or the restored one, while
	 * the card is off screen. isAnimating is set at the start and cleared only when the final
	 * fade-in ends, so swipes and buttons are ignored throughout.
	 */
	private void playIntroAnimation() {

		isAnimating = true;
		YoYo.with(Techniques.SlideOutLeft).duration(1000).playOn(wordView);
		YoYo.with(Techniques.SlideOutLeft).duration(500).playOn(meaningView);
		YoYo.with(Techniques.FadeOutLeft)
				.duration(1000)
				.withListener(new AnimatorListener() {

					@Override
					public void onAnimationRepeat(Animator animator) {

					}

					@Override
					public void onAnimationCancel(Animator animator) {

					}

					@Override
					public void onAnimationEnd(Animator animator) {
						wordView.setVisibility(View.VISIBLE);
						meaningView.setVisibility(View.VISIBLE);
						// This is the step that loads a word; without it the card would slide back
						// in with no text and the counter would stay unset.
						advanceWord();
						YoYo.with(Techniques.SlideInRight).duration(500)
								.playOn(wordView);
						YoYo.with(Techniques.SlideInRight).duration(1000)
								.playOn(meaningView);

						YoYo.with(Techniques.FadeInRight)
								.duration(1000)
								.withListener(new AnimatorListener() {

									@Override
									public void onAnimationRepeat(Animator animator) {

									}

									@Override
									public void onAnimationCancel(Animator animator) {

									}

									@Override
									public void onAnimationEnd(Animator animator) {
										isAnimating = false;
									}

									@Override
									public void onAnimationStart(Animator animator) {

									}
								}).playOn(contentLayout);

						YoYo.with(Techniques.SlideInDown).duration(1000)
								.playOn(counterBox);
						// The counter box becomes visible here, after advanceWord has filled the
						// counter and total values.
						counterBox.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationStart(Animator animator) {
					}
				}).playOn(contentLayout);
	}

	/**
	 * Uses the same preference keys and defaults (60 and 25 dp) as the settings panel, so the two
	 * stay consistent.
	 */
	private void applyTextSizes() {

		wordView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				G.getPrefInt("WORD_SIZE", 60));
		meaningView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				G.getPrefInt("MEANING_SIZE", 25));
	}

	private void setupListeners() {

		// A left swipe moves forward and a right swipe moves back, matching the directions of the
		// slide animations.
		swipeLayout.setOnTouchListener(new SwipeGestureHandler(
				G.appContext) {

			@Override
			public void onSwipeLeft() {
				super.onSwipeLeft();
				showNextWord();
			}

			@Override
			public void onSwipeRight() {
				super.onSwipeRight();
				showPreviousWord();
			}
		});

		nextWordButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				G.playSound(0);
				showNextWord();
			}
		});

		backWordButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				G.playSound(0);
				showPreviousWord();
			}
		});

		// Long press spells the word letter by letter; returning true stops the press from also
		// firing the click listener.
		speechButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				startSpellingWord();
				return true;
			}
		});

		// A tap cancels any spelling in progress and speaks the whole word.
		speechButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stopSpellingWord();
				speakWord();
			}
		});

		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				G.playSound(0);
				
				try {
					// In memorize mode with pairs queued for review, this activity is replaced by
					// a new one that gets only the WRONG extra, so the review shows the queued
					// pairs with their meanings visible. Otherwise the screen just closes. If
					// anything fails, the error is logged and the screen still closes.
					if (G.wordsBuffer.size() > 0 && isMemorizeMode) {
						Intent wrongRetryIntent = new Intent(LearnActivity.this, LearnActivity.class);
						wrongRetryIntent.putExtra("WRONG", true);
						startActivity(wrongRetryIntent);
						finish();
					}else{
						finish();		
					}
				} catch (Exception e) {
					G.logMessage(e.toString());
					finish();
				}
			}
		});

		menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				G.playSound(0);
				showSettings();
			}
		});
	}

	/**
	 * Looks up the panel's views and sets fresh listeners every time it opens, so the shown values
	 * always come from the current preferences.
	 */
	private void showSettings() {
		YoYo.with(Techniques.BounceIn).duration(500).playOn(settingBox);
		settingBox.setVisibility(View.VISIBLE);

		final TextView wordSizeView, meaningSizeView;
		final ImageButton wordSizePlus, wordSizeMinus, meaningSizePlus, meaningSizeMinus, closeButton;
		final ImageView speechSwitch, vibratorSwitch;

		wordSizeView = (TextView) findViewById(R.id.Setting_tvWordSize);
		meaningSizeView = (TextView) findViewById(R.id.Setting_tvMeaningSize);

		wordSizePlus = (ImageButton) findViewById(R.id.Setting_ibtnWordSizePlus);
		wordSizeMinus = (ImageButton) findViewById(R.id.Setting_ibtnWordSizeSubtract);

		meaningSizePlus = (ImageButton) findViewById(R.id.Setting_ibtnMeaningSizePlus);
		meaningSizeMinus = (ImageButton) findViewById(R.id.Setting_ibtnMeaningSizeSubtract);

		closeButton = (ImageButton) findViewById(R.id.Setting_ibtnClose);

		speechSwitch = (ImageView) findViewById(R.id.Setting_ivSwitchSpeech);
		vibratorSwitch = (ImageView) findViewById(R.id.Setting_ivSwitchVibrators);

		wordSizeView
				.setText("" + G.getPrefInt("WORD_SIZE", 60));
		meaningSizeView.setText(""
				+ G.getPrefInt("MEANING_SIZE", 25));

		if (G.getPrefBool("AUTO_SPEECH", true)) {
			speechSwitch.setImageResource(R.drawable.img_on);
		} else {
			speechSwitch.setImageResource(R.drawable.img_off);
		}

		if (G.getPrefBool("VIBRATOR", true)) {
			vibratorSwitch.setImageResource(R.drawable.img_on);
		} else {
			vibratorSwitch.setImageResource(R.drawable.img_off);
		}

		wordSizePlus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap changes the size by one dp. The preference is written first, then the
				// text is resized and the label updated; for example 60 becomes 61 in the
				// preference, the word view and the label.
				int size = G.getPrefInt("WORD_SIZE", 60);
				int newSize = size + 1;
				G.setPrefInt("WORD_SIZE", newSize);
				wordView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newSize);
				wordSizeView.setText("" + newSize);
				G.playSound(0);
			}
		});

		wordSizeMinus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int size = G.getPrefInt("WORD_SIZE", 60);
				int newSize = size - 1;
				G.setPrefInt("WORD_SIZE", newSize);
				wordView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newSize);
				wordSizeView.setText("" + newSize);
				G.playSound(0);
			}
		});
		meaningSizePlus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int size = G.getPrefInt("MEANING_SIZE", 25);
				int newSize = size + 1;
				G.setPrefInt("MEANING_SIZE", newSize);
				meaningView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newSize);
				meaningSizeView.setText("" + newSize);
				G.playSound(0);
			}
		});
		meaningSizeMinus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int size = G.getPrefInt("MEANING_SIZE", 25);
				int newSize = size - 1;
				G.setPrefInt("MEANING_SIZE", newSize);
				meaningView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newSize);
				meaningSizeView.setText("" + newSize);
				G.playSound(0);
			}
		});

		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				G.playSound(0);
				YoYo.with(Techniques.FadeOutDown).duration(500)
						.withListener(new AnimatorListener() {

							@Override
							public void onAnimationRepeat(Animator animator) {

							}

							@Override
							public void onAnimationCancel(Animator animator) {

							}

							@Override
							public void onAnimationEnd(Animator animator) {
								settingBox.setVisibility(View.GONE);
							}

							@Override
							public void onAnimationStart(Animator animator) {
							}
						}).playOn(settingBox);
			}
		});

		speechSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Reads the stored value and writes its opposite, so the switch image and the
				// preference cannot drift apart.
				if (G.getPrefBool("AUTO_SPEECH", true)) {
					speechSwitch.setImageResource(R.drawable.img_off);
					G.setPrefBool("AUTO_SPEECH", false);
				} else {
					speechSwitch.setImageResource(R.drawable.img_on);
					G.setPrefBool("AUTO_SPEECH", true);
				}
				G.playSound(0);
			}
		});

		vibratorSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (G.getPrefBool("VIBRATOR", true)) {
					vibratorSwitch.setImageResource(R.drawable.img_off);
					G.setPrefBool("VIBRATOR", false);
				} else {
					vibratorSwitch.setImageResource(R.drawable.img_on);
					G.setPrefBool("VIBRATOR", true);
				}
				G.playSound(0);
			}
		});

	}

	private void setupAds() {

		// The Adad SDK is disabled only when the AD_ADAD preference is explicitly false; it
		// defaults to enabled.
		if (!G.getPrefBool("AD_ADAD", true)) {
			Adad.setDisabled(true);
		}

		Adad.setAdListener(new AdListener() {

			@Override
			public void onReceiveAd() {
				G.logMessage("onReceiveAd");
			}

			@Override
			public void onFailedToReceiveAd() {
				G.logMessage("onFailedToReceiveAd");
			}

			@Override
			public void onAdRequest() {
				G.logMessage("onAdRequest");
			}

			@Override
			public void onClick() {

				G.playSound(0);

				// Writes the click flags and timestamps that onResume reads later to decide
				// whether to grant a coin award.
				G.setPrefBool("CLICK_BANNER_AWARD", true);
				G.setPrefString("CLICK_BANNER_AWARD_TIME",
						"" + System.currentTimeMillis());

				G.setPrefString("CLICK_TIME",
						"" + System.currentTimeMillis());
				G.setPrefBool("CLICK_ADAD", true);

			}
		});

		// Initialises the video SDK for G.currentActivity, which bindViews has already set to this
		// activity.
		DeveloperInterface.getInstance(G.currentActivity).init(G.encodedSeed,
				G.currentActivity);

	}

	/**
	 * Money is stored as a decimal string; showCoinDialog parses it back with Integer.parseInt.
	 */
	private void saveMoney(int money) {
		G.setPrefString("MONEY", "" + money);
	}

	// show a cool dialog
	public void showCoinDialog(final int amount) {

		G.playSound(1);
		coinDialog = new Dialog(G.currentActivity,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		coinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		coinDialog.setContentView(R.layout.dialog_coin);
		final TextView coinView = (TextView) coinDialog
				.findViewById(R.id.DialogCoin_tvCoin);
		final TextView creditView = (TextView) coinDialog
				.findViewById(R.id.DialogCoin_tvCredit);
		coinView.setText("0");
		creditView.setText("0");

		// Both balances are saved before any animation runs, so closing the dialog early loses
		// nothing. For amount 40, money grows by 40 and credit by 40 / 4 = 10; with integer
		// division, 37 gives 9.
		int money = Integer.parseInt(G.getPrefString("MONEY",
				G.defaultMoney));
		money += amount;

		saveMoney(money);

		final int creditAmount = amount / 4;

		int credit = Integer.parseInt(G.getPrefString(
				"CREDIT", "0"));
		credit += creditAmount;

		G.setPrefString("CREDIT", "" + credit);

		// Counting starts 500 ms after the call. A worker thread sleeps between steps and posts
		// each value through G.handler. For amount 40 that is 41 coin updates 33 ms apart (about
		// 1.35 s), then 11 credit updates 100 ms apart.
		G.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i <= amount; i++) {
							final int runValue = i;
							G.handler.post(new Runnable() {
								@Override
								public void run() {
									coinView.setText("+ "
											+ G
													.formatNumber(runValue));
								}
							});
							try {
								Thread.sleep(33);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						for (int i = 0; i <= creditAmount; i++) {
							final int runValue = i;
							G.handler.post(new Runnable() {
								@Override
								public void run() {
									creditView.setText("+ "
											+ G
													.formatNumber(runValue));
								}
							});
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

					}
				}).start();
			}
		}, 500);

		ImageButton close = (ImageButton) coinDialog
				.findViewById(R.id.DialogCoin_ibtnClose);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				G.playSound(0);
				coinDialog.dismiss();
			}
		});

		// The window animation must be set before show() for the dialog to open with it.
		coinDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
		coinDialog.show();
	}

	/**
	 * Clearing isSpelling also ends any spelling loop. QUEUE_FLUSH drops speech that is still
	 * queued.
	 */
	private void speakWord() {
		G.vibrate(1);
		stopSpeech();
		isSpelling = false;
		G.tts.speak(wordView.getText().toString(),
				TextToSpeech.QUEUE_FLUSH, null);
	}

	/**
	 * Stops the engine only when it is speaking, so calling this when idle does nothing.
	 */
	private void stopSpeech() {
		if (G.tts.isSpeaking()) {
			G.tts.stop();
		}
	}

	/**
	 * Spells the word shown at start, one character per second. It runs until the last character,
	 * until stopSpellingWord clears isSpelling or until a newer spelling starts. After the last
	 * letter the loop still sleeps once before it exits.
	 */
	private void startSpellingWord() {
		isSpelling = true;
		Thread tempThread = new Thread(new Runnable() {
			int count = 0;
			// Letters of the word shown when spelling starts
			final char word[] = wordView.getText().toString().toCharArray();

			@Override
			public void run() {

				// The loop exits when isSpelling is cleared or when a newer call to
				// startSpellingWord has replaced spellingThread.
				while (isSpelling && spellingThread == Thread.currentThread()) {
					G.tts.speak(word[count] + "",
							TextToSpeech.QUEUE_FLUSH, null);
					if (count == word.length - 1) {
						// On the last letter only the flag is cleared, so the loop ends at its
						// next check, after the one-second sleep.
						stopSpellingWord();
					} else {
						count = count + 1;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		});
		// The field is set before start(), so the new thread's first identity check passes and any
		// older loop stops at its next check.
		spellingThread = tempThread;
		tempThread.start();
	}

	private void stopSpellingWord() {
		isSpelling = false;
	}

	/**
	 * The card leaves in duration and the meaning in duration / 2; 500 gives 250 ms. The word
	 * index changes only inside the fade-out's end callback, so the text swaps while off screen. An
	 * unknown direction does nothing and leaves isAnimating as it was.
	 */
	private void animateSlide(final View v, final int duration,
			String direction) {

		switch (direction) {
		case "GoLEFT":

			isAnimating = true;
			YoYo.with(Techniques.SlideOutLeft).duration(duration)
					.playOn(wordView);
			YoYo.with(Techniques.SlideOutLeft).duration(duration / 2)
					.playOn(meaningView);

			YoYo.with(Techniques.FadeOutLeft)
					.duration(duration)
					.withListener(new AnimatorListener() {

						@Override
						public void onAnimationRepeat(Animator animator) {

						}

						@Override
						public void onAnimationCancel(Animator animator) {

						}

						@Override
						public void onAnimationEnd(Animator animator) {
							advanceWord();
							YoYo.with(Techniques.SlideInRight)
									.duration(duration / 2).playOn(wordView);
							YoYo.with(Techniques.SlideInRight).duration(duration)
									.playOn(meaningView);

							YoYo.with(Techniques.FadeInRight)
									.duration(duration)
									.withListener(new AnimatorListener() {

										@Override
										public void onAnimationRepeat(Animator animator) {

										}

										@Override
										public void onAnimationCancel(Animator animator) {

										}

										@Override
										public void onAnimationEnd(Animator animator) {
											isAnimating = false;
										}

										@Override
										public void onAnimationStart(Animator animator) {

										}
									}).playOn(v);

						}

						@Override
						public void onAnimationStart(Animator animator) {
						}
					}).playOn(v);
			break;

		case "GoRIGHT":

			isAnimating = true;
			YoYo.with(Techniques.SlideOutRight).duration(duration)
					.playOn(wordView);
			YoYo.with(Techniques.SlideOutRight).duration(duration / 2)
					.playOn(meaningView);

			YoYo.with(Techniques.FadeOutRight)
					.duration(duration)
					.withListener(new AnimatorListener() {

						@Override
						public void onAnimationRepeat(Animator animator) {

						}

						@Override
						public void onAnimationCancel(Animator animator) {

						}

						@Override
						public void onAnimationEnd(Animator animator) {
							// Backward navigation mirrors the forward path: the index moves back
							// only after the card has faded out to the right, and the card then
							// fades in from the left.
							retreatWord();
							YoYo.with(Techniques.FadeInLeft)
									.duration(duration / 2).playOn(wordView);
							YoYo.with(Techniques.FadeInLeft).duration(duration)
									.playOn(meaningView);

							YoYo.with(Techniques.FadeInLeft)
									.duration(duration)
									.withListener(new AnimatorListener() {

										@Override
										public void onAnimationRepeat(Animator animator) {

										}

										@Override
										public void onAnimationCancel(Animator animator) {

										}

										@Override
										public void onAnimationEnd(Animator animator) {
											isAnimating = false;
										}

										@Override
										public void onAnimationStart(Animator animator) {

										}
									}).playOn(v);
						}

						@Override
						public void onAnimationStart(Animator animator) {

						}
					}).playOn(v);
			break;
		}
	}

	private void setHandVisible(String hand, boolean value) {

		switch (hand) {
		case "RIGHT":

			if (value) {
				YoYo.with(Techniques.SlideInUp).duration(250)
						.playOn(rightHand);
				YoYo.with(Techniques.FadeInRight).duration(250)
						.playOn(nextWordButton);

				rightHand.setVisibility(View.VISIBLE);
				nextWordButton.setVisibility(View.VISIBLE);

			} else {
				YoYo.with(Techniques.SlideOutDown).duration(250)
						.playOn(rightHand);
				YoYo.with(Techniques.FadeOutRight).duration(250)
						.playOn(nextWordButton);
			}

			isRightHandVisible = value;
			break;

		case "LEFT":
			if (value) {
				YoYo.with(Techniques.SlideInUp).duration(250).playOn(leftHand);
				YoYo.with(Techniques.FadeInLeft).duration(250)
						.playOn(backWordButton);

				leftHand.setVisibility(View.VISIBLE);
				backWordButton.setVisibility(View.VISIBLE);

			} else {
				YoYo.with(Techniques.SlideOutDown).duration(250)
						.playOn(leftHand);
				YoYo.with(Techniques.FadeOutLeft).duration(250)
						.playOn(backWordButton);
			}
			isLeftHandVisible = value;
			break;
		}
	}

	private void showPreviousWord() {
		// Back navigation is ignored while a slide runs, at the first word, or at position 0; all
		// three stop retreatWord from going below 0.
		if (isAnimating || isFirstWord
				|| !(wordPosition != 0)) {

		} else {
			G.playSound(0);
			animateSlide(contentLayout, 500, "GoRIGHT");
			if (isMemorizeBoxVisible) {
				YoYo.with(Techniques.FadeOut)
				.duration(250)
				.withListener(new AnimatorListener() {
					
					@Override
					public void onAnimationRepeat(Animator animator) {
						
					}
					
					@Override
					public void onAnimationCancel(Animator animator) {
						
						
					}
					
					@Override
					public void onAnimationEnd(Animator animator) {
						isMemorizeBoxVisible = false;
						memorizeBox.setVisibility(View.GONE);	
					}
					
					@Override
					public void onAnimationStart(Animator animator) {

						
					}
				})
				.playOn(memorizeBox);
			}
		}
	}

	private void showNextWord() {
		if (!isAnimating) {
			// At the last word a short toast is shown instead, and the index is left unchanged.
			if (!isLastWord) {
				G.playSound(0);
				animateSlide(contentLayout, 500, "GoLEFT");
				// The memorize box fades out with the card so it never shows a previous word's
				// state.
				if (isMemorizeBoxVisible) {
					YoYo.with(Techniques.FadeOut)
					.duration(300)
					.withListener(new AnimatorListener() {
						
						@Override
						public void onAnimationRepeat(Animator animator) {
							
						}
						
						@Override
						public void onAnimationCancel(Animator animator) {
							
							
						}
						
						@Override
						public void onAnimationEnd(Animator animator) {
							isMemorizeBoxVisible = false;
							memorizeBox.setVisibility(View.GONE);	
						}
						
						@Override
						public void onAnimationStart(Animator animator) {

							
						}
					})
					.playOn(memorizeBox);
				}
			} else {
				G.showShortToast("پایان دوره");			
			}
		}
	}

	/**
	 * Works out the last index from whichever list is active, then sets the edge flags. With 10
	 * words, lastIndex is 9; reaching 9 sets isLastWord, so the next showNextWord shows the toast
	 * instead of sliding.
	 */
	private void advanceWord() {

		int lastIndex = isWrongMode?G.wordsBuffer.size()-1: G.words.size() - 1;
		wordPosition++;
		showWord(wordPosition);

		if (wordPosition == lastIndex) {
			isLastWord = true;
			isFirstWord = false;
		} else {
			isFirstWord = false;
			isLastWord = false;
		}
	}

	/**
	 * Going from 1 to 0 sets isFirstWord, which makes showPreviousWord ignore later back requests.
	 */
	private void retreatWord() {

		wordPosition--;
		showWord(wordPosition);

		if (wordPosition == 0) {
			isFirstWord = true;
			isLastWord = false;
		} else {
			isFirstWord = false;
			isLastWord = false;
		}
	}

	/**
	 * In memorize mode the meaning shows a green placeholder and the real target is kept in
	 * answerText. Otherwise the target is shown directly.
	 */
	private void showWord(int position) {

		int listSize;
		SourceTargetPair pair;

		if (isWrongMode) {
			listSize = G.wordsBuffer.size();
			pair = G.wordsBuffer.get(position);
		}else{
			pair = G.words.get(position);
			listSize = G.words.size();
		}
		

		wordView.setText(pair.source);
		
		if (isMemorizeMode) {
			meaningView.setText("« نمایش جواب »");
			meaningView.setTextColor(Color.GREEN);
			answerText = pair.target;
		}else{
			meaningView.setText(pair.target);
		}
		

		// When automatic speech is on, speakWord also cancels any spelling still running for the
		// previous word.
		if (G.getPrefBool("AUTO_SPEECH", true)) {
			speakWord();
		}

		if (isInitialDisplay) {
			if (wordPosition == 0) {
				setHandVisible("LEFT", false);
			} else {
				setHandVisible("LEFT", true);
			}

			if (wordPosition == listSize - 1) {
				setHandVisible("RIGHT", false);
			} else {
				setHandVisible("RIGHT", true);
			}
			isInitialDisplay = false;
		} else {
			// Each arrow is hidden at its edge and shown only when its flag says it is hidden, so
			// moving between middle words does not replay the show animation.
			if (wordPosition == 0) {
				setHandVisible("LEFT", false);
			}
			if (wordPosition > 0 && !isLeftHandVisible) {
				setHandVisible("LEFT", true);
			}
			if (wordPosition == listSize - 1) {
				setHandVisible("RIGHT", false);
			}
			if (wordPosition < listSize - 1 && !isRightHandVisible) {
				setHandVisible("RIGHT", true);
			}
		}

		// The counter is one-based: position 0 shows 1, and the total is the size of the active
		// list.
		counterView.setText("" + (wordPosition + 1));
		totalView.setText("" + (listSize));

	}

	private void bindViews() {

		// G.currentActivity must point here before setupAds and showCoinDialog, which use it as
		// their context.
		G.currentActivity = this;

		wordView = (TextView) findViewById(R.id.Learn_tvWord);
		meaningView = (TextView) findViewById(R.id.Learn_tvMean);
		counterView = (TextView) findViewById(R.id.Learn_tvCounterWord);
		totalView = (TextView) findViewById(R.id.Learn_tvTotallWords);
		memorizeTextView = (TextView) findViewById(R.id.Learn_tvMemorize);

		swipeLayout = (RelativeLayout) findViewById(R.id.Learn_rlSwipe);
		contentLayout = (LinearLayout) findViewById(R.id.Learn_llContent);
		settingBox = (LinearLayout) findViewById(R.id.Setting_llBox);
		counterBox = (LinearLayout) findViewById(R.id.Learn_llBoxCounter);
		wrongAlertLayout = (LinearLayout) findViewById(R.id.Learn_llRed);
		memorizeBox = (LinearLayout) findViewById(R.id.Learn_llMemorizeBox);
		
		rightHand = (ImageView) findViewById(R.id.Learn_ivHandRight);
		leftHand = (ImageView) findViewById(R.id.Learn_ivHandLeft);

		speechButton = (ImageButton) findViewById(R.id.Learn_ibtnSpeech);
		backWordButton = (ImageButton) findViewById(R.id.Learn_ibtnBackWord);
		nextWordButton = (ImageButton) findViewById(R.id.Learn_ibtnNextWord);
		backButton = (ImageButton) findViewById(R.id.Learn_ibtnBack);
		menuButton = (ImageButton) findViewById(R.id.Learn_ibtnMenu);
		memorizeYesButton = (ImageButton) findViewById(R.id.Learn_ibtnMemorizeYes);
		memorizeNoButton = (ImageButton) findViewById(R.id.Learn_ibtnMemorizeNo);


		applyTextSizes();

		// Platform click sounds are turned off because the click handlers play their own sound
		// through G.playSound.
		swipeLayout.setSoundEffectsEnabled(false);
		speechButton.setSoundEffectsEnabled(false);
		backWordButton.setSoundEffectsEnabled(false);
		nextWordButton.setSoundEffectsEnabled(false);
		backButton.setSoundEffectsEnabled(false);
		menuButton.setSoundEffectsEnabled(false);
		meaningView.setSoundEffectsEnabled(false);
		memorizeYesButton.setSoundEffectsEnabled(false);
		memorizeNoButton.setSoundEffectsEnabled(false);

	}

	private void readIntentExtras() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			try {
				// getBoolean returns false when the key is missing, so review mode and its alert
				// layout and toast appear only when WRONG is true.
				if (bundle.getBoolean("WRONG")) {
					isWrongMode = bundle.getBoolean("WRONG");
					YoYo.with(Techniques.FadeIn)
					.duration(200)
					.playOn(wrongAlertLayout);
					wrongAlertLayout.setVisibility(View.VISIBLE);
					G.showShortToast("\u0645\u0631\u0648\u0631 \u06af\u0632\u06cc\u0646\u0647\u200c\u0647\u0627\u06cc \u06a9\u0647 \u0628\u0644\u062f \u0646\u0628\u0648\u062f\u06cc\u062f.");
				}
			} catch (Exception e) {
				G.logMessage(e.toString());
			}
			
			try {
				// Memorize mode is turned on only by a true MEMORIZE extra; the review relaunch
				// from the back button does not set it.
				if (bundle.getBoolean("MEMORIZE")) {
					isMemorizeMode = bundle.getBoolean("MEMORIZE");
				}				
			} catch (Exception e) {
				G.logMessage(e.toString());
			}
			
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		// The activity registers itself again on return, so later dialogs and SDK calls use this
		// screen.
		G.currentActivity = this;

		// The flag is cleared first so that one ad click gives at most one award. A missing
		// CLICK_TIME defaults to now, which makes the gap 0 and grants no award.
		if (G.getPrefBool("CLICK_ADAD", false)) {
			G.setPrefBool("CLICK_ADAD", false);

			long thisTime = System.currentTimeMillis();
			long clickTime = Long.parseLong(G.getPrefString(
					"CLICK_TIME", "" + thisTime));

			long sinceClick = thisTime - clickTime;

			// The award is given only if more than 10,000 ms passed since the click. If
			// G.awardMultiplier is above 1, the amount comes from G.randomInt(50, 150); otherwise
			// from G.randomInt(10, 40).
			if (sinceClick > 10000) {			
				if (G.awardMultiplier > 1) {
					showCoinDialog(G.randomInt(50, 150));
				} else {
					showCoinDialog(G.randomInt(10, 40));
				}				
				G.showAwardToast();
			}
		}

	}

	@Override
	public void onBackPressed() {
		// When the settings panel was opened with the menu key, the first back press only clears
		// the flag and the screen stays open.
		if (isMenuOpen) {
			isMenuOpen = false;
		} else {
			// A second back press within 2000 ms of the first closes the screen; after that the
			// delayed task resets the flag and the warning toast is needed again.
			if (isBackPressedOnce) {
				super.onBackPressed();
			} else {
				isBackPressedOnce = true;
				G
						.showShortToast(getString(R.string.MSG_onBackPressed));
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						isBackPressedOnce = false;
					}
				}, 2000);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The menu key opens the settings panel only if it is not already marked open; the key
		// event is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU && !isMenuOpen) {
			showSettings();
			isMenuOpen = true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads back this position, subtracting one so the intro's advanceWord returns to
		// the same word.
		outState.putInt("KEY_WORD_POSITION", wordPosition);
		outState.putBoolean("KEY_WORD_isEnd", isLastWord);
		outState.putBoolean("KEY_WORD_isStart", isFirstWord);
		outState.putBoolean("KEY_WORD_handRight", isRightHandVisible);
		outState.putBoolean("KEY_WORD_handLeft", isLeftHandVisible);
	}
}
