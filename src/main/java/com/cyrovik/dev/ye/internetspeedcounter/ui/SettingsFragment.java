/*
 * Builds a settings screen whose switches, popup menus and dialogs read and write preferences
 * through HomeFragment's static helpers. onCreateView wires every control to this fragment as
 * listener and then restores each switch from its saved value, so onCheckedChanged both persists
 * and applies it. onClick dispatches by view id: PopupOptions shows a menu list and stores the
 * chosen menu item id under a given key, a single-choice dialog stores the language index, and
 * DialogWindowSettings opens a live preview of the floating speed window. In that preview, font
 * size, colours and style changes are applied to the preview and saved, while position choices are
 * only saved. The speed window switch stays on only while HomeFragment.canDrawOverlays reports the
 * permission.
 */
package com.cyrovik.dev.ye.internetspeedcounter.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.cyrovik.dev.ye.internetspeedcounter.R;

import petrov.kristiyan.colorpicker.ColorPicker;

public class SettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * The fragment's own preview container, shown or hidden by the speed window switch;
     * DialogWindowSettings declares its own field of the same name, which shadows this one inside
     * the dialog.
     */
    private LinearLayoutCompat linearSpeedWindow;

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_settings, container, false);
        linearSpeedWindow=view.findViewById(R.id.linearSpeedWindow);
        AppCompatTextView textViewUsageTotalToShow=view.findViewById(R.id.textViewUsageTotalToShow);
        textViewUsageTotalToShow.setOnClickListener(this);
        AppCompatTextView textViewSpeedToShow=view.findViewById(R.id.textViewSpeedToShow);
        textViewSpeedToShow.setOnClickListener(this);
        AppCompatTextView textViewNotificationPriority=view.findViewById(R.id.textViewNotificationPriority);
        textViewNotificationPriority.setOnClickListener(this);
        SwitchCompat switchShowDownUpTotalsSeparately=view.findViewById(R.id.switchShowDownUpTotalsSeparately);
        switchShowDownUpTotalsSeparately.setOnCheckedChangeListener(this);
        // The listener is attached before setChecked. Restoring the saved value runs
        // onCheckedChanged, which writes the preference (and, for the speed window, updates
        // visibility).
        switchShowDownUpTotalsSeparately.setChecked(HomeFragment.getPrefBoolean(getContext(),HomeFragment.KEY_SHOW_DOWN_UP_TOTALS_SEPARATELY,true));
        SwitchCompat switchSaveAppsUsage=view.findViewById(R.id.switchSaveAppsUsage);
        switchSaveAppsUsage.setOnCheckedChangeListener(this);
        // Saving per-app usage defaults to off when no value has been stored yet.
        switchSaveAppsUsage.setChecked(HomeFragment.getPrefBoolean(getContext(),HomeFragment.KEY_SAVE_APPS_USAGE,false));
        SwitchCompat switchShowSpeedWindow=view.findViewById(R.id.switchShowSpeedWindow);
        switchShowSpeedWindow.setOnCheckedChangeListener(this);
        // With no stored value the switch starts on only if overlay permission is granted. If true
        // was stored but the permission is now missing, restoring it runs onCheckedChanged, which
        // opens the permission screen and flips the switch back off.
        switchShowSpeedWindow.setChecked(HomeFragment.getPrefBoolean(getContext(),HomeFragment.KEY_SHOW_INTERNET_WINDOW,HomeFragment.canDrawOverlays(getContext())));
        AppCompatButton buttonBvp=view.findViewById(R.id.buttonBandwidthViewProperties);
        buttonBvp.setOnClickListener(this);
        AppCompatButton buttonAppLang=view.findViewById(R.id.buttonAppLang);
        buttonAppLang.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(final View v) {
        int id=v.getId();
        if(id==R.id.buttonBandwidthViewProperties)
        {
            new DialogWindowSettings(getContext()).show();
        }
        else if(id==R.id.textViewUsageTotalToShow)
        {
            // Each PopupOptions stores the selected menu item id itself as the preference value;
            // the third argument is the item checked when nothing is stored.
            new PopupOptions(getContext(),v).show(R.menu.usage_totals_to_show,HomeFragment.KEY_BANDWIDTH_VIEW_TOTAL_USAGE_TO_SHOW,R.id.action_show_total_from_current_network);
        }
        else if(id==R.id.textViewSpeedToShow)
        {
            new PopupOptions(getContext(),v).show(R.menu.speed_to_show,HomeFragment.KEY_BANDWIDTH_VIEW_SPEED_TO_SHOW,R.id.action_up_and_down_speed);
        }
        else if(id==R.id.textViewNotificationPriority)
        {
            new PopupOptions(getContext(),v).show(R.menu.notification_priority,HomeFragment.KEY_NOTIFICATION_PRIORITY,R.id.action_highest);
        }
        else if(id==R.id.buttonAppLang){
            AlertDialog.Builder builder=new AlertDialog.Builder(v.getContext());
            // The stored value is a position in LANG_ITEMS_TEXT, defaulting to 0; adapter rows are
            // added in that array's order, so position and index match.
            int selectedLanguage=HomeFragment.getPrefInt(v.getContext(),HomeFragment.KEY_APP_LANG,0);
            ArrayAdapter<String> stringArrayAdapter=new ArrayAdapter<String>(v.getContext(), android.R.layout.simple_list_item_single_choice);
            for(int langItem: HomeFragment.LANG_ITEMS_TEXT){
                stringArrayAdapter.add(HomeFragment.getResString(v.getContext(),langItem));
            }
            builder.setSingleChoiceItems(stringArrayAdapter, selectedLanguage, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // which is the row position. The toast and dismiss run only when the write
                    // reports success, so a failed write leaves the dialog open.
                    if(HomeFragment.setPrefInt(getContext(),HomeFragment.KEY_APP_LANG,which)) {
                        Toast.makeText(getContext(), HomeFragment.getResString(getContext(), R.string.reopen_the_app), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                }
            });
            builder.show();
        }
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(buttonView.getId()==R.id.switchShowSpeedWindow) {
            // The preference is written only while overlay permission is present; without it the
            // stored value is left as it was.
            if(HomeFragment.canDrawOverlays(buttonView.getContext())) {
                HomeFragment.setPrefBoolean(buttonView.getContext(),HomeFragment.KEY_SHOW_INTERNET_WINDOW,isChecked);
                if(isChecked)
                    linearSpeedWindow.setVisibility(LinearLayoutCompat.VISIBLE);
                else
                    linearSpeedWindow.setVisibility(LinearLayoutCompat.GONE);
            }
            else {
                // Without permission the preview is hidden whether the switch went on or off.
                linearSpeedWindow.setVisibility(LinearLayoutCompat.GONE);
                if(isChecked)
                {
                    HomeFragment.showCanDrawActivity((AppCompatActivity) getActivity());
                    // Unchecking re-enters this method with isChecked false, which hides the
                    // preview again but does not reopen the permission screen, so there is no
                    // loop.
                    buttonView.setChecked(false);//cancel
                }
            }
        }
        else if(buttonView.getId()==R.id.switchShowDownUpTotalsSeparately)
            HomeFragment.setPrefBoolean(buttonView.getContext(),HomeFragment.KEY_SHOW_DOWN_UP_TOTALS_SEPARATELY,isChecked);
        else if(buttonView.getId()==R.id.switchSaveAppsUsage)
            HomeFragment.setPrefBoolean(buttonView.getContext(),HomeFragment.KEY_SAVE_APPS_USAGE,isChecked);
    }

    /**
     * Dialog whose whole content is inflated and bound in show(), so every show builds a fresh
     * view tree. The RadioGroup callback only reads the group id and changes nothing.
     */
    private class DialogWindowSettings extends AlertDialog implements SeekBar.OnSeekBarChangeListener , View.OnClickListener, RadioGroup.OnCheckedChangeListener {

        private AppCompatTextView appCompatTextView;
        private LinearLayoutCompat linearSpeedWindow;
        private AppCompatTextView textViewFontSize;
        protected DialogWindowSettings(Context context) {
            super(context);
        }

        @Override
        public void show() {
            View windowSettings= LayoutInflater.from(getContext()).inflate(R.layout.bandwidth_window_prop,null);
            int defaultColor=Color.BLACK;
            // Text colour falls back to black here and in onClick, so both places agree on the
            // unsaved default.
            int textFontColor=HomeFragment.getPrefInt(getContext(),HomeFragment.KEY_BANDWIDTH_VIEW_TEXT_COLOR,defaultColor);
            int textFontTypeFaceStyle=HomeFragment.getPrefInt(getContext(),HomeFragment.KEY_BANDWIDTH_VIEW_TEXT_TYPE_FACE_STYLE,0);
            String textFontTypeFaceFont=HomeFragment.getPrefString(getContext(),HomeFragment.KEY_BANDWIDTH_VIEW_TEXT_TYPE_FACE_FONT,"DEFAULT");
            // Family name and style int come from preferences; the defaults "DEFAULT" and 0 give
            // the normal style, matching Typeface.NORMAL used in onClick.
            Typeface typeface=Typeface.create(textFontTypeFaceFont,textFontTypeFaceStyle);
            float defaultSize=12f;
            float fontSize= HomeFragment.getPrefFloat(getContext(), HomeFragment.KEY_BANDWIDTH_VIEW_FONT_SIZE,defaultSize);
            linearSpeedWindow= windowSettings.findViewById(R.id.linearSpeedWindow);
            // The preview text view is built by the same helper with the saved colour, typeface
            // and size, so it matches what the floating window shows.
            appCompatTextView= HomeFragment.getTextViewForSpeedWin(getContext(),textFontColor,typeface,fontSize);
            // Fixed sample figures 2500 and 1500 are passed to the formatter so the preview shows
            // formatted speed text.
            appCompatTextView.setText(HomeFragment.getSpeedForSpeedWindow(getContext(),2500,1500));
            textViewFontSize= windowSettings.findViewById(R.id.textViewFontSize);
            // The float prints with a decimal, e.g. 12f shows as "12.0", until the seek bar
            // rewrites it as an integer.
            textViewFontSize.setText(fontSize+"");
            AppCompatSeekBar seekFontSize=windowSettings.findViewById(R.id.seekFontSize);
            seekFontSize.setOnSeekBarChangeListener(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Truncates to int, e.g. 12.0 becomes 12. The listener is already attached, so a
                // change here can run onProgressChanged; the preview and label are assigned above,
                // which keeps that call from meeting null fields.
                seekFontSize.setProgress((int) fontSize,true);
            }
            else {
                seekFontSize.setProgress((int) fontSize);
            }
            AppCompatButton buttonFontColor=windowSettings.findViewById(R.id.buttonFontColor);
            buttonFontColor.setOnClickListener(this);
            AppCompatButton buttonFontStyle=windowSettings.findViewById(R.id.buttonFontStyle);
            buttonFontStyle.setOnClickListener(this);
            AppCompatTextView buttonWinVirPos=windowSettings.findViewById(R.id.buttonWinVirPos);
            buttonWinVirPos.setOnClickListener(this);
            AppCompatTextView buttonWinHorPos=windowSettings.findViewById(R.id.buttonWinHorPos);
            buttonWinHorPos.setOnClickListener(this);
            AppCompatButton buttonWinBgColor=windowSettings.findViewById(R.id.buttonWinBgColor);
            buttonWinBgColor.setOnClickListener(this);
            AppCompatTextView textViewSpeedToShow=windowSettings.findViewById(R.id.textViewSpeedToShow);
            textViewSpeedToShow.setOnClickListener(this);
            // The background colour falls back to white, the same default the colour button uses
            // for this key.
            defaultColor=Color.WHITE;
            int winBGColor=HomeFragment.getPrefInt(getContext(),HomeFragment.KEY_BANDWIDTH_VIEW_BG_COLOR,defaultColor);
            linearSpeedWindow.setBackgroundColor(winBGColor);
            // The preview view is created in code, not inflated, so it is added to the container
            // here.
            linearSpeedWindow.addView(appCompatTextView);

            // The content view must be set before the base show creates the dialog.
            setView(windowSettings);
            super.show();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Enforces a floor of 5: a progress of 3 shows a toast, moves the bar to 5 (which
            // calls this method again with 5) and carries on with 5 in this call too.
            if(seekBar.getProgress()<5)
            {
                Toast.makeText(getContext(), HomeFragment.getResString(getContext(),R.string.small_value),Toast.LENGTH_SHORT).show();
                seekBar.setProgress(5);
                progress=5;
            }
            // Size is applied live in sp while dragging but is saved only in onStopTrackingTouch.
            appCompatTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,progress);
            textViewFontSize.setText(progress+"");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Same floor at release; a value of 5 or more is stored as a float, e.g. progress 18
            // is saved as 18.0f.
            if(seekBar.getProgress()<5)
            {
                Toast.makeText(getContext(), HomeFragment.getResString(getContext(),R.string.small_value),Toast.LENGTH_SHORT).show();
                appCompatTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,5);
                seekBar.setProgress(5);
            }
            else {
                // The confirmation toast appears only when the write reports success.
                if (HomeFragment.setPrefFloat(getContext(), HomeFragment.KEY_BANDWIDTH_VIEW_FONT_SIZE, seekBar.getProgress())) {
                    Toast.makeText(getContext(), HomeFragment.getResString(getContext(), R.string.saved), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onClick(final View v) {
            int defaultColor=Color.BLACK;
            int id=v.getId();
            // Both colour buttons share one picker and differ only in key, default colour (black
            // text, white background) and which preview property the choice updates.
            if(id==R.id.buttonFontColor||id==R.id.buttonWinBgColor){
                ColorPicker colorPicker= new ColorPicker(getActivity());
                String spColorKey;
                if(id==R.id.buttonWinBgColor)
                {
                    defaultColor=Color.WHITE;
                    spColorKey=HomeFragment.KEY_BANDWIDTH_VIEW_BG_COLOR;
                }
                else {
                    spColorKey=HomeFragment.KEY_BANDWIDTH_VIEW_TEXT_COLOR ;
                }
                // The saved colour is preselected in the picker.
                int savedColor=HomeFragment.getPrefInt(getContext(),spColorKey,defaultColor);
                colorPicker.setDefaultColorButton(savedColor);
                colorPicker.setColors(Color.TRANSPARENT, Color.BLACK, Color.WHITE, Color.RED, Color.BLUE, Color.GREEN, Color.CYAN,Color.DKGRAY,Color.LTGRAY,Color.GRAY,Color.YELLOW,getResources().getColor
                        (R.color.colorAccent),getResources().getColor
                        (R.color.colorPrimary),getResources().getColor
                        (R.color.color1),getResources().getColor
                        (R.color.colorPrimaryDark));
                colorPicker.show();
                final String finalSpColorKey = spColorKey;
                colorPicker.setOnChooseColorListener(new ColorPicker.OnChooseColorListener() {
                    @Override
                    public void onChooseColor(int position, int color) {
                        // Uses the captured id to tell which button opened the picker; the preview
                        // changes immediately and the choice is then saved.
                        if(id==R.id.buttonFontColor) {
                            appCompatTextView.setTextColor(color);
                        }
                        else {
                            linearSpeedWindow.setBackgroundColor(color);
                        }
                        if( HomeFragment.setPrefInt(getContext(), finalSpColorKey,color))
                            Toast.makeText(getContext(), HomeFragment.getResString(getContext(),R.string.saved),Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
            else if(id==R.id.buttonFontStyle){
                PopupMenu popup = new PopupMenu(v.getContext(), v);
                popup.inflate(R.menu.speed_win_font_style);
                // Defaults to Typeface.NORMAL, the same 0 that show() uses.
                int fontStyleSaved=HomeFragment.getPrefInt(v.getContext(),HomeFragment.KEY_BANDWIDTH_VIEW_TEXT_TYPE_FACE_STYLE,Typeface.NORMAL);
                Menu menu=popup.getMenu();
                int checkedStyle;
                // Maps the stored style int to its menu item; any value other than the three
                // styled ones checks Normal.
                if(fontStyleSaved==Typeface.BOLD_ITALIC)
                    checkedStyle=R.id.action_style_bold_and_italic;
                else if(fontStyleSaved==Typeface.BOLD)
                    checkedStyle=R.id.action_style_bold;
                else if(fontStyleSaved==Typeface.ITALIC)
                    checkedStyle=R.id.action_style_italic;
                else
                    checkedStyle=R.id.action_style_normal;
                // findItem gives null if the menu has no item with that id; the exception is
                // logged and the popup opens with nothing checked.
                try {
                    menu.findItem(checkedStyle).setChecked(true);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        int style;
                        // Any item that is not one of the three styled ones maps to
                        // Typeface.NORMAL.
                        int i = item.getItemId();
                        if (i == R.id.action_style_bold_and_italic) {
                            style=Typeface.BOLD_ITALIC;
                        }
                        else if (i == R.id.action_style_bold) {
                            style=Typeface.BOLD;
                        }
                        else if (i == R.id.action_style_italic) {
                            style=Typeface.ITALIC;
                        }
                        else {
                            style=Typeface.NORMAL;
                        }
                        if(HomeFragment.setPrefInt(getContext(),HomeFragment.KEY_BANDWIDTH_VIEW_TEXT_TYPE_FACE_STYLE, style)) {
                            // The preview changes only after a successful save, and uses the
                            // default family with the new style.
                            appCompatTextView.setTypeface(Typeface.create(Typeface.DEFAULT,style));
                        }
                        return false;
                    }
                });
                popup.show();
            }
            else if(id==R.id.buttonWinHorPos|| id==R.id.buttonWinVirPos ){
                // Built in code instead of inflated, so each item's id can be the Gravity constant
                // itself and the clicked id is stored directly as the gravity value.
                PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
                Menu winPositions=popupMenu.getMenu();
                winPositions.setGroupEnabled(1,true);
                winPositions.setGroupCheckable(1,true,true);
                String savedKey;
                int savedGravity;
                if( id==R.id.buttonWinVirPos)
                {
                    // Vertical choices: top, bottom, center, ordered 1 to 3.
                    winPositions.add(1,Gravity.TOP,1,
                            HomeFragment.getResString(v.getContext(),R.string.top)).setCheckable(true);
                    winPositions.add(1,Gravity.BOTTOM,2,
                            HomeFragment.getResString(v.getContext(),R.string.bottom)).setCheckable(true);
                    winPositions.add(1,Gravity.CENTER_VERTICAL,3,
                            HomeFragment.getResString(v.getContext(),R.string.center)).setCheckable(true);
                    savedKey=HomeFragment.KEY_BANDWIDTH_VIEW_VIR_GRAVITY;
                    // Unsaved vertical position defaults to top; unsaved horizontal position
                    // defaults to right.
                    savedGravity=HomeFragment.getPrefInt(v.getContext(),savedKey,Gravity.TOP);
                }
                else {
                    winPositions.add(1,Gravity.LEFT,1,
                            HomeFragment.getResString(v.getContext(),R.string.left)).setCheckable(true);
                    winPositions.add(1,Gravity.RIGHT,2,
                            HomeFragment.getResString(v.getContext(),R.string.right)).setCheckable(true);
                    winPositions.add(1,Gravity.CENTER_HORIZONTAL,3,
                            HomeFragment.getResString(v.getContext(),R.string.center)).setCheckable(true);
                    savedKey=HomeFragment.KEY_BANDWIDTH_VIEW_HOR_GRAVITY;
                    savedGravity=HomeFragment.getPrefInt(v.getContext(),savedKey,Gravity.RIGHT);
                }
                try {
                    // A stored value that is not one of the three ids makes findItem return null;
                    // the exception is logged and nothing is checked.
                    winPositions.findItem(savedGravity).setChecked(true);
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                final String finalSavedKey=savedKey;
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int gravity=item.getItemId();
                        // Only saved; the preview has no position to update, and the write result
                        // is ignored.
                        HomeFragment.setPrefInt(getContext(), finalSavedKey,gravity);
                        return false;
                    }
                });
                popupMenu.show();
            }
            else if(id==R.id.textViewSpeedToShow){
                // Uses its own key, so what the window shows can differ from the fragment-level
                // speed setting, with total speed checked by default.
                new PopupOptions(getContext(),v).show(R.menu.speed_to_show,HomeFragment.KEY_SPEED_SHOW_INSIDE_WINDOW,R.id.action_total_speed);
            }
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Reads the id without using it.
            group.getId();
        }
    }

    /**
     * Popup list that checks the item whose id is stored under a key and, on selection, stores the
     * clicked item's id under that key.
     */
    private class PopupOptions extends PopupMenu{

        public PopupOptions(Context context, View anchor) {
            super(context, anchor);
        }

        /**
         * Inflates menuRes each time it runs, so each instance should be shown once; a new one is
         * created per click.
         */
        public void show(int menuRes, final String sharedPrefKey, int defaultValue){
            inflate(menuRes);
            int checkedItemId=HomeFragment.getPrefInt(getContext(),sharedPrefKey,defaultValue);
            try {
                // Only a NullPointerException is caught, which is what a stored id missing from
                // the menu causes here; the menu then opens with nothing checked.
                getMenu().findItem(checkedItemId).setChecked(true);
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
            setOnMenuItemClickListener(new OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int selectedItemId=item.getItemId();
                    // The write result is ignored and no toast is shown.
                    HomeFragment.setPrefInt(getContext(), sharedPrefKey,selectedItemId);
                    return false;
                }
            });
            // Resolves to PopupMenu's no-argument show(), not this three-argument overload, so
            // there is no recursion.
            show();
        }
    }
}
