/*
 * Drives a TV top navigation bar made of radio buttons in an activity's layout: it restyles the
 * bar items so the active tab is highlighted, wires the tagged favorites, search, account and
 * brand views, and moves D-pad focus between the bar and the page content. install is the central
 * step, re-run after every tab change, click or horizontal move so backgrounds and listeners match
 * the current selection. Key handling is split across key-down and key-up, with the per-activity
 * armed map carrying the pressed code between them until destroy clears it.
 */
package ott.vlc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zeppplay.ott.R;

import java.util.ArrayList;
import java.util.WeakHashMap;

import ott.design.TvUi;

public final class TopNav43 {
    static final String INSTALL = "ott43_bar";
    // Key code pressed down per activity, so the matching key-up can act on it.
    static final WeakHashMap<Activity, Integer> armed = new WeakHashMap<>();

    /**
     * Looks the tag up across the whole window's decor view, so it finds tagged views outside the
     * bar too; callers must handle a null result.
     */
    static View named(Activity a, String tag) {
        return a.getWindow().getDecorView().findViewWithTag(tag);
    }

    /**
     * Null means the layout has no usable bar, and every caller treats that as nothing to do.
     */
    static ViewGroup bar(Activity a) {
        View v = a.findViewById(R.id.main_rb);
        return v instanceof ViewGroup ? (ViewGroup) v : null;
    }

    /**
     * Returns the id of the first checked radio child, 0 when there is no bar, and rb_home when
     * the bar exists but nothing is checked.
     */
    static int selected(Activity a) {
        ViewGroup nav=bar(a);
        if(nav==null)return 0;
        for(int i=0;i<nav.getChildCount();i++){
            View v=nav.getChildAt(i);
            if(v instanceof RadioButton&&((RadioButton)v).isChecked())return v.getId();
        }
        return R.id.rb_home;
    }

    /**
     * True only when the menu tab is checked and the "X" list reports group -5; any exception from
     * the lookups counts as false.
     */
    static boolean favoritesSelected(Activity a){
        try {
            ListView l=BrowseState.list(a,"X");
            return selected(a)==R.id.rb_menu&&l!=null&&BrowseState.group(l)==-5;
        } catch(Exception ignored){}
        return false;
    }

    /**
     * The account entry lights up for either the user or the history tab, and the menu tab gives
     * up its highlight while favorites is active, so the two are never lit together.
     */
    static boolean isActive(Activity a,View v){
        int selected=selected(a);
        Object tag=v.getTag();
        if("ott43_account".equals(tag))return selected==R.id.rb_user||selected==R.id.rb_history;
        if("ott43_top_favorites".equals(tag))return favoritesSelected(a);
        if(v.getId()==R.id.rb_menu&&favoritesSelected(a))return false;
        return v.getId()==selected;
    }

