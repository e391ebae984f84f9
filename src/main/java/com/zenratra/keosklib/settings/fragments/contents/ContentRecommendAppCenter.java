package com.zenratra.keosklib.settings.fragments.contents;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.AppConfig.DeviceMarketType;

import java.util.List;

/**
 * Offers sharing, email, clipboard and rating actions for the app's store link, which is chosen by
 * market type.
 */
public class ContentRecommendAppCenter extends ContentFragment {
	/**
	 * Static part of the URL for AddThis service
	 */
	private String mBaseAddThisURL = "https://api.addthis.com/oexchange/0.8/forward/";
	/**
	 * Static part of the URL for AddThis service
	 */
	private String mBodyAddThisURL = "/offer?url=";

	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings_section_recommend_app, null);

		final Button fbButton = (Button) view.findViewById(R.id.button_recommend_facebook);
		final Button twitterButton = (Button) view.findViewById(R.id.button_recommend_twitter);
		final Button gplusButton = (Button) view.findViewById(R.id.button_recommend_google_plus);
		final Button emailButton = (Button) view.findViewById(R.id.button_link_to_app_email);
		final Button clipboardButton = (Button) view.findViewById(R.id.button_link_to_app_clipboard);
		final Button rateApp = (Button) view.findViewById(R.id.button_rate_app);


        // Fill the Uri with the correct value depending on the market type
        Uri uri = null;
        // For a null market type, or any type not listed below, uri stays null.
        DeviceMarketType marketType = AppConfig.getInstance().getDeviceMarketType();
        if(marketType!=null)
        {
            switch (marketType) {
                case AMAZON:
                    uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p="+
                            getActivity().getPackageName());
                    break;
                case SAMSUNG:
                    uri = Uri.parse("http://www.samsungapps.com/appquery/appDetail.as?appId="+
                            getActivity().getPackageName());
                    break;
                case GOOGLE:
                    uri = Uri.parse("http://play.google.com/store/apps/details?id="+
                            getActivity().getPackageName());
                    break;
                default:
                    break;
            }
        }
        // Final copy so the anonymous click listeners below can capture it.
        final Uri finalUri = uri;

		// Facebook
		fbButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.recommend_center_email_body)
                        + " " + finalUri);
				sendIntent.setPackage("com.facebook.katana");
				// setPackage limits the query to the Facebook app, so an empty result means it is
				// not installed and the AddThis web dialog is used instead.
				List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(
						sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
				// Check whether the FB app exists
				if (resInfo.size() > 0) {
					startActivity(Intent.createChooser(sendIntent, ""));
				} else {
					// Otherwise show AddThis
					showAddThis("facebook", String.valueOf(finalUri));
				}
			}
		});

		// Twitter
		twitterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent twitterIntent = new Intent(Intent.ACTION_SEND);
				twitterIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.recommend_center_email_body)
                        + " " + finalUri);
				twitterIntent.setType("text/plain");
				twitterIntent.setPackage("com.twitter.android");
				// Check whether the Twitter app exists
				// Same check as Facebook: an empty list means the Twitter app is absent.
				List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(twitterIntent,
						PackageManager.MATCH_DEFAULT_ONLY);
				if (list.size() > 0) {
					startActivity(Intent.createChooser(twitterIntent, ""));
				} else {
					// Otherwise show AddThis
					showAddThis("twitter", String.valueOf(finalUri));
				}
			}
		});

		// Google+
		gplusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				try
				{
					// Unlike Facebook and Twitter, there is no query first. A missing Google+ app
					// surfaces as ActivityNotFoundException from startActivity.
					Intent shareIntent = ShareCompat.IntentBuilder.from(
							getActivity()).setType("text/plain")
							.setText(getString(R.string.recommend_center_email_body)
                                    + " " + finalUri).getIntent()
							.setPackage("com.google.android.apps.plus");
					startActivity(shareIntent);
				} catch (ActivityNotFoundException e)
				{
					// swap URLs and no body URL
					String savedBaseAddThisURL = mBaseAddThisURL;
					String savedBodyAddThisURL = mBodyAddThisURL;
					mBaseAddThisURL = "https://plus.google.com/share?url=";
					mBodyAddThisURL = "";
					// Otherwise show the Google+ share page in the dialog
					showAddThis("", String.valueOf(finalUri));
					// Restore URLs
					mBaseAddThisURL = savedBaseAddThisURL;
					mBodyAddThisURL = savedBodyAddThisURL;
				}
			}
		});

		// Email
		emailButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				try
				{
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("message/rfc822");
					String emailSubject = getString(R.string.recommend_center_email_subject)
							+ " " + getString(R.string.app_name);
					String emailText = getString(R.string.recommend_center_email_body)
							+ " <a href=\"" + finalUri + "\">"
							+ getString(R.string.app_name) + "</a>";

					emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
					// Html.fromHtml turns the anchor into a Spanned, so mail apps that accept
					// styled text show a link labelled with the app name.
					emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailText));
					startActivity(emailIntent);
				} catch (ActivityNotFoundException e)
				{
					Toast.makeText(getActivity(), getString(R.string.no_email),
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		// Clipboard
		clipboardButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// No known market gives no link, so there is nothing to copy
				if (finalUri == null) {
					return;
				}
				// Write the URL to the clipboard
				// android.content.ClipboardManager and ClipData exist only from Honeycomb (API
				// 11), so older devices use android.text.ClipboardManager.
				if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
				{
					android.text.ClipboardManager clipboard =
							(android.text.ClipboardManager) getActivity()
									.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(finalUri.toString());
				} else
				{
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
							getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					android.content.ClipData clip = android.content.ClipData.newPlainText(
							"text label", finalUri.toString());
					clipboard.setPrimaryClip(clip);
				}
				// Inform the user on the successful copy
				Toast.makeText(getActivity(), getString(R.string.recommend_center_url_copied), Toast.LENGTH_SHORT).show();
			}
		});
		
		// Rate
		rateApp.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens the store page. If nothing can handle the URL, the click does nothing.
				Intent intent = new Intent(Intent.ACTION_VIEW, finalUri);
				try {
					getActivity().startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
			}
		});
		
		return view;
	}

	/**
	 * Builds mBaseAddThisURL + network + mBodyAddThisURL + uri. For example, with network
	 * "twitter" this gives .../forward/twitter/offer?url=<uri>.
	 */
	private void showAddThis(String network, String uri) {
		final Dialog alert = new Dialog(getActivity());

		// Set a title with respect to which service was selected
		if (network.length() > 0) {
			alert.setTitle(getString(R.string.recommend_window_title) + " " + network);
		} else {
			// network may be empty string if e.g. there is no Google + app installed
			alert.setTitle(getString(R.string.recommend_window_title) + " google+");
		}

		alert.setContentView(R.layout.recommend_app_addthis_layout);

		// Show AddThis web page
		WebView webView = (WebView) alert.findViewById(R.id.addthis_web_view);
		webView.loadUrl(mBaseAddThisURL + network + mBodyAddThisURL + uri);
		// Force opening page in webView (otherwise it would start an external
		// browser)
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		Button addThisCancelButton = (Button) alert.findViewById(R.id.addthis_close_button);
		addThisCancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
		});

		// Resize the window when the input method is shown
		alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		alert.show();
	}

}
