/*
 * Binds to the cover tasks service while the fragment is started, and forwards the typed customer
 * and password to it when login is tapped. The connection callbacks keep mCoverTasksService
 * current. The click handler acts only once that reference is set, and then closes the settings
 * activity so the download goes on without this screen.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverTasksService;

/**
 * Logs in to a showroom with its customer and password: the cover service downloads the
 * showroom's covers, and the kiosk screen, which listens to the same service, shows them once the
 * settings are closed.
 */
public class ContentShowroom extends ContentFragment
{
    /**
     * Set by the connection once bound and cleared on disconnect; it is null between onStart and
     * the end of the bind, and login taps are ignored during that time.
     */
    private CoverTasksService mCoverTasksService;

    private final ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            mCoverTasksService = ((CoverTasksService.CoverTasksBinder)binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Called when the connection to the service is lost; clearing the reference stops
            // later clicks from using a binder that is gone.
            mCoverTasksService = null;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.settings_section_showroom, null);
        final EditText customer = (EditText)view.findViewById(R.id.editText_showroomCustomer);
        final EditText password = (EditText)view.findViewById(R.id.editText_showroomPassword);

        view.findViewById(R.id.button_showroomLogin).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap before the binding completes does nothing and shows no message, so the
                // user has to tap again.
                if (mCoverTasksService != null)
                {
                    // Both fields are read as text at tap time, so empty fields are sent as empty
                    // strings; the two NO_PAGING values and the null last argument are passed as
                    // they stand.
                    mCoverTasksService.downloadShowroomCovers(customer.getText().toString(), password.getText().toString(),
                            CoverTasksService.NO_PAGING, CoverTasksService.NO_PAGING, null);
                    getActivity().finish();
                }
            }
        });

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running; the binding lasts from
        // onStart to onStop and pairs with the unbindService call there.
        getActivity().bindService(new Intent(getActivity(), CoverTasksService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Each onStart binds once and each onStop unbinds once, so the pair stays balanced across
        // stop and restart.
        getActivity().unbindService(mConnection);
    }
}
