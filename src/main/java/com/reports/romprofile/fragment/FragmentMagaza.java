/*
 * Builds a subscription picker with three plan tiles, a launch button and a close icon. Stored
 * prices are read from PreferencesValues under each SKU constant with "_tutar" appended, and shown
 * only when non-empty. Tapping a tile records the plan in selectedSub and swaps the tile
 * backgrounds. The launch button maps selectedSub to a product id and passes it to
 * MainActivity.abonelikBaslatma. The host must be a MainActivity, because every handler casts
 * requireContext() to it.
 */
package com.reports.romprofile.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.reports.romprofile.MainActivity;
import com.reports.romprofile.R;
import com.reports.romprofile.commons.PreferencesValues;
import com.reports.romprofile.commons.StringValues;

public class FragmentMagaza extends Fragment {

    /**
     * Plan used by the launch button. Only "weekly", "monthly" and "three" are ever assigned, and
     * "three" applies until a tile is tapped.
     */
    private String selectedSub="three";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_magaza, container,false);

        ImageView premiumClose = view.findViewById(R.id.premiumClose);

        TextView premiumWeeklyPrice = view.findViewById(R.id.premiumWeeklyPrice);
        TextView premiumMonthlyPrice = view.findViewById(R.id.premiumMonthlyPrice);
        TextView premiumThreePrice = view.findViewById(R.id.premiumThreePrice);

        RelativeLayout premiumWeeklyLayout = view.findViewById(R.id.premiumWeeklyLayout);
        RelativeLayout premiumMonthlyLayout = view.findViewById(R.id.premiumMonthlyLayout);
        RelativeLayout premiumThreeLayout = view.findViewById(R.id.premiumThreeLayout);

        RelativeLayout premium_launch_btn = view.findViewById(R.id.premium_launch_btn);

        // aldigimiz malzemeleri dolduralim
        if(!PreferencesValues.getInstance(requireContext()).stringCek(StringValues.prefWeekSku+"_tutar").isEmpty()){
            // The key is the SKU constant followed directly by "_tutar". When the stored value is
            // empty the check above skips this call, so the TextView keeps the text from the
            // layout.
            premiumWeeklyPrice.setText(PreferencesValues.getInstance(requireContext()).stringCek(StringValues.prefWeekSku+"_tutar"));
        }
        // Same pattern for the monthly price: a non-empty stored value replaces the layout text,
        // an empty one leaves it.
        if(!PreferencesValues.getInstance(requireContext()).stringCek(StringValues.prefMonthly+"_tutar").isEmpty()){
            premiumMonthlyPrice.setText(PreferencesValues.getInstance(requireContext()).stringCek(StringValues.prefMonthly+"_tutar"));
        }
        if(!PreferencesValues.getInstance(requireContext()).stringCek(StringValues.pref3MouthsSku+"_tutar").isEmpty()){
            premiumThreePrice.setText(PreferencesValues.getInstance(requireContext()).stringCek(StringValues.pref3MouthsSku+"_tutar"));
        }

        // Each tile handler sets selectedSub, gives the tapped tile the active drawable and gives
        // the other two the passive one. All three backgrounds are set because no handler knows
        // which tile was active before, so exactly one tile looks active after any tap.
        premiumWeeklyLayout.setOnClickListener(v -> {
            selectedSub="weekly";

            premiumWeeklyLayout.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.app_premium_btn_active, null));
            premiumMonthlyLayout.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.app_premium_btn_passive, null));
            premiumThreeLayout.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.app_premium_btn_passive, null));

        });

        premiumMonthlyLayout.setOnClickListener(v -> {
            selectedSub="monthly";

            premiumWeeklyLayout.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.app_premium_btn_passive, null));
            premiumMonthlyLayout.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.app_premium_btn_active, null));
            premiumThreeLayout.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.app_premium_btn_passive, null));
        });

        premiumThreeLayout.setOnClickListener(v -> {
            selectedSub="three";

            premiumWeeklyLayout.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.app_premium_btn_passive, null));
            premiumMonthlyLayout.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.app_premium_btn_passive, null));
            premiumThreeLayout.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.app_premium_btn_active, null));

        });

        premium_launch_btn.setOnClickListener(v -> {
            // No default case is needed, because selectedSub only ever holds the three values
            // assigned in this class. The product id is the package name with the SKU constant
            // appended and no separator; for example, package "a.b" and constant "X" give "a.bX".
            switch (selectedSub) {
                case "weekly":
                    ((MainActivity) requireContext()).abonelikBaslatma(requireActivity().getPackageName()+ StringValues.prefWeekSku);
                    break;
                case "monthly":
                    ((MainActivity) requireContext()).abonelikBaslatma(requireActivity().getPackageName()+ StringValues.prefMonthly);
                    break;
                case "three":
                    ((MainActivity) requireContext()).abonelikBaslatma(requireActivity().getPackageName()+ StringValues.pref3MouthsSku);
                    break;
            }
        });

        // Only delegates to MainActivity.fragiKapat; selectedSub and the tile backgrounds are left
        // as they are.
        premiumClose.setOnClickListener(v -> {
            ((MainActivity)requireContext()).fragiKapat();
        });

        return view;
    }
}