    /**
     * The focused state is added first because a StateListDrawable uses the first matching state
     * set; the empty set is the fallback, and when selected is false it gets zero colours and
     * width.
     */
    static Drawable style(boolean selected){
        StateListDrawable d=new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_focused},Home43.round(0xFF075BDD,0xFF69EAFF,3,45));
        d.addState(new int[0],Home43.round(selected?0xFF075BDD:0,selected?0xFF27C8FF:0,selected?1:0,45));
        return d;
    }

    /**
     * Only radio buttons whose direct parent is the bar get the tab style; any other view, or a
     * context without an activity, gets the fallback resource.
     */
    public static void background(View v,int fallback){
        Activity a=TvUi.activity(v.getContext());
        ViewGroup nav=a==null?null:bar(a);
        if(nav!=null&&v.getParent()==nav&&v instanceof RadioButton){v.setBackgroundDrawable(style(isActive(a,v)));return;}
        v.setBackgroundResource(fallback);
    }

    /**
     * Safe to call repeatedly: backgrounds are recomputed from the current selection and listeners
     * are replaced, not stacked.
     */
    public static void install(final Activity a){
        ResumeMenu48.install(a);
        NewGuideMenu101.install(a);
        SportsGuide.bind(a);
        ViewGroup nav=bar(a);
        if(nav==null)return;
        for(int i=0;i<nav.getChildCount();i++){
            View v=nav.getChildAt(i);
            if(v.isFocusable()&&v.isShown())v.setBackgroundDrawable(barStyle(a,v));
        }
        View favorites=named(a,"ott43_top_favorites");
        if(favorites!=null)favorites.setOnClickListener(new View.OnClickListener(){public void onClick(View v){TopMenuFocus.remember(a,v);favorites(a);}});
        View search=named(a,"ott43_search");
        if(search!=null)search.setOnClickListener(new View.OnClickListener(){public void onClick(View v){search(a);}});
        View account=named(a,"ott43_account");
        // Icon size is half the bar height with a floor of 22, so a 60px bar gives a 30px icon and
        // max(6,7) = 7px padding; before layout, height 0 gives 22 and 6.
        if(account instanceof TextView){TextView t=(TextView)account;t.setText(SportsGuide.words("Mi cuenta","Minha conta","My account"));int size=Math.max(22,nav.getHeight()/2);Drawable p=new Profile();p.setBounds(0,0,size,size);t.setCompoundDrawables(p,null,null,null);t.setCompoundDrawablePadding(Math.max(6,size/4));}
        if(account!=null)account.setOnClickListener(new View.OnClickListener(){public void onClick(View v){account(a);}});
        View brand=named(a,"ott43_brand_icon");
        // The bound tag makes the logo bitmap decode only once per brand view, even though install
        // runs many times.
        if(brand instanceof ImageView&&brand.getTag(Home43.id(a,"ott43_bound"))==null){brand.setTag(Home43.id(a,"ott43_bound"),Boolean.TRUE);((ImageView)brand).setImageDrawable(new Brand(a));}
        TopMenuFocus.bind(a);
    }

    /**
     * If the view refuses focus, its focus listener is called by hand so focus-driven logic still
     * runs before the click; install runs now and again after the posted layout pass, followed by
     * Home43.resumed.
     */
    public static void go(final Activity a,int id){View v=a.findViewById(id);if(v!=null){if(!v.requestFocus()&&v.getOnFocusChangeListener()!=null)v.getOnFocusChangeListener().onFocusChange(v,true);v.performClick();install(a);a.getWindow().getDecorView().post(new Runnable(){public void run(){install(a);Home43.resumed(a);}});}}

    /**
     * A detached button tagged "favorites" is handed to TvUi.shortcut, and the bar is restyled
     * after a 240 ms delay so the highlight follows the switch.
     */
    public static void favorites(final Activity a){Button channels=new Button(a);channels.setTag("favorites");TvUi.shortcut(channels);a.getWindow().getDecorView().postDelayed(new Runnable(){public void run(){install(a);}},240);}

    // Opens the channel menu, then retries a few times until its search entry is shown.
    static void search(final Activity a){go(a,R.id.rb_menu);a.getWindow().getDecorView().post(new Runnable(){int n;public void run(){int groupSearchId=a.getResources().getIdentifier("group_ch_search","id",a.getPackageName());View target=a.findViewById(groupSearchId);if(target!=null&&target.isShown()){target.requestFocus();target.performClick();}else if(++n<8)a.getWindow().getDecorView().postDelayed(this,75);}});}

    /**
     * The first entry is passed to show, presumably as the initially focused item; each action
     * dismisses the dialog before switching tabs, and Back only dismisses.
     */
    static void account(final Activity a){final Panels p=new Panels(a,SportsGuide.words("Mi cuenta","Minha conta","My account"),SportsGuide.words("Gestiona tu cuenta y tu historial.","Gerencie sua conta e histórico.","Manage your account and history."));Button first=p.add(SportsGuide.words("Mi cuenta","Minha conta","My account"),new Runnable(){public void run(){p.dialog.dismiss();go(a,R.id.rb_user);}});p.add(SportsGuide.words("Historial","Histórico","History"),new Runnable(){public void run(){p.dialog.dismiss();go(a,R.id.rb_history);}});p.add(SportsGuide.words("Volver","Voltar","Back"),new Runnable(){public void run(){p.dialog.dismiss();}});p.show(first);}

    /**
     * Returns the bar children in layout order that are shown, enabled and focusable; this is the
     * list left and right moves step through.
     */
    static ArrayList<View> items(Activity a){ArrayList<View> out=new ArrayList<>();ViewGroup nav=bar(a);if(nav==null)return out;for(int i=0;i<nav.getChildCount();i++){View child=nav.getChildAt(i);if(child.isShown()&&child.isEnabled()&&child.isFocusable())out.add(child);}return out;}

    /**
     * Focuses the active bar item if one is found, otherwise the home tab if it is shown; returns
     * whether focus was placed.
     */
    public static boolean focusSelected(Activity a){
        ViewGroup nav=bar(a);if(nav==null)return false;
        for(View v:items(a))if(isActive(a,v)){v.requestFocus();return true;}
        View home=a.findViewById(R.id.rb_home);return home!=null&&home.isShown()&&home.requestFocus();
    }

    /**
     * Walks up the parent chain, so the view itself counts as inside; a null view returns false.
     */
    static boolean inside(View view,View parent){
        for(View v=view;v!=null;v=v.getParent() instanceof View?(View)v.getParent():null)if(v==parent)return true;
        return false;
    }

    /**
     * Acts only while focus sits inside a shown bar and the key is a D-pad direction or confirm;
     * every such event, including repeats, is consumed by returning true.
     */
    public static boolean key(final Activity a,KeyEvent e){
        ViewGroup nav=bar(a);if(nav==null||!nav.isShown()||!inside(a.getCurrentFocus(),nav))return false;
        int c=e.getKeyCode();
        boolean move=c==KeyEvent.KEYCODE_DPAD_LEFT||c==KeyEvent.KEYCODE_DPAD_RIGHT||c==KeyEvent.KEYCODE_DPAD_UP||c==KeyEvent.KEYCODE_DPAD_DOWN;
        boolean confirm=c==KeyEvent.KEYCODE_DPAD_CENTER||c==KeyEvent.KEYCODE_ENTER||c==KeyEvent.KEYCODE_NUMPAD_ENTER;
        if(!move&&!confirm)return false;
        if(e.getAction()==KeyEvent.ACTION_DOWN){
            if(e.getRepeatCount()==0){
                armed.put(a,c);
                // Moves one step and clamps at the ends: with 4 items, RIGHT from index 3 gives
                // min(3,4) = 3, so focus stays put.
                if(c==KeyEvent.KEYCODE_DPAD_LEFT||c==KeyEvent.KEYCODE_DPAD_RIGHT){ArrayList<View> list=items(a);int i=list.indexOf(a.getCurrentFocus());if(i>=0&&!list.isEmpty()){int ni=Math.max(0,Math.min(list.size()-1,i+(c==KeyEvent.KEYCODE_DPAD_RIGHT?1:-1)));list.get(ni).requestFocus();}install(a);}
            }
            return true;
        }
        if(e.getAction()==KeyEvent.ACTION_UP){
            // The release acts only if it matches the armed key-down and is not cancelled, so an
            // up whose down went elsewhere does nothing.
            Integer first=armed.remove(a);if(first==null||first.intValue()!=c||e.isCanceled())return true;
            if(!confirm){
                // For direction keys, only DOWN acts on release, moving focus into the page; the
                // other releases are swallowed.
                if(c==KeyEvent.KEYCODE_DPAD_DOWN){focusContent(a);return true;}
                return true;
            }
            View focused=a.getCurrentFocus();
            if(c==KeyEvent.KEYCODE_DPAD_DOWN&&focused!=null&&"ott43_account".equals(focused.getTag())&&isActive(a,focused)){focusContent(a);return true;}
            // Clicks the focused bar item, then restyles so the new tab is highlighted.
            if(focused!=null)focused.performClick();install(a);
            if(c==KeyEvent.KEYCODE_DPAD_DOWN&&focused instanceof RadioButton)a.getWindow().getDecorView().post(new Runnable(){public void run(){focusContent(a);}});
        }
        return true;
    }

    /**
     * Picks a per-tab entry point; if it is missing, hidden or not focusable, it falls back to the
     * first focusable view in main_vp.
     */
    static void focusContent(Activity a){
        View target=null;int sel=selected(a);
        if(sel==R.id.rb_home)target=named(a,"ott43_home")==null?null:CarouselButton311.entry(a);
        else if(sel==R.id.rb_menu)target=a.findViewById(R.id.group_listview);
        else if(sel==R.id.rb_vod)target=a.findViewById(Home43.id(a,"searchBtn"));
        else if(sel==R.id.rb_setting)target=a.findViewById(Home43.id(a,"auto_start_bg"));
        if(target==null||!target.isShown()||!target.isFocusable())target=first(a.findViewById(R.id.main_vp));
        if(target!=null)target.requestFocus();
    }

    /**
     * Depth-first, children before the container itself; subtrees that are hidden or have no
     * on-screen rectangle are skipped entirely.
     */
    static View first(View root){if(root==null||!root.isShown()||!root.getGlobalVisibleRect(new Rect()))return null;if(root instanceof ViewGroup)for(int i=0;i<((ViewGroup)root).getChildCount();i++){View n=first(((ViewGroup)root).getChildAt(i));if(n!=null)return n;}return root.isFocusable()&&root.isEnabled()?root:null;}

    /**
     * Drops the armed entry so a stale key-down cannot match a later key-up.
     */
    public static void destroy(Activity a){SportsGuide.destroy(a);armed.remove(a);}

    /**
     * The search entry keeps its own pill; every other bar item gets the tab style.
     */
    static Drawable barStyle(Activity a,View v){return "ott43_search".equals(v.getTag())?searchStyle():style(isActive(a,v));}

    /**
     * Uses the same focused style as the tabs with a larger last argument to round, plus a fixed
     * dark fill for the unfocused state.
     */
    static Drawable searchStyle(){StateListDrawable d=new StateListDrawable();d.addState(new int[]{android.R.attr.state_focused},Home43.round(0xFF075BDD,0xFF69EAFF,3,50));d.addState(new int[0],Home43.round(0xFF122A45,0xFF294D79,1,50));return d;}

    /**
     * Decodes the logo at half resolution and draws a cropped part of it stretched to the bounds:
     * for a 400x300 bitmap the source rect is (28,18,376,210); a failed decode draws nothing.
     */
    static final class Brand extends Drawable{
        final Bitmap b;final Paint p=new Paint(Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG);
        Brand(Context c){BitmapFactory.Options o=new BitmapFactory.Options();o.inSampleSize=2;b=BitmapFactory.decodeResource(c.getResources(),c.getResources().getIdentifier("logo_splash","mipmap",c.getPackageName()),o);}
        public void draw(Canvas c){if(b!=null)c.drawBitmap(b,new Rect((int)(b.getWidth()*.07f),(int)(b.getHeight()*.06f),(int)(b.getWidth()*.94f),(int)(b.getHeight()*.70f)),getBounds(),p);}
        public int getOpacity(){return PixelFormat.TRANSLUCENT;}public void setAlpha(int a){p.setAlpha(a);}public void setColorFilter(ColorFilter f){p.setColorFilter(f);}
    }

    /**
     * Draws a round avatar: a filled disc with a 1px outline at 48% of the width, a head circle
     * centred at 35% height, and a rounded body spanning 27–73% of the width and 54–81% of the
     * height.
     */
    static final class Profile extends Drawable{
        final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
        public void draw(Canvas c){Rect r=getBounds();float s=r.width(),h=r.height();p.setColor(0xFF122A45);p.setStyle(Paint.Style.FILL);c.drawCircle(s/2,h/2,s*.48f,p);p.setColor(0xFF3A6393);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(1);c.drawCircle(s/2,h/2,s*.48f,p);p.setStyle(Paint.Style.FILL);p.setColor(0xFFF3FAFF);c.drawCircle(s/2,h*.35f,s*.12f,p);c.drawRoundRect(new RectF(s*.27f,h*.54f,s*.73f,h*.81f),s*.08f,s*.08f,p);}
        public int getOpacity(){return PixelFormat.TRANSLUCENT;}public void setAlpha(int a){p.setAlpha(a);}public void setColorFilter(ColorFilter f){p.setColorFilter(f);}
    }
}
