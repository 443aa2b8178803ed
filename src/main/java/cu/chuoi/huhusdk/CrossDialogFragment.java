/*
 * Shows a dialog with a grid of other apps and sends the user to an app's store page when one is
 * tapped. The list comes from SharedPreferences when the last successful download is less than
 * REQUEST_CROSS_DATA_INTERVAL old. Otherwise it comes from an HTTP GET returning a JSON array,
 * whose entries are written back to the same preferences, and a failed or unusable response falls
 * back to that cache. appEntities backs CrossAppAdapter, so every change to it is followed by
 * notifyDataSetChanged on the UI thread. currentTask holds the in-flight download and is cancelled
 * when the view is destroyed.
 */
package cu.chuoi.huhusdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import cu.chuoi.huhusdk.ultils.DeviceUltils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrossDialogFragment extends AppCompatDialogFragment {
    /**
     * One hour in milliseconds: 1000 × 60 × 60 = 3,600,000.
     */
    public static final long REQUEST_CROSS_DATA_INTERVAL = 1000 * 60 * 60;
    private View rootView;
    private SharedPreferences pref;
    private ProgressBar progressBar;
    private GridView gridView;
    /**
     * Only ever appended to, on the UI thread; both the adapter and the click handler index into
     * it.
     */
    private ArrayList<AppEntity> appEntities = new ArrayList<>();
    private CrossAppAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.cross_app_dialog, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The file name is the same one RateDialog uses, so keys from both classes live in one
        // store.
        pref = getContext().getSharedPreferences("huhusdk.pref.private", Context.MODE_PRIVATE);
        progressBar = rootView.findViewById(R.id.progress_bar);
        gridView = rootView.findViewById(R.id.grid_view);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // logEvent and openStore both read appEntities at the clicked position, which
                // lines up because the adapter is backed by the same list.
                logEvent(position);
                openStore(appEntities.get(position).getPkgName());
                getDialog().dismiss();
            }
        });


        // The adapter must exist before loadCrossData, because the cache path calls
        // notifyDataSetChanged synchronously.
        adapter = new CrossAppAdapter();
        gridView.setAdapter(adapter);
        TextView tv_close = rootView.findViewById(R.id.tv_close);
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });
        loadCrossData();
    }

    /**
     * Posts a JSON body with device_id, referrer_pkg, pkg_name and click_position. The result is
     * never read because both callbacks are empty, so a failed post is dropped without notice.
     */
    private void logEvent(int position) {

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();
        Map<String, String> params = new HashMap<>();
        params.put("device_id", DeviceUltils.getUniqueID(getContext()));
        params.put("referrer_pkg", getContext().getApplicationContext().getPackageName());
        params.put("pkg_name", appEntities.get(position).getPkgName());
        params.put("click_position", String.valueOf(position));
        JSONObject parameter = new JSONObject(params);
        RequestBody body = RequestBody.create(JSON, parameter.toString());
        Request request = new Request.Builder()
                .post(body)
                .url("https://cross-apps.example:3500/click_cross_apps_event")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

            }
        });
    }

    /**
     * Set only for the download in loadCrossData. The callbacks reset it to null once a result
     * arrives, and onDestroyView cancels whatever is still pending.
     */
    Call currentTask = null;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (currentTask != null && !currentTask.isCanceled()) {
            currentTask.cancel();
        }
        currentTask = null;
    }

    private void loadCrossData() {
        if (currentTask != null && !currentTask.isCanceled()) {
            currentTask.cancel();
        }
        // A missing timestamp reads as 0, so a first run always downloads. For example, with the
        // last fetch at 1,000,000 and now at 2,000,000, the gap is 1,000,000 < 3,600,000 and the
        // cache is used; at 5,000,000 the gap is 4,000,000 and a download starts.
        long last_time_get_cross_data = pref.getLong("last_time_get_cross_data", 0);
        if (System.currentTimeMillis() - last_time_get_cross_data < REQUEST_CROSS_DATA_INTERVAL) {
            // The cache is cross_size entries stored under the title, pkgName and icon_url keys,
            // each suffixed with an index from 0 to size-1; a missing key reads as an empty
            // string.
            int size = pref.getInt("cross_size", 0);
            for (int i = 0; i < size; i++) {
                String title = pref.getString("title" + i, "");
                String pkgName = pref.getString("pkgName" + i, "");
                String icon_url = pref.getString("icon_url" + i, "");
                AppEntity appEntity = new AppEntity(title, pkgName, icon_url);
                appEntities.add(appEntity);
            }
            adapter.notifyDataSetChanged();
        } else {
            OkHttpClient okHttpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .get()
                    .url("https://cross-apps.example:3500/cross_apps")
                    .build();
            // Kept in currentTask so that onDestroyView or the next load can cancel it.
            currentTask = okHttpClient.newCall(request);
            // The spinner appears only on the download path and is hidden by the UI-thread
            // runnable in either callback.
            progressBar.setVisibility(View.VISIBLE);
            currentTask.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Runs on an OkHttp background thread, so the cache is read here, but the list
                    // and views are touched only inside runOnUiThread.
                    currentTask = null;
                    final ArrayList<AppEntity> cached = new ArrayList<>();
                    int size = pref.getInt("cross_size", 0);
                    for (int i = 0; i < size; i++) {
                        String title = pref.getString("title" + i, "");
                        String pkgName = pref.getString("pkgName" + i, "");
                        String icon_url = pref.getString("icon_url" + i, "");
                        AppEntity appEntity = new AppEntity(title, pkgName, icon_url);
                        cached.add(appEntity);
                    }
                    // Any exception while posting to the UI thread, for instance when getActivity
                    // returns null after the fragment is detached, is swallowed and nothing is
                    // shown.
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                appEntities.addAll(cached);
                                progressBar.setVisibility(View.GONE);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } catch (Exception e1) {

                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    currentTask = null;
                    // Writes are only collected here. apply runs after the whole array parses, so
                    // a response that fails midway leaves the stored cache and timestamp
                    // untouched.
                    SharedPreferences.Editor editor = pref.edit();
                    // The body is read before the status check, so it is consumed either way. A
                    // non-2xx status throws into the catch below and ends in the cache fallback.
                    String responseStr = response.body().string();
                    final ArrayList<AppEntity> loaded = new ArrayList<>();
                    try {
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code());
                        }
                        JSONArray responseJson = new JSONArray(responseStr);
                        for (int i = 0; i < responseJson.length(); i++) {
                            JSONObject jsonObject = responseJson.getJSONObject(i);
                            String title = jsonObject.getString("title");
                            // The JSON field id is the package name used for the store link.
                            String pkgName = jsonObject.getString("id");
                            String icon_url = jsonObject.getString("icon_url");

                            AppEntity appEntity = new AppEntity(title, pkgName, icon_url);
                            loaded.add(appEntity);

                            editor.putString("title" + i, title);
                            editor.putString("pkgName" + i, pkgName);
                            editor.putString("icon_url" + i, icon_url);
                        }
                        // Entries at an index at or above the new count stay in the store but are
                        // never read, since every loop stops at cross_size.
                        editor.putInt("cross_size", responseJson.length());
                        // The timestamp moves only on a fully parsed response, so after a failure
                        // the next load downloads again.
                        editor.putLong("last_time_get_cross_data", System.currentTimeMillis());
                        editor.apply();

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                appEntities.addAll(loaded);
                                progressBar.setVisibility(View.GONE);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An error page or a broken list shows the cache, as a failed request does.
                        onFailure(call, new IOException(e));
                    }
                }
            });
        }

    }

    private void openStore(String packageName) {
        // Builds a market-scheme URI with the package as the id query parameter, which
        // appendQueryParameter encodes.
        Uri uri = Uri.parse("market://details").buildUpon()
                .appendQueryParameter("id", packageName)
                .build();
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // Keep the store page out of this app's back stack.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            getContext().startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // When nothing handles the market scheme, the same id is opened as a web store page.
            getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details").buildUpon()
                            .appendQueryParameter("id", packageName)
                            .build()));
        }
    }

    /**
     * Reads appEntities directly rather than keeping its own copy; getItemId returns 0 for every
     * row.
     */
    private class CrossAppAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return appEntities.size();
        }

        @Override
        public Object getItem(int i) {
            return appEntities.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Only a freshly inflated row gets a ViewHolder in its tag. Recycled rows reuse it,
            // which avoids repeated findViewById calls.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.app_item, null);
                viewHolder = new ViewHolder();
                viewHolder.imv_app = view.findViewById(R.id.imv_app);
                viewHolder.tv_name = view.findViewById(R.id.tv_name);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            AppEntity appEntity = appEntities.get(i);
            viewHolder.tv_name.setText(appEntity.getAppName());
            // Glide shows default_app until the icon URL loads, and on a recycled row a new load
            // replaces any pending one for that ImageView.
            Glide.with(getContext()).load(appEntity.getAppIconUrl()).placeholder(R.drawable.default_app).into(viewHolder.imv_app);
            return view;
        }

        class ViewHolder {
            ImageView imv_app;
            TextView tv_name;
        }
    }
}
