package x5;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zeppplay.ott.R;

import org.bitspark.android.beans.ChannelBean;
import org.bitspark.android.beans.GroupBean;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ott.SearchResult;
import ott.design.TvUi;
import ott.vlc.Language;

/**
 * Stand-in for the host IPTV app's live-TV screen: loads the catalogue (v5/catalogue.json) into
 * v5.e, lists its folders and channels, searches channel names and "plays" a channel. The player
 * is a device, so playing records the channel and shows its name.
 */
public class f_2 {
    public ListView X;
    public int searchGeneration;
    public boolean focusAfterSearch;
    public ChannelBean previewed;
    public ChannelBean playing;

    final Activity activity;
    final ListView groups;
    final Channels channels = new Channels();
    final TextView status;
    final TextView nowPlaying;
    final ArrayList<ChannelBean> all = new ArrayList<ChannelBean>();
    final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** The channel list's adapter; type is the group type given to k0. */
    public class Channels extends BaseAdapter {
        public int type;
        List<ChannelBean> items = new ArrayList<ChannelBean>();

        @Override public int getCount() { return items.size(); }

        @Override public Object getItem(int position) { return items.get(position); }

        @Override public long getItemId(int position) { return items.get(position).getChid(); }

        @Override public View getView(int position, View row, ViewGroup parent) {
            if (row == null) row = LayoutInflater.from(activity).inflate(R.layout.row_channel, parent, false);
            ChannelBean bean = items.get(position);
            row.setTag(bean);
            Language.set((TextView) row.findViewById(R.id.channel_name), bean.getName().getInit());
            ((ImageView) row.findViewById(R.id.channel_logo)).setImageDrawable(
                    bean.logo == null ? null : new ColorDrawable(Color.parseColor(bean.logo)));
            return row;
        }
    }

    public f_2(Activity activity, View panel) {
        this.activity = activity;
        load();
        groups = (ListView) panel.findViewById(R.id.group_listview);
        X = (ListView) panel.findViewById(R.id.channel_listview);
        status = (TextView) panel.findViewById(R.id.channel_search_status);
        nowPlaying = (TextView) panel.findViewById(R.id.now_playing);
        X.setAdapter(channels);
        showGroups();
        groups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> list, View row, int position, long id) {
                GroupBean group = (GroupBean) list.getItemAtPosition(position);
                k0(new ArrayList<ChannelBean>(group.channnels), group.type);
            }
        });
        X.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> list, View row, int position, long id) { TvUi.selected(row); }

            @Override public void onNothingSelected(AdapterView<?> list) {}
        });
        X.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View view, int key, KeyEvent event) { return TvUi.navigation(view, key, event); }
        });
        X.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView<?> list, View row, int position, long id) {
                String chid = String.valueOf(((ChannelBean) list.getItemAtPosition(position)).getChid());
                if (!v5.e.f.remove(chid)) v5.e.f.add(chid);
                favourites();
                showGroups();
                return true;
            }
        });
        TvUi.bindMenu(this, panel);
        final EditText search = (EditText) panel.findViewById(R.id.group_ch_search);
        Language.hint(search, "Buscar canal");
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void afterTextChanged(Editable s) { search(s.toString()); }
        });
        search.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View view, int key, KeyEvent event) {
                if (key != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_UP) return false;
                focusAfterSearch = true;
                search(search.getText().toString());
                return true;
            }
        });
        GroupBean first = (GroupBean) groups.getItemAtPosition(0);
        if (first != null) k0(new ArrayList<ChannelBean>(first.channnels), first.type);
    }

    /** Reads the catalogue once per process; the favourites folder is rebuilt from v5.e.f. */
    void load() {
        if (v5.e.d.isEmpty()) try {
            InputStream in = f_2.class.getResourceAsStream("/v5/catalogue.json");
            JSONArray folders = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("folders");
            for (int i = 0; i < folders.length(); i++) {
                JSONObject folder = folders.getJSONObject(i);
                ArrayList<ChannelBean> list = new ArrayList<ChannelBean>();
                JSONArray rows = folder.getJSONArray("channels");
                for (int j = 0; j < rows.length(); j++) {
                    JSONObject row = rows.getJSONObject(j);
                    ArrayList<String> sources = new ArrayList<String>();
                    JSONArray streams = row.getJSONArray("sources");
                    for (int k = 0; k < streams.length(); k++) sources.add(streams.getString(k));
                    ArrayList<ChannelBean.Tag> tags = new ArrayList<ChannelBean.Tag>();
                    if (row.optBoolean("restricted")) tags.add(new ChannelBean.Tag(true));
                    list.add(new ChannelBean(row.getInt("chid"), row.getString("name"), sources, tags, row.optString("logo", null)));
                }
                v5.e.d.put(folder.getInt("id"), new GroupBean(folder.getInt("type"), folder.getString("name"), folder.optBoolean("restricted"), list));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Catalogue unreadable", e);
        }
        TreeMap<Integer, ChannelBean> unique = new TreeMap<Integer, ChannelBean>();
        for (Object group : v5.e.d.values()) {
            if (((GroupBean) group).type != -5) for (ChannelBean bean : ((GroupBean) group).channnels) if (!unique.containsKey(bean.getChid())) unique.put(bean.getChid(), bean);
        }
        all.addAll(unique.values());
        favourites();
    }

    void favourites() {
        ArrayList<ChannelBean> saved = new ArrayList<ChannelBean>();
        for (ChannelBean bean : all) if (v5.e.f.contains(String.valueOf(bean.getChid()))) saved.add(bean);
        v5.e.d.put(-5, new GroupBean(-5, Language.text("Favoritos").toString(), false, saved));
    }

    /** The favourites folder is listed first, and only when it holds a channel. */
    void showGroups() {
        ArrayList<GroupBean> shown = new ArrayList<GroupBean>();
        for (Object group : new TreeMap<Integer, Object>(v5.e.d).values()) {
            GroupBean bean = (GroupBean) group;
            if (bean.type != -5 || !bean.channnels.isEmpty()) shown.add(bean);
        }
        groups.setAdapter(new ArrayAdapter<GroupBean>(activity, R.layout.row_group, R.id.group_name, shown));
    }

    void search(String query) {
        final int generation = ++searchGeneration;
        final String wanted = query.trim().toLowerCase(Locale.ROOT);
        worker.execute(new Runnable() {
            @Override public void run() {
                ArrayList<ChannelBean> found = new ArrayList<ChannelBean>();
                int total = 0;
                for (ChannelBean bean : all) {
                    if (!bean.getName().getInit().toLowerCase(Locale.ROOT).contains(wanted)) continue;
                    total++;
                    if (found.size() < 200) found.add(bean);
                }
                activity.runOnUiThread(new SearchResult(f_2.this, found, total, generation));
            }
        });
    }

    public void k0(ArrayList list, int type) {
        channels.items = list;
        channels.type = type;
        channels.notifyDataSetChanged();
    }

    public void channelSearchStatus(String text) {
        status.setText(text);
    }

    public void e0(ChannelBean bean) {
        previewed = bean;
    }

    public void j0(ChannelBean bean) {
        playing = bean;
        nowPlaying.setText(Language.text("Reproduciendo") + ": " + bean.getName().getInit());
    }
}
