// Stand-in for the Google Maps SDK's SupportMapFragment. The real one shows a map drawn by Google
// Play services, which this host lacks; this one is a Fragment whose view is a plain blank View and
// whose getMapAsync hands the stand-in GoogleMap to the callback once the view exists, always later
// on the main looper, never from inside getMapAsync.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(0xffe8e8e0);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverLater();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (getView() != null) {
            deliverLater();
        }
    }

    private void deliverLater() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Without a view the callbacks wait for the next onViewCreated.
                if (getView() == null || waiting.isEmpty()) {
                    return;
                }
                if (map == null) {
                    map = new GoogleMap(SupportMapFragment.this);
                }
                List<OnMapReadyCallback> callbacks = new ArrayList<>(waiting);
                waiting.clear();
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}
