/*
 * Lets the user edit a message prefilled from a passed description and post it to Twitter, with an
 * optional shortened link. The description and link come from intent extras on first creation and
 * from the saved state afterwards. Posting needs stored credentials in the twitter-session
 * preferences. Without them, the OAuth activity is started, and its RESULT_AUTHORIZED result calls
 * postMessageToTwitter again. The tweet is sent on a worker thread, which records success in
 * mTweeted and posts mUpdateTwitterNotification to a handler, so the result dialog is built on the
 * UI thread.
 */
package com.lorbetro.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.restfb.util.StringUtils;
import com.lorbetro.R;
import com.lorbetro.controls.CustomProgressDialog;
import com.lorbetro.feeds.bitly.BitlyConnector;
import com.lorbetro.feeds.twitter.TwitterUtils;
import com.lorbetro.utils.CommonActions;

import java.net.URLEncoder;

public class TwitterShare extends BaseActivity {

    private EditText mEditTextSocialShareComment;
    private LinearLayout mLinearLayoutSocialShare;
    private String mLink = "";
    private String mDescription;
    private CustomProgressDialog mDialog;
    private SharedPreferences mSharedPreferences;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here from
     * the worker thread run on that thread.
     */
    private final Handler mTwitterHandler = new Handler();
    private Resources mResources;
    /**
     * Set to true by the worker thread only after sendTweet returns without throwing; read by the
     * notification runnable to choose the message.
     */
    private Boolean mTweeted = false;

    /**
     * Dismisses the progress dialog if one is showing, then reports success or failure. OK
     * finishes the activity only after a successful tweet, so on failure the user keeps the edited
     * message and can post again.
     */
    final Runnable mUpdateTwitterNotification = new Runnable() {
        public void run() {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            String tweetStatus = "";

            if (mTweeted) {
                tweetStatus = mResources.getString(R.string.twitter_tweet_successful_text);
            } else {
                tweetStatus = mResources.getString(R.string.share_failed_text);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(TwitterShare.this);
            builder.setMessage(tweetStatus)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (mTweeted) {
                                finish();
                            }
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int contentView = 0;
        boolean mIsTablet = CommonActions.getIsTablet();
        if (mIsTablet) {
            contentView = R.layout.social_share_comment_tablet;
        } else {
            contentView = R.layout.social_share_comment;
        }
        setContentView(contentView);

        mResources = getResources();
        mSharedPreferences = getSharedPreferences("twitter-session", MODE_PRIVATE);
        mLinearLayoutSocialShare = (LinearLayout) findViewById(R.id.linearLayoutSocialShare);

        // If reading the extras throws, the error is printed and the screen is still built with
        // whatever fields were read.
        try {
            if (savedInstanceState == null) {
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    mDescription = extras.getString("description");
                    mLink = extras.getString("link");
                }
            } else {
                mDescription = (String) savedInstanceState.getSerializable("description");
                mLink = (String) savedInstanceState.getSerializable("link");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setupTwitterShare();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // read back in onCreate when the activity is re-created, e.g. while Twitter authorizes
        outState.putSerializable("description", mDescription);
        outState.putSerializable("link", mLink);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Once Twitter authorization has finished, post the message
        if (resultCode == OAuthAccessTokenActivity.RESULT_AUTHORIZED) {
            postMessageToTwitter();
        }
    }

    private void setupTwitterShare() {
        Button mButtonSocialShareTitleBarBack = (Button) mLinearLayoutSocialShare
                .findViewById(R.id.buttonSocialShareTitleBarBack);
        mButtonSocialShareTitleBarBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        ImageButton mImageButtonSocialLogo = (ImageButton) mLinearLayoutSocialShare
                .findViewById(R.id.imageButtonSocialLogo);
        mImageButtonSocialLogo
                .setImageDrawable(mResources.getDrawable(R.drawable.twitter_icon_square));

        TextView mTextViewSocialShareTitleText = (TextView) mLinearLayoutSocialShare
                .findViewById(R.id.textViewSocialShareTitleText);
        mTextViewSocialShareTitleText.setText(R.string.twitter);

        mEditTextSocialShareComment = (EditText) mLinearLayoutSocialShare
                .findViewById(R.id.editTextSocialShareComment);

        // The description is parsed as HTML into styled text before it fills the editor; with no
        // description the editor starts empty.
        if (mDescription != null) {
            mEditTextSocialShareComment.setText(Html.fromHtml(mDescription));
        }

        Button mButtonPostSocialShare = (Button) mLinearLayoutSocialShare
                .findViewById(R.id.buttonPostSocialShare);
        mButtonPostSocialShare.setText(R.string.share_text_twitter_uppercase);
        mButtonPostSocialShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                postMessageToTwitter();
            }
        });

        Button mButtonCancelSocialShare = (Button) mLinearLayoutSocialShare
                .findViewById(R.id.buttonCancelSocialShare);
        mButtonCancelSocialShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Does nothing when the message is blank. With saved credentials it shows a progress dialog,
     * unless the activity is finishing, and starts the send thread. Otherwise it asks for
     * authorization first; onActivityResult does not check the request code 0 used for that.
     */
    public void postMessageToTwitter() {
        if (!StringUtils.isBlank(mEditTextSocialShareComment.getText().toString())) {
            if (TwitterUtils.savedPreferencesExist(mSharedPreferences)) {
                try {
                    if (!isFinishing()) {
                        mDialog = CustomProgressDialog.show(this, null, null, true);
                    }
                    Thread t = new Thread() {
                        public void run() {
                            try {
                                String tweet = mEditTextSocialShareComment.getText().toString();

                                // With a link, the tweet becomes the message, a space, the
                                // bit.ly-shortened link, a space and a fixed via tag. For example,
                                // "Nice" plus a link gives "Nice", the short URL and the tag
                                // joined by single spaces. A blank link sends the message as
                                // typed.
                                if (!StringUtils.isBlank(mLink)) {
                                    tweet += ' ' + BitlyConnector.bitlyShortenUrl(mLink) + ' '
                                            + "via @SampleStyleMag";
                                    URLEncoder.encode(tweet);
                                }
                                TwitterUtils.sendTweet(mSharedPreferences, tweet);
                                mTweeted = true;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                // Posted in finally so the progress dialog is dismissed and a
                                // result is shown even when shortening or sending throws.
                                mTwitterHandler.post(mUpdateTwitterNotification);
                            }
                        }
                    };
                    t.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Intent i = new Intent(this, OAuthAccessTokenActivity.class);
                startActivityForResult(i, 0);
            }
        }
    }

    /**
     * Returning false keeps the options menu from showing on this screen.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }
}
