/*
 * Fragment that only inflates the fragment_main_page_one layout, without attaching it to the
 * container, and adds no behaviour of its own.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.obronex.sonoapp.R;

public class PageOneFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_page_one, container, false);
    }
}
