/*
 * Builds the recording panel, which has a record button that switches between a list of saved
 * recordings and a live recording screen, plus a minimized strip. VoiceManager drives it through
 * callbacks: this view receives record start, progress and finish, and the inner adapter receives
 * playback events. The view keeps its own records list and the adapter keeps a copy. Both are
 * edited by position, so they must stay in the same order. RecordingLayer is told about ripple
 * state, close, restore and hide.
 */
package com.selsavan.point.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selsavan.point.MyApplication;
import com.selsavan.point.layer.RecordingLayer;
import com.selsavan.point.manager.VoiceManager;
import com.selsavan.point.model.RecordItem;
import com.selsavan.point.shortcut.ThreadManager;
import com.selsavan.point.shortcut.TimeUtil;
import com.selsavan.point.shortcut.ToastUtil;
import com.selsavan.point.shortcut.ViewUtils;
import com.selsavan.point.shortcut.PressFeedback;
import com.selsavan.point.widget.ImageButtonView;
import com.selsavan.point.widget.ProgressDrawable;
import com.selsavan.point.widget.RippleBackground;
import com.selsavan.point.widget.swipe.SwipeLayout;
import com.selsavan.point.widget.swipe.SwipeTouchListener;
import com.think.touchmaster.white.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecordingView implements VoiceManager.RecordListener{

    /**
     * The two screens the panel switches between; mode also decides what the record button does on
     * click.
     */
    public enum TYPE {
        RECORD_LIST,
        RECORDING
    }

    private TYPE mode = TYPE.RECORD_LIST;
    private Context context;
    private View rootView;
    private RippleBackground rippleBackground;
    private RecyclerView recyclerView;
    private RecordAdapter adapter;
    /**
     * Elapsed recording value last reported by VoiceManager, reset to 0 when a recording starts;
     * read through getTime.
     */
    private int time;
    private LinearLayoutManager layoutManager;
    private RelativeLayout recordingLayout;
    private View recordListView;
    private ImageButtonView recordButton;
    private TextView timeText;
    private TextView titleText;
    private TextView emptyTip;
    /**
     * Master list shown by the panel, newest first. addRecord inserts at index 0 and loadRecords
     * replaces it wholesale. The adapter holds its own copy, refreshed with setRecords.
     */
    private ArrayList<RecordItem> records = new ArrayList<>();
    private View rootLayout;
    private View normalLayout;
    private ProgressDrawable loadingDrawable;
    private ImageView loadingIcon;
    private ImageView closeButton;
    /**
     * True only while the spinner started by loadRecords is running, so the completion callback
     * stops it once and only if it was started.
     */
    private boolean loading;
    private View minimizeLayout;
    private ImageView minimizeIcon;
    private TextView minimizeText;
    /**
     * Single color used by the loading spinner's color scheme.
     */
    private int[] colors = new int[]{0xff009588};
    private final int initialPosition;

    /**
     * Inflates the panel without a parent and looks up every child view before registering for
     * recording callbacks, which write to those views.
     */
    public RecordingView(Context context){
        initialPosition = 0;
        this.context = context;
        rootView = LayoutInflater.from(this.context).inflate(R.layout.dialog_recording, null);
        initViews();
        initMinimizeViews();
        VoiceManager.getInstance().setRecordListener(this);
    }

    /**
     * Switches screens and keeps the ripple, RecordingLayer's ripple flag and the button icon in
     * step. Returning to the list also selects the first row and scrolls to the top, so a record
     * just added at index 0 is shown expanded. selectItem checks the position, so on an empty list
     * nothing is selected.
     */
    private void setMode(TYPE mode){
        this.mode = mode;
        switch (mode){
            case RECORDING:
                recordingLayout.setVisibility(View.VISIBLE);
                rippleBackground.startRipple();
                RecordingLayer.getInstance().setRippleActive(true);
                recordListView.setVisibility(View.GONE);
                recordButton.setBackgroundResource(R.drawable.ic_recording_end);
                break;
            case RECORD_LIST:
                recordingLayout.setVisibility(View.GONE);
                rippleBackground.stopRipple();
                RecordingLayer.getInstance().setRippleActive(false);
                recordListView.setVisibility(View.VISIBLE);
                recordButton.setBackgroundResource(R.drawable.ic_recording_start);
                adapter.selectItem(0);
                recyclerView.getLayoutManager().scrollToPosition(0);
                break;
        }
    }

    /**
     * Keeps a finished recording only if VoiceManager can build an item for it and its duration is
     * at least 1000; otherwise the file is deleted from disk. Example: a duration of 999 is
     * deleted, while 1000 is inserted at the top. A null file is ignored.
     */
    private void addRecord(File file){
        if (file!=null){
            RecordItem record = VoiceManager.getInstance().buildRecordItem(file);
            if (record!=null && record.duration >= 1000){
                records.add(0, record);
                // setRecords copies the whole list into the adapter and rebinds every row.
                adapter.setRecords(records);
                if (records.size()==0){
                    emptyTip.setVisibility(View.VISIBLE);
                }else {
                    emptyTip.setVisibility(View.GONE);
                }
            }else{
                file.delete();
            }
        }
    }

    /**
     * Looks up the panel's children and wires the record button, close button, list and loading
     * spinner. The adapter is created here, registered for playback events and attached to the
     * RecyclerView, and that attachment also creates its swipe helper.
     */
    private void initViews(){
        titleText = ViewUtils.findView(rootView, R.id.tv_record_title);
        recordButton = ViewUtils.findView(rootView, R.id.btn_recording);
        recordButton.setBackgroundResource(R.drawable.ic_recording_start);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In list mode, any open swipe is closed and the mode is switched once recording
                // has started. In recording mode this only stops; the switch back to the list
                // happens in onRecordFinished.
                switch (mode){
                    case RECORD_LIST:
                        adapter.closeSwipe();
                        VoiceManager.getInstance().startRecording();
                        // startRecording returns without recording when the folder or the free
                        // space is missing; the view then stays on the list.
                        if (VoiceManager.getInstance().isRecording()) {
                            setMode(TYPE.RECORDING);
                        }
                        break;
                    case RECORDING:
                        VoiceManager.getInstance().stopRecording();
                        break;
                }
            }
        });


        closeButton = ViewUtils.findView(rootView, R.id.btn_close);
        PressFeedback.applyIconStyle(closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RecordingLayer.getInstance().refreshRecordingLayer();
            }
        });
        timeText = ViewUtils.findView(rootView, R.id.tv_record_time);
        recyclerView = ViewUtils.findView(rootView, R.id.rv_record_list);

        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        adapter =new RecordAdapter(context);
        VoiceManager.getInstance().setPlayListener(adapter);
        recyclerView.setAdapter(adapter);


        recordingLayout = ViewUtils.findView(rootView, R.id.recording_view);
        rippleBackground = ViewUtils.findView(rootView, R.id.ripple_background);

        recordListView = ViewUtils.findView(rootView, R.id.record_list_view);

        emptyTip = ViewUtils.findView(rootView, R.id.tv_tip_no_record_file);
        rootLayout = ViewUtils.findView(rootView, R.id.layout_record_root);
        normalLayout = ViewUtils.findView(rootView, R.id.layout_record_normal);
        loadingIcon = ViewUtils.findView(rootView, R.id.iv_loading);
        // The spinner drawable is bound to loadingIcon and drawn on a transparent background in
        // the one color from colors. It stays idle until loadRecords starts it.
        loadingDrawable = new ProgressDrawable(context, loadingIcon);
        loadingDrawable.setBackgroundColor(Color.TRANSPARENT);
        loadingDrawable.setColorSchemeColors(colors);
        loadingDrawable.updateSizes(0);
        loadingIcon.setImageDrawable(loadingDrawable);
    }

    /**
     * Tapping anywhere on the minimized strip asks RecordingLayer to restore the full panel.
     */
    private void initMinimizeViews(){
        minimizeLayout = ViewUtils.findView(rootView, R.id.layout_record_min);
        minimizeIcon = ViewUtils.findView(rootView, R.id.iv_minimize_show);
        minimizeText = ViewUtils.findView(rootView, R.id.tv_minimize_show);
        minimizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RecordingLayer.getInstance().restore();
            }
        });
    }

    /**
     * Reloads saved recordings from VoiceManager on a background task. The spinner is shown only
     * when nothing is displayed yet, so refreshing a non-empty list keeps the old rows on screen
     * until the new ones replace them.
     */
    private void loadRecords(){
        if(records.isEmpty()){
            loadingIcon.setVisibility(View.VISIBLE);
            loadingDrawable.start();
            loading = true;
        }
        // Filled only by the background task and read only in the completion callback, which runs
        // after it.
        final List<RecordItem> loaded = new ArrayList<RecordItem>();
        ThreadManager.getInstance().executeWithCallback(new Runnable() {
            @Override
            public void run() {
                // The task only reads the files; the list is refilled on completion, on the main
                // thread, where recordings and deletes change it too, and the adapter gets its own
                // copy.
                loaded.addAll(VoiceManager.getInstance().listRecords());
            }
        }, new ThreadManager.Callback() {
            @Override
            public void onComplete() {
                // Replaces rather than merges, so the shown list matches exactly what listRecords
                // returned.
                records.clear();
                records.addAll(loaded);
                if(loading) {
                    loadingDrawable.stop();
                    loadingIcon.setVisibility(View.GONE);
                    loading = false;
                }
                adapter.setRecords(records);
            }
        });
    }

    /**
     * Called when recording begins; the timer text restarts from zero.
     */
    @Override
    public void onRecordStarted() {
        time = 0;
        timeText.setText(TimeUtil.formatDuration(time));
    }

    /**
     * Shows the elapsed value VoiceManager reports rather than counting locally.
     */
    @Override
    public void onRecordProgress(int elapsed) {
        time = elapsed;
        timeText.setText(TimeUtil.formatDuration(time));
    }

    /**
     * Caches a row's views once per holder: the main row, the expandable player part with its seek
     * bar and time labels, the action icons, and the swipe and delete layouts.
     */
    private class RecordViewHolder extends RecyclerView.ViewHolder{
        TextView playTime, playedTime, waitTime;
        SwipeLayout swipeLayout;
        TextView name, confirmButton;
        View itemRoot, mainItem, deleteLayout, expandItem;
        public View divider;
        ImageView deleteButton, playButton, shareButton;
        AppCompatSeekBar seekBar;
        public RecordViewHolder(View itemView) {
            super(itemView);
            name = ViewUtils.findView(itemView, R.id.tv_record_name);
            playTime = ViewUtils.findView(itemView, R.id.tv_record_play_time);
            itemRoot = ViewUtils.findView(itemView, R.id.record_item_root);
            mainItem = ViewUtils.findView(itemView, R.id.record_item_main);
            expandItem = ViewUtils.findView(itemView, R.id.record_item_expand);
            playedTime = ViewUtils.findView(itemView, R.id.tv_time_played);
            waitTime = ViewUtils.findView(itemView, R.id.tv_time_wait_play);

            seekBar = ViewUtils.findView(itemView, R.id.seekbar_play);

            deleteButton = ViewUtils.findView(itemView, R.id.iv_delete_record);
            playButton = ViewUtils.findView(itemView, R.id.iv_play_record);
            shareButton = ViewUtils.findView(itemView, R.id.iv_share_record);
            divider = ViewUtils.findView(itemView, R.id.line_title_divider);
            swipeLayout = ViewUtils.findView(itemView, R.id.record_swipeLayout);
            deleteLayout = ViewUtils.findView(itemView, R.id.layout_delete_record);
            confirmButton = ViewUtils.findView(itemView, R.id.btn_yes);
        }
    }

    /**
     * Adds a single swipe helper shared by all rows, and it acts on whichever SwipeLayout was
     * bound last. The helper is created in onAttachedToRecyclerView, so bindSwipe, toggleSwipe and
     * closeSwipe need the adapter to be attached first; initViews attaches it straight away.
     */
    private abstract class SwipeableAdapter extends RecyclerView.Adapter<RecordViewHolder> implements SwipeTouchListener.SwipeCloseListener{
        private Context context;
        private SwipeTouchListener swipeHelper;
        private RecyclerView recyclerView;
        public SwipeableAdapter(Context context){
            this.context = context;
        }

        /**
         * Points the shared helper at this row's swipe layout; bindHolder calls it only for the
         * selected row.
         */
        protected void bindSwipe(RecordViewHolder holder) {
            swipeHelper.setSwipeLayout(holder.swipeLayout);
        }

        public void toggleSwipe(){
            if(swipeHelper.isOpen()){
                swipeHelper.smoothSwipe(false);
            }else{
                swipeHelper.smoothSwipe(true);
            }
        }

        public void closeSwipe(){
            swipeHelper.smoothSwipe(false);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            this.recyclerView = recyclerView;
            // The adapter itself is the close listener, so the helper reports closes to
            // onSwipeClosed.
            swipeHelper = new SwipeTouchListener(context, this);
            recyclerView.addOnItemTouchListener(swipeHelper);
        }
    }

    /**
     * Adapter for the record list that is also the click, seek bar and playback listener. Only one
     * row is expanded at a time, given by selectedPosition (-1 for none). bindHolder remembers
     * that row's holder and record, and every playback callback updates those two.
     */
    private class RecordAdapter extends SwipeableAdapter implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, VoiceManager.PlayListener{

        /**
         * Adapter's own copy of the records, replaced through setRecords; its positions match
         * RecordingView.records.
         */
        private ArrayList<RecordItem> records = new ArrayList<>();
        private int selectedPosition = -1;
        private RecordItem currentRecord;
        private RecordViewHolder holder;

        public RecordAdapter(Context context) {
            super(context);
        }

        /**
         * Each clickable view carries its row position as a tag set in bindHolder. A missing tag
         * or a position outside the list ends the click here. Example: with 3 records, a tag of 3
         * is ignored.
         */
        @Override
        public void onClick(View view) {
            Object obj = view.getTag();
            final int position;
            if (null != obj && obj instanceof Integer){
                position = (int) obj;
            } else {
                position = -1;
            }
            if (!isValidPosition(position)){
                return;
            }
            switch (view.getId()){
                // The delete icon only opens or closes the swipe; removal happens from the delete
                // layout or when the swipe closes.
                case R.id.iv_delete_record:
                    toggleSwipe();
                    break;
                // Plays currentRecord, the expanded row, not the tagged position.
                case R.id.iv_play_record:
                    playRecord();
                    break;
                case R.id.iv_share_record:
                    shareRecord(position);
                    break;
                case R.id.record_item_main:
                    toggleExpand(position);
                    break;
                case R.id.layout_delete_record:
                    deleteRecord(position);
                    break;
            }
        }

        /**
         * Sends the file through the system share chooser, titled with the share string and the
         * record title. FLAG_ACTIVITY_NEW_TASK is needed when starting an activity from a
         * non-Activity Context. On success the recording layer is hidden; any exception, such as
         * no app to handle the intent, is caught and shown as a toast instead.
         */
        private void shareRecord(int position){
            try {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("audio/*");
                RecordItem record = records.get(position);
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(record.file));
                Intent chooserIntent = Intent.createChooser(share, context.getString(R.string.share) + " " + record.title);
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(chooserIntent);
                RecordingLayer.getInstance().hide();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "不存在可分享应用", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Stops playback first, since the removed row may be the one playing. The same index is
         * removed from RecordingView.records and from this copy, so position must be valid in both
         * lists. The selection is cleared and rows are rebound before the file is deleted from
         * disk.
         */
        protected void deleteRecord(final int position){
            if(VoiceManager.getInstance().isPlaying()){
                VoiceManager.getInstance().stopPlayback();
            }
            RecordingView.this.records.remove(position);
            RecordItem record = records.remove(position);
            clearSelection();
            refresh();
            if(record.file != null ) {
                record.file.delete();
            }
        }

        /**
         * Collapses or expands a row. Any expanded row first has its playback stopped and its
         * saved progress reset, so the next player starts from zero. Choosing a different row
         * selects it, rebinds all rows and, after a 100 ms delay, scrolls it fully into view;
         * choosing the expanded row again collapses it.
         */
        private void toggleExpand(int position){
            if(isValidPosition(selectedPosition)){
                VoiceManager.getInstance().stopPlayback();
                adapter.progress = 0;
            }
            if(selectedPosition != position){
                selectedPosition = position;
                notifyDataSetChanged();
                final int targetPosition = position;
                MyApplication.getInstance().handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToItem(targetPosition);
                    }
                }, 100);
            }else{
                clearSelection();
                notifyDataSetChanged();
            }
        }

        /**
         * Scrolls just enough to show the whole row. The child index is the adapter position minus
         * the first visible position. A row cut off at the top scrolls up by its negative top, and
         * one cut off at the bottom scrolls by the overflow. Example: list height 800, row top 700
         * and row height 200 give a bottom of 900 and a scroll of 100. The row must be on screen,
         * because getChildAt returns null for an index with no child.
         */
        private void scrollToItem(int position){
            int first = layoutManager.findFirstVisibleItemPosition();
            int top = recyclerView.getChildAt(position - first).getTop();
            int bottom = top + recyclerView.getChildAt(position - first).getHeight();
            int height = recyclerView.getHeight();
            if(top < 0){
                recyclerView.smoothScrollBy(0, top);
            }else if(bottom > height ){
                recyclerView.smoothScrollBy(0, bottom - height);
            }
        }

        /**
         * Checks against the adapter's copy, which setRecords and deleteRecord keep in line with
         * the outer list.
         */
        private boolean isValidPosition(int position){
            return position >= 0 && position < records.size();
        }

        private void clearSelection(){
            selectedPosition = -1;
        }

        /**
         * Last playback position of the expanded row. bindHolder replays it through onPlayProgress
         * so a rebind keeps the seek bar and times where they were. It is reset to 0 on selection
         * changes and on completion.
         */
        private int progress;

        /**
         * Inflated without a parent. The adapter is the click listener for every control, and
         * onClick tells them apart by view id.
         */
        public RecordViewHolder createHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(context).inflate(R.layout.layout_record_item,null);
            PressFeedback.applyItemStyle(item);
            RecordViewHolder holder = new RecordViewHolder(item);
            holder.deleteButton.setOnClickListener(this);
            holder.playButton.setOnClickListener(this);
            holder.shareButton.setOnClickListener(this);
            holder.mainItem.setOnClickListener(this);
            holder.deleteLayout.setOnClickListener(this);
            holder.expandItem.setOnClickListener(this);
            PressFeedback.applyIconStyle(holder.deleteButton);
            PressFeedback.applyIconStyle(holder.playButton);
            PressFeedback.applyIconStyle(holder.shareButton);
            return holder;
        }

        private void playRecord(){
            VoiceManager.getInstance().play(currentRecord.file.getAbsolutePath());
        }

        /**
         * Playback callbacks update holder and currentRecord, the row last bound as expanded. The
         * seek bar max is kept at least 1, so a zero-length record gets a max of 1.
         */
        @Override
        public void onPlayStarted() {
            holder.playButton.setImageResource(R.drawable.ic_stop_record);
            holder.playedTime.setText(TimeUtil.formatDuration(0));
            holder.waitTime.setText(TimeUtil.formatDuration(currentRecord.duration));
            holder.seekBar.setMax(Math.max(1, currentRecord.duration));
        }

        /**
         * Remaining time is duration minus elapsed: a duration of 5000 with 1200 elapsed shows
         * 3800 left.
         */
        @Override
        public void onPlayProgress(int elapsed) {
            progress = elapsed;
            holder.playedTime.setText(TimeUtil.formatDuration(elapsed));
            holder.waitTime.setText(TimeUtil.formatDuration(currentRecord.duration - elapsed));
            holder.seekBar.setMax(Math.max(1, currentRecord.duration));
            holder.seekBar.setProgress(elapsed);
        }

        @Override
        public void onPlayPaused() {
            holder.playButton.setImageResource(R.drawable.ic_recording_play);
        }

        /**
         * Completion resets the stored progress and returns the player to its start state.
         */
        @Override
        public void onPlayCompleted() {
            progress = 0;
            holder.playButton.setImageResource(R.drawable.ic_recording_play);
            holder.playedTime.setText(TimeUtil.formatDuration(0));
            holder.waitTime.setText(TimeUtil.formatDuration(currentRecord.duration));
            holder.seekBar.setMax(Math.max(1, currentRecord.duration));
            holder.seekBar.setProgress(0);
        }

        /**
         * Fills one row. Only the selected row is expanded. Binding it attaches the swipe helper,
         * records this holder and record for the playback callbacks, listens to its seek bar and
         * restores the saved progress. Tags are set on every bind because holders are reused for
         * other positions.
         */
        public void bindHolder(RecordViewHolder holder, int position) {
            RecordItem recordItem = records.get(position);
            if (recordItem != null){
                // The first row hides its divider; INVISIBLE keeps the space the divider takes.
                if (position == 0){
                    holder.divider.setVisibility(View.INVISIBLE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }
                holder.name.setText(recordItem.title);
                holder.playTime.setText(TimeUtil.formatDuration(recordItem.duration));
                holder.confirmButton.setText(R.string.yes);

                if(selectedPosition == position){
                    holder.expandItem.setVisibility(View.VISIBLE);
                    holder.swipeLayout.requestLayout();
                    bindSwipe(holder);
                    this.holder = holder;
                    currentRecord = recordItem;
                    holder.seekBar.setMax(Math.max(1, currentRecord.duration));
                    holder.seekBar.setOnSeekBarChangeListener(this);
                    onPlayProgress(progress);
                }else{
                    holder.expandItem.setVisibility(View.GONE);
                }
                holder.deleteButton.setTag(position);
                holder.playButton.setTag(position);
                holder.shareButton.setTag(position);
                holder.mainItem.setTag(position);
                holder.deleteLayout.setTag(position);
            }
        }

        /**
         * Copies the given list, so later changes to the caller's list are not seen until the next
         * call. It then rebinds and updates the empty tip.
         */
        public void setRecords(List<RecordItem> records){
            this.records.clear();
            this.records.addAll(records);
            refresh();
        }






        /**
         * Expands a row with fresh progress. An out-of-range position, such as 0 on an empty list,
         * leaves the selection unchanged.
         */
        public void selectItem(int position) {
            if(isValidPosition(position)) {
                selectedPosition = position;
                adapter.progress = 0;
                notifyDataSetChanged();
            }
        }

        /**
         * The swipe helper reports a closed swipe here, and the selected row is deleted; its swipe
         * layout is the one bound to the helper.
         */
        @Override
        public void onSwipeClosed() {
            deleteRecord(selectedPosition);
        }

        /**
         * Rebinds all rows and shows the empty tip only when the adapter's copy has no records.
         */
        public void refresh(){
            notifyDataSetChanged();
            if(records.size() == 0){
                emptyTip.setVisibility(View.VISIBLE);
            }else{
                emptyTip.setVisibility(View.GONE);
            }
        }

        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecordViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        /**
         * Updates the time labels on every change, both from the user's drag and from
         * onPlayProgress setting the progress.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
            holder.playedTime.setText(TimeUtil.formatDuration(i));
            holder.waitTime.setText(TimeUtil.formatDuration(currentRecord.duration - i));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        /**
         * When the user lets go, playback is started if idle and then moved to the chosen
         * position.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if(!VoiceManager.getInstance().isPlaying()){
                VoiceManager.getInstance().play(currentRecord.file.getAbsolutePath());
            }
            VoiceManager.getInstance().seekTo(seekBar.getProgress());
        }
    }

    /**
     * Called when recording ends. A null or absent file shows a failure toast. Either way the
     * panel returns to the list, which selects the first row; that row is the new record when it
     * was kept.
     */
    @Override
    public void onRecordFinished(File file) {
        if (file != null && file.exists()) {
            addRecord(file);
        } else {
            ToastUtil.showToast(R.string.tip_record_failed);
        }
        setMode(TYPE.RECORD_LIST);
    }

    /**
     * Only showing does work: texts are refreshed, and records are reloaded from disk unless audio
     * is playing or recording. Hiding does nothing.
     */
    public void setShown(boolean shown) {
        if(shown){
            refreshTexts();
            if(!VoiceManager.getInstance().isPlaying() && !VoiceManager.getInstance().isRecording()) {
                loadRecords();
            }
        }
    }

    public View getView() {
        return rootView;
    }

    /**
     * Last elapsed recording value reported by VoiceManager.
     */
    public int getTime() {
        return time;
    }

    /**
     * Re-applies the title and empty-tip strings from resources and rebinds the list.
     */
    public void refreshTexts() {
        titleText.setText(R.string.func_recording);
        emptyTip.setText(R.string.tip_no_record_file);
        adapter.refresh();
    }

    /**
     * Closes the swipe of the row last bound to the helper.
     */
    public void collapseItems() {
        adapter.closeSwipe();
    }
}
