/*
 * Shows one in-app campaign passed through the launching Intent and reports what the user did with
 * it. The "resid" extra is compared with layout ids looked up by name, and one of four views is
 * built: full, mini/header/footer, star rating or multi-question survey. Each show method reads
 * its fields from the campaign JSON and attaches click handlers, and most handlers send a click or
 * dismiss event and then call finish(). Rating and survey handlers first fill shared state
 * (selectedRating, or the answers array kept by the pager pages and AnswerWatcher), and the submit
 * button reads that state into a background upload. isUserEventSent links the handlers to
 * onDestroy, so a campaign closed by any other route is still reported once as dismissed.
 */
package velverix.context.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.analytics.handler.EventSender;
import velverix.context.utils.DeviceUtils;
import velverix.constants.Constants.CampaignTypes.CampaignType;
import velverix.ruleengine.sync.BulkResponseTask;

public class UIEeventsHandler extends Activity {

	/**
	 * Layout resource id read from the "resid" int extra and widened to long. onCreate compares it
	 * with each looked-up layout id, and the layout it matches decides which show method runs.
	 */
	long resId = -1;
	/**
	 * Campaign key attached to every event and to both kinds of response upload; it stays empty if
	 * the Intent has no extras.
	 */
	String campaignId = "";
	/**
	 * Campaign JSON text with custom variables already replaced. Every show method and both event
	 * senders parse it again for themselves.
	 */
	String campaignData = "";

	/**
	 * Campaign images decoded from the Intent. The rating view replaces any null one with a
	 * bundled star drawable, so there both are set before setButtonBackground uses them.
	 */
	public Bitmap mCampaignImg1 = null;
	public Bitmap mCampaignImg2 = null;
	public byte[] mCampaignGif1 = null;

	/**
	 * Static, so it is shared by every instance: set true at the start of onCreate and false on
	 * each finish path and in onDestroy.
	 */
	public static boolean isCmpgVisible = false;

	/**
	 * Set by sendDismissEvent and sendClickEvent. onDestroy then skips its own dismiss report, so
	 * one closing never produces both a click and a dismiss event.
	 */
	public boolean isUserEventSent = false;
	/**
	 * Read only by the full-view cancel handler, to choose a click event over a dismiss event.
	 */
	boolean actionClicked = false;

	TextView ratingText = null;
	/**
	 * View ids of the five star buttons, in rating order; an entry stays -1 until showRatingView
	 * finds that button.
	 */
	int[] ratingButtonIds = { -1, -1, -1, -1, -1 };
	/**
	 * Rating from 1 to 5 set by the star handlers. It stays 0 if no star was tapped, and
	 * sendRatingResponse then sends "0".
	 */
	int selectedRating = 0;
	/**
	 * Indexed by rating minus one, so a rating of 3 shows ratingLabels[2].
	 */
	private String ratingLabels[] = { "Hated it", "Dislike it", "its ok",
			"liked it", "loved it" };
	/**
	 * Survey text field that most recently gained focus. The page-change listener hides the soft
	 * keyboard for it when the user swipes.
	 */
	private EditText focusedEditText = null;

	/**
	 * Survey question objects from the "q" key; each position is one pager page.
	 */
	JSONArray questions = null;
	/**
	 * Parallel to questions, one object per question: "i" is the chosen option index (-1 for none)
	 * and "t" is the typed text.
	 */
	JSONArray answers = null;

	/**
	 * Keys for View.setTag(int, Object), looked up as the ids "tag1".."tag3". A keyed tag must be
	 * a resource id, which is why these are ids and not plain constants.
	 */
	private int tagIndexKey = -1;
	private int tagOptionKey = -1;
	private int tagEditKey = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Set before any setup, so the flag reads true even if building the view throws below.
			isCmpgVisible = true;

			// Must run before setContentView, or the window feature request is rejected.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			Bundle rdata = getIntent().getExtras();
			if (rdata != null) {
				resId = rdata.getInt("resid");
				campaignId = rdata.getString("cmpid");
				campaignData = rdata.getString("cmpdata");
				// Replaced once here so every later parse, both for display and for events, sees
				// the substituted text.
				campaignData = DeviceUtils.replaceCustomVariables(campaignData,
						getApplicationContext());

				// Each image sits in its own try: getByteArrayExtra returns null when the extra is
				// absent, img.length then throws, and only that field stays null.
				try {
					byte[] img = getIntent().getByteArrayExtra("cmpimg1");
					mCampaignImg1 = BitmapFactory.decodeByteArray(img, 0,
							img.length);
				} catch (Exception ex) {
				}
				try {
					byte[] img = getIntent().getByteArrayExtra("cmpimg2");
					mCampaignImg2 = BitmapFactory.decodeByteArray(img, 0,
							img.length);
				} catch (Exception ex) {
				}
				try {
					// The third image is kept as raw bytes, because the animated GIF view takes
					// encoded data rather than a Bitmap.
					byte[] img = getIntent().getByteArrayExtra("cmpimg3");
					mCampaignGif1 = img;
				} catch (Exception ex) {
				}
			}

			// A looked-up id of -1 is treated as "not in this app's resources" by the checks
			// below.
			int inAppFullView = PushNotifier.getResourceId(this, "layout",
					"appice_sdk_inappfullview");
			int inAppMiniView = PushNotifier.getResourceId(this, "layout",
					"appice_sdk_inappminiview");
			int inAppHeaderView = PushNotifier.getResourceId(this, "layout",
					"appice_sdk_inappheaderview");
			int inAppFootersView = PushNotifier.getResourceId(this, "layout",
					"appice_sdk_inappfooterview");
			int ratingView = PushNotifier.getResourceId(this, "layout",
					"appice_sdk_ratingview");
			int surveyView = PushNotifier.getResourceId(this, "layout",
					"appice_sdk_inappsurveyview");

