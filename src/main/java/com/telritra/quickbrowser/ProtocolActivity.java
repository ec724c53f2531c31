/*
 * Shows the user agreement screen. The protocol text gets two tappable, red underlined ranges that
 * open the agreement and privacy addresses in whichever app handles a view intent. Accepting saves
 * an "agreement" flag in preferences and goes either back to the About screen or on to the splash
 * screen, depending on the "type" extra. Both buttons end by finishing this activity. onCreate
 * calls initViews only after setContentView, because initViews looks up views in that layout.
 */
package com.telritra.quickbrowser;

import androidx.annotation.Nullable;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.ui.core.prefs.PrefStore;

import com.telritra.quickbrowser.about.AboutActivity;

import java.util.Locale;

public class ProtocolActivity extends BaseActivity implements View.OnClickListener {

    public String agreementUrl = "http://terms.example/qbrowser/terms/agreement.txt";
    public String privacyUrl = "http://terms.example/qbrowser/terms/privacy_terms.txt";
    public Button acceptButton;
    public Button refuseButton;
    public String pageType;
    public TextView protocolText;

    /**
     * Builds an implicit ACTION_VIEW intent for the parsed address and starts it from the given
     * context. If no installed app can handle it, startActivity throws ActivityNotFoundException.
     */
    public static void openUrl(Context context, String linkUrl) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);//action设置的是android.intent.action.VIEW
        Uri content_url = Uri.parse(linkUrl);
        intent.setData(content_url);
        context.startActivity(intent);
    }

    /**
     * Wraps orig in a SpannableStringBuilder, marks two ranges as ClickableSpans and installs
     * LinkMovementMethod; without that, the spans would draw but not react to taps. Both ranges
     * are fixed offsets from searched markers, so orig must contain "《" and "和《" with enough
     * characters after them. Otherwise indexOf returns -1 or the end passes the text length, and
     * setSpan throws IndexOutOfBoundsException.
     */
    private void applyClickableLinks(String orig, TextView textView) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(orig);
        Context context = this;
        // the result does not change the spans below
        isChineseLocale(context);
        int startIndex,endIndex;
        // fixed span lengths cover the linked titles in the text
        startIndex = orig.indexOf("《");
        // The first span runs 11 characters from the first "《"; for example, a marker at index 5
        // gives the range 5 to 16.
        endIndex = startIndex + 11;
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openUrl(ProtocolActivity.this, getAgreementUrl(ProtocolActivity.this));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.red1));
                ds.setUnderlineText(true);
            }

        }, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The search includes "和" so that it finds the second title, and the span then starts one
        // character later to leave "和" unlinked: with "和《" at index 20 the range is 21 to 36,
        // which is 15 characters.
        startIndex = orig.indexOf("和《");
        endIndex = startIndex + 16;
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openUrl(ProtocolActivity.this, getPrivacyUrl(ProtocolActivity.this));
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.red1));
                ds.setUnderlineText(true);
            }

        }, startIndex + 1, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A transparent highlight keeps a tapped link from flashing a background colour while
        // pressed.
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setText(ssb);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Reads the language of the resource configuration's locale and returns true when its code
     * ends with "zh", for example the plain "zh".
     */
    public static boolean isChineseLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh")) {
            return true;
        } else {
            return false;
        }
    }

    public static String getAgreementUrl(ProtocolActivity protocolActivity) {
        return protocolActivity.agreementUrl;
    }

    public static String getPrivacyUrl(ProtocolActivity protocolActivity) {
        return protocolActivity.privacyUrl;
    }

    public void initViews() {
        protocolText = findViewById(R.id.tv_protocol);
        acceptButton = findViewById(R.id.bt_accept);
        acceptButton.setOnClickListener(this);
        refuseButton = findViewById(R.id.bt_refuse);
        refuseButton.setOnClickListener(this);
        // The "type" extra decides where onClick sends the user after accepting. A missing extra
        // leaves it null, which counts as not "about".
        this.pageType = getIntent().getStringExtra("type");
        applyClickableLinks(getString(R.string.user_protocol_text), protocolText);
    }

    @Override
    public void onClick(View v) {
        // The accept case has no break, so after starting the next screen and saving the flag it
        // runs on into the refuse case and calls finish(). Refuse alone just finishes.
        switch (v.getId()) {
            case R.id.bt_accept:
                Intent intent;
                if (!TextUtils.isEmpty(this.pageType) && this.pageType.equals("about")) {
                    // Back to the About screen that opened this one, keeping its theme.
                    intent = new Intent(this, AboutActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                } else {
                    intent = new Intent(this, SplashActivity.class);
                }
                startActivity(intent);
                // The flag is written after startActivity, and apply() saves asynchronously, so
                // the write to storage may land after the next screen has started.
                PrefStore.getPreferences(this).edit().putBoolean("agreement", true).apply();
            case R.id.bt_refuse:
                finish();
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepareWindow();
        setContentView(R.layout.activity_protocol);
        initViews();
    }

    /**
     * This screen always reports the light theme.
     */
    @Override
    public boolean isDarkTheme() {
        return false;
    }
}
