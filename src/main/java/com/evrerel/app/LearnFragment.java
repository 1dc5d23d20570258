/*
 * Builds the learning page in code: a title, a search row, a horizontal strip of category chips
 * and a scrolling list of article cards, all read from ArticleData. Two fields, the selected
 * category name and the trimmed search text, drive renderList, which clears and rebuilds the whole
 * list whenever either changes. A chip tap or setCategory also rebuilds the chips so the highlight
 * follows the selection. Cards open ArticleDetailActivity with the article id, and the listen
 * button adds an autoplay flag.
 */
package com.evrerel.app;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 学习页：搜索、分类导航、精选文章列表。
 */
public class LearnFragment extends Fragment implements PlayerManager.Listener {

    /**
     * Null until onCreateView runs, which is why setCategory checks it before rebuilding chips.
     */
    private LinearLayout chipContainer;
    private LinearLayout listContainer;
    private EditText searchInput;

    /**
     * Holds a category name, not an id, because chips and list headings compare against names;
     * "全部" means no category filter.
     */
    private String currentCat = "全部";
    /**
     * Already trimmed; an empty value turns the text filter off in renderList.
     */
    private String currentQuery = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with removeListener in onDestroyView, so each created view registers exactly once
        // and drops its registration when torn down.
        PlayerManager.get().addListener(this);
        DataRepo.init(getActivity());

        LinearLayout root = Ui.linear(getActivity(), LinearLayout.VERTICAL);
        root.setBackgroundColor(Ui.BG);
        root.setFitsSystemWindows(true);

        // 顶部标题
        TextView title = Ui.text(getActivity(), "学一招", 18, Ui.TEXT, true);
        // The top padding is the status bar height plus 12dp, so the title sits below the status
        // bar.
        title.setPadding(Ui.dp(getActivity(), 16), Ui.statusBarHeight(getActivity()) + Ui.dp(getActivity(), 12),
                0, Ui.dp(getActivity(), 10));
        root.addView(title);