			// Only one branch runs. Mini, header and footer layouts share showMiniView, which
			// finds whatever views that layout has. If no branch matches, no content view is set.
			if (inAppFullView != -1 && resId == inAppFullView) {
				setContentView(inAppFullView);
				showFullView(campaignData);
			} else if (resId == inAppMiniView || resId == inAppHeaderView
					|| resId == inAppFootersView) {
				setContentView((int) resId);
				showMiniView(campaignData);
			} else if (ratingView != -1 && resId == ratingView) {
				setContentView(ratingView);
				showRatingView(campaignData);
			} else if (surveyView != -1 && resId == surveyView) {
				setContentView(surveyView);
				showSurveyView(campaignData);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			isCmpgVisible = false;
			// Covers closings that go through no handler (for example the system finishing the
			// activity), so they are still reported once as a dismiss.
			if (isUserEventSent == false) {
				sendDismissEvent();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Empty on purpose: with the back key swallowed, the campaign can only close through its own
	 * buttons or taps.
	 */
	public void onBackPressed() {
	}

	/**
	 * Sends the dismissed-campaign event. The flag is set before sending, so onDestroy will not
	 * send again even if sending fails. When the JSON "cmd" equals "#transactional" (ignoring
	 * case), camp_type=transactional is added; on a parse error the event goes out with empty
	 * details.
	 */
	private void sendDismissEvent() {
		isUserEventSent = true;

		try {
			HashMap<String, String> details = new HashMap<String, String>();

			try {
				JSONObject obj = new JSONObject(campaignData);
				String cmd = obj.optString("cmd");
				if (cmd != null && cmd.length() > 0
						&& cmd.equalsIgnoreCase("#transactional")) {
					details.put("camp_type", "transactional");
				}
			} catch (Exception ex) {
			}

			EventSender.sendEventWithContext(
					CampaignType.CmpTypeDeleted.getAnalyticsName(), campaignId,
					details, getApplicationContext());
		} catch (Exception ex) {
		}
	}

	/**
	 * Sends the clicked-campaign event and marks the user event as sent. It adds the transactional
	 * detail on the same "cmd" rule as sendDismissEvent.
	 */
	private void sendClickEvent() {
		isUserEventSent = true;

		try {
			HashMap<String, String> details = new HashMap<String, String>();

			try {
				JSONObject obj = new JSONObject(campaignData);
				String cmd = obj.optString("cmd");
				if (cmd != null && cmd.length() > 0
						&& cmd.equalsIgnoreCase("#transactional")) {
					details.put("camp_type", "transactional");
				}
			} catch (Exception ex) {
			}

			EventSender.sendEventWithContext(
					CampaignType.CmpTypeClicked.getAnalyticsName(), campaignId,
					details, getApplicationContext());
		} catch (Exception ex) {
		}
	}

	/**
	 * Uploads the rating as a decimal string, for example selectedRating 4 becomes "4", for this
	 * single campaign id.
	 */
	private void sendRatingResponse() {
		try {
			ArrayList<String> campaignlist = new ArrayList<String>();
			campaignlist.add(campaignId);

			BulkResponseTask task = new BulkResponseTask(
					getApplicationContext(), campaignlist,
					CampaignType.CmpTypeRating, "" + selectedRating);
			// From Honeycomb on, execute() runs tasks one at a time, so the thread-pool executor
			// is named to keep this upload from queuing behind other tasks; older versions use
			// execute().
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						new Void[0]);
			} else {
				task.execute(new Void[0]);
			}

		} catch (Exception ex) {
		}
	}

