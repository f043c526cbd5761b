/*
 * Fragment that only inflates fragment_customer_home_view, with no logic of its own.
 */
package garrelia.org.aice.fragments;

import garrelia.org.aice.R;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A page of the dashboard's home pager.
 */
public class FragmentCustomerHomeView extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // false, because the fragment manager adds the returned view to the container itself.
        return inflater.inflate(R.layout.fragment_customer_home_view, container, false);
    }
}
