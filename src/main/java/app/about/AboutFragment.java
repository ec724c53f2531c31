/*
 * Fragment that shows the app's version name and a row that opens ProtocolActivity.
 */
package app.about;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ui.core.util.AppContext;

import com.telritra.quickbrowser.ProtocolActivity;
import com.telritra.quickbrowser.R;

public class AboutFragment extends Fragment {
    public View rootView;
    public TextView versionText;
    public RelativeLayout privacyLayout;

    private void initViews() {
        privacyLayout = rootView.findViewById(R.id.rl_privacy);
        // The intent carries the extra "type" set to "about". requireActivity() throws if the
        // fragment is no longer attached when the row is clicked.
        privacyLayout.setOnClickListener(v -> {
            Intent intent = new Intent(requireActivity(), ProtocolActivity.class);
            intent.putExtra("type", "about");
            startActivity(intent);
        });
        versionText = rootView.findViewById(R.id.tv_version);
        versionText.setText("v" + AppContext.getVersionName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_about, container, false);
        // initViews has to follow the inflate, because it looks up its views through rootView.
        initViews();
        return rootView;
    }

}