	/**
	 * Builds [{campid, response:[{qid, value, extra}]}] from questions and answers, with qid taken
	 * from the question text "qt". If anything throws while building, listData stays an empty
	 * array and is still sent.
	 */
	private void sendSurveyResponse() {
		try {
			ArrayList<String> campaignlist = new ArrayList<String>();
			campaignlist.add(campaignId);
			JSONArray listData = new JSONArray();

			try {
				JSONObject jsMain = new JSONObject();
				jsMain.put("campid", campaignId);

				JSONArray responses = new JSONArray();
				// Walks answers by index and reads questions at the same index, so both arrays
				// must have the same length, which showSurveyView ensures when it creates answers.
				for (int i = 0; i < answers.length(); i++) {
					JSONObject res = answers.getJSONObject(i);
					if (res != null) {
						JSONObject questz = questions.getJSONObject(i);
						JSONObject currRes = new JSONObject();
						currRes.put("qid", questz.getString("qt"));
						int currInd = res.getInt("i");
						String currText = res.getString("t");

						// The order of tests matters. With 3 options, i=3 is the appended "Other"
						// button, giving value "other" and the typed text as extra. i=-1 means no
						// radio choice was made, so the typed text is the value (text-input
						// questions). i=1 gives the text "ot" of qo[1].
						if (currInd >= questz.getJSONArray("qo").length()) {
							currRes.put("value", "other");
							currRes.put("extra", currText);
						} else if (currInd == -1) {
							currRes.put("value", currText);
							currRes.put("extra", "");
						} else {
							currRes.put("value", questz.getJSONArray("qo")
									.getJSONObject(currInd).getString("ot"));
							currRes.put("extra", "");
						}

						responses.put(currRes);
					}
				}
				jsMain.put("response", responses);
				listData.put(jsMain);
			} catch (Exception ex) {
			}

			BulkResponseTask task = new BulkResponseTask(
					getApplicationContext(), campaignlist,
					CampaignType.CmpTypeSurvey, listData);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						new Void[0]);
			} else {
				task.execute(new Void[0]);
			}

		} catch (Exception ex) {
		}
	}

	private void showFullView(String cdata) {
		try {

			// Stays null if the campaign JSON does not parse, and each field below then keeps its
			// empty default.
			JSONObject imData = null;
			try {
				imData = new JSONObject(cdata);
			} catch (Exception ex) {
			}

			/*
			 * --------------------- headerTitle -------------------------
			 */
			String title = "";
			int headerTitle = PushNotifier.getResourceId(this, "id",
					"headerTitle");
			if (headerTitle != -1) {
				TextView text = (TextView) findViewById(headerTitle);

				if (imData != null) {
					try {
						// Title comes from "nh" and the subtitle (next block) from "nd"; a missing
						// key leaves an empty string on the view.
						title = imData.getString("nh");
					} catch (Exception ex) {
					}
				}
				text.setText(title);
			}
			String desc = "";
			int headerSubTitle = PushNotifier.getResourceId(this, "id",
					"headerSubTitle");
			if (headerSubTitle != -1) {
				TextView text = (TextView) findViewById(headerSubTitle);

				if (imData != null) {
					try {
						desc = imData.getString("nd");
					} catch (Exception ex) {
					}
				}
				text.setText(desc);
			}

			// With no title and no subtitle, textView1 is hidden but keeps its space (INVISIBLE,
			// not GONE).
			if ((title == null || title.length() <= 0)
					&& (desc == null || desc.length() <= 0)) {
				int txtLayoutId = PushNotifier.getResourceId(this, "id",
						"textView1");
				TextView txtW = (TextView) findViewById(txtLayoutId);
				txtW.setVisibility(View.INVISIBLE);
			}

			/*
			 * --------------------- expandedImg -------------------------
			 */
			int expandedImg = PushNotifier.getResourceId(this, "id",
					"expandedImg");
			try {
				if (expandedImg != -1) {
					ImageView imgView = (ImageView) findViewById(expandedImg);
					// The bitmap is set as the view background, not its image, so it is drawn to
					// the view's bounds; with no image the view is removed from the layout.
					if (mCampaignImg1 != null) {
						imgView.setBackgroundDrawable(new BitmapDrawable(
								mCampaignImg1));
						imgView.setVisibility(View.VISIBLE);
					} else {
						imgView.setVisibility(View.GONE);
					}
				}
			} catch (Exception ex) {
			}

			/*
			 * --------------------- expandedGif -------------------------
			 */
			int expandedGif = PushNotifier.getResourceId(this, "id",
					"expandedGif");
			try {
				if (expandedGif != -1) {
					AnimatedGifImageView imgView = (AnimatedGifImageView) findViewById(expandedGif);
					if (mCampaignGif1 != null) {
						try {
							imgView.setAnimatedGif(mCampaignGif1,
									AnimatedGifImageView.ScaleMode.STREACH_TO_FIT);
							imgView.setVisibility(View.VISIBLE);

							// View.animate() exists only from API 12 (HONEYCOMB_MR1), hence the
							// version check.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
								imgView.animate();
							}
						} catch (Exception ex) {
						}
					} else {
						imgView.setVisibility(View.GONE);
					}
				}
			} catch (Exception ex) {
			}

			/*
			 * --------------------- actionButton -------------------------
			 */
			int actionButton = PushNotifier.getResourceId(this, "id",
					"actionButton");
			if (actionButton != -1) {
				Button actionBtn = (Button) findViewById(actionButton);

				// Set action url
				String actionUrl = "";
				if (imData != null) {
					try {
						actionUrl = imData.getString("aurl");
					} catch (Exception ex) {
					}
				}
				// The URL travels in the button's tag, so the click handler reads it from the
				// clicked view rather than from a captured local.
				actionBtn.setTag(actionUrl);

				// Set action text
				String actionText = "";
				if (imData != null) {
					try {
						actionText = imData.getString("at");
					} catch (Exception ex) {
					}
				}
				// An empty or missing "at" keeps the button text from the layout.
				if (actionText != null && actionText.length() > 0) {
					actionBtn.setText(actionText);
				}

				// Check if to show action button
				boolean sendAction = true;
				if (imData != null) {
					try {
						// "sa" defaults to true when missing, so the button is shown unless the
						// campaign turns it off.
						sendAction = imData.getBoolean("sa");
					} catch (Exception ex) {
					}
				}
				int actionVisibility = (sendAction) ? View.VISIBLE
						: View.INVISIBLE;

				// With the button hidden, the expanded image becomes the tap target and does the
				// same thing: open the URL, send a click event, finish.
				if (!sendAction) {
					ImageView imgView = (ImageView) findViewById(expandedImg);
					imgView.setTag(actionUrl);
					if (imgView != null) {
						imgView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								String goUrl = (String) v.getTag();
								if (goUrl != null && goUrl.length() > 0) {
									try {
										openBrowser(goUrl);
									} catch (Exception ex) {
									}
								}
								sendClickEvent();
								isCmpgVisible = false;
								finish();
							}
						});
					}
				}

				actionBtn.setVisibility(actionVisibility);
				actionBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// An empty URL skips the browser, but the click event and finish() still
						// happen.
						String goUrl = (String) v.getTag();
						if (goUrl != null && goUrl.length() > 0) {
							try {
								openBrowser(goUrl);
							} catch (Exception ex) {
							}
						}
						sendClickEvent();
						isCmpgVisible = false;
						finish();
					}
				});
			}

			/*
			 * --------------------- cancelButton -------------------------
			 */
			int cancelButton = PushNotifier.getResourceId(this, "id",
					"cancelButton");
			if (cancelButton != -1) {
				ImageView cancelBtn = (ImageView) findViewById(cancelButton);
				cancelBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Chooses a click event over a dismiss event when actionClicked is set;
						// either call also sets isUserEventSent.
						if (actionClicked)
							sendClickEvent();
						else
							sendDismissEvent();

						isCmpgVisible = false;
						finish();
					}
				});
			}

		} catch (Exception ex) {
		}
	}

	/**
	 * Reads only "nd" (message) and "aurl" from the JSON. A tap on rootlayout counts as a dismiss,
	 * and a tap on infolayout opens the URL and counts as a click.
	 */
	private void showMiniView(String cdata) {
		try {

			JSONObject imData = null;
			try {
				imData = new JSONObject(cdata);
			} catch (Exception ex) {
			}

			/*
			 * --------------------- headerImg -------------------------
			 */
			int headerImgId = PushNotifier.getResourceId(this, "id", "headerImg");
			if (headerImgId != -1) {
				ImageView headerImg = (ImageView) findViewById(headerImgId);
				// No campaign image leaves the layout's own header background in place.
				if (mCampaignImg1 != null) {
					headerImg.setBackgroundDrawable(new BitmapDrawable(
							mCampaignImg1));
				}
			}

			/*
			 * --------------------- headerTitle -------------------------
			 */
			int txtLayoutId = PushNotifier.getResourceId(this, "id", "headerTitle");
			if (txtLayoutId != -1) {
				TextView textLay = (TextView) findViewById(txtLayoutId);
				String message = "";
				if (imData != null) {
					try {
						message = imData.getString("nd");
					} catch (Exception ex) {
					}
				}
				textLay.setText(message);
			}

			/*
			 * --------------------- rootlayout -------------------------
			 */
			int rootlayoutId = PushNotifier.getResourceId(this, "id", "rootlayout");
			if (rootlayoutId != -1) {
				final RelativeLayout rootLay = (RelativeLayout) findViewById(rootlayoutId);
				rootLay.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						sendDismissEvent();
						isCmpgVisible = false;
						finish();
					}
				});
			}

			/*
			 * --------------------- infolayout -------------------------
			 */
			int infolayoutId = PushNotifier.getResourceId(this, "id",
					"infolayout");
			if (infolayoutId != -1) {
				final RelativeLayout infoLay = (RelativeLayout) findViewById(infolayoutId);

				String actionUrl = "";
				if (imData != null) {
					try {
						actionUrl = imData.getString("aurl");
					} catch (Exception ex) {
					}
				}
				// The URL is stored in the tag, as in the full view, for the click handler to
				// read.
				infoLay.setTag(actionUrl);
				infoLay.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String goUrl = (String) v.getTag();
						if (goUrl != null && goUrl.length() > 0) {
							try {
								openBrowser(goUrl);
							} catch (Exception ex) {
							}
						}
						sendClickEvent();
						isCmpgVisible = false;
						finish();
					}
				});
			}

		} catch (Exception ex) {
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setButtonBackground(boolean highlightedImg, Button btn) {
		try {
			if (highlightedImg) {
				if (mCampaignImg1 != null) {

					BitmapDrawable background = new BitmapDrawable(mCampaignImg1);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						btn.setBackground(background);
					else
						btn.setBackgroundDrawable(background);
				}

			} else {
				if (mCampaignImg2 != null) {
					BitmapDrawable background = new BitmapDrawable(mCampaignImg2);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						btn.setBackground(background);
					else
						btn.setBackgroundDrawable(background);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Builds a five-star rating view: the question comes from "q", the submit toast from "m" and
	 * the button label from "at". Star taps set selectedRating, and submit sends a click event
	 * plus the rating upload.
	 */
	private void showRatingView(String cdata) {
		try {

			JSONObject imData = null;
			try {
				imData = new JSONObject(cdata);
			} catch (Exception ex) {
			}

			/*
			 * --------------------- headerTitle -------------------------
			 */
			int headerTitleId = PushNotifier.getResourceId(this, "id",
					"headerTitle");
			if (headerTitleId != -1) {
				TextView headerTitle = (TextView) findViewById(headerTitleId);
				String message = "";
				if (imData != null) {
					try {
						message = imData.getString("q");
					} catch (Exception ex) {
					}
				}
				headerTitle.setText(message);
			}

			/*
			 * --------------------- headerRateTxt -------------------------
			 */
			int headerRateTxtId = PushNotifier.getResourceId(this, "id",
					"headerRateTxt");
			if (headerTitleId != -1) {
				ratingText = (TextView) findViewById(headerRateTxtId);
				ratingText.setText("");
			}

			/*
			 * ------------------- backgroundImg -----------------------
			 */
			try {
				// Bundled defaults stand in for missing campaign images, so the stars always have
				// an unselected and a selected look.
				if (mCampaignImg1 == null) {
					int tempId = PushNotifier.getResourceId(this, "drawable",
							"appice_sdk_starempty");
					mCampaignImg1 = BitmapFactory.decodeResource(
							this.getResources(), tempId);
				}
			} catch (Exception ex) {
			}

			/*
			 * ------------------- backgroundImg -----------------------
			 */
			try {
				if (mCampaignImg2 == null) {
					int tempId = PushNotifier.getResourceId(this, "drawable",
							"appice_sdk_starhover");
					mCampaignImg2 = BitmapFactory.decodeResource(
							this.getResources(), tempId);
				}
			} catch (Exception ex) {
			}

			/*
			 * --------------------- button1 -------------------------
			 */
			int button1 = PushNotifier.getResourceId(this, "id", "button1");
			if (button1 != -1) {
				// Each star's tag holds its state: 0 shows mCampaignImg1 (unselected) and 1 shows
				// mCampaignImg2 (selected). All stars start at 0.
				ratingButtonIds[0] = button1;
				Button button = (Button) findViewById(button1);
				button.setTag(new Integer(0));
				setButtonBackground(true, button);

				// Each star handler looks up all five ids in ratingButtonIds, so the layout needs
				// all five buttons for a tap to finish without an exception.
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping star 1 selects it if it was unselected and resets stars 2-5 to
						// unselected with tag 0.
						int nextSt = (Integer) v.getTag();

						Button btItem1 = (Button) findViewById(ratingButtonIds[0]);
						if (nextSt == 0) {
							setButtonBackground(false, btItem1);
							btItem1.setTag(new Integer(1));
						}
						selectedRating = 1;
						ratingText.setText(ratingLabels[0]);

						Button btItem2 = (Button) findViewById(ratingButtonIds[1]);
						setButtonBackground(true, btItem2);
						btItem2.setTag(new Integer(0));

						Button btItem3 = (Button) findViewById(ratingButtonIds[2]);
						setButtonBackground(true, btItem3);
						btItem3.setTag(new Integer(0));

						Button btItem4 = (Button) findViewById(ratingButtonIds[3]);
						setButtonBackground(true, btItem4);
						btItem4.setTag(new Integer(0));

						Button btItem5 = (Button) findViewById(ratingButtonIds[4]);
						setButtonBackground(true, btItem5);
						btItem5.setTag(new Integer(0));
					}
				});
			}

			/*
			 * --------------------- button2 -------------------------
			 */
			int button2 = PushNotifier.getResourceId(this, "id", "button2");
			if (button2 != -1) {
				ratingButtonIds[1] = button2;
				Button button = (Button) findViewById(button2);
				button.setTag(new Integer(0));

				setButtonBackground(true, button);

				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping star k selects stars 1..k and resets stars k+1..5. For example,
						// after star 5 a tap on star 2 leaves 1-2 selected, clears 3-5 and sets
						// the rating to 2.
						Button btItem1 = (Button) findViewById(ratingButtonIds[0]);
						setButtonBackground(false, btItem1);
						btItem1.setTag(new Integer(1));

						int nextSt = (Integer) v.getTag();
						Button button = (Button) findViewById(ratingButtonIds[1]);
						if (nextSt == 0) {
							setButtonBackground(false, button);
							button.setTag(new Integer(1));
						}
						selectedRating = 2;
						ratingText.setText(ratingLabels[1]);

						Button btItem3 = (Button) findViewById(ratingButtonIds[2]);
						setButtonBackground(true, btItem3);
						btItem3.setTag(new Integer(0));

						Button btItem4 = (Button) findViewById(ratingButtonIds[3]);
						setButtonBackground(true, btItem4);
						btItem4.setTag(new Integer(0));

						Button btItem5 = (Button) findViewById(ratingButtonIds[4]);
						setButtonBackground(true, btItem5);
						btItem5.setTag(new Integer(0));
					}
				});
			}

			/*
			 * --------------------- button3 -------------------------
			 */
			int button3 = PushNotifier.getResourceId(this, "id", "button3");
			if (button3 != -1) {
				ratingButtonIds[2] = button3;
				Button button = (Button) findViewById(button3);
				button.setTag(new Integer(0));
				setButtonBackground(true, button);

				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Button btItem1 = (Button) findViewById(ratingButtonIds[0]);
						setButtonBackground(false, btItem1);
						btItem1.setTag(new Integer(1));

						Button btItem2 = (Button) findViewById(ratingButtonIds[1]);
						setButtonBackground(false, btItem2);
						btItem2.setTag(new Integer(1));

						int nextSt = (Integer) v.getTag();
						Button button = (Button) findViewById(ratingButtonIds[2]);
						if (nextSt == 0) {
							setButtonBackground(false, button);
							button.setTag(new Integer(1));
						}
						selectedRating = 3;
						ratingText.setText(ratingLabels[2]);

						Button btItem4 = (Button) findViewById(ratingButtonIds[3]);
						setButtonBackground(true, btItem4);
						btItem4.setTag(new Integer(0));

						Button btItem5 = (Button) findViewById(ratingButtonIds[4]);
						setButtonBackground(true, btItem5);
						btItem5.setTag(new Integer(0));
					}
				});
			}

			/*
			 * --------------------- button4 -------------------------
			 */
			int button4 = PushNotifier.getResourceId(this, "id", "button4");
			if (button4 != -1) {
				ratingButtonIds[3] = button4;
				Button button = (Button) findViewById(button4);
				button.setTag(new Integer(0));
				setButtonBackground(true, button);

				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Button btItem1 = (Button) findViewById(ratingButtonIds[0]);
						setButtonBackground(false, btItem1);
						btItem1.setTag(new Integer(1));

						Button btItem2 = (Button) findViewById(ratingButtonIds[1]);
						setButtonBackground(false, btItem2);
						btItem2.setTag(new Integer(1));

						Button btItem3 = (Button) findViewById(ratingButtonIds[2]);
						setButtonBackground(false, btItem3);
						btItem3.setTag(new Integer(1));

						int nextSt = (Integer) v.getTag();
						Button button = (Button) findViewById(ratingButtonIds[3]);
						if (nextSt == 0) {
							setButtonBackground(false, button);
							button.setTag(new Integer(1));
						}
						selectedRating = 4;
						ratingText.setText(ratingLabels[3]);

						Button btItem5 = (Button) findViewById(ratingButtonIds[4]);
						setButtonBackground(true, btItem5);
						btItem5.setTag(new Integer(0));
					}
				});
			}

			/*
			 * --------------------- button5 -------------------------
			 */
			int button5 = PushNotifier.getResourceId(this, "id", "button5");
			if (button5 != -1) {
				ratingButtonIds[4] = button5;
				Button button = (Button) findViewById(button5);
				button.setTag(new Integer(0));
				setButtonBackground(true, button);

				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Button btItem1 = (Button) findViewById(ratingButtonIds[0]);
						setButtonBackground(false, btItem1);
						btItem1.setTag(new Integer(1));

						Button btItem2 = (Button) findViewById(ratingButtonIds[1]);
						setButtonBackground(false, btItem2);
						btItem2.setTag(new Integer(1));

						Button btItem3 = (Button) findViewById(ratingButtonIds[2]);
						setButtonBackground(false, btItem3);
						btItem3.setTag(new Integer(1));

						Button btItem4 = (Button) findViewById(ratingButtonIds[3]);
						setButtonBackground(false, btItem4);
						btItem4.setTag(new Integer(1));

						int nextSt = (Integer) v.getTag();
						Button button = (Button) findViewById(ratingButtonIds[4]);
						if (nextSt == 0) {
							setButtonBackground(false, button);
							button.setTag(new Integer(1));
							selectedRating = 5;
						}
						ratingText.setText(ratingLabels[4]);
					}
				});
			}

			/*
			 * --------------------- actionButton -------------------------
			 */
			int actionButton = PushNotifier.getResourceId(this, "id",
					"actionButton");
			if (actionButton != -1) {
				Button actionBtn = (Button) findViewById(actionButton);

				// Message shown as a toast on submit
				String actionText = "";
				if (imData != null) {
					try {
						actionText = imData.getString("m");
					} catch (Exception ex) {
					}
				}
				// The tag here holds the "m" message, shown as a long toast on submit, not a URL.
				actionBtn.setTag(actionText);

				// Set action text
				actionText = "";
				if (imData != null) {
					try {
						actionText = imData.getString("at");
					} catch (Exception ex) {
					}
				}
				if (actionText != null && actionText.length() > 0) {
					// Spaces pad the label on both sides.
					actionBtn.setText(" " + actionText + " ");
				}

				actionBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String goUrl = (String) v.getTag();
						if (goUrl != null && goUrl.length() > 0) {
							Toast.makeText(getApplicationContext(), goUrl,
									Toast.LENGTH_LONG).show();
						}
						// The click event is sent first so isUserEventSent is set, and the rating
						// upload then runs in the background after finish().
						sendClickEvent();
						sendRatingResponse();
						isCmpgVisible = false;
						finish();
					}
				});
			}

			/*
			 * --------------------- cancelButton -------------------------
			 */
			int cancelButton = PushNotifier.getResourceId(this, "id",
					"cancelButton");
			if (cancelButton != -1) {
				Button cancelBtn = (Button) findViewById(cancelButton);

				cancelBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						sendDismissEvent();
						isCmpgVisible = false;
						finish();
					}
				});
			}

		} catch (Exception ex) {
		}
	}

	/**
	 * Loads the survey questions, creates one blank answer per question, and hands the questions
	 * to SurveyPagerAdapter behind a ViewPager with a page indicator. Submit uploads the collected
	 * answers and then finishes.
	 */
	private void showSurveyView(String cdata) {
		try {

			JSONObject imData = null;
			try {
				imData = new JSONObject(cdata);
			} catch (Exception ex) {
			}
			/*
			 * ---------------------- questions list ----------------------
			 */
			try {
				// If "q" is missing or the JSON failed to parse, questions stays null and the
				// first questions.length() below ends the whole setup in the outer catch.
				questions = imData.getJSONArray("q");
				answers = new JSONArray();

				for (int i = 0; i < questions.length(); i++) {
					// Blank answer: i=-1 means no option chosen, which sendSurveyResponse reads as
					// "take the typed text".
					JSONObject ansObj = new JSONObject();
					ansObj.put("i", -1);
					ansObj.put("t", "");

					answers.put(ansObj);
				}
			} catch (Exception ex) {
			}

			// Must be set before the pager creates pages, because instantiateItem and the radio
			// handlers use these keys.
			tagIndexKey = PushNotifier.getResourceId(this, "id", "tag1");
			tagOptionKey = PushNotifier.getResourceId(this, "id", "tag2");
			tagEditKey = PushNotifier.getResourceId(this, "id", "tag3");

			/*
			 * --------------------- actionButton -------------------------
			 */
			int actionButton = PushNotifier.getResourceId(this, "id",
					"actionButton");
			Button actionBtn = (Button) findViewById(actionButton);
			// With more than one question, submit starts hidden and onPageSelected shows it on the
			// last page; a single question shows it at once.
			if (questions.length() != 1 && actionButton != -1) {
				actionBtn.setVisibility(View.GONE);
			}
			if (actionBtn != null) {
				actionBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						sendClickEvent();
						sendSurveyResponse();
						isCmpgVisible = false;
						finish();
					}
				});
			}

			/*
			 * --------------------- questionPager -------------------------
			 */
			int questionPager = PushNotifier.getResourceId(this, "id", "questionPager");
			if (questionPager != -1) {
				ViewPager pager = (ViewPager) findViewById(questionPager);
				if (pager != null) {
					// Layout inflated once per question page.
					int surveyLayout = PushNotifier.getResourceId(this, "layout", "appice_sdk_surveyview");

					SurveyPagerAdapter adapter = new SurveyPagerAdapter(
							questions, surveyLayout, this);
					pager.setAdapter(adapter);
				}

				CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(PushNotifier
						.getResourceId(this, "id", "indicator"));
				titleIndicator.setViewPager(pager);
				// Page changes arrive through the indicator's custom listener; pageChangeListener
				// hides the keyboard and toggles submit.
				titleIndicator.setOnCustomListener(pageChangeListener);
			}

			/*
			 * --------------------- cancelButton -------------------------
			 */
			int cancelButton = PushNotifier.getResourceId(this, "id",
					"cancelButton");
			if (cancelButton != -1) {
				ImageView cancelBtn = (ImageView) findViewById(cancelButton);

				cancelBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						sendDismissEvent();
						isCmpgVisible = false;
						finish();
					}
				});
			}
		} catch (Exception ex) {
		}
	}

	public void openBrowser(String goUrl) {
		try {
			if (!goUrl.startsWith("https://") && !goUrl.startsWith("http://")) {
				goUrl = "http://" + goUrl;
			}
			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK lets the browser start as its own task.
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			myIntent.setData(Uri.parse(goUrl));
			startActivity(myIntent);
		} catch (Exception ex) {
		}
	}

	/**
	 * Builds one scrolling page per survey question. Each page holds radio choices, an optional
	 * "Other" entry and a text field, and its state is restored from the shared answers array
	 * whenever the pager recreates it.
	 */
	class SurveyPagerAdapter extends PagerAdapter {

		private JSONArray questionList;
		private int layoutId = -1;
		private Context context;

		public SurveyPagerAdapter(JSONArray questionList, int layoutId,
				Context context) {
			this.questionList = questionList;
			this.layoutId = layoutId;
			this.context = context;
		}

		@Override
		public int getCount() {
			// One page per question, so the pager's page index equals the question and answer
			// index.
			return this.questionList.length();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key object.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			try {

				LayoutInflater inflater = (LayoutInflater) container
						.getContext().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
				ScrollView page = (ScrollView) inflater.inflate(layoutId, null);

				if (page != null) {
					try {
						JSONObject question = questionList.getJSONObject(position);
						if (question != null) {
							String questionText = question.getString("qt");
							if (questionText != null) {
								int txtLay = PushNotifier.getResourceId(context, "id", "headerTitle");
								if (txtLay != -1) {
									TextView txt = (TextView) page.findViewById(txtLay);
									if (txt != null) {
										txt.setText(questionText);
									}
								}
							}

							// "t" decides the type: "textinput" shows no radios and forces the
							// text field on, "radiobuttonchoice" shows radios, and any other value
							// is treated as text. "oo" says whether "Other" is offered, and a
							// missing "oo" throws and ends this page's setup.
							int questionType = 0; // 1 - radio, 0 text
							String qt = question.getString("t");
							boolean hasOther = question.getBoolean("oo");

							if (qt != null && qt.length() > 0) {
								if (qt.equalsIgnoreCase("textinput")) {
									questionType = 0;
									hasOther = true;
								} else if (qt.equalsIgnoreCase("radiobuttonchoice")) {
									questionType = 1;
								}
							}

							// Read the saved answer so a recreated page shows the earlier choice
							// and text.
							JSONObject answrObj = answers.getJSONObject(position);
							int ans_ind = answrObj.getInt("i");
							String ans_txt = answrObj.getString("t");

							boolean editableLay = false;

							int rgrp = PushNotifier.getResourceId(context, "id",
									"radioGroup");
							if (rgrp != -1) {
								RadioGroup rg = (RadioGroup) page
										.findViewById(rgrp);
								if (rg != null) {
									if (questionType == 0) {
										rg.setVisibility(View.GONE);
									} else {
										rg.setVisibility(View.VISIBLE);
										int ind = 0;

										JSONArray opts = question
												.getJSONArray("qo");
										if (opts != null && opts.length() > 0) {
											for (ind = 0; ind < opts.length(); ind++) {
												JSONObject currOpt = opts
														.getJSONObject(ind);
												if (currOpt != null) {
													String txt = currOpt
															.getString("ot");
													if (txt != null
															&& txt.length() > 0) {
														RadioButton rb = new RadioButton(
																context);
														rb.setText(txt);
														rb.setTextColor(Color.WHITE);
														// Each radio carries its question index, its option
														// index and the page's text field, so one shared
														// handler can update the right answer.
														rb.setTag(tagIndexKey,
																new Integer(
																		position));
														rb.setTag(tagOptionKey,
																new Integer(ind));

														// Re-checks the option saved earlier for this
														// question.
														if (ans_ind == ind) {
															rb.setChecked(true);
														}

														int etxt = PushNotifier
																.getResourceId(
																		context,
																		"id",
																		"editText");
														if (etxt != -1) {
															EditText txtLay = (EditText) page
																	.findViewById(etxt);
															rb.setTag(
																	tagEditKey,
																	txtLay);
														}
														rb.setOnClickListener(new OnClickListener() {
															@Override
															public void onClick(
																	View v) {
																// Picking a listed option disables the text field
																// and stores the option index. The typed text is
																// kept in "t" but is not used when the index points
																// to a listed option.
																RadioButton rbClick = (RadioButton) v;
																int index = (Integer) rbClick
																		.getTag(tagIndexKey);
																((EditText) rbClick
																		.getTag(tagEditKey))
																		.setEnabled(false);

																int rad_index = (Integer) rbClick
																		.getTag(tagOptionKey);
																try {
																	JSONObject ansO = (JSONObject) answers
																			.get(index);
																	ansO.put("i",
																			rad_index);
																	answers.put(
																			index,
																			ansO);
																} catch (Exception ex) {
																}
															}
														});
														rg.addView(rb);
													}
												}
											}
										}
										// "Other" gets index ind, which after the loop equals the
										// option count; with 3 options it is 3, and
										// sendSurveyResponse treats any index at or beyond the
										// count as "other".
										if (hasOther) {
											RadioButton rb = new RadioButton(
													context);
											rb.setText("Other");
											rb.setTextColor(Color.WHITE);
											rb.setTag(tagIndexKey, new Integer(
													position));
											rb.setTag(tagOptionKey,
													new Integer(ind));

											// If "Other" was the saved choice, the text field is
											// re-enabled below.
											if (ans_ind == ind) {
												rb.setChecked(true);
												editableLay = true;
											}

											int etxt = PushNotifier
													.getResourceId(context,
															"id", "editText");
											if (etxt != -1) {
												EditText txtLay = (EditText) page
														.findViewById(etxt);
												rb.setTag(tagEditKey, txtLay);
											}
											rb.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) {
													RadioButton rbClick = (RadioButton) v;
													int index = (Integer) rbClick
															.getTag(tagIndexKey);
													int opt_ind = (Integer) rbClick
															.getTag(tagOptionKey);
													EditText currTxt = (EditText) rbClick
															.getTag(tagEditKey);

													// Picking "Other" enables the text field for typing,
													// then stores its index.
													currTxt.setEnabled(true);
													currTxt.setFocusable(true);

													try {
														JSONObject ansO = (JSONObject) answers
																.get(index);
														ansO.put("i", opt_ind);
														answers.put(index, ansO);
													} catch (Exception ex) {
													}
												}
											});
											rg.addView(rb);
										}
									}
								}
							}

							int etxt = PushNotifier.getResourceId(context, "id", "editText");
							if (etxt != -1) {
								EditText txtLay = (EditText) page.findViewById(etxt);
								// The index tag is set before the watcher is attached, because
								// AnswerWatcher.saveAnswer reads it to find the answer slot.
								txtLay.setTag(tagIndexKey, new Integer(position));
								txtLay.setEnabled(false);

								// Restoring the saved text fires the watcher, which writes the
								// same value back into the answer.
								txtLay.setText(ans_txt);
								if (editableLay) {
									txtLay.setEnabled(true);
								}

								txtLay.addTextChangedListener(new AnswerWatcher(
										txtLay));
								if (txtLay != null) {
									if (hasOther) {
										txtLay.setVisibility(View.VISIBLE);
										// Pure text questions have the field enabled at once;
										// radio questions enable it only through "Other".
										if (questionType == 0) {
											txtLay.setFocusable(true);
											txtLay.setEnabled(true);
										}

										// "st" is used as placeholder hint when non-empty.
										String plc = question.getString("st");
										if (plc != null && plc.length() > 0) {
											txtLay.setHint(plc);
										}
									} else {
										txtLay.setVisibility(View.GONE);
									}
								}
							}
						}
					} catch (Exception ex) {
					}
				}
				((ViewPager) container).addView(page);
				return page;
			} catch (Exception ex) {
			}
			return null;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			try {
				// Only the view is removed; answers keep the page's state, and instantiateItem
				// restores it when the page returns.
				container.removeView((ScrollView) object);
			} catch (Exception ex) {
			}
		}

	}

	/**
	 * Keeps a survey text field's contents in answers[index].t: after every edit and again when
	 * the field loses focus. It also manages the keyboard when the field gains focus.
	 */
	private class AnswerWatcher implements TextWatcher {

		private EditText editText;

		private AnswerWatcher(EditText editText) {
			this.editText = editText;
			editText.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					try {
						EditText currTxt = (EditText) v;
						if (hasFocus) {
							// Remembered so the page-change listener can hide the keyboard for
							// this field during a swipe.
							focusedEditText = currTxt;
							((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
									.showSoftInput(focusedEditText,
											InputMethodManager.SHOW_IMPLICIT);
							// Moves the cursor to the end of any restored text.
							currTxt.setSelection(currTxt.getText().length());
						} else {
							saveAnswer(currTxt.getText().toString());
						}
					} catch (Exception ex) {
					}
				}
			});
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			/* NOP */
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			/* NOP */
		}

		public void afterTextChanged(Editable s) {
			try {
				// Saves after every edit, so the answer is current even if the page is destroyed
				// without a focus change.
				saveAnswer(s.toString());
			} catch (Exception ex) {
			}
		}

		private void saveAnswer(String val) {
			try {
				// The question index comes from the tag set in instantiateItem; without it the
				// cast throws and nothing is saved.
				int index = (Integer) editText.getTag(tagIndexKey);
				try {
					JSONObject ansO = answers.getJSONObject(index);
					ansO.put("t", val);
					answers.put(index, ansO);
				} catch (Exception ex) {
				}
			} catch (Exception ex) {
			}
		}

	}

	/**
	 * Connected through the page indicator. It hides the keyboard while pages scroll and shows the
	 * submit button only on the last question.
	 */
	OnPageChangeListener pageChangeListener = new OnPageChangeListener() {
		@Override
		public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
			try {
				// Only with more than one question, since a single question has no pages to swipe
				// to. The field's input type is set to 0 (TYPE_NULL) and the soft keyboard is
				// hidden from its window.
				if (focusedEditText != null && questions.length() > 1) {
					focusedEditText.setInputType(0);
					((InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
							focusedEditText.getWindowToken(), 0);
				}
			} catch (Exception ex) {
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageSelected(int page) {
			try {
				int actionButton = PushNotifier.getResourceId(
						UIEeventsHandler.this, "id", "actionButton");

				// Shows submit only on the last page: with 3 questions, page 2 shows it and pages
				// 0 and 1 hide it.
				if (page == questions.length() - 1) {
					if (actionButton != -1) {
						Button actionBtn = (Button) findViewById(actionButton);
						actionBtn.setVisibility(View.VISIBLE);
					}
				} else {
					if (actionButton != -1) {
						Button actionBtn = (Button) findViewById(actionButton);
						actionBtn.setVisibility(View.GONE);
					}
				}

			} catch (Exception ex) {
			}
		}
	};

}