        // 搜索框
        LinearLayout search = Ui.linear(getActivity(), LinearLayout.HORIZONTAL);
        search.setBackground(Ui.rounded(getActivity(), 0xFFFFFFFF, 12, Ui.LINE, 1));
        search.setPadding(Ui.dp(getActivity(), 10), Ui.dp(getActivity(), 4), Ui.dp(getActivity(), 6), Ui.dp(getActivity(), 4));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the same shorthand is used for every layout
        // param in this class.
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(-1, -2);
        sl.setMargins(Ui.dp(getActivity(), 16), 0, Ui.dp(getActivity(), 16), Ui.dp(getActivity(), 10));
        search.setLayoutParams(sl);
        TextView sIcon = Ui.icon(getActivity(), "icon-sousuo", 18, Ui.MUTED);
        sIcon.setPadding(Ui.dp(getActivity(), 8), 0, Ui.dp(getActivity(), 2), 0);
        searchInput = new EditText(getActivity());
        searchInput.setHint("搜索文章，如「逆光」「修图」");
        searchInput.setHintTextColor(Ui.MUTED);
        searchInput.setTextSize(15);
        searchInput.setTextColor(Ui.TEXT);
        searchInput.setBackgroundColor(0x00000000);
        searchInput.setSingleLine(true);
        searchInput.setLayoutParams(Ui.lpWeight(1));
        // Every edit re-renders immediately, so the search button below only repeats the current
        // filter and never changes the result by itself.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                currentQuery = s.toString().trim();
                renderList();
            }
        });
        TextView sBtn = Ui.text(getActivity(), "搜索", 14, 0xFFFFFFFF, true);
        sBtn.setPadding(Ui.dp(getActivity(), 14), Ui.dp(getActivity(), 7), Ui.dp(getActivity(), 14), Ui.dp(getActivity(), 7));
        sBtn.setBackground(Ui.gradient(getActivity(), Ui.PRIMARY, Ui.DEEP, 9));
        sBtn.setOnClickListener(v -> renderList());
        search.addView(sIcon);
        search.addView(searchInput);
        search.addView(sBtn);
        root.addView(search);

        // 横向分类 chip
        chipContainer = Ui.linear(getActivity(), LinearLayout.HORIZONTAL);
        HorizontalScrollView chipScroll = new HorizontalScrollView(getActivity());
        chipScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(-1, -2);
        cl.setMargins(Ui.dp(getActivity(), 16), 0, Ui.dp(getActivity(), 16), Ui.dp(getActivity(), 12));
        chipScroll.setLayoutParams(cl);
        chipScroll.addView(chipContainer);
        root.addView(chipScroll);
        // Must follow the assignment of chipContainer, since buildChips writes into it without a
        // null check.
        buildChips();

        // 文章列表
        ScrollView scroll = new ScrollView(getActivity());
        scroll.setFillViewport(true);
        listContainer = Ui.linear(getActivity(), LinearLayout.VERTICAL);
        listContainer.setPadding(Ui.dp(getActivity(), 16), 0, Ui.dp(getActivity(), 16), Ui.dp(getActivity(), 16));
        scroll.addView(listContainer, new LinearLayout.LayoutParams(-1, -1));
        // Height 0 with weight 1 makes the list take whatever vertical space is left below the
        // title, search row and chips.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        renderList();
        return root;
    }

    /**
     * Clears and recreates every chip, with the selected one drawn in white bold text on a
     * gradient; each click listener captures its own name, updates currentCat, then rebuilds chips
     * before the list.
     */
    private void buildChips() {
        chipContainer.removeAllViews();
        List<String> cats = orderedCategoryNames();
        for (String name : cats) {
            // Matching is by name, so a currentCat that holds an id rather than a name would leave
            // every chip unhighlighted.
            boolean active = name.equals(currentCat);
            TextView c = Ui.text(getActivity(), name, 15, active ? 0xFFFFFFFF : Ui.TEXT, active);
            c.setPadding(Ui.dp(getActivity(), 16), Ui.dp(getActivity(), 8), Ui.dp(getActivity(), 16), Ui.dp(getActivity(), 8));
            c.setBackground(active
                    ? Ui.gradient(getActivity(), Ui.PRIMARY, Ui.DEEP, 999)
                    : Ui.rounded(getActivity(), 0xFFFFFFFF, 999, Ui.LINE, 1));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
            p.setMargins(0, 0, Ui.dp(getActivity(), 8), 0);
            c.setLayoutParams(p);
            c.setOnClickListener(v -> {
                currentCat = name;
                buildChips();
                renderList();
            });
            chipContainer.addView(c);
        }
    }

    /** 顺序：全部、手机通、修照片、拍视频、摄影、AI、书画、国学、养生，其后为数据中的其他分类。 */
    private List<String> orderedCategoryNames() {
        // Nine fixed names always come first in this order; a data name is appended only if it is
        // non-empty and not already listed, so a data category named "摄影" keeps its fixed slot
        // while an unlisted one becomes the tenth chip.
        List<String> names = new ArrayList<>();
        names.add("全部"); names.add("手机通"); names.add("修照片"); names.add("拍视频");
        names.add("摄影"); names.add("AI");    names.add("书画"); names.add("国学"); names.add("养生");
        JSONArray cats = ArticleData.categories(getActivity());
        for (int i = 0; i < cats.length(); i++) {
            JSONObject c = cats.optJSONObject(i);
            if (c == null) continue;
            String n = ArticleData.opt(c, "name", "");
            if (!n.isEmpty() && !names.contains(n)) names.add(n);
        }
        return names;
    }

    /** 分类副标题：优先文章数据的 desc（分类简介），否则用默认说明。 */
    private String categorySubtitle(String cat) {
        // Takes the first entry whose name matches and has a non-empty desc; a matching entry with
        // an empty desc keeps the scan going and can end in the switch fallback.
        JSONArray cats = ArticleData.categories(getActivity());
        for (int i = 0; i < cats.length(); i++) {
            JSONObject c = cats.optJSONObject(i);
            if (c != null && cat.equals(ArticleData.opt(c, "name", ""))) {
                String d = ArticleData.opt(c, "desc", "");
                if (!d.isEmpty()) return d;
            }
        }
        switch (cat) {
            case "手机通": return "微信 · 字体 · 清理 · 生活应用";
            case "修照片": return "调色 · 裁剪 · 美颜 · 修图技巧";
            case "拍视频": return "拍摄 · 剪辑 · 字幕 · 视频制作";
            case "摄影": return "构图 · 光线 · 场景 · 摄影基础";
            case "AI": return "智能问答 · AI 修图 · AI 助手";
            case "书画": return "书法 · 国画 · 绘画基础";
            case "国学": return "经典 · 诗词 · 传统文化";
            case "养生": return "健康 · 饮食 · 运动 · 养生知识";
            // Covers any name outside the switch, such as a category that exists only in the data
            // and has no desc.
            default: return "图文 · 音频 · 慢慢学";
        }
    }

    private void renderList() {
        // Lets setCategory call this before onCreateView has built the list, in which case it does
        // nothing.
        if (listContainer == null) return;
        listContainer.removeAllViews();

        // 取当前分类 id（"全部" 或未找到时为空）
        String catId = "";
        // Translates the selected name to its id using the first entry with that name; the id
        // stays empty for "全部", for unknown names and for a matching entry with no id.
        if (!currentCat.equals("全部") && !currentCat.isEmpty()) {
            JSONArray cats = ArticleData.categories(getActivity());
            for (int i = 0; i < cats.length(); i++) {
                JSONObject c = cats.optJSONObject(i);
                if (c != null && currentCat.equals(ArticleData.opt(c, "name", ""))) {
                    catId = ArticleData.opt(c, "id", ""); break;
                }
            }
        }

        // 分类标题 + 副标题，下方为该分类文章
        if (!currentCat.equals("全部") && !currentCat.isEmpty()) {
            TextView ch = Ui.text(getActivity(), currentCat, 18, Ui.TEXT, true);
            ch.setPadding(0, Ui.dp(getActivity(), 4), 0, 0);
            listContainer.addView(ch);
            TextView sub = Ui.text(getActivity(), categorySubtitle(currentCat), 13, Ui.MUTED);
            sub.setPadding(0, Ui.dp(getActivity(), 3), 0, Ui.dp(getActivity(), 12));
            listContainer.addView(sub);
        }

        // A chosen category that no data entry names has no articles.
        JSONArray articles = catId.isEmpty() ? (currentCat.equals("全部") || currentCat.isEmpty() ? ArticleData.all(getActivity()) : new JSONArray())
                : ArticleData.listByCategory(getActivity(), catId);

        // When an id was found, the articles come from listByCategory; with no id they come from
        // ArticleData.all only for "全部", and otherwise the list is empty, so the empty message
        // shows.
        boolean any = false;
        for (int i = 0; i < articles.length(); i++) {
            JSONObject a = articles.optJSONObject(i);
            if (a == null) continue;
            String cName = ArticleData.categoryName(getActivity(), ArticleData.opt(a, "category", ""));
            String art = ArticleData.opt(a, "title", "");
            // The query matches, case-insensitively as a substring, either the title or the
            // category's display name, so "ai" keeps every article in the "AI" category even if no
            // title contains it.
            if (!currentQuery.isEmpty()
                    && !art.toLowerCase().contains(currentQuery.toLowerCase())
                    && !cName.toLowerCase().contains(currentQuery.toLowerCase())) continue;
            any = true;
            listContainer.addView(articleCard(a));
        }
        // One message covers both an empty category and a search with no hits.
        if (!any) {
            TextView em = Ui.text(getActivity(), "该分类下暂无内容", 15, Ui.MUTED);
            em.setGravity(Gravity.CENTER);
            em.setPadding(0, Ui.dp(getActivity(), 40), 0, 0);
            listContainer.addView(em);
        }
    }

    private View articleCard(JSONObject a) {
        // Final because both click lambdas below capture it; an empty id makes the whole-card
        // click do nothing.
        final String id = ArticleData.opt(a, "id", "");
        String artTitle = ArticleData.opt(a, "title", "");
        String catKey = ArticleData.opt(a, "category", "");
        String catName = ArticleData.categoryName(getActivity(), catKey);
        String audio = ArticleData.opt(a, "audio", "");

        LinearLayout card = Ui.card(getActivity());
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(-1, -2);
        cl.setMargins(0, 0, 0, Ui.dp(getActivity(), 10));
        card.setLayoutParams(cl);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);

        // 左：占位主图标（按分类）
        String iconName = ArticleData.categoryIcon(getActivity(), catKey);
        // Falls back to the "yuedu" icon when the category has no icon name.
        if (iconName.isEmpty()) iconName = "yuedu";
        TextView thumb = Ui.icon(getActivity(), iconName, 22, Ui.PRIMARY);
        int ts = Ui.dp(getActivity(), 52);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(ts, ts);
        thumb.setLayoutParams(tl);
        thumb.setGravity(Gravity.CENTER);
        thumb.setIncludeFontPadding(false);
        thumb.setLineSpacing(0, 1.0f);
        thumb.setBackground(Ui.rounded(getActivity(), 0xFFF6E7DC, 14, Ui.LINE, 1));
        card.addView(thumb);

        // 中：标题 + 分类 · 图文/音频
        LinearLayout mid = Ui.linear(getActivity(), LinearLayout.VERTICAL);
        mid.setLayoutParams(Ui.lpWeight(1));
        mid.setPadding(Ui.dp(getActivity(), 12), 0, Ui.dp(getActivity(), 8), 0);
        TextView t = Ui.text(getActivity(), artTitle, 15, Ui.TEXT, true);
        t.setLineSpacing(0, 1.2f);
        mid.addView(t);
        TextView meta = Ui.text(getActivity(), catName + " · 图文/音频", 13, Ui.MUTED);
        meta.setPadding(0, Ui.dp(getActivity(), 3), 0, 0);
        mid.addView(meta);
        card.addView(mid);

        // 右：听文章（有音频时）
        if (!audio.isEmpty()) {
            TextView btn = Ui.text(getActivity(), "听文章", 13, Ui.PRIMARY, true);
            btn.setPadding(Ui.dp(getActivity(), 12), Ui.dp(getActivity(), 7), Ui.dp(getActivity(), 12), Ui.dp(getActivity(), 7));
            btn.setBackground(Ui.rounded(getActivity(), Ui.PAPER, 999, Ui.PRIMARY, 1));
            // Opens the same detail screen as the card but adds autoplay=true; as a clickable
            // child, the button takes the tap instead of the card behind it.
            btn.setOnClickListener(v -> {
                Intent i = new Intent(getActivity(), ArticleDetailActivity.class);
                i.putExtra("id", id);
                i.putExtra("autoplay", true);
                startActivity(i);
            });
            card.addView(btn);
        }

        card.setOnClickListener(v -> {
            if (!id.isEmpty()) startActivity(new Intent(getActivity(), ArticleDetailActivity.class).putExtra("id", id));
        });
        return card;
    }

    /**
     * Unregisters before the view goes away so PlayerManager stops calling back into this
     * fragment.
     */
    @Override public void onDestroyView() {
        PlayerManager.get().removeListener(this);
        super.onDestroyView();
    }

    /**
     * Player state changes do not alter anything this page shows.
     */
    @Override public void onStateChanged() { /* 暂无需刷新项 */ }

    /** 切换分类：参数可为分类 id 或分类名。 */
    public void setCategory(String catIdOrName) {
        // Null or empty arguments are ignored, so the current selection stays.
        if (catIdOrName == null || catIdOrName.isEmpty()) return;
        String name = catIdOrName;
        JSONArray cats = ArticleData.categories(getActivity());
        for (int i = 0; i < cats.length(); i++) {
            JSONObject c = cats.optJSONObject(i);
            // The argument is first compared with category ids; on a match it is replaced by that
            // entry's name, falling back to the argument if the name is missing; with no id match
            // it is used as a name unchanged.
            if (c != null && catIdOrName.equals(ArticleData.opt(c, "id", ""))) {
                name = ArticleData.opt(c, "name", catIdOrName); break;
            }
        }
        // Picking the category that is already selected skips both rebuilds.
        if (name.equals(currentCat)) return;
        currentCat = name;
        // Chips are rebuilt only once the view exists, while renderList guards its own container.
        if (chipContainer != null) buildChips();
        renderList();
    }
}
