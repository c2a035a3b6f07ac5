/*
 * Shows an HTML page bundled in the app's assets in a WebView, under a toolbar installed as the
 * activity's action bar. The toolbar's up arrow acts as the back button. The WebView of the
 * current view is destroyed when the fragment detaches.
 */
package com.renleno.ringtones.policy;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.renleno.ringtones.R;

public class PolicyFragment extends Fragment {
    WebView webView;
    public static PolicyFragment newInstance() {
        return new PolicyFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.policy_fragment, container, false);
        // The casts below require an AppCompatActivity host. The toolbar replaces the action bar,
        // and the up arrow and hidden title are then applied to it.
        Toolbar toolbar = v.findViewById(R.id.policy_toolbar);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(toolbar != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }
         setHasOptionsMenu(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               getActivity().onBackPressed();
            }
        });
        // A WebView from an earlier view of this fragment is released before it is replaced.
        if (webView != null) {
            webView.destroy();
        }
        webView=v.findViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/permision/per.html");
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the WebView's native resources when the fragment leaves its activity.
        webView.destroy();
    }
}
