/*
 * Hosts a preference screen that loads speed-test settings from AioApplication.instance into list
 * and checkbox preferences, writes each change straight back, and opens an about dialog or a
 * per-app proxy dialog on click. The proxy dialog loads a Settings2 object in onStart and lists
 * installed applications through AppListAdapter. Its radio buttons pick off, allow-list or
 * block-list mode by setting three booleans on that object. Tapping a row adds or removes its
 * package name in the current mode's list, and the object is saved in onStop. SearchWatcher
 * rebuilds the list with a name filter once typing pauses.
 */
package com.calletro.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.calletro.archievpnfree.go.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AioSettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back-reference is set before the commit so that showProxyDialog can hand it on to
        // ProxySettingsDialog.
        PrefFragment fragment = new PrefFragment();
        fragment.activity  = this;
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
    }

    /**
     * The fragment is the listener for its own preferences: value changes go to
     * onPreferenceChange, and clicks on "about" and "proxy_settings" go to onPreferenceClick.
     */
    public static class PrefFragment
            extends PreferenceFragment
            implements
            Preference.OnPreferenceChangeListener,
            Preference.OnPreferenceClickListener
    {
        /**
         * clickCount counts quick taps in the about dialog, and unlocked keeps the config rows
         * from being added more than once per opening; showAboutDialog resets both.
         */
        int clickCount = 0;
        boolean unlocked = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Each key looked up below must exist in preference_aio with the matching preference
            // type, or the cast or the following call fails during creation.
            addPreferencesFromResource(R.xml.preference_aio);

            {
                ListPreference accu = (ListPreference) findPreference("speed_test_accu");
                // ListPreference keeps its value as a string, so the stored int is converted with
                // "" + ...; it must equal one of the entry values for an entry to show as
                // selected.
                accu.setValue("" + AioApplication.instance.getSpeedTestAccu());
                accu.setOnPreferenceChangeListener(this);
            }

            {
                // bypass ISP
                CheckBoxPreference pref = (CheckBoxPreference) findPreference("speed_test_bypass_isp");
                // The checkbox is set from the value held by AioApplication each time the fragment
                // is created, so that object stays the source of the shown state.
                pref.setChecked(AioApplication.instance.isBypassIsp());
                pref.setOnPreferenceChangeListener(this);
            }


            {
                // anti-obstruction
                CheckBoxPreference pref = (CheckBoxPreference) findPreference("speed_test_anti_obstruction");
                pref.setChecked(AioApplication.instance.isAntiObstruction());
                pref.setOnPreferenceChangeListener(this);
            }


            {
                // Same string conversion as the accuracy list; the thread count must match an
                // entry value to appear selected.
                ListPreference pref = (ListPreference) findPreference("speed_test_threads_num");
                pref.setValue("" + AioApplication.instance.getSpeedTestThreads());
                pref.setOnPreferenceChangeListener(this);
            }

            {
                // These two entries hold no value and only need click handling.
                Preference pref = findPreference("about");
                pref.setOnPreferenceClickListener(this);
            }

            {
                Preference pref = findPreference("proxy_settings");
                pref.setOnPreferenceClickListener(this);
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            // Dispatch by key: list values arrive as String and go through Integer.parseInt, while
            // checkbox values arrive as Boolean. For example, choosing "4" in the thread list
            // calls setSpeedTestThreads(4). A non-numeric list value would throw
            // NumberFormatException.
            if (preference.getKey().equals("speed_test_accu")) {
                AioApplication.instance.setSpeedTestAccu(Integer.parseInt(o.toString()));
            } else if (preference.getKey().equals("speed_test_bypass_isp")) {
                AioApplication.instance.setBypassIsp(((Boolean) o).booleanValue());
            }
             else if (preference.getKey().equals("speed_test_anti_obstruction")) {
                 AioApplication.instance.setAntiObstruction(((Boolean) o).booleanValue());
            }
            else if (preference.getKey().equals("speed_test_threads_num")) {
                AioApplication.instance.setSpeedTestThreads(Integer.parseInt(o.toString()));
            }
            // Returning true lets the preference keep the new value too; keys not matched above
            // are accepted with no side effect.
            return true;
        }

        /**
         * Set by AioSettingActivity.onCreate before the commit and passed to the proxy dialog in
         * showProxyDialog.
         */
        AioSettingActivity activity;

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference.getKey().equals("about")) {
                showAboutDialog();
            } else if (preference.getKey().equals("proxy_settings")) {
                showProxyDialog();
            }
            return true;
        }

        /**
         * Inflates one key/value row into the about layout, with the app font on both texts; the
         * config dump uses it because its keys are plain strings.
         */
        private void addAboutRow(LinearLayout main, String key, String val) {
            View row = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_about_list, null);

            TextView k = (TextView) row.findViewById(R.id.key);
            k.setText(key);
            k.setTypeface(FontUtils.getTypeface(getActivity()));
            TextView v = (TextView) row.findViewById(R.id.value);
            v.setText(val);
            v.setTypeface(FontUtils.getTypeface(getActivity()));

            main.addView(row);
        }


        /**
         * Same row as addAboutRow, but the key is a string resource id that TextView.setText(int)
         * resolves.
         */
        private void addAboutResRow(LinearLayout main, int key, String val) {
            View row = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_about_list, null);

            TextView k = (TextView) row.findViewById(R.id.key);
            k.setText(key);
            k.setTypeface(FontUtils.getTypeface(getActivity()));
            TextView v = (TextView) row.findViewById(R.id.value);
            v.setText(val);
            v.setTypeface(FontUtils.getTypeface(getActivity()));

            main.addView(row);
        }


        /**
         * Wraps one installed application; rows read its icon, label and package name from info.
         */
        public static class AppItem {
            ApplicationInfo info;
        }

        /**
         * A null or blank filter means no filtering; AppListAdapter removes non-matching items
         * from apps in its constructor, so this list is changed in place.
         */
        public static class AppListData {
            public String filter;
            List<AppItem> apps = new ArrayList<>();
        }

        /**
         * Full-screen dialog for per-app rules. Its state lives in rules, which is loaded in
         * onStart and saved in onStop.
         */
        public static class ProxySettingsDialog extends DialogFragment {
            AioSettingActivity activity;
            PackageManager packageManager;
            RecyclerView appList;
            Settings2 rules;
            View rootView;

            /**
             * Asks the package manager for all installed applications with no extra flags and
             * wraps each one; filter stays null, so callers set it before bindAdapter if they want
             * filtering. packageManager must already be set by setupViews.
             */
            public AppListData buildAppList() {
                List<ApplicationInfo> list = packageManager.getInstalledApplications(0);
                AppListData data = new AppListData();
                for(ApplicationInfo info : list) {
                    AppItem item = new AppItem();
                    item.info = info;
                    data.apps.add(item);
                }
                return data;
            }

            AppListAdapter adapter;

            /**
             * Runs on every onStart, so the list is rebuilt and listeners are reattached each time
             * the dialog becomes visible; activity, rootView and rules must be set first.
             */
            public void setupViews() {
                packageManager = activity.getPackageManager();
                appList = (RecyclerView) rootView.findViewById(R.id.app_list_view);
                appList.setHasFixedSize(true);
                appList.setLayoutManager(new LinearLayoutManager(activity));
                AppListData data = buildAppList();
                bindAdapter(data);
                final RadioGroup group = (RadioGroup) rootView.findViewById(R.id.app_setting_group);
                group.clearCheck();
                final RadioButton disableButton = (RadioButton) rootView.findViewById(R.id.disable_app_settings);
                // The buttons mirror the rule booleans: disabled when vpnAutoStart is false, allow
                // list when notificationsEnabled is set, block list when debugMode is set.
                disableButton.setChecked(!rules.vpnAutoStart);
                final RadioButton whitelistButton = (RadioButton) rootView.findViewById(R.id.enable_app_whitelist);
                whitelistButton.setChecked(rules.notificationsEnabled);
                final RadioButton blacklistButton = (RadioButton) rootView.findViewById(R.id.enable_app_blacklist);
                blacklistButton.setChecked(rules.debugMode);
                CheckBox checkboxAll = (CheckBox) rootView.findViewById(R.id.checkbox_check_all_apps);

                // Only an unchecked state acts: it empties the current mode's package list and
                // binds a fresh unfiltered list, so every row shows unchecked. A checked state is
                // ignored here.
                checkboxAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (!b) {
                            AppListData data = buildAppList();
                            if (rules.notificationsEnabled) {
                                rules.allowedPackages.clear();
                            } else if (rules.debugMode) {
                                rules.blockedPackages.clear();
                            }
                            bindAdapter(data);
                        }
                    }
                });

                // Each button sets all three booleans together so that one mode is active. Disable
                // clears all three, allow list sets vpnAutoStart and notificationsEnabled, and
                // block list sets vpnAutoStart and debugMode. The package lists are kept, so
                // switching back shows earlier choices, and refreshChecks redraws the rows already
                // bound.
                group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        if (i == disableButton.getId()) {
                            rules.vpnAutoStart = false;
                            rules.notificationsEnabled = false;
                            rules.debugMode = false;
                        } else if (i == whitelistButton.getId()) {
                            rules.vpnAutoStart = true;
                            rules.notificationsEnabled = true;
                            rules.debugMode = false;
                        } else if (i == blacklistButton.getId()) {
                            rules.vpnAutoStart = true;
                            rules.notificationsEnabled = false;
                            rules.debugMode = true;
                        }
                        adapter.refreshChecks();
                    }
                });

                // Each edit schedules a delayed rebuild through SearchWatcher and DelayedSearch.
                EditText searchText = (EditText) rootView.findViewById(R.id.app_search_text);
                searchText.addTextChangedListener(new SearchWatcher(this));
            }

            /**
             * A new adapter is made for every rebuild, but each one shares this same rules object,
             * so checks made through any of them end up in the Settings2 saved in onStop.
             */
            public void bindAdapter(AppListData data) {
                adapter = new AppListAdapter(data, packageManager);
                adapter.rules = rules;
                appList.setAdapter(adapter);
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                rootView = inflater.inflate(R.layout.proxy_settings, container, false);
                return rootView;
            }

            @Override
            public void onStart() {
                super.onStart();
                // getDialog returns null when the fragment is not shown as a dialog; otherwise the
                // window is stretched to fill the screen.
                Dialog dialog = getDialog();
                if (dialog != null) {
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                }
                // Rules are reloaded on each start; the preceding onStop saved them first, so
                // edits carry over from stop to start.
                rules = AioApplication.instance.loadObject(Settings2.class);
                // a dialog restored after the screen is recreated gets its activity here
                activity = (AioSettingActivity) getActivity();
                setupViews();
            }

            @Override
            public void onStop() {
                // Saved before super.onStop so the latest check changes are stored.
                AioApplication.instance.saveObject(rules);
                super.onStop();
            }

        }

        /**
         * Any fragment already tagged "dialog" is removed in the same transaction, so only one
         * proxy dialog is shown. The transaction goes on the back stack so Back dismisses it.
         */
        private void showProxyDialog() {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            ProxySettingsDialog dialog = new ProxySettingsDialog();
            dialog.activity = activity;
            dialog.show(ft, "dialog");
        }

        private void showAboutDialog() {
            View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_about, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.about)
                    .setView(rootView)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
            AlertDialog dialog = builder.show();
            // findViewById on the dialog only finds the about layout once show() has set up its
            // content, which is why builder.show() comes first.
            LinearLayout main = (LinearLayout) dialog.findViewById(R.id.about_main);
            addAboutResRow(main, R.string.version, "222 1.6.22");

            main.setClickable(true);

            // Reset on each opening so the dump can be revealed again in a new dialog.
            clickCount = 0;
            unlocked = false;
            // several quick taps on the about box reveal the config dump once
            main.setOnClickListener(new View.OnClickListener() {
                // lastClickTime starts when the dialog is built, so a first tap within 800 ms of
                // opening already counts.
                long lastClickTime = System.currentTimeMillis();

                @Override
                public void onClick(View view) {
                    long time = System.currentTimeMillis();
                    long diff = time - lastClickTime;
                    // Taps less than 800 ms apart raise the count, and a slower tap resets it to
                    // 0. For example, a tap after a pause gives 0, and four more taps 300 ms apart
                    // give 1, 2, 3, 4; at 4 the test below passes.
                    if (diff < 800) {
                        clickCount++;
                    } else {
                        clickCount = 0;
                    }
                    lastClickTime = time;
                    if (clickCount > 3 && !unlocked) {
                        // The dump is read through AioApplication.aioActivity rather than this
                        // fragment's activity. Each entry becomes a row, with a null value shown
                        // as empty text and any other value in its JSON string form.
                        JsonConfigDump obj = new JsonConfigDump(AioApplication.aioActivity);
                        obj.load(AioApplication.aioActivity);
                        for(Map.Entry<String, JsonElement> x : obj.dump.entrySet()) {
                            JsonElement val = x.getValue();
                            addAboutRow(main, x.getKey(), val == null ? "" : val.toString());
                        }
                        unlocked = true;
                    }
                }
            });
        }

        /**
         * Rows show and edit the shared rules. holders remembers the holder last bound at each
         * position, so refreshChecks can restyle rows without rebinding them.
         */
        public static class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
            public PackageManager packageManager;
            AppListData appList;

            public Settings2 rules;

            final Map<Integer, AppListAdapter.AppViewHolder> holders = new HashMap<>();

            public AppListAdapter(AppListData data, PackageManager packageManager) {
                this.appList = data;
                this.packageManager = packageManager;

                // The match ignores case and checks the filter as a substring of either the
                // visible label or the package name. Items matching neither are removed from
                // data.apps itself. For example, filter "cam" keeps an app labelled "Camera".
                Iterator<AppItem> it = data.apps.iterator();
                while(it.hasNext()) {
                    AppItem item = it.next();
                    if (appList.filter != null && !appList.filter.trim().equals("")) {
                        if (!item.info.loadLabel(this.packageManager).toString().toLowerCase().contains(appList.filter.toLowerCase())
                         && !item.info.packageName.toLowerCase().contains(appList.filter.toLowerCase())
                        ) {
                            it.remove();
                        }
                    }
                }
            }

            @Override
            public int getItemCount() {
                return appList.apps.size();
            }

            /**
             * Row state follows the mode. With vpnAutoStart false the switch shows off and the row
             * is disabled. Otherwise the switch shows whether the package is in allowedPackages or
             * blockedPackages. If neither list flag is set, the row is left as it was.
             */
            private void updateItemState(AppViewHolder hold, AppItem item) {
                View rootView = hold.view;
                CheckBox check = (CheckBox) rootView.findViewById(R.id.app_item_switch);
                RelativeLayout wrap = (RelativeLayout) rootView.findViewById(R.id.app_item_wrap);
                if (!rules.vpnAutoStart) {
                    check.setChecked(false);
                    wrap.setEnabled(false);
                } else if (rules.notificationsEnabled) {
                    wrap.setEnabled(true);
                    check.setChecked(rules.allowedPackages.contains(item.info.packageName));
                } else if (rules.debugMode) {
                    wrap.setEnabled(true);
                    check.setChecked(rules.blockedPackages.contains(item.info.packageName));
                }
            }

            public void bindItem(AppItem item, AppViewHolder hold) {
                View rootView = hold.view;

                // loadIcon and loadLabel query the package manager on every bind.
                hold.iconView.setImageDrawable(item.info.loadIcon(packageManager));

                hold.titleView.setText(item.info.loadLabel(packageManager));
                hold.packageNameView.setText(item.info.packageName);

                updateItemState(hold, item);

                // The checkbox takes no taps itself; the wrapping layout handles them, flips the
                // box and then reads its new state.
                hold.switchBox.setClickable(false);
                hold.wrapLayout.setClickable(true);
                hold.wrapLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hold.switchBox.setChecked(!hold.switchBox.isChecked());
                        boolean checked = hold.switchBox.isChecked();
                        // Only the current mode's list changes; if neither notificationsEnabled
                        // nor debugMode is set, no list is touched.
                        if (hold.adapter.rules.notificationsEnabled) {
                            if (checked) {
                                hold.adapter.rules.allowedPackages.add(item.info.packageName);
                            } else {
                                hold.adapter.rules.allowedPackages.remove(item.info.packageName);
                            }
                        } else if (hold.adapter.rules.debugMode) {
                            if (checked) {
                                hold.adapter.rules.blockedPackages.add(item.info.packageName);
                            } else {
                                hold.adapter.rules.blockedPackages.remove(item.info.packageName);
                            }
                        }
                    }
                });

                // Recorded under the position this holder was just bound to.
                holders.put(hold.position, hold);
            }

            @Override
            public void onBindViewHolder(AppViewHolder holder, int position) {
                // The position is stored on the holder so refreshChecks can find the item the
                // holder currently shows.
                AppItem item = appList.apps.get(position);
                holder.position = position;
                bindItem(item, holder);
            }

            @Override
            public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.aio_app_item, parent, false);

                // The back-reference lets the row's click handler reach the adapter's rules.
                AppViewHolder cg = new AppViewHolder(v);
                cg.adapter = this;

                return cg;
            }

            /**
             * Caches the row's child views, found once at creation; onBindViewHolder sets
             * position.
             */
            public static class AppViewHolder extends RecyclerView.ViewHolder {
                public int position;

                View view;
                ImageView iconView;
                TextView titleView;
                TextView packageNameView;
                CheckBox switchBox;
                RelativeLayout wrapLayout;

                public AppListAdapter adapter;

                public AppViewHolder(View itemView) {
                    super(itemView);
                    this.view = itemView;
                    this.iconView = (ImageView) this.view.findViewById(R.id.app_icon);
                    this.titleView = (TextView) this.view.findViewById(R.id.app_title);
                    this.packageNameView = (TextView) this.view.findViewById(R.id.app_package_name);
                    this.switchBox = (CheckBox) this.view.findViewById(R.id.app_item_switch);
                    this.wrapLayout = (RelativeLayout) this.view.findViewById(R.id.app_item_wrap);
                }
            }

            /**
             * Re-applies updateItemState to every remembered holder, using the item at the
             * holder's own stored position; runs after the mode changes.
             */
            public void refreshChecks() {
                for(Map.Entry<Integer, AppViewHolder> ent : holders.entrySet()) {
                    Integer pos = ent.getKey();
                    AppViewHolder item = ent.getValue();
                    updateItemState(item, appList.apps.get(item.position));
                }
            }

        }

    }
}
