/*
 * Builds a diagnostics page that starts and stops a session through Diagnostics, lists saved
 * archives and exports the chosen one by sharing it or saving a copy. While the activity is
 * resumed, the refresh runnable calls update every 750 ms. update mirrors Diagnostics.active, busy
 * and notice into the buttons and status text, and rebuilds the history spinner only when the
 * archive files change. Both export buttons go through prepare, which writes the problem type and
 * description back into the selected archive before sharing or saving. DiagnosticFrame shows a
 * sidebar, a settings category list and the scrolling page side by side.
 */
package com.renbedor.v11;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.qipay.R;
import com.evvelin.xcertplay.DiPlayActivity;
import com.evvelin.xcertplay.FitText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public final class DiagnosticsActivity extends Activity {
    TextView status, archiveInfo; Button start, stop, share, save; Spinner history, problem;
    /**
     * selected is the archive picked in the history spinner. pending holds the archive waiting for
     * the document picker's result. files and fileSignature cache the last archive list, so update
     * can tell when it changed.
     */
    File selected, pending; String savedDescription = ""; File[] files = new File[0]; String fileSignature = "";
    /**
     * The runnable re-posts itself every 750 ms only while polling is true and the activity is not
     * finishing. onPause clears the flag and removes any queued run, so the loop stops when the
     * page is hidden.
     */
    boolean polling; final Handler handler = new Handler(); final Runnable refresh = new Runnable(){public void run(){if(polling&&!isFinishing()){update();handler.postDelayed(this,750);}}};

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); QuietPages.enter(this); Diagnostics.initialize(this); Home.colors(this);
        // The mask copies only the fullscreen bit from the home window, setting or clearing it to
        // match. The system UI visibility is copied as well, so this page keeps the home screen's
        // bar state.
        DiPlayActivity home = Diagnostics.home.get(); if(home!=null&&!home.isFinishing()){getWindow().setFlags(home.getWindow().getAttributes().flags&WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);getWindow().getDecorView().setSystemUiVisibility(home.getWindow().getDecorView().getSystemUiVisibility());}
        if(savedInstanceState!=null){String name=savedInstanceState.getString("pending_export");if(name!=null&&name.matches("CU-[A-Za-z0-9_-]+\\.zip"))pending=new File(Diagnostics.exports(),name);}
        ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);scroll.setBackgroundColor(UiAppearance.color(this,-919553));
        // The scroll view is wrapped in DiagnosticFrame, which puts the sidebar and category list
        // to its left.
        LinearLayout page=Home.col(this);int p=Home.d(this,22);page.setPadding(p,Home.contentTopInset(this),p,p);scroll.addView(page);setContentView(new DiagnosticFrame(this,scroll));
        LinearLayout top=new LinearLayout(this);top.setGravity(android.view.Gravity.CENTER_VERTICAL);top.addView(Home.text(this,"问题诊断与反馈",24,Home.TEXT,true),new LinearLayout.LayoutParams(0,-2,1));
        top.addView(button("返回",new View.OnClickListener(){public void onClick(View v){finish();}}));page.addView(top);
        text(page,"开始诊断 → 连接复现 → 结束导出",16,Home.BLUE);text(page,"开始后再连接 iPhone。请在停车状态下操作，出现问题后结束诊断；连接成功后可继续测试声音、画面和触摸。离开本页仍会记录，最长 10 分钟、最多约 8 MB。不会录屏、录音或上传，密码与设备标识会脱敏。",14,Home.MUTED);
        status=text(page,"准备就绪",17,Home.TEXT);status.setContentDescription("诊断状态");
        // update runs right after the Diagnostics call, so button states change at once instead of
        // on the next poll.
        start=button("开始诊断并返回首页",new View.OnClickListener(){public void onClick(View v){Diagnostics.start(DiagnosticsActivity.this);update();}});page.addView(start,params());
        stop=button("结束并导出",new View.OnClickListener(){public void onClick(View v){Diagnostics.finish();update();}});page.addView(stop,params());
        page.addView(button("恢复并导出未完成记录",new View.OnClickListener(){public void onClick(View v){Diagnostics.retryExports();}}),params());
        text(page,"已保存的诊断（最近 5 次）",18,Home.TEXT);
        history=new Spinner(this);if(history.getBackground()!=null)history.getBackground().setColorFilter(Home.MUTED,PorterDuff.Mode.SRC_IN);page.addView(history,params());
        // The index is checked against files because the spinner's labels and files are replaced
        // together in update. A late callback could otherwise index past the new array.
        history.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int i,long id){if(i<files.length){selected=files[i];loadDescription();}}public void onNothingSelected(AdapterView<?> p){}});
        archiveInfo=text(page,"暂无诊断包",14,Home.MUTED);text(page,"问题类型（选填，可直接导出）",14,Home.MUTED);
        // The spinner shows PROBLEM_NAMES, but prepare and loadDescription map positions into
        // Diagnostics.PROBLEMS. The two arrays must stay parallel.
        problem=new Spinner(this);if(problem.getBackground()!=null)problem.getBackground().setColorFilter(Home.MUTED,PorterDuff.Mode.SRC_IN);problem.setAdapter(adapter(Diagnostics.PROBLEM_NAMES));page.addView(problem,params());
        share=button("分享诊断包",new View.OnClickListener(){public void onClick(View v){prepare(new Runnable(){public void run(){share();}});}});page.addView(share,params());
        save=button("另存到下载目录或 U 盘",new View.OnClickListener(){public void onClick(View v){prepare(new Runnable(){public void run(){save();}});}});page.addView(save,params());
        text(page,"诊断包先保存在 QiPlay 本机。可通过系统分享发送，或另存文件后用 U 盘转到手机。",14,Home.MUTED);
        // Focus goes to the page container ahead of its children, so no spinner or button takes it
        // on open, and the soft keyboard is kept hidden.
        page.setFocusableInTouchMode(true);page.setDescendantFocusability(LinearLayout.FOCUS_BEFORE_DESCENDANTS);page.requestFocus();getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * The same styling is applied to the closed spinner view and to each drop-down row, so both
     * look alike.
     */
    ArrayAdapter<String> adapter(String[] values){return new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,values){View style(View v){if(v instanceof TextView){TextView t=(TextView)v;t.setTextColor(Home.TEXT);t.setTextSize(15);int padding=Home.d(DiagnosticsActivity.this,12);t.setPadding(padding,padding,padding,padding);t.setBackgroundColor(UiAppearance.color(DiagnosticsActivity.this,Color.WHITE));}return v;}public View getView(int p,View c,ViewGroup pa){return style(super.getView(p,c,pa));}public View getDropDownView(int p,View c,ViewGroup pa){return style(super.getDropDownView(p,c,pa));}};}
    TextView text(LinearLayout page,String s,int sp,int color){TextView v=Home.text(this,s,sp,color,false);v.setPadding(0,Home.d(this,10),0,Home.d(this,6));page.addView(v,new LinearLayout.LayoutParams(-1,-2));return v;}
    LinearLayout.LayoutParams params(){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.topMargin=Home.d(this,8);return p;}
    /**
     * StateListDrawable uses the first state set that matches. Disabled is listed first, so a
     * disabled button keeps its disabled background even while pressed. The empty set is the
     * default. Text turns muted when disabled and blue otherwise.
     */
    Button button(String label,View.OnClickListener listener){Button b=new Button(this);b.setText(label);b.setTextSize(16);b.setAllCaps(false);StateListDrawable sl=new StateListDrawable();sl.addState(new int[]{-android.R.attr.state_enabled},Home.bg(this,-919553,12));sl.addState(new int[]{android.R.attr.state_pressed},Home.bg(this,-1576705,12));sl.addState(new int[]{},Home.bg(this,Color.WHITE,12));b.setBackgroundDrawable(sl);b.setTextColor(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled},new int[]{}},new int[]{Home.MUTED,Home.BLUE}));b.setOnClickListener(listener);b.setMinHeight(Home.d(this,48));return b;}

    /**
     * Paired with QuietPages.enter in onCreate, and called after super.finish.
     */
    @Override public void finish(){super.finish();QuietPages.leave(this);}
    /**
     * Only pending is saved. onCreate checks its name before rebuilding the file, so a document
     * picker result that arrives after recreation can still find its source.
     */
    @Override protected void onResume(){super.onResume();polling=true;handler.post(refresh);} @Override protected void onPause(){polling=false;handler.removeCallbacks(refresh);super.onPause();} @Override protected void onSaveInstanceState(Bundle outState){if(pending!=null)outState.putString("pending_export",pending.getName());super.onSaveInstanceState(outState);}
    /**
     * The status shows, in this order of priority: the active session with whole elapsed seconds
     * (start 5,400 ms ago gives 5 seconds); a saving message while busy; the last notice; a
     * default hint. The signature joins each archive's name, modification time and length. The
     * spinner is rebuilt only when it differs, and the previous selection is kept by name or falls
     * back to index 0. Sizes use integer division: 8,500 bytes shows as 8 KB.
     */
    void update(){Diagnostics.Session current=Diagnostics.active;boolean busy=Diagnostics.busy;status.setText(current!=null?"正在诊断 · "+Math.max(0,(SystemClock.elapsedRealtime()-current.start)/1000)+" 秒\n编号："+current.id+"\n当前阶段："+(current.last==null?"准备连接":current.last.optString("phase"))+" / 第 "+(current.last==null?0:current.last.optInt("step"))+" 步":busy?"正在保存，请稍候…":Diagnostics.notice.length()==0?"未开始诊断，点击开始后再连接。":Diagnostics.notice);start.setEnabled(current==null&&!busy);stop.setEnabled(current!=null&&!busy);share.setEnabled(selected!=null&&!busy);save.setEnabled(selected!=null&&!busy);File[] latest=Diagnostics.archives();StringBuilder signature=new StringBuilder();for(File f:latest)signature.append(f.getName()).append(f.lastModified()).append(f.length());if(!fileSignature.equals(signature.toString())){String keep=selected==null?"":selected.getName();fileSignature=signature.toString();files=latest;String[] labels=new String[files.length];int choice=0;for(int i=0;i<files.length;i++){labels[i]=files[i].getName()+" · "+files[i].length()/1024+" KB";if(files[i].getName().equals(keep))choice=i;}history.setAdapter(adapter(labels));if(files.length>0){selected=files[choice];history.setSelection(choice);loadDescription();}}}
    /**
     * For CU-abc.zip, the summary is read from root/CU-abc/summary.json. replace strips every
     * ".zip" in the name. If the summary is missing or cannot be parsed, savedDescription stays
     * empty and the problem spinner keeps its current choice. A missing problem_type counts as
     * "other".
     */
    void loadDescription(){savedDescription="";if(selected==null)return;archiveInfo.setText("编号："+selected.getName().replace(".zip","")+"\n诊断包仅在本机；点击分享或另存后发送。");try{File summary=new File(new File(Diagnostics.root(),selected.getName().replace(".zip","")),"summary.json");JSONObject json=new JSONObject(Diagnostics.read(summary,200000));savedDescription=json.optString("description");String type=json.optString("problem_type","other");for(int i=0;i<Diagnostics.PROBLEMS.length;i++)if(Diagnostics.PROBLEMS[i].equals(type))problem.setSelection(i);}catch(Exception ignored){}}
    /**
     * Nothing happens without a selection or while Diagnostics is busy. After Diagnostics.update,
     * an empty task goes through Diagnostics.worker and then back to the UI thread. There, a
     * notice starting with the save-failed text shows a toast instead of running next. A finishing
     * activity skips both.
     */
    void prepare(final Runnable next){if(selected==null||Diagnostics.busy)return;Diagnostics.update(selected,Diagnostics.PROBLEMS[problem.getSelectedItemPosition()],savedDescription);Diagnostics.worker.execute(new Runnable(){public void run(){runOnUiThread(new Runnable(){public void run(){if(isFinishing())return;if(Diagnostics.notice.startsWith("保存失败"))Toast.makeText(DiagnosticsActivity.this,Diagnostics.notice,Toast.LENGTH_LONG).show();else next.run();}});}});}
    /**
     * The archive is copied into cache/update/diagnostics, and the content URI path mirrors that
     * subdirectory under the package's updateprovider authority. On API 16 and up, the URI is also
     * set as ClipData so the read grant reaches the receiving app. Any failure shows a toast
     * naming the exception class.
     */
    void share(){if(selected==null)return;try{File dir=new File(getCacheDir(),"update/diagnostics");dir.mkdirs();File temp=new File(dir,selected.getName());copy(new FileInputStream(selected),new FileOutputStream(temp));Uri uri=new Uri.Builder().scheme("content").authority(getPackageName()+".updateprovider").appendPath("update").appendPath("diagnostics").appendPath(temp.getName()).build();Intent send=new Intent(Intent.ACTION_SEND);send.setType("application/zip");send.putExtra(Intent.EXTRA_STREAM,uri);send.putExtra(Intent.EXTRA_TEXT,feedbackText());send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);if(Build.VERSION.SDK_INT>=16)send.setClipData(ClipData.newRawUri("QiPlay 诊断包",uri));startActivity(Intent.createChooser(send,"发送诊断包"));}catch(Exception e){Toast.makeText(this,"未能分享，请使用另存文件："+e.getClass().getSimpleName(),Toast.LENGTH_LONG).show();}}
    /**
     * On API 19 and up, the document picker is opened and pending remembers the source for
     * onActivityResult under request 7901. Older devices copy the archive into the app's external
     * Downloads directory and show the resulting path. A null directory is treated as a storage
     * failure.
     */
    void save(){if(selected==null)return;if(Build.VERSION.SDK_INT>=19){pending=selected;Intent create=new Intent(Intent.ACTION_CREATE_DOCUMENT);create.addCategory(Intent.CATEGORY_OPENABLE);create.setType("application/zip");create.putExtra(Intent.EXTRA_TITLE,selected.getName());try{startActivityForResult(create,7901);}catch(ActivityNotFoundException e){Toast.makeText(this,"系统没有文件保存器，请使用分享或文件管理器。",Toast.LENGTH_LONG).show();}return;}try{File base=getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);if(base==null)throw new IOException("No storage");base.mkdirs();File out=new File(base,selected.getName());copy(new FileInputStream(selected),new FileOutputStream(out));new AlertDialog.Builder(this).setTitle("文件已保存").setMessage(out.getAbsolutePath()+"\n可用文件管理器复制到 U 盘。").setPositiveButton("知道了",null).show();}catch(Exception e){Toast.makeText(this,"无法保存到存储，请使用分享。",Toast.LENGTH_LONG).show();}}
    /**
     * pending is cleared before the background copy, so a repeated result cannot start a second
     * copy. The message stays the failure text unless copy returns normally. copy closes both
     * streams, and the outer finally closes the input again if opening the output fails. The toast
     * is posted back to the UI thread.
     */
    @Override protected void onActivityResult(int request,int result,final Intent data){super.onActivityResult(request,result,data);if(request==7901&&result==RESULT_OK&&data!=null&&data.getData()!=null&&pending!=null){final File source=pending;final Uri destination=data.getData();pending=null;Diagnostics.worker.execute(new Runnable(){public void run(){String message="另存失败，原诊断包仍保留，可再次尝试。";try{InputStream in=new FileInputStream(source);try{OutputStream o=getContentResolver().openOutputStream(destination,"w");if(o==null)throw new IOException("No document stream");copy(in,o);}finally{in.close();}message="诊断包已另存，可发送给企业微信客服。";}catch(Exception ignored){}final String done=message;runOnUiThread(new Runnable(){public void run(){Toast.makeText(DiagnosticsActivity.this,done,Toast.LENGTH_LONG).show();}});}});}}
    // Copies the whole input to the output and closes both streams.
    static void copy(InputStream input,OutputStream output) throws IOException{try{byte[] buffer=new byte[8192];for(int n;(n=input.read(buffer))!=-1;)output.write(buffer,0,n);output.flush();}finally{try{input.close();}finally{output.close();}}}
    /**
     * The archive number is the selected file name with ".zip" removed, or a not-yet-exported
     * placeholder when nothing is selected.
     */
    String feedbackText(){return "QiPlay 问题反馈\n诊断编号："+(selected==null?"尚未导出":selected.getName().replace(".zip",""))+"\n请说明问题与发生时间，并附上诊断 ZIP 文件。";}
    /**
     * The dialog shows feedbackText with a button that copies the same text to the clipboard.
     * AppFullscreen.applyWindow is called after show on the dialog's window.
     */
    void feedback(){ScrollView scroll=new ScrollView(this);LinearLayout box=Home.col(this);box.setBackgroundColor(UiAppearance.color(this,-919553));int p=Home.d(this,18);box.setPadding(p,p,p,p);scroll.addView(box);text(box,feedbackText(),14,Home.TEXT);box.addView(button("复制反馈文字",new View.OnClickListener(){public void onClick(View v){((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("QiPlay 反馈",feedbackText()));Toast.makeText(DiagnosticsActivity.this,"已复制，粘贴到企业微信聊天后附上 ZIP 文件。",Toast.LENGTH_LONG).show();}}));AlertDialog dialog=new AlertDialog.Builder(this).setTitle("问题反馈").setView(scroll).setPositiveButton("关闭",null).create();dialog.show();AppFullscreen.applyWindow(dialog.getWindow());}

    // Sidebar, settings categories and page content laid out side by side.
    static final class DiagnosticFrame extends ViewGroup {
        /**
         * content is the page's scroll view, placed to the right of the two side columns.
         */
        final DiagnosticsActivity activity; final Home.Sidebar sidebar; final SettingsCategories categories; final View content;
        DiagnosticFrame(final DiagnosticsActivity activity, View content) {
            // These tags let other code find the frame and its content with findViewWithTag. The
            // selected category row uses the content tag to scroll the page back to the top.
            super(activity); this.activity = activity; this.content = content; content.setTag("carup-diagnostic-content"); setTag("carup-diagnostic-frame");
            setBackgroundColor(UiAppearance.color(activity, -919553));
            // Choosing a sidebar page opens the main intent for that page and finishes this
            // activity. A finishing activity ignores the choice.
            sidebar = new Home.Sidebar(activity, "settings", new Home.PageAction() { public void open(String page) { if (activity.isFinishing()) return; QuietPages.open(activity, Detection.mainIntent(activity, page)); activity.finish(); } });
            categories = new SettingsCategories(activity); addView(sidebar); addView(categories); addView(content);
        }
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
            float density = activity.getResources().getDisplayMetrics().density;
            // The sidebar is 82 or 102 units wide, picked by whether the width in dp is under 850,
            // and never wider than the frame. If the sidebar takes 153 of 1280 px, then 1127 px
            // remain. Categories get round(1127 × 0.38) = 428 px, and content gets 699 px. All
            // three children fill the full height.
            int sidebarWidth = Math.min(width, Home.d(activity, width / density < 850f ? 82 : 102));
            int remaining = width - sidebarWidth, categoryWidth = Math.round(Math.max(0, remaining) * .38f);
            sidebar.measure(MeasureSpec.makeMeasureSpec(sidebarWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            categories.measure(MeasureSpec.makeMeasureSpec(categoryWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            content.measure(MeasureSpec.makeMeasureSpec(Math.max(0, remaining - categoryWidth), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int sidebarWidth = sidebar.getMeasuredWidth(), categoryWidth = categories.getMeasuredWidth();
            // Children are placed left to right using their measured widths. Content stretches to
            // the frame's right edge.
            sidebar.layout(0, 0, sidebarWidth, bottom - top); categories.layout(sidebarWidth, 0, sidebarWidth + categoryWidth, bottom - top); content.layout(sidebarWidth + categoryWidth, 0, right - left, bottom - top);
        }
    }

    /**
     * A "设置" title above a scrolling column. It holds one row per Home.SETTINGS_TITLES entry,
     * followed by a selected row for this diagnostics page.
     */
    static final class SettingsCategories extends LinearLayout {
        final ScrollView scroll; final LinearLayout list;
        SettingsCategories(final DiagnosticsActivity activity) {
            super(activity); setOrientation(VERTICAL); setTag("carup-diagnostic-settings-categories");
            setPadding(Home.d(activity, 20), Home.contentTopInset(activity), Home.d(activity, 8), Home.d(activity, 12));
            TextView title = Home.text(activity, "设置", 22, Home.TEXT, true); title.setGravity(android.view.Gravity.CENTER_VERTICAL); addView(title, new LayoutParams(-1, Home.d(activity, 52)));
            scroll = new ScrollView(activity); scroll.setVerticalScrollBarEnabled(false); LayoutParams scrollParams = new LayoutParams(-1, 0, 1); scrollParams.topMargin = Home.d(activity, 12); addView(scroll, scrollParams);
            list = Home.col(activity); scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
            for (int i = 0; i < Home.SETTINGS_TITLES.length; i++) {
                addCategory(activity, Home.SETTINGS_TITLES[i], i, false);
            }
            // When selected is true, addCategory ignores titleId and index, and uses a fixed title
            // and the diagnostics icon.
            addCategory(activity, 0, -1, true);
            // Posted so it runs after layout, when row and viewport heights are known. It scrolls
            // just far enough to bring the selected row's bottom into view, never below 0.
            scroll.post(new Runnable() { public void run() { View view = list.findViewWithTag("carup-selected-diagnostic-category"); if (view != null) scroll.scrollTo(0, Math.max(0, view.getBottom() - scroll.getHeight())); } });
        }
        // Reuses the home screen's category row background so both pages look alike.
        Drawable background(DiagnosticsActivity activity, boolean selected) {
            // A home row counts as current when any of its TextView children has Home.BLUE text.
            // The first home row whose state equals selected lends a copy of its background.
            // mutate keeps later changes from reaching the home row's drawable. With no live home
            // or no matching row, a white rounded or transparent background is used.
            DiPlayActivity home = Diagnostics.home.get(); if (home == null || home.isFinishing()) return selected ? Home.bg(activity, Color.WHITE, 18) : new ColorDrawable(Color.TRANSPARENT);
            for (int title : Home.SETTINGS_TITLES) {
                LinearLayout row = Diagnostics.settingsCategoryRow(home, title); if (row != null) {
                    boolean current = false; for (int child = 0; child < row.getChildCount(); child++) if (row.getChildAt(child) instanceof TextView && ((TextView) row.getChildAt(child)).getCurrentTextColor() == Home.BLUE) current = true;
                    if (current == selected && row.getBackground() != null && row.getBackground().getConstantState() != null) return row.getBackground().getConstantState().newDrawable(activity.getResources()).mutate();
                }
            }
            return selected ? Home.bg(activity, Color.WHITE, 18) : new ColorDrawable(Color.TRANSPARENT);
        }
        void addCategory(final DiagnosticsActivity activity, final int titleId, int index, final boolean selected) {
            // The selected row uses blue for its icon tint and text; the other rows use a muted
            // color.
            final String title = selected ? "问题诊断与反馈" : activity.getString(titleId); final int color = selected ? Home.BLUE : UiAppearance.color(activity, -10262932);
            LinearLayout row = new LinearLayout(activity); row.setOrientation(HORIZONTAL); row.setGravity(android.view.Gravity.CENTER_VERTICAL); row.setMinimumHeight(Home.d(activity, 50)); row.setPadding(Home.d(activity, 14), Home.d(activity, 8), Home.d(activity, 12), Home.d(activity, 8)); row.setSelected(selected); row.setContentDescription(title); row.setClickable(true); row.setFocusable(true); row.setBackgroundDrawable(background(activity, selected));
            // When a Home.SETTINGS_ICONS entry is 0, the icon comes from a bundled PNG: "display"
            // for index 1, "steering" for any other index. An IOException leaves the icon empty.
            // The icon is tinted like the text and hidden from accessibility.
            ImageView icon = new ImageView(activity); icon.setScaleType(ImageView.ScaleType.FIT_CENTER); icon.setFocusable(false); icon.setClickable(false); if (selected) icon.setImageResource(R.drawable.ic_dp_diagnostics); else if (Home.SETTINGS_ICONS[index] == 0) { try { InputStream input = activity.getAssets().open("v11/settings-icons/" + (index == 1 ? "display" : "steering") + ".png"); try { icon.setImageBitmap(BitmapFactory.decodeStream(input)); } finally { input.close(); } } catch (IOException ignored) {} } else icon.setImageResource(Home.SETTINGS_ICONS[index]); icon.setColorFilter(color, PorterDuff.Mode.SRC_IN); if (Build.VERSION.SDK_INT >= 16) icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams iconParams = new LayoutParams(Home.d(activity, 28), Home.d(activity, 22)); iconParams.rightMargin = Home.d(activity, 12); row.addView(icon, iconParams);
            FitText text = new FitText(activity, 2, 11f); text.setText(title); Home.style(text, 16, color, selected); text.setMaxLines(2); row.addView(text, new LayoutParams(0, -2, 1));
            // Tapping the selected row scrolls the page content back to the top. Any other row
            // opens its settings category through Diagnostics.
            if (selected) { row.setTag("carup-selected-diagnostic-category"); row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { View content = activity.findViewById(android.R.id.content).findViewWithTag("carup-diagnostic-content"); if (content instanceof ScrollView) ((ScrollView) content).smoothScrollTo(0, 0); } }); }
            else row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Diagnostics.openSettingsCategory(activity, titleId); } });
            // Every row after the first gets a 4-unit top gap.
            LayoutParams params = new LayoutParams(-1, -2); if (list.getChildCount() > 0) params.topMargin = Home.d(activity, 4); list.addView(row, params);
        }
    }
}
