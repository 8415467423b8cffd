/*
 * Restyles the screen where wheel keys are picked, working on views already built by the host
 * activity. The apply method strips language controls in every phase. In the PICK phase it also
 * rebuilds the start/common/back row into a weighted action bar, styles cards, and moves the
 * content column into a Frame beside a sidebar menu. The helpers walk the view tree recursively
 * and change views in place, so they must run on the UI thread after the content view is set.
 */
package com.renbedor.v11;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.qipay.R;
import com.evvelin.xcertplay.WheelKeysActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class Wheel {
    /** Places the sidebar menu to the left of the original content. */
    static final class Frame extends ViewGroup {
        final WheelKeysActivity activity;
        final View original;
        final Home.Sidebar menu;
        Frame(final WheelKeysActivity host, View original) { super(host); this.activity = host; this.original = original; setBackgroundColor(UiAppearance.color(host, 0xFFF1F7FF));
            // Sidebar page actions only fire while the host is still in the PICK phase and not
            // finishing; they open the chosen page and then call host.back().
            menu = new Home.Sidebar(host, "settings", new Home.PageAction() { @Override public void open(String page) { if (!host.isFinishing() && host.phase == WheelKeysActivity.Phase.PICK) { host.startActivity(Detection.mainIntent(host, page)); host.back(); } } }); addView(menu); addView(this.original); }
        /**
         * Menu width is Home.d(82) when the width divided by density is below 850, else
         * Home.d(102), capped at the full width; the content gets the rest, floored at 0. With
         * width 1600 and density 2.0 the ratio is 800, so 82 is used.
         */
        @Override protected void onMeasure(int widthSpec,int heightSpec){int width=MeasureSpec.getSize(widthSpec),height=MeasureSpec.getSize(heightSpec);int mw=Math.min(width,Home.d(activity,width/activity.getResources().getDisplayMetrics().density<850?82:102));menu.measure(MeasureSpec.makeMeasureSpec(mw,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(height,MeasureSpec.EXACTLY));original.measure(MeasureSpec.makeMeasureSpec(Math.max(0,width-mw),MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(height,MeasureSpec.EXACTLY));setMeasuredDimension(width,height);}
        /**
         * The menu fills the left measured width at full height, and the content takes everything
         * from there to the right edge.
         */
        @Override protected void onLayout(boolean c,int l,int t,int r,int b){int mw=menu.getMeasuredWidth();menu.layout(0,0,mw,b-t);original.layout(mw,0,r-l,b-t);}
    }
    /**
     * Any TextView whose description matches the app-language string, or whose text is exactly
     * "English" or "中文" (null counts as empty), is detached from its parent, or hidden if it has
     * no ViewGroup parent. For a LinearLayout parent, the child now at index 0 loses its left
     * margin so the row stays aligned. Children are copied to a list before recursing because
     * detaching shifts the live indices.
     */
    static void hideLanguage(Activity host, View view) { if (view instanceof TextView) { TextView label=(TextView)view; CharSequence text=label.getText(), description=label.getContentDescription(); if (host.getString(R.string.language_app_language).contentEquals(description==null?"":description) || "English".contentEquals(text==null?"":text) || "中文".contentEquals(text==null?"":text)) { if (view.getParent() instanceof ViewGroup) { ViewGroup row=(ViewGroup)view.getParent(); Home.detach(view); if (row instanceof LinearLayout) for (int i=0;i<row.getChildCount();i++){View child=row.getChildAt(i); ViewGroup.LayoutParams raw=child.getLayoutParams(); if(raw instanceof LinearLayout.LayoutParams&&i==0){LinearLayout.LayoutParams p=(LinearLayout.LayoutParams)raw; p.leftMargin=0; child.setLayoutParams(raw);} } } else view.setVisibility(View.GONE); return; } } if (view instanceof ViewGroup) { ViewGroup group=(ViewGroup)view; ArrayList<View> children=new ArrayList<View>(); for(int i=0;i<group.getChildCount();i++)children.add(group.getChildAt(i)); for(View child:children) hideLanguage(host,child); } }
    /**
     * Recursion stops at a ScrollView: only its single direct child gets the white rounded
     * background, and nothing inside it is visited.
     */
    static void styleCards(Activity host, View view) { if (view instanceof ScrollView) { ScrollView scroll=(ScrollView)view; if(scroll.getChildCount()==1)scroll.getChildAt(0).setBackgroundDrawable(Home.bg(host,Color.WHITE,17)); } else if (view instanceof ViewGroup) { ViewGroup group=(ViewGroup)view; for(int i=0;i<group.getChildCount();i++) styleCards(host,group.getChildAt(i)); } }

    public static void apply(final WheelKeysActivity host) {
        Home.colors(host); Brand.apply(host.findViewById(android.R.id.content));
        ViewGroup root = host.findViewById(android.R.id.content);
        // This guard makes repeated calls harmless. If the content is already wrapped in a Frame,
        // or does not hold exactly one child, nothing changes.
        if (root == null || root.getChildCount() != 1 || root.getChildAt(0) instanceof Frame) return;
        // Language controls are hidden before the phase check, so non-PICK phases still lose them
        // but keep their original layout.
        View original = root.getChildAt(0); hideLanguage(host,original); if(host.phase!=WheelKeysActivity.Phase.PICK) return; if(!(original instanceof LinearLayout))return;
        LinearLayout column = (LinearLayout) original;
        column.setPadding(Home.d(host,20),Home.contentTopInset(host)+Home.d(host,10),Home.d(host,20),Home.d(host,14));
        if(column.getChildCount()>0&&column.getChildAt(0)instanceof TextView)Home.style((TextView)column.getChildAt(0),22,Home.TEXT,true);
        // Rebuild the row holding the back button into a horizontal action bar
        ArrayList<TextView> back=new ArrayList<TextView>(); Home.collectExactText(column,host.getString(R.string.back),back);
        // A row is rebuilt only when it has exactly three children, with the back label third and
        // TextViews first and second.
        for(TextView label:back){ if(!(label.getParent() instanceof ViewGroup)) continue; ViewGroup row=(ViewGroup)label.getParent(); if(row.getChildCount()!=3||row.getChildAt(2)!=label||!(row.getChildAt(0) instanceof TextView)||!(row.getChildAt(1) instanceof TextView)) continue;
            // The children are snapshotted before detaching the row, then each is detached so it
            // can be re-parented.
            LinearLayout actions=new LinearLayout(host); actions.setOrientation(LinearLayout.HORIZONTAL); ArrayList<View> views=new ArrayList<View>(); for(int i=0;i<row.getChildCount();i++)views.add(row.getChildAt(i)); Home.detach(row);
            // For example, with 5 selected, the first button reads "Start learning (5)" in
            // English. The second is swapped for a styled copy whose click delegates to the
            // original through performClick. It compares a snapshot of the selection to pick the
            // toast text, and shows none if the click was not handled. The back label stays in the
            // bar but is set to GONE. Each button gets weight 1, 56dp height and a 12dp gap.
            for(int index=0;index<views.size();index++){View child=views.get(index);Home.detach(child);if(index==0){TextView start=(TextView)child;String text=Home.lang(host,"开始学习（"+host.selected.size()+" 项）","Start learning ("+host.selected.size()+")");start.setText(text);start.setContentDescription(text);}if(index==1){TextView common=Home.text(host,Home.lang(host,"恢复常用选择","Restore common selection"),17,Home.TEXT,false);common.setGravity(Gravity.CENTER);common.setPadding(Home.d(host,14),Home.d(host,4),Home.d(host,14),Home.d(host,4));common.setBackgroundDrawable(Home.bg(host,Color.WHITE,17));common.setEnabled(child.isEnabled());common.setFocusable(true);common.setContentDescription(common.getText());final View originalCommon=child;common.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View unused){LinkedHashSet<Object> before=new LinkedHashSet<Object>(host.selected);if(!originalCommon.performClick())return;int count=host.selected.size();String text=before.equals(host.selected)?Home.lang(host,"当前已是常用选择（"+count+" 项）","Common selection already active ("+count+")"):Home.lang(host,"已恢复常用 "+count+" 项","Restored "+count+" common actions");android.widget.Toast.makeText(host,text,android.widget.Toast.LENGTH_SHORT).show();}});child=common;}if(child==label)child.setVisibility(View.GONE);LinearLayout.LayoutParams actionParams=new LinearLayout.LayoutParams(0,Home.d(host,56),1);if(index>0)actionParams.leftMargin=Home.d(host,12);actions.addView(child,actionParams);}
            // The bar goes in at index 1, under the title, and the selection hint at index 2. The
            // break stops after the first matching row.
            LinearLayout.LayoutParams actionsParams=new LinearLayout.LayoutParams(-1,-2);actionsParams.topMargin=Home.d(host,14);actionsParams.bottomMargin=Home.d(host,4);column.addView(actions,1,actionsParams);TextView selected=Home.text(host,Home.lang(host,"已选 "+host.selected.size()+" 项，可点击下方按键调整","Selected "+host.selected.size()+" actions. Tap below to adjust."),13,Home.MUTED,false);selected.setPadding(0,Home.d(host,6),0,Home.d(host,6));column.addView(selected,2,new LinearLayout.LayoutParams(-1,-2)); break;
        }
        // The column must be detached before the Frame adopts it, since a view can have only one
        // parent.
        styleCards(host,column); Home.detach(column); root.addView(new Frame(host,column), new ViewGroup.LayoutParams(-1,-1));
    }
}
