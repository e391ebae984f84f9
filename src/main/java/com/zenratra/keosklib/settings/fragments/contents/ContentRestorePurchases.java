/*
 * Builds the restore-purchases settings section: a button that starts a purchase restore and a
 * footer that names the account type of the payment provider. A click first checks for an internet
 * connection. Without one, only a toast appears. With one, it records a tracking event, hands the
 * hosting activity to PaymentDispatcher.restorePurchases, and then finishes that activity. The
 * footer text is chosen once, when the view is created, from the provider set in AppConfig.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;

import java.util.Locale;

public class ContentRestorePurchases extends ContentFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.settings_section_restore_purchases, null);

        final Button restorePurchasesButton =
                (Button)contentView.findViewById(R.id.button_restorePurchases);
        restorePurchasesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Check for internet connection
                if(!Util.checkForInternetConnection())
                {
                    // Without a connection nothing is tracked or dispatched and the activity stays
                    // open, so the user can press the button again.
                    Toast.makeText(getActivity(),
                            getString(R.string.internet_off), Toast.LENGTH_SHORT)
                            .show();
                }
                else
                {
                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_RESTORE_RESTORE_PURCHASES, null, 0);
                    // finish() runs right after restorePurchases returns, so the screen closes
                    // whether or not the restore has completed.
                    PaymentDispatcher.restorePurchases(getActivity());
                    // Always finish the restore activity once the user clicks this button
                    getActivity().finish();
                }
            }
        });


        // Show the account type of the payment provider in the footer
        String paymentProviderName = "";
        switch (AppConfig.getInstance().getPaymentProvider())
        {
            case AMAZON:
                paymentProviderName = getActivity().getString(R.string.restore_amazon_id);
                break;
            case GOOGLE:
                paymentProviderName = getActivity().getString(R.string.restore_google_id);
                break;
            case SAMSUNG:
                paymentProviderName = getActivity().getString(R.string.restore_samsung_id);
                break;
            // Any other provider leaves the name as an empty string, which the footer then shows
            // in place of the account type.
            default:
                break;
        }
        // The provider name fills the placeholder in the localized footer string. Locale.US only
        // fixes how format itself handles locale-sensitive conversions.
        String statusString =  String.format(Locale.US, getActivity().getString(R.string.restore_purchases_footer),
                paymentProviderName);
        TextView footerTextView =
                (TextView)contentView.findViewById(R.id.textView_restorePurchasesFooter);
        footerTextView.setText(statusString);

        return contentView;
    }

}
