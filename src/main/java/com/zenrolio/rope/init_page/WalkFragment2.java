/*
 * The second and last walkthrough page: its start button leaves the walkthrough through
 * WalkActivity.start().
 */
package com.zenrolio.rope.init_page;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrolio.rope.R;

public class WalkFragment2 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching to the fragment manager, which adds the returned view to
        // container itself. Attaching here too would give the view a second parent and throw.
        View rootView = inflater.inflate(R.layout.walkthrough_2, container, false);
        // The cast requires WalkActivity as the host. Under any other activity the tap throws
        // ClassCastException.
        rootView.findViewById(R.id.walk_btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WalkActivity) getActivity()).start();
            }
        });
        return rootView;
    }
}
