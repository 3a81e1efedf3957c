/*
 * Shows one user's avatar and a single line of details taken from userInfo. userInfo must be
 * assigned before the fragment's view is created, because onCreateView reads it without a null
 * check. A retained instance keeps that field across configuration changes.
 */
package ble;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirono.bio2.R;

public class UserDetailFragment extends Fragment {
    public UserInfo userInfo = null;
    public UserDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retView = inflater.inflate(R.layout.fragment_ble_usr_detail, container,  false);
        ImageView usrImageView = retView.findViewById(R.id.usr_image);
        usrImageView.setImageBitmap(userInfo.avatar);
        // For example, name "Ann", gender "f", age 30, ranking 5 and distance 2 give "Ann F 30 R05
        // 2".
        String displayedContent = String.format("%s %S %02d R%02d %d", userInfo.name, userInfo.gender, userInfo.age, userInfo.ranking, userInfo.distance);
        TextView contentView = retView.findViewById(R.id.txt_user_info);
        contentView.setText(displayedContent);
        return retView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
