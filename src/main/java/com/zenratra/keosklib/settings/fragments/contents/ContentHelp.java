package com.zenratra.keosklib.settings.fragments.contents;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Paths;

import database.User;

import java.util.Locale;

/**
 * Displays FAQ and the button to contact support.
 *
 */
public class ContentHelp extends ContentFragment
{

    /**
     * Builds one row per FAQ entry. faq_list_size must not exceed the length of faq_questions, or
     * the lookup below throws ArrayIndexOutOfBoundsException; ContentHelpFAQ also reads
     * faq_answers at the same index.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.settings_section_help, null);

        final int listSize = getResources().getInteger(R.integer.faq_list_size);

        final LinearLayout containingLayout =
                (LinearLayout) view.findViewById(R.id.settings_help_faq_list_imitation);
        // In case that this is not initially empty, remove any content from this ViewGroup
        //  first .
        containingLayout.removeAllViews();
        // Add one view per FAQ question and answer, in order
        for(int i=0;i<listSize;i++)
        {
            View listItem =
                    inflater.inflate(R.layout.settings_section_help_faq_list_item, null);

            // Set the question text
            final TextView textView = (TextView) listItem.findViewById
                    (R.id.textView_faq_list_item);
            // Row i shows question i. Because the container is emptied first and rows are appended
            // in order, a row's child index always equals its question index.
            textView.setText(getResources().getStringArray(R.array.faq_questions)[i]);

            // Add an OnClickListener
            listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Find the clicked item
                    int pos = containingLayout.indexOfChild(v);
                    if(pos!=-1)
                    {
                        ContentHelpFAQ contentFragment = new ContentHelpFAQ();
                        // Set callback to parent so it can swap the fragment container
                        if(getContentFragmentCallback()!=null) {
                            // The index in the question array of arrays defines the id of the
                            //  answer, therefore simply pass the clicked item's position
                            contentFragment.setFaqQuestionId(pos);
                            getContentFragmentCallback().onSwapContentFragment(contentFragment);
                        }
                    }

                }
            });

            // Remove the bottom divider of the last item
            if(i==listSize-1)
            {
                // Applies only to the final row. With a list size of 0 no rows are added, so
                // nothing is hidden.
                View divider = listItem.findViewById(R.id.faq_divider);
                divider.setVisibility(View.GONE);
            }

            // Finally add the item to the container
            containingLayout.addView(listItem);
        }

		// Find the email button and add a listener
		Button support = (Button) view.findViewById(R.id.button_send_email);
		support.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// If storage is not mounted, these stay 0 and the email reports 0MB.
				long freeExternalMem = 0;
				long totalExternalMem = 0;
				try
				{
					String externalDir = Paths.getPath(getActivity(),
					                                   Paths.PathType.EXTERNAL_STORAGE_ROOT, null);
					StatFs statsExternal = new StatFs(externalDir);

					// Casting before multiplying avoids int overflow. For example, 4096-byte
					// blocks times 1,000,000 blocks gives 4,096,000,000, which is above
					// Integer.MAX_VALUE.
					freeExternalMem = (long) statsExternal.getBlockSize()
							* (long) statsExternal.getAvailableBlocks();
					totalExternalMem = (long) statsExternal.getBlockSize()
							* (long) statsExternal.getBlockCount();
				} catch (Paths.MediaNotMountedException e)
				{
					// Nothing to do here, we simply keep the default 0 values for external memory
					e.printStackTrace();
				}

                // Get the app ID
                String appId = "";
                // With no active user, appId stays empty and the email shows an empty App Id.
                User user = DatabaseFacade.getActiveUser(null,
                        getActivity());
                if (user != null)
                    appId = ContentAppID.convertAppIDForUser(user.getAppID());

				// Convert to MB and execute intent
				freeExternalMem /= (1024 * 1024);
				totalExternalMem /= (1024 * 1024);


				// Stays empty if the package lookup fails.
				String versionName = "";
				try
				{
					// get version name of the app
					versionName = getActivity().getPackageManager().getPackageInfo(
							getActivity().getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}
				// We are using this instead of Build.VERSION codename, since that refers to the
				// naming scheme of development releases and is thus not human readable
				String androidVersionRelease = Build.VERSION.RELEASE;
				String emailSubject = getString(R.string.support_email_subject);
				String emailText = "Android version: " + androidVersionRelease + "\n" + "Device: "
						+ Build.DEVICE + "\n" + "Manufacturer: " + Build.MANUFACTURER + "\n"
						+ "Model: " + Build.MODEL + "\n" + "Product: " + Build.PRODUCT + "\n"
						+ "Brand: " + Build.BRAND + "\n" + "Free memory: " + freeExternalMem + "MB"
						+ "\n" + "Total space: " + totalExternalMem + "MB" + "\nApp name: "
						+ getString(R.string.app_name) + "\nApp version: " + versionName + "\n"
                        + "Language: " + Locale.getDefault().getDisplayLanguage() + "\n" + "App Id: "
                        + appId + "\n\n" + getString(R.string.please_do_not)
                        + "\n\n" + getString(R.string.write_below)
						+ "\n--------------------------------------------------------\n\n";

				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_EMAIL,
				                     new String[]{getActivity().getString(R.string.support_email)});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
				emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);

                // Tracked before the email app is launched, so the event is counted even when no
                // app can send it.
                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HELP_SUPPORT_EMAIL_SENT, null, 0);

                try
				{
					// Throws ActivityNotFoundException when no installed app handles
					// message/rfc822, which is caught below.
					startActivity(emailIntent);
				} catch (ActivityNotFoundException e)
				{
					Toast.makeText(getActivity(), getString(R.string.no_email), Toast.LENGTH_SHORT).show();
				}

			}
		});
		return view;
	}

}
