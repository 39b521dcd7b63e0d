// Stand-in for Google Maps (com.google.android.gms:play-services-maps), SupportMapFragment.
// The real library needs the Google Play services app, which no machine here has; this one is
// written from the app's calls and keeps everything in memory, drawing nothing.
// Its view is a plain FrameLayout. Once the view exists, each getMapAsync callback is called
// with the fragment's GoogleMap, posted to the main thread as the real one does.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> _pending = new ArrayList<>();
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private GoogleMap _map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (_map == null) {
            _map = new GoogleMap();
        }
        for (OnMapReadyCallback callback : _pending) {
            deliver(callback);
        }
        _pending.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (_map != null) {
            deliver(callback);
        } else {
            _pending.add(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(_map);
            }
        });
    }
}
