// Stand-in for FlutterBoost 1.x (a Flutter plugin, not served on Maven Central): only the members this app calls.
// The fragment shows a plain view; the page's url and params are its arguments
// ARG_URL (String) and ARG_PARAMS (a HashMap, as Serializable).
package com.idlefish.flutterboost.containers;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.idlefish.flutterboost.FlutterBoost;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragment extends Fragment {

    public static final String ARG_URL = "url";
    public static final String ARG_PARAMS = "params";

    public static NewEngineFragmentBuilder withNewEngine() {
        return new NewEngineFragmentBuilder();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FlutterEngine engine = FlutterBoost.instance().engineProvider();
        if (engine != null) {
            engine.getActivityControlSurface().attachToActivity(requireActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The url and params arguments are never read here, while FlutterBoost 1.x shows that
        // Flutter page in this view.
        return new FrameLayout(requireContext());
    }

    @Override
    public void onDetach() {
        FlutterEngine engine = FlutterBoost.instance().engineProvider();
        if (engine != null) {
            engine.getActivityControlSurface().detachFromActivity(getActivity());
        }
        super.onDetach();
    }

    public static class NewEngineFragmentBuilder {

        private String url = "";
        private Map<String, ?> params = new HashMap<>();

        public NewEngineFragmentBuilder url(String url) {
            this.url = url;
            return this;
        }

        public NewEngineFragmentBuilder params(Map<String, ?> params) {
            this.params = params;
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T extends FlutterFragment> T build() {
            Bundle args = new Bundle();
            args.putString(ARG_URL, url);
            args.putSerializable(ARG_PARAMS, new HashMap<>(params));
            FlutterFragment fragment = new FlutterFragment();
            fragment.setArguments(args);
            return (T) fragment;
        }
    }
}
