/*
 * Shows the feedback page with two actions: rate the app in the device's store and email support.
 * The device market type chosen in AppConfig sets both the store name in the label and the store
 * URI the recommend button opens. The email button gathers device and build data, storage figures,
 * the app version and the active user's App ID into a prefilled support message. Failures to open
 * the store are ignored silently; a missing email app shows a toast.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Paths;

import database.User;

import java.util.Locale;

public class ContentFeedbackCenter extends ContentFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.settings_section_feedback, null);
        Button feedbackRecommend = (Button)rootView.findViewById(R.id.settings_feedback_recommend_button);
        Button feedbackEmail = (Button)rootView.findViewById(R.id.settings_feedback_email_button);

        TextView feedbackRecommendLabel = (TextView)rootView.findViewById(R.id.settings_feedback_recommend_label);

        // The label resource is a format string that receives the store name as its argument.
        String feedbackRecommendLabelFormat = getResources().getString(R.string.feedback_center_recommend_label);
        String feedbackRecommendLabelString = "";
        final AppConfig.DeviceMarketType marketType = AppConfig.getInstance().getDeviceMarketType();
        // With no market type the label stays empty, and the recommend button below does nothing.
        if (marketType != null)
        {
            switch (marketType)
            {
                case GOOGLE:
                    feedbackRecommendLabelString = String.format(Locale.US, feedbackRecommendLabelFormat, "Google Play");
                    break;
                case AMAZON:
                    feedbackRecommendLabelString = String.format(Locale.US, feedbackRecommendLabelFormat, "Appstore");
                    break;
                case SAMSUNG:
                    feedbackRecommendLabelString = String.format(Locale.US, feedbackRecommendLabelFormat, "Samsung Apps");
                    break;
                default:
                    // Any other market type gets the generic store name.
                    feedbackRecommendLabelString = String.format(Locale.US, feedbackRecommendLabelFormat, "Store");
            }
        }

        feedbackRecommendLabel.setText(feedbackRecommendLabelString);

        feedbackRecommend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Uri uri = null;
                if (marketType != null)
                {
                    switch (marketType)
                    {
                        case GOOGLE:
                            uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                            break;
                        case AMAZON:
                            uri = Uri.parse("amzn://apps/android?p=" + getActivity().getPackageName());
                            break;
                        case SAMSUNG:
                            uri = Uri.parse("samsungapps://ProductDetail/" + getActivity().getPackageName());
                            break;
                        default:
                            break;
                    }
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try
                    {
                        // A missing store app throws ActivityNotFoundException, which is caught
                        // and ignored, so the tap has no visible effect.
                        getActivity().startActivity(goToMarket);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        // No app available to open the store page
                    }
                }
            }
        });

        feedbackEmail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    String sdRoot = Paths.getPath(getActivity(), Paths.PathType.EXTERNAL_STORAGE_ROOT, null);
                    StatFs stat = new StatFs(sdRoot);
                    // Both factors are cast to long before multiplying, because int overflows past
                    // about 2 GB. For example, 4096 bytes × 1,000,000 blocks = 4,096,000,000
                    // bytes.
                    long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
                    long bytesTotal = (long)stat.getBlockSize() * (long)stat.getBlockCount();

                    // Get App Id.
                    String appID = "";
                    // With no active user the App ID line stays empty.
                    User activeUser = DatabaseFacade.getActiveUser(null, getActivity());
                    if (activeUser != null)
                    {
                        appID = ContentAppID.convertAppIDForUser(activeUser.getAppID());
                    }

                    // Integer division by 1,048,576 truncates to whole megabytes; for example,
                    // 1,572,864,000 bytes gives 1500 MB.
                    long freeMem = bytesAvailable / (1024 * 1024);
                    long totalMem = bytesTotal / (1024 * 1024);

                    // Throws NameNotFoundException if the package lookup fails; the catch below
                    // then drops the whole email.
                    String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;

                    // Create email intent.
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    // The message/rfc822 type limits the chooser to apps that handle email.
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getActivity().getString(R.string.feedback_center_email) });
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, ContentFeedbackCenter.this.getString(R.string.feedback_center_email_subject));
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Android version: " + Build.VERSION.RELEASE + "\nDevice: " + Build.DEVICE + "\nManufacturer: " + Build.MANUFACTURER + "\nModel: "
                        + Build.MODEL + "\nProduct: " + Build.PRODUCT + "\nBrand: " + Build.BRAND + "\nFree memory: " + freeMem + "MB" + "\nTotal space: " + totalMem + "MB" + "\nApp name: "
                        + ContentFeedbackCenter.this.getString(R.string.app_name) + "\nApp version: " + versionName + "\nLanguage: " + Locale.getDefault().getDisplayLanguage() + "\nApp Id: " + appID + "\n\n"
                        + ContentFeedbackCenter.this.getString(R.string.please_do_not) + "\n\n" + ContentFeedbackCenter.this.getString(R.string.write_below)
                        + "\n--------------------------------------------------------\n\n");

                    // Fire tracking event.
                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HELP_SUPPORT_EMAIL_SENT, null, 0);

                    // The tracking event above is already recorded before this call, even if no
                    // email app exists and this throws.
                    ContentFeedbackCenter.this.startActivity(emailIntent);
                }
                catch (ActivityNotFoundException e)
                {
                    // Reached when no app can handle the email intent.
                    Toast.makeText(getActivity(), getString(R.string.no_email), Toast.LENGTH_SHORT).show();
                }
                catch (Paths.MediaNotMountedException e)
                {
                    // Reached when external storage is not mounted, so the storage figures cannot
                    // be read; no email is started and the user sees no message.
                    e.printStackTrace();
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }
            }
        });

        return rootView;
    }
}
