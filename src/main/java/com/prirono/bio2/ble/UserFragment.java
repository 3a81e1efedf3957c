/*
 * Shows one user's avatar and a one-line summary in the detail container. The caller must set
 * m_currentUsr before the view is created, because onCreateView reads it without a null check;
 * ScanResultAdapter does this right after constructing the fragment. showUsrInfo redraws an
 * existing view from the same object. When no user is set, it removes the fragment instead.
 */
package com.prirono.bio2.ble;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirono.bio2.R;

public class UserFragment extends Fragment {
    public UserDetail    m_currentUsr = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so m_currentUsr survives when the activity is
        // recreated.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ble_usr_detail, container, false);
        ImageView usr_img = (ImageView)view.findViewById(R.id.usr_image);
        usr_img.setImageBitmap(m_currentUsr.imagedata);
        // Shows the name, the upper-cased gender, two-digit age and ranking, then the distance.
        // The text is fixed when the view is built, so later distance updates appear only after
        // showUsrInfo or a rebuild.
        String usr_detail = String.format("%s %S %02d R%02d %d", m_currentUsr.customer_name, m_currentUsr.customer_gender, m_currentUsr.customer_age, m_currentUsr.customer_ranking, m_currentUsr.distance);
        TextView txt_usr = (TextView)view.findViewById(R.id.txt_user_info);
        txt_usr.setText(usr_detail);
        return view;
    }

    public void showUsrInfo()
    {
        if(m_currentUsr == null)
        {
            Log.e("GreenHouse", "Current user is null");
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();

            return;
        }
        ImageView usr_img = (ImageView)getView().findViewById(R.id.usr_image);
        usr_img.setImageBitmap(m_currentUsr.imagedata);
        // Unlike onCreateView, this also upper-cases the name, since the first specifier is %S.
        String usr_detail = String.format("%S %S %02d R%02d %d", m_currentUsr.customer_name, m_currentUsr.customer_gender, m_currentUsr.customer_age, m_currentUsr.customer_ranking, m_currentUsr.distance);
        ((TextView)getView().findViewById(R.id.txt_user_info)).setText(usr_detail);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
